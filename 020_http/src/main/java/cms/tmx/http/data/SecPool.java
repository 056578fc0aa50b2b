/*
 * Nesting goes SecPool, then SecList, then a list of Instrument, so reaching the instruments takes
 * getSecList().getInstrument(). Either step can return null when nothing was set.
 */
package cms.tmx.http.data;

import cms.tmx.http.api.Instrument;

import java.util.List;

/**
 * A securities pool: the instruments it lists.
 */
public class SecPool {
	private SecList secList;

	/** The instruments of a pool. */
	public static class SecList {
		private List<Instrument> instrument;

		public List<Instrument> getInstrument() {
			return instrument;
		}

		public void setInstrument(List<Instrument> instrument) {
			this.instrument = instrument;
		}
	}

	public SecList getSecList() {
		return secList;
	}

	public void setSecList(SecList secList) {
		this.secList = secList;
	}
}
