/*
 * Trade statistics holder for trade count, traded and bid/ask volumes, turnover, bid/ask average
 * prices, settlement prices and open interest, all held as integer types. Each field starts at a
 * distinct nonzero initial value, not zero. A new instance, or one decoded with fields missing,
 * reports those initial values until a setter overwrites them.
 */
package cms.tmx.http.api.marketdata.dto;

public class TradeUnit {
    /**
     * numOfTrade is an int while the rest are long, so it tops out at 2147483647, not at the long
     * maximum.
     */
    int numOfTrade = 1;
    long volumeOfTrade = 2;
    /**
     * Turnover and the price fields are longs, so they hold no fractional part, unlike the double
     * prices in PriceUnit.
     */
    long turnover = 3;
    long volumeOfBid = 4;
    long volumeOfAsk = 5;
    long avgPriceOfBid = 6;
    long avgPriceOfAsk = 7;
    /**
     * The long counterpart of PriceUnit.prevSettlementPx, which is a double.
     */
    long preSettlementPrice = 8;     //昨结算价
    long settlementPrice = 9;
    /**
     * These open interest fields are package-private, like the rest here, so same-package code can
     * bypass the setters.
     */
    long preOpenInterest = 10;
    long openInterest = 11;
    
    
	public int getNumOfTrade() {
		return numOfTrade;
	}
	public void setNumOfTrade(int numOfTrade) {
		this.numOfTrade = numOfTrade;
	}
	public long getVolumeOfTrade() {
		return volumeOfTrade;
	}
	public void setVolumeOfTrade(long volumeOfTrade) {
		this.volumeOfTrade = volumeOfTrade;
	}
	public long getTurnover() {
		return turnover;
	}
	public void setTurnover(long turnover) {
		this.turnover = turnover;
	}
	public long getVolumeOfBid() {
		return volumeOfBid;
	}
	public void setVolumeOfBid(long volumeOfBid) {
		this.volumeOfBid = volumeOfBid;
	}
	public long getVolumeOfAsk() {
		return volumeOfAsk;
	}
	public void setVolumeOfAsk(long volumeOfAsk) {
		this.volumeOfAsk = volumeOfAsk;
	}
	public long getAvgPriceOfBid() {
		return avgPriceOfBid;
	}
	public void setAvgPriceOfBid(long avgPriceOfBid) {
		this.avgPriceOfBid = avgPriceOfBid;
	}
	public long getAvgPriceOfAsk() {
		return avgPriceOfAsk;
	}
	public void setAvgPriceOfAsk(long avgPriceOfAsk) {
		this.avgPriceOfAsk = avgPriceOfAsk;
	}
	public long getPreSettlementPrice() {
		return preSettlementPrice;
	}
	public void setPreSettlementPrice(long preSettlementPrice) {
		this.preSettlementPrice = preSettlementPrice;
	}
	public long getSettlementPrice() {
		return settlementPrice;
	}
	public void setSettlementPrice(long settlementPrice) {
		this.settlementPrice = settlementPrice;
	}
	public long getPreOpenInterest() {
		return preOpenInterest;
	}
	public void setPreOpenInterest(long preOpenInterest) {
		this.preOpenInterest = preOpenInterest;
	}
	public long getOpenInterest() {
		return openInterest;
	}
	public void setOpenInterest(long openInterest) {
		this.openInterest = openInterest;
	}
    
    
}
