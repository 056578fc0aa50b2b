/*
 * Carries an investor id and investor security id pair, set through the constructor or setters
 * without any checks.
 */
package cms.tmx.entity.trade;

public class TransferAccountDTO {
	private String investorId;
	private String investorSecId;
	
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
	public TransferAccountDTO(String investorId,String investorSecId){
		this.investorId = investorId;
		this.investorSecId = investorSecId;
	}
	
}
