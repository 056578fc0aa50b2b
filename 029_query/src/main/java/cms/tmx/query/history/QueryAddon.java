/*
 * An Eclipse e4 addon that publishes the history-query service implementations so that other
 * components can get them by interface. After injection, init stores each injected service in the
 * Eclipse context under its interface class, then subscribes to the server heartbeat-reconnected
 * topic, then calls the inherited loadDone. The event service is used twice: once to listen for
 * the reconnect, and again to turn each reconnect into a REQUERY_DATA broadcast.
 */
package cms.tmx.query.history;

import cms.tmx.core.MAddon;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxTopic;
import cms.tmx.query.current.models.CtpAccountMap;
import cms.tmx.query.current.models.MarginAccountMap;
import cms.tmx.query.current.models.SgeAccountMap;
import cms.tmx.query.history.models.AccntEmailServiceImpl;
import cms.tmx.query.history.models.AccountDetailServiceImpl;
import cms.tmx.query.history.models.AccountStatServiceImpl;
import cms.tmx.query.history.models.ArbitrageServiceImpl;
import cms.tmx.query.history.models.BusinessRefServiceImpl;
import cms.tmx.query.history.models.CcsBasketHisServiceImpl;
import cms.tmx.query.history.models.CcsDealHisServiceImpl;
import cms.tmx.query.history.models.CcsNewDealHisServiceImpl;
import cms.tmx.query.history.models.CcsOrderHisServiceImpl;
import cms.tmx.query.history.models.CcsPositionHisServiceImpl;
import cms.tmx.query.history.models.CcsPositionNewHisServiceImpl;
import cms.tmx.query.history.models.ClearRecordHisServiceImpl;
import cms.tmx.query.history.models.CtpDealHisServiceImpl;
import cms.tmx.query.history.models.CtpOrderHisServiceImpl;
import cms.tmx.query.history.models.CtpPositionHisServiceImpl;
import cms.tmx.query.history.models.DailyAvgQtyServiceImpl;
import cms.tmx.query.history.models.DealSumNewHisServiceImpl;
import cms.tmx.query.history.models.MonthReportHisServiceImpl;
import cms.tmx.query.history.models.PortfolioDetailServiceImpl;
import cms.tmx.query.history.models.SecClassifyServiceImpl;
import cms.tmx.query.history.models.SecuritySummaryHisServiceImpl;
import cms.tmx.query.history.models.TradeRecordHisServiceImpl;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;

public class QueryAddon extends MAddon {

    /**
     * The context this addon was created in. The services are stored here, keyed by interface
     * class, so later injections of those interfaces resolve to these instances.
     */
    @Inject
    private IEclipseContext ctxt;

    /** CCS历史委托查询服务 */
    @Inject
    private CcsOrderHisServiceImpl    ccsOrderHisService;

    /** CCS历史成交查询服务 */
    @Inject
    private CcsDealHisServiceImpl     ccsDealHisService;

    /** CCS日终持仓查询服务 */
    @Inject
    private CcsPositionHisServiceImpl ccsPositionHisService;

    /** CTP历史委托查询服务 */
    @Inject
    private CtpOrderHisServiceImpl    ctpOrderHisService;

    /** CTP历史成交查询服务 */
    @Inject
    private CtpDealHisServiceImpl     ctpDealHisService;

    /** CTP日终持仓查询服务 */
    @Inject
    private CtpPositionHisServiceImpl ctpPositionHisService;

    /** CCS历史组合委托 */
    @Inject
    private CcsBasketHisServiceImpl ccsBsktHisService;

    /** CCS历史订单日均量 */
    @Inject
    private DailyAvgQtyServiceImpl avgQtyService;

    /** 历史实时交易记录 */
    @Inject
    private TradeRecordHisServiceImpl tradeRecordService;

    /** 历史清算记录 */
    @Inject
    private ClearRecordHisServiceImpl clearRecordService;

    /** 证券统计历史数据 */
    @Inject
    private SecuritySummaryHisServiceImpl securitySummaryService;

    /** 清算记录月报表 */
    @Inject
    private MonthReportHisServiceImpl monthReportService;

    @Inject
    private CtpAccountMap futureAccountMap;

    @Inject
    private SgeAccountMap sgeAccountMap;

    @Inject
    private MarginAccountMap marginAccntMap;

    /** 每日对账. **/
    @Inject
    private AccountStatServiceImpl accntStatService;

    /**
     * Each service field without its own note is published in init under its matching interface,
     * for example this one under IAccountDetailService.
     */
    @Inject
    private AccountDetailServiceImpl accntDetailService;

    @Inject
    private AccntEmailServiceImpl accntEmailService;

    /** 核心资产明细. **/
    @Inject
    private PortfolioDetailServiceImpl portfDetailService;

    @Inject
    private BusinessRefServiceImpl businessRefService;

    @Inject
    private CcsNewDealHisServiceImpl ccsNewDealHisService;

    /** 历史汇总资产. **/
    @Inject
    private DealSumNewHisServiceImpl dealNewService;

    @Inject
    private CcsPositionNewHisServiceImpl positionNewService;

    @Inject
    private SecClassifyServiceImpl secClassifyService;

    @Inject
    private ArbitrageServiceImpl arbitrageService;

    /**
     * Used both to subscribe to the reconnect topic and to send the requery event.
     */
    @Inject
    private MEventService es;

    /**
     * Initialize the addon service
     */
    @PostConstruct
    public void init() {
        // Every service is set before the subscription and before loadDone, so all of them are
        // already in the context when either of those runs.
        ctxt.set(ICcsOrderHisService.class, ccsOrderHisService);
        ctxt.set(ICcsDealHisService.class, ccsDealHisService);
        ctxt.set(ICcsPositionHisService.class, ccsPositionHisService);
        ctxt.set(ICtpOrderHisService.class, ctpOrderHisService);
        ctxt.set(ICtpDealHisService.class, ctpDealHisService);
        ctxt.set(ICtpPositionHisService.class, ctpPositionHisService);
        ctxt.set(ICcsBasketHisService.class, ccsBsktHisService);
        ctxt.set(IDailyAvgQtyService.class, avgQtyService);
        ctxt.set(ITradeRecordHisService.class, tradeRecordService);
        ctxt.set(IClearRecordHisService.class, clearRecordService);
        ctxt.set(ISecuritySummaryHisService.class, securitySummaryService);
        ctxt.set(IMonthReportHisService.class, monthReportService);
        ctxt.set(IAccountStatService.class, accntStatService);
        ctxt.set(IAccountDetailService.class, accntDetailService);
        ctxt.set(IAccntEmailService.class, accntEmailService);
        ctxt.set(IPortfolioDetailService.class, portfDetailService);
        ctxt.set(IBusinessRefService.class, businessRefService);
        ctxt.set(ICcsNewDealHisService.class, ccsNewDealHisService);
        ctxt.set(IDealSumNewHisService.class, dealNewService);
        ctxt.set(ICcsPositionNewHisService.class, positionNewService);
        ctxt.set(ISecClassifyService.class, secClassifyService);
        ctxt.set(IArbitrageService.class, arbitrageService);
        // The lambda ignores the event's content. Any reconnect, whatever it carries, leads to the
        // same requery broadcast.
        es.subscribe(MxTopic.SERVER_HB_RECONNECTED, event -> onReconnected());
        // Called last, after all services are registered and the listener is in place.
        super.loadDone();
    }

    /**
     * Sends REQUERY_DATA with a null payload. Listeners receive only the signal and must fetch
     * their own data again.
     */
    private void onReconnected() {
        es.sendEvent(MxTopic.REQUERY_DATA, null);
    }
}
