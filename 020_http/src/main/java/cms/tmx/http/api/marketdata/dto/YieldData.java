/*
 * Yield figure attached to an MDEntry: an int yield type and a boxed yield value that can be null.
 */
package cms.tmx.http.api.marketdata.dto;

public class YieldData {
    private int yieldType;
    private Double yield;
    /**
     * Leaves yield null and yieldType at 0, for decoders that fill the fields afterwards.
     */
    public YieldData() {
    }
    /**
     * Takes a primitive double and boxes it, so yield is never null when built this way.
     */
    public YieldData(int yieldType, double yield) {
    	this.yieldType = yieldType;
    	this.yield = yield;
	}
	public int getYieldType() {
		return yieldType;
	}
	public void setYieldType(int yieldType) {
		this.yieldType = yieldType;
	}
	public Double getYield() {
		return yield;
	}
	public void setYield(Double yield) {
		this.yield = yield;
	}
}
