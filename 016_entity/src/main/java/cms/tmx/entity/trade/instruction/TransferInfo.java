/*
 * Holds where an instruction stands in its workflow: its id, entry id, workflow attribute id,
 * current step and the actions available at that step. The scalar values live in JavaFX properties
 * so UI code can bind to them, and the getters and setters read and write through those
 * properties. update fills the object from another TransferInfo or from a received
 * PInstruction.TransferInfo. getPbTransferInfo turns the scalars back into a message.
 */
package cms.tmx.entity.trade.instruction;

import cms.tmx.datatype.message.PInstruction;
import cms.tmx.javafx.obj.MxObject;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class TransferInfo extends MxObject {
	private StringProperty instructionId = new SimpleStringProperty ();
	private LongProperty entryId = new SimpleLongProperty ();
	private StringProperty workflowAttrId = new SimpleStringProperty  ();
	private IntegerProperty currentStepId = new SimpleIntegerProperty ();
	/** 可执行操作 */
	private List<ActionInfo> actionInfoList = new ArrayList<ActionInfo> ();
	
	
	/**
	 * Other types and null are ignored.
	 */
	public void update (Object obj) {
		
		if (obj instanceof TransferInfo)
			update(TransferInfo.class.cast(obj));
		else if (obj instanceof PInstruction.TransferInfo) {
			PInstruction.TransferInfo trs = PInstruction.TransferInfo.class.cast(obj);
			update (trs);
		}
	}
	
	/**
	 * Writes only the four scalar values; the action list isn't part of this message.
	 * instructionId and workflowAttrId start as null in their SimpleStringProperty, and protobuf
	 * string setters reject null, so both need values before this is called.
	 */
	public PInstruction.TransferInfo getPbTransferInfo () {
		PInstruction.TransferInfo.Builder tb = PInstruction.TransferInfo.newBuilder();
		tb.setInstructionId(getInstructionId());
		tb.setEntryId(getEntryId());
		tb.setWorkflowAttrId(getWorkflowAttrId());
		tb.setCurrentStepId(getCurrentStepId());
		
		return tb.build();
	}
	
	private void update (PInstruction.TransferInfo trs) {
		setInstructionId(trs.getInstructionId());
		setEntryId(trs.getEntryId());
		setWorkflowAttrId(trs.getWorkflowAttrId());
		setCurrentStepId(trs.getCurrentStepId());
		
		// A new list is installed rather than the old one cleared, so a list obtained earlier from
		// getActionInfoList keeps its old actions.
		setActionInfoList(new ArrayList<ActionInfo> ());
		for(PInstruction.ActionInfo action : trs.getActionInfoList()) {
			ActionInfo act = new ActionInfo();
			act.update(action);
			getActionInfoList().add(act);		
		}
	}
	
	private void update (TransferInfo trsInfo) {
		setInstructionId(trsInfo.getInstructionId());
		setEntryId(trsInfo.getEntryId());
		setWorkflowAttrId(trsInfo.getWorkflowAttrId());
		setCurrentStepId(trsInfo.getCurrentStepId());
		
		setActionInfoList(new ArrayList<ActionInfo> ());
		// Each action is copied into a new ActionInfo, so the two objects don't share entries.
		for(ActionInfo action : trsInfo.getActionInfoList()) {
			ActionInfo act = new ActionInfo();
			act.update(action);
			getActionInfoList().add(act);		
		}
	}
	
	
	
	public StringProperty instructionIdProperty () {
		return instructionId;
	}
	
	
	
	public String getInstructionId () {
		return instructionIdProperty().get();
	}
	
	
	
	public void setInstructionId (String instructionId) {
		instructionIdProperty().set(instructionId);
	}
	
	

	public IntegerProperty currentStepIdProperty () {
		return currentStepId;
	}
	
	
	
	public int getCurrentStepId () {
		return currentStepIdProperty().get();
	}
	
	
	
	public void setCurrentStepId (int currentStepId) {
		currentStepIdProperty().set(currentStepId);
	}

	
	public StringProperty workflowAttrIdProperty () {
		return workflowAttrId;
	}
	
	public String getWorkflowAttrId () {
		return workflowAttrIdProperty().get();
	}
	
	public void setWorkflowAttrId (String workflowId) {
		workflowAttrIdProperty().set(workflowId);
	}
	
	public List<ActionInfo> getActionInfoList () {
		return actionInfoList;
	}

	public void setActionInfoList (List<ActionInfo> actionInfoList) {
		this.actionInfoList = actionInfoList;
	}

	public LongProperty entryIdProperty () {
		return entryId;
	}
	
	public long getEntryId () {
		return entryIdProperty().get();
	}
	
	public void setEntryId (long entryId) {
		entryIdProperty().set(entryId);
	}	
}
