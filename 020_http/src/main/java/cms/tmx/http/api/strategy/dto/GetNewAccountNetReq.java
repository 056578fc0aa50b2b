/*
 * Request for account net values over a date range, with a type, a post id and lists of account
 * and portfolio ids; dates are plain strings passed through unparsed.
 */
package cms.tmx.http.api.strategy.dto;

import java.util.ArrayList;
import java.util.List;

public class GetNewAccountNetReq {
	private String beginDate;
	private String endDate;
	private String type;
	private String postId;
	/**
	 * Starts as an empty list so callers can add ids directly, while portfolioId starts null;
	 * setAccntId replaces the list, dropping earlier additions.
	 */
	private List<String> accntId = new ArrayList<>();
	private List<String> portfolioId;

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public List<String> getAccntId() {
		return accntId;
	}

	public void setAccntId(List<String> accntId) {
		this.accntId = accntId;
	}

	public List<String> getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(List<String> portfolioId) {
		this.portfolioId = portfolioId;
	}
}
