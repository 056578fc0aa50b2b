/*
 * Mutable holder for trading-time settings: a list of Segments, begin and end times as ints, and a
 * boolean flag, each exposed through a plain getter and setter with no checks.
 */
package cms.tmx.http.futures.dto;

import java.util.ArrayList;
import java.util.List;

public class TradeTimeSetting {
	/**
	 * Starts as an empty list so a fresh instance has no null segments; setSegments keeps the
	 * passed list reference as it is.
	 */
	List<Segments> segments = new ArrayList<>();
	int tradeBeginTime;
	int tradeEndTime;
	boolean isCandlePassive;
	
	public List<Segments> getSegments() {
		return segments;
	}
	public void setSegments(List<Segments> segments) {
		this.segments = segments;
	}
	
	public int getTradeBeginTime() {
		return tradeBeginTime;
	}
	public void setTradeBeginTime(int tradeBeginTime) {
		this.tradeBeginTime = tradeBeginTime;
	}
	public int getTradeEndTime() {
		return tradeEndTime;
	}
	public void setTradeEndTime(int tradeEndTime) {
		this.tradeEndTime = tradeEndTime;
	}
	public boolean isCandlePassive() {
		return isCandlePassive;
	}
	public void setCandlePassive(boolean isCandlePassive) {
		this.isCandlePassive = isCandlePassive;
	}
	
	
}
