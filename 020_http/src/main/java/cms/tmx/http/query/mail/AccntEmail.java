/*
 * Links an investorId to one mailAddress. The id is a Long, so an unset id is null rather than 0.
 */
package cms.tmx.http.query.mail;

public class AccntEmail {
	private String investorId;
	private String mailAddress;
	private Long id;

	public String getInvestorId() {
		return investorId;
	}

	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}

	public String getMailAddress() {
		return mailAddress;
	}

	public void setMailAddress(String mailAddress) {
		this.mailAddress = mailAddress;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
