/*
 * Request body for the PutValuation call, which updateValuation sends after setting opUser.
 */
package cms.tmx.http.valuation.dto;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.data.Valuation;

public class PutValuationReq {

    private OpUser opUser;
    private Valuation valuation;
    
	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public Valuation getValuation() {
		return valuation;
	}

	public void setValuation(Valuation valuation) {
		this.valuation = valuation;
	}
	
}
