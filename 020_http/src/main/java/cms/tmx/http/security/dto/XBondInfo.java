/*
 * Pairs a bond's Instrument with its XBondParams quote data. Both start null, and with no update
 * method, callers replace them through the setters.
 */
package cms.tmx.http.security.dto;

import cms.tmx.http.api.Instrument;

public class XBondInfo {

    private Instrument instrument;
    private XBondParams params;

    public Instrument getInstrument() {
        return instrument;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    public XBondParams getParams() {
        return params;
    }

    public void setParams(XBondParams params) {
        this.params = params;
    }
}
