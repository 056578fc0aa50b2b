/*
 * Observable, UI-bindable copy of a workflow log entry: most values live in JavaFX properties, so
 * controls bound to them refresh when a value changes. update(Object) is the single entry point
 * for refreshing; it accepts either another ObWorkflowLog or a plain WorkflowLog, copies every
 * value through the setters and ignores any other type. nodeId is a plain String, so setting it
 * fires no change notification.
 */
package cms.tmx.entity.web.workflow;

import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObWorkflowLog extends MxObject  {

	private StringProperty workflowId = new SimpleStringProperty("");
	private StringProperty startTime = new SimpleStringProperty("");
	/**
	 * A plain field, not a property, so changes to nodeId cannot be observed, unlike the values
	 * around it.
	 */
	private String nodeId;
	private StringProperty nodeName = new SimpleStringProperty("");
	/**
	 * Starts with a null value, unlike the string properties, which start as ""; setResult accepts
	 * null too.
	 */
	private ObjectProperty< Result> result = new SimpleObjectProperty<>();
	private StringProperty opUser = new SimpleStringProperty("");
	private StringProperty opTime = new SimpleStringProperty("");
	
	/**
	 * Dispatches on the runtime type; instanceof is false for null, so update(null) does nothing.
	 */
	@Override
	public void update(Object obj) {
		if (obj instanceof ObWorkflowLog) {
			ObWorkflowLog s = ObWorkflowLog.class.cast(obj);
			update(s);
		}else if (obj instanceof WorkflowLog) {
			WorkflowLog s = WorkflowLog.class.cast(obj);
			update (s);
		}
	}
	
	/**
	 * Copies every value through the property setters, so listeners on each changed property run
	 * one value at a time in the order listed; a listener that fires partway through sees a partly
	 * updated entry.
	 */
	private void update (WorkflowLog o) {
		setWorkflowId(o.getWorkflowId());
		setStartTime(o.getStartTime());
		setNodeId(o.getNodeId());
		setNodeName(o.getNodeName());
		setResult(o.getResult());
		setOpTime(o.getOpTime());
		setOpUser(o.getOpUser());
		
	}
	

	/**
	 * The same copy, from another observable entry; only the current values are copied, and the
	 * property objects stay separate, so later changes to o do not reach this entry.
	 */
	private void update (ObWorkflowLog o) {
		setWorkflowId(o.getWorkflowId());
		setStartTime(o.getStartTime());
		setNodeId(o.getNodeId());
		setNodeName(o.getNodeName());
		setResult(o.getResult());
		setOpTime(o.getOpTime());
		setOpUser(o.getOpUser());
		
	}
	
	

	/**
	 * Marked final, so a subclass cannot hand out a different property object from the one the
	 * getter and setter use.
	 */
	public final StringProperty workflowIdProperty() {
		return this.workflowId;
	}
	

	public final String getWorkflowId() {
		return this.workflowIdProperty().get();
	}
	

	public final void setWorkflowId(final String workflowId) {
		this.workflowIdProperty().set(workflowId);
	}
	

	public final StringProperty startTimeProperty() {
		return this.startTime;
	}
	

	public final String getStartTime() {
		return this.startTimeProperty().get();
	}
	

	public final void setStartTime(final String startTime) {
		this.startTimeProperty().set(startTime);
	}
	

	public final StringProperty nodeNameProperty() {
		return this.nodeName;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public final String getNodeName() {
		return this.nodeNameProperty().get();
	}
	

	public final void setNodeName(final String nodeName) {
		this.nodeNameProperty().set(nodeName);
	}
	

	public final ObjectProperty<Result> resultProperty() {
		return this.result;
	}
	

	public final Result getResult() {
		return this.resultProperty().get();
	}
	

	public final void setResult(final Result result) {
		this.resultProperty().set(result);
	}
	

	public final StringProperty opUserProperty() {
		return this.opUser;
	}
	

	public final String getOpUser() {
		return this.opUserProperty().get();
	}
	

	public final void setOpUser(final String opUser) {
		this.opUserProperty().set(opUser);
	}
	

	public final StringProperty opTimeProperty() {
		return this.opTime;
	}
	

	public final String getOpTime() {
		return this.opTimeProperty().get();
	}
	

	public final void setOpTime(final String opTime) {
		this.opTimeProperty().set(opTime);
	}
	
	
}
