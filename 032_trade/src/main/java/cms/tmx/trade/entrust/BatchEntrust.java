/*
 * Turns basket trade items into list-order legs and submits them to the order-list API in batches,
 * one submit call per fund account. Two entry points feed the same grouping. The BASKET_ENTRUST
 * event handler forwards an instruction and a client list id. entrust builds a new liquidation
 * basket and announces every accepted list id on BASKET_SUBMIT. Each call returns a fresh
 * BasketSubmitResult holding the accepted list ids, the success and failure tallies and the joined
 * error messages.
 */
package cms.tmx.trade.entrust;

import cms.tmx.api.basket.INewOrderListApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.basket.BasketItem;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.javafx.MxModel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 批量下单, 向服务端发送时按照acc分批（一次提交使用同一个acc）。
 * 
 */
@Creatable
public class BatchEntrust extends MxModel {

	@Inject
	private MEventService es;

	@Inject
	private INewOrderListApi orderApi;

	/**
	 * Runs after injection, so es is already set when the BASKET_ENTRUST handler is registered.
	 */
	@PostConstruct
	private void init() {

		// 快捷键篮子指令指令
		es.subscribe(MxTopic.BASKET_ENTRUST, event -> {
			try {
				// The event must carry instruction, basket and items. instruction is dereferenced
				// below for its client instruction id, so it cannot be null here, even though
				// submit itself accepts a null instruction.
				Instruction instruction = event.get(Instruction.class, "instruction");
				Basket basket = event.get(Basket.class, "basket");
				@SuppressWarnings("unchecked")
				List<BasketTradeItem> tradeItems = (List<BasketTradeItem>) event.get(List.class, "items");
				BasketSubmitResult result = this.submit(instruction, tradeItems, basket, instruction.getClInstructionId());
				// The event is marked OK and given the result only when submit returns. An
				// MException, such as one raised for an item without a basket item, is only logged
				// and leaves the event unmarked.
				event.setOK();
				event.put("result", result);
			} catch (MException e) {
				logger.error("快捷键篮子指令指令失败", e);
			}
		});

	}

	/**
	 * 清仓篮子
	 * 
	 * @param list
	 * @param isPortfolio
	 * @return 提交结果
	 * @throws MException
	 */
	public BasketSubmitResult entrust(List<BasketTradeItem> list, boolean isPortfolio) throws MException {
		// The liquidation basket gets only a name, so its id is whatever a new Basket holds by
		// default.
		Basket bsk = new Basket();
		bsk.setName("清仓篮子");
		BasketSubmitResult result = this.submit(list, bsk);

		// Each accepted list id is announced separately on BASKET_SUBMIT with the caller's
		// isPortfolio flag. Failed account batches post nothing.
		for (String id : result.getSuccessedIds()) {
			MEvent event = new MEvent();
			event.put("listId", id);
			event.put("isPortfolio", isPortfolio);
			es.postEvent(MxTopic.BASKET_SUBMIT, event);
		}
		return result;
	}

	/**
	 * 按照acc分组,批量下单
	 * 
	 * @param tradeItemList
	 * @param basket
	 * @return 提交结果
	 * @throws MException
	 */
	private BasketSubmitResult submit(List<BasketTradeItem> tradeItemList, Basket basket) throws MException {

		BasketSubmitResult result = new BasketSubmitResult();

		// A null list yields an empty result with no API call. An empty list does the same,
		// because the map stays empty.
		if (tradeItemList == null) {
			return result;
		}

		// Items are grouped with their FundAccount as a HashMap key, so batches are sent in map
		// iteration order rather than input order.
		Map<FundAccount, List<PMessage.ListOrdGrpLeg>> map = new HashMap<>();
		// 按照资金账户分类
		for (BasketTradeItem tradeItem : tradeItemList) {
			// Conversion runs before grouping is finished, so one item with a null basket item
			// throws out of this method before any batch is sent.
			PMessage.ListOrdGrpLeg order = toListOrdGrpLeg(tradeItem);
			if (!map.containsKey(tradeItem.getAcc())) {
				List<PMessage.ListOrdGrpLeg> newOrderList = new LinkedList<>();
				newOrderList.add(order);
				map.put(tradeItem.getAcc(), newOrderList);
			} else
				map.get(tradeItem.getAcc()).add(order);
		}

		for (FundAccount accnt : map.keySet()) {
			String listId = "";
			// count is the number of legs in this batch, so tallies on this path are per order;
			// for example, a failed batch of 3 legs adds 3 to the failed times.
			int count = map.get(accnt).size();
			try {
				// 提交
				if (accnt instanceof CcsSubFundAccount) {
					CcsSubFundAccount subAccnt = CcsSubFundAccount.class.cast(accnt);
					// A CcsSubFundAccount passes its portfolio id and other accounts pass null.
					// The instruction, resource and client list ids are all sent empty on this
					// path.
					listId = orderApi.submit(map.get(accnt), basket.getId(), basket.getName(), subAccnt.getPortfolioId(), "", "", "");
				} else {
					listId = orderApi.submit(map.get(accnt), basket.getId(), basket.getName(), null, "", "", "");
				}

				result.getSuccessedIds().add(listId);
				result.getSuccessedTimes().getAndAdd(count);

			} catch (MException e) {
				result.getFailedTimes().getAndAdd(count);
				// The newline goes in front of the previous text; for example, desc "x" and
				// message "y" give "\nxy".
				result.setDesc("\n" + result.getDesc() + e.getMessage());
				logger.error("清仓篮子 basket sumbit fail", e);
			}
		}

		return result;
	}

