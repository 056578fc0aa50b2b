/*
 * One line of a basket of securities: the market, security and securities account, the ordered
 * quantity, the side and trade type, plus execution figures. The ordered qty is an int while the
 * traded, output and amount figures are doubles, so fills can be fractional but the order size
 * cannot. All fields stay zero or null until set.
 */
package cms.tmx.http.api.strategy.dto;

public class BasketInfo {
	String market;
	String security;
	String secAccntId;
	int qty;
	String side;
	String tradeType;
	/**
	 * The two reserved strings are carried through without any meaning given in this class.
	 */
	String reserved1;
	String reserved2;
	double tradeQty;
	double exeTag;
	double tradeAmt;
	/**
	 * tradeAvgPx is stored, not derived, so it can drift from tradeAmt over tradeQty if they are
	 * set separately; for example, an amount of 1000 over a qty of 100 implies 10.
	 */
	double tradeAvgPx;
	double outQty;
	
	/**
	 * secType is private, while the other fields are package-private, so classes in this package
	 * can write those directly.
	 */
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
	public double getTradeQty() {
		return tradeQty;
	}
	public void setTradeQty(double tradeQty) {
		this.tradeQty = tradeQty;
	}
	public double getExeTag() {
		return exeTag;
	}
	public void setExeTag(double exeTag) {
		this.exeTag = exeTag;
	}
	public double getTradeAmt() {
		return tradeAmt;
	}
	public void setTradeAmt(double tradeAmt) {
		this.tradeAmt = tradeAmt;
	}
	public double getTradeAvgPx() {
		return tradeAvgPx;
	}
	public void setTradeAvgPx(double tradeAvgPx) {
		this.tradeAvgPx = tradeAvgPx;
	}
	public double getOutQty() {
		return outQty;
	}
	public void setOutQty(double outQty) {
		this.outQty = outQty;
	}
	public String getSecType() {
		return secType;
	}
	public void setSecType(String secType) {
		this.secType = secType;
	}
}
