/*
 * Answers order history queries for IOrderHisQueryApi by filling GetSingleOrdersHisReq or
 * GetCrossOrdersHisReq requests and running them synchronously through action. Message type 350 is
 * used for single orders and 354 for ETF cross orders, with the response read back from the event.
 * Each request is stamped with the operator user from baseApi, and each response status goes
 * through checkStatus before its orders are collected. Multi-page methods loop or recurse until
 * the returned totals show no further rows, appending every page to one LinkedList.
 * queryOneHisOrders instead fetches one page and records the total in the caller's page info.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IOrderHisQueryApi;
import cms.tmx.api.trade.info.IHisQueryPageInfo;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.PBase;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 订单历史查询API实现
 */
@Creatable
public class OrderNewHisQueryApiImpl<T> extends CallApi implements IOrderHisQueryApi<T> {

    /**
     * Source of the operator user for all requests and of the default page that starts the
     * instruction order recursion.
     */
    @Inject
    private IBaseApi baseApi;

    /**
     * Query service definition given to each action call together with the message type.
     */
    @Inject
    private TradeServiceDefines.QueryServiceDefine qs;

    /**
     * 根据证券和帐户组等 - 查询历史订单信息
     */
    @Override
    public List<POrderService.SingleOrder> queryHisOrders(IHisQueryPageInfo<T> queryPage, Integer multiAcnt) throws MException {
        // The event is reused across pages: its object is replaced by each new request, and the
        // reply is read from it after action.
        MEvent evt = new MEvent();
        PBase.OpUser opUser = baseApi.getOpUser();

        POrderService.GetSingleOrdersHisReq.Builder paramReq = POrderService.GetSingleOrdersHisReq.newBuilder();
        paramReq.setOpUser(opUser);
        paramReq.setMarketGrp(queryPage.getMarketGrp());
        paramReq.setBeginDate(queryPage.getBeginDate());
        paramReq.setEndDate(queryPage.getEndDate());
        paramReq.setSecurityId(queryPage.getSecurityId());
        // The dimension selects the id list sent: 1 adds external accounts, 2 sub-accounts, 6
        // account groups via getAssetGrpIdList, and 7 portfolio groups via getAssetsGrpIdList.
        // Other values send no ids. Integer.parseInt below requires a numeric string.
        String dimension = queryPage.getDimension();
        if (dimension.equals("1")) {
            paramReq.addAllExtAccntId(queryPage.getExtAccntIdList());
        } else if (dimension.equals("2")) {
            paramReq.addAllSubAccntId(queryPage.getSubAccntIdList());
        } else if (dimension.equals("6")) {
            paramReq.addAllAccntGroupId(queryPage.getAssetGrpIdList());
        } else if (dimension.equals("7")) {
            paramReq.addAllPortfolioGroupId(queryPage.getAssetsGrpIdList());
        }

        paramReq.setQueryDimensionsValue(Integer.parseInt(dimension));
        // 分页信息
        PBase.Page.Builder page = PBase.Page.newBuilder();

        // 返回数据组装
        List<POrderService.SingleOrder> singleOrderList = new LinkedList<>();
        POrderService.GetSingleOrdersHisResp getSingleOrdersHisResp = null;
        // initParam runs once before paging starts; afterwards only the page part of the reused
        // request builder changes from call to call.
        queryPage.initParam();
        do {
            queryPage.updatePage(page);

            paramReq.setPage(page.build());
            evt.setObj(paramReq.build());
            // 执行 同步查询任务
            action(qs, "350", evt);

            getSingleOrdersHisResp = evt.getObj(POrderService.GetSingleOrdersHisResp.class);
            checkStatus(getSingleOrdersHisResp.getStatus());

            // After appending, mod and start are corrected by the gap between requested and
            // returned rows. For example, a request of 50 that yields 30 adds 20 to mod and
            // subtracts 20 from start; equal sizes change nothing. hasNext then decides on the
            // response's total count.
            singleOrderList.addAll(getSingleOrdersHisResp.getOrderList());
            // 计算查询页数量
            queryPage.setMod(queryPage.getMod() + page.getPageSize() - getSingleOrdersHisResp.getPage().getPageSize());
            queryPage.setStart(queryPage.getStart() - page.getPageSize() + getSingleOrdersHisResp.getPage().getPageSize());
        } while (queryPage.hasNext(getSingleOrdersHisResp.getTotalCount()));

        return singleOrderList;
    }

