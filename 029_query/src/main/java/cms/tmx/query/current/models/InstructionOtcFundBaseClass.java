/*
 * Plain data holder with a getter and setter for each field and no logic. Values are stored as
 * given, with no check, conversion or change notification, so a caller fills it field by field
 * before the row is shown.
 */
package cms.tmx.query.current.models;

/**
 * One row of the OTC fund order confirm dialog: the first account entry of an OTC fund instruction.
 */
public class InstructionOtcFundBaseClass {
	/**
	 * String fields start as empty strings, so getters return "" until set; a setter given null
	 * stores null.
	 */
	private String code = "";
	private String side = "";
	private String portfolio = "";
	private String account = "";
	private String secAcct = "";
	private String counterParty = "";
	private String contractId = "";
	/**
	 * The quantity and the two buy amounts are doubles starting at 0, so an unset amount reads as
	 * 0.0, the same as an entered zero.
	 */
	private double redeemQty;
	private double appliedBuyAmt;
	private double confirmedBuyAmt;
	/**
	 * Dates are kept as strings in whatever format the caller supplies; nothing here parses or
	 * compares them.
	 */
	private String tradeDate = "";
	private String redeemDate = "";
	private String bonusDate = "";
	/**
	 * Also free text, with no set of allowed values checked here.
	 */
	private String bonusType = "";

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSide() {
		return side;
	}

	public void setSide(String side) {
		this.side = side;
	}

	public String getPortfolio() {
		return portfolio;
	}

	public void setPortfolio(String portfolio) {
		this.portfolio = portfolio;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getSecAcct() {
		return secAcct;
	}

	public void setSecAcct(String secAcct) {
		this.secAcct = secAcct;
	}

	public String getCounterParty() {
		return counterParty;
	}

	public void setCounterParty(String counterParty) {
		this.counterParty = counterParty;
	}

	public String getContractId() {
		return contractId;
	}

	public void setContractId(String contractId) {
		this.contractId = contractId;
	}

	public double getRedeemQty() {
		return redeemQty;
	}

	public void setRedeemQty(double redeemQty) {
		this.redeemQty = redeemQty;
	}

	public double getAppliedBuyAmt() {
		return appliedBuyAmt;
	}

	public void setAppliedBuyAmt(double appliedBuyAmt) {
		this.appliedBuyAmt = appliedBuyAmt;
	}

	public double getConfirmedBuyAmt() {
		return confirmedBuyAmt;
	}

	public void setConfirmedBuyAmt(double confirmedBuyAmt) {
		this.confirmedBuyAmt = confirmedBuyAmt;
	}

	public String getTradeDate() {
		return tradeDate;
	}

	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	public String getRedeemDate() {
		return redeemDate;
	}

	public void setRedeemDate(String redeemDate) {
		this.redeemDate = redeemDate;
	}

	public String getBonusDate() {
		return bonusDate;
	}

	public void setBonusDate(String bonusDate) {
		this.bonusDate = bonusDate;
	}

	public String getBonusType() {
		return bonusType;
	}

	public void setBonusType(String bonusType) {
		this.bonusType = bonusType;
	}
}
