package cms.tmx.fund.models;

/**
 * Plain holder for ETF entrust confirmation values. Every field is boxed, so an unset value reads
 * as null, and unboxing it to a primitive throws NullPointerException.
 */
public class EtfEntrustConfirmParam {
	private String accnt;
	private String secAccnt;
	private String txtcode;
	private String lbName;
	private String market;
	private Integer side;
	/**
	 * Prices and counts are both held as Double; the counts are not integers.
	 */
	private Double buyPrice;
	private Double sellPrice;
	private Double buyCount;
	private Double sellCount;

	/**
	 * @return the accnt
	 */
	public String getAccnt() {
		return accnt;
	}

	/**
	 * @param accnt the accnt to set
	 */
	public void setAccnt(String accnt) {
		this.accnt = accnt;
	}

	/**
	 * @return the secAccnt
	 */
	public String getSecAccnt() {
		return secAccnt;
	}

	/**
	 * @param secAccnt the secAccnt to set
	 */
	public void setSecAccnt(String secAccnt) {
		this.secAccnt = secAccnt;
	}

	/**
	 * @return the txtcode
	 */
	public String getTxtcode() {
		return txtcode;
	}

	/**
	 * @param txtcode the txtcode to set
	 */
	public void setTxtcode(String txtcode) {
		this.txtcode = txtcode;
	}

	/**
	 * @return the lbName
	 */
	public String getLbName() {
		return lbName;
	}

	/**
	 * @param lbName the lbName to set
	 */
	public void setLbName(String lbName) {
		this.lbName = lbName;
	}

	/**
	 * @return the side
	 */
	public Integer getSide() {
		return side;
	}

	/**
	 * @param side the side to set
	 */
	public void setSide(Integer side) {
		this.side = side;
	}

	/**
	 * @return the buyPrice
	 */
	public Double getBuyPrice() {
		return buyPrice;
	}

	/**
	 * @param buyPrice the buyPrice to set
	 */
	public void setBuyPrice(Double buyPrice) {
		this.buyPrice = buyPrice;
	}

	/**
	 * @return the sellPrice
	 */
	public Double getSellPrice() {
		return sellPrice;
	}

	/**
	 * @param sellPrice the sellPrice to set
	 */
	public void setSellPrice(Double sellPrice) {
		this.sellPrice = sellPrice;
	}

	/**
	 * @return the buyCount
	 */
	public Double getBuyCount() {
		return buyCount;
	}

	/**
	 * @param buyCount the buyCount to set
	 */
	public void setBuyCount(Double buyCount) {
		this.buyCount = buyCount;
	}

	/**
	 * @return the sellCount
	 */
	public Double getSellCount() {
		return sellCount;
	}

	/**
	 * @param sellCount the sellCount to set
	 */
	public void setSellCount(Double sellCount) {
		this.sellCount = sellCount;
	}

	/**
	 * @return the market
	 */
	public String getMarket() {
		return market;
	}

	/**
	 * @param market the market to set
	 */
	public void setMarket(String market) {
		this.market = market;
	}
}
