/*
 * Holds the futures side of an arbitrage order: gateway id and data, branch number, user id,
 * target volume, business account and a basket list.
 */
package cms.tmx.entity.futures.arbitrage;

import java.util.ArrayList;
import java.util.List;

public class Futures {
	/**
	 * Each String field starts as an empty string rather than null, so a freshly built instance
	 * has no null text.
	 */
	String gateway_id = new String("");
	String gateway_data = new String("");
	String branch_no = new String("");
	String user_id = new String("");
	/**
	 * The one field left null at construction; being a boxed Integer, it stays null until
	 * setTarget_vol is called.
	 */
	Integer target_vol;
	String biz_acct = new String("");
	
	/**
	 * Entries are untyped Objects. The list starts empty, and getBasket returns the live list, so
	 * callers can add entries in place.
	 */
	List<Object> basket = new ArrayList<Object>();

	public String getGateway_id() {
		return gateway_id;
	}

	public void setGateway_id(String gateway_id) {
		this.gateway_id = gateway_id;
	}

	public String getGateway_data() {
		return gateway_data;
	}

	public void setGateway_data(String gateway_data) {
		this.gateway_data = gateway_data;
	}

	public String getBranch_no() {
		return branch_no;
	}

	public void setBranch_no(String branch_no) {
		this.branch_no = branch_no;
	}

	public List<Object> getBasket() {
		return basket;
	}

	public void setBasket(List<Object> basket) {
		this.basket = basket;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public Integer getTarget_vol() {
		return target_vol;
	}

	public void setTarget_vol(Integer target_vol) {
		this.target_vol = target_vol;
	}

	public String getBiz_acct() {
		return biz_acct;
	}

	public void setBiz_acct(String biz_acct) {
		this.biz_acct = biz_acct;
	}
	
	
}
