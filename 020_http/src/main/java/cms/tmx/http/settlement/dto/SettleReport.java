/*
 * Pairs one settlement step with the settlement group number it belongs to; a plain data holder
 * with no logic.
 */
package cms.tmx.http.settlement.dto;

public class SettleReport {
	
	SettleStep step;
	
	/*
	 * 清算分组号
	 */
	String marketGroup;

	
	
	public SettleStep getStep() {
		return step;
	}

	public void setStep(SettleStep step) {
		this.step = step;
	}

	public String getMarketGroup() {
		return marketGroup;
	}

	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}
	
	
}
