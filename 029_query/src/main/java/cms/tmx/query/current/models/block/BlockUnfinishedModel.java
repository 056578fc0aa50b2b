/*
 * Keeps the list of unfinished block orders and sends cancel requests for them. A full query on
 * sdFullQuery replaces the list. A pushed TradeCaptureReport either updates its order or removes
 * it, depending on careReport. cancel sends one cancel trade report per order and returns a
 * summary text. cancelInstruction first looks up the unfinished orders linked to an instruction
 * and then passes them to cancel.
 */
package cms.tmx.query.current.models.block;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IBlockTradeApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.PPostTrade;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Result;
import cms.tmx.entity.notice.TradeCaptureReport;
import cms.tmx.entity.trade.BlockOrder;
import cms.tmx.entity.trade.instruction.Instruction;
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

/** 大宗未完成
 * 
 *
 */
@Singleton
@Creatable
public class BlockUnfinishedModel extends MxModel {
    private MxList<BlockOrder> mlist = new MxList<>();
    private static final int FULL_QUERY_INTERVAL = 3000; // 全查询间隔
    private static final int SPEC_QUERY_INTERVAL = 1000; // 指定流程查询间隔

    @Inject
    private BlockQueryMng queryMng;
    @Inject
    private IBlockTradeApi tradeApi;

    @Inject
    protected MScheduler sdFullQuery; // 全查询调度器
    @Inject
    protected MScheduler sdSpecQuery; // 指定查询调度器
    @Inject
    protected IFundAccountService faccService;
    @Inject
    protected InstructionAccountModel instrAccModel;
    @Inject
    private IBaseApi baseApi;
    @Inject
    private MEventService es;
    @Inject
    private QueryModel queryMd;

    @PostConstruct
    public void init() {
        sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
        sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
        es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> onPush(event));
    }

    private void onPush(MEvent event) {
        Object obj = event.getObj();
        if (!(obj instanceof TradeCaptureReport)) {
            return;
        }
        TradeCaptureReport report = TradeCaptureReport.class.cast(obj);
        String type = String.valueOf(report.getType());

        BlockOrder order = new BlockOrder();
        order.update(report.getReport());
        // 交易回报公用模型增加维度
        queryMd.afterUpdate(order);

        // Report types "3", "5", "6" and "7" take the order out of the list, and every other type
        // adds or updates it. The order is built and given its extra fields before either branch.
        if (careReport(type)) {
            // 更新内部状态，然后通知更新
            List<BlockOrder> list = new LinkedList<>();
            list.add(order);
            updateDirty(list);
            // 未完成委托
            logger.debug("block order push unfinished->  orderId:" + order.getOrderId() + " execType:" + type);
        } else {
            // 删除
            mlist.remove(order);
            changed();
        }
    }

    /**
     * 放入更新列表
     * @param listOrder
     */
    protected void updateDirty(List<BlockOrder> listOrder) {
        mlist.updatePart(listOrder);
        changed();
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
        // Fund accounts whose raw status is "3" are left out of the unfinished-order query.
        List<FundAccount> activeFunds = funds.stream().filter(item -> !item.getStatus().getRaw().equals("3"))
                .collect(Collectors.toList());
        List<BlockOrder> listResp = new ArrayList<>();

        // With no usable account the list is still reset below, to an empty one.
        if (!activeFunds.isEmpty()) {
            listResp.addAll(queryMng.queryUnfinished(activeFunds, null));
            logger.debug("block query unfinish size:" + listResp.size());

        } else {
            logger.info("当前账户未关联资金账号 block query unfinish size:" + listResp.size());
        }
        mlist.setAll(listResp);

        changed();
    }

    /**
     * 撤单
     * @param list
     * @return String
     */
    public String cancel(List<BlockOrder> list) {
        // One builder is reused for every order. The operator and the cancel report type are set
        // once, while the report id and the instrument are overwritten in each pass before build,
        // so each message carries only its own order's fields. The market group is always "CCS".
        PPostTrade.TradeCaptureReport.Builder tradeBuilder = PPostTrade.TradeCaptureReport.newBuilder();
        tradeBuilder.setOpUser(baseApi.getOpUser());
        tradeBuilder.setTradeReportType(PField.TradeReportType.TRADE_REPORT_TYPE_CANCEL);

        // Result records each submit as a success or a failure. A failed submit is logged and the
        // loop carries on with the next order. An empty list sends nothing.
        Result result = new Result();
        // 批量操作
        for (BlockOrder order : list) {
            tradeBuilder.setTradeReportId(order.getSysOrderId());
            PComponent.Instrument.Builder inst = PComponent.Instrument.newBuilder();
            inst.setSecurityId(order.getInstrument().getSecId());
            inst.setSecurityType(order.getInstrument().getSecType());
            inst.setMarket(order.getInstrument().getMarket().getRaw());
            inst.setMarketGroup("CCS");
            tradeBuilder.setInstrument(inst);

            try {
                tradeApi.submitOrder(tradeBuilder.build());
                result.operate(true);
            } catch (MException e) {
                result.operate(false);
                logger.error("============== block cancel:" + e.getMessage(), e);
            }
        }
        return result.getDesc("撤单");
    }

    /**
     * 获得列表数据
     * @return
     */
    public List<BlockOrder> getList() {
        return mlist.getList();
    }

    /**
     * 类型处理，未完成判断
     * @param type
     * @return
     */
    protected boolean careReport(String type) {
        // Returns false for "3", "5", "6" and "7", which makes onPush remove the order, and true
        // for any other type. Type "7", which BlockDealModel merges as a deal, therefore takes the
        // order out of this list.
        if (type.equals("3") || type.equals("5") || type.equals("6") || type.equals("7"))// 拒绝、取消、修改
        {
            return false;
        }

        return true;
    }

    /**
     * 撤单指令
     */
    public void cancelInstruction(Instruction instruction) throws MException {
        // A bare FundAccount that carries only the instruction's external account id is passed,
        // with the instruction, to queryUnfinished. Query errors are thrown to the caller as
        // MException, while submit failures inside cancel are only logged.
        List<FundAccount> funds = new ArrayList<>();
        FundAccount fund = new FundAccount();
        fund.setExtAccntId(instruction.getTrdCtrRptAdvice().getExtAccntId());
        funds.add(fund);
        List<BlockOrder> orders = queryMng.queryUnfinished(funds, instruction);
        // 向服务器发送数据
        cancel(orders);
    }

    /**
     * 获取交易账户
     * @param instructionPanelType： 0 CCS交易面板
     * @return
     */
    public Set<CcsFundAccount> getActiveAccMap(String instructionPanelType) {
        // Returns the key set of the map for this panel type, or an empty set when the model has
        // none.
        if (instrAccModel.getActiveAccMap(instructionPanelType) != null) {
            return instrAccModel.getActiveAccMap(instructionPanelType).keySet();
        } else {
            return new HashSet<>();
        }

    }
}
