/*
 * Queries fund-detail instructions, either by portfolio or by instruction id, and turns each into
 * an ObInstruction with a creator name, trading platform and workflow flags. Notices are queued by
 * id through addToBeQuery into a lock-guarded map, and queryToBeQuery drains that map into one
 * queryByIds call. getTradePlatform maps the counter id of the first account entry's sub fund
 * account to a platform label. getWorkflow attaches the current tasks and derives the order,
 * approve and to-do flags in transferField.
 */
package cms.tmx.query.current.mng;

import cms.tmx.core.MException;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.notice.InstructionReport;
import cms.tmx.entity.notice.MxNotice;
import cms.tmx.entity.trade.instruction.ObInstruction;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.entity.web.workflow.WorkflowTaskList;
import cms.tmx.http.instruction.api.InstructionServiceApi;
import cms.tmx.http.instruction.dto.GetInstructionsReq;
import cms.tmx.http.instruction.dto.Instruction;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.query.current.models.OtcPortfolioAccountModel;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class NewInstructionMng {
	@Inject
	private InstructionServiceApi ins;
	@Inject
	private UserMngServiceImpl userService;
	@Inject
	private OtcPortfolioAccountModel portfolioModel;
	@Inject
	private WorkflowTemplateApi workflowApi;
	public static final int FIRST_SETP_ID = 1;
	/**
	 * Platform labels chosen by counter id in getTradePlatform.
	 */
	private static final String SELL = "直销";
	private static final String HCJK = "星河数据";
	private static final String FOCUS = "一户通";
	
	private static final Logger logger = LogManager.getLogger(NewInstructionMng.class);

	/**
	 * The portfolio list must be non-null; an empty list returns an empty result without a service
	 * call. Only FundDetail instructions are requested. getTradePlatform reads each instruction's
	 * first OTC account entry before any workflow data is attached, and workflow failures
	 * propagate to the caller here.
	 */
	public List<ObInstruction> query(List<String> portfolioIds) throws MException {
		List<ObInstruction> instructionList = new ArrayList<>();
		if (portfolioIds.isEmpty()) {
			return instructionList;
		}
		GetInstructionsReq req = new GetInstructionsReq();
		req.setPortfolioId(portfolioIds);
		req.setInstructionType("FundDetail");
		List<Instruction<?>> instructions = ins.getInstructions(req);
		if (instructions == null) {
			return instructionList;
		}
		for (Instruction<?> instruction : instructions) {
			ObInstruction obIns = new ObInstruction();
			instruction.setCreatorName(userService.getCreditUserName(instruction.getCreator()).get());
			obIns.update(instruction);
			getTradePlatform(obIns);
			instructionList.add(obIns);
		}
		getWorkflow(instructionList);
		return instructionList;
	}
	
	
	
	/**
	 * Pending instruction ids mapped to the notice that named them. Only the keys are read, and
	 * every access holds lockTobeQuery.
	 */
	private Map<String, MxNotice> mapToBeQuery = new HashMap<>();
	private ReentrantLock lockTobeQuery = new ReentrantLock();
	/**
	 * An instruction report queues each id it lists, and an execution report queues its reference.
	 * Other notice types are ignored.
	 */
	public void addToBeQuery(MxNotice report) {
		lockTobeQuery.lock();
		try {
			if (report instanceof InstructionReport) {
				InstructionReport instReport = InstructionReport.class.cast(report);
				instReport.getReport().getInstructionList().forEach(each -> {
					String instructionId = each.getInstructionId();
					mapToBeQuery.put(instructionId, report);
				});
			}
			
			if (report instanceof ExecutionReport) {
				ExecutionReport exeReport = ExecutionReport.class.cast(report);
				String id = exeReport.getReport().getReference();
				mapToBeQuery.put(id, report);
			}
		} finally {
			lockTobeQuery.unlock();
		}
		
	}
	
	/**
	 * Queues one instruction by its id. The stored value is never read.
	 */
	public void addToBeQuery(ObInstruction instruction) {
		lockTobeQuery.lock();
		try {
			mapToBeQuery.put(instruction.getId(), new InstructionReport());
		} finally {
			lockTobeQuery.unlock();
		}
	}
	
	
	/**
	 * Takes a snapshot of the ids and clears them under the lock, then queries outside it.
	 * Duplicates collapse, so A, B, A becomes one request for [A, B].
	 */
	public List<ObInstruction> queryToBeQuery() throws MException {
		lockTobeQuery.lock();
		List<String> listIDs = null;
		try {
		    listIDs = new LinkedList<>(mapToBeQuery.keySet());
			mapToBeQuery.clear();	
		} finally {
			lockTobeQuery.unlock(); 
		}
		if (listIDs.isEmpty()) {
			return new ArrayList<>();
		}
		return queryByIds(listIDs);
	}
	
	/**
	 * Workflow errors are logged rather than thrown, so the instructions still come back, but
	 * without task data or flags.
	 */
	public List<ObInstruction> queryByIds(List<String> ids) throws MException {
		List<ObInstruction> instructionList = new ArrayList<>();
		GetInstructionsReq req = new GetInstructionsReq();
		req.setInstructionId(ids);
		// the fund instructions of those ids, as query lists them: another panel's (an HK one
		// approved through NewInstructionModel) has no fund detail for getTradePlatform
		req.setInstructionType("FundDetail");
		List<Instruction<?>> instructions = this.ins.getInstructions(req);
		for (Instruction<?> instruction : instructions) {
			ObInstruction ins = new ObInstruction();
			instruction.setCreatorName(userService.getCreditUserName(instruction.getCreator()).get());
			ins.update(instruction);
			getTradePlatform(ins);
			instructionList.add(ins);
		}
		try {
			getWorkflow(instructionList);
		} catch (MException | Exception e) {
			logger.error("指令查询工作流信息出错", e);
		}
		return instructionList;
	}
	
	private void getWorkflow(List<ObInstruction> instructionList) throws MException {
		List<String> workflowIds = new ArrayList<>();
		for (ObInstruction ins : instructionList) {
			workflowIds.add(ins.getEntryId());
		}
		Map<String, WorkflowTaskList> workflowCurrentTasks = workflowApi.getWorkflowCurrentTasks(workflowIds);
		for (ObInstruction ins : instructionList) {
			if ("202005070000000003".equals(ins.getId())) {
				System.out.println();
			}
			if (workflowCurrentTasks.get(ins.getEntryId()) == null) {
				continue;
			}
			ins.setCanCancel(workflowCurrentTasks.get(ins.getEntryId()).isCanCancel());
			ins.fillTask(workflowCurrentTasks.get(ins.getEntryId()).getTaskList());
			transferField(ins);
		}
	}
	
	/**
	 * Permission codes that make a task a to-do item. They are compared against whole
	 * comma-separated entries.
	 */
	private static final List<String> TODO_OPTS = Arrays.asList("0","1","2","4","5","6","8","11");
	private void transferField(ObInstruction ins) throws MException {
		boolean todo = false;
		List<WorkflowTask> workflowTasks = ins.getWorkflowTasks();
		for(WorkflowTask workflowTask : workflowTasks) {
			if (workflowTask.getPermissibleList().contains("4")) {
				ins.setIsOrderStep(true);
			} else if(workflowTask.getPermissibleList().contains("2") || workflowTask.getPermissibleList().contains("6")) {
				ins.setIsApproveStep(true);
			}
			//所有可做待办的操作列表
			for (String opt : workflowTask.getPermissibleList().split(",")) {
				if (TODO_OPTS.contains(opt))  {
					todo = true;
				}
			}
		} 
		ins.setTodo(todo);
	}
	
	/**
	 * Shows that splitting a string with no comma yields one element, so a single-code list such
	 * as "1" is still checked by the to-do loop.
	 */
	public static void main(String[] args) {
		String[] split = "1".split(",");
		System.out.println(split.length);
	}
	
	/**
	 * The counter id is stored whenever it is present. Only three counter ids map to the FOCUS,
	 * HCJK and SELL labels, and any other id leaves the platform unset. A missing sub account or
	 * an empty counter id is logged together with the cash account id.
	 */
	private void getTradePlatform(ObInstruction obIns) {
		CcsSubFundAccount subFund = portfolioModel.getSubFundAccountById(obIns.getOtcOrderDetail().getAccntSecInfo().get(0).getAccountId().getCashAccntId());
		if (subFund != null && !StringUtils.isEmpty(subFund.getCounterId())) {
			obIns.setCounterId(subFund.getCounterId());
			switch(subFund.getCounterId()) {
			case "99999-01-01": 
				obIns.setTradePlatform(FOCUS);
				break;
			case "55555-04-01": 
				obIns.setTradePlatform(HCJK);
				break;
			case "99999-04-01": 
				obIns.setTradePlatform(SELL);
				break;
			}
		} else {
			logger.error(obIns.getId() + "根据指令详情从投组模型获取二级账号失败，获取交易平台名称失败" 
					+ obIns.getOtcOrderDetail().getAccntSecInfo().get(0).getAccountId().getCashAccntId());
		}
	}


}
