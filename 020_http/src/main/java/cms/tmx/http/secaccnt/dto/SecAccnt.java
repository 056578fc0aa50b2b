/*
 * Carries one security-account record as a mutable bean: identifiers tying it to an account and to
 * linked sub and security accounts, market and currency codes, investor and custodian details,
 * version, timestamp, status and flag numbers, free text, an AccntOp and an untyped extra object.
 * It is the element type of the secAccnt lists in GetExtSecAccntsResp and GetSubSecAccntsResp, so
 * each returned record becomes one instance. Apart from plain getters and setters, the only
 * behaviour is update, which overwrites this record's fields with another record's values.
 */
package cms.tmx.http.secaccnt.dto;

import cms.tmx.http.accnt.AccntOp;

public class SecAccnt {
    private String accntId;
    private String secAccntId;
    private String secAccntName;
    /**
     * The numeric fields here and below are primitives, so a record built without them, for
     * example by Gson from JSON lacking the key, holds 0 rather than null, and absence cannot be
     * told apart from zero.
     */
    private int version;
    /**
     * Held as a long, so values beyond the int limit of 2147483647 still fit.
     */
    private long timestamp;
    private int status;
    /**
     * Stores the number as given; no bits are tested or set anywhere in this class.
     */
    private int flags;
    private String market;
    private String marketGroup;
    private String currencyId;
    /**
     * An int rather than a boolean, so any number the source sends passes through unchanged.
     */
    private int isDefault;
    private String linkSubAccntId;
    private String linkSecAccntId;
    private String investorId;
    private String investorSecId;
    private String subMarket;
    private String custodianAccountName;
    private String custodianInstitutionName;
    private String custodianEntityCode;
    private String level;
    private String reference;
    private String attachment;
    private String text;
    private AccntOp accntOp;
    private String refExtId;
    /**
     * Typed as Object, so Gson fills it with its generic forms: a JSON object becomes a map, an
     * array a list, and a number a Double, so 5 is read back as 5.0.
     */
    private Object object;
    private String platformId;

    /**
     * Overwrites the listed fields with item's values one by one, zeros and nulls included, so it
     * replaces those fields rather than merging; a null item throws NullPointerException at the
     * first getter.
     */
    public void update(SecAccnt item)
    {
        setAccntId(item.getAccntId());
        setSecAccntId(item.getSecAccntId());
        setSecAccntName(item.getSecAccntName());
        setVersion(item.getVersion());
        setTimestamp(item.getTimestamp());
        setStatus(item.getStatus());
        setFlags(item.getFlags());
        setMarket(item.getMarket());
        setMarketGroup(item.getMarketGroup());
        setCurrencyId(item.getCurrencyId());
        setIsDefault(item.getIsDefault());
        setLinkSubAccntId(item.getLinkSubAccntId());
        setLinkSecAccntId(item.getLinkSecAccntId());
        setInvestorId(item.getInvestorId());
        setInvestorSecId(item.getInvestorSecId());
        setSubMarket(item.getSubMarket());
        setCustodianAccountName(item.getCustodianAccountName());
        setCustodianInstitutionName(item.getCustodianInstitutionName());
        setCustodianEntityCode(item.getCustodianEntityCode());
        setLevel(item.getLevel());
        setReference(item.getReference());
        setAttachment(item.getAttachment());
        setText(item.getText());
        // Only the reference is copied, so this record and item then point to the same AccntOp,
        // and a change made through one is seen through the other.
        setAccntOp(item.getAccntOp());
        setPlatformId(item.getPlatformId());
        setObject(item.getObject());
    }

    public String getAccntId() {
		return accntId;
	}

	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}

	public String getSecAccntId() {
		return secAccntId;
	}

	public void setSecAccntId(String secAccntId) {
		this.secAccntId = secAccntId;
	}

	public String getSecAccntName() {
		return secAccntName;
	}

	public void setSecAccntName(String secAccntName) {
		this.secAccntName = secAccntName;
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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getMarketGroup() {
		return marketGroup;
	}

	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}

	public String getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(String currencyId) {
		this.currencyId = currencyId;
	}

	public int getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(int isDefault) {
		this.isDefault = isDefault;
	}

	public String getLinkSubAccntId() {
		return linkSubAccntId;
	}

	public void setLinkSubAccntId(String linkSubAccntId) {
		this.linkSubAccntId = linkSubAccntId;
	}

	public String getLinkSecAccntId() {
		return linkSecAccntId;
	}

	public void setLinkSecAccntId(String linkSecAccntId) {
		this.linkSecAccntId = linkSecAccntId;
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

	public String getSubMarket() {
		return subMarket;
	}

	public void setSubMarket(String subMarket) {
		this.subMarket = subMarket;
	}

	public String getCustodianAccountName() {
		return custodianAccountName;
	}

	public void setCustodianAccountName(String custodianAccountName) {
		this.custodianAccountName = custodianAccountName;
	}

	public String getCustodianInstitutionName() {
		return custodianInstitutionName;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public void setCustodianInstitutionName(String custodianInstitutionName) {
		this.custodianInstitutionName = custodianInstitutionName;
	}

	public String getCustodianEntityCode() {
		return custodianEntityCode;
	}

	public void setCustodianEntityCode(String custodianEntityCode) {
		this.custodianEntityCode = custodianEntityCode;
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

	public AccntOp getAccntOp() {
		return accntOp;
	}

	public void setAccntOp(AccntOp accntOp) {
		this.accntOp = accntOp;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public String getRefExtId() {
		return refExtId;
	}

	public void setRefExtId(String refExtId) {
		this.refExtId = refExtId;
	}

	public String getPlatformId() {
		return platformId;
	}

	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}

}
