/*
 * Plain mutable holder of one position's net value date, open dates, day counts, fund size and
 * concentration. ObPositionExtra copies every field except openDateDescription into its observable
 * properties and rounds the two doubles as it does so.
 */
package cms.tmx.http.api.extra;

public class PositionExtra {
	/**
	 * Strings stay null and numbers stay zero until set, unlike the empty-string defaults in
	 * ObPositionExtra.
	 */
	private String netValueDate;
	/**
	 * This is the only field that ObPositionExtra.update leaves behind.
	 */
	private String openDateDescription;
	private String nextOpenDate;
	private int daysToRedemptionDate;
	private int daysToOpenDate;
	private double concentration;
	private double fundSize;
	
	public String getNetValueDate() {
		return netValueDate;
	}
	public void setNetValueDate(String netValueDate) {
		this.netValueDate = netValueDate;
	}
	public String getOpenDateDescription() {
		return openDateDescription;
	}
	public void setOpenDateDescription(String openDateDescription) {
		this.openDateDescription = openDateDescription;
	}
	public String getNextOpenDate() {
		return nextOpenDate;
	}
	public void setNextOpenDate(String nextOpenDate) {
		this.nextOpenDate = nextOpenDate;
	}
	public int getDaysToRedemptionDate() {
		return daysToRedemptionDate;
	}
	public void setDaysToRedemptionDate(int daysToRedemptionDate) {
		this.daysToRedemptionDate = daysToRedemptionDate;
	}
	public int getDaysToOpenDate() {
		return daysToOpenDate;
	}
	public void setDaysToOpenDate(int daysToOpenDate) {
		this.daysToOpenDate = daysToOpenDate;
	}
	public double getConcentration() {
		return concentration;
	}
	public void setConcentration(double concentration) {
		this.concentration = concentration;
	}
	public double getFundSize() {
		return fundSize;
	}
	public void setFundSize(double fundSize) {
		this.fundSize = fundSize;
	}
}
