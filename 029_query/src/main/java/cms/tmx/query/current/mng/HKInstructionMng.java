/*
 * Loads instructions from the instruction service, either for a set of fund accounts or for a list
 * of instruction IDs, and wraps each one in an ObSimpleInstruction with the creator's name filled
 * in. Each batch is then enriched with current workflow tasks and display fields. Incoming notices
 * are recorded in a lock-guarded pending map keyed by instruction ID or execution reference, and
 * queryToBeQuery drains that map and re-queries all of those IDs in one call. getWorkflow fetches
 * the current tasks of the whole batch in a single request, then transferField derives step flags,
 * reference data, the owning product label, cumulative quantity and a price description for each
 * instruction.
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
 * As a singleton, one instance serves every injector, so the pending map below is shared by all
 * callers that add to it or drain it.
 */
@Creatable
@Singleton
public class HKInstructionMng {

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
    protected  INewRefMng refMng;
    @Inject
    protected IDictMap dictMap;
    public static final int FIRST_SETP_ID = 1;

    /** 日志输出 */
    protected static final Logger logger = LogManager.getLogger(HKInstructionMng.class);

    /**
     * A null or empty account list returns an empty list without calling the service. Otherwise
     * one request filters by the market group and by every account's new cash account ID. Unlike
     * queryByIds, an MException from getWorkflow propagates to the caller here.
     */
    public List<ObSimpleInstruction> query(List<FundAccount> list,String marketGrp) throws MException {
        List<ObSimpleInstruction> instructionList = new ArrayList<>();
        if (list == null || list.isEmpty()){
            return instructionList;
        }
        GetInstructionsReq req = new GetInstructionsReq();
        req.setMarketGroup(marketGrp);
        List<String> extCashAccntIds = list.stream().map(item -> item.getNewCashAccntId())
                                                    .collect(Collectors.toList());
        req.setExtCashAccntId(extCashAccntIds);
        List<Instruction<?>> instructions = ins.getInstructions(req);
        // A null reply from the service is treated the same as no instructions.
        if(instructions == null){
            return instructionList;
        }
        for (Instruction<?> instruction : instructions) {
            ObSimpleInstruction obIns = new ObSimpleInstruction();
            // The creator name is set on the service DTO before update copies it, so the wrapper
            // receives it together with the other fields.
            instruction.setCreatorName(userService.getCreditUserName(instruction.getCreator()).get());
            obIns.update(instruction);
            instructionList.add(obIns);
        }
        // 集成工作流信息
        getWorkflow(instructionList);
        return instructionList;
    }

    /**
     * Keys are the IDs still to be re-queried; the notice values are never read back, only the key
     * set is. A repeated ID overwrites its entry, so each ID is queried once per drain. Every
     * access goes through lockTobeQuery.
     */
    protected Map<String, MxNotice> mapToBeQuery = new HashMap<>();
    protected ReentrantLock lockTobeQuery = new ReentrantLock();

    /**
     * 添加待查询的ID
     *
     * @param report
     */
    public void addToBeQuery(MxNotice report) {

        this.lockTobeQuery.lock();
        try {
            if (report instanceof InstructionReport) {
                InstructionReport instReport = InstructionReport.class.cast(report);
                instReport.getReport().getInstructionList().forEach(each -> {
                    String id1 = each.getInstructionId();
                    this.mapToBeQuery.put(id1, report);
                });

            }
            if (report instanceof ExecutionReport) {
                ExecutionReport exeReport = ExecutionReport.class.cast(report);
                final String id = exeReport.getReport().getReference();
                this.mapToBeQuery.put(id, report);
            }

        } finally {
            this.lockTobeQuery.unlock();

        }

    }

    /**
     * 添加待查询的ID
     *
     * @param instruction
     */
    public void addToBeQuery(ObSimpleInstruction instruction) {
        this.lockTobeQuery.lock();
        try {
            // The empty report is only a placeholder value; queryToBeQuery reads nothing but the
            // key.
            this.mapToBeQuery.put(instruction.getId(),new InstructionReport());
        } finally {
            this.lockTobeQuery.unlock();
        }
    }

