/*
 * Holds one conditional order's id together with a status and a single trigger leg; unlike
 * ConditionalOrder it has no update method and uses the key condOrderId rather than condOrdId.
 */
package cms.tmx.http.condition.dto;

public class ConditionalOrderEvent {
	private String condOrderId;
	private CondtionalOrdStatus status;
	private TriggerLeg leg;
	public String getCondOrderId() {
		return condOrderId;
	}
	public void setCondOrderId(String condOrderId) {
		this.condOrderId = condOrderId;
	}
	public CondtionalOrdStatus getStatus() {
		return status;
	}
	public void setStatus(CondtionalOrdStatus status) {
		this.status = status;
	}
	public TriggerLeg getLeg() {
		return leg;
	}
	public void setLeg(TriggerLeg leg) {
		this.leg = leg;
	}
	
}
