/*
 * Keeps the current block-trade deal list and per-group totals for the selected CCS fund accounts.
 * A full query, run through sdFullQuery, replaces the whole list. Pushed TradeCaptureReport events
 * of type "7" are merged one at a time through updateDirty. After each change, statistics rebuilds
 * listSum from the full list before changed() notifies listeners. History queries hand a
 * HisQueryPage to BlockQueryMng, which fills it in.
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
import cms.tmx.entity.trade.BlockDeal;
import cms.tmx.entity.trade.DealSum;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.Instrument;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.mng.BlockQueryMng;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.query.utils.QueryModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/** 大宗成交回报
 * 
 *
 */
@Singleton
@Creatable
public class BlockDealModel extends MxModel {
    /**
     * This is the deal list the view shows. listSum is replaced as a whole by statistics, never
     * changed in place, so a caller that kept an older reference still sees the old totals.
     */
    private MxList<BlockDeal> mlist = new MxList<>();
    protected List<DealSum> listSum = new LinkedList<>();

    /**
     * These values are passed to the schedulers' setInterval in init.
     */
    private static final int FULL_QUERY_INTERVAL = 3000; // 全查询间隔
    private static final int SPEC_QUERY_INTERVAL = 1000; // 指定流程查询间隔

    @Inject
    private BlockQueryMng queryMng;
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
        // The push handler is registered during post-construction, so deal reports are merged from
        // then on, even before the first full query.
        es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> onPush(event));
    }

    private void onPush(MEvent event) {
        Object obj = event.getObj();
        if (!(obj instanceof TradeCaptureReport)) {
            return;
        }
        TradeCaptureReport report = TradeCaptureReport.class.cast(obj);
        String type = String.valueOf(report.getType());
        // Only report type "7" is merged here, and every other push is ignored.
        if (!careReport(type)) {
            return;
        }

        BlockDeal order = new BlockDeal();
        order.update(report.getReport());
        // 交易回报公用模型增加维度
        queryMd.afterUpdate(order);

        List<BlockDeal> list = new LinkedList<>();
        list.add(order);
        // The single deal is wrapped in a list so it goes through the same merge and re-total path
        // as any partial update.
        updateDirty(list);
    }

    /**
     * * 大宗查询时只发送一次请求，把所有账户下的数据全部请求到...
     */
    public void query() {
        // Errors from fullQuery are only logged, so a failed run does not throw into the
        // scheduler.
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
        // Accounts whose raw status is "3" are left out of the query.
        List<FundAccount> activeFunds = funds.stream().filter(item -> !item.getStatus().getRaw().equals("3"))
                .collect(Collectors.toList());
        List<BlockDeal> listResp = new ArrayList<>();

        // With no usable account the list still gets replaced below, by an empty one, so deals
        // from earlier accounts are cleared.
        if (!activeFunds.isEmpty()) {
            listResp.addAll(queryMng.queryDeal(activeFunds, null));
            logger.debug("block query deal size:" + listResp.size());

        } else {
            logger.info("当前账户未关联资金账号 block query deal size:" + listResp.size());
        }
        // The totals are rebuilt before changed() fires, so listeners see a list and totals that
        // match.
        mlist.setAll(listResp);
        statistics(listResp);
        changed();
    }

    /**
     * 历史查询
     * @param queryPage
     * @throws MException
     */
    public void query(HisQueryPage<BlockDeal> queryPage) throws MException {
        List<BlockDeal> listInfo = queryMng.queryHisDeals(queryPage);
        queryPage.updateData(listInfo);
    }

    public List<BlockDeal> getList() {
        return mlist.getList();
    }

    public List<DealSum> getListSum() {
        return listSum;
    }

    /**
     * 策略:
     * 同一额外编号、代码、方向，为一类，列在表格中
     * 
     * @param newList
     */
    protected void statistics(List<BlockDeal> newList) {
        // Groups deals by getKey. The first deal of a group is copied into a new DealSum, and each
        // later deal adds its quantity and amount and adds one to the count. For example, deals of
        // qty 100 / amount 1000 and qty 200 / amount 2100 with the same key give qty 300 and
        // amount 3100, for an average of 10.3333.
        Map<String, DealSum> map = new HashMap<>();
        List<DealSum> list = new LinkedList<>();
        // 遍历
        for (int i = 0; i < newList.size(); i++) {
            BlockDeal deal = newList.get(i);
            String key = getKey(deal);
            if (map.get(key) == null) {
                // 当前不存在
                DealSum sum = new DealSum();
                sum.update(deal);
                map.put(key, sum);
            } else {
                // 当前存在：换算金额
                DealSum sum = map.get(key);
                // 先转换成从简单的类型处理
                long qty = deal.getDealQty();
                double amount = deal.getDealAmount();
                long sumQty = sum.getDealQty();
                double sumAmount = sum.getDealAmount();
                sum.setDealQty(sumQty + qty);
                sum.setDealAmount(sumAmount + amount);
                sum.setDealCount(sum.getDealCount() + 1);// 加1
            }
        }

        // 加了所有的成交数量、成交金额、成交笔数，还需要手工计算均价：精度
        for (DealSum sum : map.values()) {
            // The average uses the unrounded total amount, because the amount itself is rounded to
            // 2 places only afterwards. A group with zero total quantity gives an infinite or NaN
            // average, and new BigDecimal rejects that with NumberFormatException.
            Instrument inst = sum.getInstrument();
            String market = inst.getMarket().getRaw();
            String type = inst.getSecType();
            if ("BOND".equals(type)
                    && "XSHG".equals(market)) {
                // 上交所债券：均价=成交金额(换算前金额，不变) / 成交数量(换算前数量，不变) /10
                double avgPx = (sum.getDealAmount() / 10.0) / sum.getDealQty();
                // For Shanghai bonds the average is divided by a further 10. With amount 3100 and
                // qty 300 that gives 1.0333 instead of 10.3333.
                sum.setAvgPx(convert(avgPx, 4));
            } else {
                double avgPx = sum.getDealAmount() / sum.getDealQty();
                sum.setAvgPx(convert(avgPx, 4));
            }

            // 成交金额保留两位小数
            sum.setDealAmount(convert((sum.getDealAmount()), 2));


        }

        // listSum follows the HashMap's iteration order, not the order of the deals.
        list.addAll(map.values());
        // 统计数据：
        listSum = list;
    }

    /**
     * 精度转换
     * @param avgPx 转换前均价
     * @param scale 精度
     * @return
     */
    private double convert(double avgPx, int scale) {
        // new BigDecimal(double) keeps the exact binary value, so HALF_UP works on that value. For
        // example, 2.675 is stored just below 2.675 and rounds to 2.67 at scale 2.
        BigDecimal big = new BigDecimal(avgPx);
        double decimal = big.setScale(scale, RoundingMode.HALF_UP).doubleValue();
        return decimal;
    }

    protected String getKey(BlockDeal deal) {
        // The three parts are joined with no separator. For example, account "A1", security
        // "600000" and side "1" give the key "A16000001".
        String key = new StringBuilder().append(deal.getExtAccntId())// 添加额外账户
                .append(deal.getInstrument().getSecId())// 添加证券代码
                .append(deal.getSide().getRaw())// 添加买卖方向
                .toString();

        return key;
    }

    /**
     * 增量更新数据
     * @param listOrder
     */
    protected void updateDirty(List<BlockDeal> listOrder) {
        // After merging the pushed deals, the totals are rebuilt from the whole list rather than
        // adjusted by the new deals alone.
        mlist.updatePart(listOrder);
        statistics(mlist.getList());
        changed();
    }

    /**
     * 类型处理
     * @param type
     * @return
     */
    protected boolean careReport(String type) {
        if (type.equals("7"))
            return true;// 成交

        return false;
    }

    /**
     * 获取全部的成交历史数据
     * @param pageBlock
     * @return HisQueryPage<BlockDeal>
     * @throws MException
     */
    public HisQueryPage<BlockDeal> getAllBlockData(HisQueryPage<BlockDeal> pageBlock) throws MException {
        // The first query uses page size 1, so the page count it returns equals the number of
        // matching records. For example, with 450 records pageCount is 450, and the second query
        // then asks for one page of 450, fetched 200 at a time. With 0 or 1 record the first
        // result is returned as is. Only the filter fields are copied from pageBlock, and
        // pageBlock itself is not changed.
        HisQueryPage<BlockDeal> page = new HisQueryPage<>();
        page.setCurrentPage(1);
        page.setPageSize(1);// 为了获取总数目，设置每页数量为1
        page.setBeginDate(pageBlock.getBeginDate());
        page.setEndDate(pageBlock.getEndDate());
        page.setExtAccntIdList(pageBlock.getExtAccntIdList());
        page.setMarketGrp(pageBlock.getMarketGrp());
        page.setDimension(pageBlock.getDimension());
        page.setSecurityId(pageBlock.getSecurityId());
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
        // Returns the key set of the instruction account model's map for this panel type. When
        // that map is null, an empty set is returned instead.
        if (instrAccModel.getActiveAccMap(instructionPanelType) != null) {
            return instrAccModel.getActiveAccMap(instructionPanelType).keySet();
        } else {
            return new HashSet<>();
        }

    }

}
