/*
 * Extends the fund account with margin balance properties and a set of plain cash-account fields,
 * and refreshes itself through update(Object) from another MarginFundAccount or from a CashAccnt.
 * The public update checks the runtime type and hands off to one of two private overloads, each
 * copying values through setters, inherited ones included. The two sources map to different field
 * sets, so which fields get refreshed depends on the source type. The currency, balance and
 * trading-day properties are written by neither overload and change only through their own
 * setters.
 */
package cms.tmx.entity;

import cms.tmx.http.accnt.AccntOp;
import cms.tmx.http.fundaccnt.dto.CashAccnt;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 融资
 *
 */
public class MarginFundAccount extends FundAccount {

	/** 币种 */
	private StringProperty currency = new SimpleStringProperty("");
	/** 前余额 */
	private DoubleProperty preBalance = new SimpleDoubleProperty();
	/** 余额 */
	private DoubleProperty balance = new SimpleDoubleProperty();
	/** 冻结资金 */
	private DoubleProperty frozenAmount = new SimpleDoubleProperty();
	/** 解冻资金 */
	private DoubleProperty unfrozenAmount = new SimpleDoubleProperty();
	/** 交易日期 */
	private StringProperty tradingDay = new SimpleStringProperty("");
	
	/**
	 * Replaced by reference when updating from a CashAccnt, but updated in place when updating
	 * from another MarginFundAccount.
	 */
	private AccntOp accntOp = new AccntOp();
	
	/**
	 * 资金账户名
	 */
	private String cashAccntName;
	/**
	 * The fields from here down are plain Java fields rather than properties, so setting them
	 * notifies no listeners.
	 */
	private int version;
	private long timestamp;
	private String level;
	private int isDefault;
	private int createdFlags;
	private String partyId;
	private String linkSubAccntId;
	private String linkCashAccntId;
	private String investorCashId;
	private String investorBankName;
	private String investorAccntName;
	private String reference;
	private String attachment;
	private String text;

	private static final Logger logger = LogManager.getLogger(MarginFundAccount.class);

	@Override
	public void update(Object obj) {
		
		// Any other type, null included, fails both instanceof checks and is ignored without
		// error.
		if(obj instanceof MarginFundAccount) {
			MarginFundAccount marginFundAccnt = MarginFundAccount.class.cast(obj);
			update(marginFundAccnt);
			return;
		}
		
		if(obj instanceof CashAccnt) {
			CashAccnt cashAccnt = CashAccnt.class.cast(obj);
			update(cashAccnt);
			return;
		}
	}
	
	/**
	 * Copies from another MarginFundAccount, including the external id, asset amount,
	 * external-asset flag, risk agreement, product and counter values that the CashAccnt path
	 * leaves unchanged.
	 */
	private void update(MarginFundAccount fundAccnt) {
		this.setExtAccntId(fundAccnt.getExtAccntId());
		this.setParentId(fundAccnt.getParentId());
		this.setCurrencyId(fundAccnt.getCurrencyId());
		this.setMarket(fundAccnt.getMarket());
		this.setMarketGrp(fundAccnt.getMarketGrp());
		// Copies the status through its raw value into this object's existing status instance.
		this.getStatus().setRaw(fundAccnt.getStatus().getRaw());
		this.setFlags(fundAccnt.getFlags());
		this.setBrokerId(fundAccnt.getBrokerId());
		this.setPwd(fundAccnt.getPwd());
		this.setInvestmarkets(fundAccnt.getInvestmarkets());
		this.setInvestId(fundAccnt.getInvestId());
		this.setAssetAmt(fundAccnt.getAssetAmt());
		this.setAccountName(fundAccnt.getAccountName());
		this.setExternalAsset(fundAccnt.isExternalAsset());
		this.setRiskAgreement(fundAccnt.getRiskAgreement());
		this.setProductName(fundAccnt.getProductName());
		this.setProductId(fundAccnt.getProductId());
		this.setCounterId(fundAccnt.getCounterId());
		this.setCashAccntName(fundAccnt.getCashAccntName());
		this.setVersion(fundAccnt.getVersion());
		this.setTimestamp(fundAccnt.getTimestamp());
		this.setCurrencyId(fundAccnt.getCurrencyId());
		this.setMarket(fundAccnt.getMarket());
		this.setLevel(fundAccnt.getLevel());
		this.setFlags(fundAccnt.getFlags());
		this.setStatus(fundAccnt.getStatus());
		this.setIsDefault(fundAccnt.getIsDefault());
		this.setCreatedFlags(fundAccnt.getCreatedFlags());
		// Updated in place, so the object returned by getAccntOp() stays the same instance after
		// this call.
		this.getAccntOp().update(fundAccnt.getAccntOp());
		this.setPartyId(fundAccnt.getPartyId());
		this.setLinkSubAccntId(fundAccnt.getLinkSubAccntId());
		this.setLinkCashAccntId(fundAccnt.getLinkCashAccntId());
		this.setInvestorCashId(fundAccnt.getInvestorCashId());
		this.setInvestorBankName(fundAccnt.getInvestorBankName());
		this.setInvestorAccntName(fundAccnt.getInvestorAccntName());
		this.setReference(fundAccnt.getReference());
		this.setAttachment(fundAccnt.getAttachment());
		this.setText(fundAccnt.getText());
	}
	
	
	/**
	 * Maps CashAccnt names onto this class: the cash account id becomes the new cash account id,
	 * the account id becomes the parent id, and market group, password, investable markets and
	 * investor id go to their shorter setters. The cash account name fills both accountName and
	 * cashAccntName. Fields outside this mapping keep their previous values.
	 */
	private void update(CashAccnt fundAccnt) {
		this.setNewCashAccntId(fundAccnt.getCashAccntId());
		this.setParentId(fundAccnt.getAccntId());
		this.setCurrencyId(fundAccnt.getCurrencyId());
		this.setMarket(fundAccnt.getMarket());
		this.setMarketGrp(fundAccnt.getMarketGroup());
		// The status is converted with String.valueOf and stored as the raw status text.
		this.getStatus().setRaw(String.valueOf(fundAccnt.getStatus()));
		this.setFlags(fundAccnt.getFlags());
		this.setBrokerId(fundAccnt.getBrokerId());
		this.setPwd(fundAccnt.getPassword());
		this.setInvestmarkets(fundAccnt.getInvestableMarkets());
		this.setInvestId(fundAccnt.getInvestorId());
		this.setAccountName(fundAccnt.getCashAccntName());
		this.setCashAccntName(fundAccnt.getCashAccntName());
		this.setVersion(fundAccnt.getVersion());
		this.setTimestamp(fundAccnt.getTimestamp());
		this.setCurrencyId(fundAccnt.getCurrencyId());
		this.setMarket(fundAccnt.getMarket());
		this.setLevel(fundAccnt.getLevel());
		this.setFlags(fundAccnt.getFlags());
		this.setIsDefault(fundAccnt.getIsDefault());
		this.setCreatedFlags(fundAccnt.getCreatedFlags());
		// Stores the reference the CashAccnt returns instead of updating the current AccntOp,
		// unlike the MarginFundAccount path.
		this.setAccntOp(fundAccnt.getAccntOp());
		this.setPartyId(fundAccnt.getPartyId());
		this.setLinkSubAccntId(fundAccnt.getLinkSubAccntId());
		this.setLinkCashAccntId(fundAccnt.getLinkCashAccntId());
		this.setInvestorCashId(fundAccnt.getInvestorCashId());
		this.setInvestorBankName(fundAccnt.getInvestorBankName());
		this.setInvestorAccntName(fundAccnt.getInvestorAccntName());
		this.setReference(fundAccnt.getReference());
		this.setAttachment(fundAccnt.getAttachment());
		this.setText(fundAccnt.getText());
	}
	
