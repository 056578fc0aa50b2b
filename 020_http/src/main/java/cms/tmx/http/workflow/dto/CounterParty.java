/*
 * Counter party record with identity, parent, source, system-party and flag fields. It is built by
 * gson or through its setters.
 */
package cms.tmx.http.workflow.dto;

public class CounterParty {

    private String id;            // counter party id
    private String name;          // counter party name
    private String alias;         // alias name
    private String type;   		  // counter party type
    private String parentId;
    private String parentName;
    private String socialCode;
    private String source;
    private String externalNo;
    private String controller;
    private String memberId;
    private String sysPartyId;
    private String sysPartyName;
    /**
     * Held as a string, so its contents go to and from JSON as text.
     */
    private String flags;
    /**
     * Primitive booleans default to false, so a counter party whose JSON lacks these keys reads as
     * neither counter party nor issuer.
     */
    private boolean isCounterParty; // counter party flag
    private boolean isIssuer;		
	
	/**
	 * Overwrites all sixteen fields from item. The strings are immutable, so sharing them is
	 * harmless, and the two booleans are copied by value. item must not be null.
	 */
	public void update(CounterParty item) {
		this.setId(item.getId());
		this.setName(item.getName());
		this.setAlias(item.getAlias());
		this.setType(item.getType());
		this.setParentId(item.getParentId());
		this.setParentName(item.getParentName());
		this.setSocialCode(item.getSocialCode());
		this.setSource(item.getSource());
		this.setExternalNo(item.getExternalNo());
		this.setController(item.getController());
		this.setMemberId(item.getMemberId());
		this.setSysPartyId(item.getSysPartyId());
		this.setSysPartyName(item.getSysPartyName());
		this.setFlags(item.getFlags());
		this.setIsCounterParty(item.getIsCounterParty());
		this.setIsIssuer(item.getIsIssuer());
	}
	
    public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public String getParentId() {
		return parentId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFlags() {
		return flags;
	}

	public void setFlags(String flags) {
		this.flags = flags;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public String getSocialCode() {
		return socialCode;
	}

	public void setSocialCode(String socialCode) {
		this.socialCode = socialCode;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getExternalNo() {
		return externalNo;
	}

	public void setExternalNo(String externalNo) {
		this.externalNo = externalNo;
	}

	public String getController() {
		return controller;
	}

	public void setController(String controller) {
		this.controller = controller;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getSysPartyId() {
		return sysPartyId;
	}

	public void setSysPartyId(String sysPartyId) {
		this.sysPartyId = sysPartyId;
	}

	public String getSysPartyName() {
		return sysPartyName;
	}

	public void setSysPartyName(String sysPartyName) {
		this.sysPartyName = sysPartyName;
	}

	/**
	 * The getter is named getIsCounterParty. gson reads the field itself, so the JSON key is
	 * isCounterParty whatever the getter is called.
	 */
	public boolean getIsCounterParty() {
		return isCounterParty;
	}

	public void setIsCounterParty(boolean isCounterParty) {
		this.isCounterParty = isCounterParty;
	}

	public boolean getIsIssuer() {
		return isIssuer;
	}

	public void setIsIssuer(boolean isIssuer) {
		this.isIssuer = isIssuer;
	}
}
