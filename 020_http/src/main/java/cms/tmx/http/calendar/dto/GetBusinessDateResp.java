/*
 * Plain data holder for the reply to a date query: an OpStatus and two date strings, stored as
 * given with no parsing.
 */
package cms.tmx.http.calendar.dto;

import cms.tmx.http.api.OpStatus;

public class GetBusinessDateResp {
	
	private OpStatus status;
	private String latestBusinessDate;
	private String latestNextBusinessDate;

	/**
	 * Overwrites all three fields with item's values, sharing its OpStatus reference rather than
	 * copying it; item must be non-null.
	 */
	public void update(GetBusinessDateResp item) {
		
		setStatus(item.getStatus());
		setLatestBusinessDate(item.getLatestBusinessDate());
		setLatestNextBusinessDate(item.getLatestNextBusinessDate());
	}
	
	public OpStatus getStatus ()	{
		return status ;
	}

	public void setStatus (OpStatus status ) {
		this.status = status;
	}
	public String getLatestBusinessDate ()	{
		return latestBusinessDate ;
	}

	public void setLatestBusinessDate (String latestBusinessDate ) {
		this.latestBusinessDate = latestBusinessDate;
	}
	public String getLatestNextBusinessDate ()	{
		return latestNextBusinessDate ;
	}

	public void setLatestNextBusinessDate (String latestNextBusinessDate ) {
		this.latestNextBusinessDate = latestNextBusinessDate;
	}

}
