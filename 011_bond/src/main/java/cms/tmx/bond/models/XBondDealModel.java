/*
 * Keeps today's XCFE bond executions (indicator CBT) for the CFETS fund accounts known to
 * CcsAccountMap. query() schedules fullQuery on sdQuery, which rebuilds the list from paged
 * getDeals calls. onPush appends executions that arrive as JSON on "uap.push.ExecEvent". Both
 * paths fill extra fields and the user name, index each execution by execId in map, and end with
 * changed(); changed is overridden to schedule the base notification on sdPush. A query starts on
 * a REQUERY_DATA event or a direct call.
 */
package cms.tmx.bond.models;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CfetsFundAccount;
import cms.tmx.entity.User;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.api.OrderServiceApi;
import cms.tmx.http.api.strategy.dto.ExecEvent;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.http.api.strategy.dto.GetExecutionsReq;
import cms.tmx.http.api.strategy.dto.GetExecutionsResp;
import cms.tmx.http.utils.GsonFactory;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IUserService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class XBondDealModel extends MxModel {

    // ============ 依赖注入 ======================================
    @Inject
    private OrderServiceApi api;
    @Inject
    protected MScheduler sdQuery;
    @Inject
    protected MScheduler sdPush;
    @Inject
    private HttpBaseApi baseApi;
    @Inject
    private MEventService es;
    @Inject
    private CcsAccountMap accntMng;
    @Inject
    private MxAlert alert;
    @Inject
    private IUserService userService;
    // ============ static 常量 ======================================
    private static final int QUERY_INTERVAL = 1000;
    private static final int PUSH_INTERVAL = 1000;

    // ============ 数据列表 ======================================
    private List<Execution> list = new ArrayList<>();
    /**
     * userMap caches User details by user id for getUserName.
     */
    private Map<String, Execution> map = new HashMap<>();
    private Map<String, User> userMap = FxUtils.newMap();
    // ============ JSON解析 ======================================
    private Gson gson = GsonFactory.getInstance();
    // ============ Event方法 ======================================
    private MEventHandler handler = (event) -> {
        onPush(event);
    };
    // ============ 初始化方法 ===========================
    @PostConstruct
    private void init() {
        // Both schedulers get their 1000 ms interval before any subscription can trigger a query
        // or a notification.
        sdQuery.setInterval(QUERY_INTERVAL);
        sdPush.setInterval(PUSH_INTERVAL);
        
        es.subscribe( "uap.push.ExecEvent", handler);
        
        // 呼叫主动查询
        es.subscribe(MxTopic.REQUERY_DATA, (e)->{
            query();
        });
    }

    // ============ Query成交 ====================================//
    public void query() {
        // fullQuery runs inside the scheduled task; on IOException or MException the error is
        // logged and shown in an alert through Platform.runLater, because the alert is a JavaFX
        // control and must run on the FX thread.
        sdQuery.schedule(event -> {
            try {
                fullQuery();
            }
            catch (IOException | MException e) {
                logger.error("xbond deal query faild", e);
                Platform.runLater(()->{
                     alert.alert(Alert.AlertType.ERROR, e.getMessage());
                });
                
            }
        });
    }

    private void fullQuery() throws IOException, MException {
        GetExecutionsReq req = new GetExecutionsReq();
        req.setOpUser( baseApi.getHttpOpUser() );
        // Fixed market group IB and indicator CBT; onPush keeps only CBT executions to match.
        req.setMarketGrp("IB");
        Instrument security = new Instrument();
        security.setMarketIndicator( "CBT" );
        req.setInstrument(security);
        List<String> extCashAccntIdList = new ArrayList<>();
        Map<String, CfetsFundAccount> cfetsAccountMap = accntMng.getCfetsAccountMap();
        for (CfetsFundAccount account : cfetsAccountMap.values()) {
            extCashAccntIdList.add(account.getNewCashAccntId());
        }
        // With no fund accounts, the method returns before clearing the list or calling changed,
        // so the earlier contents stay.
        if (extCashAccntIdList.isEmpty()) {
            return;
        }
        
        req.setExtCashAccntId(extCashAccntIdList);
        // Begin and end are both today's yyyyMMdd, so only today's executions are requested.
        DateFormat format = new SimpleDateFormat("yyyyMMdd");
        String today = format.format(new Date());
        req.setBeginDate(today);
        req.setEndDate(today);
        Page pageReq = baseApi.getHttpDefPage();
        req.setPage( pageReq );
        
        
        GetExecutionsResp resp = api.getDeals(req);
        
        // The list is cleared only after the first response succeeds, so a failing request leaves
        // the earlier list in place.
        list.clear();
        Page pageResp = resp.getPage();
        
        list.addAll(resp.getExecution());
        // Number of pages is the total rows over the page size, rounded up: 250 rows with page
        // size 100 gives 3.
        int queryTimes = ( int )Math.ceil( (double)pageResp.getTotalRow() * 1.0 / (double)pageReq.getPageSize() );
        
   
        
        // The first page is already loaded, so with 3 pages the loop runs twice, moving startRow
        // forward by one page size each time; 0 or 1 page skips the loop.
        while( (--queryTimes)>0 ) {
            pageReq.setStartRow(pageReq.getPageSize() + pageReq.getStartRow() );
            req.setPage(pageReq);
            
            GetExecutionsResp res = api.getDeals(req);
            list.addAll(res.getExecution());
        }
        
        // 扩展内容
        for( Execution exe: list) {
            // Each execution gets its derived fields and user name; an execution with an execId
            // already in map replaces that entry.
            exe.setExtraFields();
            exe.setUserName(getUserName( exe.getUserId() ) );
            
            map.put( exe.getExecId(), exe);
        }
        

        changed();
    } 
        
    // ============ 成交推送更新 ===========================================
    private void onPush(MEvent event) {
        // The event object is cast to JsonObject and parsed into an ExecEvent with the shared Gson
        // instance.
        JsonObject obj = (JsonObject) event.getObj();
        ExecEvent execEvent = gson.fromJson(obj, ExecEvent.class);

        for (Execution exec : execEvent.getExecution()) {
            // Only executions with market XCFE and indicator CBT are kept, matching what fullQuery
            // requests.
            if( !exec.getInstrument().getMarket().equals("XCFE") || 
                !exec.getInstrument().getMarketIndicator().equals( "CBT" ) ) {
                continue;
            }
            
            exec.setExtraFields();
            exec.setUserName(getUserName( exec.getUserId() ) );
            
            map.put( exec.getExecId(), exec);
            // Pushed executions are appended to the list without any paging, and the map entry for
            // their execId is replaced.
            list.add(exec);
            
            // Logs the order id, execution id, price and quantity of each kept execution.
            StringBuilder info = new StringBuilder();
            info.append("委托编号：").append(exec.getSysOrderId()).append(", ");
            info.append("成交编号：").append(exec.getExecId()).append(", ");
            info.append("价格：").append(exec.getLastPx()).append(", ");
            info.append("数量：").append(exec.getLastQty()).append(", ");
        
            logger.info(info.toString());
        }
        
        // Called once per push, even when every execution was filtered out.
        changed();
    }
    
    /**
     * An empty id gives "". Otherwise the cache is checked first and the user service only on a
     * miss; on an MException the error is logged, "" is returned and nothing is cached, so the
     * next call tries again.
     */
    private String getUserName( String userId ) {
        String name = "";
        if(StringUtils.isEmpty(userId) )
            return name;
        
        User user = userMap.get(userId);
        try {
            if( user == null ) {
                user = userService.getUserDetail(userId);
                userMap.put(userId, user);
            }
        }
        catch (MException e) {
            logger.error("获取用户失败", e);
        }
        
        return user == null ? "" : user.getName();
    }

    @Override
    public void changed() {
        // Listeners are notified from a task on sdPush rather than at once; onPush and fullQuery
        // both reach this override.
        sdPush.schedule(e -> {
            super.changed();
        });
    }

    public List<Execution> getList() {
        return list;
    }
}
