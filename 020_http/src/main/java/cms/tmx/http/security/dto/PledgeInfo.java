/*
 * Describes a pledge by pairing its own instrument with an underlying instrument, an English name
 * and a parameter object, all package-private and set independently with no check that the two
 * instruments differ.
 */
package cms.tmx.http.security.dto;

import cms.tmx.http.api.Instrument;

public class PledgeInfo {
	Instrument instrument;
	String englishName;
	Instrument underlying;
	PledgeParams params;
	public Instrument getInstrument() {
		return instrument;
	}
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}
	public String getEnglishName() {
		return englishName;
	}
	public void setEnglishName(String englishName) {
		this.englishName = englishName;
	}
	public Instrument getUnderlying() {
		return underlying;
	}
	public void setUnderlying(Instrument underlying) {
		this.underlying = underlying;
	}
	public PledgeParams getParams() {
		return params;
	}
	public void setParams(PledgeParams params) {
		this.params = params;
	}
}
