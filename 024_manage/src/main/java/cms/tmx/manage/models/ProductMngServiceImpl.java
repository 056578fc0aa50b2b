/*
 * Maps Product entities to PProduct messages, forwards them to IProductApi, and turns returned
 * ProductDetails back into Product entities. Add, update and enable each build a fresh builder
 * from the entity. They parse shares through StringUtils.parseDouble, and parse type from its raw
 * text only when that text is non-empty. One detail lookup keeps fetched products in cacheMap for
 * the life of this singleton.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IProductApi;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.datatype.proto.product.PProduct;
import cms.tmx.entity.Product;
import cms.tmx.entity.factory.ProductFactory;
import cms.tmx.manage.IProductService;
import cms.tmx.utils.StringUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ProductMngServiceImpl implements IProductService {

	@Inject
	private IProductApi productApi;

	@Inject
	private MObjFactory of;
	
	@Inject
	private ProductFactory pf;

	/**
	 * Maps product id to Product and is filled by getProductDetailFromCache; no method here
	 * removes or refreshes an entry, so a cached product shows its state at first fetch.
	 */
	private Map<String, Product> cacheMap = new HashMap<String, Product>();

	@Override
	public String addProduct(Product product) throws MException {
		PProduct.Product.Builder pBuilder = PProduct.Product.newBuilder();
		pBuilder.setName(product.getName());
		pBuilder.setDescription(product.getDes());
		pBuilder.setManager(product.getManager());
		pBuilder.setNetValue(product.getNetValue());
		pBuilder.setShares(StringUtils.parseDouble(product.getShares()));
		pBuilder.setBeginDate(product.getBeginDate());
		pBuilder.setEndDate(product.getEndDate());
		if (!product.getType().getRaw().isEmpty()) {
			pBuilder.setType(Integer.parseInt(product.getType().getRaw()));
		}
		return productApi.addProduct(pBuilder.build(), product.getPartyId());
	}

	@Override
	public void updateProduct(Product product) throws MException {
		PProduct.Product.Builder pBuilder = PProduct.Product.newBuilder();
		pBuilder.setProductId(product.getId());
		pBuilder.setName(product.getName());
		pBuilder.setDescription(product.getDes());
		pBuilder.setManager(product.getManager());
		pBuilder.setNetValue(product.getNetValue());
		pBuilder.setShares(StringUtils.parseDouble(product.getShares()));
		pBuilder.setBeginDate(product.getBeginDate());
		pBuilder.setEndDate(product.getEndDate());
		pBuilder.setStatus(Integer.parseInt(product.getStatus().getRaw()));
		if (!product.getType().getRaw().isEmpty()) {
			pBuilder.setType(Integer.parseInt(product.getType().getRaw()));
		}
		pBuilder.setBenchmarkType(product.getBenchmarkType());
		pBuilder.addAllBenchmarkId(product.getBenchmarkList());
		productApi.updateProduct(pBuilder.build());
	}

	@Override
	public void delProduct(String id) throws MException {
		productApi.delProduct(id);
	}

	@Override
	public List<Product> getProducts(String partyId) throws MException {
		List<Product> list = new LinkedList<Product>();
		// Each ProductDetails from the API becomes a new factory-made Product, in API order.
		List<PProduct.ProductDetails> pds = productApi.getProducts(partyId);
		pds.forEach(item -> {
			Product product = pf.create();
			product.update(item);
			list.add(product);
		});
		return list;
	}

	@Override
	public List<Product> getProductsByPartyId(String partyId, PCommon.AssignType type,
			PHierarchy.GetProductIdsViaPartyReq.Option option) throws MException {
		List<PProduct.ProductDetails> ids = productApi.getProductsByPartyId(partyId, type, option);
		List<Product> list = new LinkedList<Product>();
		ids.forEach(item -> {
			Product product = pf.create();
			product.update(item);
			list.add(product);
		});
		return list;
	}

	@Override
	public List<String> getProductIdsByPartyId(String partyId, PCommon.AssignType type,
			PHierarchy.GetProductIdsViaPartyReq.Option option) throws MException {
		List<String> list = new LinkedList<String>();
		productApi.getProductIdsByPartyId(partyId, type, option).forEach(item -> {
			list.add(item);
		});
		return list;
	}

	@Override
	public Product getProductDetail(String id) throws MException {
		PProduct.ProductDetails pd = productApi.getProductDetail(id);
		Product product = of.create(Product.class);
		product.update(pd);
		return product;
	}

	@Override
	public Product getProductDetailFromCache(String id) throws MException {
		if (cacheMap.get(id) == null) {
			PProduct.ProductDetails pd = productApi.getProductDetail(id);
			Product product = of.create(Product.class);
			product.update(pd);
			cacheMap.put(id, product);
		}
		return cacheMap.get(id);
	}

	@Override
	public List<String> getProductIdsByPostId(String postId) throws MException {
		List<String> productIds = new LinkedList<String>();
		productApi.getProductIdsByPostId(postId).forEach(item -> {
			productIds.add(item);
		});
		return productIds;
	}

	@Override
	public void assignAccountToProduct(List<String> accountIds, String productId, PCommon.Operation operation)
			throws MException {
		productApi.assignAccountToProduct(accountIds, productId, operation, 1);
	}

	@Override
	public void enableProduct(Product product, boolean enable) throws MException {
		PProduct.Product.Builder pBuilder = PProduct.Product.newBuilder();
		pBuilder.setProductId(product.getId());
		pBuilder.setName(product.getName());
		pBuilder.setDescription(product.getDes());
		pBuilder.setManager(product.getManager());
		pBuilder.setNetValue(product.getNetValue());
		pBuilder.setShares(StringUtils.parseDouble(product.getShares()));
		pBuilder.setBeginDate(product.getBeginDate());
		pBuilder.setEndDate(product.getEndDate());
		pBuilder.setStatus(enable ? 1 : 3);
		if (!product.getType().getRaw().isEmpty()) {
			pBuilder.setType(Integer.parseInt(product.getType().getRaw()));
		}
		productApi.updateProduct(pBuilder.build());
	}
}
