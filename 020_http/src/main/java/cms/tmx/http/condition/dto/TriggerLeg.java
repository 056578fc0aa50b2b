/*
 * Records one triggered leg: its leg id, price and quantity, the trigger date and time as strings,
 * and an error text.
 */
package cms.tmx.http.condition.dto;

public class TriggerLeg {
	private String legId;
	private double price;
	/**
	 * qty is a double rather than a whole count, so fractional amounts pass through. Both price
	 * and qty read 0.0 when unset.
	 */
	private double qty;
	private String triggerDate;
	private String triggerTime;
	/**
	 * errInfo stays null unless a setter fills it.
	 */
	private String errInfo;

	public String getLegId() {
		return legId;
	}

	public void setLegId(String legId) {
		this.legId = legId;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getQty() {
		return qty;
	}

	public void setQty(double qty) {
		this.qty = qty;
	}

	public String getTriggerDate() {
		return triggerDate;
	}

	public void setTriggerDate(String triggerDate) {
		this.triggerDate = triggerDate;
	}

	public String getTriggerTime() {
		return triggerTime;
	}

	public void setTriggerTime(String triggerTime) {
		this.triggerTime = triggerTime;
	}

	public String getErrInfo() {
		return errInfo;
	}

	public void setErrInfo(String errInfo) {
		this.errInfo = errInfo;
	}
}
