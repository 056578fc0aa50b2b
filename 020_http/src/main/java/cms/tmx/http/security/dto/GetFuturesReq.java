/*
 * Request body for a futures query, carrying the instruments asked for, the operating user, a
 * market and a Fragment.
 */
package cms.tmx.http.security.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpUser;
import cms.tmx.http.data.dto.Fragment;
import java.util.List;

public class GetFuturesReq {
	/**
	 * Null until set; no empty list is created here, so a caller sets a list before adding to it.
	 */
	private List<Instrument> instrument;
	private OpUser opUser;
	private String market;
	private Fragment fragment;

	public List<Instrument> getInstrument() {
		return instrument;
	}

	public void setInstrument(List<Instrument> instrument) {
		this.instrument = instrument;
	}

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public Fragment getFragment() {
		return fragment;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}
}
