/*
 * Holds one algorithm order record: its id, name, status, entrust date and time, remark, user
 * data, an AlgoInfo and a Futures section. Only futures gets a value at construction. Every other
 * field stays null until its setter runs, so readers of a new Data must expect nulls.
 */
package cms.tmx.entity.futures.arbitrage;

public class Data {
	/**
	 * Created eagerly, so getFutures on a new Data returns a usable empty Futures until setFutures
	 * replaces it, possibly with null.
	 */
	Futures futures = new Futures();
	
	public Futures getFutures() {
		return futures;
	}
	public void setFutures(Futures futures) {
		this.futures = futures;
	}
	String algo_order_id;
	String algo_name;
	String algo_status;
	String entrust_date;
	String entrust_time;
	String remark;
	String user_data;
	/**
	 * Unlike futures, this nested object is not pre-built, so a caller must call setAlgo_info
	 * before filling its fields.
	 */
	AlgoInfo algo_info;
	
	public String getAlgo_order_id() {
		return algo_order_id;
	}
	public void setAlgo_order_id(String algo_order_id) {
		this.algo_order_id = algo_order_id;
	}
	public String getAlgo_name() {
		return algo_name;
	}
	public void setAlgo_name(String algo_name) {
		this.algo_name = algo_name;
	}
	public String getAlgo_status() {
		return algo_status;
	}
	public void setAlgo_status(String algo_status) {
		this.algo_status = algo_status;
	}
	public String getEntrust_date() {
		return entrust_date;
	}
	public void setEntrust_date(String entrust_date) {
		this.entrust_date = entrust_date;
	}
	public String getEntrust_time() {
		return entrust_time;
	}
	public void setEntrust_time(String entrust_time) {
		this.entrust_time = entrust_time;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getUser_data() {
		return user_data;
	}
	public void setUser_data(String user_data) {
		this.user_data = user_data;
	}
	public AlgoInfo getAlgo_info() {
		return algo_info;
	}
	public void setAlgo_info(AlgoInfo algo_info) {
		this.algo_info = algo_info;
	}
	
}
