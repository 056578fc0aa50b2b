/*
 * Holds one external securities account as JavaFX properties that views can bind to. The single
 * update(Object) entry point fills it from three sources: a PAccount.ExtSecAccnt message, another
 * SecAccount, or a SecAccnt DTO. The @PostConstruct init must run first, because the message and
 * DTO paths change the raw code of the existing currency, exchange, category and custodian nodes
 * instead of replacing them. The DTO path records the previous ext sec account id and raises the
 * new-id flag, and toSecAccnt turns the account back into a SecAccnt. Equality and hashing rest on
 * the exchange code and the ext sec account id.
 */
package cms.tmx.entity;

import cms.tmx.datatype.message.PAccount;
import cms.tmx.http.secaccnt.dto.SecAccnt;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgSelObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class SecAccount extends MxChgSelObj {

	/**
	 * Node properties pair a dictionary type with a raw code; the update paths read and write only
	 * the raw code through getRaw and setRaw.
	 */
	private ObjectProperty<MxNode> currency = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> exchange = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> category = new SimpleObjectProperty<>();
	private StringProperty marketGrp = new SimpleStringProperty("");
	private StringProperty extSecAccntId = new SimpleStringProperty("");
	private StringProperty extAccntId = new SimpleStringProperty("");
	private StringProperty inverstorSecId = new SimpleStringProperty("");
	private StringProperty inverstorId = new SimpleStringProperty("");
	private StringProperty securitiesAccountName = new SimpleStringProperty("");
	private ObjectProperty<MxNode> custodianInstitutionName = new SimpleObjectProperty<>();
	private StringProperty custodianEntityCode = new SimpleStringProperty("");
	private StringProperty accntId = new SimpleStringProperty("");
	/**
	 * These four plain fields are not JavaFX properties, so changes to them cannot be observed;
	 * oldExtSecAccntId keeps the id held before a SecAccnt update replaced it.
	 */
	private String oldExtSecAccntId = "";

	private boolean newAccntIdFlag = false;
	private String businessCtrl = "";
	private String newSecAccntId = "";

	// ext sec account id followed by the market group
	private StringProperty secMapKey = new SimpleStringProperty("");

	@PostConstruct
	public void init() {
		// Seeds each node property with a default code; without these nodes the setRaw calls in
		// the message and DTO updates would hit null.
		MxNode nDict = MxNodeFactory.create("currency_type", "CNY");
		this.setCurrency(nDict);
		nDict = MxNodeFactory.create("market_code", "XSHG");
		this.setExchange(nDict);
		nDict = MxNodeFactory.create("submarket_code", "A");
		this.setCategory(nDict);
		nDict = MxNodeFactory.create("CUSTODIAN_INSTITUTIONS", "1");
		this.setCustodianInstitutionName(nDict);
	}

	/**
	 * Dispatches on the runtime type; any other object, null included, matches no branch and
	 * leaves the account unchanged. Only the ExtSecAccnt branch calls changed() afterwards.
	 */
	public void update(Object data) {
		if (data instanceof PAccount.ExtSecAccnt) {
			PAccount.ExtSecAccnt accntParties = PAccount.ExtSecAccnt.class
					.cast(data);
			update(accntParties);
			changed();
		} else if (data instanceof SecAccount) {
			SecAccount account = SecAccount.class.cast(data);
			update(account);

		} else if (data instanceof SecAccnt) {
			SecAccnt account = SecAccnt.class.cast(data);
			update(account);
		}

	}

	/**
	 * Copies fields from another SecAccount. The node properties get new MxNode instances carrying
	 * the other account's raw codes, so the two accounts do not share nodes. Securities account
	 * name, custodian and accntId are not copied.
	 */
	private void update(SecAccount acc) {
		this.setMarketGrp(acc.getMarketGrp());
		this.setInverstorId(acc.getInverstorId());
		this.setInverstorSecId(acc.getInverstorSecId());
		this.setExchange(copyNode("market_code", acc.getExchange()));
		this.setCurrency(copyNode("currency_type", acc.getCurrency()));
		this.setCategory(copyNode("submarket_code", acc.getCategory()));
		this.setExtSecAccntId(acc.getExtSecAccntId());
		this.setOldExtSecAccntId(acc.getOldExtSecAccntId());
		this.setNewAccntIdFlag(acc.isNewAccntIdFlag());
		this.setNewSecAccntId(acc.getNewSecAccntId());
		this.setExtAccntId(acc.getExtAccntId());
		// The key is rebuilt from the source account's ext id and market group rather than copied
		// from its secMapKey property.
		this.setSecMapKey(acc.getExtSecAccntId() + acc.getMarketGrp());
		this.setBusinessCtrl(acc.getBusinessCtrl());

	}

	/**
	 * A null node stays null, so copying an account that lacks a node leaves that node missing
	 * instead of failing.
	 */
	private static MxNode copyNode(String type, MxNode node) {
		return node == null ? null : MxNodeFactory.create(type, node.getRaw());
	}

	private void update(SecAccnt acc) {
		this.setNewAccntIdFlag(true);
		// This must run before the next step overwrites the ext id, so that oldExtSecAccntId holds
		// the replaced id; an account at A moved to B ends with old A, current B and the flag
		// true.
		this.setOldExtSecAccntId(this.getExtSecAccntId());
		this.setExtSecAccntId(acc.getSecAccntId());
		// Changes the existing category node in place, so the property keeps the same node object
		// and only its raw code differs.
		this.getCategory().setRaw(acc.getSubMarket());
	}

	/**
	 * Full load from the message; it also sets oldExtSecAccntId equal to the new ext id, so a
	 * freshly loaded account shows no pending id change.
	 */
	private void update(PAccount.ExtSecAccnt acc) {
		this.setMarketGrp(acc.getMarketGrp());
		this.setInverstorId(acc.getInvestorId());
		this.setInverstorSecId(acc.getInvestorSecId());
		this.getExchange().setRaw(acc.getMarket());
		this.getCurrency().setRaw(acc.getCurrencyId());
		this.getCategory().setRaw(acc.getSubMarket());
		this.setExtSecAccntId(acc.getExtSecAccntId());
		this.setExtAccntId(acc.getExtAccntId());
		this.setOldExtSecAccntId(acc.getExtSecAccntId());
		// The custodian node receives the custodian entity code as its raw value, while the
		// custodianEntityCode string property is left untouched.
		this.getCustodianInstitutionName()
				.setRaw(acc.getCustodianEntityCode());
		this.setSecuritiesAccountName(acc.getSecuritiesAccountName());
		this.setSecMapKey(acc.getExtSecAccntId() + acc.getMarketGrp());
		// Upper-cases the business control value; a null value from the message would throw
		// NullPointerException here.
		this.setBusinessCtrl(acc.getBusinessCtrl().toUpperCase());

	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Mixes the exchange raw code and the ext id using the factor 31; with both absent the
		// result is 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result
				+ ((exchange.get() == null) ? 0 : exchange.get().getRaw().hashCode());
		result = prime * result
				+ ((extSecAccntId.get() == null) ? 0 : extSecAccntId.get().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SecAccount other = (SecAccount) obj;
		// Exchange codes are compared only when both nodes are present; if this node exists and
		// the other's is null, the check passes and the ext id alone decides.
		if (exchange.get() == null) {
			if (other.exchange.get() != null)
				return false;
		} else if (exchange.getValue() != null
				&& other.exchange.getValue() != null
				&& !exchange.getValue().getRaw().equals(
						other.exchange.getValue().getRaw())) {
			return false;
		}
		// Ext ids are compared by string content, and null matches only null.
		if (extSecAccntId.get() == null) {
			if (other.extSecAccntId.get() != null)
				return false;
		} else if (!extSecAccntId.get().equals(other.extSecAccntId.get()))
			return false;
		return true;
	}

	public final StringProperty extSecAccntIdProperty() {
		return this.extSecAccntId;
	}

	public final String getExtSecAccntId() {
		return this.extSecAccntIdProperty().get();
	}

	public final void setExtSecAccntId(final String extSecAccntId) {
		this.extSecAccntIdProperty().set(extSecAccntId);
	}

	public final StringProperty extAccntIdProperty() {
		return this.extAccntId;
	}

	public final String getExtAccntId() {
		return this.extAccntIdProperty().get();
	}

	public final void setExtAccntId(final String extAccntId) {
		this.extAccntIdProperty().set(extAccntId);
	}

	public final StringProperty inverstorSecIdProperty() {
		return this.inverstorSecId;
	}

	public final String getInverstorSecId() {
		return this.inverstorSecIdProperty().get();
	}

	public final void setInverstorSecId(final String inverstorSecId) {
		this.inverstorSecIdProperty().set(inverstorSecId);
	}

	public final StringProperty inverstorIdProperty() {
		return this.inverstorId;
	}

	public final String getInverstorId() {
		return this.inverstorIdProperty().get();
	}

	public final void setInverstorId(final String inverstorId) {
		this.inverstorIdProperty().set(inverstorId);
	}

	@Override
	public String toString() {

		// The display text is the investor sec id, which is empty rather than null on a fresh
		// instance.
		return getInverstorSecId();
	}

	public final ObjectProperty<MxNode> currencyProperty() {
		return this.currency;
	}

	public final MxNode getCurrency() {
		return this.currencyProperty().get();
	}

	public final void setCurrency(final MxNode currency) {
		this.currencyProperty().set(currency);
	}

	public final ObjectProperty<MxNode> exchangeProperty() {
		return this.exchange;
	}

	public final MxNode getExchange() {
		return this.exchangeProperty().get();
	}

	public final void setExchange(final MxNode exchange) {
		this.exchangeProperty().set(exchange);
	}

	public final ObjectProperty<MxNode> categoryProperty() {
		return this.category;
	}

	public final MxNode getCategory() {
		return this.categoryProperty().get();
	}

	public final void setCategory(final MxNode category) {
		this.categoryProperty().set(category);
	}

	public final StringProperty marketGrpProperty() {
		return this.marketGrp;
	}

	public final String getMarketGrp() {
		return this.marketGrpProperty().get();
	}

	public final void setMarketGrp(final String marketGrp) {
		this.marketGrpProperty().set(marketGrp);
	}

	public final StringProperty securitiesAccountNameProperty() {
		return this.securitiesAccountName;
	}

	public final String getSecuritiesAccountName() {
		return this.securitiesAccountNameProperty().get();
	}

	public final void setSecuritiesAccountName(
			final String securitiesAccountName) {
		this.securitiesAccountNameProperty().set(securitiesAccountName);
	}

	public final StringProperty custodianEntityCodeProperty() {
		return this.custodianEntityCode;
	}

	public final String getCustodianEntityCode() {
		return this.custodianEntityCodeProperty().get();
	}

	public final void setCustodianEntityCode(final String custodianEntityCode) {
		this.custodianEntityCodeProperty().set(custodianEntityCode);
	}

	public final ObjectProperty<MxNode> custodianInstitutionNameProperty() {
		return this.custodianInstitutionName;
	}

	public final MxNode getCustodianInstitutionName() {
		return this.custodianInstitutionNameProperty().get();
	}

	public final void setCustodianInstitutionName(
			final MxNode custodianInstitutionName) {
		this.custodianInstitutionNameProperty().set(custodianInstitutionName);
	}

	/**
	 * Requires non-null exchange, currency and category nodes. The ext id is written as both
	 * refExtId and secAccntName, and isDefault is always 1; securitiesAccountName, custodian and
	 * market group are not carried over.
	 */
	public SecAccnt toSecAccnt() {
		SecAccnt secAccnt = new SecAccnt();
		secAccnt.setAccntId(getAccntId());
		secAccnt.setInvestorId(getInverstorId());
		secAccnt.setInvestorSecId(getInverstorSecId());
		secAccnt.setRefExtId(getExtSecAccntId());
		secAccnt.setSecAccntName(getExtSecAccntId());
		secAccnt.setMarket(getExchange().getRaw());
		secAccnt.setCurrencyId(getCurrency().getRaw());
		secAccnt.setSubMarket(getCategory().getRaw());
		secAccnt.setIsDefault(1);
		return secAccnt;
	}

	public final StringProperty accntIdProperty() {
		return this.accntId;
	}

	public final String getAccntId() {
		return this.accntIdProperty().get();
	}

	public final void setAccntId(final String accntId) {
		this.accntIdProperty().set(accntId);
	}

	public String getOldExtSecAccntId() {
		return oldExtSecAccntId;
	}

	public void setOldExtSecAccntId(String oldExtSecAccntId) {
		this.oldExtSecAccntId = oldExtSecAccntId;
	}

	public boolean isNewAccntIdFlag() {
		return newAccntIdFlag;
	}

	public void setNewAccntIdFlag(boolean newAccntIdFlag) {
		this.newAccntIdFlag = newAccntIdFlag;
	}

	public final StringProperty secMapKeyProperty() {
		return this.secMapKey;
	}

	public final String getSecMapKey() {
		// Computed on each call from the ext id followed by the exchange node's raw code, so the
		// value stored by setSecMapKey is visible only through secMapKeyProperty; a null exchange
		// node throws here.
		return this.extSecAccntIdProperty().get() + exchange.getValue().getRaw();
	}

	public final void setSecMapKey(final String secMapKey) {
		this.secMapKeyProperty().set(secMapKey);
	}

	public String getBusinessCtrl() {
		return businessCtrl;
	}

	public void setBusinessCtrl(String businessCtrl) {
		this.businessCtrl = businessCtrl;
	}

	public String getNewSecAccntId() {
		return newSecAccntId;
	}

	public void setNewSecAccntId(String newSecAccntId) {
		this.newSecAccntId = newSecAccntId;
	}

}
