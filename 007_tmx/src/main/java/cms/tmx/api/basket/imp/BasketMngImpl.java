/*
 * Creates, lists, renames and deletes baskets through the query service. Each method builds a
 * request carrying the operating user from BaseApiImpl and the market group, stores it in an
 * MEvent, calls action with one of operation codes 820 to 823, and reads the reply back from the
 * same event before passing its status to checkStatus.
 */
package cms.tmx.api.basket.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.basket.IBasketMngApi;
import cms.tmx.api.mng.imp.BaseApiImpl;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PBasketService;
import cms.tmx.datatype.proto.PBase;

import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * <b>类名称：BasketMngImpl</b>
 * <b>类描述：篮子管理API层实现</b>
 *
 */
@Creatable
public class BasketMngImpl extends CallApi implements IBasketMngApi {

	@Inject
	private BaseApiImpl baseApi;

	@Inject
	private TradeServiceDefines.QueryServiceDefine queryService;

	@Override
	public List<PBasketService.Basket> queryBaskets(String marketGrp) throws MException {

		MEvent event = new MEvent();

		PBasketService.GetBasketsReq.Builder builder = PBasketService.GetBasketsReq.newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		builder.setUserId(baseApi.getOpUser().getUserId());
		builder.setMarketGrp(marketGrp);
		event.setObj(builder.build());
		// After action the event holds the reply, which is then read back as GetBasketsRsp.
		action(queryService, "823", event);
		PBasketService.GetBasketsRsp resp = event.getObj(PBasketService.GetBasketsRsp.class);
		checkStatus(resp.getStatus());
		// Returns the basket list only after the status check has passed.
		return resp.getBasketList();
	}

	@Override
	public PBasketService.Basket addBasket(String marketGrp, String basketName) throws MException {
		MEvent event = new MEvent();

		PBasketService.NewBasketReq.Builder builder = PBasketService.NewBasketReq.newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		builder.setUserId(baseApi.getOpUser().getUserId());
		builder.setMarketGrp(marketGrp);
		builder.setBasketName(basketName);
		event.setObj(builder.build());
		action(queryService, "820", event);
		PBasketService.NewBasketRsp resp = event.getObj(PBasketService.NewBasketRsp.class);
		checkStatus(resp.getStatus());
		// Returns the basket as the service created it.
		return resp.getBasket();
	}

	@Override
	public void updateBasket(String marketGrp, String basketId, String basketName) throws MException {
		MEvent event = new MEvent();

		PBasketService.UpdateBasketReq.Builder builder = PBasketService.UpdateBasketReq.newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		builder.setMarketGrp(marketGrp);
		PBasketService.Basket.Builder basket = PBasketService.Basket.newBuilder();
		basket.setBasketId(basketId);
		basket.setBasketName(basketName);
		// Here the user id goes on the nested Basket, not on the request itself.
		basket.setUserId(baseApi.getOpUser().getUserId());
		builder.setBasket(basket.build());
		event.setObj(builder.build());
		action(queryService, "821", event);
		// Rename and delete replies are read as a bare OpStatus rather than as a response with a
		// status field.
		checkStatus(PBase.OpStatus.class.cast(event.getObj()));
	}

	@Override
	public void deleteBasket(String marketGrp, String basketId) throws MException {
		MEvent event = new MEvent();

		PBasketService.DeleteBasketReq.Builder builder = PBasketService.DeleteBasketReq.newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		builder.setUserId(baseApi.getOpUser().getUserId());
		// Only the basket id names the basket to delete; no basket name is sent.
		builder.setBasketId(basketId);
		builder.setMarketGrp(marketGrp);
		event.setObj(builder.build());
		action(queryService, "822", event);
		checkStatus(PBase.OpStatus.class.cast(event.getObj()));
	}

}
