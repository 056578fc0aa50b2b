/*
 * Keeps one shared list of SGE-group OTC executions, filled by a scheduled query and extended by
 * pushed execution events. query() schedules a task on sdFullQuery that clears the list and then
 * asks the execution API either for the single instruction set through setObInstruction, or once
 * for each SGE cash account in accntMap. Query results and pushed executions go through the same
 * conversion: attachment JSON is parsed, the security sub-type is resolved, the data is copied
 * into an ObExecutionOtc, the user id is replaced by a user name, and the market label and
 * investor ids are filled by afterUpdate. Query results are merged with updatePart and pushed ones
 * appended with add, and each path ends with changed().
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.trade.instruction.ObInstruction;
import cms.tmx.http.api.core.SecSubType;
import cms.tmx.http.api.strategy.dto.ExecEvent;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.http.api.strategy.dto.ObExecutionOtc;
import cms.tmx.http.fundaccnt.dto.CashAccnt;
import cms.tmx.http.query.GetExecutionsReq;
import cms.tmx.http.secaccnt.dto.SecAccnt;
import cms.tmx.http.workflow.dto.WorkflowAttachment;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IUserService;
import cms.tmx.query.otc.api.OtcFundExecutionApi;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class SgeExecutionModel extends MxModel {
    private final static Logger logger = LogManager
            .getLogger(SgeExecutionModel.class);
    
    @Inject
    protected MObjFactory of;
    @Inject
    protected MScheduler sdFullQuery; 
    @Inject
    private OtcPortfolioAccountModel otcAccountModel;
    @Inject
    protected SgeAccountMap accntMap;
    @Inject
    private MEventService es; 
    @Inject
    private IUserService userService;

    /**
     * Passed to sdFullQuery.setInterval in init(); the time unit is whatever MScheduler uses.
     */
    protected final static int FULL_QUERY_INTERVAL = 3000;
    
    protected MxList<ObExecutionOtc> list = new MxList<ObExecutionOtc>();
    /**
     * Null selects the account-wide query; when set, both query() and onPush keep only this
     * instruction's executions, so it must be set before query() is called.
     */
    private ObInstruction obInstruction;
    
    private static final Gson gson = new Gson();
    
    @PostConstruct
    public void init() {
        sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
        // Subscribing at construction means pushes can arrive before the first query; anything
        // they add is discarded by list.clear() when the scheduled query runs.
        es.subscribe("uap.push.ExecEvent", e -> onPush(e));
    }

    private void onPush(MEvent event) {
        JsonObject obj = (JsonObject) event.getObj();
        ExecEvent execEvent = gson.fromJson(obj, ExecEvent.class);
        for (Execution each : execEvent.getExecution()) {
            // Executions from any other market group in the same event are skipped, and the rest
            // of the event is still processed.
            if (!"SGE".equals(each.getInstrument().getMarketGroup()))
                continue;
            // Set to one instruction, the list keeps that instruction's executions only, as its
            // query does.
            if (obInstruction != null && !obInstruction.getId().equals(each.getInstructionId()))
                continue;
            if (!StringUtils.isEmpty((each.getAttachment()))) {
                each.setAttachments(Arrays
                        .asList(gson.fromJson(each.getAttachment(),
                                WorkflowAttachment[].class)));
            }
            if (!StringUtils.isEmpty(each.getInstrument().getSecuritySubType())) {
                each.setSecSubType(SecSubType.get(each.getInstrument()
                        .getSecuritySubType()));
            }
            ObExecutionOtc exec = new ObExecutionOtc();
            exec.update(each);
            exec.setUserId(userService.getUserName(exec.getUserId()).getValue());
            afterUpdate(exec);
            list.add(exec);
        };
        // Runs once per event, even when every execution in it was filtered out.
        changed();
    }
    
    /**
     * Matches the execution's external cash account id against each account key with a non-empty
     * id; on a match it sets the investor id and then the investor security id from the SecAccnt
     * whose id matches, the last match winning. Any exception, for example from a null external
     * security account id, is only logged, leaving the remaining fields unset for that record.
     */
    private void afterUpdate(ObExecutionOtc o) {
        if ("SGEX".equals(o.getMarket()))
            o.setMarket("金交所");
        try {
            for (CashAccnt acc : accntMap.getAccountMap().keySet()) {
                if (!"".equals(acc.getCashAccntId())) {
                    if (o.getExtCashAccntId() != null && o.getExtCashAccntId().equals(acc.getCashAccntId())) {
                        o.setInvestorId(acc.getInvestorId());
                        List<SecAccnt> listAcc = accntMap.getAccountMap().get(acc);
                        for (SecAccnt sec : listAcc) {
                            if (o.getExtSecAccntId().equals(sec.getSecAccntId())) {
                                o.setInvestorSecId(sec.getInvestorSecId());
                            }
                        }
                        
                    }
                }
                
            }
        } catch (Exception e) {
            logger.error("港股成交查询资金账号转换失败" + e);
        }
    }

    public void query() {
        sdFullQuery.schedule(event -> {
            try {
                // Clearing inside the scheduled task lets each run rebuild the list from scratch;
                // the results are then merged back through updateList.
                list.clear();
                if (obInstruction != null){
                    instructionQuery("","",obInstruction.getId());
                }
                else{
                    fullQuery();
                }
                
            } catch (Exception | MException e) {
                logger.error("full query execution failed", e);
            }
        });
    }
    
    private void fullQuery() throws MException {
        // Copies the account keys into a new list first, so the loop below does not iterate the
        // map's key set while the requests run.
        ObservableList<CashAccnt> accounts = FxUtils.newList();
        for(CashAccnt account:accntMap.getAccountMap().keySet()){
            accounts.add(account);
        }
        for (CashAccnt fund : accounts) {          
            if("SGE".equals(fund.getMarketGroup())) {
                // One request per SGE cash account; each result is merged and announced
                // separately, so the list fills account by account.
                instructionQuery(fund.getCashAccntId(),"","");
            }
        }
    }
    
    /**
     * Returns today's date as yyyyMMdd, or the date 24 hours ahead once local time is past
     * 19:30:00. The string comparison works because HHmmss is fixed-width and zero-padded: at
     * 20:15:00, "201500" > "193000" gives tomorrow, while at exactly 19:30:00 the compare is 0 and
     * today is used.
     */
    private String getNextDate()
    {
        SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat nowTime = new SimpleDateFormat("HHmmss");
        String t = nowTime.format(new Date());
        String predate = "";
        if(t.compareTo("193000")>0){
            Date d = new Date();
            predate = date.format(new Date(d.getTime() + 24 * 60 * 60 * 1000));
        }
        else{
            predate = date.format(new Date());
        }
        return predate;
    }
    
    private void instructionQuery(String extAccntId,String subAccntId,String instructionId) throws MException {
        List<Execution> listSrc = new ArrayList<Execution>();
        List<ObExecutionOtc> listOb = new ArrayList<ObExecutionOtc>();
        // For an instruction query the cash account list holds one empty string, and for an
        // account query the instruction id is empty.
        GetExecutionsReq req = of.create(GetExecutionsReq.class);
        req.setInstructionId(instructionId);
        req.setExtCashAccntId(Arrays.asList(extAccntId));
        OtcFundExecutionApi service = of.create(OtcFundExecutionApi.class);
        req.setMarketGrp("SGE");
        String date = getNextDate();
        req.setBeginDate(date);
        req.setEndDate("0");
        // Any MException from the service propagates to query()'s task, which logs it; accounts
        // not yet queried in fullQuery are then skipped for that run.
        listSrc.addAll(service.getExecution(req));
        listSrc.forEach(each -> {
            if (!StringUtils.isEmpty((each.getAttachment()))) {
                each.setAttachments(Arrays
                        .asList(gson.fromJson(each.getAttachment(),
                                WorkflowAttachment[].class)));
            }
            if (!StringUtils.isEmpty(each.getInstrument().getSecuritySubType())) {
                each.setSecSubType(SecSubType.get(each.getInstrument()
                        .getSecuritySubType()));
            }
            ObExecutionOtc exec = new ObExecutionOtc();
            exec.update(each);
            exec.setUserId(userService.getUserName(exec.getUserId()).getValue());
            afterUpdate(exec);
            listOb.add(exec);
        });
        updateList(listOb);
    }
    
    protected void updateList(List<ObExecutionOtc> list) {
        this.list.updatePart(list);
        this.changed();
    }
    
    public ObservableList<ObExecutionOtc> getList() {
        return list.getList();
    }
    public ObInstruction getObInstruction() {
        return obInstruction;
    }
    public void setObInstruction(ObInstruction obInstruction) {
        this.obInstruction = obInstruction;
    }
    
}
