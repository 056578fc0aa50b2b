/*
 * Reply to a counter-party account query. It carries the status, the page and the matching
 * counter-party accounts.
 */
package cms.tmx.http.workflow.dto;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;

import java.util.List;

public class GetCounterPartyAcountResp {
	
    private OpStatus status;
    private Page page;
    /**
     * Has no initialiser, so it is null when the reply has no such key.
     */
    private List<CounterPartyAccount> counterPartyAccount;

    /**
     * Copies the three references from item. The list is shared, not duplicated.
     */
    public void update(GetCounterPartyAcountResp item) {
    	this.setStatus(item.getStatus());
    	this.setPage(item.getPage());
    	this.setCounterPartyAccount(item.getCounterPartyAccount());
    }
    
	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public List<CounterPartyAccount> getCounterPartyAccount() {
		return counterPartyAccount;
	}

	public void setCounterPartyAccount(List<CounterPartyAccount> counterPartyAccount) {
		this.counterPartyAccount = counterPartyAccount;
	}
    
    
}