    /**
     * 查询待查询的ID
     *
     * @return
     * @throws MException
     */
    public List<ObSimpleInstruction> queryToBeQuery() throws MException {
        // The IDs are copied and the map cleared while holding the lock, and the remote query runs
        // after it is released. Notices that arrive during the query are therefore kept for the
        // next drain instead of being lost or blocking.
        List<String> listIDs=null;
        this.lockTobeQuery.lock();
        try {
             listIDs = new LinkedList<String>(this.mapToBeQuery.keySet());

            this.mapToBeQuery.clear();
        } finally {
            this.lockTobeQuery.unlock();
        }
        // If nothing is pending, an empty list is returned without a service call.
        if (listIDs.isEmpty()) {
            return new ArrayList<ObSimpleInstruction>();
        }
        return this.queryByIds(listIDs);
    }

    /**
     * 按ID查询指令
     *
     * @param ids
     * @return
     * @throws MException
     */
    public List<ObSimpleInstruction> queryByIds(List<String> ids) throws MException {
        // Workflow enrichment failures are only logged here, so the caller still receives the
        // instructions, possibly without task data or derived fields.
        List<ObSimpleInstruction> instructionList = new ArrayList<>();
        GetInstructionsReq req = new GetInstructionsReq();
        req.setInstructionId(ids);
        List<Instruction<?>> instructions = ins.getInstructions(req);
        for (Instruction<?> instruction : instructions) {
            ObSimpleInstruction ins = new ObSimpleInstruction();
            instruction.setCreatorName(this.userService.getCreditUserName(instruction.getCreator()).get());
            ins.update(instruction);
            instructionList.add(ins);
        }
        // 集成工作流信息
        try {
            this.getWorkflow(instructionList);
        } catch (Exception e) {
            logger.error("指令查询工作流信息出错", e);
        }

        return instructionList;
    }

    /**
     * Entry IDs of the whole batch go out in one request, and the returned map is keyed by entry
     * ID. An MException while converting one instruction is logged and the loop moves on, so one
     * bad entry does not stop the rest.
     */
    protected void getWorkflow(List<ObSimpleInstruction> instructionList) throws MException {
        List<String> workflowIds = instructionList.stream().map(item -> item.getEntryId())
                .collect(Collectors.toList());

        Map<String, WorkflowTaskList> workflowCurrentTasks = this.workflowApi.getWorkflowCurrentTasks(workflowIds);


        for (ObSimpleInstruction ins : instructionList) {
            try {
                if("202010200000000005".equals(ins.getId())){
                    System.out.println();
                }
                // Instructions with no current task list still go through transferField, so their
                // reference data and price text are filled.
                if (workflowCurrentTasks.get(ins.getEntryId())==null) {
                    this.transferField(ins);
                    continue;
                }
                ins.setCanCancel(workflowCurrentTasks.get(ins.getEntryId()).isCanCancel());
                ins.fillTask(workflowCurrentTasks.get(ins.getEntryId()).getTaskList());
                this.transferField(ins);
            } catch (MException e) {
                logger.error(new StringBuilder(String.valueOf(ins.getId())).append(" 信息转换出错：").toString(), e);
            }
        }
    }

