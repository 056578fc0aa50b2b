/*
 * Pairs a margin algorithm's statistics with its parameters so AlgoDetail can nest them as one
 * object; either part may be null.
 */
package cms.tmx.http.api.strategy.dto;

public class AlgoInfo {
	MarginAlgoStat algoStat;
	MarginAlgoParams algoParams;
	public MarginAlgoStat getAlgoStat() {
		return algoStat;
	}
	public void setAlgoStat(MarginAlgoStat algoStat) {
		this.algoStat = algoStat;
	}
	public MarginAlgoParams getAlgoParams() {
		return algoParams;
	}
	public void setAlgoParams(MarginAlgoParams algoParams) {
		this.algoParams = algoParams;
	}
}
