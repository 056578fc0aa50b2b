/*
 * Strategy event pairing an EventType with a free-text details string. Both fields stay null until
 * set.
 */
package cms.tmx.http.api.strategy.dto;

public class StrategyEvent {
	private EventType type;
	private String details;

	public EventType getType() {
		return type;
	}

	public void setType(EventType type) {
		this.type = type;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
}