    /**
     * 查询指令单相关订单<循环分页调用>
     */
    @Override
    public List<POrderService.SingleOrder> queryHisInstructionOrders(List<String> exAcntId, String dimension, String marketGrp, String resourceld, String reference, String beginDate, String endDate) throws MException {
        //定义订单数据列表
        List<POrderService.SingleOrder> singleOrderList = new LinkedList<>();
        //分页信息
        PBase.Page page = baseApi.getDefPage();
        //定义根据page递归调用获取数据
        queryOrdersByPage(exAcntId, resourceld, reference, dimension, marketGrp, singleOrderList, page, beginDate, endDate);
        // Filled by the recursive calls in place, so on return it holds the orders of every page
        // in order.
        return singleOrderList;
    }

    /**
     * 根据page 递归调用获取数据
     */
    private void queryOrdersByPage(List<String> exAcntId, String resourceld, String reference, String dimension, String marketGrp, List<POrderService.SingleOrder> singleOrderList, PBase.Page page, String beginDate, String endDate) throws MException {
        // Sends one page per call with a newly built request, then appends that page's orders. The
        // id list is attached only for dimension 1 (external accounts) or 2 (sub-accounts).
        MEvent evt = new MEvent();

        POrderService.GetSingleOrdersHisReq.Builder paramReq = POrderService.GetSingleOrdersHisReq.newBuilder();
        paramReq.setOpUser(baseApi.getOpUser());
        paramReq.setPage(page);
        paramReq.setMarketGrp(marketGrp);
        paramReq.setReference(reference);//交易参考
        paramReq.setResourceId(resourceld);//指令单编号
        paramReq.setQueryDimensionsValue(Integer.parseInt(dimension));//查询维度
        paramReq.setBeginDate(beginDate);
        paramReq.setEndDate(endDate);
        //根据查询维度放入参数
        if (dimension.equals("1")) {
            paramReq.addAllExtAccntId(exAcntId);//外部账户
        } else if (dimension.equals("2")) {
            paramReq.addAllSubAccntId(exAcntId);//子账号
        }

        evt.setObj(paramReq.build());
        // 执行 同步查询任务
        action(qs, "350", evt);
        //处理返回结果
        POrderService.GetSingleOrdersHisResp getSingleOrdersHisResp = 
                evt.getObj(POrderService.GetSingleOrdersHisResp.class);
        checkStatus(getSingleOrdersHisResp.getStatus());
        //存入订单数据列表
        singleOrderList.addAll(getSingleOrdersHisResp.getOrderList());
        //递归以获取所有数据
        if (getSingleOrdersHisResp.getPage().getPageSize() == 0) {//返回条数为0
            // Stops on an empty page, since advancing by zero rows would request the same start
            // row again.
            return;
        }
        // Recurses while the total exceeds the last row fetched, startRow + returned - 1. For
        // example, with a total of 120 and pages of 50 from row 1, the next starts are 51 and 101.
        // The third reply holds 20 rows, and 120 > 120 ends the recursion.
        if (getSingleOrdersHisResp.getPage().getTotalRow() > page.getStartRow() + getSingleOrdersHisResp.getPage().getPageSize() - 1) {
            // Copies the current page and moves only its start row forward by the count actually
            // returned.
            PBase.Page.Builder nextBuilder = page.toBuilder();
            nextBuilder.setStartRow(page.getStartRow() + getSingleOrdersHisResp.getPage().getPageSize());
            //递归调用获取下一页订单数据
            queryOrdersByPage(exAcntId, resourceld, reference, dimension, marketGrp, singleOrderList, nextBuilder.build(), beginDate, endDate);
        }
    }


    /**
     * 查询历史ETF篮子单信息
     */
    @Override
    public List<POrderService.CrossOrder> queryEtfHisOrders(IHisQueryPageInfo<T> queryPage, Integer multiAcnt) throws MException {

        PBase.OpUser opUser = baseApi.getOpUser();

        POrderService.GetCrossOrdersHisReq.Builder paramReq = POrderService.GetCrossOrdersHisReq.newBuilder();
        paramReq.setOpUser(opUser);
        paramReq.setMarketGrp(queryPage.getMarketGrp());
        paramReq.setBeginDate(queryPage.getBeginDate());
        paramReq.setEndDate(queryPage.getEndDate());
        paramReq.addAllExtAccntId(queryPage.getExtAccntIdList());
        paramReq.setSecurityId(queryPage.getSecurityId());
        // isSum chooses the collected scope (QS_COLLECT); otherwise the detail scope (QS_DETAILS)
        // is queried.
        paramReq.setQueryScope(queryPage.isSum() ? PField.QueryScope.QS_COLLECT : PField.QueryScope.QS_DETAILS);

        // 分页信息
        PBase.Page.Builder page = PBase.Page.newBuilder();

        // 返回数据组装
        List<POrderService.CrossOrder> crossOrderList = new LinkedList<>();
        POrderService.GetCrossOrdersHisResp getCrossOrdersHisResp = null;
        queryPage.initParam();
        do {
            queryPage.updatePage(page);

            paramReq.setPage(page.build());

            // 执行 同步查询任务
            MEvent evt = new MEvent();
            // Each page gets its own event holding that page's request and reply.
            evt.setObj(paramReq.build());
            action(qs, "354", evt);

            getCrossOrdersHisResp = evt.getObj(POrderService.GetCrossOrdersHisResp.class);
            checkStatus(getCrossOrdersHisResp.getStatus());

            // The loop continues while hasNext accepts the total row count from the response page;
            // no mod or start correction is made here.
            crossOrderList.addAll(getCrossOrdersHisResp.getCrossOrderList());
        } while (queryPage.hasNext(getCrossOrdersHisResp.getPage().getTotalRow()));

        return crossOrderList;
    }

