/*
 * Holds a low and a high limit price plus a trading reference price, and update copies all three
 * from another PriceLimits so an existing instance can be refreshed in place.
 */
package cms.tmx.http.data;

public class PriceLimits{
	private double lowLimitPx;
	private double highLimitPx;
	private double tradingRefPx;

	/**
	 * A null item throws NullPointerException; the values are primitives, so no state is shared
	 * afterwards.
	 */
	public void update(PriceLimits item) {
		setLowLimitPx(item.getLowLimitPx());
		setHighLimitPx(item.getHighLimitPx());
		setTradingRefPx(item.getTradingRefPx());
	}

	public double getLowLimitPx() {
		return lowLimitPx;
	}

	public void setLowLimitPx(double lowLimitPx) {
		this.lowLimitPx = lowLimitPx;
	}

	public double getHighLimitPx() {
		return highLimitPx;
	}

	public void setHighLimitPx(double highLimitPx) {
		this.highLimitPx = highLimitPx;
	}

	public double getTradingRefPx() {
		return tradingRefPx;
	}

	public void setTradingRefPx(double tradingRefPx) {
		this.tradingRefPx = tradingRefPx;
	}
}
