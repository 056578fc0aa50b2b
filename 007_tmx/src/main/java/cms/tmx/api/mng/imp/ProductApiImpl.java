/*
 * Manages products: creation, update, deletion, account assignment and detail lookups go to the
 * product service (psd), while finding product ids for a party or a post goes to the hierarchy
 * service (hsd). Each call wraps a request carrying bai's operator in a fresh MEvent, runs the
 * inherited action and passes the reply's status to checkStatus. Id lookups follow a nextId cursor
 * across pages, and getProductsByPartyId then turns those ids into details through batched detail
 * requests.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines.HierachyServiceDefine;
import cms.tmx.api.MngServiceDefines.ProductServiceDefine;
import cms.tmx.api.mng.IProductApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase.OpStatus;
import cms.tmx.datatype.proto.PBase.Pager;
import cms.tmx.datatype.proto.common.PCommon.AssignType;
import cms.tmx.datatype.proto.common.PCommon.Operation;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.GetProductIdsViaPartyReq;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.GetProductIdsViaPartyReq.Option;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.GetProductIdsViaPartyResp;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.GetProductIdsViaPostReq;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.GetProductIdsViaPostResp;
import cms.tmx.datatype.proto.product.PProduct.AccntDetails;
import cms.tmx.datatype.proto.product.PProduct.AssignAccntToProductReq;
import cms.tmx.datatype.proto.product.PProduct.DeleteProductReq;
import cms.tmx.datatype.proto.product.PProduct.GetProductsReq;
import cms.tmx.datatype.proto.product.PProduct.GetProductsResp;
import cms.tmx.datatype.proto.product.PProduct.NewProductReq;
import cms.tmx.datatype.proto.product.PProduct.Product;
import cms.tmx.datatype.proto.product.PProduct.ProductDetails;
import cms.tmx.datatype.proto.product.PProduct.UpdateProductReq;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ProductApiImpl extends CallApi implements IProductApi {

	/**
	 * Source of the operator attached to every request here.
	 */
	@Inject
	private BaseApiImpl bai;
	@Inject
	private ProductServiceDefine psd;
	@Inject
	private HierachyServiceDefine hsd;

	/**
	 * The owner party is sent along with the product; the data string of the returned OpStatus is
	 * handed back to the caller.
	 */
	@Override
	public String addProduct(Product product, String partyId) throws MException {
		MEvent event = new MEvent();
		NewProductReq.Builder nBuilder = NewProductReq.newBuilder();
		nBuilder.setOpUser(bai.getOpUser());
		nBuilder.setProduct(product);
		nBuilder.setOwnerPartyId(partyId);
		event.setObj(nBuilder.build());
		action(psd, "730", event);
		OpStatus opStatus = event.getObj(OpStatus.class);
		checkStatus(opStatus);
		return opStatus.getData();
	}

	@Override
	public void updateProduct(Product product) throws MException {
		MEvent event = new MEvent();
		UpdateProductReq.Builder nBuilder = UpdateProductReq.newBuilder();
		nBuilder.setOpUser(bai.getOpUser());
		nBuilder.setProduct(product);
		event.setObj(nBuilder.build());
		action(psd, "732", event);
		checkStatus(event.getObj());
	}

	@Override
	public void delProduct(String id) throws MException {
		MEvent event = new MEvent();
		DeleteProductReq.Builder nBuilder = DeleteProductReq.newBuilder();
		nBuilder.setOpUser(bai.getOpUser());
		nBuilder.setProductId(id);
		event.setObj(nBuilder.build());
		action(psd, "731", event);
		checkStatus(event.getObj());
	}

	/**
	 * The first request carries no Pager since nextId starts empty; each later one sends the
	 * previous reply's nextId, and ids from every page are appended until hasMore is false.
	 */
	@Override
	public List<String> getProductIdsByPartyId(String partyId, AssignType type, Option option) throws MException {
		List<String> list = new LinkedList<>();
		boolean hasMore = false;
		String nextId = "";
		do {
			MEvent event = new MEvent();
			GetProductIdsViaPartyReq.Builder builder = GetProductIdsViaPartyReq.newBuilder();
			builder.setOpUser(bai.getOpUser());
			builder.setPartyId(partyId);
			builder.setAssignType(type);
			builder.setOption(option);
			if(!nextId.isEmpty()){
				Pager.Builder pBuilder = Pager.newBuilder();
				pBuilder.setNextId(nextId);
				builder.setPager(pBuilder.build());
			}
			event.setObj(builder.build());
			action(hsd, "646", event);
			GetProductIdsViaPartyResp resp = event.getObj(GetProductIdsViaPartyResp.class);
			checkStatus(resp.getStatus());
			list.addAll(resp.getProductIdList());
			hasMore = resp.getPagination().getHasMore();
			nextId = resp.getPagination().getNextId();
		} while (hasMore);
		
		return list;
	}

	/**
	 * Returns only the first details entry of the reply, or null when the reply holds none.
	 */
	@Override
	public ProductDetails getProductDetail(String id) throws MException {
		MEvent event = new MEvent();
		GetProductsReq.Builder builder = GetProductsReq.newBuilder();
		builder.addProductId(id);
		builder.setOpUser(bai.getOpUser());
		event.setObj(builder.build());
		action(psd, "733", event);
		GetProductsResp resp = event.getObj(GetProductsResp.class);
		checkStatus(resp.getStatus());
		if(resp.getDetailsList().size() >= 1){
			return resp.getDetailsList().get(0);
		}
		return null;
	}


	/**
	 * Same cursor loop as getProductIdsByPartyId, but keyed by post id and sent with a different
	 * request code.
	 */
	@Override
	public List<String> getProductIdsByPostId(String postId) throws MException {
		List<String> productIds = new LinkedList<>();
		boolean hasMore =false;
		String nextId = "";
		do {
			MEvent event = new MEvent();
			GetProductIdsViaPostReq.Builder rBuilder = GetProductIdsViaPostReq.newBuilder();
			rBuilder.setOpUser(bai.getOpUser());
			rBuilder.setPostId(postId);
			if (!nextId.isEmpty()) {
				Pager.Builder pBuilder = Pager.newBuilder();
				pBuilder.setNextId(nextId);
				rBuilder.setPager(pBuilder.build());
			}
			event.setObj(rBuilder.build());
			action(hsd, "752", event);
			GetProductIdsViaPostResp resp = event.getObj(GetProductIdsViaPostResp.class);
			checkStatus(resp.getStatus());
			productIds.addAll(resp.getProductIdList());
			hasMore = resp.getPagination().getHasMore();
			nextId = resp.getPagination().getNextId();
		} while (hasMore);
		return productIds;
	}

	/**
	 * All account ids go into one request, each wrapped as AccntDetails with the same accntType;
	 * an empty list still sends a request, with no details.
	 */
	@Override
	public void assignAccountToProduct(List<String> accountIds, String productId, Operation operation, int accntType)
			throws MException {
		MEvent event = new MEvent();
		AssignAccntToProductReq.Builder builder = AssignAccntToProductReq.newBuilder();
		builder.setProductId(productId);
		builder.setOperation(operation);
		builder.setOpUser(bai.getOpUser());
		accountIds.forEach(item -> {
			AccntDetails.Builder b = AccntDetails.newBuilder();
			b.setAccntId(item);
			b.setTypeValue(accntType);
			builder.addDetails(b.build());
		});
		event.setObj(builder.build());
		action(psd, "736", event);
		checkStatus(event.getObj());
		
	}

	/**
	 * Runs two full lookups, GET_OFFSPRING then GET_ONE, and concatenates them in that order; a
	 * product returned by both appears twice.
	 */
	@Override
	public List<ProductDetails> getProducts(String partyId) throws MException {
		List<ProductDetails> list = new LinkedList<>();
		list.addAll(
				getProductsByPartyId(partyId, AssignType.ALL, 
						GetProductIdsViaPartyReq.Option.GET_OFFSPRING));
		list.addAll(
				getProductsByPartyId(partyId, AssignType.ALL, 
						GetProductIdsViaPartyReq.Option.GET_ONE));
		return list;
	}
	
	@Override
	public List<ProductDetails> getProductsByPartyId(String partyId, AssignType type, 
			GetProductIdsViaPartyReq.Option option) throws MException{
		// Two stages: gather every id across all pages first, then fetch their details in batches.
		List<String> ids = getProductIdsByPartyId(partyId, type, option);
		return getProductsByIdList(ids);
	}
		
	// Fetches the details in batches of 200 ids per request
	private List<ProductDetails> getProductsByIdList(List<String> productIds) throws MException{
		List<ProductDetails> liste = new ArrayList<>();
		// m counts full batches and n the remainder; 450 ids give m 2 and n 50, so the loop runs
		// three times with slices 0-200, 200-400 and 400-450. When the size is an exact multiple
		// such as 400, or zero, the last pass slices an empty range.
		int m = productIds.size() / 200;
		int n = productIds.size() % 200;
		for(int i=0;i<m+1;i++){
			List<String> list = new LinkedList<>();
			if(i==m)
				list= productIds.subList(m * 200, m * 200 + n);
			else
				list= productIds.subList(i * 200, (i + 1) * 200);
			liste.addAll(getTwoHundredProducts(list));
		}
		return liste;
	}
	
	/**
	 * The request is sent even for an empty id list, but then its reply is ignored and an empty
	 * list returned without a status check; otherwise the reply's details list is returned as is.
	 */
	private List<ProductDetails> getTwoHundredProducts(List<String> productIds) throws MException {
		MEvent event = new MEvent();
		GetProductsReq.Builder builder = GetProductsReq.newBuilder();
		builder.addAllProductId(productIds);
		builder.setOpUser(bai.getOpUser());
		event.setObj(builder.build());
		action(psd, "733", event);
		if(productIds.isEmpty()){
			List<ProductDetails> list = new LinkedList<>();
			return list;
		}
		GetProductsResp resp = event.getObj(GetProductsResp.class);
		checkStatus(resp.getStatus());
		return resp.getDetailsList();
	}

}
