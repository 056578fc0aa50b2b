/*
 * Reply of a valuation query: the call's OpStatus and the list of Valuation rows found.
 */
package cms.tmx.http.valuation.dto;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.data.Valuation;
import java.util.List;

public class GetValuationResp {
	private OpStatus status;
	private List<Valuation> valuation;

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public List<Valuation> getValuation() {
		return valuation;
	}

	public void setValuation(List<Valuation> valuation) {
		this.valuation = valuation;
	}
}
