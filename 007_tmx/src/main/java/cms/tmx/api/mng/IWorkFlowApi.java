/*
 * Declares the workflow operations: storing, listing, updating and deleting workflow attribute
 * records, fetching workflow descriptors for a list of integers, running an action or a
 * distribution on a record, and checking an instruction's status. Every method can throw
 * MException.
 */
package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.workflow.PWorkflow;

import java.util.List;

public interface IWorkFlowApi {

	String setWorkFlowAttr(PWorkflow.WorkflowAttr wkAttr) throws MException;

	List<PWorkflow.WorkflowAttr> getWorkflowAttrs(String operatorId, int accountType) throws MException;

	List<PWorkflow.WorkflowDescriptor> getDescriptors(List<Integer> dataOf) throws MException;

	void updateWorkFlowAttr(PWorkflow.WorkflowAttr wkf) throws MException;

	void deleteWorkFlowAttr(String id) throws MException;

	void doAction(long rowId, int action, String id, String comment) throws MException;

	boolean checkInstructionStatus(String rowid, int actionStr, String id) throws MException;

	void doDistribute(long code, int typeOfDis, String fromid, String toid, String desc) throws MException;

}
