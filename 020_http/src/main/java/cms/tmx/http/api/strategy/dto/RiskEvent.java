/*
 * Event wrapper carrying exactly one RiskResult, which is null until set.
 */
package cms.tmx.http.api.strategy.dto;

public class RiskEvent {
	private RiskResult riskResult;

	public RiskResult getRiskResult() {
		return riskResult;
	}

	public void setRiskResult(RiskResult riskResult) {
		this.riskResult = riskResult;
	}
}
