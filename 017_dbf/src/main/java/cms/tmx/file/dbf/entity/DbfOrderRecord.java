/*
 * Mutable holder for one order row: an int operation code plus twelve text fields, read and
 * written only through plain getters and setters, with toString giving a one-line dump of every
 * field. Nothing validates or converts the values, so a setter accepts null or any text.
 */
package cms.tmx.file.dbf.entity;

/**
 * Every String field starts as the empty string, so a freshly built record reads and prints
 * without nulls; funcCode starts at 0.
 */
public class DbfOrderRecord {
	/**
	 * 操作码
	 */
	private int funcCode;
	
	/**
	 * 资金帐号
	 */
	private String fundAcc ="";
	
	/**
	 * 证券账号
	 */
	private String secAcc="";
	
	/**
	 * 证券代码
	 */
	private String security="";
	
	/**
	 * 证券类型
	 */
	private String secType="";
	
	/**
	 * 市场
	 */
	private String market="";
	
	/**
	 * 交易方向
	 */
	private String side="";
	
	/**
	 * 委托价格
	 */
	private String price="";
	
	/**
	 * 委托数量
	 */
	private String count="";
	
	/**
	 * 客户批号
	 */
	private String clListId="";
	
	/**
	 * 用户委托流水号
	 */
	private String clOrdId="";

	/**
	 * 投资组合号
	 */
	private String portfolio="";
	
	/**
	 * 系统委托流水号
	 */
	private String sysOrdId="";
	
	/**
	 * Returns 0 when setFuncCode was never called, since that field has no initializer.
	 */
	public int getFuncCode() {
		return funcCode;
	}

	public void setFuncCode(int funcCode) {
		this.funcCode = funcCode;
	}

	public String getFundAcc() {
		return fundAcc;
	}

	public void setFundAcc(String fundAcc) {
		this.fundAcc = fundAcc;
	}

	public String getSecAcc() {
		return secAcc;
	}

	public void setSecAcc(String secAcc) {
		this.secAcc = secAcc;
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

	public String getSide() {
		return side;
	}

	public void setSide(String side) {
		this.side = side;
	}

	public String getPrice() {
		return price;
	}

	/**
	 * Price is kept as text exactly as given, with no parsing or range check; setCount below
	 * treats the quantity the same way.
	 */
	public void setPrice(String price) {
		this.price = price;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getClListId() {
		return clListId;
	}

	public void setClListId(String clListId) {
		this.clListId = clListId;
	}

	public String getClOrdId() {
		return clOrdId;
	}

	public void setClOrdId(String clOrdId) {
		this.clOrdId = clOrdId;
	}

	public String getPortfolio() {
		return portfolio;
	}

	public void setPortfolio(String portfolio) {
		this.portfolio = portfolio;
	}

	public String getSysOrdId() {
		return sysOrdId;
	}

	public void setSysOrdId(String sysOrdId) {
		this.sysOrdId = sysOrdId;
	}

	public String getSecType() {
		return secType;
	}

	public void setSecType(String secType) {
		this.secType = secType;
	}

	@Override
	public String toString() {
		// Builds the text in field declaration order under the label DbfOrder, e.g. funcCode 1
		// with all else unset gives "DbfOrder [funcCode=1, fundAcc=, secAcc=, ...]"; a field set
		// to null appends the text null through StringBuilder.
		return new StringBuilder("DbfOrder [funcCode=").append(funcCode).append(", fundAcc=").append(fundAcc)
				.append(", secAcc=").append(secAcc).append(", security=").append(security).append(", secType=")
				.append(secType).append(", market=").append(market).append(", side=").append(side).append(", price=")
				.append(price).append(", count=").append(count).append(", clListId=").append(clListId)
				.append(", clOrdId=").append(clOrdId).append(", portfolio=").append(portfolio).append(", sysOrdId=")
				.append(sysOrdId).append("]").toString();
	}

}