	/**
	 * 按照acc分组,批量下单
	 * 
	 * @param instruction
	 * @param tradeItemList
	 * @param basket
	 * @param clListId
	 * @return 提交结果
	 * @throws MException
	 */
	public BasketSubmitResult submit(Instruction instruction, List<BasketTradeItem> tradeItemList, Basket basket, String clListId) throws MException {

		// The grouping is the same as in the private submit, but tallies count account batches,
		// not orders: one successful batch of 5 legs adds 1 to the success times.
		BasketSubmitResult result = new BasketSubmitResult();

		if (tradeItemList == null) {
			return result;
		}

		Map<FundAccount, List<PMessage.ListOrdGrpLeg>> map = new HashMap<>();
		for (BasketTradeItem tradeItem : tradeItemList) {
			PMessage.ListOrdGrpLeg order = toListOrdGrpLeg(tradeItem);
			if (!map.containsKey(tradeItem.getAcc())) {
				List<PMessage.ListOrdGrpLeg> newOrderList = new LinkedList<>();
				newOrderList.add(order);
				map.put(tradeItem.getAcc(), newOrderList);
			} else
				map.get(tradeItem.getAcc()).add(order);
		}

		for (FundAccount accnt : map.keySet()) {
			String listId = "";
			try {
				// 提交
				if (accnt instanceof CcsSubFundAccount) {
					CcsSubFundAccount subAccnt = CcsSubFundAccount.class.cast(accnt);
					// A null instruction sends empty instruction and resource ids. A non-null one
					// must have a resource, since getResource().getId() is called on it. clListId
					// goes to every batch unchanged.
					listId = orderApi.submit(map.get(accnt), basket.getId(), basket.getName(), subAccnt.getPortfolioId(), instruction == null ? ""
							: instruction.getId(), instruction == null ? "" : instruction.getResource().getId(), clListId);
				} else {
					listId = orderApi.submit(map.get(accnt), basket.getId(), basket.getName(), null, instruction == null ? "" : instruction
							.getId(), instruction == null ? "" : instruction.getResource().getId(), clListId);
				}

				result.getSuccessedIds().add(listId);
				result.getSuccessedTimes().getAndIncrement();

			} catch (MException e) {
				result.getFailedTimes().getAndIncrement();
				result.setDesc("\n" + result.getDesc() + e.getMessage());
				logger.error("basket sumbit fail", e);
			}
		}

		return result;
	}

	/**
	 * 篮子成分股转换为组合指令腿
	 * 
	 * @param tradeItem
	 * @return
	 * @throws MException
	 */
	private PMessage.ListOrdGrpLeg toListOrdGrpLeg(BasketTradeItem tradeItem) throws MException {
		// 采用tradeItem生成订单
		BasketItem bskItem = tradeItem.getItem();
		if (bskItem == null) {
			throw new MException(0, "篮子成分股为空");
		}

		PComponent.Instrument.Builder builderI = PComponent.Instrument.newBuilder();
		builderI.setSecurityId(bskItem.getSecurityId());
		builderI.setSymbol(bskItem.getSecurityName());
		builderI.setMarket(bskItem.getMarket().getRaw());
		// The application id below comes from the first rule that matches. A 688 security id
		// prefix gives 700, even for a GEM or SHSC/SZSC item. Otherwise a ref item with isGem true
		// gives GEM, then market SHSC or SZSC gives HKN, and anything else gives 010.
		if (bskItem.getRefItem() != null)
			builderI.setSecurityType(bskItem.getRefItem().getType());
		// The prefix test runs before getRefItem() is null-checked; a missing ref item leaves the
		// security type unset.
		if (bskItem.getSecurityId().startsWith("688"))
			builderI.setApplId("700");
		else if (bskItem.getRefItem() != null && bskItem.getRefItem().isGem())
			builderI.setApplId("GEM");
		else if ("SHSC".equals(bskItem.getMarket().getRaw()) || "SZSC".equals(bskItem.getMarket().getRaw()))
			builderI.setApplId("HKN");
		else
			builderI.setApplId("010");

		PComponent.Instrument instrument = builderI.build();

		PMessage.ListOrdGrpLeg.Builder builderOrder = PMessage.ListOrdGrpLeg.newBuilder();
		builderOrder.setInstrument(instrument);

		// The raw side string is used twice: it is parsed to an int for the side value and
		// compared with "49" to choose which variant getCount and getPrice return. A non-numeric
		// side throws NumberFormatException rather than MException.
		String side = tradeItem.getBsTrade().getRaw();
		// The target count goes into the capacity field, while the order quantity comes from
		// getCount.
		builderOrder.setOrderQtyCapacity(tradeItem.getTargetCount());
		builderOrder.setSideValue(Integer.parseInt(side));
		builderOrder.setOrderQty(tradeItem.getCount(side.equals("49")));
		builderOrder.setPrice(tradeItem.getPrice(side.equals("49")));
		// Every leg built here gets order type 50.
		builderOrder.setOrdTypeValue(50);
		// getAcc and getSecAcc must be non-null. Sub-account ids are added below only for the CCS
		// sub-account subclasses.
		builderOrder.setExtAccntId(tradeItem.getAcc().getExtAccntId());
		builderOrder.setExtSecAccntId(tradeItem.getSecAcc().getExtSecAccntId());
		builderOrder.setClOrdId(tradeItem.getClOrderId());

		FundAccount acc = tradeItem.getAcc();
		if (acc instanceof CcsSubFundAccount) {
			CcsSubFundAccount subAcc = CcsSubFundAccount.class.cast(acc);
			builderOrder.setSubAccntId(subAcc.getSubAccntId());
		}

		SecAccount sec = tradeItem.getSecAcc();
		if (sec instanceof CcsSubSecAccount) {
			CcsSubSecAccount subSec = CcsSubSecAccount.class.cast(sec);
			builderOrder.setSubSecAccntId(subSec.getSubSecAccntId());
		}

		return builderOrder.build();
	}

}
