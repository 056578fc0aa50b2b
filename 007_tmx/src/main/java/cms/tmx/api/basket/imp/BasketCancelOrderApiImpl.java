/*
 * Cancels basket order legs through the order service by sending ListCancelRequest messages, one
 * per fragment of up to 150 legs. Both public methods route into cancelByPage, which builds the
 * request for fragment i, sends it as operation 277, checks the returned status and then recurses
 * with the next fragment index until the fragment total is reached. Every fragment of one call
 * carries the same batch id.
 */
package cms.tmx.api.basket.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.basket.IBasketCancelOrderApi;
import cms.tmx.api.mng.imp.BaseApiImpl;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 全量撤单
 *
 */
@Creatable
@Singleton
public class BasketCancelOrderApiImpl extends CallApi implements IBasketCancelOrderApi {
	
	@Inject
	private BaseApiImpl baseApi;

	@Inject
	private TradeServiceDefines.OrderServiceDefine orderService;
	
	@Override
	public void cancel(List<PMessage.ListOrdGrpLeg> orderList, PBase.Fragment fra, int i, String uuid,
			String marketGrp,String clListId) throws MException {
		// Passes an empty listId, so the original list id of each request comes from the first leg
		// of that fragment.
		cancelByPage(orderList, fra, i, uuid, marketGrp,"",clListId);
	}

	/**
	 * 
	 * <p>方法名 ：cancelSingleOrder</p>
	 * <p>描述：不需要订单消息撤单</p>
	 * @param listId
	 * @param marketGrp
	 * @param clListId
	 * @throws MException
	 */
	@Override
	public void cancelSingleOrder(String listId, String marketGrp,String clListId) throws MException {
		// Describes one fragment holding no data, so cancelByPage sends a single request with an
		// empty leg group whose original list id comes only from listId.
		PBase.Fragment.Builder fra = PBase.Fragment.newBuilder();
		fra.setIndex(1);
		fra.setTotalFragNum(1);
		fra.setTotalDataNum(0);
		cancelByPage(new ArrayList<>(), fra.build(), 1, UUID.randomUUID().toString(), marketGrp, listId,clListId);
	}

	/**
	 * 
	 * <p>
	 * 方法名 ：cancelByPage
	 * </p>
	 * <p>
	 * 描述：递归撤单请求,150笔撤单为一个分片，按照分片顺序逐个请求。
	 * </p>
	 * 
	 * @param orderList 需要撤销的订单列表，每个分片150笔
	 * @param fra 分片信息
	 * @param i 分片顺序
	 * @param uuid 撤单请求ID
	 * @param marketGrp
	 * @param listId
	 * @param clListId
	 * @throws MException
	 */
	private void cancelByPage(List<PMessage.ListOrdGrpLeg> orderList, PBase.Fragment fra, int i, String uuid,
			String marketGrp,String listId,String clListId) throws MException {
		List<PMessage.ListOrdGrpLeg> list = new ArrayList<>();
		PMessage.ListCancelRequest.Builder builder = PMessage.ListCancelRequest.newBuilder();
		if (orderList != null && !orderList.isEmpty()) {
			if (fra.getTotalFragNum() == i) { // 这是最后一个分片
				// Fragment i covers legs 150*(i-1) up to 150*i, and the last one takes the rest;
				// for 320 legs in 3 fragments, i=3 takes legs 300 to 319.
				list.addAll(orderList.subList(150 * (i - 1), orderList.size()));
			} else if (fra.getTotalFragNum() > i) {// 不是最后一个分片
				list.addAll(orderList.subList(150 * (i - 1), 150 * i));
			}
			builder.setOrigListId(list.get(0).getSecondaryClOrdId());
		}

		PMessage.ListOrdGrp.Builder ordGrp = PMessage.ListOrdGrp.newBuilder();
		ordGrp.addAllOrdLeg(list);

		builder.setOpUser(baseApi.getOpUser());
		builder.setMarketGrp(marketGrp);
		builder.setBatchId(uuid);
		builder.setFragment(fra);
		builder.setOrders(ordGrp);
		
		// A non-empty listId overrides the id taken from the first leg.
		if(!StringUtils.isEmpty(listId)){
			builder.setOrigListId(listId);
		}
		
		if(!StringUtils.isEmpty(clListId)){
			builder.setOrigClListId(clListId);
		}
		MEvent event = new MEvent();
		event.setObj(builder.build());
		action(orderService, "277", event);
		checkStatus(PBase.OpStatus.class.cast(event.getObj()));

		// Compares against the current i and then recurses with i+1, so if the status check
		// throws, the later fragments are never sent.
		if (fra.getTotalFragNum() > i++) {
			PBase.Fragment.Builder fraBuilder = fra.toBuilder();
			fraBuilder.setIndex(i);
			cancelByPage(orderList, fraBuilder.build(), i, uuid, marketGrp,listId,clListId);
		}

	}

}
