/*
 * Maintains an observable list of OTC executions for Hong Kong accounts, filled by scheduled
 * queries and by live push events. query() runs a task on sdFullQuery, whose interval init sets to
 * 3000 ms, and that task reloads one of two things: the executions of the instruction given to
 * setObInstruction, or those of every OTC account in accntMap's HK map. Between queries, pushes on
 * "uap.push.ExecEvent" add OTC executions to the same list. Both paths convert each Execution to
 * ObExecutionOtc, replace the user id with a user name and fill investor ids in afterUpdate before
 * storing the row.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.instruction.ObInstruction;
import cms.tmx.http.api.core.SecSubType;
import cms.tmx.http.api.strategy.dto.ExecEvent;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.http.api.strategy.dto.ObExecutionOtc;
import cms.tmx.http.query.GetExecutionsReq;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IUserService;
import cms.tmx.query.otc.api.OtcFundExecutionApi;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * @ClassName: HKExecutionModel
 * @Description: 港股成交查询Mode
 */
@Creatable
@Singleton
public class HKExecutionModel extends MxModel {

    private static final Logger logger = LogManager.getLogger(HKExecutionModel.class);
    /**
     * 通信对象创建工厂
     */
    @Inject
    protected MObjFactory of;

    /**
     * 查询任务调取器
     */
    @Inject
    protected MScheduler sdFullQuery;

    @Inject
    private OtcPortfolioAccountModel otcAccountModel;

    @Inject
    protected CcsAccountMap accntMap;

    @Inject
    private MEventService es;

    @Inject
    private IUserService userService;

    /**
     * 查询间隔时间ms
     */
    protected static final int FULL_QUERY_INTERVAL = 3000;

    /**
     * 成交数据模型
     */
    protected MxList<ObExecutionOtc> list = new MxList<>();

    /**
     * When non-null, both the scheduled query and pushed executions are limited to this
     * instruction's id; when null the per-account query runs instead.
     */
    private ObInstruction obInstruction;

    private static final Gson gson = new Gson();

    @PostConstruct
    public void init() {
        sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
        // onPush appends rows without clearing, so pushed rows stay until the next scheduled run
        // clears the list.
        es.subscribe("uap.push.ExecEvent", e -> onPush(e));
    }

    private void onPush(MEvent event) {
        JsonObject obj = (JsonObject) event.getObj();
        ExecEvent execEvent = gson.fromJson(obj, ExecEvent.class);
        for (Execution each : execEvent.getExecution()) {
            // Executions from any other market group are dropped, matching the OTC filter the
            // query sends.
            if(!"OTC".equals(each.getInstrument().getMarketGroup())){
                continue;
            }
            // Set to one instruction, the list keeps that instruction's executions only, as its
            // query does.
            if (this.obInstruction != null && !this.obInstruction.getId().equals(each.getInstructionId())) {
                continue;
            }
            if(!StringUtils.isEmpty(each.getInstrument().getSecuritySubType())){
                each.setSecSubType(SecSubType.get(each.getInstrument().getSecuritySubType()));
            }
            ObExecutionOtc exec  = new ObExecutionOtc();
            exec.update(each);
            // The stored user id is replaced with the name IUserService returns for it.
            exec.setUserId(this.userService.getUserName(exec.getUserId()).getValue());
            afterUpdate(exec);
            list.add(exec);

        }
        // Listeners are notified once per push event after all its executions are added, even when
        // every one was filtered out.
        changed();
    }

    /**
     * Matches the execution's external cash account id against each HK fund account's new cash
     * account id, then its external security account id against that account's SecAccount entries.
     * For example, cash id C1 and sec id S2 take the invest id of the account whose new cash id is
     * C1 and the investor sec id of its entry with ext sec id S2. Accounts with an empty new cash
     * id are skipped, and when several entries match, the last one wins.
     */
    private void afterUpdate(ObExecutionOtc o) {
        if("XHKG".equals(o.getMarket())) o.setMarket("港交所");
        try {
            for (CcsFundAccount acc : accntMap.getHkAccountMap().keySet()) {
                if(!"".equals(acc.getNewCashAccntId()) && o.getExtCashAccntId() != null && o.getExtCashAccntId().equals(acc.getNewCashAccntId())) {
                    o.setInvestorId(acc.getInvestId());
                    List<SecAccount> listAcc = accntMap.getHkAccountMap().get(acc);
                    for (SecAccount sec : listAcc) {
                        if (o.getExtSecAccntId() != null && o.getExtSecAccntId().equals(sec.getExtSecAccntId())) {
                            o.setInvestorSecId(sec.getInverstorSecId());
                        }
                    }
                }
            }
        } catch (MException e) {
            // A failure reading the account map is logged, and the execution keeps whatever
            // investor fields it already had.
            logger.error("港股成交查询资金账号转换失败"+e);
        }


    }

    public void query() {
        sdFullQuery.schedule(event -> {
            try {
                // Clearing first means rows from an earlier instruction or account set do not
                // survive a reload; each instructionQuery then merges its own batch back in.
                list.clear();
                if (this.obInstruction != null) {
                    instructionQuery("","",obInstruction.getId());
                }else{
                    fullQuery();
                }
            } catch (MException e) {
                logger.error("full query execution failed", e);
            } catch (Exception e) {
                logger.error("full query execution failed", e);
            }
        });
    }

    /**
     * Sends one request per HK fund account whose market group is OTC, using its new cash account
     * id as the external cash account filter; accounts in other groups are skipped.
     */
    private void fullQuery() throws MException {
        ObservableList<CcsSubFundAccount> fundList = FxUtils.newList();
        ObservableList<CcsFundAccount> list = FxUtils.newList();

        fundList.addAll(otcAccountModel.getFundAccounts());
        for (CcsFundAccount account : accntMap.getHkAccountMap().keySet()) {
            list.add(account);
        }

        for (CcsFundAccount fund : list) {
            if ("OTC".equals(fund.getMarketGrp())) {
                    instructionQuery(fund.getNewCashAccntId(), "","");
            }
        }

    }

    /**
     * Builds a GetExecutionsReq for the OTC group from the instruction id and a one-element cash
     * account list, and calls OtcFundExecutionApi. Each result is converted the same way onPush
     * converts pushed executions, and the whole batch is merged through updateList.
     */
    private void instructionQuery(String extAccntId, String subAccntId, String instructionId) throws MException {
        List<Execution> listSrc = new ArrayList<>();
        List<ObExecutionOtc> listOb = new ArrayList<>();

        GetExecutionsReq req = of.create(GetExecutionsReq.class);
        req.setInstructionId(instructionId);
        req.setExtCashAccntId(Arrays.asList(extAccntId));
        req.setMarketGrp("OTC");

        OtcFundExecutionApi service = of.create(OtcFundExecutionApi.class);
        listSrc.addAll(service.getExecution(req));
        listSrc.forEach((each)-> {
            if(!StringUtils.isEmpty(each.getInstrument().getSecuritySubType())){
                each.setSecSubType(SecSubType.get(each.getInstrument().getSecuritySubType()));
            }
            ObExecutionOtc exec  = new ObExecutionOtc();
            exec.update(each);
            exec.setUserId(this.userService.getUserName(exec.getUserId()).getValue());
            afterUpdate(exec);
            listOb.add(exec);
        });
        updateList(listOb);

    }

    /**
     * Merges with updatePart and then notifies listeners; a per-account reload runs this once per
     * account, so listeners may see several changes in one reload.
     */
    protected void updateList(List<ObExecutionOtc> list) {
        this.list.updatePart(list);
        changed();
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
