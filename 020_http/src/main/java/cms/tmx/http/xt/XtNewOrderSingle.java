/*
 * Describes one trade or transfer request: the account, trade detail, instrument and operation
 * types. The API classes serialize the whole object with Gson as the JSON request body.
 */
package cms.tmx.http.xt;

import cms.tmx.http.api.Instrument;

public class XtNewOrderSingle {
	private XtAccount account;
	private XtTradeDetail tradeDetail;
	private Instrument instrument;
	private String tradeType; //交易类型 Buy - 买入Sell - 卖出SubAlloc - 分仓
	private String transferType; //划转操作
	public XtAccount getAccount() {
		return account;
	}
	public void setAccount(XtAccount account) {
		this.account = account;
	}
	/**
	 * Gson reads the field, not these accessors, so the JSON key is tradeDetail whatever the
	 * accessors are called.
	 */
	public XtTradeDetail getTradeDetai() {
		return tradeDetail;
	}
	public void setTradeDetai(XtTradeDetail tradeDetai) {
		this.tradeDetail = tradeDetai;
	}
	public Instrument getInstrument() {
		return instrument;
	}
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}
	public String getTradeType() {
		return tradeType;
	}
	public void setTradeType(String tradeType) {
		this.tradeType = tradeType;
	}
	public String getTransferType() {
		return transferType;
	}
	public void setTransferType(String transferType) {
		this.transferType = transferType;
	}
}
