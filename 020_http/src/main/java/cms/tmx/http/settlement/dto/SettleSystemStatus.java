/*
 * Settlement system status for one market as read from JSON: the previous, current and next
 * business dates and the end-of-day status. All values are kept as strings, with no parsing or
 * checks here.
 */
package cms.tmx.http.settlement.dto;

/**
 * 清算系统状态
 *
 */
public class SettleSystemStatus {
	
	//清算市场
	String market;
	/**
	 * 上一清算日
	 */
	String lastBusinessDate;
	/**
	 * 当前清算日
	 */
	String curBusinessDate;
	/**
	 * 下一清算日
	 */
	String nextBusinessDate;
	/**
	 * 日终清算状态
	 */
	String systemStatus;
	
	public String getMarket() {
		return market;
	}
	public void setMarket(String market) {
		this.market = market;
	}
	/**
	 * All three dates come back as the raw strings from the reply, so any date arithmetic must
	 * first parse them in the service's format.
	 */
	public String getLastBusinessDate() {
		return lastBusinessDate;
	}
	public void setLastBusinessDate(String lastBusinessDate) {
		this.lastBusinessDate = lastBusinessDate;
	}
	public String getCurBusinessDate() {
		return curBusinessDate;
	}
	public void setCurBusinessDate(String curBusinessDate) {
		this.curBusinessDate = curBusinessDate;
	}
	public String getNextBusinessDate() {
		return nextBusinessDate;
	}
	public void setNextBusinessDate(String nextBusinessDate) {
		this.nextBusinessDate = nextBusinessDate;
	}
	public String getSystemStatus() {
		return systemStatus;
	}
	public void setSystemStatus(String systemStatus) {
		this.systemStatus = systemStatus;
	}
	
	
	
	
	
	
}
