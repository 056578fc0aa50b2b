/*
 * Pairs a counterparty account with an event string for one change notification.
 */
package cms.tmx.http.manage.dto;

import cms.tmx.http.workflow.dto.CounterPartyAccount;

public class CounterPartyEvent {
	/**
	 * Starts as an empty string, so getEvent returns non-null until it is set.
	 */
	private String event="";
	private CounterPartyAccount counterPartyAccount;

	public String getEvent() {
		return this.event;
	}

	public CounterPartyAccount getCounterPartyAccount() {
		return this.counterPartyAccount;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public void setCounterPartyAccount(CounterPartyAccount counterPartyAccount) {
		this.counterPartyAccount = counterPartyAccount;
	}
}
