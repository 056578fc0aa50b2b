/*
 * Holds an algorithm order's parameters, operator, user id and AlgoStat status in package-private
 * fields with matching getters and setters. No field has an initialiser, so all four are null
 * until their setters run.
 */
package cms.tmx.entity.futures.arbitrage;

import cms.tmx.entity.trade.AlgoStat;

public class AlgoInfo {	
	AlgoParams algo_params;
	String operator;
	String user_id;
	AlgoStat algo_stat;
	
	public AlgoParams getAlgo_params() {
		return algo_params;
	}
	public void setAlgo_params(AlgoParams algo_params) {
		this.algo_params = algo_params;
	}
	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}
	public String getUser_id() {
		return user_id;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public AlgoStat getAlgo_stat() {
		return algo_stat;
	}
	public void setAlgo_stat(AlgoStat algo_stat) {
		this.algo_stat = algo_stat;
	}
	
}