    /**
     * 查询单证券历史子订单
     */
    @Override
    public List<POrderService.SingleOrder> queryOneHisOrders(IHisQueryPageInfo<T> orderPage, String parentId) throws MException {
        MEvent evt = new MEvent();
        PBase.OpUser opUser = baseApi.getOpUser();

        POrderService.GetSingleOrdersHisReq.Builder param = POrderService.GetSingleOrdersHisReq.newBuilder();
        param.setOpUser(opUser);
        param.setMarketGrp(orderPage.getMarketGrp());
        param.addAllExtAccntId(orderPage.getExtAccntIdList());
        param.setBeginDate(orderPage.getBeginDate());
        param.setEndDate(orderPage.getEndDate());
        // Dimension 1 with external account ids, limited to orders under parentId.
        param.setParentId(parentId);
        param.setQueryDimensionsValue(1);

        PBase.Page.Builder page = PBase.Page.newBuilder();
        // A single request is sent, its page prepared by initParam and then updatePage.
        orderPage.initParam();
        orderPage.updatePage(page);
        param.setPage(page.build());

        evt.setObj(param.build());

        // 执行 同步查询任务
        action(qs, "350", evt);

        POrderService.GetSingleOrdersHisResp uniOrderResp = evt
                .getObj(POrderService.GetSingleOrdersHisResp.class);
        checkStatus(uniOrderResp.getStatus());

        // Stores the total count on orderPage, so the caller sees how many rows match in all, not
        // just this page.
        orderPage.setTotalCount(uniOrderResp.getTotalCount());

        return uniOrderResp.getOrderList();
    }

    /**
     * 查询算法历史委托单
     */
    @Override
    public List<POrderService.SingleOrder> queryAlgoOrders(IHisQueryPageInfo<T> info) throws MException {
        PBase.OpUser opUser = baseApi.getOpUser();

        POrderService.GetSingleOrdersHisReq.Builder builder = POrderService.GetSingleOrdersHisReq.newBuilder();
        builder.setOpUser(opUser);

        builder.setMarketGrp(info.getMarketGrp());
        builder.setBeginDate(info.getBeginDate());
        builder.setEndDate(info.getEndDate());

        // Orders are matched by an algorithm exec mode named info.getId() under query dimension 4,
        // with no account ids.
        PComponent.ExecMode.Builder mode = PComponent.ExecMode.newBuilder();
        mode.setEmType(PField.ExecModeType.EXEC_MODE_TYPE_ALGORITHM);
        mode.setEmName(info.getId());
        builder.setExecMode(mode);
        // 查询维度
        builder.setQueryDimensionsValue(4);

        // Fixed paging of 150 rows per request from row 1, independent of info.
        PBase.Page.Builder page = PBase.Page.newBuilder();
        page.setPageSize(150);
        page.setStartRow(1);

        List<POrderService.SingleOrder> singleOrderList = new LinkedList<>();
        POrderService.GetSingleOrdersHisResp resp = null;
        do {
            // The page builder is built anew on each pass, so each request carries the latest
            // start row.
            builder.setPage(page);

            MEvent evt = new MEvent();
            evt.setObj(builder.build());

            action(qs, "350", evt);

            resp = evt
                    .getObj(POrderService.GetSingleOrdersHisResp.class);
            checkStatus(resp.getStatus());

            singleOrderList.addAll(resp.getOrderList());

            // The next start is the reply's start row plus its row count. For example, with a
            // total of 200, the first reply (start 1, 150 rows) gives 151, and 200 >= 151
            // continues. The second reply gives 201, and 200 >= 201 ends the loop, as does any
            // empty reply.
            page.setStartRow(resp.getPage().getStartRow() + resp.getPage().getPageSize());
        } while (resp.getPage().getPageSize() > 0 && resp.getPage().getTotalRow() >= page.getStartRow());

        return singleOrderList;
    }
}
