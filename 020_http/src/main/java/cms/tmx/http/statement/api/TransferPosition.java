/*
 * Describes how much of one security, named by market and code, an investor can transfer, as a
 * plain bean with private fields and no logic.
 */
package cms.tmx.http.statement.api;

public class TransferPosition {
	/**
	 * A double, so fractional quantities are allowed here, though TransSecurityReq takes an int
	 * transAmt.
	 */
	private double transferAvailable;
	private String secCode;
	private String market;
	private String invertorId;
	private String investorSecId;
	
	public double getTransferAvailable() {
		return transferAvailable;
	}
	public void setTransferAvailable(double transferAvailable) {
		this.transferAvailable = transferAvailable;
	}
	public String getSecCode() {
		return secCode;
	}
	public void setSecCode(String secCode) {
		this.secCode = secCode;
	}
	public String getMarket() {
		return market;
	}
	public void setMarket(String market) {
		this.market = market;
	}
	public String getInvertorId() {
		return invertorId;
	}
	public void setInvertorId(String invertorId) {
		this.invertorId = invertorId;
	}
	public String getInvestorSecId() {
		return investorSecId;
	}
	public void setInvestorSecId(String investorSecId) {
		this.investorSecId = investorSecId;
	}
	
}
