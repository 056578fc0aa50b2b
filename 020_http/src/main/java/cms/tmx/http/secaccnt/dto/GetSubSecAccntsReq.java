/*
 * Holds the criteria of a lookup request as a mutable bean: operator, market and market group, sub
 * account identifiers, member, client and investor identifiers, two int filters, paging and an
 * untyped extra object. Values come in through the setters or all at once from another instance
 * via update. The two int fields are transient, so Gson's default mapping and Java serialization
 * both skip them.
 */
package cms.tmx.http.secaccnt.dto;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;

public class GetSubSecAccntsReq {
    private OpUser opUser;
    private String market;
    private String subSecAccntId;
    private String subAccntId;
    private String memberId; 
    private String clientId;
    /**
     * Transient and primitive, so a Gson-built instance always holds 0 here regardless of the
     * JSON.
     */
    private transient int sHFlag;
    private String marketGroup;
    private transient int status;
    private String investorId;
    private Page page;
    private Object object;

    /**
     * Copies all twelve fields from item; object fields are shared rather than duplicated, so
     * later changes to opUser or page through either request show in both, and a null item throws
     * NullPointerException.
     */
    public void update(GetSubSecAccntsReq item)
    {
        setOpUser(item.getOpUser());
        setMarket(item.getMarket());
        setSubSecAccntId(item.getSubSecAccntId());
        setSubAccntId(item.getSubAccntId());
        setMemberId(item.getMemberId());
        setClientId(item.getClientId());
        setSHFlag(item.getSHFlag());
        setMarketGroup(item.getMarketGroup());
        setStatus(item.getStatus());
        setInvestorId(item.getInvestorId());
        setPage(item.getPage());
        setObject(item.getObject());
    }

    public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public int getSHFlag() {
		return sHFlag;
	}

	public void setSHFlag(int sHFlag) {
		this.sHFlag = sHFlag;
	}

	public String getMarketGroup() {
		return marketGroup;
	}

	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getInvestorId() {
		return investorId;
	}

	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public String getSubSecAccntId() {
		return subSecAccntId;
	}

	public void setSubSecAccntId(String subSecAccntId) {
		this.subSecAccntId = subSecAccntId;
	}

	public String getSubAccntId() {
		return subAccntId;
	}

	public void setSubAccntId(String subAccntId) {
		this.subAccntId = subAccntId;
	}

	/**
	 * Reads the same sHFlag field as getSHFlag, so either spelling returns the identical value.
	 */
	public int getsHFlag() {
		return sHFlag;
	}

	/**
	 * Writes the same field as setSHFlag; a value set through one spelling is read back through
	 * the other.
	 */
	public void setsHFlag(int sHFlag) {
		this.sHFlag = sHFlag;
	}

}
