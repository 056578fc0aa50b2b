/*
 * Mirrors one SettleStep from the settlement service as observable properties. update copies the
 * step's strings across and writes its type and status codes into the two MxNode fields, which
 * must already hold nodes for those codes to be kept.
 */
package cms.tmx.entity;

import cms.tmx.http.settlement.dto.SettleStep;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 清算步骤: one step of the settlement service's clearing run.
 */
@Creatable
public class ClearingNewStep extends MxObject {
	private StringProperty attachment = new SimpleStringProperty("");
	private StringProperty beginTime = new SimpleStringProperty("");
	/**
	 * The node properties start null.
	 */
	private ObjectProperty<MxNode> currStatus = new SimpleObjectProperty<>();
	private StringProperty endTime = new SimpleStringProperty("");
	/**
	 * frontStepNo is kept as plain text, like stepNo; no lookup of the step it names happens here.
	 */
	private StringProperty frontStepNo = new SimpleStringProperty("");
	private StringProperty stepName = new SimpleStringProperty("");
	private StringProperty stepNo = new SimpleStringProperty("");
	private ObjectProperty<MxNode> stepType = new SimpleObjectProperty<>();

	/**
	 * step must be non-null; unlike ClearingNewInfo.update, this method has no early return.
	 */
	public void update(SettleStep step) {
		setStepNo(step.getStepNo());
		setStepName(step.getStepName());
		setFrontStepNo(step.getFrontStepNo());
		setBeginTime(step.getBeginTime());
		setEndTime(step.getEndTime());
		setAttachment(step.getAttachment());
		// Both codes are written through setRaw, and only into nodes that are present. If a node
		// was never set, its code is lost. Because each node is changed in place rather than
		// replaced, listeners on stepTypeProperty or currStatusProperty do not fire; only watchers
		// of the node itself see the new code.
		if (getStepType() != null) getStepType().setRaw(step.getStepType());
		if (getCurrStatus() != null) getCurrStatus().setRaw(step.getCurrStatus());
	}

	public StringProperty attachmentProperty() {
		return attachment;
	}

	public String getAttachment() {
		return attachmentProperty().get();
	}

	public void setAttachment(String attachment) {
		attachmentProperty().set(attachment);
	}

	public StringProperty beginTimeProperty() {
		return beginTime;
	}

	public String getBeginTime() {
		return beginTimeProperty().get();
	}

	public void setBeginTime(String beginTime) {
		beginTimeProperty().set(beginTime);
	}

	public ObjectProperty<MxNode> currStatusProperty() {
		return currStatus;
	}

	public MxNode getCurrStatus() {
		return currStatusProperty().get();
	}

	public void setCurrStatus(MxNode currStatus) {
		currStatusProperty().set(currStatus);
	}

	public StringProperty endTimeProperty() {
		return endTime;
	}

	public String getEndTime() {
		return endTimeProperty().get();
	}

	public void setEndTime(String endTime) {
		endTimeProperty().set(endTime);
	}

	public StringProperty frontStepNoProperty() {
		return frontStepNo;
	}

	public String getFrontStepNo() {
		return frontStepNoProperty().get();
	}

	public void setFrontStepNo(String frontStepNo) {
		frontStepNoProperty().set(frontStepNo);
	}

	public StringProperty stepNameProperty() {
		return stepName;
	}

	public String getStepName() {
		return stepNameProperty().get();
	}

	public void setStepName(String stepName) {
		stepNameProperty().set(stepName);
	}

	public StringProperty stepNoProperty() {
		return stepNo;
	}

	public String getStepNo() {
		return stepNoProperty().get();
	}

	public void setStepNo(String stepNo) {
		stepNoProperty().set(stepNo);
	}

	public ObjectProperty<MxNode> stepTypeProperty() {
		return stepType;
	}

	public MxNode getStepType() {
		return stepTypeProperty().get();
	}

	public void setStepType(MxNode stepType) {
		stepTypeProperty().set(stepType);
	}
}
