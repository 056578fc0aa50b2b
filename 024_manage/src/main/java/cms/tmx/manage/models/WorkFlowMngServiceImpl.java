/*
 * Translates between workflow descriptors and the workflow API's protobuf attributes for assigning
 * an account or portfolio to a workflow. Reads build a WorkFlowDescriptor and give it the injected
 * AccountStepAttributeFactory before filling it from an API record. Assign and update copy the
 * descriptor's steps into StepAttr builders, and each enum-like field is sent as the integer
 * parsed from its raw string. Action, distribute and status-check calls forward ids and remarks
 * directly to the API.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IWorkFlowApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PField.Side;
import cms.tmx.datatype.proto.workflow.PWorkflow.StepAttr;
import cms.tmx.datatype.proto.workflow.PWorkflow.WorkflowAttr;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.factory.AccountStepAttributeFactory;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.manage.IWorkFlowService;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class WorkFlowMngServiceImpl implements IWorkFlowService {

	@Inject
	private IWorkFlowApi workApi;
	@Inject
	private AccountStepAttributeFactory af;

	/**
	 * Only the first attribute the API returns is applied. With none, the caller gets a blank
	 * descriptor that already has the factory set.
	 */
	@Override
	public WorkFlowDescriptor getFlowAssignInfoViaAccntId(String id, int type) throws MException {
		
		WorkFlowDescriptor w = new WorkFlowDescriptor();
		w.setAf(af);
		List<WorkflowAttr> flows = workApi.getWorkflowAttrs(id, type);
		if (flows.size() > 0) {
			WorkflowAttr flowAttr = flows.get(0);
			w.update(flowAttr);
		}

		return w;
	}

	/**
	 * Returns "" without calling the API when there are no steps, or when both the portfolio id
	 * and the account id are empty. Otherwise it returns whatever setWorkFlowAttr returns.
	 */
	public String assignAccntToFlow(WorkFlowDescriptor workflow) throws MException {
		List<AccntStepAttribute> list = workflow.getSteps();
		if (list.size() <= 0) {
			return "";
		}
		WorkflowAttr.Builder w = WorkflowAttr.newBuilder();
		w.setWorkflowDescId(workflow.getId());
		// A permitted order is sent as 1 and a non-permitted one as 3.
		w.setPermitOrder(workflow.isPermitOrder() ? 1 : 3);
		// A non-empty portfolio id takes precedence, and the account id is then not sent at all.
		if (!workflow.getPortfolioId().isEmpty()) {
			w.setPortfolioId(workflow.getPortfolioId());
		} else {
			if (workflow.getAccntId().isEmpty()) {
				return "";
			}
			w.setAccntId(workflow.getAccntId());
		}
		for (AccntStepAttribute item : list) {
			StepAttr.Builder s = StepAttr.newBuilder();
			s.setStepDescId(item.getStepId());
			// Raw values are parsed with Integer.parseInt, so a non-numeric raw string throws
			// NumberFormatException before anything is sent.
			s.setOffFlag(Integer.parseInt(item.getOffFlag().getRaw()));
			s.setFrozenCapital(item.isFrozenCapital());

			s.setFrozenCoupons(item.isFrozenCoupons());

			s.setOwnerTypeValue(Integer.parseInt(item.getTarget().getRaw()));
			s.setInstructionType(Integer.parseInt(item.getInstructType().getRaw()));
			s.setEnableAction(item.getEnableAction());
			s.setSameLevelAction(Integer.parseInt(item.getSameLevelAction().getRaw()));
			s.setDistributeFlag(item.isDistributeFlag());
			s.setHasQuickApprovalPermit(item.isFastApr());
			s.setOrderAmount(item.getOrderAmount());
			s.addAllOwner(item.getObjIds());
			// Only the first classify id is sent, and nothing is set when the list is empty.
			if (item.getClassifyIds().size() > 0) {
				s.setClassifyId(item.getClassifyIds().get(0));
			}
			for (Integer side : item.getSides()) {
				// A side of 0 is skipped. Each other value is mapped through Side.forNumber, so
				// sides [0, 1] send only side 1.
				if (side == 0) {
					continue;
				}
				s.addSide(Side.forNumber(side));
			}

			for (String sponsorId : item.getSponsorIds()) {
				s.addSponsor(sponsorId);
			}

			w.addStep(s.build());
		}
		return workApi.setWorkFlowAttr(w.build());
	}

	/**
	 * Unlike assign, this carries the existing workflow and step attribute ids and has no early
	 * return. If both the portfolio id and the account id are empty, neither is set, and a
	 * descriptor without steps still sends an update.
	 */
	public void updateAssignAccntToFlow(WorkFlowDescriptor workflow) throws MException {
		List<AccntStepAttribute> list = workflow.getSteps();
		WorkflowAttr.Builder w = WorkflowAttr.newBuilder();
		w.setWorkflowDescId(workflow.getId());
		w.setWorkflowAttrId(workflow.getWorkflowAttrId());
		w.setPermitOrder(workflow.isPermitOrder() ? 1 : 3);
		if (!workflow.getPortfolioId().isEmpty()) {
			w.setPortfolioId(workflow.getPortfolioId());
		} else if (!workflow.getAccntId().isEmpty()) {
			w.setAccntId(workflow.getAccntId());
		}
		for (AccntStepAttribute item : list) {
			StepAttr.Builder s = StepAttr.newBuilder();
			s.setStepDescId(item.getStepId());
			s.setWorkflowAttrId(item.getFlowAttriId());
			s.setStepAttrId(item.getStepAttriId());
			s.setOffFlag(Integer.parseInt(item.getOffFlag().getRaw()));
			s.setFrozenCapital(item.isFrozenCapital());

			s.setFrozenCoupons(item.isFrozenCoupons());

			s.setOwnerTypeValue(Integer.parseInt(item.getTarget().getRaw()));
			s.setInstructionType(Integer.parseInt(item.getInstructType().getRaw()));
			s.setEnableAction(item.getEnableAction());
			s.setSameLevelAction(Integer.parseInt(item.getSameLevelAction().getRaw()));
			s.setDistributeFlag(item.isDistributeFlag());
			s.setHasQuickApprovalPermit(item.isFastApr());
			s.addAllOwner(item.getObjIds());
			s.setOrderAmount(item.getOrderAmount());

			if (item.getClassifyIds().size() > 0) {
				s.setClassifyId(item.getClassifyIds().get(0));
			}
			for (Integer side : item.getSides()) {
				if (side == 0) {
					continue;
				}
				s.addSide(Side.forNumber(side));
			}

			for (String sponsorId : item.getSponsorIds()) {
				s.addSponsor(sponsorId);
			}

			w.addStep(s.build());
		}
		workApi.updateWorkFlowAttr(w.build());
	}

	public void deleteWorkflowAttr(String flowAttriId) throws MException {
		workApi.deleteWorkFlowAttr(flowAttriId);
	}

	@Override
	public List<WorkFlowDescriptor> getDescriptors(List<Integer> flowIds) throws MException {
		// Each API descriptor becomes a factory-wired WorkFlowDescriptor, kept in API order.
		List<WorkFlowDescriptor> list = new LinkedList<>();
		workApi.getDescriptors(flowIds).forEach(item -> {
			WorkFlowDescriptor w1 = new WorkFlowDescriptor();
			w1.setAf(af);
			w1.update(item);
			list.add(w1);
		});

		// A final entry carrying only the name 无 is always appended after the API results. It has
		// no factory and no API data behind it.
		WorkFlowDescriptor w = new WorkFlowDescriptor();
		w.setName("无");
		list.add(w);

		return list;
	}

	@Override
	public void doAction(Instruction instruction, int actionId, String remark) throws MException {

		workApi.doAction(instruction.getEntryId(), actionId, instruction.getPortfolioName(), remark);
	}

	/**
	 * status is never changed, so the method returns true whenever the API call completes. A
	 * failed check can reach the caller only as a thrown MException. This overload sends an empty
	 * post id.
	 */
	public boolean checkInsStatus(String id, int type) throws MException {
		boolean status = true;
		workApi.checkInstructionStatus(id, type, "");
		return status;
	}

	public boolean checkInsStatus(String id, int type, String postId) throws MException {
		boolean status = true;
		workApi.checkInstructionStatus(id, type, postId);
		return status;
	}

	@Override
	public void doDistribute(Instruction instruction, int actionId, String userId, String remark) throws MException {
		workApi.doDistribute(instruction.getEntryId(), actionId, instruction.getPortfolioName(), userId, remark);
	}

}
