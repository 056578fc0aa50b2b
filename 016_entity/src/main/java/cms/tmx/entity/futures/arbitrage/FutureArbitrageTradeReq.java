/*
 * Bundles an AlgoInfo, a Futures section and user data into a futures arbitrage trade request. All
 * three start non-null, as fresh objects and an empty string, so callers can fill nested fields at
 * once.
 */
package cms.tmx.entity.futures.arbitrage;

public class FutureArbitrageTradeReq {
	AlgoInfo algo_info = new AlgoInfo();
	Futures futures = new Futures();
	String user_data = new String("");
	
	public AlgoInfo getAlgo_info() {
		return algo_info;
	}
	public void setAlgo_info(AlgoInfo algo_info) {
		this.algo_info = algo_info;
	}
	public Futures getFutures() {
		return futures;
	}
	public void setFutures(Futures futures) {
		this.futures = futures;
	}
	public String getUser_data() {
		return user_data;
	}
	public void setUser_data(String user_data) {
		this.user_data = user_data;
	}
	
	
}
