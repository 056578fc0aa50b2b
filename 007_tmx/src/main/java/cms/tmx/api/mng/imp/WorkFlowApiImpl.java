/*
 * Sends workflow requests to the workflow service and unwraps the replies. Each public method
 * builds a protobuf request carrying the operator user from bmi and wraps it in a fresh MEvent. It
 * passes that event to the inherited action call with the shared service definition ws and a
 * service code string, then reads the reply back from the same MEvent. The reply's status goes
 * through checkStatus before any data is returned. Calls keep no state between them beyond the two
 * injected collaborators.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.mng.IWorkFlowApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;
import cms.tmx.datatype.proto.workflow.PWorkflow;
import cms.tmx.define.BsDict;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

//工作流Api
@Creatable
@Singleton
public class WorkFlowApiImpl extends CallApi implements IWorkFlowApi{
	
	/**
	 * Supplies the operator user placed on every outgoing request in this class.
	 */
	@Inject
	private BaseApiImpl bmi;
	/**
	 * Service definition passed as the target of every action call here.
	 */
	@Inject
	private MngServiceDefines.WorkFlowServiceDefine ws;
	
	@Override
	public String setWorkFlowAttr(PWorkflow.WorkflowAttr ca) throws MException {
		// One MEvent carries the request in and the reply out, so the type read back after action
		// must match what service code "771" returns, an OpStatus here.
		MEvent list = new MEvent();
		PWorkflow.SetWorkflowAttrReq.Builder obj = PWorkflow.SetWorkflowAttrReq.newBuilder();
		obj.setOpUser(bmi.getOpUser());
		obj.setWorkflowAttr(ca);
		list.setObj(obj.build());
		this.action(ws, "771", list);
		PBase.OpStatus status = list.getObj(PBase.OpStatus.class);
		checkStatus(status);
		// Returns the status's data string, but only after checkStatus has been given the status.
		return status.getData();
	}

	// type 1: account id, type 2: portfolio id
	@Override
	public List<PWorkflow.WorkflowAttr> getWorkflowAttrs(String instance, int type) throws MException {
		MEvent in = new MEvent();
		PWorkflow.GetWorkflowAttrsReq.Builder obj = PWorkflow.GetWorkflowAttrsReq.newBuilder();
		obj.setOpUser(bmi.getOpUser());
		// The type decides which request field receives instance. Any type other than 1 or 2 sets
		// neither, so the request then carries only the operator user.
		if (type == 1) {
			obj.setAccountId(instance);
		} else if (type == 2) {
			obj.setPortfolioId(instance);
		}
		in.setObj(obj.build());
		this.action(ws, "772", in);
		PWorkflow.GetWorkflowAttrsResp resp = in.getObj(PWorkflow.GetWorkflowAttrsResp.class);
		checkStatus(resp.getStatus());
		return resp.getAttrList();
	}

	@Override
	public List<PWorkflow.WorkflowDescriptor> getDescriptors(List<Integer> flowId) throws MException {
		MEvent in = new MEvent();
		PWorkflow.GetDescriptorsReq.Builder obj = PWorkflow.GetDescriptorsReq.newBuilder();
		obj.setOpUser(bmi.getOpUser());
		// All ids go into a single request; an empty list sends a request with no flow ids.
		obj.addAllFlowId(flowId);
		in.setObj(obj.build());
		this.action(ws, "770", in);
		PWorkflow.GetDescriptorsResp resp = in.getObj(PWorkflow.GetDescriptorsResp.class);
		checkStatus(resp.getStatus());
		return resp.getFlowDescriptorList();
	}

	@Override
	public void updateWorkFlowAttr(PWorkflow.WorkflowAttr wa) throws MException {
		MEvent in = new MEvent();
		PWorkflow.UpdateWorkflowAttrReq.Builder obj = PWorkflow.UpdateWorkflowAttrReq.newBuilder();
		obj.setOpUser(bmi.getOpUser());
		obj.setWorkflowAttr(wa);
		in.setObj(obj.build());
		this.action(ws, "773", in);
		// Update and delete return nothing; the status passed to checkStatus is the only part of
		// their reply that is used.
		PBase.OpStatus resp = in.getObj(PBase.OpStatus.class);
		checkStatus(resp);
	}

	@Override
	public void deleteWorkFlowAttr(String instance) throws MException {
		MEvent in = new MEvent();
		PWorkflow.DeleteWorkflowAttrReq.Builder obj = PWorkflow.DeleteWorkflowAttrReq.newBuilder();
		obj.setOpUser(bmi.getOpUser());
		obj.setWorkflowAttrId(instance);
		in.setObj(obj.build());
		this.action(ws, "774", in);
		PBase.OpStatus resp = in.getObj(PBase.OpStatus.class);
		checkStatus(resp);
	}

	@Override
	public void doAction(long id, int act, String portFolio, String comment) throws MException {
		MEvent in = new MEvent();
		PWorkflow.DoActionReq.Builder obj = PWorkflow.DoActionReq.newBuilder();
		obj.setOpUser(bmi.getOpUser());
		obj.setActionId(act);
		obj.setEntryId(id);
		obj.setRemark(comment);
		PInstructionManagement.InstructionContext.Builder ic = PInstructionManagement.InstructionContext.newBuilder();
		// The action name is looked up by the decimal text of act, so act 12 uses the key "12".
		// The portfolio name travels with it in the instruction context.
		ic.setActionName(BsDict.INSTRUCTION_TYPE_MAP.get(String.valueOf(act)));
		ic.setPortfolioName(portFolio);
		obj.setContext(ic.build());
		in.setObj(obj.build());
		// doAction and doDistribute share service code "784" and read the same DoActionResp.
		this.action(ws, "784", in);
		PWorkflow.DoActionResp resp = in.getObj(PWorkflow.DoActionResp.class);
		checkStatus(resp.getStatus());
	}

	@Override
	public void doDistribute(long id, int act, String portFolio, String userId, String comment)
			throws MException {
		MEvent in = new MEvent();
		PWorkflow.DoActionReq.Builder obj = PWorkflow.DoActionReq.newBuilder();
		obj.setOpUser(bmi.getOpUser());
		obj.setActionId(act);
		obj.setEntryId(id);
		obj.setRemark(comment);
		// The distribute user id is the only field that differs from the request doAction builds.
		obj.setDistributeUserId(userId);
		PInstructionManagement.InstructionContext.Builder ic = PInstructionManagement.InstructionContext.newBuilder();
		ic.setActionName(BsDict.INSTRUCTION_TYPE_MAP.get(String.valueOf(act)));
		ic.setPortfolioName(portFolio);
		obj.setContext(ic.build());
		in.setObj(obj.build());
		this.action(ws, "784", in);
		PWorkflow.DoActionResp resp = in.getObj(PWorkflow.DoActionResp.class);
		checkStatus(resp.getStatus());
		
	}

	// type 1: account id, type 2: portfolio id
	@Override
	public boolean checkInstructionStatus(String instance, int type, String postId) throws MException {
		MEvent in = new MEvent();
		PWorkflow.CheckInstructionStatusReq.Builder obj = PWorkflow.CheckInstructionStatusReq.newBuilder();
		obj.setOpUser(bmi.getOpUser());
		// Same type rule as getWorkflowAttrs, except that the account id goes into the field set
		// by setAccntId.
		if (type == 1) {
			obj.setAccntId(instance);
		} else if (type == 2) {
			obj.setPortfolioId(instance);
		}
		// postId must not be null, since isEmpty is called on it; an empty string leaves the post
		// id unset.
		if (!postId.isEmpty()) {
			obj.setPostId(postId);
		}
		in.setObj(obj.build());
		this.action(ws, "775", in);
		PWorkflow.CheckInstructionStatusResp resp = in.getObj(PWorkflow.CheckInstructionStatusResp.class);
		checkStatus(resp.getStatus());
		// Returns the reply flag once its status has gone through checkStatus.
		return resp.getFlag();
	}

}
