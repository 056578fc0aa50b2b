/*
 * Plain bean pairing buy and sell quantities and prices for one security id; it has no update
 * method, so callers fill every field through the setters.
 */
package cms.tmx.entity.trade;


public class FutureEntrust {
	/**
	 * Counts are ints and prices doubles, all 0 until set, with securityId null.
	 */
	private int countBuy;
	private int countSell;
	private double priceBuy;
	private double priceSell;
	private String securityId;

	public int getCountBuy() {
		return countBuy;
	}

	public void setCountBuy(int countBuy) {
		this.countBuy = countBuy;
	}

	public int getCountSell() {
		return countSell;
	}

	public void setCountSell(int countSell) {
		this.countSell = countSell;
	}

	public double getPriceBuy() {
		return priceBuy;
	}

	public void setPriceBuy(double priceBuy) {
		this.priceBuy = priceBuy;
	}

	public double getPriceSell() {
		return priceSell;
	}

	public void setPriceSell(double priceSell) {
		this.priceSell = priceSell;
	}

	public String getSecurityId() {
		return securityId;
	}

	public void setSecurityId(String securityId) {
		this.securityId = securityId;
	}
}
