/*
 * Latest-price block of a MarketDataSnapshot: rise, fall, average, open, close, high, low, last
 * and settlement prices, plus the previous settlement price, volume and turnover. Every field is a
 * primitive, so a value missing from the source reads as zero and looks the same as a real zero.
 */
package cms.tmx.http.api.marketdata.dto;

public class PriceUnit {
    /**
     * These fields are package-private, so code in the same package can read or write them without
     * the getters and setters.
     */
    double risePx;  // 涨幅
    double fallPx;  // 跌幅
    double avgPx;   // 均价
    double openPx;  // 开盘价
    double closePx; // 收盘价
    double highestPx; // 最高成交价
    double lowestPx;  // 最低成交价
    double lastPx; //最新成交价
    double settlementPx; //结算价
    /**
     * The only private field here; it is reached only through its getter and setter.
     */
    private double prevSettlementPx; // 昨结算价
    
    /**
     * Volume is a whole count held as a long, while turnover is a double, so it can carry
     * fractional amounts.
     */
    long volume; //成交量
    double turnOver; //成交金额
    
	public double getSettlementPx() {
		return settlementPx;
	}
	public void setSettlementPx(double settlementPx) {
		this.settlementPx = settlementPx;
	}
	public long getVolume() {
		return volume;
	}
	public void setVolume(long volume) {
		this.volume = volume;
	}
	public double getTurnOver() {
		return turnOver;
	}
	public void setTurnOver(double turnOver) {
		this.turnOver = turnOver;
	}
	public double getRisePx() {
		return risePx;
	}
	public double getFallPx() {
		return fallPx;
	}
	public double getAvgPx() {
		return avgPx;
	}
	public double getOpenPx() {
		return openPx;
	}
	public double getClosePx() {
		return closePx;
	}
	public double getHighestPx() {
		return highestPx;
	}
	public double getLowestPx() {
		return lowestPx;
	}
	public double getLastPx() {
		return lastPx;
	}
	public void setRisePx(double risePx) {
		this.risePx = risePx;
	}
	public void setFallPx(double fallPx) {
		this.fallPx = fallPx;
	}
	public void setAvgPx(double avgPx) {
		this.avgPx = avgPx;
	}
	public void setOpenPx(double openPx) {
		this.openPx = openPx;
	}
	public void setClosePx(double closePx) {
		this.closePx = closePx;
	}
	public void setHighestPx(double highestPx) {
		this.highestPx = highestPx;
	}
	public void setLowestPx(double lowestPx) {
		this.lowestPx = lowestPx;
	}
	public void setLastPx(double lastPx) {
		this.lastPx = lastPx;
	}
	public double getPrevSettlementPx() {
		return prevSettlementPx;
	}
	public void setPrevSettlementPx(double prevSettlementPx) {
		this.prevSettlementPx = prevSettlementPx;
	}
    
    
}
