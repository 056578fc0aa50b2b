/*
 * Loads instructions from the instruction service and turns each into an ObSimpleInstruction
 * carrying a creator name, workflow task flags, security ref data, an owning product label and a
 * display price string. query fetches by cash accounts and market group, and queryByIds fetches by
 * instruction id. Notices arrive through addToBeQuery, which records instruction ids in a
 * lock-guarded map. queryToBeQuery drains that map and re-fetches the ids in one batch, so
 * repeated notices for one id between drains cost a single lookup. Both fetch paths end in
 * getWorkflow, which attaches the current tasks and calls transferField for each instruction.
 */
package cms.tmx.query.current.mng;

import cms.tmx.core.MException;
import cms.tmx.define.IDictMap;
import cms.tmx.define.MxDict;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.notice.InstructionReport;
import cms.tmx.entity.notice.MxNotice;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.web.workflow.WorkflowOptEnum;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.entity.web.workflow.WorkflowTaskList;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.base.AccountId;
import cms.tmx.http.instruction.api.InstructionServiceApi;
import cms.tmx.http.instruction.dto.GetInstructionsReq;
import cms.tmx.http.instruction.dto.Instruction;
import cms.tmx.manage.IProductService;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.utils.MarketUtils;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;

import cmx.tmx.data.INewRefMng;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Injected as one shared instance, so the pending-id map below is shared by every caller of
 * addToBeQuery and queryToBeQuery.
 */
@Creatable
@Singleton
public class NeeqInstructionMng {
	@Inject
	protected InstructionServiceApi ins;
	@Inject
	protected UserMngServiceImpl userService;
	@Inject
	protected WorkflowTemplateApi workflowApi;
	@Inject
	protected FundAccountMngServiceImpl fundService;
	@Inject
	protected IProductService productService;
	@Inject
	protected INewRefMng refMng;
	@Inject
	protected IDictMap dictMap;
	public static final int FIRST_SETP_ID = 1;
	
	protected static final Logger logger = LogManager.getLogger(NeeqInstructionMng.class);

	/**
	 * A null or empty account list returns an empty list without calling the service. Otherwise
	 * one request carries every account's new cash account id plus the market group, and a null
	 * service result also gives an empty list. Unlike queryByIds, a failure inside getWorkflow
	 * propagates to the caller here.
	 */
	public List<ObSimpleInstruction> query(List<FundAccount> list, String marketGrp) throws MException {
		List<ObSimpleInstruction> instructionList = new ArrayList<>();
		if (list == null || list.isEmpty()) {
			return instructionList;
		}
		GetInstructionsReq req = new GetInstructionsReq();
		req.setMarketGroup(marketGrp);
		List<String> extCashAccntIds = list.stream().map(item -> item.getNewCashAccntId()).collect(Collectors.toList());
		req.setExtCashAccntId(extCashAccntIds);
		List<Instruction<?>> instructions = ins.getInstructions(req);
		if (instructions == null) {
			return instructionList;
		}
		for (Instruction<?> instruction : instructions) {
			ObSimpleInstruction obIns = new ObSimpleInstruction();
			instruction.setCreatorName(userService.getCreditUserName(instruction.getCreator()).get());
			obIns.update(instruction);
			instructionList.add(obIns);
		}
		getWorkflow(instructionList);
		return instructionList;
	}
	
	
	
