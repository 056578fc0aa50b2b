/*
 * Groups a trade type, one PosDelta for the change, and a list of Positions. The list starts
 * empty, and getPosition returns the held list itself rather than a copy.
 */
package cms.tmx.http.api.strategy.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * pos_event enity
 * 
 *
 */
public class PosEvent {
	
	TradeType tradeType;
	PosDelta delta;	
	List<Positions> position = new ArrayList<>();
	
	public List<Positions> getPosition() {
		return position;
	}
	public void setPosition(List<Positions> position) {
		this.position = position;
	}
	public TradeType getTradeType() {
		return tradeType;
	}
	public void setTradeType(TradeType tradeType) {
		this.tradeType = tradeType;
	}
	public PosDelta getDelta() {
		return delta;
	}
	public void setDelta(PosDelta delta) {
		this.delta = delta;
	}
}
