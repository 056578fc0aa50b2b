/*
 * Fills one clearing step from a row of a JSON table, reading the columns by position into
 * observable properties. The step type and current status go into MxNode fields, which must
 * already hold nodes for those two values to be kept.
 */
package cms.tmx.entity;

import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import com.google.gson.JsonArray;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 清算步骤: one step of the clearing run.
 */
@Creatable
public class ClearingStep extends MxObject {
	private StringProperty beginTime = new SimpleStringProperty("");
	private ObjectProperty<MxNode> currStatus = new SimpleObjectProperty<>();
	private StringProperty endTime = new SimpleStringProperty("");
	private StringProperty frontStepNo = new SimpleStringProperty("");
	private StringProperty stepNo = new SimpleStringProperty("");
	/**
	 * stepType and currStatus start null.
	 */
	private ObjectProperty<MxNode> stepType = new SimpleObjectProperty<>();
	private StringProperty stepName = new SimpleStringProperty("");

	/**
	 * One row of the clearing service's step table, in the order the table shows it: step name,
	 * step no, front step no, step type, begin time, end time, current status. A null row leaves
	 * the step unchanged.
	 */
	public void update(JsonArray row) {
		if (row == null) {
			return;
		}
		// Indexes 0 to 6 are read, so a row needs at least seven elements. A shorter row throws
		// IndexOutOfBoundsException part way through, after the earlier columns are already set. A
		// JSON null cell throws from getAsString.
		setStepName(row.get(0).getAsString());
		setStepNo(row.get(1).getAsString());
		setFrontStepNo(row.get(2).getAsString());
		// Column 3 is stored only when a type node exists. The node is updated in place, so no
		// change event fires on stepTypeProperty.
		if (getStepType() != null) getStepType().setRaw(row.get(3).getAsString());
		setBeginTime(row.get(4).getAsString());
		setEndTime(row.get(5).getAsString());
		// Column 6 follows the same rule: it is dropped when no status node has been set.
		if (getCurrStatus() != null) getCurrStatus().setRaw(row.get(6).getAsString());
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

	public StringProperty stepNameProperty() {
		return stepName;
	}

	public String getStepName() {
		return stepNameProperty().get();
	}

	public void setStepName(String stepName) {
		stepNameProperty().set(stepName);
	}
}
