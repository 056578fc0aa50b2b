/*
 * Plain bean of parameters for an arbitrage algorithm order, with no logic of its own. Getter and
 * setter names keep the fields' snake_case, so JavaBeans property names are max_order_amount,
 * trade_period and so on, not camelCase. Numbers default to 0 and strings to null until set, and
 * trade_period is the only field with a non-null default.
 */
package cms.tmx.entity.futures.arbitrage;

import java.util.ArrayList;
import java.util.List;

public class AlgoParams {
	/**
	 * The order-amount bounds are doubles, and no check here keeps min_order_amount at or below
	 * max_order_amount.
	 */
	private double max_order_amount;
	private double min_order_amount;
	private String bs;
	private String code;
	private String name;
	private double price;
	/**
	 * Quantity is an int while price and min_quotation_unit are doubles.
	 */
	private int quantity;
	/**
	 * Starts as an empty list, so getTrade_period never returns null unless setTrade_period is
	 * given null.
	 */
	private List<List<Integer>> trade_period = new ArrayList<>();
	private String leg_cxl_flag;
	private double min_quotation_unit;
	private String pattern;
	private String price_formula;

	public double getMax_order_amount() {
		return max_order_amount;
	}

	public void setMax_order_amount(double max_order_amount) {
		this.max_order_amount = max_order_amount;
	}

	public double getMin_order_amount() {
		return min_order_amount;
	}

	public void setMin_order_amount(double min_order_amount) {
		this.min_order_amount = min_order_amount;
	}

	public String getBs() {
		return bs;
	}

	public void setBs(String bs) {
		this.bs = bs;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	/**
	 * Returns the stored list itself, so a caller that adds a period changes this object.
	 */
	public List<List<Integer>> getTrade_period() {
		return trade_period;
	}

	/**
	 * Stores the caller's list without copying, so later changes to that list show up here.
	 */
	public void setTrade_period(List<List<Integer>> trade_period) {
		this.trade_period = trade_period;
	}

	public String getLeg_cxl_flag() {
		return leg_cxl_flag;
	}

	public void setLeg_cxl_flag(String leg_cxl_flag) {
		this.leg_cxl_flag = leg_cxl_flag;
	}

	public double getMin_quotation_unit() {
		return min_quotation_unit;
	}

	public void setMin_quotation_unit(double min_quotation_unit) {
		this.min_quotation_unit = min_quotation_unit;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getPrice_formula() {
		return price_formula;
	}

	public void setPrice_formula(String price_formula) {
		this.price_formula = price_formula;
	}
}
