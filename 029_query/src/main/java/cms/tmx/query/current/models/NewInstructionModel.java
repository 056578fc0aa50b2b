/*
 * Keeps a shared, observable list of instructions up to date and sends the workflow and execution
 * requests that act on those instructions. The list is refreshed in two ways. fullQuery reloads it
 * for the portfolio ids from portfModel. specQuery merges in only the entries queued in insMng
 * through addToBeQuery. Pushed instruction events, addToDirty and approved workflow steps each
 * queue an instruction and schedule the targeted query, and every refresh that changes the list
 * ends with changed() to notify listeners.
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
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionExec;
import cms.tmx.entity.trade.instruction.ObInstruction;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.web.resp.ResponseData;
import cms.tmx.entity.web.workflow.CancelWorkflowReq;
import cms.tmx.entity.web.workflow.ComplateTaskReq;
import cms.tmx.entity.web.workflow.ComplateTaskResp;
import cms.tmx.entity.web.workflow.WorkflowAttachment;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.http.base.AccountId;
import cms.tmx.http.instruction.api.ExecutionServiceApi;
import cms.tmx.http.instruction.api.InstructionServiceApi;
import cms.tmx.http.instruction.dto.ConfirmExecutionReq;
import cms.tmx.http.instruction.dto.ExecTask;
import cms.tmx.http.instruction.dto.ExecuteTaskReq;
import cms.tmx.http.instruction.dto.TaskArgument;
import cms.tmx.http.workflow.api.WorkflowServiceApi;
import cms.tmx.http.workflow.dto.CompleteTaskNewReq;
import cms.tmx.http.workflow.dto.HttpInsPushMessage;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.mng.InstructionExecMng;
import cms.tmx.query.current.mng.NewInstructionMng;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * One shared instance, so every view that injects it reads the same list and the same refresh
 * queue.
 */
@Creatable
@Singleton
public class NewInstructionModel extends MxModel {
	private static final Logger logger = LogManager.getLogger(NewInstructionModel.class);

	/**
	 * Drives full reloads of the list; query() schedules work on it.
	 */
	@Inject
    protected MScheduler sdFullQuery;
	/**
	 * Drives targeted reloads; runSpecQuery() schedules work on it, separately from full reloads.
	 */
	@Inject
    protected MScheduler sdSpecQuery;

	/**
	 * Passed to sdFullQuery.setInterval in init; SPEC_QUERY_INTERVAL plays the same role for
	 * sdSpecQuery.
	 */
	private static final int FULL_QUERY_INTERVAL = 3000;

	private static final int SPEC_QUERY_INTERVAL  = 1000;

	/**
	 * Holds the refresh queue: push handling, addToDirty and task completion add to it through
	 * addToBeQuery, and specQuery reads it through queryToBeQuery.
	 */
	@Inject
	private NewInstructionMng insMng;

    /**
     * Kept in a field so close() can pass the same reference to unSubscribe; a new lambda there
     * would be a different object.
     */
    private MEventHandler handler = event -> onPush(event);

	@Inject
	protected InstructionExecMng resourceDetailMng;

	@Inject
	protected PositionFactory fPos;

	@Inject
	protected IFundAccountService fundAccService;

	@Inject
	private HttpBaseApi httpBaseApi;

	private String marketGroup;

	@Inject
	private OtcPortfolioAccountModel portfModel;
	
	@Inject
	protected IFundAccountService faccService;
	
	@Inject
	protected MObjFactory of;

    /**
     * fullQuery replaces its contents through update, while updateDirty merges only the returned
     * entries through updatePart.
     */
    protected MxList<ObInstruction> list = new MxList<> ();

    @Inject
    protected MEventService es;

    @Inject
    @Named("base.path")
    private String pathBase;

    @Inject
    private WorkflowTemplateApi workflowApi;

    @Inject
    private InstructionServiceApi insApi;

    @Inject
    private ExecutionServiceApi execApi;

    @Inject
    private WorkflowServiceApi api;

    /**
     * Shared by push parsing, attachment serialization and parsing of workflow responses.
     */
    private Gson gson = new Gson();


    /**
     * Sets both intervals at construction, so they are in place before any caller can schedule a
     * query.
     */
    @PostConstruct
    public void init(){
    	sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);

