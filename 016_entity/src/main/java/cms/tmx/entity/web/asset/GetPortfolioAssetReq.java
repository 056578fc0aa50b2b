/*
 * Request bean holding a date range, a list of portfolio ids, a post id and a type; the dates are
 * plain strings with no format or order check.
 */
package cms.tmx.entity.web.asset;

import java.util.ArrayList;
import java.util.List;

public class GetPortfolioAssetReq {
	private String beginDate;
	private String endDate;
	/**
	 * Starts as an empty list so callers can add ids straight away; setPortfolioId replaces the
	 * reference and can set it to null.
	 */
	private List<String> portfolioId = new ArrayList<>();
	private String postId;
	private String type;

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

	public List<String> getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(List<String> portfolioId) {
		this.portfolioId = portfolioId;
	}

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