	/**
	 * Margin balance properties start as empty text or 0.0, and neither update path writes them.
	 */
	final public  StringProperty currencyProperty() { return currency; }
	final public  String getCurrency() { return currencyProperty().get(); }
	final public  void setCurrency(String currency){ currencyProperty().set(currency); }
	final public  DoubleProperty preBalanceProperty() { return preBalance; }
	final public  double getPreBalance() { return preBalanceProperty().get(); }
	final public  void setPreBalance(double preBalance){ preBalanceProperty().set(preBalance); }
	final public  DoubleProperty balanceProperty() { return balance; }
	final public  double getBalance() { return balanceProperty().get(); }
	final public  void setBalance(double balance){ balanceProperty().set(balance); }
	final public  DoubleProperty frozenAmountProperty() { return frozenAmount; }
	final public  double getFrozenAmount() { return frozenAmountProperty().get(); }
	final public  void setFrozenAmount(double frozenAmount){ frozenAmountProperty().set(frozenAmount); }
	final public  DoubleProperty unfrozenAmountProperty() { return unfrozenAmount; }
	final public  double getUnfrozenAmount() { return unfrozenAmountProperty().get(); }
	final public  void setUnfrozenAmount(double unfrozenAmount){ unfrozenAmountProperty().set(unfrozenAmount); }
	final public  StringProperty tradingDayProperty() { return tradingDay; }
	final public  String getTradingDay() { return tradingDayProperty().get(); }
	final public  void setTradingDay(String tradingDay){ tradingDayProperty().set(tradingDay); }
	/**
	 * hashCode and equals defer unchanged to the superclass implementation.
	 */
	@Override
	public int hashCode() { return super.hashCode(); }
	@Override
	public boolean equals(Object obj) {return super.equals(obj); }

	public AccntOp getAccntOp() {
		return accntOp;
	}

	public void setAccntOp(AccntOp accntOp) {
		this.accntOp = accntOp;
	}

	public String getCashAccntName() {
		return cashAccntName;
	}

	public void setCashAccntName(String cashAccntName) {
		this.cashAccntName = cashAccntName;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public int getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(int isDefault) {
		this.isDefault = isDefault;
	}

	public int getCreatedFlags() {
		return createdFlags;
	}

	public void setCreatedFlags(int createdFlags) {
		this.createdFlags = createdFlags;
	}

	public String getPartyId() {
		return partyId;
	}

	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}

	public String getLinkSubAccntId() {
		return linkSubAccntId;
	}

	public void setLinkSubAccntId(String linkSubAccntId) {
		this.linkSubAccntId = linkSubAccntId;
	}

	public String getLinkCashAccntId() {
		return linkCashAccntId;
	}

	public void setLinkCashAccntId(String linkCashAccntId) {
		this.linkCashAccntId = linkCashAccntId;
	}

	public String getInvestorCashId() {
		return investorCashId;
	}

	public void setInvestorCashId(String investorCashId) {
		this.investorCashId = investorCashId;
	}

	public String getInvestorBankName() {
		return investorBankName;
	}

	public void setInvestorBankName(String investorBankName) {
		this.investorBankName = investorBankName;
	}

	public String getInvestorAccntName() {
		return investorAccntName;
	}

	public void setInvestorAccntName(String investorAccntName) {
		this.investorAccntName = investorAccntName;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
