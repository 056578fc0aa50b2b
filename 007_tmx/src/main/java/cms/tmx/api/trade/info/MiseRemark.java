/*
 * A mutable holder of twenty-one values, each with a get/set pair, whose toString renders the
 * object as JSON through Gson.
 */
package cms.tmx.api.trade.info;

import com.google.gson.Gson;

public class MiseRemark {
	/**
	 * Every field uses a wrapper type, so an unset value stays null rather than 0 or false, and
	 * Gson leaves it out of toString output.
	 */
	private Integer side;
	private String type;
	private String code;
	private String market;
	private String name;
	private String investorId;
	private String investorSecId;
    private Integer sumMinute;
	private Double marketPercent;
    /**
     * From here on the snake_case names become JSON keys exactly as written, because Gson takes
     * keys from field names by default.
     */
    private String portfolio_name;
    private String evaluation_version;
    private String basket_id;
    private String basket_name;
    private String adj_type;
    private String adj_way;
    private Double adj_way_value;
    private Integer adj_scale;
    private String basketadj_scale_name;
    private String accnt_id;
    private Boolean control_boolean;
    private Double control_impact;

	/**
	 * Leaves every field null; Gson can fill an instance built this way by reflection when reading
	 * JSON.
	 */
	public MiseRemark() {
	}

	@Override
	public String toString() {
		// A new Gson is built on each call and writes only non-null fields, so an object with only
		// code set to "A1" and side set to 2 renders as {"side":2,"code":"A1"}.
		return new Gson().toJson(this);
	}

	public Integer getSide() {
		return side;
	}

	public void setSide(Integer side) {
		this.side = side;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInvestorId() {
		return investorId;
	}

	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}

	public String getInvestorSecId() {
		return investorSecId;
	}

	public void setInvestorSecId(String investorSecId) {
		this.investorSecId = investorSecId;
	}

	
	
	public Integer getSumMinute() {
		return sumMinute;
	}

	public void setSumMinute(Integer sumMinute) {
		this.sumMinute = sumMinute;
	}

	
	public Double getMarketPercent() {
		return marketPercent;
	}

	public void setMarketPercent(Double marketPercent) {
		this.marketPercent = marketPercent;
	}

	/**
	 * The getter keeps the field's underscore, so bean tools that derive property names from
	 * getters see portfolio_name rather than a camel-case name.
	 */
	public String getPortfolio_name() {
		return portfolio_name;
	}

	public void setPortfolio_name(String portfolio_name) {
		this.portfolio_name = portfolio_name;
	}

	public String getEvaluation_version() {
		return evaluation_version;
	}

	public void setEvaluation_version(String evaluation_version) {
		this.evaluation_version = evaluation_version;
	}

	public String getBasket_id() {
		return basket_id;
	}

	public void setBasket_id(String basket_id) {
		this.basket_id = basket_id;
	}

	public String getBasket_name() {
		return basket_name;
	}

	public void setBasket_name(String basket_name) {
		this.basket_name = basket_name;
	}

	public String getAdj_type() {
		return adj_type;
	}

	public void setAdj_type(String adj_type) {
		this.adj_type = adj_type;
	}

	public String getAdj_way() {
		return adj_way;
	}

	public void setAdj_way(String adj_way) {
		this.adj_way = adj_way;
	}
	
	public Double getAdj_way_value() {
		return adj_way_value;
	}

	public void setAdj_way_value(Double adj_way_value) {
		this.adj_way_value = adj_way_value;
	}

	

	public Integer getAdj_scale() {
		return adj_scale;
	}

	public void setAdj_scale(Integer adj_scale) {
		this.adj_scale = adj_scale;
	}

	public String getBasketadj_scale_name() {
		return basketadj_scale_name;
	}

	public void setBasketadj_scale_name(String basketadj_scale_name) {
		this.basketadj_scale_name = basketadj_scale_name;
	}

	public String getAccnt_id() {
		return accnt_id;
	}

	public void setAccnt_id(String accnt_id) {
		this.accnt_id = accnt_id;
	}

	/**
	 * Returns the Boolean wrapper, which is null until set, so a caller that unboxes it to boolean
	 * must test for null first.
	 */
	public Boolean getControl_boolean() {
		return control_boolean;
	}

	public void setControl_boolean(Boolean control_boolean) {
		this.control_boolean = control_boolean;
	}

	public Double getControl_impact() {
		return control_impact;
	}

	public void setControl_impact(Double control_impact) {
		this.control_impact = control_impact;
	}

}
