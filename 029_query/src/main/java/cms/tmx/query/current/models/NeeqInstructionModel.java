/*
 * Keeps a list of instructions that a view can observe and refreshes it in two ways: a full query
 * for all fund accounts under market group "CCS", and a targeted query of only those instructions
 * queued in NeeqInstructionMng. Push events on "uap.push.InsEvent", workflow task completions and
 * addToDirty calls queue instructions by id and schedule the targeted query, which merges its
 * results into the list. Each list update is followed by changed(). init must run before pushes
 * arrive, and close removes the subscription.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.Result;
import cms.tmx.entity.factory.PositionFactory;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.web.resp.ResponseData;
import cms.tmx.entity.web.workflow.CancelWorkflowReq;
import cms.tmx.entity.web.workflow.ComplateTaskReq;
import cms.tmx.entity.web.workflow.ComplateTaskResp;
import cms.tmx.entity.web.workflow.WorkflowAttachment;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.http.api.datahub.QueryType;
import cms.tmx.http.api.datahub.Type;
import cms.tmx.http.instruction.api.ExecutionServiceApi;
import cms.tmx.http.instruction.api.InstructionServiceApi;
import cms.tmx.http.instruction.dto.AccntSecInfo;
import cms.tmx.http.instruction.dto.ConfirmExecutionReq;
import cms.tmx.http.instruction.dto.GetLegDetailsReq;
import cms.tmx.http.instruction.dto.LegDetail;
import cms.tmx.http.workflow.dto.ExecJob;
import cms.tmx.http.workflow.dto.HttpInsPushMessage;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.mng.InstructionExecMng;
import cms.tmx.query.current.mng.NeeqInstructionMng;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class NeeqInstructionModel extends MxModel {

	@Inject
	@Named("base.path")
	protected String pathBase;

	@Inject
	protected MScheduler sdFullQuery;
	@Inject
	protected MScheduler sdSpecQuery;

	@Inject
	protected NeeqInstructionMng insMng;

	@Inject
	protected InstructionExecMng resourceDetailMng;


	@Inject
	protected PositionFactory fPos;

	@Inject
	protected IFundAccountService fundAccService;

	@Inject
	protected IFundAccountService faccService;

	@Inject
	protected MObjFactory of;

	@Inject
	protected MEventService es;

	@Inject
	protected WorkflowTemplateApi workflowApi;

	@Inject
	protected InstructionServiceApi insApi;

	@Inject
	protected ExecutionServiceApi execApi;

	protected MxList<ObSimpleInstruction> list = new MxList<>();
	protected Gson gson = new Gson();
	protected String marketGroup;

	/**
	 * The handler is kept in a field so that the same instance is passed to both subscribe and
	 * unSubscribe.
	 */
	protected MEventHandler handler = event -> onPush(event);

	/**
	 * These values go to the two schedulers' setInterval in init, so the full query runs at three
	 * times the interval of the targeted one.
	 */
	protected static final int FULL_QUERY_INTERVAL = 3000;
	protected static final int SPEC_QUERY_INTERVAL = 1000;


	@PostConstruct
	public void init() {
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
		es.subscribe("uap.push.InsEvent", handler);
	}

	@PreDestroy
	protected void close() {
		es.unSubscribe("uap.push.InsEvent", handler);
	}

	/**
	 * start query
	 **/
	public void query() {
		// Failures are only logged, so an exception never leaves the scheduled task.
		sdFullQuery.schedule(event -> {
			try {
				fullQuery();
			} catch (Exception | MException e) {
				logger.error("instruction query failed", e);
			}
		});
	}

	protected void runSpecQuery() {
		sdSpecQuery.schedule(event -> {
			try {
				specQuery();
			} catch (Exception | MException e) {
				logger.error("instruction query failed", e);
			}
		});
	}

	protected void specQuery() throws MException {


		// Returns the instructions queued through addToBeQuery. When none are queued, the list is
		// left as it is and changed() is not called.
		List<ObSimpleInstruction> listInstruction = getInsMng().queryToBeQuery();
		if (listInstruction.isEmpty()) {
			return;
		}
		updateDirty(listInstruction);
	}

	protected void updateDirty(List<ObSimpleInstruction> listInstruction) {
		// Only the re-queried instructions go to updatePart, while fullQuery passes the whole
		// query result to update.
		list.updatePart(listInstruction);
		changed();
	}

	protected void onPush(MEvent event) {
		onInstructionPush(event);
	}

	protected void onInstructionPush(MEvent event) {
		// The JSON payload is turned back into text and parsed by Gson into HttpInsPushMessage.
		JsonObject pushMsg = event.getObj(JsonObject.class);
		logger.info("instruction push :" + pushMsg.toString());
		HttpInsPushMessage insPushMsg = gson.fromJson(pushMsg.toString(), HttpInsPushMessage.class);
		if (insPushMsg == null) {
			return;
		}
		// Drops pushes that carry no instruction or whose instruction type is not "SimpleDetail".
		if (insPushMsg.getInstruction() == null || !"SimpleDetail".equals(insPushMsg.getInstruction().getType())) {
			return;
		}
		// A probe carrying only the id serves both as the key for the list lookup and as the
		// object queued for re-query.
		ObSimpleInstruction obIns = new ObSimpleInstruction();
		obIns.setId(insPushMsg.getInstruction().getId());
		ObSimpleInstruction obNeeqInstruction = list.get(obIns);
		// Pushes for the "OTC" market group are dropped before any change to the list.
		if ("OTC".equals(insPushMsg.getMarketGroup())) {
			return;
		}
		// A known instruction is patched in place from the push. An instruction not yet in the
		// list is still queued, so the targeted query can fetch it.
		if (obNeeqInstruction != null) {
			obNeeqInstruction.update(insPushMsg);
		}
		getInsMng().addToBeQuery(obIns);
		runSpecQuery();

	}

	public void addToDirty(ObSimpleInstruction instruction) {
		getInsMng().addToBeQuery(instruction);
		runSpecQuery();
	}

	/**
	 * Queues every entry first and then schedules the targeted query once for the whole batch.
	 */
	protected void addToDirty(List<ObSimpleInstruction> dirtyList) {
		dirtyList.stream().forEach((each) -> getInsMng().addToBeQuery(each));
		runSpecQuery();
	}

	/**
	 * The result depends only on resourceId and type. It is true when resourceId is non-empty and
	 * type is "52", "56" or "70". For example, ("a", "r1", "56") gives true, while ("a", "r1",
	 * "53") and ("a", "", "52") give false.
	 */
	protected boolean careReport(String instructionId, String resourceId, String type) {
		if (resourceId.isEmpty()) {
			return false;
		}
		if (!type.equals("52") && !type.equals("56") && !type.equals("70")) {
			return false;
		}
		return true;
	}

	public void update(ObSimpleInstruction instruction, int actionId) throws MException {
	}

	/**
	 * query all instructions
	 * 
	 * @throws MException
	 */
	protected void fullQuery() throws MException {
		// Queries all instructions for the current fund accounts in market group "CCS" and hands
		// the whole result to the list's update.
		getList().update(getInsMng().query(fundAccService.getFundAccountList(), "CCS"));
		changed();

	}

	public MxList<ObSimpleInstruction> getList() {
		return list;
	}

	public String getMarketGrp() {
		return marketGroup;
	}

	public void setMarketGrp(String marketGrp) {
		this.marketGroup = marketGrp;
	}

	protected String getUnit(String secType, String market) {
		return QueryUtils.getUnit(secType, market);
	}

	public Result batchApprove(List<Instruction> instructionsCanBeApproved) {
		Result result = new Result();
		// Calls operate once per instruction. If that call throws, the failure is logged with the
		// instruction id and recorded as false.
		for (Instruction instruction : instructionsCanBeApproved) {
			try {
				result.operate(true);
			} catch (Exception e) {
				result.operate(false);
				logger.error("批量审批中" + instruction.getId() + "审批失败: ", e);
			}
		}
		return result;
	}

	/**
	 * audit, reject and confirm all go through complateTask and differ only in the action string
	 * they pass.
	 */
	public void audit(ObSimpleInstruction instruction, String action, WorkflowTask task,
			List<WorkflowAttachment> attachments) throws MException {
		complateTask(instruction, action, task, attachments);
	}

	public void execInsTask(ObSimpleInstruction instruction) throws MException {
	}

	public void reject(ObSimpleInstruction instruction, String action, WorkflowTask task,
			List<WorkflowAttachment> attachments) throws MException {
		complateTask(instruction, action, task, attachments);
	}

	public void confirm(ObSimpleInstruction instruction, String action, WorkflowTask task,
			List<WorkflowAttachment> attachments) throws MException {
		complateTask(instruction, action, task, attachments);
	}

	/**
	 * 完成工作流任务，审核通过后重新查询该指令
	 * 
	 * @param instruction 指令
	 * @throws MException
	 */
	public void complateTask(ObSimpleInstruction instruction, String action, WorkflowTask task,
			List<WorkflowAttachment> attachments) throws MException {


		// The workflow is identified by the instruction's entryId, and the task by the given
		// WorkflowTask.
		ComplateTaskReq complate = new ComplateTaskReq();
		complate.setTaskId(task.getTaskId());
		complate.setOperate(action);
		complate.setWorkflowId(instruction.getEntryId());
		// Attachments are sent as a JSON string. With null, no attachment is set on the request.
		if (attachments != null) {
			complate.setAttachment(gson.toJson(attachments));
		}
		ResponseData<?> resp = workflowApi.complateTask(complate);
		// When the response has a result and it is not approved, the method returns without
		// queuing a re-query. When the result is null, the re-query below still runs.
		if (resp.getRes() != null) {
			ComplateTaskResp auditRes = gson.fromJson(resp.getRes().toString(), ComplateTaskResp.class);
			if (auditRes.isApproved()) {
				// 审核结果通过
			} else {
				return;
				// 审核结果不通过
			}
		}

			// Queues an id-only probe so the targeted query reloads this instruction after the
			// task completes.
			ObSimpleInstruction obIns = new ObSimpleInstruction();
			obIns.setId(instruction.getId());
			insMng.addToBeQuery(obIns);
			runSpecQuery();


	}

	public void confirmExecution(ConfirmExecutionReq req) throws MException {
		execApi.confirmExecution(req);
	}

	/**
	 * Cancels the workflow found by entryId. No re-query is queued here.
	 */
	public void cancel(ObSimpleInstruction instruction) throws MException {
		CancelWorkflowReq req = new CancelWorkflowReq();
		req.setWorkflowId(instruction.getEntryId());
		workflowApi.cancelWorkflow(req);
	}

	public void udpateAvailableOrderQty(ObSimpleInstruction instruction) throws MException {
		// Requests the current detail legs of this single instruction in market group "CCS".
		GetLegDetailsReq legDetailsReqNeeq = new GetLegDetailsReq();
		legDetailsReqNeeq.setMarketGroup("CCS");
		legDetailsReqNeeq.setQueryType(QueryType.QUERY_TYPE_DETAIL);
		legDetailsReqNeeq.setType(Type.CURRENT);

		List<String> ids = new ArrayList<>();
		ids.add(instruction.getId());
		legDetailsReqNeeq.setInstructionId(ids);

		List<LegDetail> legDetails = insApi.getLegDetails(legDetailsReqNeeq);

		List<AccntSecInfo> accSecInfo = instruction.getOrderDetail().getAccntSecInfo();
		long availableQty = 0L;


		// A leg matches an account when both its external cash and external security account ids
		// match. During the approve step the leg's targetQty is used, otherwise its availOrderQty.
		// If several legs match, the last one wins. An account with no matching leg keeps its
		// earlier availableQty, which is still added to the total.
		for (AccntSecInfo accntSecInfo : accSecInfo){
			for (LegDetail leg : legDetails){
				if (accntSecInfo.getAccountId().getCashAccntId().equals(leg.getExtCashAccntId()) &&
						accntSecInfo.getAccountId().getSecAccntId().equals(leg.getExtSecAccntId())){
					if (instruction.isIsApproveStep()){
						accntSecInfo.setAvailableQty(leg.getTargetQty());
					}else {
						accntSecInfo.setAvailableQty(leg.getAvailOrderQty());
					}
				}
			}
			// For example, two accounts whose legs give 300 and 200 produce a total of 500.
			availableQty = (long) (availableQty + accntSecInfo.getAvailableQty());
		}

		// Only the first job gets the total, and only when the job list is non-null and non-empty.
		if (instruction.getJobs()!= null && instruction.getJobs().size() > 0){
			ExecJob job = instruction.getJobs().get(0);
			job.setAvailOrderQty(availableQty);
		}
		instruction.setAvailOrderQty(availableQty);
	}

	public NeeqInstructionMng getInsMng() {
		return insMng;
	}

	public void setInsMng(NeeqInstructionMng insMng) {
		this.insMng = insMng;
	}

}
