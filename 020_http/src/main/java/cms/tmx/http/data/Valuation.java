/*
 * Holds one fund valuation record: trading date, fund identity, type and market, net value, fund
 * size and parent fund size, and who created or last changed the record and when. update
 * overwrites every field from another instance.
 */
package cms.tmx.http.data;

public class Valuation {
	/**
	 * Dates and timestamps are kept as strings, so no parsing or checking happens in this class.
	 */
	private String tradingDate;
	private String securityId;
	private String securityName;
	private String fundType;
	private String market;
	/**
	 * The three double fields start at 0.0, and the String fields start at null.
	 */
	private double netValue;
	private double fundSize;
	private String creator;
	private String createTime;
	private String updator;
	private String updateTime;
	/**
	 * Copied like every other field, but nothing here uses it as a key or checks it for
	 * uniqueness.
	 */
	private String evaluationId;
	private double parentFundSize;
	private String mark;

	/**
	 * item must be non-null. All fourteen fields are overwritten, including evaluationId and the
	 * audit fields. The target takes on the source's identity as well as its values.
	 */
	public void update(Valuation item) {
		setTradingDate(item.getTradingDate());
		setSecurityId(item.getSecurityId());
		setSecurityName(item.getSecurityName());
		setFundType(item.getFundType());
		setMarket(item.getMarket());
		setNetValue(item.getNetValue());
		setFundSize(item.getFundSize());
		setCreator(item.getCreator());
		setCreateTime(item.getCreateTime());
		setUpdator(item.getUpdator());
		setUpdateTime(item.getUpdateTime());
		setEvaluationId(item.getEvaluationId());
		setParentFundSize(item.getParentFundSize());
		setMark(item.getMark());
	}

	public String getTradingDate() {
		return tradingDate;
	}

	public void setTradingDate(String tradingDate) {
		this.tradingDate = tradingDate;
	}

	public String getSecurityId() {
		return securityId;
	}

	public void setSecurityId(String securityId) {
		this.securityId = securityId;
	}

	public String getSecurityName() {
		return securityName;
	}

	public void setSecurityName(String securityName) {
		this.securityName = securityName;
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

	public double getNetValue() {
		return netValue;
	}

	public void setNetValue(double netValue) {
		this.netValue = netValue;
	}

	public double getFundSize() {
		return fundSize;
	}

	public void setFundSize(double fundSize) {
		this.fundSize = fundSize;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getUpdator() {
		return updator;
	}

	public void setUpdator(String updator) {
		this.updator = updator;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getEvaluationId() {
		return evaluationId;
	}

	public void setEvaluationId(String evaluationId) {
		this.evaluationId = evaluationId;
	}

	public double getParentFundSize() {
		return parentFundSize;
	}

	public void setParentFundSize(double parentFundSize) {
		this.parentFundSize = parentFundSize;
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

}
