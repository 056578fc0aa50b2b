/*
 * Adds three int values on top of UILayoutSettings, so one instance carries these along with every
 * layout and BaseSettings value.
 */
package cms.tmx.entity.web.settings;

public class StockUISettings extends UILayoutSettings {
	/**
	 * All three default to 0 and are stored without any range check.
	 */
	private int trade;
	private int account;
	private int dealCount;
	

	public int getTrade() {
		return trade;
	}
	public void setTrade(int trade) {
		this.trade = trade;
	}
	public int getAccount() {
		return account;
	}
	public void setAccount(int account) {
		this.account = account;
	}
	public int getDealCount() {
		return dealCount;
	}
	public void setDealCount(int dealCount) {
		this.dealCount = dealCount;
	}
	
}
