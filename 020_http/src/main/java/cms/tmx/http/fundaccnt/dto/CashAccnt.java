/*
 * Holds one cash account record as a bean whose getters and setters read and write the fields
 * directly. update copies every field of another record onto this one, so an existing instance can
 * be refreshed in place and keep its identity for anyone holding it. equals and hashCode look only
 * at cashAccntId and marketGroup. Two records with the same cash account and product group
 * therefore count as one in hash-based collections, whatever their other fields hold.
 */
package cms.tmx.http.fundaccnt.dto;

import cms.tmx.http.accnt.AccntOp;

/**
 * message CashAccnt 
 * 
 */
public class CashAccnt {

	
	
	private String accntId ; //账户Id
	private String cashAccntId; //资金账户Id

	private String cashAccntName; //资金账户名称
	private int version; //版本号
	private long timestamp;
	private String currencyId; //币种
	private String market; //产品分类，全市场=”ALL”, 指定具体 marketId
	private String marketGroup; //产品组
	private String level;
	
	private int flags; //标志位
	private int status; //状态
	private int isDefault; //是否默认:0-否，1-是
	private int createdFlags; //创建来源
	/**
	 * update copies this by reference, so both records then share one AccntOp, and a change made
	 * through either shows in both.
	 */
	private AccntOp accntOp;

	private String partyId;
	private String linkSubAccntId;
	private String linkCashAccntId;
	private String brokerId;
	private String investorId;
	private String password;
	private String investorCashId;
	private String investableMarkets;
	private String investorBankName;
	private String investorAccntName;
	private String reference;
	private String attachment;
	private String platformId;
	private String text;
	private String refExtId; //关联账户相关id
	
	
    /**
     * An untyped extra payload. It plays no part in equals or hashCode, and update shares the
     * reference rather than copying the object.
     */
    private Object object;

	
	
	/**
	 * Copies all thirty fields from item, one setter per field, with no null check: a null item
	 * throws NullPointerException at the first getter. Object-typed fields (accntOp, object) end
	 * up shared with item; Strings and ints are simply reassigned. Because cashAccntId and
	 * marketGroup are overwritten too, the hash can change. Remove an instance held in a HashSet,
	 * or used as a HashMap key, before calling update and re-add it afterwards.
	 */
	public void update(CashAccnt item){
		this.setAccntId ( item. getAccntId ()); //账户Id
		this. setCashAccntId ( item. getCashAccntId ()); //资金账户Id

		this. setCashAccntName ( item. getCashAccntName ()); //资金账户名称
		this. setVersion ( item. getVersion ()); //版本号
		this. setTimestamp ( item. getTimestamp ());
		this. setCurrencyId ( item. getCurrencyId ()); //币种
		this. setMarket ( item. getMarket ()); //产品分类，全市场=”ALL”, 指定具体 marketId
		this. setMarketGroup ( item. getMarketGroup ()); //产品组
		this. setLevel ( item. getLevel ());
		
		this. setFlags ( item. getFlags ()); //标志位
		this. setStatus ( item. getStatus ()); //状态
		this. setIsDefault ( item. getIsDefault ()); //是否默认:0-否，1-是
		this. setCreatedFlags ( item. getCreatedFlags ()); //创建来源
		this. setAccntOp ( item. getAccntOp ());

		this. setPartyId ( item. getPartyId ());
		this. setLinkSubAccntId ( item. getLinkSubAccntId ());
		this. setLinkCashAccntId ( item. getLinkCashAccntId ());
		this. setBrokerId ( item. getBrokerId ());
		this. setInvestorId ( item. getInvestorId ());
		this. setPassword ( item. getPassword ());
		this. setInvestorCashId ( item. getInvestorCashId ());
		this. setInvestableMarkets ( item. getInvestableMarkets ());
		this. setInvestorBankName ( item. getInvestorBankName ());
		this. setInvestorAccntName ( item. getInvestorAccntName ());
		this. setReference ( item. getReference ());
		this. setAttachment ( item. getAttachment ());
		this. setText ( item. getText ());
		this. setObject ( item. getObject ());
		this. setRefExtId ( item. getRefExtId ());
		this. setPlatformId ( item. getPlatformId ());
		
	}
	
	
	
