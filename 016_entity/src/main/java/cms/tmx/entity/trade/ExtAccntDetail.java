/*
 * Holds one account snapshot as plain properties: identifiers and names for the investor, account
 * and party, a status, money figures and two date strings. Nothing is computed or checked here.
 * Each getter returns exactly what its matching setter last stored, and every field is null until
 * it is set.
 */
package cms.tmx.entity.trade;

public class ExtAccntDetail {

	private String      investorId;
	private String      accntId;
	private String      accntName;
	private String      partyId;
	private String      partyName;
	private String      status;
	/**
	 * The amounts are boxed Double, so a value that was never set reads back as null, and unboxing
	 * it into a double throws NullPointerException.
	 */
	private Double      totalAsset;
	private Double      netValue;
	private Double      profitOrLoss;
	private Double      balance;
	private Double      withdrawQuota;
	private Double      frozenAmount;
	private Double      capitalization;
	private Double      stockAsset;
	private Double      fundAsset;
	private Double      bondAsset;
	/**
	 * Unlike the asset amounts beside them, the futures, repurchase and options figures are held
	 * as String, so callers must parse them before doing arithmetic with the Double fields.
	 */
	private String      futuresAsset;
	private String      repurchaseAsset;
	private String      optionsAsset;
	/**
	 * tradingDate and tradDate are separate fields with separate accessors, so setting one leaves
	 * the other unchanged.
	 */
	private String      tradingDate;
	private Double      netAsset;
	private String      tradDate;
	
	public String getInvestorId() {
		return investorId;
	}
	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}
	public String getAccntId() {
		return accntId;
	}
	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}
	public String getAccntName() {
		return accntName;
	}
	public void setAccntName(String accntName) {
		this.accntName = accntName;
	}
	public String getPartyId() {
		return partyId;
	}
	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}
	public String getPartyName() {
		return partyName;
	}
	public void setPartyName(String partyName) {
		this.partyName = partyName;
	}
	public Double getTotalAsset() {
		return totalAsset;
	}
	public void setTotalAsset(Double totalAsset) {
		this.totalAsset = totalAsset;
	}
	public Double getNetValue() {
		return netValue;
	}
	public void setNetValue(Double netValue) {
		this.netValue = netValue;
	}
	public Double getProfitOrLoss() {
		return profitOrLoss;
	}
	public void setProfitOrLoss(Double profitOrLoss) {
		this.profitOrLoss = profitOrLoss;
	}
	public Double getBalance() {
		return balance;
	}
	public void setBalance(Double balance) {
		this.balance = balance;
	}
	public Double getWithdrawQuota() {
		return withdrawQuota;
	}
	public void setWithdrawQuota(Double withdrawQuota) {
		this.withdrawQuota = withdrawQuota;
	}
	public Double getFrozenAmount() {
		return frozenAmount;
	}
	public void setFrozenAmount(Double frozenAmount) {
		this.frozenAmount = frozenAmount;
	}
	public Double getCapitalization() {
		return capitalization;
	}
	public void setCapitalization(Double capitalization) {
		this.capitalization = capitalization;
	}
	public Double getStockAsset() {
		return stockAsset;
	}
	public void setStockAsset(Double stockAsset) {
		this.stockAsset = stockAsset;
	}
	public Double getFundAsset() {
		return fundAsset;
	}
	public void setFundAsset(Double fundAsset) {
		this.fundAsset = fundAsset;
	}
	public Double getBondAsset() {
		return bondAsset;
	}
	public void setBondAsset(Double bondAsset) {
		this.bondAsset = bondAsset;
	}
	public String getFuturesAsset() {
		return futuresAsset;
	}
	public void setFuturesAsset(String futuresAsset) {
		this.futuresAsset = futuresAsset;
	}
	public String getRepurchaseAsset() {
		return repurchaseAsset;
	}
	public void setRepurchaseAsset(String repurchaseAsset) {
		this.repurchaseAsset = repurchaseAsset;
	}
	public String getOptionsAsset() {
		return optionsAsset;
	}
	public void setOptionsAsset(String optionsAsset) {
		this.optionsAsset = optionsAsset;
	}
	public String getTradingDate() {
		return tradingDate;
	}
	public void setTradingDate(String tradingDate) {
		this.tradingDate = tradingDate;
	}
	/**
	 * Status is stored as free text, and no set of allowed values is enforced here.
	 */
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	/**
	 * netAsset is independent of netValue and totalAsset, and this class keeps no relation between
	 * them.
	 */
	public Double getNetAsset() {
		return netAsset;
	}
	public void setNetAsset(Double netAsset) {
		this.netAsset = netAsset;
	}
	public String getTradDate() {
		return tradDate;
	}
	public void setTradDate(String tradDate) {
		this.tradDate = tradDate;
	}
	
	

}
