/*
 * Describes one order as a bean: client order id, market, application id, securities account,
 * security id and type, quantity, price, and the OrdType and Side enums from the strategy dto
 * package. Every field starts null or zero until its setter runs.
 */
package cms.tmx.http.api.trade.dto;

import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;

public class Trade {
	private String clOrdId;
	private String market;
	private String applId;
	private String secAccntId;
	/**
	 * orderQty is an int here while NewOrdersSingle uses a long, so a quantity above
	 * Integer.MAX_VALUE (2147483647) can't be held. Copying a quantity from one to the other needs
	 * a range check.
	 */
	private int orderQty;
	private String securityType;
	/**
	 * ordType and side hold enum constants rather than raw code strings, and they stay null until
	 * set.
	 */
	private OrdType ordType;
	private double price;
	private String securityId;
	private Side side;

	public String getClOrdId() {
		return clOrdId;
	}

	public void setClOrdId(String clOrdId) {
		this.clOrdId = clOrdId;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getApplId() {
		return applId;
	}

	public void setApplId(String applId) {
		this.applId = applId;
	}

	public String getSecAccntId() {
		return secAccntId;
	}

	public void setSecAccntId(String secAccntId) {
		this.secAccntId = secAccntId;
	}

	public int getOrderQty() {
		return orderQty;
	}

	public void setOrderQty(int orderQty) {
		this.orderQty = orderQty;
	}

	public String getSecurityType() {
		return securityType;
	}

	public void setSecurityType(String securityType) {
		this.securityType = securityType;
	}

	public OrdType getOrdType() {
		return ordType;
	}

	public void setOrdType(OrdType ordType) {
		this.ordType = ordType;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getSecurityId() {
		return securityId;
	}

	public void setSecurityId(String securityId) {
		this.securityId = securityId;
	}

	public Side getSide() {
		return side;
	}

	public void setSide(Side side) {
		this.side = side;
	}
}
