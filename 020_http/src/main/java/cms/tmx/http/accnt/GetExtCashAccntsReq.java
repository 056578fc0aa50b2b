/*
 * Filter for GetExtCashAccnts: account, cash account, market, market group and currency ids plus a
 * Page. AccountServiceApi.getExtCashAccnts overwrites opUser from httpBaseApi before serializing,
 * so any operator the caller sets is replaced.
 */
package cms.tmx.http.accnt;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;

public class GetExtCashAccntsReq {
	private OpUser opUser;
	private String accntId;
	private String cashAccntId;
	private String market;
	private String marketGroup;
	private String currencyId;
	/**
	 * Sent as given; getExtCashAccnts does not fill in a default page.
	 */
	private Page page;
	
	/**
	 * Copies every field of item into this request by reference, so the OpUser and Page objects
	 * become shared between the two; item must not be null.
	 */
	public void update(GetExtCashAccntsReq item){
		this.setOpUser(item.getOpUser());
		this.setAccntId(item.getAccntId());
		this.setCashAccntId(item.getCashAccntId());
		this.setMarket(item.getMarket());
		this.setMarketGroup(item.getMarketGroup());
		this.setCurrencyId(item.getCurrencyId());
		this.setPage(item.getPage());
	}
	
	public OpUser getOpUser() {
		return opUser;
	}
	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	public String getAccntId() {
		return accntId;
	}
	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}
	public String getCashAccntId() {
		return cashAccntId;
	}
	public void setCashAccntId(String cashAccntId) {
		this.cashAccntId = cashAccntId;
	}
	public String getMarket() {
		return market;
	}
	public void setMarket(String market) {
		this.market = market;
	}
	public String getMarketGroup() {
		return marketGroup;
	}
	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}
	public String getCurrencyId() {
		return currencyId;
	}
	public void setCurrencyId(String currencyId) {
		this.currencyId = currencyId;
	}
	public Page getPage() {
		return page;
	}
	public void setPage(Page page) {
		this.page = page;
	}
}