	/**
	 * Pending instruction ids mapped to the notice that named them. Only the keys are read later,
	 * so a second notice for the same id simply replaces the value. Every access holds
	 * lockTobeQuery.
	 */
	protected Map<String, MxNotice> mapToBeQuery = new HashMap<>();
	protected ReentrantLock lockTobeQuery = new ReentrantLock();
	/**
	 * An instruction report queues every instruction id it lists, and an execution report queues
	 * its reference as an id. Any other notice type is ignored.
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
	 * Queues one instruction by its id. The stored report value is never read, because
	 * queryToBeQuery uses only the keys.
	 */
	public void addToBeQuery(ObSimpleInstruction instruction) {
		lockTobeQuery.lock();
		try {
			mapToBeQuery.put(instruction.getId(), new InstructionReport());
		} finally {
			lockTobeQuery.unlock();
		}
	}
	
	
	/**
	 * Copies and clears the ids under the lock, then queries outside it, so notices arriving
	 * during the service call wait for the next drain instead of blocking. Example: queuing A, B
	 * and then A again sends one request for [A, B]. Drained ids are not queued again if
	 * queryByIds throws.
	 */
	public List<ObSimpleInstruction> queryToBeQuery() throws MException {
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
	 * Workflow errors are caught and logged, so the instructions are still returned, just without
	 * the fields that getWorkflow and transferField would have filled.
	 */
	public List<ObSimpleInstruction> queryByIds(List<String> ids) throws MException {
		List<ObSimpleInstruction> instructionList = new ArrayList<>();
		GetInstructionsReq req = new GetInstructionsReq();
		req.setInstructionId(ids);
		List<Instruction<?>> instructions = this.ins.getInstructions(req);
		for (Instruction<?> instruction : instructions) {
			ObSimpleInstruction ins = new ObSimpleInstruction();
			instruction.setCreatorName(userService.getCreditUserName(instruction.getCreator()).get());
			ins.update(instruction);
			instructionList.add(ins);
		}
		try {
			getWorkflow(instructionList);
		} catch (MException | Exception e) {
			logger.error("指令查询工作流信息出错", e);
		}
		return instructionList;
	}
	
	/**
	 * Fetches the current tasks for all entry ids in one call and matches them back by entry id.
	 * An instruction with no task list still goes through transferField, so its ref data, owner,
	 * quantity and price text are filled anyway. An MException for one instruction is logged and
	 * the loop moves on to the next.
	 */
	protected void getWorkflow(List<ObSimpleInstruction> instructionList) throws MException {
		List<String> workflowIds =  instructionList.stream().map(item -> item.getEntryId()).collect(Collectors.toList());
		Map<String, WorkflowTaskList> workflowCurrentTasks = workflowApi.getWorkflowCurrentTasks(workflowIds);
		for (ObSimpleInstruction ins : instructionList) {
			try {
				if ("202010200000000005".equals(ins.getId())) {
					System.out.println();
				}
				if(workflowCurrentTasks.get(ins.getEntryId()) == null) {
					transferField(ins);
					continue;
				}
				ins.setCanCancel(workflowCurrentTasks.get(ins.getEntryId()).isCanCancel());
				ins.fillTask(workflowCurrentTasks.get(ins.getEntryId()).getTaskList());
				transferField(ins);
			} catch (MException e) {
				logger.error(ins.getId() + " 信息转换出错：", e);
			}
		}
	}
	
	/**
	 * The flag checks are substring tests on the permissible string: a task permitting the
	 * common-execute action marks an order step, and otherwise "2" or "6" marks an approve step.
	 * Flags are only ever set to true here.
	 */
	protected void transferField(ObSimpleInstruction ins) throws MException {
		List<WorkflowTask> workflowTasks = ins.getWorkflowTasks();
		for(WorkflowTask workflowTask : workflowTasks) {
			if (workflowTask.getPermissibleList().contains(WorkflowOptEnum.NEW_WORKFLOW_COMMON_EXECUTE.actionId)) {
				ins.setIsOrderStep(true);
			} else if (workflowTask.getPermissibleList().contains("2") || workflowTask.getPermissibleList().contains("6")) {
				ins.setIsApproveStep(true);
			}
		}
		// ref get stock info
		RefItem refItem = refMng.getItem(ins.getSecType(), ins.getSecMarket(), ins.getSecurityCode());
		// 更新园区ref信息
		if (refItem != null) {
			// A ref item flagged for a NEEQ query has its stock info refreshed before the level
			// and transfer method are copied, so the copied values come from the refreshed item.
			if (refItem.isNeeqQuery()) {
				refMng.queryStockInfo(refItem);
			}
			ins.setLevelInfo(refItem.getLevelInfo());
			ins.setTransferMethod(refItem.getTransferMethod());
		}
		// set belongTo
		String marketGrp = MarketUtils.getMarketGroup(ins.getSecMarket());
		// The owner comes from the first account entry only, and for market XHKG the CCS fund
		// account replaces the market-group lookup. belongTo is set only when a product id exists,
		// as the product name followed by the investor id in brackets, for example Alpha(123). The
		// investor id is empty when no fund account is found.
		if (!ins.getOrderDetail().getAccntSecInfo().isEmpty()) {
			AccountId accountId = ins.getOrderDetail().getAccntSecInfo().get(0).getAccountId();
			FundAccount fundAcc = fundService.getFundAccountByCashAccntId(accountId.getCashAccntId(),marketGrp);
			if (ins.getMarket().getRaw().equals("XHKG")) {
				fundAcc = fundService.getCcsFundAccount(accountId.getCashAccntId());
			}
			String investorId = "";
			if (fundAcc != null) {
				investorId = fundAcc.getInvestId();
			}
			if (ins.getProductId() != null && !ins.getProductId().isEmpty()) {
				ins.setBelongTo(productService.getProductDetailFromCache(ins.getProductId()).getName() 
						+ "(" + investorId + ")");
				
			}
		}
		// set cumQty
		if (ins.getAvgPx() != 0.0) {
			// Quantity is amount divided by average price, so 10000 at 2.5 gives 4000. A zero
			// average price gives 0 instead of dividing by zero.
			ins.setCumQty(ins.getCumAmount() / ins.getAvgPx());
		} else {
			ins.setCumQty(0.0);
		}
		
		if (ins.getOrderDetail().getPlateLevels() != 0) {
          //盘口交易
          String insPriceType = "盘口-";
          // The stored plate level is shifted down by 11 in the order detail itself before the
          // instr_handicap lookup, so 12 becomes 1. The order type is then set to undefined.
          ins.getOrderDetail().setPlateLevels(ins.getOrderDetail().getPlateLevels() - 11);
          ins.setInsPriceStr(insPriceType + dictMap.get("instr_handicap", ins.getOrderDetail().getPlateLevels()));
          ins.getOrderDetail().setOrdType(OrdType.ORD_TYPE_UNDEFINED);
        } else if ("49".equals(ins.getOrderDetail().getOrdType().getValue())) {
          // 市价交易
          if (ins.getOrderDetail().getTif() != null) {
            // The market price label comes from the tif value and the max price levels via
            // MarketUtils, looked up in the market price dictionary. Nothing is set when tif is
            // null.
            String neeqMarketPriceType =
                MarketUtils.getNeeqMarketPriceType(ins.getOrderDetail().getTif().getValue(),
                    ins.getOrderDetail().getMaxPriceLevels());
            String insPriceType = "市价-";
            ins.setInsPriceStr(insPriceType + dictMap.get(MxDict.CSTR_PRICE_TYPE_MKT, neeqMarketPriceType));
          }
        } else if ("50".equals(ins.getOrderDetail().getOrdType().getValue())) {
          // 限价交易
        	  if(ins.getOrderDetail().getPrice() > 0  && !"3".equals(Integer.toString(ins.getOrderDetail().getPriceRestriction()))) {
        		
        		  // With a positive price and a restriction other than 3, the label is the
        		  // restriction's dictionary text plus the price in plain notation. BigDecimal
        		  // built from the double's string turns 1.5E-4 into 0.00015. Otherwise the label
        		  // is the dictionary text alone.
        		  String instrprice = dictMap.get(MxDict.CSTR_PRICE_TYPE_LIMITED, ins.getOrderDetail().getPriceRestriction());
        		  ins.setInsPriceStr(instrprice + "-"+new BigDecimal(String.valueOf(ins.getOrderDetail().getPrice())).toPlainString());
        	  }else {
        		  ins.setInsPriceStr(dictMap.get(MxDict.CSTR_PRICE_TYPE_LIMITED, ins.getOrderDetail().getPriceRestriction()));
        	  }
        } else if ("99".equals(ins.getOrderDetail().getOrdType().getValue())) {
          // 盘后交易
          ins.setInsPriceStr("盘后固定价" + "-"+ins.getOrderDetail().getPrice());
        }
	}

}
