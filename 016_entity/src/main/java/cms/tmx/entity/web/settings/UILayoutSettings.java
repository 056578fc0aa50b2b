/*
 * Plain int layout values built on BaseSettings; StockUISettings extends this class, so a field
 * added here also shows up in every StockUISettings.
 */
package cms.tmx.entity.web.settings;

public class UILayoutSettings  extends BaseSettings {

	/**
	 * Each value defaults to 0 until set, and no setter checks its range, so whatever int the
	 * caller passes is kept as-is.
	 */
	private int order;
	private int deal;
	private int position;
	private int unfinishedOrder;
	private int notice;
	
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	public int getDeal() {
		return deal;
	}
	public void setDeal(int deal) {
		this.deal = deal;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public int getUnfinishedOrder() {
		return unfinishedOrder;
	}
	public void setUnfinishedOrder(int unfinishedOrder) {
		this.unfinishedOrder = unfinishedOrder;
	}
	public int getNotice() {
		return notice;
	}
	public void setNotice(int notice) {
		this.notice = notice;
	}
}
