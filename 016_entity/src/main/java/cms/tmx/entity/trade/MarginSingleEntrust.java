/*
 * Sends margin-trading orders and position transfers for one entrust, reading all its inputs from
 * getters inherited from NewCcsSingleEntrust. newOrderSingle and newTransPos build a
 * NewOrderSingle and send it through the inherited api. newOrderSingleXt and newTransPosXt build
 * an XtNewOrderSingle from an XtAccount, an XtTradeDetail and an Instrument, then send it through
 * one of the two injected services, chosen by the market indicator string. The payoff builders
 * replace the instrument's indicator, application id and market group with fixed values:
 * application id 750 on the api path and 760 on the Xt path.
 */
package cms.tmx.entity.trade;

import cms.tmx.core.MException;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.MarketIndicator;
import cms.tmx.http.api.strategy.dto.NewOrderSingle;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.http.query.TimeInForce;
import cms.tmx.http.xt.XtAccount;
import cms.tmx.http.xt.XtNewOrderSingle;
import cms.tmx.http.xt.XtTradeDetail;
import cms.tmx.http.xt.api.XtPledgeServiceApi;
import cms.tmx.http.xt.api.XtSecurityServiceApi;

import java.math.BigDecimal;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class MarginSingleEntrust extends NewCcsSingleEntrust {
	@Inject
	private XtPledgeServiceApi pledgeServiceApi;
	@Inject
	private XtSecurityServiceApi securityServiceApi;


	@Override
	public void newOrderSingle() throws MException {
		NewOrderSingle req = new NewOrderSingle();
		req.setOpUser(apiBase.getHttpOpUser());
		req.setExtCashAccntId(getAcc());
		req.setExtSecAccntId(getSecAcc());
		req.setInvestorId(getInvestorId());
		req.setInvestorSecId(getInvestorSecId());
		// The attachment is set only when a transfer account is present; getTransferSecAccountId
		// must not return null, or isEmpty throws.
		if(!getTransferSecAccountId().isEmpty()){req.setAttachment(getTransferSecAccountId());}
		// 填充Instrument
		Instrument inst = new Instrument();
		inst.setSecurityId(getSec());
		inst.setMarket(getMarket());
		inst.setMarketIndicator(getMarketIndicate());
		inst.setSymbol(getSecName());
		inst.setSecurityType(getSecType());
		inst.setApplId(getApplId());
		inst.setMarketGroup(getMarketGroup());
		req.setInstrument(inst);

		req.setOrderQty(getQuantity());
		req.setPrice(getPrice());
		// The platform id here is the fund account's counter id, whereas newOrderSingleXt uses the
		// broker id.
		req.setTradePlatformId(getFundAccount().getCounterId());
		// Codes 50 and 0 both map to limit orders. Any code other than 50, 0, 49 or 80 leaves the
		// order type unset, and the request is still sent.
		if (50 == getOrderType() || 0 == getOrderType()) {
			req.setOrdType(OrdType.ORD_TYPE_LIMIT);
		} else if (49 == getOrderType()) {
			req.setOrdType(OrdType.ORD_TYPE_MARKET);
			req.setMaxPriceLevels(getMaxLevels());
			req.setTif(TimeInForce.getValue(getTif()));
			req.setStopPx(getPrice());
		} else if (80 == getOrderType()) {
			req.setOrdType(OrdType.ORD_TYPE_PEGGED);
		}
		api.newOrderSingle(req);
	}


	public void newOrderSingleXt() throws MException {
		XtNewOrderSingle req = new XtNewOrderSingle();
		// 填充XtAccount
		XtAccount account = new XtAccount();
		account.setCashAccntId(getAcc());
		account.setSecAccntId(getSecAcc());
		account.setInvestorId(getInvestorId());
		account.setInvestorSecId(getInvestorSecId());
		account.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT.getValue());
		account.setBrokerId(getBrokerId());
		// 填充TradeDetail
		XtTradeDetail tradeDetail = new XtTradeDetail();
		// The quantity passes through BigDecimal.intValue, which drops any fraction (100.7 becomes
		// 100) and wraps values beyond the int range.
		tradeDetail.setOrderQty(new BigDecimal(getQuantity()).intValue());
		tradeDetail.setPrice(getPrice());
		tradeDetail.setPlatformId(getBrokerId());
        // Unlike the api path, the Xt request always carries an attachment, with an empty string
        // when there is no transfer account.
        tradeDetail.setAttachment(getTransferSecAccountId().isEmpty() ? "" : getTransferSecAccountId());
		//filInstrument
		Instrument inst = new Instrument();
		inst.setSecurityId(getSec());
		inst.setMarket(getMarket());
		inst.setMarketIndicator(getMarketIndicate());
		inst.setSymbol(getSecName());
		inst.setSecurityType(getSecType());
		inst.setApplId(getApplId());
		inst.setMarketGroup(getMarketGroup());
		// 限价市价
		if (50 == getOrderType() || 0 == getOrderType()) {
			// The Xt detail wants an int, so the OrdType value string is parsed; a non-numeric
			// value would throw NumberFormatException.
			tradeDetail.setOrderType(Integer.parseInt(OrdType.ORD_TYPE_LIMIT.getValue()));
		} else if (49 == getOrderType()) {
			tradeDetail.setOrderType(Integer.parseInt(OrdType.ORD_TYPE_MARKET.getValue()));
			tradeDetail.setMaxPriceLevels(getMaxLevels());
			// Here the tif is passed raw, not through TimeInForce.getValue as in newOrderSingle.
			tradeDetail.setTif(getTif());
			tradeDetail.setStopPx(getPrice());
		} else if (80 == getOrderType()) {
			tradeDetail.setOrderType(Integer.parseInt(OrdType.ORD_TYPE_PEGGED.getValue()));
		}
		req.setAccount(account);
		req.setInstrument(inst);
		req.setTradeDetai(tradeDetail);
		// An indicator outside the listed cases sends nothing and raises no error. A null
		// indicator throws NullPointerException in the string switch. Every handled case copies
		// the indicator into the trade type.
		switch (getMarketIndicate()) {
			case "POS_BUY_PAYOFF":
			case "CASH_SELL_PAYOFF":
			case "CASH_BUY":
			case "POS_SELL":
				req.setTradeType(getMarketIndicate());
				securityServiceApi.newOrderSingle(req);
				break;
			// Pledge in/out go to the pledge service's newTrans, while pledge buy/sell go to its
			// newOrderSingle.
			case "PLEDGE_IN":
			case "PLEDGE_OUT":
				req.setTradeType(getMarketIndicate());
				pledgeServiceApi.newTrans(req);
				break;
			case "PLEDGE_BUY":
			case "PLEDGE_SELL":
				req.setTradeType(getMarketIndicate());
				pledgeServiceApi.newOrderSingle(req);
				break;
		}

	}

	/**
	 * Only CASH_PAYOFF and VOUCHER_PAYOFF do anything; any other indicator returns without
	 * sending.
	 */
	@Override
	public void newTransPos() throws MException {
		switch (getMarketIndicate()) {
			case "CASH_PAYOFF":
				MarginCashPayOff();
				break;
			case "VOUCHER_PAYOFF":
				MarginVoucherPayOff();
				break;
		}
	}
	public void newTransPosXt() throws MException {
		switch (getMarketIndicate()) {
			case "CASH_PAYOFF":
				MarginCashPayOffXt();
				break;
			case "VOUCHER_PAYOFF":
				MarginVoucherPayOffXt();
				break;
		}
	}

	/**
	 * The instrument gets the voucher-payoff indicator, but the trade type keeps the entrust's own
	 * indicator (VOUCHER_PAYOFF when called from newTransPosXt).
	 */
	private void MarginVoucherPayOffXt() throws MException {
		XtNewOrderSingle req = new XtNewOrderSingle();
		// 填充Instrument
		Instrument inst = new Instrument();
		inst.setSecurityId(getSec());
		inst.setMarket(getMarket());
		inst.setMarketIndicator(MarketIndicator.KCREDIT_VOUCHER_PAYOFF.getValue());
		inst.setSymbol(getSecName());
		inst.setSecurityType(getSecType());
		inst.setApplId("760");
		inst.setMarketGroup("CCS");
		// 填充TradeDetail
		XtTradeDetail tradeDetai = new XtTradeDetail();
		tradeDetai.setOrderQty(new BigDecimal(getQuantity()).intValue());
		tradeDetai.setPrice(getPrice());
		// This payoff takes its platform id from the counter id, not the broker id that
		// newOrderSingleXt uses.
		tradeDetai.setPlatformId(getFundAccount().getCounterId());
		// 填充Account
		XtAccount account = new XtAccount();
		account.setCashAccntId(getAcc());
		account.setSecAccntId(getSecAcc());
		account.setInvestorId(getInvestorId());
		account.setInvestorSecId(getInvestorSecId());
		account.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT.getValue());
		account.setBrokerId(getBrokerId());

		req.setInstrument(inst);
		req.setTradeDetai(tradeDetai);
		req.setAccount(account);
		req.setTradeType(getMarketIndicate());
		securityServiceApi.newOrderSingle(req);
	}

	/**
	 * The cash payoff sends an amount rather than a quantity. The entrust's price is reused as
	 * that amount, and the instrument carries no security, market or symbol.
	 */
	private void MarginCashPayOffXt() throws MException {
		XtNewOrderSingle req = new XtNewOrderSingle();
		// 填充Instrument
		Instrument inst = new Instrument();
		inst.setMarketIndicator(MarketIndicator.KCREDIT_CASH_PAYOFF.getValue());
		inst.setApplId("760");
		inst.setMarketGroup("CCS");
		// 填充TradeDetail
		XtTradeDetail tradeDetai = new XtTradeDetail();
		tradeDetai.setOrderAmount(getPrice());
		// 填充Account
		XtAccount account = new XtAccount();
		account.setCashAccntId(getAcc());
		account.setSecAccntId(getSecAcc());
		account.setInvestorId(getInvestorId());
		account.setInvestorSecId(getInvestorSecId());
		account.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT.getValue());
		account.setBrokerId(getBrokerId());

		req.setInstrument(inst);
		req.setTradeDetai(tradeDetai);
		req.setAccount(account);
		req.setTradeType(getMarketIndicate());
		securityServiceApi.newOrderSingle(req);
	}

	/**
	 * The accounts come from getFundAccount's new cash account id and getSecAccount's external id,
	 * not from getAcc/getSecAcc, and no investor ids are sent.
	 */
	private void MarginVoucherPayOff() throws MException {
		Instrument inst = new Instrument();
		inst.setSecurityId(getSec());
		inst.setMarket(getMarket());
		inst.setMarketIndicator(MarketIndicator.KCREDIT_VOUCHER_PAYOFF.getValue());
		inst.setSymbol(getSecName());
		inst.setSecurityType(getSecType());
		inst.setApplId("750");
		inst.setMarketGroup("CCS");

		NewOrderSingle req = new NewOrderSingle();
		req.setOpUser(apiBase.getHttpOpUser());
		req.setInstrument(inst);

		req.setOrderQty(getQuantity());
		req.setPrice(getPrice());
		req.setExtCashAccntId(getFundAccount().getNewCashAccntId());
		req.setExtSecAccntId(getSecAccount().getExtSecAccntId());
		req.setTradePlatformId(getFundAccount().getCounterId());
		api.newOrderSingle(req);
	}

	/**
	 * Only the cash account and the amount, taken from the price, identify this repayment; no
	 * securities account or quantity is sent.
	 */
	private void MarginCashPayOff() throws MException {
		NewOrderSingle req = new NewOrderSingle();
		req.setOpUser(apiBase.getHttpOpUser());
		Instrument inst = new Instrument();
		inst.setMarketIndicator(MarketIndicator.KCREDIT_CASH_PAYOFF.getValue());
		inst.setApplId("750");
		inst.setMarketGroup("CCS");
		req.setInstrument(inst);

		req.setOrderAmount(getPrice());
		req.setExtCashAccntId(getFundAccount().getNewCashAccntId());
		req.setTradePlatformId(getFundAccount().getCounterId());
		api.newOrderSingle(req);
	}

}
