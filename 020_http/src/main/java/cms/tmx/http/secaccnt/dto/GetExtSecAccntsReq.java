/*
 * Holds the criteria of one lookup request as a mutable bean: operator, market and market group,
 * account, member, client and investor identifiers, two int filters, a Page and an untyped extra
 * object. Callers fill it through the setters or copy another instance in with update. The two int
 * fields are transient, so Java serialization and Gson's default mapping both leave them out.
 */
package cms.tmx.http.secaccnt.dto;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;

public class GetExtSecAccntsReq {
    private OpUser opUser;
    private String market;
    private String extSecAccntId;
    private String extAccntId;
    private String memberId; 
    private String clientId;
    /**
     * Being transient and primitive, this stays 0 in any instance Gson builds from JSON, whatever
     * the JSON holds.
     */
    private transient int sHFlag;
    private String marketGroup;
    /**
     * Also transient, so, like sHFlag, it never appears in JSON written with Gson's default
     * settings.
     */
    private transient int status;
    private String investorId;
    private Page page;
    private Object object;

    /**
     * Copies all twelve fields from item, objects by reference, so opUser, page and object end up
     * shared with item; a null item throws NullPointerException at the first getter.
     */
    public void update(GetExtSecAccntsReq item)
    {
        setOpUser(item.getOpUser());
        setMarket(item.getMarket());
        setExtSecAccntId(item.getExtSecAccntId());
        setExtAccntId(item.getExtAccntId());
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

	public String getExtSecAccntId() {
		return extSecAccntId;
	}

	public void setExtSecAccntId(String extSecAccntId) {
		this.extSecAccntId = extSecAccntId;
	}

	public String getExtAccntId() {
		return extAccntId;
	}

	public void setExtAccntId(String extAccntId) {
		this.extAccntId = extAccntId;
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

}
