/*
 * Plain mutable holder for a net value date, fund size and concentration: the same three values
 * PositionExtra carries, without its open and redemption fields.
 */
package cms.tmx.http.api.extra;

public class PositionSummaryExtra {
	/**
	 * Null until set; the doubles default to 0.0.
	 */
	private String netValueDate;
	private double fundSize;
	private double concentration;
	public String getNetValueDate() {
		return netValueDate;
	}
	public void setNetValueDate(String netValueDate) {
		this.netValueDate = netValueDate;
	}
	public double getFundSize() {
		return fundSize;
	}
	public void setFundSize(double fundSize) {
		this.fundSize = fundSize;
	}
	public double getConcentration() {
		return concentration;
	}
	public void setConcentration(double concentration) {
		this.concentration = concentration;
	}
}
