/*
 * Sends cancel-and-replace requests for open orders. submit rebuilds one order as an
 * OrderCancelReplaceRequest carrying its new price. submitBasket turns a list of CCS orders into
 * list-order legs for a single basket cancel-replace call. Both methods fill the shared inst
 * builder before attaching it. Protobuf stores the built value when a builder is set, so later
 * changes to inst do not alter messages already built. subscribe is empty here and is overridden
 * by subclasses that register event handlers.
 */
package cms.tmx.trade.entrust;

import cms.tmx.api.basket.IBasketCancelReplaceApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IOrderCancelReplaceApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.Order;
import cms.tmx.javafx.MxModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CancelAndOrder extends MxModel {
	@Inject
	private IBaseApi baseApi;

	@Inject
	protected IRefDataMng refMng;

	@Inject
	protected IMarketDataMng marketMng;

	@Inject
	private IOrderCancelReplaceApi replaceApi;

	// 篮子撤单
	@Inject
	private IBasketCancelReplaceApi basketReplaceApi;

	protected MarketItem mktItem;

	/**
	 * This builder is shared and changed on every call, so fields set by an earlier order stay on
	 * it unless they are overwritten.
	 */
	protected cms.tmx.datatype.message.PComponent.Instrument.Builder inst;

	public CancelAndOrder() {
		super();

		inst = PComponent.Instrument.newBuilder();
	}

	/** Subscribes the subclass's cancel event handler; the base handles no event of its own. */
	public void subscribe() {
	}

	/**
	 * Order type 49 is kept only when the reference and resource id are non-empty, and then TIF
	 * and max price levels are copied too. Type 99 is always kept. Anything else, including a 49
	 * without a reference, is sent as 50.
	 */
	public void submit(Order order) throws MException {

		PMessage.OrderCancelReplaceRequest.Builder builder = PMessage.OrderCancelReplaceRequest.newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		builder.setOrderId(order.getSysOrderId());
		builder.setPrice(order.getNewPrice());
		// 带reference和resourceId的49类型订单保持49, 99类型保持99, 其余采用50
		if (!StringUtils.isEmpty(order.getReference()) && !StringUtils.isEmpty(order.getResourceId()) && 49 == order.getOrdType()) {
			builder.setOrdTypeValue(49);
			builder.setTif(PField.TimeInForce.forNumber(order.getTif()));
			builder.setMaxPriceLevels(order.getMaxLevels());
		} else if (order.getOrdType() == 99)
			builder.setOrdTypeValue(99);
		else
			builder.setOrdTypeValue(50);
		builder.setReference(order.getReference());
		builder.setResourceId(order.getResourceId());

		// These four instrument fields are overwritten on every call, so their values from earlier
		// orders do not carry over.
		inst.setMarket(order.getInstrument().getMarket().getRaw());
		inst.setSecurityId(order.getInstrument().getSecId());
		inst.setSecurityType(order.getInstrument().getSecType());
		inst.setApplId(order.getInstrument().getApplId());

		// CCS orders contribute only the external account id. CTP orders also send the security
		// account, position effect, purpose and side, each parsed from a raw dictionary string.
		// Any other Order subclass is sent with no account fields.
		if (order instanceof CcsOrder) {
			builder.setExtAccntId(((CcsOrder) order).getExtAccntId());
		} else if (order instanceof CtpOrder) {
			builder.setExtAccntId((((CtpOrder) order).getExtAccntId()));
			builder.setExtSecAccntId(((CtpOrder) order).getExtSecAccntId());
			builder.setPositionEffectValue(Integer.parseInt(((CtpOrder) order).getOcFlag().getRaw()));
			builder.setPurpose(Integer.parseInt(((CtpOrder) order).getShFlag().getRaw()));
			builder.setSideValue(Integer.parseInt(order.getSide().getRaw()));
		}
		builder.setInstrument(inst);

		replaceApi.submit(builder.build());
	}

	// 篮子撤单改单
	public void submitBasket(List<Order> list) throws MException {
		// This is the number of 150-order fragments, rounded up: 300 orders give 2 and 301 give 3.
		int totalNum = list.size() % 150 == 0 ? list.size() / 150 : list.size() / 150 + 1;

		// The fragment header carries index 1, the fragment count and the full list size, and that
		// size still counts any non-CCS orders skipped below.
		PBase.Fragment.Builder fra = PBase.Fragment.newBuilder();
		fra.setIndex(1);
		fra.setTotalFragNum(totalNum);
		fra.setTotalDataNum(list.size());

		List<PMessage.ListOrdGrpLeg> ordList = new ArrayList<PMessage.ListOrdGrpLeg>();
		for (Order order : list) {
			if (order instanceof CcsOrder) {

				CcsOrder item = CcsOrder.class.cast(order);
				PMessage.ListOrdGrpLeg.Builder builderLeg = PMessage.ListOrdGrpLeg.newBuilder();

				inst.setMarket(item.getInstrument().getMarket().getRaw());
				inst.setSecurityId(item.getInstrument().getSecId());
				inst.setSecurityType(item.getInstrument().getSecType());
				inst.setApplId(item.getInstrument().getApplId());
				builderLeg.setInstrument(inst);

				builderLeg.setSecondaryClOrdId(item.getBasketId());
				builderLeg.setClOrdLinkId(item.getClOrdId());
				builderLeg.setSideValue(Integer.parseInt(item.getSide().getRaw()));
				builderLeg.setOrdTypeValue(50);
				builderLeg.setExtAccntId(item.getExtAccntId());
				builderLeg.setExtSecAccntId(item.getExtSecAccntId());
				// The quantity below is what remains open: 1000 ordered with 300 filled is resent
				// as 700 at the new price.
				builderLeg.setPrice(item.getNewPrice());
				// 报单量-已成交量
				builderLeg.setOrderQty(item.getOrderQty() - item.getCumQty());

				ordList.add(builderLeg.build());
			}
		}

		int fragIndex = 1;
		String uuid = UUID.randomUUID().toString();
		// The list must be non-empty. The reference and resource id for the whole call come from
		// its first order, and get(0) on an empty list throws IndexOutOfBoundsException.
		String reference = list.get(0).getReference();
		String resourceId = list.get(0).getResourceId();

		// Each call sends all collected legs in one request, with a fresh random UUID and the
		// fixed type string CCS.
		basketReplaceApi.cancelReplace(ordList, fra.build(), fragIndex, uuid, "CCS", reference, resourceId);
	}

}
