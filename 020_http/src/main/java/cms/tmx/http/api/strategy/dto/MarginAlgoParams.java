/*
 * Holds the tuning values of a margin algo: participation ratio, cost cap, maximum slippage, the
 * broadcast interval and the start time.
 */
package cms.tmx.http.api.strategy.dto;

public class MarginAlgoParams {
	double mktRatio; // 参与占比
	double maxCost; // 成交均值
	double slippage;// 最大滑点
	int rollInterval; //策略播发间隔
	/**
	 * Kept as raw text. No time format is parsed or checked here, so a bad value passes through
	 * unchanged.
	 */
	String startTime;//策略启动时间
	public double getMktRatio() {
		return mktRatio;
	}
	public void setMktRatio(double mktRatio) {
		this.mktRatio = mktRatio;
	}
	public double getMaxCost() {
		return maxCost;
	}
	public void setMaxCost(double maxCost) {
		this.maxCost = maxCost;
	}
	public double getSlippage() {
		return slippage;
	}
	public void setSlippage(double slippage) {
		this.slippage = slippage;
	}
	public int getRollInterval() {
		return rollInterval;
	}
	public void setRollInterval(int rollInterval) {
		this.rollInterval = rollInterval;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	
}
