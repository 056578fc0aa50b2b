/*
 * Plain mutable holder for one basket line: market, security and its symbol and type, securities
 * account, an integer quantity, side and trade type as strings, plus two reserved text slots. It
 * has no logic; strings start null and qty 0 until set, and getters return exactly what was
 * stored.
 */
package cms.tmx.http.api.strategy.dto;

public class Basket {
	private String market;
	private String security;
	private String secAccntId;
	/**
	 * Quantity is an int here, unlike the double quantities in the order types, so a fractional
	 * amount cannot be held.
	 */
	private int qty;
	private String side;
	private String tradeType;
	/**
	 * Two reserved slots given no meaning by this class; they are carried as set.
	 */
	private String reserved1;
	private String reserved2;
	private String symbol;
	private String secType;

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public String getSecAccntId() {
		return secAccntId;
	}

	public void setSecAccntId(String secAccntId) {
		this.secAccntId = secAccntId;
	}

	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

	public String getSide() {
		return side;
	}

	public void setSide(String side) {
		this.side = side;
	}

	public String getTradeType() {
		return tradeType;
	}

	public void setTradeType(String tradeType) {
		this.tradeType = tradeType;
	}

	public String getReserved1() {
		return reserved1;
	}

	public void setReserved1(String reserved1) {
		this.reserved1 = reserved1;
	}

	public String getReserved2() {
		return reserved2;
	}

	public void setReserved2(String reserved2) {
		this.reserved2 = reserved2;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getSecType() {
		return secType;
	}

	public void setSecType(String secType) {
		this.secType = secType;
	}
}
