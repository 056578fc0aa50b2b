/*
 * Holds one request row as text. FileHander.readOrders fills it and TradeApi.batchEntrust receives
 * it. Every field starts as "", so an unset value is never null, and nothing is parsed or checked
 * here: price and quantity stay strings.
 */
package cms.tmx.file.dbf.entity;

/**
 * One row of the request file order.dbf (columns in FileInfo): type is "order" or "cancel"; every
 * value is kept as the text of its column, "" when the column is blank.
 */
public class DbfOrder {
	/** type: order 下单, cancel 撤单 */
	private String type = "";
	/** invest_id: 资金账号 */
	private String investId = "";
	/** order_no: 系统委托号(撤单用) */
	private String sysOrdId = "";
	/** symbol: 证券代码 */
	private String security = "";
	/** market: XSHG / XSHE */
	private String market = "";
	/**
	 * price column: the order price, kept as its text.
	 */
	private String price = "";
	/** bs: 买卖方向 */
	private String side = "";
	/**
	 * quantity column: the order quantity, kept as its text.
	 */
	private String quantity = "";
	/** stock_hold: 股东代码 */
	private String investorSecId = "";
	/** client_id: 用户委托流水号 */
	private String clOrdId = "";

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getInvestId() {
		return investId;
	}

	public void setInvestId(String investId) {
		this.investId = investId;
	}

	public String getSysOrdId() {
		return sysOrdId;
	}

	public void setSysOrdId(String sysOrdId) {
		this.sysOrdId = sysOrdId;
	}

	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getSide() {
		return side;
	}

	public void setSide(String side) {
		this.side = side;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getInvestorSecId() {
		return investorSecId;
	}

	public void setInvestorSecId(String investorSecId) {
		this.investorSecId = investorSecId;
	}

	public String getClOrdId() {
		return clOrdId;
	}

	public void setClOrdId(String clOrdId) {
		this.clOrdId = clOrdId;
	}
}
