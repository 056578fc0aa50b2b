/*
 * Pairs an integer action id with a name. update(Object) fills it from another instance or from an
 * instruction action message. Equality, hashing and toString use only the id, so two actions with
 * the same id but different names count as equal.
 */
package cms.tmx.entity.trade.instruction;

import cms.tmx.datatype.message.PInstruction;
import cms.tmx.javafx.obj.MxObject;

public class ActionInfo extends MxObject{
	private Integer actionId = 0;
	private String actionName = "";
	
	/**
	 * Any other object type, or null, leaves the action unchanged.
	 */
	public void update(Object obj) {
		if (obj instanceof ActionInfo) {
			update(ActionInfo.class.cast(obj));
		} else if (obj instanceof PInstruction.ActionInfo) {
			PInstruction.ActionInfo action = PInstruction.ActionInfo.class.cast(obj);
			update(action);
		}
	}
	
	
	private void update(ActionInfo action) {
		setActionId(action.getActionId());
		setActionName(action.getActionName());
	}
	
	private void update(PInstruction.ActionInfo action) {
		setActionId(action.getActionId());
		setActionName(action.getActionName());
	}
	/**
	 * Hashes only actionId, to match equals. A null id hashes to 31, which is 31 times 1 plus 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((actionId == null) ? 0 : actionId.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ActionInfo other = (ActionInfo) obj;
		if (actionId == null) {
			if (other.actionId != null)
				return false;
		} else if (!actionId.equals(other.actionId))
			return false;
		return true;
	}
	public Integer getActionId() {
		return actionId;
	}
	public String getActionName() {
		return actionName;
	}
	public void setActionId(Integer actionId) {
		this.actionId = actionId;
	}
	public void setActionName(String actionName) {
		this.actionName = actionName;
	}
	@Override
	public String toString() {
		return "ActionInfo [actionId=" + actionId + "]";
	}
	

}
