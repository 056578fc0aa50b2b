/*
 * Holds one OTC transfer record as a bean: source and destination accounts, the instrument,
 * quantity, price and amount, who made it and when, and the investor and portfolios involved.
 * Every field is private and set only through its setter, with no checks.
 */
package cms.tmx.http.trans.record;

import cms.tmx.datatype.message.PComponent.AccountID;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.AccntType;

public class OtcTransRecords {
	/**
	 * Source and destination each carry an external and a sub account; the four are independent
	 * and any may be null.
	 */
	private AccountID srcExtAccount;
	private AccountID srcSubAccount;
	private AccountID dstExtAccount;
	private AccountID dstSubAccount;
	private AccntType accntType;
	/**
	 * transType and status are raw ints with no mapping or check here; both default to 0.
	 */
	private int transType;
	private int status;
	private Instrument instrument;
	/**
	 * Quantity, price and amount are doubles, so fractional values are possible and decimal sums
	 * may not be exact.
	 */
	private double transQty;
	private double transPrice;
	/**
	 * Stored as given, not derived from transQty times transPrice, so the three values can
	 * disagree.
	 */
	private double transAmount;
	private String userId;
	/**
	 * Date and time are separate strings with no format enforced here.
	 */
	private String transDate;
	private String transTime;
	private String currencyId;
	/**
	 * Source and destination portfolios are kept as plain ids, separate from the AccountID fields
	 * above.
	 */
	private String srcPortfolioId;
	private String dstPortfolioId;
	private String investorId;
	private String investorSecId;

	public AccountID getSrcExtAccount() {
		return srcExtAccount;
	}

	public void setSrcExtAccount(AccountID srcExtAccount) {
		this.srcExtAccount = srcExtAccount;
	}

	public AccountID getSrcSubAccount() {
		return srcSubAccount;
	}

	public void setSrcSubAccount(AccountID srcSubAccount) {
		this.srcSubAccount = srcSubAccount;
	}

	public AccountID getDstExtAccount() {
		return dstExtAccount;
	}

	public void setDstExtAccount(AccountID dstExtAccount) {
		this.dstExtAccount = dstExtAccount;
	}

	public AccountID getDstSubAccount() {
		return dstSubAccount;
	}

	public void setDstSubAccount(AccountID dstSubAccount) {
		this.dstSubAccount = dstSubAccount;
	}

	public AccntType getAccntType() {
		return accntType;
	}

	public void setAccntType(AccntType accntType) {
		this.accntType = accntType;
	}

	public int getTransType() {
		return transType;
	}

	public void setTransType(int transType) {
		this.transType = transType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public double getTransQty() {
		return transQty;
	}

	public void setTransQty(double transQty) {
		this.transQty = transQty;
	}

	public double getTransPrice() {
		return transPrice;
	}

	public void setTransPrice(double transPrice) {
		this.transPrice = transPrice;
	}

	public double getTransAmount() {
		return transAmount;
	}

	public void setTransAmount(double transAmount) {
		this.transAmount = transAmount;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTransDate() {
		return transDate;
	}

	public void setTransDate(String transDate) {
		this.transDate = transDate;
	}

	public String getTransTime() {
		return transTime;
	}

	public void setTransTime(String transTime) {
		this.transTime = transTime;
	}

	public String getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(String currencyId) {
		this.currencyId = currencyId;
	}

	public String getSrcPortfolioId() {
		return srcPortfolioId;
	}

	public void setSrcPortfolioId(String srcPortfolioId) {
		this.srcPortfolioId = srcPortfolioId;
	}

	public String getDstPortfolioId() {
		return dstPortfolioId;
	}

	public void setDstPortfolioId(String dstPortfolioId) {
		this.dstPortfolioId = dstPortfolioId;
	}

	public String getInvestorId() {
		return investorId;
	}

	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}

	public String getInvestorSecId() {
		return investorSecId;
	}

	public void setInvestorSecId(String investorSecId) {
		this.investorSecId = investorSecId;
	}
}
