/*
 * Order parameters for an Xt trade, held as plain ints, doubles and strings with no checks or
 * derived values.
 */
package cms.tmx.http.xt;

public class XtTradeDetail {
	private int orderQty;
	private double price;
	private String platformId;
	/**
	 * Order type, max price levels and tif are int codes that are 0 when never set, so a caller
	 * sets each one it needs instead of relying on a named default.
	 */
	private int orderType;
	private int maxPriceLevels;
	private int tif;
	/**
	 * stopPx and orderAmount stay 0.0 until set; nothing here ties them to the order type.
	 */
	private double stopPx;
	private double orderAmount;
	private String attachment;

	public int getOrderQty() {
		return orderQty;
	}

	public void setOrderQty(int orderQty) {
		this.orderQty = orderQty;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getPlatformId() {
		return platformId;
	}

	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}

	public int getOrderType() {
		return orderType;
	}

	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}

	public int getMaxPriceLevels() {
		return maxPriceLevels;
	}

	public void setMaxPriceLevels(int maxPriceLevels) {
		this.maxPriceLevels = maxPriceLevels;
	}

	public int getTif() {
		return tif;
	}

	public void setTif(int tif) {
		this.tif = tif;
	}

	public double getStopPx() {
		return stopPx;
	}

	public void setStopPx(double stopPx) {
		this.stopPx = stopPx;
	}

	public double getOrderAmount() {
		return orderAmount;
	}

	public void setOrderAmount(double orderAmount) {
		this.orderAmount = orderAmount;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}
}
