/*
 * One instrument entry in the instrmtMdReq list of a MarketDataRequest, pairing the instrument
 * with a stream id and a market data type string; all three stay null until set.
 */
package cms.tmx.http.api.marketdata.dto;

import cms.tmx.http.api.Instrument;

public class InstrmtMDReq {
	private Instrument instrument;
    private String mdStreamId;
    private String mdType;
    
    
	public Instrument getInstrument() {
		return instrument;
	}
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}
	public String getMdStreamId() {
		return mdStreamId;
	}
	public void setMdStreamId(String mdStreamId) {
		this.mdStreamId = mdStreamId;
	}
	public String getMdType() {
		return mdType;
	}
	public void setMdType(String mdType) {
		this.mdType = mdType;
	}
    
    
}
