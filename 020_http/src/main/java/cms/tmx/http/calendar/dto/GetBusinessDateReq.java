/*
 * Plain data holder for a date query: the operator identity plus market group, market and date
 * strings, stored without parsing or validation.
 */
package cms.tmx.http.calendar.dto;

import cms.tmx.http.api.OpUser;

public class GetBusinessDateReq {
	private OpUser opUser; // 请求用户信息，认证使用
	
	private String marketGrp;
	private String market;
	private String date;

	/**
	 * Copies all four fields from item by reference, so both objects then share one OpUser; a null
	 * item throws NullPointerException.
	 */
	public void update(GetBusinessDateReq item) {
		setOpUser(item.getOpUser());
		
		setMarketGrp(item.getMarketGrp());
		setMarket(item.getMarket());
		setDate(item.getDate());
	}
	
	public OpUser getOpUser ()	{
		return opUser ;
	}

	public void setOpUser (OpUser opUser ) {
		this.opUser = opUser;
	}
	public String getMarketGrp ()	{
		return marketGrp ;
	}

	public void setMarketGrp (String marketGrp ) {
		this.marketGrp = marketGrp;
	}
	public String getMarket ()	{
		return market ;
	}

	public void setMarket (String market ) {
		this.market = market;
	}
	public String getDate ()	{
		return date ;
	}

	public void setDate (String date ) {
		this.date = date;
	}

}
