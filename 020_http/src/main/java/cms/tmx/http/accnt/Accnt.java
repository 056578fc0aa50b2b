/*
 * Plain bean for one account: its id, platform, party and investor ids, its exchanges in one
 * string, its name, its password, and two numbers, flags and status. Setters only assign and
 * getters return what was set. Nothing is checked or derived here, so every field is null until
 * something fills it.
 */
package cms.tmx.http.accnt;

public class Accnt {
	private String accntId;
	private String platformId;
	private String exchanges;
	private String partyId;
	private String investorId;
	/**
	 * Integer rather than int, so flags and status stay null when unset and can be told apart from
	 * zero.
	 */
	private Integer flags;
	private Integer status;
	private String accntName;
	private String password;

	public String getAccntId() {
		return accntId;
	}

	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}

	public String getPlatformId() {
		return platformId;
	}

	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}

	public String getExchanges() {
		return exchanges;
	}

	public void setExchanges(String exchanges) {
		this.exchanges = exchanges;
	}

	public String getPartyId() {
		return partyId;
	}

	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}

	public String getInvestorId() {
		return investorId;
	}

	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}

	public Integer getFlags() {
		return flags;
	}

	public void setFlags(Integer flags) {
		this.flags = flags;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getAccntName() {
		return accntName;
	}

	public void setAccntName(String accntName) {
		this.accntName = accntName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
