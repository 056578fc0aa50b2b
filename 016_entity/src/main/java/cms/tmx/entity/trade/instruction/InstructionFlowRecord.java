/*
 * Turns a pushed PInstruction.Instruction into an observable record of its ids, status and error
 * text. update(Object) passes instruction messages to the typed overload and ignores anything
 * else. The status is stored twice, as a numeric code string and as an MxNode created once in the
 * instance block. Equality and hashing read only the instruction id and the status code, so
 * records that differ only in remark or client instruction id are equal.
 */
package cms.tmx.entity.trade.instruction;

import cms.tmx.datatype.message.PInstruction;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.MxNodeFactory;
import java.util.Objects;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 指令流水: one pushed state of an instruction, written to the order file.
 */
@Creatable
public class InstructionFlowRecord extends MxObject {
	private StringProperty clInstructionId = new SimpleStringProperty("");
	private StringProperty instructionId = new SimpleStringProperty("");
	private ObjectProperty<MxNode> instructionStatus = new SimpleObjectProperty<>();
	/**
	 * Kept alongside the node because equals and hashCode read this string, not the node.
	 */
	private StringProperty instructionStatusCode = new SimpleStringProperty("");
	private StringProperty remark = new SimpleStringProperty("");

	{
		// Must exist before update, which calls setRaw on it without a null check.
		setInstructionStatus(MxNodeFactory.createNew("instruction_status", ""));
	}

	@Override
	public void update(Object obj) {
		if (obj instanceof PInstruction.Instruction) {
			update((PInstruction.Instruction) obj);
		}
	}

	public void update(PInstruction.Instruction ins) {
		setInstructionId(ins.getInstructionId());
		setClInstructionId(ins.getClInstructionId());
		// The code has to be set before the next line reads it back; for example, status value 2
		// is stored as "2" and then handed to the node as its raw code.
		setInstructionStatusCode(String.valueOf(ins.getStatusValue()));
		getInstructionStatus().setRaw(getInstructionStatusCode());
		setRemark(ins.getErrInfo());
	}

	/**
	 * One record per instruction and status, so a repeated push of the same state is sent once.
	 */
	@Override
	public boolean equals(Object obj) {
		// Null ids or codes on both sides compare equal through Objects.equals. Both fields change
		// in update, so a record must not be updated while it sits in a HashSet or serves as a map
		// key, or lookups will no longer find it.
		return obj instanceof InstructionFlowRecord o && Objects.equals(getInstructionId(), o.getInstructionId())
				&& Objects.equals(getInstructionStatusCode(), o.getInstructionStatusCode());
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal records always produce the
		// same hash.
		return Objects.hash(getInstructionId(), getInstructionStatusCode());
	}

	public StringProperty clInstructionIdProperty() {
		return clInstructionId;
	}

	public String getClInstructionId() {
		return clInstructionIdProperty().get();
	}

	public void setClInstructionId(String clInstructionId) {
		clInstructionIdProperty().set(clInstructionId);
	}

	public StringProperty instructionIdProperty() {
		return instructionId;
	}

	public String getInstructionId() {
		return instructionIdProperty().get();
	}

	public void setInstructionId(String instructionId) {
		instructionIdProperty().set(instructionId);
	}

	public ObjectProperty<MxNode> instructionStatusProperty() {
		return instructionStatus;
	}

	public MxNode getInstructionStatus() {
		return instructionStatusProperty().get();
	}

	public void setInstructionStatus(MxNode instructionStatus) {
		instructionStatusProperty().set(instructionStatus);
	}

	public StringProperty instructionStatusCodeProperty() {
		return instructionStatusCode;
	}

	public String getInstructionStatusCode() {
		return instructionStatusCodeProperty().get();
	}

	public void setInstructionStatusCode(String instructionStatusCode) {
		instructionStatusCodeProperty().set(instructionStatusCode);
	}

	public StringProperty remarkProperty() {
		return remark;
	}

	public String getRemark() {
		return remarkProperty().get();
	}

	public void setRemark(String remark) {
		remarkProperty().set(remark);
	}
}
