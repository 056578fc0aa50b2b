/*
 * One market data entry inside a snapshot's entry list, with an int entry type code, a price, a
 * size, a price level, an unmatched quantity, free text and optional YieldData.
 */
package cms.tmx.http.api.marketdata.dto;

//MD message
public class MDEntry {
	private int mdEntryType;
    /**
     * The price is a boxed Double, so it can be null when absent, while size falls back to 0.0;
     * unboxing a null price into a double throws NullPointerException.
     */
    private Double mdEntryPx;
    private double mdEntrySize;
    private int mdPriceLevel;	
    // 到期收益率计算类型
    private YieldData yieldData;
	/**
	 * Held as an int, so fractional quantities cannot be stored here, unlike mdEntrySize.
	 */
	private int unMatchQty;
    private String text;

    
    public int getUnMatchQty() {
		return unMatchQty;
	}

	public void setUnMatchQty(int unMatchQty) {
		this.unMatchQty = unMatchQty;
	}

	public int getMdEntryType() {
		return mdEntryType;
	}

	public void setMdEntryType(int mdEntryType) {
		this.mdEntryType = mdEntryType;
	}

	public Double getMdEntryPx() {
		return mdEntryPx;
	}

	public void setMdEntryPx(Double mdEntryPx) {
		this.mdEntryPx = mdEntryPx;
	}

	public double getMdEntrySize() {
		return mdEntrySize;
	}

	public void setMdEntrySize(double mdEntrySize) {
		this.mdEntrySize = mdEntrySize;
	}

	public int getMdPriceLevel() {
		return mdPriceLevel;
	}

	public void setMdPriceLevel(int mdPriceLevel) {
		this.mdPriceLevel = mdPriceLevel;
	}

	public YieldData getYieldData() {
		return yieldData;
	}

	public void setYieldData(YieldData yieldData) {
		this.yieldData = yieldData;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
