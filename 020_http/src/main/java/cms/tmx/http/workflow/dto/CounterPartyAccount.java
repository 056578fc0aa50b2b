/*
 * Pairs a counter party with its account numbers and holds a separately chosen selectedAccNO.
 */
package cms.tmx.http.workflow.dto;

import java.util.ArrayList;
import java.util.List;

public class CounterPartyAccount {

    private CounterParty counterParty;	// counter party
    private List<String> accountNo = new ArrayList<>();
    private String selectedAccNO = "";
    
	/**
	 * Copies counterParty and the accountNo list by reference and leaves selectedAccNO unchanged.
	 */
	public void update(CounterPartyAccount item) {
		this.setCounterParty(item.getCounterParty());
		this.setAccountNo(item.getAccountNo());
	}

	public CounterParty getCounterParty() {
		return counterParty;
	}

	@Override
	public String toString() {
		// Returns the party's name, so counterParty must be set before this is called.
		return counterParty.getName();
	}

	public void setCounterParty(CounterParty counterParty) {
		this.counterParty = counterParty;
	}

	public List<String> getAccountNo() {
		return accountNo;
	}

	public void setAccountNo(List<String> accountNo) {
		this.accountNo = accountNo;
	}

	public String getSelectedAccNO() {
		return selectedAccNO;
	}

	public void setSelectedAccNO(String selectedAccNO) {
		this.selectedAccNO = selectedAccNO;
	}
	
	
}
