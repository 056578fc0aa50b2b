/*
 * Holds one entry of the saved arbitrage market list as read-only values. The one-argument
 * constructor makes a basket-only entry whose other strings stay null and whose index is 0; the
 * full constructor sets a contract's basket, code, ids, name, market, security type and index.
 * Only getters follow, so an entry cannot change after it is built.
 */
package futures.arbitrage.views;

/**
 * One entry of the saved arbitrage market list: a basket name alone, or a contract with its
 * basket, ref fields and index (written and read as JSON by FutureArbitrageMarketPart).
 */
public class Market {

	private String basket;
	private String code;
	private String conId;
	private String name;
	private String market;
	private String secType;
	private int index;

	public Market(String basket) {
		this.basket = basket;
	}

	public Market(String basket, String code, String conId, String name, String market, String secType, int index) {
		this.basket = basket;
		this.code = code;
		this.conId = conId;
		this.name = name;
		this.market = market;
		this.secType = secType;
		this.index = index;
	}

	public String getBasket() {
		return basket;
	}

	public String getCode() {
		return code;
	}

	public String getConId() {
		return conId;
	}

	public String getName() {
		return name;
	}

	public String getMarket() {
		return market;
	}

	public String getSecType() {
		return secType;
	}

	public int getIndex() {
		return index;
	}
}
