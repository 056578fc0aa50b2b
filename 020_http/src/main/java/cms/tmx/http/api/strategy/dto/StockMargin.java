/*
 * Groups a gateway id, a business account and a branch number with a list of Basket entries. The
 * three strings are null until set.
 */
package cms.tmx.http.api.strategy.dto;

import java.util.ArrayList;
import java.util.List;

public class StockMargin {
	private String gatewayId;
	private String bizAcct;
	private String branchNo;
	/**
	 * basket starts as an empty list, not null, so a fresh object can be filled with add. The
	 * setter stores the caller's list itself in place of it.
	 */
	private List<Basket> basket = new ArrayList<>();

	public String getGatewayId() {
		return gatewayId;
	}

	public void setGatewayId(String gatewayId) {
		this.gatewayId = gatewayId;
	}

	public String getBizAcct() {
		return bizAcct;
	}

	public void setBizAcct(String bizAcct) {
		this.bizAcct = bizAcct;
	}

	public String getBranchNo() {
		return branchNo;
	}

	public void setBranchNo(String branchNo) {
		this.branchNo = branchNo;
	}

	public List<Basket> getBasket() {
		return basket;
	}

	public void setBasket(List<Basket> basket) {
		this.basket = basket;
	}
}