		es.subscribe("uap.push.InsEvent", handler);
		es.subscribe("uap.push.TradeReport", event -> onERPush(event));
    }

    private void onERPush(MEvent e) {
    }

    @PreDestroy
    private void close() {
    	es.unSubscribe("uap.push.InsEvent", handler);
    }

	/**
	 * Schedules a full query of the instruction list
	 */
	public void query(){
		// Exceptions are caught inside the scheduled task, so a failed query is logged and does
		// not propagate out of the scheduled callback.
		sdFullQuery.schedule(event -> {
            try {
            	fullQuery();
			} catch (MException | Exception e) {
				logger.error("instruction query failed", e);
			}
        });
	}

	/**
	 * Called after every addToBeQuery, so each newly queued instruction gets a targeted refresh.
	 */
	private void runSpecQuery(){
		sdSpecQuery.schedule(event -> {
            try {
            	specQuery();
			} catch (MException | Exception e) {
				logger.error("instruction query failed", e);
			}
        });
	}

	/**
	 * On an empty queue it returns before updateDirty, so listeners are not notified when nothing
	 * was fetched.
	 */
	private void specQuery() throws MException {
		List<ObInstruction> listInstruction = insMng.queryToBeQuery();
        if(listInstruction.isEmpty()){
            return;
        }
        updateDirty(listInstruction);
    }

	/**
	 * Merges only the given instructions into the list and then fires one change notification for
	 * the whole batch.
	 */
	protected void updateDirty(List<ObInstruction> listInstruction)  {
		list.updatePart(listInstruction);
		changed();
	}


    private void onPush(MEvent event) {
		onInstructionPush(event);
	}

	/**
	 * The JSON payload is converted to a string and mapped onto HttpInsPushMessage. Only pushes
	 * whose instruction type is "FundDetail" trigger a refresh; any other type, or a missing
	 * instruction, is ignored.
	 */
	private void onInstructionPush(MEvent event) {
		JsonObject pushMsg = event.getObj(JsonObject.class);
		logger.info("instruction push :" + pushMsg.toString());
		HttpInsPushMessage insPushMsg = gson.fromJson(pushMsg.toString(), HttpInsPushMessage.class);

		if (insPushMsg != null && insPushMsg.getInstruction() != null && "FundDetail".equals(insPushMsg.getInstruction().getType())) {
			// Only the id is set, because the targeted query uses it to fetch the full
			// instruction.
			ObInstruction obIns = new ObInstruction();
			obIns.setId(insPushMsg.getInstruction().getId());
			insMng.addToBeQuery(obIns);
			runSpecQuery();
		}
	}
	
	/**
	 * Public entry for callers that know a single instruction has changed.
	 */
	public void addToDirty(ObInstruction instruction){
		insMng.addToBeQuery(instruction);

		runSpecQuery();
	}

	/**
	 * Queues the whole batch first and schedules the targeted query once, rather than once per
	 * element.
	 */
	private void addToDirty(List<ObInstruction> dirtyList){
		dirtyList.stream().forEach(each -> insMng.addToBeQuery(each));

		runSpecQuery();
	}

	@SuppressWarnings("unchecked")
	private void onExecutionPush(MEvent event) {

		// Events whose payload is not an ExecutionReport are dropped before any field is read.
		if(!(event.getObj() instanceof ExecutionReport)){
			return;
		}

		ExecutionReport report = ExecutionReport.class.cast(event.getObj());
		String resourceId = report.getReport().getResourceId();
		String instructionId = report.getReport().getReference();
		// The numeric report type is turned into a string so careReport can compare it with its
		// string codes.
		String type = Integer.toString(report.getType());
		if (!careReport(instructionId, resourceId, type)) {
			return;
		}

		ObInstruction ins = new ObInstruction();
		ins.setId(instructionId);
		// The report itself is what gets queued for the targeted query.
		insMng.addToBeQuery(report);

		runSpecQuery();
	}

	/**
	 * Returns true only when resourceId is non-empty and type is one of the three codes listed.
	 * For example, ("I1", "R1", "56") gives true, ("I1", "", "56") gives false, and ("I1", "R1",
	 * "1") gives false.
	 */
	private boolean careReport(String instructionId, String resourceId, String type) {
		if (resourceId.isEmpty()) {
			return false;
		}

		if (!type.equals("52") && !type.equals("56") && !type.equals("70")) {
			return false;
		}
		return true;
	}


    public void update(ObInstruction instruction, int actionId) throws MException {

    }

	/**
	 * The portfolio ids come from portfModel at call time, so a change of portfolio selection
	 * shows up on the next full reload.
	 */
	private void fullQuery() throws MException {
	        getList().update(insMng.query(portfModel.getPortfolioIds())) ;
		changed();
	}

    public MxList<ObInstruction> getList(){
        return list;
    }
    
    public String getMarketGrp(){
    	return marketGroup;
    }
    
    public void setMarketGrp(String marketGrp){
    	this.marketGroup = marketGrp;
    }
	
	protected String getUnit(String secType, String market) {
		return QueryUtils.getUnit(secType, market);
	}

	/**
	 * Recalculates the per-account quantities on the instruction and discards the returned total.
	 */
	public void refreshResource(Instruction instruction) throws MException {
		udpateAvailableOrderQty(instruction);
	}


	@SuppressWarnings("unchecked")
	public long udpateAvailableOrderQty(Instruction instruction) throws MException {
		long availableOrderQty = 0;
		// query(2, "") depends on the instruction set on resourceDetailMng just before it, so
		// these two calls must stay in this order.
		resourceDetailMng.setInstruction(instruction);
		List<InstructionExec> detailList = resourceDetailMng.query(2, "");
		if (instruction.isRegular()) {
			for (InstructionExec detail : detailList) {
				// isSub chooses whether details are matched by sub or external security account. A
				// later detail for the same account overwrites an earlier one, so regular and algo
				// instructions keep the last match rather than a sum.
				String secAcc = instruction.getOrderAdvice().isSub() ?
						detail.getSubSecAccntId() : detail.getExtSecAccntId();
				instruction.getOrderAdvice().getAccSecInfoList().forEach(each -> {
					if (each.getSecAccntId().equals(secAcc)) {
						each.setOrderAvailableQuantity(detail.getAvailableQty());
					}
				});
			}
			for (AccntSecInfo accntSecInfo : instruction.getOrderAdvice().getAccSecInfoList())
				availableOrderQty += accntSecInfo.getOrderAvailableQuantity();
			instruction.getOrderAdvice().setOrderAvailableQuantity(availableOrderQty);
			return availableOrderQty;
		} else if(instruction.isAlgo()) {
			for (InstructionExec detail : detailList) {
				String secAcc = instruction.getAlgoParam().isSub() ?
						detail.getSubSecAccntId() : detail.getExtSecAccntId();
				instruction.getAlgoParam().getAccSecInfoList().forEach(each -> {
					if (each.getSecAccntId().equals(secAcc)) {
						each.setOrderAvailableQuantity( detail.getAvailableQty());
					}
				});
			}
			for (AccntSecInfo accntSecInfo : instruction.getAlgoParam().getAccSecInfoList())
				availableOrderQty += accntSecInfo.getOrderAvailableQuantity();
			// The total is narrowed to int with intValue for the algo parameters, while the full
			// long is returned.
			instruction.getAlgoParam().setOrderAvailableQuantity(Long.valueOf(availableOrderQty).intValue());
			return availableOrderQty;
		}else if (instruction.isBlock()){
			// Block instructions copy the resource's available quantity and fall through to return
			// 0.
			instruction.getTrdCtrRptAdvice().setOrderAvailableQuantity(instruction.getResource().getAvailOrderQty());
		}else if(instruction.isFutures()) {	//FUTURES
			// Each account gets the sum of its own matching details, so the sum below is the
			// combined total.
			for (AccntSecInfo each : instruction.getOrderAdvice().getAccSecInfoList()) {
				long accAvail = 0;
				for (InstructionExec detail : detailList) {
					if (each.getSecAccntId().equals(detail.getExtSecAccntId())) {
						// Futures always match on the external account, and several details add
						// up: A with 100 and 30 gets 130.
						accAvail += detail.getAvailableQty();
					}
				}
				each.setOrderAvailableQuantity(accAvail);
			}
			for (AccntSecInfo accntSecInfo : instruction.getOrderAdvice().getAccSecInfoList())
				availableOrderQty += accntSecInfo.getOrderAvailableQuantity();
			instruction.getOrderAdvice().setOrderAvailableQuantity(availableOrderQty);
			return availableOrderQty;
		}

		// Instruction types not handled above leave the instruction unchanged and return 0.
		return availableOrderQty;
	}

	/**
	 * Records one outcome on the Result for each instruction in order; an exception inside the
	 * loop records false and logs the instruction id.
	 */
	public Result batchApprove(List<Instruction> instructionsCanBeApproved) {
		Result result = new Result();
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
	 * Audit, reject and confirm all send the same completion request; only the action string
	 * differs.
	 */
	public void audit(ObInstruction instruction, String action, WorkflowTask task, List<WorkflowAttachment> attachments) throws MException {
		complateTask(instruction.getId(), instruction.getEntryId(), action, task, attachments);
	}
	
	public void audit(ObSimpleInstruction instruction, String action, WorkflowTask task, List<WorkflowAttachment> attachments) throws MException {
		complateTask(instruction.getId(), instruction.getEntryId(), action, task, attachments);
	}

    /**
     * Builds a request with one task that carries the order details. The account is taken from the
     * first AccntSecInfo, so an empty list throws. Side.valueOf throws IllegalArgumentException
     * when the side string is not a Side constant name.
     */
    public void execInsTask(ObInstruction instruction) throws MException {
	    ExecuteTaskReq req = new ExecuteTaskReq();
		req.setInstructionId(instruction.getId());

		ExecTask execTask = new ExecTask();
		execTask.setInstructionId(instruction.getId());
		TaskArgument taskArg = new TaskArgument();
		taskArg.setAccntLevel(AccntLevel.ACCNT_LEVEL_SUB);
		taskArg.setType("type.googleapis.com/proto.instruction.TaskArgument");
		taskArg.setInstrument(instruction.getOtcOrderDetail().getInstrument());
		taskArg.setOrderQty(instruction.getOtcOrderDetail().getOrderQty());
		taskArg.setPrice(instruction.getOtcOrderDetail().getPrice());
		taskArg.setSide(Side.valueOf(instruction.getSide()));
		AccountId accountId = new AccountId();
		accountId.setCashAccntId(instruction.getOtcOrderDetail().getAccntSecInfo().get(0).getAccountId().getCashAccntId());
		accountId.setSecAccntId(instruction.getOtcOrderDetail().getAccntSecInfo().get(0).getAccountId().getSecAccntId());
		taskArg.setAccountId(accountId);

		// A transfer becomes two legs that share the account, quantity and price: the instrument
		// is transferred out and the underlying is transferred in.
		if ("SIDE_TRANSFER".equals(instruction.getSide())) {
			TaskArgument underlying = new TaskArgument();
			underlying.setAccntLevel(AccntLevel.ACCNT_LEVEL_SUB);
			underlying.setType("type.googleapis.com/proto.instruction.TaskArgument");
			underlying.setInstrument(instruction.getOtcOrderDetail().getUnderlying());
			underlying.setOrderQty(instruction.getOtcOrderDetail().getOrderQty());
			underlying.setPrice(instruction.getOtcOrderDetail().getPrice());
			underlying.setAccountId(accountId);

			taskArg.setSide(Side.SIDE_TRANSFER_OUT);
			underlying.setSide(Side.SIDE_TRANSFER_IN);
			execTask.setArgument(Arrays.asList(taskArg, underlying));
		} else {
			execTask.setArgument(Arrays.asList(taskArg));
		}
		req.getTask().add(execTask);

		insApi.execInstructionTask(req);
	}

	public void reject(ObInstruction instruction, String action, WorkflowTask task, List<WorkflowAttachment> attachments) throws MException {
		complateTask(instruction.getId(), instruction.getEntryId(), action, task, attachments);
	}

	public void confirm(ObInstruction instruction, String action, WorkflowTask task, List<WorkflowAttachment> attachments) throws MException {
		complateTask(instruction.getId(), instruction.getEntryId(), action, task, attachments);
	}

	/**
	 * Attachments are sent as JSON only when the list is non-null. When the response carries a
	 * result that is not approved, the method returns without a refresh; when the result is null,
	 * the instruction is still queued and refreshed.
	 */
	public void complateTask(String instructionId, String entryId, String action,
                             WorkflowTask task, List<WorkflowAttachment> attachments) throws MException {
		ComplateTaskReq req = new ComplateTaskReq();
		req.setTaskId(task.getTaskId());
		req.setOperate(action);
		req.setWorkflowId(entryId);
		if(attachments != null) {
			req.setAttachment(gson.toJson(attachments));
		}

		ResponseData<?> resp = workflowApi.complateTask(req);
		if (resp.getRes() != null) {
			ComplateTaskResp auditRes = gson.fromJson(resp.getRes().toString(), ComplateTaskResp.class);
			if (!auditRes.isApproved()) {
				return;
			}
		}

		ObInstruction obIns = new ObInstruction();
		obIns.setId(instructionId);
		insMng.addToBeQuery(obIns);
		runSpecQuery();
	}

	public void confirmExecution(ConfirmExecutionReq req) throws MException {
		execApi.confirmExecution(req);
	}

	/**
	 * The entry id serves as the workflow id, as it does in the completion requests.
	 */
	public void cancel(ObInstruction instruction) throws MException {
		CancelWorkflowReq req = new CancelWorkflowReq();
		req.setWorkflowId(instruction.getEntryId());
		workflowApi.cancelWorkflow(req);
	}

	/**
	 * Adds the operating user to the request and sends it as a one-element list. Unlike
	 * complateTask, the refresh depends on the parsed response reporting approval.
	 */
	public void complateTaskNew(String instructionId, String entryId, String action,
			WorkflowTask task, List<WorkflowAttachment> attachments) throws MException {
		CompleteTaskNewReq req = new CompleteTaskNewReq();
		req.setTaskId(task.getTaskId());
		req.setOperate(action);
		req.setWorkflowId(entryId);
		req.setOpUser(httpBaseApi.getHttpOpUser());
		if(attachments != null) {
			req.setAttachment(gson.toJson(attachments));
		}

		String resp = api.complateTaskNew(Arrays.asList(req));
		ComplateTaskResp auditRes = gson.fromJson(resp, ComplateTaskResp.class);
		if (!auditRes.isApproved()) {
			return;
		}

		ObInstruction obIns = new ObInstruction();
		obIns.setId(instructionId);
		insMng.addToBeQuery(obIns);
		runSpecQuery();
	}
}
