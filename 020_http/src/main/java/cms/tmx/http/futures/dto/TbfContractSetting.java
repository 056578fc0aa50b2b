/*
 * Contract settings: a list of TbfLegSetting legs plus a minimum and a maximum order quantity,
 * both doubles.
 */
package cms.tmx.http.futures.dto;

import java.util.ArrayList;
import java.util.List;

public class TbfContractSetting {
	/**
	 * leg starts as an empty list, not null. The min and max quantities read 0.0 until set, and
	 * nothing here checks that min is not above max.
	 */
	private List<TbfLegSetting> leg = new ArrayList<>();
	private double minOrderQty;
	private double maxOrderQty;

	public List<TbfLegSetting> getLeg() {
		return leg;
	}

	public void setLeg(List<TbfLegSetting> leg) {
		this.leg = leg;
	}

	public double getMinOrderQty() {
		return minOrderQty;
	}

	public void setMinOrderQty(double minOrderQty) {
		this.minOrderQty = minOrderQty;
	}

	public double getMaxOrderQty() {
		return maxOrderQty;
	}

	public void setMaxOrderQty(double maxOrderQty) {
		this.maxOrderQty = maxOrderQty;
	}
}
