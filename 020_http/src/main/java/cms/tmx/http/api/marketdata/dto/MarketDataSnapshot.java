/*
 * One instrument's market data snapshot: book type, settlement type, the instrument, a list of
 * MDEntry records, a PriceUnit with latest prices, and the transaction time, timestamp and stream
 * id as strings.
 */
package cms.tmx.http.api.marketdata.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.SettlType;

import java.util.List;

public class MarketDataSnapshot {
	private String mdType;
    /**
     * An int code that reads 0 when absent.
     */
    private int mdBookType;
    private SettlType settlType;
    private Instrument instrument;
	// MD data
    private List<MDEntry> entry;
        
    // 最新价信息
    PriceUnit priceUnit;
	/**
	 * These three start as empty strings, and a field missing from the decoded JSON keeps that
	 * default instead of becoming null.
	 */
	private String transactTime = "";
    private String timestamp = "";
    private String mdStreamId = "";

	public int getMdBookType() {
		return mdBookType;
	}

	public void setMdBookType(int mdBookType) {
		this.mdBookType = mdBookType;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public List<MDEntry> getEntry() {
		return entry;
	}

	public void setEntry(List<MDEntry> entry) {
		this.entry = entry;
	}

	public String getTransactTime() {
		return transactTime;
	}

	public void setTransactTime(String transactTime) {
		this.transactTime = transactTime;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public SettlType getSettlType() {
		return settlType;
	}

	public void setSettlType(SettlType settlType) {
		this.settlType = settlType;
	}

	public PriceUnit getPriceUnit() {
		return priceUnit;
	}

	public void setPriceUnit(PriceUnit priceUnit) {
		this.priceUnit = priceUnit;
	}

	public String getMdType() {
		return mdType;
	}

	public void setMdType(String mdType) {
		this.mdType = mdType;
	}

	public String getMdStreamId() {
		return mdStreamId;
	}

	public void setMdStreamId(String mdStreamId) {
		this.mdStreamId = mdStreamId;
	}
	
	
}
