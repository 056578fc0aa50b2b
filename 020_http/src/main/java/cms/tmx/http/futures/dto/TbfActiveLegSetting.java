/*
 * Active-leg parameters for a TBF leg: a price level and a minimum price move, both ints that stay
 * 0 until set.
 */
package cms.tmx.http.futures.dto;

public class TbfActiveLegSetting {
    int priceLevel;
    int minPriceMove;
    
	public int getPriceLevel() {
		return priceLevel;
	}
	
	public void setPriceLevel(int priceLevel) {
		this.priceLevel = priceLevel;
	}
	
	public int getMinPriceMove() {
		return minPriceMove;
	}
	
	public void setMinPriceMove(int minPriceMove) {
		this.minPriceMove = minPriceMove;
	}
}
