/*
 * Sends basket trade items as batch orders through the securities service API, one batch per fund
 * account. submit groups the items by account and builds one limit order per item, carrying
 * account ids, quantity, price, instrument and a pledge buy or sell trade type. It then sends each
 * account's batch. Each batch adds either one success with its basket id or one failure with a
 * message to a shared result, so a failing account does not stop the rest.
 */
package cms.tmx.margin.models.basket;

import cms.tmx.core.MException;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.MarketIndicator;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.http.xt.XtAccount;
import cms.tmx.http.xt.XtNewOrderBatch;
import cms.tmx.http.xt.XtNewOrderBatchResp;
import cms.tmx.http.xt.XtNewOrderSingle;
import cms.tmx.http.xt.XtTradeDetail;
import cms.tmx.http.xt.api.XtSecurityServiceApi;
import cms.tmx.javafx.MxModel;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class MarginBatchEntrust extends MxModel {

	@Inject
	private XtSecurityServiceApi xtApi;

	public BasketSubmitResult submit(List<BasketTradeItem> tradeItemList, Basket basket, String marketIndicator)
			throws MException {

		BasketSubmitResult result = new BasketSubmitResult();
		// A null list returns an empty result; an empty list yields no groups and also returns an
		// empty result.
		if (tradeItemList == null) {
			return result;
		}

		// Collectors.groupingBy rejects a null key, so every item must carry an account.
		Map<FundAccount, List<BasketTradeItem>> map = tradeItemList.stream()
				.collect(Collectors.groupingBy(BasketTradeItem::getAcc));

		for (FundAccount accnt : map.keySet()) {

			String listId = "";
			try {

				XtNewOrderBatch batchReq = new XtNewOrderBatch();

				for (BasketTradeItem basketTradeItem : map.get(accnt)) {

					XtNewOrderSingle order = new XtNewOrderSingle();
					XtAccount account = new XtAccount();
					// Cash account, investor and broker ids come from the fund account; the
					// securities account and investor securities ids come from the item's own
					// securities account.
					account.setCashAccntId(accnt.getNewCashAccntId());
					account.setSecAccntId(basketTradeItem.getSecAcc().getNewSecAccntId());
					account.setInvestorId(accnt.getInvestId());
					account.setInvestorSecId(basketTradeItem.getSecAcc().getInverstorSecId());
					account.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT.getValue());
					account.setBrokerId(accnt.getBrokerId());

					XtTradeDetail tradeDetail = new XtTradeDetail();
					String side =basketTradeItem.getBsTrade().getRaw();
					// Side "49" reads the buy count and price, any other side the sell ones;
					// BigDecimal.intValue drops any fractional part of the count.
					tradeDetail.setOrderQty(new BigDecimal(basketTradeItem.getCount(side.equals("49"))).intValue());
					tradeDetail.setPrice(basketTradeItem.getPrice(side.equals("49")));
					tradeDetail.setPlatformId(accnt.getBrokerId());
					
					Instrument inst = new Instrument();
					inst.setSecurityId(basketTradeItem.getItem().getSecurityId());
					inst.setMarket(basketTradeItem.getItem().getMarket().getRaw());
					inst.setMarketIndicator(marketIndicator);
					inst.setSymbol(basketTradeItem.getItem().getSecurityName());

					inst.setSecurityType(basketTradeItem.getItem().getSecurityType());
					
					inst.setApplId("760");
					inst.setMarketGroup(accnt.getMarketGrp());

					// Every order is sent as a limit order whatever its side.
					tradeDetail.setOrderType(Integer.parseInt(OrdType.ORD_TYPE_LIMIT.getValue()));
					
					order.setAccount(account);
					order.setInstrument(inst);
					order.setTradeDetai(tradeDetail);
					
					// The trade type follows the item's side: pledge buy for "49", pledge sell otherwise.
					order.setTradeType((side.equals("49") ? MarketIndicator.KCREDIT_PLEGDE_BUY
							: MarketIndicator.KCREDIT_PLEGDE_SELL).getValue());
					batchReq.getOrders().add(order);
				
				}
				
				// One request per account; an MException here is caught below and counts only this
				// account as failed.
				XtNewOrderBatchResp resp = xtApi.newBatEntrust(batchReq);

				// A null response counts as a failure with a fixed message instead of throwing.
				if (resp != null) {

					listId = resp.getBasketID();
					result.getSuccessedIds().add(listId);
					result.getSuccessedTimes().getAndIncrement();
					
				} else {

					result.getFailedTimes().getAndIncrement();
					result.setDesc("\n" + result.getDesc() + "响应信息获取失败");
					
					logger.error("basket sumbit fail 响应信息获取失败");
				}
			} catch (MException e) {

				result.getFailedTimes().getAndIncrement();
				result.setDesc("\n" + result.getDesc() + e.getMessage());
				
				logger.error("basket sumbit fail", e);

			}
		}

		return result;
	}

}
