/*
 * Keeps the list of Hong Kong OTC parent instructions, filling the NeeqInstructionModel contract
 * with its own queries and workflow calls. query() schedules fullQuery on sdFullQuery (3000 ms),
 * which loads instructions for fund accounts tied to XHKG. Pushes on "uap.push.InsEvent", workflow
 * task completions and addToDirty instead queue instruction ids in insMng and start specQuery on
 * sdSpecQuery (1000 ms). specQuery then merges only the re-queried instructions into the list.
 * init subscribes the handler field, and close removes that same handler.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.FundAccount;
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
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.mng.HKInstructionMng;
import cms.tmx.query.current.mng.InstructionExecMng;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class HKInstructionModel extends NeeqInstructionModel {

    @Inject
    @Named("base.path")
    protected String pathBase;

    /**
     * 查询任务调取器
     */
    @Inject
    protected MScheduler sdFullQuery;

    @Inject
    protected MScheduler sdSpecQuery;

    @Inject
    protected HKInstructionMng insMng;
    @Inject
    protected InstructionExecMng resourceDetailMng;

    @Inject
    protected PositionFactory fPos;

    @Inject
    protected IFundAccountService fundAccService;

    @Inject
    protected IFundAccountService faccService;

    /**
     * 通信对象创建工厂
     */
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

    /**
     * 母指令列表
     */
    protected MxList<ObSimpleInstruction> list = new MxList<>();

    protected Gson gson = new Gson();

    protected String marketGroup;

    /**
     * Held in a field so that close unsubscribes the exact instance init subscribed; a new lambda
     * written in close would be a different object.
     */
    protected MEventHandler handler = event -> onPush(event);

    /**
     * 查询间隔时间ms
     */
    protected static final int FULL_QUERY_INTERVAL = 3000;

    /**
     * 查询间隔时间ms
     */
    protected static final int SPEC_QUERY_INTERVAL = 1000;

    @Override
    @PostConstruct
    public void init() {
        sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
        sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);

        es.subscribe("uap.push.InsEvent", handler);
    }

    @Override
    @PreDestroy
    protected void close() {
        es.unSubscribe("uap.push.InsEvent", handler);
    }

    @Override
    public void query() {
        sdFullQuery.schedule(event -> {
            try {
                fullQuery();
            } catch (MException e) {
                logger.error("instruction query failed", e);
            } catch (Exception e) {
                logger.error("instruction query failed", e);
            }
        });
    }

    @Override
    protected void runSpecQuery() {
        // Each push, workflow completion and addToDirty call asks for this run, and each run
        // queries whatever insMng has queued at that moment.
        sdSpecQuery.schedule(event -> {
            try {
                specQuery();
            } catch (MException e) {
                logger.error("instruction query failed", e);
            } catch (Exception e) {
                logger.error("instruction query failed", e);
            }
        });
    }

    @Override
    protected void specQuery() throws MException {
        List<ObSimpleInstruction> listInstruction = insMng.queryToBeQuery();
        // An empty queue returns before updateDirty, so no change notification fires when nothing
        // was queued.
        if (listInstruction.isEmpty()) {
            return;
        }
        updateDirty(listInstruction);
    }

    @Override
    protected void updateDirty(List<ObSimpleInstruction> listInstruction) {
        // Merged with updatePart, unlike the update call fullQuery makes with its whole result.
        list.updatePart(listInstruction);
        changed();
    }

    @Override
    protected void onPush(MEvent event) {
        onInstructionPush(event);
    }

    @Override
    protected void onInstructionPush(MEvent event) {
        // The push object is turned back into a JSON string before parsing; a null message or one
        // without an instruction is ignored.
        JsonObject pushMsg = event.getObj(JsonObject.class);
        logger.info("HK instruction push :"+pushMsg.toString());
        HttpInsPushMessage insPushMsg = gson.fromJson(pushMsg.toString(), HttpInsPushMessage.class);
        if (insPushMsg == null||insPushMsg.getInstruction()==null) {
            return;
        }
        // Only SimpleDetail and SimpleAlgoDetail instruction types are handled; other types, and
        // any market group other than OTC, return before the list or queue is touched.
        if (!StringUtils.belongto(insPushMsg.getInstruction().getType(),
                new String[] { "SimpleDetail", "SimpleAlgoDetail" })) {
            return;
        }
        // A new object carrying only the id serves both as the lookup key into the list and as the
        // queued entry.
        ObSimpleInstruction obIns = new ObSimpleInstruction();
        obIns.setId(insPushMsg.getInstruction().getId());

        if (!"OTC".equals(insPushMsg.getMarketGroup())) {
            return;
        }
        ObSimpleInstruction obNeeqInstruction = list.get(obIns);
        // A row already shown is patched from the push right away, before the re-query finishes.
        // An id not yet in the list is still queued, which lets specQuery bring that instruction
        // in.
        if (obNeeqInstruction != null) {
            obNeeqInstruction.update(insPushMsg);
        }
        insMng.addToBeQuery(obIns);
        logger.error("港股推送查询刷新");
        runSpecQuery();
    }

    @Override
    public void addToDirty(ObSimpleInstruction instruction) {
        insMng.addToBeQuery(instruction);
        runSpecQuery();
    }

    @Override
    protected void addToDirty(List<ObSimpleInstruction> dirtyList) {
        dirtyList.stream().forEach(each -> insMng.addToBeQuery(each));
        runSpecQuery();
    }

    /**
     * Returns true only for a non-empty resource id together with a type of 52, 56 or 70; the
     * instruction id is not consulted.
     */
    @Override
    protected boolean careReport(String instructionId, String resourceId, String type) {
        if (resourceId.isEmpty()) {
            return false;
        }
        if (!type.equals("52") && !type.equals("56") && !type.equals("70")) { // 暂时只关心指令的状态，不关心其他任务状态的变化
            return false;
        }
        return true;
    }

    @Override
    public void update(ObSimpleInstruction instruction, int actionId) throws MException {
    }

    @Override
    protected void fullQuery() throws MException {

        ObservableList<FundAccount>//
                list =  FxUtils.newList();

       for (FundAccount acc : fundAccService.getExtAssetFundAccs()) {
           // An account qualifies when its market is XHKG, or when its invest markets text is
           // non-empty and contains XHKG. For example, an account with another market but invest
           // markets listing XHKG is included.
           if ("XHKG".equals(acc.getMarket()) || (acc.investmarketsProperty().get().equals("") == false && acc.investmarketsProperty().get().contains("XHKG"))) {
               list.add(acc);
           }
       }
        // The loaded instructions for the chosen accounts are limited to the OTC group and passed
        // to the list in one update.
        getList().update(insMng.query(list, "OTC")); // 刷新查询结果
        changed();

    }

    /*
     * Getter
     */

    @Override
    public MxList<ObSimpleInstruction> getList() {
        return list;
    }

    @Override
    public String getMarketGrp() {
        return marketGroup;
    }

    @Override
    public void setMarketGrp(String marketGrp) {
        this.marketGroup = marketGrp;
    }

    @Override
    protected String getUnit(String secType, String market) {
        return QueryUtils.getUnit(secType, market);
    }

    @Override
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
     * audit, reject and confirm differ only in the action string they pass to complateTask.
     */
    @Override
    public void audit(ObSimpleInstruction instruction, String action, WorkflowTask task,
            List<WorkflowAttachment> attachments) throws MException {
        complateTask(instruction, action, task, attachments);
    }

    @Override
    public void execInsTask(ObSimpleInstruction instruction) throws MException {
    }

    @Override
    public void reject(ObSimpleInstruction instruction, String action, WorkflowTask task,
            List<WorkflowAttachment> attachments) throws MException {
        complateTask(instruction, action, task, attachments);
    }

    @Override
    public void confirm(ObSimpleInstruction instruction, String action, WorkflowTask task,
            List<WorkflowAttachment> attachments) throws MException {
        complateTask(instruction, action, task, attachments);
    }

    /**
     * Sends the task id, action and the instruction's workflow entry id to the workflow service,
     * adding attachments as JSON when given. If the response carries a result whose approved flag
     * is false, the method stops there. Otherwise, including when the response has no result, the
     * instruction id is queued and specQuery runs so the new status is fetched.
     */
    @Override
    public void complateTask(ObSimpleInstruction instruction, String action, WorkflowTask task,
            List<WorkflowAttachment> attachments) throws MException {
        ComplateTaskReq req = new ComplateTaskReq();
        req.setTaskId(task.getTaskId());
        req.setOperate(action);
        req.setWorkflowId(instruction.getEntryId());
        // 若有上传附件，则加上，否则不用设置
        if (attachments != null) {
            req.setAttachment(gson.toJson(attachments));
        }
        ResponseData<?> resp = workflowApi.complateTask(req);
        if (resp.getRes() != null) {
            ComplateTaskResp auditRes = gson.fromJson(resp.getRes().toString(), ComplateTaskResp.class);
            if (!auditRes.isApproved()) {
                return;
            }
        }
        // 加入到被查询的指令数组里面再次进行查询最新的状态
        ObSimpleInstruction obIns = new ObSimpleInstruction();
        obIns.setId(instruction.getId());
        insMng.addToBeQuery(obIns);
        runSpecQuery();
    }

    @Override
    public void confirmExecution(ConfirmExecutionReq req) throws MException {
        execApi.confirmExecution(req);
    }

    /**
     * Only the workflow service is called, with the entry id; the instruction is not queued for a
     * re-query here.
     */
    @Override
    public void cancel(ObSimpleInstruction instruction) throws MException {
        CancelWorkflowReq req = new CancelWorkflowReq();
        req.setWorkflowId(instruction.getEntryId());
        workflowApi.cancelWorkflow(req);
    }

    /**
     * Fetches the OTC current leg details for this instruction, then handles each of its account
     * pairs. A pair takes the matching leg's target quantity during an approval step, or its
     * available order quantity otherwise, and all pairs are then summed. For example, pairs
     * matched to legs of 100 and 250 give 350, which is written to the instruction and to its
     * first job when jobs exist.
     */
    @Override
    public void udpateAvailableOrderQty(ObSimpleInstruction instruction) throws MException {
        GetLegDetailsReq req = new GetLegDetailsReq();
        req.setMarketGroup("OTC");
        req.setQueryType(QueryType.QUERY_TYPE_DETAIL);
        req.setType(Type.CURRENT);
        List<String> ids = new ArrayList<>();
        ids.add(instruction.getId());
        req.setInstructionId(ids);
        List<LegDetail> legDetails = insApi.getLegDetails(req);
        List<AccntSecInfo> accSecInfo = instruction.getOrderDetail().getAccntSecInfo();
        long availableQty = 0;
        for (AccntSecInfo accntSecInfo : accSecInfo) {
            for (LegDetail leg : legDetails) {
                if (accntSecInfo.getAccountId().getCashAccntId().equals(leg.getExtCashAccntId())
                        && accntSecInfo.getAccountId().getSecAccntId().equals(leg.getExtSecAccntId())) {
                    if(instruction.isIsApproveStep()){
                        accntSecInfo.setAvailableQty(leg.getTargetQty());
                
                    }else{
                        accntSecInfo.setAvailableQty(leg.getAvailOrderQty());
                    }

                }
            }
            // The sum is taken after the inner loop, so when two legs match one pair, only the
            // later leg's quantity counts. A pair with no matching leg adds the available quantity
            // it already held.
            availableQty += accntSecInfo.getAvailableQty();

        }
        if (instruction.getJobs() != null && instruction.getJobs().size() > 0) {
            ExecJob job = instruction.getJobs().get(0);
            job.setAvailOrderQty(availableQty);
        }

        instruction.setAvailOrderQty(availableQty);
    }
}
