/*
 * Holds one margin securities account as JavaFX properties and plain fields on top of SecAccount,
 * so views can bind to it. The constructor seeds the currency, exchange, category, custodian
 * institution, status and flag nodes through MxNodeFactory. Both update paths later rewrite those
 * nodes in place with setRaw, so they depend on that seeding. update(Object) takes either a
 * SecAccnt transfer object or another MarginSecAccount, copies its fields over this one and then
 * calls the inherited changed(). Instances order by subSecAccntId.
 */
package cms.tmx.entity;

import cms.tmx.http.accnt.AccntOp;
import cms.tmx.http.secaccnt.dto.SecAccnt;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class MarginSecAccount extends SecAccount implements Comparable<MarginSecAccount> {
	
	/**
	 * Both update paths fill subSecAccntId and subAccntId from the source's link ids;
	 * subSecAccntName changes only through its own setter.
	 */
	private StringProperty subSecAccntId = new SimpleStringProperty("");
	private StringProperty subSecAccntName = new SimpleStringProperty("");
	private StringProperty subAccntId = new SimpleStringProperty("");
	private ObjectProperty<MxNode> flag = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> status = new SimpleObjectProperty<>();
	/**
	 * Starts at 0; both update paths overwrite it, from the transfer object's isDefault value or
	 * from the other account's isZeroAccnt.
	 */
	private IntegerProperty isZeroAccnt = new SimpleIntegerProperty(0);
	/**
	 * The fields from here down are plain values with no property behind them, so changing them
	 * notifies no JavaFX listener.
	 */
	private String secAccntName;
	private int version;
	private long timestamp;
	/**
	 * Neither update path writes this field; only setIsDefault changes it.
	 */
	private int isDefault;
	private String linkSubAccntId;
	private String linkSecAccntId;
	private String subMarket;
	private String custodianAccountName;
	/**
	 * Neither update path copies this string.
	 */
	private String custodianInstitutionNameStr;
	private String level;
	private String reference;
	private String attachment;
	private String text;

	/**
	 * Created eagerly because both update paths merge into it with AccntOp.update instead of
	 * replacing it; a null set through setAccntOp would make update fail.
	 */
	private AccntOp accntOp = new AccntOp();

	/**
	 * Each node gets a key string and a starting raw value, e.g. the exchange starts at XSHG and
	 * both status and flag start at "0". The update methods only change raw values on these nodes,
	 * so an instance must come from this constructor before update is called.
	 */
	public MarginSecAccount() {
		MxNode node = MxNodeFactory.create("currency_type", "CNY");
		setCurrency(node);
		node = MxNodeFactory.create("market_code", "XSHG");
		setExchange(node);
		node = MxNodeFactory.create("submarket_code", "A");
		setCategory(node);
		node = MxNodeFactory.create("CUSTODIAN_INSTITUTIONS", "1");
		setCustodianInstitutionName(node);
		node = MxNodeFactory.create("sub_accnt_status", "0");
		setStatus(node);
		node = MxNodeFactory.create("sub_accnt_flag", "0");
		setFlag(node);
	}

	@Override
	public void update(Object obj) {
		// An argument that is neither a SecAccnt nor a MarginSecAccount, null included, fails both
		// instanceof tests, so the account stays unchanged and changed() is not called.
		if (obj instanceof SecAccnt) {
			SecAccnt secAccnt = SecAccnt.class.cast(obj);
			this.update(secAccnt);
			// changed() runs only after every field is copied, so whatever it triggers sees the
			// complete new state.
			changed();
		} else if (obj instanceof MarginSecAccount) {
			MarginSecAccount subSecAccnt = MarginSecAccount.class.cast(obj);
			this.update(subSecAccnt);
			changed();
		}
	}
	
	/**
	 * Maps the transfer object's names onto this entity: its link ids become subSecAccntId and
	 * subAccntId, while its own secAccntId and accntId go to the ext ids.
	 */
	private void update(SecAccnt secAccnt) {
		this.setSubSecAccntId(secAccnt.getLinkSecAccntId());
		this.setSubAccntId(secAccnt.getLinkSubAccntId());
		this.setExtSecAccntId(secAccnt.getSecAccntId());
		this.setExtAccntId(secAccnt.getAccntId());
		// Numeric flags and status become decimal strings on the existing nodes, e.g. flags 3
		// becomes raw "3"; the nodes themselves are kept, so the property references do not
		// change.
		this.getFlag().setRaw(Integer.toString(secAccnt.getFlags()));
		this.getStatus().setRaw(Integer.toString(secAccnt.getStatus()));
		
		// The transfer object's isDefault value goes into isZeroAccnt; this class's own isDefault
		// field is not touched.
		this.setIsZeroAccnt(secAccnt.getIsDefault());

		this.getAccntOp().update(secAccnt.getAccntOp());
		this.getExchange().setRaw(secAccnt.getMarket());
		this.setMarketGrp(secAccnt.getMarketGroup());

		this.setInverstorSecId(secAccnt.getInvestorSecId());
		this.setInverstorId(secAccnt.getInvestorId());

		this.setSecAccntName(secAccnt.getSecAccntName());
		this.setVersion(secAccnt.getVersion());
		this.setTimestamp(secAccnt.getTimestamp());

		// Currency is rewritten in place on the node seeded by the constructor, as the exchange
		// node is above.
		this.getCurrency().setRaw(secAccnt.getCurrencyId());
		this.setLinkSubAccntId(secAccnt.getLinkSubAccntId());
		this.setLinkSecAccntId(secAccnt.getLinkSecAccntId());
		this.setSubMarket(secAccnt.getSubMarket());
		this.setCustodianAccountName(secAccnt.getCustodianAccountName());
		this.setCustodianEntityCode(secAccnt.getCustodianEntityCode());

		this.setLevel(secAccnt.getLevel());
		this.setReference(secAccnt.getReference());
		this.setAttachment(secAccnt.getAttachment());
		this.setText(secAccnt.getText());
	}

	
	/**
	 * Copies another instance field by field; like the transfer-object path, it takes
	 * subSecAccntId and subAccntId from the source's link ids, not from the source's own sub ids.
	 */
	private void update(MarginSecAccount secAccnt) {
		this.setSubSecAccntId(secAccnt.getLinkSecAccntId());
		this.setSubAccntId(secAccnt.getLinkSubAccntId());
		this.setExtSecAccntId(secAccnt.getExtSecAccntId());
		this.setExtAccntId(secAccnt.getExtAccntId());
		// Only raw values are copied, so this entity keeps its own flag and status nodes and
		// shares no node with the source.
		this.getFlag().setRaw(secAccnt.getFlag().getRaw());
		this.getStatus().setRaw(secAccnt.getStatus().getRaw());
		this.setIsZeroAccnt(secAccnt.getIsZeroAccnt());

		// AccntOp is merged in place, so this entity keeps its own AccntOp object.
		this.getAccntOp().update(secAccnt.getAccntOp());
		this.getExchange().setRaw(secAccnt.getExchange().getRaw());
		this.setMarketGrp(secAccnt.getMarketGrp());

		this.setInverstorSecId(secAccnt.getInverstorSecId());
		this.setInverstorId(secAccnt.getInverstorId());

		this.setSecAccntName(secAccnt.getSecAccntName());
		this.setVersion(secAccnt.getVersion());
		this.setTimestamp(secAccnt.getTimestamp());

		this.getCurrency().setRaw(secAccnt.getCurrency().getRaw());
		this.setLinkSubAccntId(secAccnt.getLinkSubAccntId());
		this.setLinkSecAccntId(secAccnt.getLinkSecAccntId());
		this.setSubMarket(secAccnt.getSubMarket());
		this.setCustodianAccountName(secAccnt.getCustodianAccountName());
		this.setCustodianEntityCode(secAccnt.getCustodianEntityCode());

		this.setLevel(secAccnt.getLevel());
		this.setReference(secAccnt.getReference());
		this.setAttachment(secAccnt.getAttachment());
		this.setText(secAccnt.getText());
	}

	public final StringProperty subSecAccntIdProperty() {
		return this.subSecAccntId;
	}
	

	public final String getSubSecAccntId() {
		return this.subSecAccntIdProperty().get();
	}
	

	public final void setSubSecAccntId(final String subSecAccntId) {
		this.subSecAccntIdProperty().set(subSecAccntId);
	}
	

	public final StringProperty subSecAccntNameProperty() {
		return this.subSecAccntName;
	}
	

	public final String getSubSecAccntName() {
		return this.subSecAccntNameProperty().get();
	}
	

	public final void setSubSecAccntName(final String subSecAccntName) {
		this.subSecAccntNameProperty().set(subSecAccntName);
	}
	

	public final StringProperty subAccntIdProperty() {
		return this.subAccntId;
	}
	

	public final String getSubAccntId() {
		return this.subAccntIdProperty().get();
	}
	

	public final void setSubAccntId(final String subAccntId) {
		this.subAccntIdProperty().set(subAccntId);
	}
	

	public final IntegerProperty isZeroAccntProperty() {
		return this.isZeroAccnt;
	}
	

	public final int getIsZeroAccnt() {
		return this.isZeroAccntProperty().get();
	}
	

	public final void setIsZeroAccnt(final int isZeroAccnt) {
		this.isZeroAccntProperty().set(isZeroAccnt);
	}

	@Override
	public int compareTo(MarginSecAccount o) {
		// Plain String comparison, so ids order character by character, e.g. "A10" sorts before
		// "A9". The default empty id sorts first, and a null id on either side throws
		// NullPointerException.
		return this.getSubSecAccntId().compareTo(o.getSubSecAccntId());
	}

	/**
	 * @return the secAccntName
	 */
	public String getSecAccntName() {
		return secAccntName;
	}

	/**
	 * @param secAccntName
	 *            the secAccntName to set
	 */
	public void setSecAccntName(String secAccntName) {
		this.secAccntName = secAccntName;
	}

	/**
	 * @return the version
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp
	 *            the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return the isDefault
	 */
	public int getIsDefault() {
		return isDefault;
	}

	/**
	 * @param isDefault
	 *            the isDefault to set
	 */
	public void setIsDefault(int isDefault) {
		this.isDefault = isDefault;
	}

	/**
	 * @return the linkSubAccntId
	 */
	public String getLinkSubAccntId() {
		return linkSubAccntId;
	}

	/**
	 * @param linkSubAccntId
	 *            the linkSubAccntId to set
	 */
	public void setLinkSubAccntId(String linkSubAccntId) {
		this.linkSubAccntId = linkSubAccntId;
	}

	/**
	 * @return the linkSecAccntId
	 */
	public String getLinkSecAccntId() {
		return linkSecAccntId;
	}

	/**
	 * @param linkSecAccntId
	 *            the linkSecAccntId to set
	 */
	public void setLinkSecAccntId(String linkSecAccntId) {
		this.linkSecAccntId = linkSecAccntId;
	}

	/**
	 * @return the subMarket
	 */
	public String getSubMarket() {
		return subMarket;
	}

	/**
	 * @param subMarket
	 *            the subMarket to set
	 */
	public void setSubMarket(String subMarket) {
		this.subMarket = subMarket;
	}

	/**
	 * @return the custodianAccountName
	 */
	public String getCustodianAccountName() {
		return custodianAccountName;
	}

	/**
	 * @param custodianAccountName
	 *            the custodianAccountName to set
	 */
	public void setCustodianAccountName(String custodianAccountName) {
		this.custodianAccountName = custodianAccountName;
	}

	/**
	 * @return the custodianInstitutionNameStr
	 */
	public String getCustodianInstitutionNameStr() {
		return custodianInstitutionNameStr;
	}

	/**
	 * @param custodianInstitutionNameStr
	 *            the custodianInstitutionNameStr to set
	 */
	public void setCustodianInstitutionNameStr(String custodianInstitutionNameStr) {
		this.custodianInstitutionNameStr = custodianInstitutionNameStr;
	}

	/**
	 * @return the level
	 */
	public String getLevel() {
		return level;
	}

	/**
	 * @param level
	 *            the level to set
	 */
	public void setLevel(String level) {
		this.level = level;
	}

	/**
	 * @return the reference
	 */
	public String getReference() {
		return reference;
	}

	/**
	 * @param reference
	 *            the reference to set
	 */
	public void setReference(String reference) {
		this.reference = reference;
	}

	/**
	 * @return the attachment
	 */
	public String getAttachment() {
		return attachment;
	}

	/**
	 * @param attachment
	 *            the attachment to set
	 */
	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param text
	 *            the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}

	public AccntOp getAccntOp() {
		return accntOp;
	}

	public void setAccntOp(AccntOp accntOp) {
		this.accntOp = accntOp;
	}

	/****
	 * @return the flag
	 */
	public ObjectProperty<MxNode> flagProperty() {
		return this.flag;
	}

	/***
	 * @return the flag
	 */
	public MxNode getFlag() {
		// Returns null only after setFlag(null); the update methods call setRaw on this result
		// without a check.
		return flagProperty().get();
	}

	/****
	 * @param flag
	 *            the flag to set
	 */
	public void setFlag(MxNode flag) {
		flagProperty().set(flag);
	}

	/****
	 * @return the status
	 */
	public ObjectProperty<MxNode> statusProperty() {
		return this.status;
	}

	/****
	 * @return the status
	 */
	public MxNode getStatus() {
		// Same contract as getFlag: the update methods call setRaw on this result directly.
		return statusProperty().get();
	}

	/****
	 * @param status
	 *            the status to set
	 */
	public void setStatus(MxNode status) {
		statusProperty().set(status);
	}

}