	/**  账户Id */
	public String getAccntId() {
		return accntId;
	}
	/**  账户Id */
	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}
	/**  资金账户Id */
	public String getCashAccntId() {
		return cashAccntId;
	}
	/**  资金账户Id */
	public void setCashAccntId(String cashAccntId) {
		this.cashAccntId = cashAccntId;
	}
	/**  资金账户名称 */
	public String getCashAccntName() {
		return cashAccntName;
	}
	/**  资金账户名称 */
	public void setCashAccntName(String cashAccntName) {
		this.cashAccntName = cashAccntName;
	}
	/**  版本号 */
	public int getVersion() {
		return version;
	}
	/** 版本号 */
	public void setVersion(int version) {
		this.version = version;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	/**  币种 */
	public String getCurrencyId() {
		return currencyId;
	}
	/**  币种 */
	public void setCurrencyId(String currencyId) {
		this.currencyId = currencyId;
	}
	/**  产品分类，全市场=”ALL”, 指定具体 marketId */
	public String getMarket() {
		return market;
	}
	/**  产品分类，全市场=”ALL”, 指定具体 marketId */
	public void setMarket(String market) {
		this.market = market;
	}
	/**  产品组 */
	public String getMarketGroup() {
		return marketGroup;
	}
	/**  产品组 */
	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}
	/**  标志位 */
	public int getFlags() {
		return flags;
	}
	/**  标志位 */
	public void setFlags(int flags) {
		this.flags = flags;
	}
	/**  状态 */
	public int getStatus() {
		return status;
	}
	/**  状态 */
	public void setStatus(int status) {
		this.status = status;
	}
	/**  是否默认:0-否，1-是 */
	public int getIsDefault() {
		return isDefault;
	}
	/**  是否默认:0-否，1-是 */
	public void setIsDefault(int isDefault) {
		this.isDefault = isDefault;
	}
	/**  创建来源 */
	public int getCreatedFlags() {
		return createdFlags;
	}
	/**  创建来源 */
	public void setCreatedFlags(int createdFlags) {
		this.createdFlags = createdFlags;
	}
	/**  对象属性的操作标示,用以控制对象属性的更新 */
	public AccntOp getAccntOp() {
		return accntOp;
	}
	/**  对象属性的操作标示,用以控制对象属性的更新 */
	public void setAccntOp(AccntOp accntOp) {
		this.accntOp = accntOp;
	}
	/**  参与者Id,用于绑定交易会员 */
	public String getPartyId() {
		return partyId;
	}
	/**  参与者Id,用于绑定交易会员 */
	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}
	/**  绑定标准账户 */
	public String getLinkSubAccntId() {
		return linkSubAccntId;
	}
	/**  绑定标准账户 */
	public void setLinkSubAccntId(String linkSubAccntId) {
		this.linkSubAccntId = linkSubAccntId;
	}
	/**  关联账户 */
	public String getLinkCashAccntId() {
		return linkCashAccntId;
	}
	/**  关联账户 */
	public void setLinkCashAccntId(String linkCashAccntId) {
		this.linkCashAccntId = linkCashAccntId;
	}
	public String getBrokerId() {
		return brokerId;
	}
	public void setBrokerId(String brokerId) {
		this.brokerId = brokerId;
	}
	public String getInvestorId() {
		return investorId;
	}
	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getInvestorCashId() {
		return investorCashId;
	}
	public void setInvestorCashId(String investorCashId) {
		this.investorCashId = investorCashId;
	}
	public String getInvestableMarkets() {
		return investableMarkets;
	}
	public void setInvestableMarkets(String investableMarkets) {
		this.investableMarkets = investableMarkets;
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
	/**  参考信息 */
	public String getReference() {
		return reference;
	}
	/**  参考信息 */
	public void setReference(String reference) {
		this.reference = reference;
	}
	/**  附加信息 */
	public String getAttachment() {
		return attachment;
	}
	/**  附加信息 */
	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}
	/**  描述 */
	public String getText() {
		return text;
	}
	/**  描述 */
	public void setText(String text) {
		this.text = text;
	}
	public Object getObject() {
		return object;
	}
	public void setObject(Object object) {
		this.object = object;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getLevel() {
		return level;
	}
	/** 关联账户相关id */
	public String getRefExtId() {
		return refExtId;
	}
	/** 关联账户相关id */
	public void setRefExtId(String refExtId) {
		this.refExtId = refExtId;
	}
	public String getPlatformId() {
		return platformId;
	}
	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}
	/**
	 * Combines only cashAccntId and marketGroup with the usual 31 multiplier, counting null as 0.
	 * With both null the result is 31 * (31 * 1 + 0) + 0 = 961. This matches equals, which
	 * compares the same two fields.
	 */
	@Override
	public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cashAccntId == null) ? 0 : cashAccntId.hashCode());
        result = prime * result + ((marketGroup == null) ? 0 : marketGroup.hashCode());
        return result;
    }



	@Override
	public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact classes, so a subclass instance is never equal to a plain CashAccnt, even
        // with the same key fields.
        if (getClass() != obj.getClass())
            return false;
        CashAccnt other = (CashAccnt) obj;
        // Null-safe: two null cashAccntIds match, while null against a non-null id does not.
        // marketGroup below follows the same rule.
        if (cashAccntId == null) {
            if (other.cashAccntId != null)
                return false;
        } else if (!cashAccntId.equals(other.cashAccntId))
            return false;
        if (marketGroup == null) {
            if (other.marketGroup != null)
                return false;
        } else if (!marketGroup.equals(other.marketGroup))
            return false;
        // Reached only when both key fields match by the rules above; every other field is
        // ignored.
        return true;
    }
}
