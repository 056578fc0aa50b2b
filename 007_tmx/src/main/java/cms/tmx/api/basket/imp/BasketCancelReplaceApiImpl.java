/*
 * Sends cancel-replace requests for basket order legs to the order service as operation 278, in
 * fragments of up to 150 legs. replaceByPage builds the request for fragment i with the shared
 * batch id, reference and resource id, checks the status, then recurses with the next index until
 * the fragment total is reached.
 */
package cms.tmx.api.basket.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.basket.IBasketCancelReplaceApi;
import cms.tmx.api.mng.imp.BaseApiImpl;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.PBase;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * <b>类名称：BasketCancelReplaceApiImpl</b>
 *
 */
@Creatable
@Singleton
public class BasketCancelReplaceApiImpl extends CallApi implements IBasketCancelReplaceApi {
	
	@Inject
    private BaseApiImpl baseApi;
	
	@Inject
	private TradeServiceDefines.OrderServiceDefine orderService;
	
	@Override
	public void cancelReplace(List<PMessage.ListOrdGrpLeg> orderList, PBase.Fragment fra, int i, String uuid,
			String marketGrp,String reference,String resourceId) throws MException {
		replaceByPage(orderList, fra, i, uuid, marketGrp,reference,resourceId);
	}

	private void replaceByPage(List<PMessage.ListOrdGrpLeg> orderList, PBase.Fragment fra, int i, String uuid,
			String marketGrp,String reference,String resourceId) throws MException {
		List<PMessage.ListOrdGrpLeg> list = new ArrayList<>();
		// Fragment i takes legs 150*(i-1) to 150*i and the last one takes the rest; 200 legs in 2
		// fragments gives legs 0 to 149, then 150 to 199.
		if (fra.getTotalFragNum() == i) { 
			list.addAll(orderList.subList(150 * (i - 1), orderList.size()));
		} else if (fra.getTotalFragNum() > i) {
			list.addAll(orderList.subList(150 * (i - 1), 150 * i));
		}

		PMessage.ListOrdGrp.Builder ordGrp = PMessage.ListOrdGrp.newBuilder();
		ordGrp.addAllOrdLeg(list);

		PMessage.ListCancelReplaceRequest.Builder builder = PMessage.ListCancelReplaceRequest.newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		builder.setMarketGrp(marketGrp);
		builder.setBatchId(uuid);
		// The original list id of each request comes from the first leg of that fragment.
		builder.setOrigListId(list.get(0).getSecondaryClOrdId());
		builder.setFragment(fra);
		builder.setOrders(ordGrp);
		builder.setReference(reference);
		builder.setResourceId(resourceId);

		MEvent event = new MEvent();
		event.setObj(builder.build());
		action(orderService, "278", event);
		checkStatus(PBase.OpStatus.class.cast(event.getObj()));

		// Post-increment: the test uses the current index, while the recursive call gets the next
		// one.
		if (fra.getTotalFragNum() > i++) {
			PBase.Fragment.Builder fraBuilder = fra.toBuilder();
			fraBuilder.setIndex(i);
			replaceByPage(orderList, fraBuilder.build(), i, uuid, marketGrp,reference,resourceId);
		}
	}

}
