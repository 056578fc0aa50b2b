/*
 * Request body for the GetValuation call. Before posting, EvaluationServiceApi.getValuation
 * overwrites opUser and page, so the caller only needs to fill in the filters.
 */
package cms.tmx.http.valuation.dto;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;

import java.util.ArrayList;
import java.util.List;

public class GetValuationReq {

    private OpUser opUser;
    private Page page;
    /**
     * Starts as an empty list, so a request with no ids is sent with an empty array, because gson
     * skips fields that are null.
     */
    private List<String> securityId = new ArrayList<>();
    private String fundType;  // fund type
    private String market;    // market name
    private String beginDate; // beginning date
    private String endDate;   // ending date

    /**
     * Copies each field from item by reference, so both objects then share the same securityId
     * list. item must not be null.
     */
    public void update(GetValuationReq item) {
    	this.setOpUser(item.getOpUser());
    	this.setPage(item.getPage());
    	this.setSecurityId(item.getSecurityId());
    	this.setFundType(item.getFundType());
    	this.setMarket(item.getMarket());
    	this.setBeginDate(item.getBeginDate());
    	this.setEndDate(item.getEndDate());
    }
    
    public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public List<String> getSecurityId() {
		return securityId;
	}

	public void setSecurityId(List<String> securityId) {
		this.securityId = securityId;
	}

	public String getFundType() {
		return fundType;
	}

	public void setFundType(String fundType) {
		this.fundType = fundType;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	
}
