/*
 * Funds query request carrying the operating user and a list of instruments. The list is not
 * pre-created, so it stays null until setInstrument is called.
 */
package cms.tmx.http.data;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpUser;
import java.util.List;

public class GetFundsReq {
	private OpUser opUser;
	private List<Instrument> instrument;

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public List<Instrument> getInstrument() {
		return instrument;
	}

	public void setInstrument(List<Instrument> instrument) {
		this.instrument = instrument;
	}
}