    /**
     * Step flags are only ever set to true. A task whose permissions include the common execute
     * action marks an order step; otherwise permission "2" or "6" marks an approve step. Across
     * several tasks both flags can end up set.
     */
    protected void transferField(ObSimpleInstruction ins) throws MException {
        List<WorkflowTask> workflowTasks = ins.getWorkflowTasks();
        for (WorkflowTask workflowTask : workflowTasks) {
            if (workflowTask.getPermissibleList().contains(WorkflowOptEnum.NEW_WORKFLOW_COMMON_EXECUTE.actionId)) {
                ins.setIsOrderStep(true);
            } else if (workflowTask.getPermissibleList().contains("2")
                    || workflowTask.getPermissibleList().contains("6")) {
                ins.setIsApproveStep(true);
            }
        }

        // When the reference item needs a NEEQ query, stock info is fetched first so that the
        // level info and transfer method copied next are current.
        RefItem refItem = refMng.getItem(ins.getSecType(),ins.getSecMarket(),ins.getSecurityCode());
        if (refItem != null) {
            if (refItem.isNeeqQuery()) {
                refMng.queryStockInfo(refItem);
            }
            ins.setLevelInfo(refItem.getLevelInfo());
            ins.setTransferMethod(refItem.getTransferMethod());
        }
        String marketGroup = MarketUtils.getMarketGroup(ins.getSecMarket());
        // Only the first account entry of the order detail is used to find the fund account.
        if(!ins.getOrderDetail().getAccntSecInfo().isEmpty()){
            AccountId accountId = ins.getOrderDetail().getAccntSecInfo().get(0).getAccountId();

            FundAccount fundAcc = this.fundService.getFundAccountByCashAccntId(accountId.getCashAccntId(), marketGroup);
            // For the XHKG market the CCS fund account replaces the result of the market-group
            // lookup.
            if (ins.getMarket().getRaw().equals("XHKG"))
                fundAcc = this.fundService.getCcsFundAccount(accountId.getCashAccntId());
            // With no fund account the investor ID stays empty, giving a label like "name()". The
            // label is only set when a product ID is present.
            String investorId = "";
            if (fundAcc != null) {
                investorId = fundAcc.getInvestId();
            }
            if (ins.getProductId() != null && !"".equals(ins.getProductId())) {
                ins.setBelongTo(productService.getProductDetailFromCache(ins.getProductId()).getName() + "(" + investorId + ")");
            }
        }
        // Cumulative quantity is amount divided by average price, e.g. 10000 / 12.5 = 800. A zero
        // average price gives 0 instead of dividing.
        if (ins.getAvgPx() != 0) {
            ins.setCumQty(ins.getCumAmount() / ins.getAvgPx());
        } else {
            ins.setCumQty(0);
        }
        // 价格保留三位小数
        double price = Math.round(ins.getOrderDetail().getPrice() * 1000) / 1000.00;
        //买一二三四五，卖一二三四五
        if (ins.getOrderDetail().getPlateLevels() != 0) {
            // A non-zero plate level is lowered by 11 and written back to the order detail, and
            // that value is the key for the instr_handicap dictionary. The order type is then
            // cleared and the method returns, so no other price text is built. The stored plate
            // level no longer matches what the service sent.
            ins.getOrderDetail().setPlateLevels(ins.getOrderDetail().getPlateLevels()-11);
            ins.setInsPriceStr("盘口-" + dictMap.get("instr_handicap",ins.getOrderDetail().getPlateLevels()));
            ins.getOrderDetail().setOrdType(OrdType.ORD_TYPE_UNDEFINED);
            return;
        }
        //市价委托 49
        if ("49".equals(ins.getOrderDetail().getOrdType().getValue())) {
            // A market order gets its text only when a time in force is present; otherwise the
            // price string is left as it was.
            if (ins.getOrderDetail().getTif() != null) {
                ins.setInsPriceStr("市价");
            }
        } else if ("50".equals(ins.getOrderDetail().getOrdType().getValue())) {
            //限价委托 50
            if (price <= 0 || "3".equals(Integer.toString(ins.getOrderDetail().getPriceRestriction()))) {
                // A non-positive price, or price restriction 3, shows only the dictionary label of
                // the restriction, without a price.
                ins.setInsPriceStr(dictMap.get(MxDict.CSTR_PRICE_TYPE_LIMITED, ins.getOrderDetail().getPriceRestriction()));
            } else {
                // price was rounded to three decimals, e.g. 12.34567 * 1000 = 12345.67, which
                // rounds to 12346 and gives 12.346. BigDecimal built from its string prints it
                // without exponent notation.
                ins.setInsPriceStr(dictMap.get(MxDict.CSTR_PRICE_TYPE_LIMITED, ins.getOrderDetail().getPriceRestriction()) + "-" + new BigDecimal(price + "").toPlainString());
            }
        } else if ("99".equals(ins.getOrderDetail().getOrdType().getValue())) {
            //盘后固定价 99
            ins.setInsPriceStr("盘后固定价-"+price);
        }
    }
}
