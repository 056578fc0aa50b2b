/*
 * Plain holder for a stock's reference data: industry, earnings per share for the previous and
 * current year, issue price, issuer, listing flag, and listing and delisting dates. update
 * overwrites every field from another instance.
 */
package cms.tmx.http.data;

/**
 * The double fields start at 0.0 and the String fields start at null. A value of zero therefore
 * cannot be told apart from a value that was never set.
 */
public class StockParams {

	// 所属行业
	private String industryClassification;
	// 上年每股收益
	private double previousYearProfitPerShare;
	// 本年每股收益
	private double currentYearProfitPerShare;
	// 发行价格
	private double issuePrice;
	// 发行人
	private String issuer;
	// 市场类型标示
	private String listFlag;
	// 上市日期
	private String listDate;
	// 退市日期
	private String delistDate;

	/**
	 * item must be non-null. Every one of the eight fields is overwritten, including with null or
	 * 0.0, so this replaces the whole record rather than merging into it.
	 */
	public void update(StockParams item) {
		setIndustryClassification(item.getIndustryClassification());
		setPreviousYearProfitPerShare(item.getPreviousYearProfitPerShare());
		setCurrentYearProfitPerShare(item.getCurrentYearProfitPerShare());
		setIssuePrice(item.getIssuePrice());
		setIssuer(item.getIssuer());
		setListFlag(item.getListFlag());
		setListDate(item.getListDate());
		setDelistDate(item.getDelistDate());

	}

	public String getIndustryClassification() {
		return industryClassification;
	}

	public void setIndustryClassification(String industryClassification) {
		this.industryClassification = industryClassification;
	}

	public double getPreviousYearProfitPerShare() {
		return previousYearProfitPerShare;
	}

	public void setPreviousYearProfitPerShare(double previousYearProfitPerShare) {
		this.previousYearProfitPerShare = previousYearProfitPerShare;
	}

	public double getCurrentYearProfitPerShare() {
		return currentYearProfitPerShare;
	}

	public void setCurrentYearProfitPerShare(double currentYearProfitPerShare) {
		this.currentYearProfitPerShare = currentYearProfitPerShare;
	}

	public double getIssuePrice() {
		return issuePrice;
	}

	public void setIssuePrice(double issuePrice) {
		this.issuePrice = issuePrice;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getListFlag() {
		return listFlag;
	}

	public void setListFlag(String listFlag) {
		this.listFlag = listFlag;
	}

	/**
	 * Dates are kept as plain strings. Nothing here parses or checks them, so any comparison or
	 * date arithmetic must parse them first.
	 */
	public String getListDate() {
		return listDate;
	}

	public void setListDate(String listDate) {
		this.listDate = listDate;
	}

	public String getDelistDate() {
		return delistDate;
	}

	public void setDelistDate(String delistDate) {
		this.delistDate = delistDate;
	}

}
