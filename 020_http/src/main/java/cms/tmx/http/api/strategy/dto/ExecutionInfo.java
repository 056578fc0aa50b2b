/*
 * Flat record of one execution of an algo order, the element type of the data list in
 * ExecutionRspInfo: engine and algo order id, fund account, contract and trade numbers, market,
 * account, security, side, traded quantity and price, trade date and time, and two flags. It has
 * no logic; values default to null or 0.0.
 */
package cms.tmx.http.api.strategy.dto;

public class ExecutionInfo {
	private String engineName;
	private String algoOrderId;
	/**
	 * Held as an opaque string; this class neither parses nor validates it.
	 */
	private String realDoneInfoIdIndex;
	private String fundAccnt;
	private String contractNo;
	private String tradeNo;
	private String market;
	private String secAccntId;
	private String security;
	private String side;
	/**
	 * Traded quantity and price are stored separately and no amount is kept, so a caller computes
	 * it, e.g. 300 at 10.5 gives 3150.0.
	 */
	private double tradeQty;
	private double tradePx;
	/**
	 * Trade date and time are separate strings, so ordering by time needs both.
	 */
	private String tradeDate;
	private String tradeTime;
	/**
	 * ocFlag and shFlag are raw strings, as in EntrustInfo; nothing maps them to meanings here.
	 */
	private String ocFlag;
	private String shFlag;

	public String getEngineName() {
		return engineName;
	}

	public void setEngineName(String engineName) {
		this.engineName = engineName;
	}

	public String getAlgoOrderId() {
		return algoOrderId;
	}

	public void setAlgoOrderId(String algoOrderId) {
		this.algoOrderId = algoOrderId;
	}

	public String getRealDoneInfoIdIndex() {
		return realDoneInfoIdIndex;
	}

	public void setRealDoneInfoIdIndex(String realDoneInfoIdIndex) {
		this.realDoneInfoIdIndex = realDoneInfoIdIndex;
	}

	public String getFundAccnt() {
		return fundAccnt;
	}

	public void setFundAccnt(String fundAccnt) {
		this.fundAccnt = fundAccnt;
	}

	public String getContractNo() {
		return contractNo;
	}

	public void setContractNo(String contractNo) {
		this.contractNo = contractNo;
	}

	public String getTradeNo() {
		return tradeNo;
	}

	public void setTradeNo(String tradeNo) {
		this.tradeNo = tradeNo;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getSecAccntId() {
		return secAccntId;
	}

	public void setSecAccntId(String secAccntId) {
		this.secAccntId = secAccntId;
	}

	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public String getSide() {
		return side;
	}

	public void setSide(String side) {
		this.side = side;
	}

	public double getTradeQty() {
		return tradeQty;
	}

	public void setTradeQty(double tradeQty) {
		this.tradeQty = tradeQty;
	}

	public double getTradePx() {
		return tradePx;
	}

	public void setTradePx(double tradePx) {
		this.tradePx = tradePx;
	}

	public String getTradeDate() {
		return tradeDate;
	}

	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	public String getTradeTime() {
		return tradeTime;
	}

	public void setTradeTime(String tradeTime) {
		this.tradeTime = tradeTime;
	}

	public String getOcFlag() {
		return ocFlag;
	}

	public void setOcFlag(String ocFlag) {
		this.ocFlag = ocFlag;
	}

	public String getShFlag() {
		return shFlag;
	}

	public void setShFlag(String shFlag) {
		this.shFlag = shFlag;
	}
}
