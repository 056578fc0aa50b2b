/*
 * Result of a yield calculation: an OpStatus plus yield, clean and dirty price, coupon rate,
 * accrued amount and three duration measures. Every figure is a primitive double, so a figure that
 * was never filled reads as 0.0; check status before using the numbers.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpStatus;

public class CalcYieldResp {
	private OpStatus status;
	private double yield;
	private double cleanPx;
	/**
	 * The dirty price is stored as delivered; this class does not compute it from the clean price
	 * and the accrued amount.
	 */
	private double dirtyPx;
	private double couponRate;
	private double accruedAmount;
	/**
	 * The three durations are separate stored values, and nothing here derives one from another.
	 */
	private double simpleDuration;
	private double macaulayDuration;
	private double modifiedDuration;
	public OpStatus getStatus() {
		return status;
	}
	public void setStatus(OpStatus status) {
		this.status = status;
	}
	public double getYield() {
		return yield;
	}
	public void setYield(double yield) {
		this.yield = yield;
	}
	public double getCleanPx() {
		return cleanPx;
	}
	public void setCleanPx(double cleanPx) {
		this.cleanPx = cleanPx;
	}
	public double getDirtyPx() {
		return dirtyPx;
	}
	public void setDirtyPx(double dirtyPx) {
		this.dirtyPx = dirtyPx;
	}
	public double getCouponRate() {
		return couponRate;
	}
	public void setCouponRate(double couponRate) {
		this.couponRate = couponRate;
	}
	public double getAccruedAmount() {
		return accruedAmount;
	}
	public void setAccruedAmount(double accruedAmount) {
		this.accruedAmount = accruedAmount;
	}
	public double getSimpleDuration() {
		return simpleDuration;
	}
	public void setSimpleDuration(double simpleDuration) {
		this.simpleDuration = simpleDuration;
	}
	public double getMacaulayDuration() {
		return macaulayDuration;
	}
	public void setMacaulayDuration(double macaulayDuration) {
		this.macaulayDuration = macaulayDuration;
	}
	public double getModifiedDuration() {
		return modifiedDuration;
	}
	public void setModifiedDuration(double modifiedDuration) {
		this.modifiedDuration = modifiedDuration;
	}
	
	
}
