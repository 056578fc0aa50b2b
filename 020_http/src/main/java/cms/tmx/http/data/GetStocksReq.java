/*
 * Stock query request: the operating user, a Page for paging, and a list of instruments to look
 * up. The list is not pre-created, so a caller must set it before adding to it.
 */
package cms.tmx.http.data;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;
import java.util.List;

public class GetStocksReq {
	private OpUser opUser;
	private Page page;
	private List<Instrument> instrument;

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public List<Instrument> getInstrument() {
		return instrument;
	}

	public void setInstrument(List<Instrument> instrument) {
		this.instrument = instrument;
	}
}
