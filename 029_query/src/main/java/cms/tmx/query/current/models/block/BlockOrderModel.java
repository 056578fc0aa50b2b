/*
 * Keeps the current block-order list for the selected CCS fund accounts. A full query scheduled on
 * sdFullQuery replaces the list, and every pushed TradeCaptureReport is merged in through
 * updateDirty. Both paths end in changed() so listeners refresh. History queries and
 * getAllBlockData fill a HisQueryPage through BlockQueryMng, using the same two-step paging as the
 * deal model.
 */
package cms.tmx.query.current.models.block;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.notice.TradeCaptureReport;
import cms.tmx.entity.trade.BlockOrder;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.mng.BlockQueryMng;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.query.utils.QueryModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/** 大宗委托model
 * 
 *
 */
@Singleton
@Creatable
public class BlockOrderModel extends MxModel {
    /**
     * The list is protected, so subclasses can read or change it through onPush and updateDirty.
     */
    protected MxList<BlockOrder> mlist = new MxList<>();

    private static final int FULL_QUERY_INTERVAL = 3000; // 全查询间隔
    private static final int SPEC_QUERY_INTERVAL = 1000; // 指定流程查询间隔

    @Inject
    protected BlockQueryMng queryMng;
    @Inject
    protected InstructionAccountModel instrAccModel;
    @Inject
    protected MScheduler sdFullQuery; // 全查询调度器
    @Inject
    protected MScheduler sdSpecQuery; // 指定查询调度器
    @Inject
    protected IFundAccountService faccService;
    @Inject
    private MEventService es;
    @Inject
    private QueryModel queryMd;

    @PostConstruct
    public void init() {
        sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
        sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
        // Subscribing in post-construction means pushes are merged from the start, before any full
        // query has run.
        es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> onPush(event));
    }


    protected void onPush(MEvent event) {
        Object obj = event.getObj();
        if (!(obj instanceof TradeCaptureReport)) {
            return;
        }
        TradeCaptureReport report = TradeCaptureReport.class.cast(obj);
        // The report type is used only in the debug log, so a report of any type is merged as an
        // order.
        String type = String.valueOf(report.getType());

        BlockOrder order = new BlockOrder();
        order.update(report.getReport());
        // 交易回报公用模型增加维度
        queryMd.afterUpdate(order);

        List<BlockOrder> list = new LinkedList<>();
        list.add(order);
        // The pushed order is wrapped in a single-element list so it goes through the same partial
        // merge as other updates.
        updateDirty(list);
        logger.debug("block order push order->  orderId:" + order.getOrderId() + " execType:" + type);
    }

    /**
     * * 大宗查询时只发送一次请求，把所有账户下的数据全部请求到...
     */
    public void query() {
        // Errors from fullQuery are logged and not thrown to the scheduler.
        sdFullQuery.schedule(event -> {
            try {
                fullQuery();
            } catch (MException exc) {
                logger.error("order query failed", exc);
            } catch (Exception exc) {
                logger.error("order query failed", exc);
            }
        });
    }

    /**
     * 全查询
     * @throws MException 
     */
    public void fullQuery() throws MException {
        faccService.getFundAccountList("CCS");

        // 先判断现在选中了哪些账号
        Set<CcsFundAccount> funds = getActiveAccMap("0");
        // Fund accounts whose raw status is "3" are excluded from the query.
        List<FundAccount> activeFunds = funds.stream().filter(item -> !item.getStatus().getRaw().equals("3"))
                .collect(Collectors.toList());
        List<BlockOrder> listResp = new ArrayList<>();

        // When no account remains, the list below is set to an empty one, which clears orders from
        // earlier accounts.
        if (!activeFunds.isEmpty()) {
            listResp.addAll(queryMng.queryOrder(activeFunds, null));
            logger.debug("block query order size:" + listResp.size());
        } else {
            logger.info("当前账户未关联资金账号 block query order size:" + listResp.size());
        }
        mlist.setAll(listResp);
        changed();
    }

    /**
     * 历史查询
     * @param queryPage
     * @throws MException
     */
    public void query(HisQueryPage<BlockOrder> queryPage) throws MException {
        // The page object serves as both the query input and the place where the returned rows are
        // stored.
        List<BlockOrder> listInfo = queryMng.queryHisOrders(queryPage);
        queryPage.updateData(listInfo);
    }

    /**
     * 获得列表数据
     * @return
     */
    public List<BlockOrder> getList() {
        return mlist.getList();
    }

    /**
     * Only the given orders are merged into the existing list, and the other entries stay as they
     * are.
     */
    protected void updateDirty(List<BlockOrder> listOrder) {
        mlist.updatePart(listOrder);
        changed();
    }

    /**
     * 获取全部的历史数据
     * @param pageBlck
     * @return HisQueryPage<BlockOrder>
     * @throws MException
     */
    public HisQueryPage<BlockOrder> getAllBlockData(HisQueryPage<BlockOrder> pageBlck) throws MException {
        // First asks for page size 1 so that the page count equals the total number of records.
        // When there is more than one record, it queries again for one page holding them all,
        // fetched 200 at a time. The caller's page is only read.
        HisQueryPage<BlockOrder> page = new HisQueryPage<>();
        page.setCurrentPage(1);
        page.setPageSize(1);// 设置每页查询单，为了查询多少页
        page.setBeginDate(pageBlck.getBeginDate());
        page.setEndDate(pageBlck.getEndDate());
        page.setExtAccntIdList(pageBlck.getExtAccntIdList());
        page.setMarketGrp(pageBlck.getMarketGrp());
        page.setDimension(pageBlck.getDimension());
        page.setSecurityId(pageBlck.getSecurityId());
        query(page);
        // 根据页数
        int pageCount = page.getPageCount();
        if (pageCount > 1) {
            page.setPageSize(page.getTotalCount());
            page.setDefaultQuerySize(200);
            page.setCurrentPage(1);
            query(page);
        }
        return page;
    }

    /**
     * 获取交易账户
     * @param instructionPanelType： 0 CCS交易面板
     * @return
     */
    public Set<CcsFundAccount> getActiveAccMap(String instructionPanelType) {
        // Returns an empty set when the instruction account model has no map for this panel type.
        if (instrAccModel.getActiveAccMap(instructionPanelType) != null) {
            return instrAccModel.getActiveAccMap(instructionPanelType).keySet();
        } else {
            return new HashSet<>();
        }
    }

}
