/*
 * Implements the order history queries of IOrderHisQueryApi. Each query builds a
 * GetSingleOrdersHisReq or GetCrossOrdersHisReq protobuf request, sends it through action with the
 * injected query service definition and message type 350 or 354, and reads the response back from
 * the same MEvent. Every request carries the operator user from baseApi, and its status is passed
 * to checkStatus before the orders are used. Paging is driven either by the caller's
 * IHisQueryPageInfo (initParam once, updatePage before each call, hasNext on a total) or by the
 * code itself from start rows and returned page sizes, and results accumulate in a LinkedList.
 * Only queryOneHisOrders sends a single request and writes the total back to the page info.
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
public class OrderHisQueryApiImpl<T> extends CallApi implements IOrderHisQueryApi<T> {

    /**
     * Supplies the operator user set on every request and, for queryHisInstructionOrders, the
     * default first page.
     */
    @Inject
    private IBaseApi baseApi;

    /**
     * Service definition passed to every action call; the message type string alongside it selects
     * the query run.
     */
    @Inject
    private TradeServiceDefines.QueryServiceDefine qs;


    /**
     * 查询历史订单信息
     *
     * @param queryPage 查询条件
     * @param multiAcnt 未使用
     * @return List<POrderService.SingleOrder> 返回订单列表
     * @MSGTYPE 350
     */
    @Override
    public List<POrderService.SingleOrder> queryHisOrders(IHisQueryPageInfo<T> queryPage, Integer multiAcnt) throws MException {
        // One event serves all pages: each iteration overwrites its object with the new request
        // before action and reads the response from it afterwards.
        MEvent evt = new MEvent();
        PBase.OpUser opUser = baseApi.getOpUser();

        POrderService.GetSingleOrdersHisReq.Builder paramReq = POrderService.GetSingleOrdersHisReq.newBuilder();
        paramReq.setOpUser(opUser);
        paramReq.setMarketGrp(queryPage.getMarketGrp());
        paramReq.setBeginDate(queryPage.getBeginDate());
        paramReq.setEndDate(queryPage.getEndDate());
        paramReq.setSecurityId(queryPage.getSecurityId());
        // The dimension code chooses which id list goes into the request: 1 external accounts, 2
        // sub-accounts, 6 account groups from getAssetGrpIdList, 7 portfolio groups from
        // getAssetsGrpIdList. Any other code adds no ids. The same string is parsed with
        // Integer.parseInt below, so it must be numeric.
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
        // initParam is called once before the first updatePage. Inside the loop only the page is
        // replaced, so the filters set above stay the same for every call.
        queryPage.initParam();
        do {
            queryPage.updatePage(page);

            paramReq.setPage(page.build());
            evt.setObj(paramReq.build());
            // 执行 同步查询任务
            action(qs, "350", evt);

            getSingleOrdersHisResp = evt.getObj(POrderService.GetSingleOrdersHisResp.class);
            checkStatus(getSingleOrdersHisResp.getStatus());

            // After the orders are appended, the next two lines correct for a short page. The
            // shortfall between requested and returned page size is added to mod and taken from
            // start. For example, requesting 100 and receiving 80 raises mod by 20 and lowers
            // start by 20, while a full page leaves both unchanged. Paging continues while hasNext
            // accepts the response's total count.
            singleOrderList.addAll(getSingleOrdersHisResp.getOrderList());
            // 计算查询页数量
            queryPage.setMod(queryPage.getMod() + page.getPageSize() - getSingleOrdersHisResp.getPage().getPageSize());
            queryPage.setStart(queryPage.getStart() - page.getPageSize() + getSingleOrdersHisResp.getPage().getPageSize());
        } while (queryPage.hasNext(getSingleOrdersHisResp.getTotalCount()));

        return singleOrderList;
    }


    /**
     * 查询指令单相关订单<循环分页调用>
     *
     * @param exAcntId    账户编号
     * @param dimension   查询维度
     * @param marketGrp   市场
     * @param resourceld  指令单编号
     * @param reference   交易参考
     * @param beginDate   开始日期
     * @param endDate     结束日期
     * @return List<POrderService.SingleOrder> 返回订单列表
     * @MSGTYPE 350
     */
    @Override
    public List<POrderService.SingleOrder> queryHisInstructionOrders(List<String> exAcntId, String dimension, String marketGrp, String resourceld, String reference, String beginDate, String endDate) throws MException {
        //定义订单数据列表
        List<POrderService.SingleOrder> singleOrderList = new LinkedList<>();
        //分页信息
        PBase.Page page = baseApi.getDefPage();
        //定义根据page递归调用获取数据
        queryOrdersByPage(exAcntId, resourceld, reference, dimension, marketGrp, singleOrderList, page, beginDate, endDate);
        // The list is filled in place by the recursive calls, so it holds every page's orders once
        // the first call returns.
        return singleOrderList;
    }

    /**
     * 根据page 递归调用获取数据
     */
    private void queryOrdersByPage(List<String> exAcntId, String resourceld, String reference, String dimension, String marketGrp, List<POrderService.SingleOrder> singleOrderList, PBase.Page page, String beginDate, String endDate) throws MException {
        // Each call builds a fresh request for the given page, sends it and appends the orders to
        // the shared list. Only dimensions 1 and 2 attach the id list, as external or sub-account
        // ids, and other dimensions send no account ids.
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
            // An empty page ends the recursion; without this the same start row would satisfy the
            // test below and be requested again.
            return;
        }
        // The last row fetched is startRow + returned - 1, and recursion continues while the total
        // exceeds it. For example, with a total of 250 and pages of 100 from row 1, the next
        // starts are 101 and then 201. The third call returns 50, 250 > 250 fails, and the
        // recursion stops.
        if (getSingleOrdersHisResp.getPage().getTotalRow() > page.getStartRow() + getSingleOrdersHisResp.getPage().getPageSize() - 1) {
            // The next page keeps the current page's other fields and advances the start row only
            // by the rows actually returned.
            PBase.Page.Builder nextBuilder = page.toBuilder();
            nextBuilder.setStartRow(page.getStartRow() + getSingleOrdersHisResp.getPage().getPageSize());
            //递归调用获取下一页订单数据
            queryOrdersByPage(exAcntId, resourceld, reference, dimension, marketGrp, singleOrderList, nextBuilder.build(), beginDate, endDate);
        }
    }


    /**
     * 查询历史ETF篮子单信息
     *
     * @param queryPage 查询条件
     * @param multiAcnt 未使用
     * @return List<POrderService.CrossOrder> 返回订单列表
     * @MSGTYPE 354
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
        // isSum selects collected rows (QS_COLLECT); otherwise per-order details (QS_DETAILS) are
        // requested.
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
            // A fresh event per page carries that page's request and response.
            evt.setObj(paramReq.build());
            action(qs, "354", evt);

            getCrossOrdersHisResp = evt.getObj(POrderService.GetCrossOrdersHisResp.class);
            checkStatus(getCrossOrdersHisResp.getStatus());

            // Paging continues while hasNext accepts the response page's total row count; mod and
            // start are not adjusted in this loop.
            crossOrderList.addAll(getCrossOrdersHisResp.getCrossOrderList());
        } while (queryPage.hasNext(getCrossOrdersHisResp.getPage().getTotalRow()));

        return crossOrderList;
    }

    /**
     * 查询单证券历史子订单
     *
     * @param orderPage 分页查询条件
     * @param parentId  父订单编号
     * @MSGTYPE 350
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
        // Fixed to dimension 1 with external account ids, narrowed to the children of parentId.
        param.setParentId(parentId);
        param.setQueryDimensionsValue(1);

        PBase.Page.Builder page = PBase.Page.newBuilder();
        // Only one request is sent, with its page set up by initParam followed by updatePage.
        orderPage.initParam();
        orderPage.updatePage(page);
        param.setPage(page.build());

        evt.setObj(param.build());

        // 执行 同步查询任务
        action(qs, "350", evt);

        POrderService.GetSingleOrdersHisResp uniOrderResp = evt
                .getObj(POrderService.GetSingleOrdersHisResp.class);
        checkStatus(uniOrderResp.getStatus());

        // The total count is written back into orderPage so the caller can learn how many rows
        // match beyond this single page.
        orderPage.setTotalCount(uniOrderResp.getTotalCount());

        return uniOrderResp.getOrderList();
    }

    /**
     * 查询算法历史委托单
     *
     * @MSGTYPE 350
     */
    @Override
    public List<POrderService.SingleOrder> queryAlgoOrders(IHisQueryPageInfo<T> info) throws MException {
        PBase.OpUser opUser = baseApi.getOpUser();

        POrderService.GetSingleOrdersHisReq.Builder builder = POrderService.GetSingleOrdersHisReq.newBuilder();
        builder.setOpUser(opUser);

        builder.setMarketGrp(info.getMarketGrp());
        builder.setBeginDate(info.getBeginDate());
        builder.setEndDate(info.getEndDate());

        // Algorithm orders are selected by an algorithm exec mode named by info.getId() with query
        // dimension 4, and no account ids are set.
        PComponent.ExecMode.Builder mode = PComponent.ExecMode.newBuilder();
        mode.setEmType(PField.ExecModeType.EXEC_MODE_TYPE_ALGORITHM);
        mode.setEmName(info.getId());
        builder.setExecMode(mode);
        // 查询维度
        builder.setQueryDimensionsValue(4);

        // Paging is handled here rather than through info: 150 rows per page, starting at row 1.
        PBase.Page.Builder page = PBase.Page.newBuilder();
        page.setPageSize(150);
        page.setStartRow(1);

        List<POrderService.SingleOrder> singleOrderList = new LinkedList<>();
        POrderService.GetSingleOrdersHisResp resp = null;
        do {
            // Passing the builder builds a page snapshot from its current start row on every
            // iteration.
            builder.setPage(page);

            MEvent evt = new MEvent();
            evt.setObj(builder.build());

            action(qs, "350", evt);

            resp = evt
                    .getObj(POrderService.GetSingleOrdersHisResp.class);
            checkStatus(resp.getStatus());

            singleOrderList.addAll(resp.getOrderList());

            // The next start is the response's start row plus the rows returned. For example, with
            // a total of 300, the first reply starts at 1 with 150 rows, giving 151; since 300 >=
            // 151, the loop continues. The second reply gives 301, and 300 >= 301 stops the loop.
            // An empty page also stops it.
            page.setStartRow(resp.getPage().getStartRow() + resp.getPage().getPageSize());
        } while (resp.getPage().getPageSize() > 0 && resp.getPage().getTotalRow() >= page.getStartRow());

        return singleOrderList;
    }
}
