/*
 * Report of one order's execution state: instrument, exec mode and type, account and investor ids,
 * several order identifiers, side and status, price and quantities, last fill, cancelled quantity
 * and reject details. Only instrument, execMode, execType and extCashAccntId have setters; every
 * other field can be filled only by reflection-based population such as a JSON mapper, and
 * otherwise reads as null, false or 0.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;

public class ExecutionReport {
	private Instrument instrument;
	/**
	 * execMode uses the ExecMode type of the pricingit package by full name, so it is not a type
	 * of this package.
	 */
	private cms.tmx.http.api.pricingit.ExecMode execMode;
	private ExecType execType;
	private String extCashAccntId;
	private String investorId;
	private String investorSecId;
	private String account;
	private String orderId;
	private String clOrdId;
	private String listId;
	private String counterOrdId;
	private String reportOrdId;
	private Side side;
	private OrdStatus ordStatus;
	private boolean inactive;
	private double price;
	private double orderQty;
	private double orderAmount;
	private String execId;
	/**
	 * lastQty and lastPx describe the latest fill alone; tradeAmount is its own field and is not
	 * recomputed from them.
	 */
	private double lastQty;
	private double lastPx;
	private double tradeAmount;
	private String transactTime;
	/**
	 * A reject reason of 0 cannot be told apart from one that was never filled in.
	 */
	private double cxlQty;
	private int ordRejReason;
	private String rejMsg;

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public cms.tmx.http.api.pricingit.ExecMode getExecMode() {
		return execMode;
	}

	public void setExecMode(cms.tmx.http.api.pricingit.ExecMode execMode) {
		this.execMode = execMode;
	}

	public ExecType getExecType() {
		return execType;
	}

	public void setExecType(ExecType execType) {
		this.execType = execType;
	}

	public String getExtCashAccntId() {
		return extCashAccntId;
	}

	public void setExtCashAccntId(String extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}

	public String getInvestorId() {
		return investorId;
	}

	public String getInvestorSecId() {
		return investorSecId;
	}

	public String getAccount() {
		return account;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getClOrdId() {
		return clOrdId;
	}

	public String getListId() {
		return listId;
	}

	public String getCounterOrdId() {
		return counterOrdId;
	}

	public String getReportOrdId() {
		return reportOrdId;
	}

	public Side getSide() {
		return side;
	}

	public OrdStatus getOrdStatus() {
		return ordStatus;
	}

	public boolean isInactive() {
		return inactive;
	}

	public double getPrice() {
		return price;
	}

	public double getOrderQty() {
		return orderQty;
	}

	public double getOrderAmount() {
		return orderAmount;
	}

	public String getExecId() {
		return execId;
	}

	public double getLastQty() {
		return lastQty;
	}

	public double getLastPx() {
		return lastPx;
	}

	public double getTradeAmount() {
		return tradeAmount;
	}

	public String getTransactTime() {
		return transactTime;
	}

	public double getCxlQty() {
		return cxlQty;
	}

	public int getOrdRejReason() {
		return ordRejReason;
	}

	public String getRejMsg() {
		return rejMsg;
	}
}
