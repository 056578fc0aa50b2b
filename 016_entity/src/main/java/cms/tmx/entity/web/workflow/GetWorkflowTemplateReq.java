/*
 * Request bean of eleven independent string criteria, covering object, account, security, market,
 * organisation, post and user. Every field starts null, and no combination of them is enforced.
 */
package cms.tmx.entity.web.workflow;


public class GetWorkflowTemplateReq {
	/**
	 * The account id is taken as given, with no format check.
	 */
	private String accntId;
	private String assetClass;
	private String businessType;
	private String market;
	/**
	 * objId and objType form a pair, but nothing checks that both are set together.
	 */
	private String objId;
	private String objType;
	private String org;
	private String postId;
	/**
	 * securityId, securityType and market are separate strings; nothing here ties a security to
	 * its type or market.
	 */
	private String securityId;
	private String securityType;
	private String userId;

	public String getAccntId() {
		return accntId;
	}

	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}

	public String getAssetClass() {
		return assetClass;
	}

	public void setAssetClass(String assetClass) {
		this.assetClass = assetClass;
	}

	public String getBusinessType() {
		return businessType;
	}

	public void setBusinessType(String businessType) {
		this.businessType = businessType;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getObjId() {
		return objId;
	}

	public void setObjId(String objId) {
		this.objId = objId;
	}

	public String getObjType() {
		return objType;
	}

	public void setObjType(String objType) {
		this.objType = objType;
	}

	public String getOrg() {
		return org;
	}

	public void setOrg(String org) {
		this.org = org;
	}

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public String getSecurityId() {
		return securityId;
	}

	public void setSecurityId(String securityId) {
		this.securityId = securityId;
	}

	public String getSecurityType() {
		return securityType;
	}

	public void setSecurityType(String securityType) {
		this.securityType = securityType;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
