/*
 * Holds an order's account ids, prior status, fill price, frozen and withdrawn quantities, error
 * details, leg mode and parent id as a mutable bean, with one getter and one setter per field and
 * no logic of its own. Each setter stores its argument as given, so nothing checks ranges, nulls
 * or how fields relate to each other. Until set, the int and double fields read as zero and the
 * reference fields read as null. The withdrawal results (wthQty, wthErrCode, wthErrInfo) are kept
 * separate from errCode and errInfo, so a reader must pick the pair that belongs to the operation
 * it is inspecting.
 */
package cms.tmx.http.query;

import cms.tmx.http.api.strategy.dto.OrdStatus;

/**
 * CCS交易
 */
public class CcsOrder {
	/**
	 * 外部资金账号
	 */
	private String extAccntId;
	
	/**
	 * 子账户
	 */
	private String subAccntId;

	/**
	 * 投资组合ID
	 */
	private String portfolioId;
	
	/**
	 * 币种
	 */
	private String currencyId;
	
	/**
	 * 投资者ID
	 */
	private String investorId;
	
	/**
	 * 经纪人
	 */
	private String brokerId;

	/**
	 * 之前指令状态
	 */
	private OrdStatus preOrdStatus; 

	/**
	 * 平均成交价
	 */
	private double filledAvgPrice;

	/**
	 * 冻结数量
	 */
	private int frozenQty;

	/**
	 * 撤回数量
	 */
	private int wthQty;

	/**
	 * 撤回错误码
	 */
	private int wthErrCode;

	/**
	 * 撤回错误信息
	 */
	private String wthErrInfo;
	
	/**
	 * 错误码
	 */
	private int errCode;
	
	/**
	 *  错误信息
	 */
	private String errInfo;

	/**
	 * 腿模式
	 */
	private LegMode legMode;

	/**
	 * 主交易ID
	 */
	private String parentId;
	
	public String getExtAccntId() {
		return extAccntId;
	}

	public void setExtAccntId(String extAccntId) {
		this.extAccntId = extAccntId;
	}

	public String getSubAccntId() {
		return subAccntId;
	}

	public void setSubAccntId(String subAccntId) {
		this.subAccntId = subAccntId;
	}

	public String getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(String portfolioId) {
		this.portfolioId = portfolioId;
	}

	public String getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(String currencyId) {
		this.currencyId = currencyId;
	}

	public String getInvestorId() {
		return investorId;
	}

	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}

	public String getBrokerId() {
		return brokerId;
	}

	public void setBrokerId(String brokerId) {
		this.brokerId = brokerId;
	}

	public OrdStatus getPreOrdStatus() {
		return preOrdStatus;
	}

	/**
	 * Stores the status reference as given; no transition from one status to another is checked
	 * here.
	 */
	public void setPreOrdStatus(OrdStatus preOrdStatus) {
		this.preOrdStatus = preOrdStatus;
	}

	public double getFilledAvgPrice() {
		return filledAvgPrice;
	}

	/**
	 * Stores the price unchanged, with no rounding; as a double it carries binary floating-point
	 * error, so two prices that should be equal may differ slightly.
	 */
	public void setFilledAvgPrice(double filledAvgPrice) {
		this.filledAvgPrice = filledAvgPrice;
	}

	public int getFrozenQty() {
		return frozenQty;
	}

	/**
	 * Quantities are plain int values, and a negative count is accepted because nothing here
	 * checks range.
	 */
	public void setFrozenQty(int frozenQty) {
		this.frozenQty = frozenQty;
	}

	public int getWthQty() {
		return wthQty;
	}

	public void setWthQty(int wthQty) {
		this.wthQty = wthQty;
	}

	public int getWthErrCode() {
		return wthErrCode;
	}

	public void setWthErrCode(int wthErrCode) {
		this.wthErrCode = wthErrCode;
	}

	public String getWthErrInfo() {
		return wthErrInfo;
	}

	public void setWthErrInfo(String wthErrInfo) {
		this.wthErrInfo = wthErrInfo;
	}

	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public String getErrInfo() {
		return errInfo;
	}

	public void setErrInfo(String errInfo) {
		this.errInfo = errInfo;
	}

	public LegMode getLegMode() {
		return legMode;
	}

	public void setLegMode(LegMode legMode) {
		this.legMode = legMode;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	
}
