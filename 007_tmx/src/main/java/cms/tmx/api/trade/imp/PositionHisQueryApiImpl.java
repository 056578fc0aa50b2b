/*
 * Fetches historical positions from the query service and returns them with a collect value taken
 * from the service's response. queryHisPositions and queryHisPosiPort build a request from an
 * IHisQueryPageInfo and repeat it page by page until the info object reports no more pages. They
 * use request "352" for external-account positions and "355" for sub-account positions.
 * queryPositionForward sends just one page, described by an IPageInTurn. That page's rows are
 * appended to the caller-held result list, and the total count is stored on the same object.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.ExtPositionsHisReq;
import cms.tmx.api.ExtPositionsHisResp;
import cms.tmx.api.SubPositionsHisResp;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IPositionHisQueryApi;
import cms.tmx.api.trade.info.IHisQueryPageInfo;
import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.datatype.proto.PBase;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class PositionHisQueryApiImpl<T> extends CallApi implements IPositionHisQueryApi<T> {
    private final static Logger logger = LogManager.getLogger(PositionHisQueryApiImpl.class);

    @Inject
    private IBaseApi baseApi;

    @Inject
    private TradeServiceDefines.QueryServiceDefine qs;

    /**
     * 历史持仓
     */
    @Override
    public ExtPositionsHisResp queryHisPositions(IHisQueryPageInfo<T> info) throws MException {
        // One event is used for every page: each request is set on it before action, and the
        // response is read back from it afterwards.
        MEvent event = new MEvent();
        PBase.OpUser opUser = baseApi.getOpUser();
        PPositionService.GetExtPositionsHisReq.Builder builder = PPositionService.GetExtPositionsHisReq.newBuilder();
        builder.setOpUser(opUser);
        builder.setMarketGrp(info.getMarketGrp());
        builder.setBeginDate(info.getBeginDate());
        builder.setEndDate(info.getEndDate());
        // containsClose true sends filterClose 1, and false sends 0.
        int filterClose = info.isContainsClose() ? 1 : 0;
        builder.setFilterClose(filterClose);

        // The dimension must not be null, because equals is called on it. "1" sends the external
        // account ids and sets no query dimension value. "6" sends the asset group ids as account
        // group ids, with dimension value 6. Any other value sends neither list.
        String dimension = info.getDimension();
        if (dimension.equals("1")) {
            builder.addAllExtAccntId(info.getExtAccntIdList());
        } else if (dimension.equals("6")) {
            builder.addAllAccntGroupId(info.getAssetGrpIdList());
            builder.setQueryDimensionsValue(6);
        }
        builder.setSecurityId(info.getSecurityId());

        // The position type is set only when it is exactly "REPO"; any other value, null included,
        // leaves the field unset.
        if ("REPO".equals(info.getPositionType())) {
            builder.setPositionType("REPO");
        }
        builder.setSettingTypeValue(1);

        PBase.Page.Builder pageBuilder = PBase.Page.newBuilder();
        List<PPositionService.ExtPosition> list = new LinkedList<PPositionService.ExtPosition>();
        ExtPositionsHisResp extPositionsHisResp = new ExtPositionsHisResp();
        PPositionService.GetExtPositionsHisResp resp = null;

        // info drives the paging. initParam is called once before the loop, updatePage writes the
        // current page into pageBuilder on each pass, and hasNext decides from the response's
        // total count whether another page follows.
        info.initParam();
        // The do-while sends at least one request, so resp is set after the loop. Only the page
        // changes between passes, and each page goes through checkStatus before its positions are
        // appended in order.
        do {
            info.updatePage(pageBuilder);
            builder.setPage(pageBuilder.build());

            event.setObj(builder.build());
            action(qs, "352", event);
            resp = event.getObj(PPositionService.GetExtPositionsHisResp.class);

            checkStatus(resp.getStatus());
            list.addAll(resp.getPositionList());
        } while (info.hasNext(resp.getTotalCount()));
        extPositionsHisResp.setList(list);
        // The collect value comes from the last page's response only.
        extPositionsHisResp.setCollect(resp.getCollect());
        return extPositionsHisResp;
    }

    /**
     * Sends a single request with filterClose fixed at 1 and the account ids from req; no
     * dimension, security or position-type filter is set. The rows are appended to page's result
     * list, which is created when null, and page's total row count is set from the response. The
     * returned object holds only this page's rows and collect value.
     */
    @Override
    public ExtPositionsHisResp queryPositionForward(IPageInTurn<String, String, PPositionService.ExtPosition> page, ExtPositionsHisReq req) throws MException {
        if (page.getResList() == null) {
            page.setResList(new LinkedList<PPositionService.ExtPosition>());
        }
        this.logger.info("股份查询按年结转查询");
        List<PPositionService.ExtPosition> list = new LinkedList<PPositionService.ExtPosition>();
        ExtPositionsHisResp extPositionsHisResp = new ExtPositionsHisResp();
        PPositionService.GetExtPositionsHisResp resp = null;
        MEvent event = new MEvent();
        PBase.OpUser opUser = this.baseApi.getOpUser();
        PPositionService.GetExtPositionsHisReq.Builder builder = PPositionService.GetExtPositionsHisReq.newBuilder();
        builder.setOpUser(opUser);
        builder.setMarketGrp(req.getMarketGrp());
        builder.setBeginDate(req.getBeginDate());
        builder.setEndDate(req.getEndDate());
        int filterClose = 1;
        builder.setFilterClose(filterClose);
        builder.addAllExtAccntId(req.getExtAccntId());
        builder.setSettingTypeValue(1);
        // buildPage turns the paging state held in page into the request's page.
        builder.setPage(buildPage(page));
        event.setObj(builder.build());
        action(this.qs, "352", event);
        resp = event.getObj(PPositionService.GetExtPositionsHisResp.class);

        this.checkStatus(resp.getStatus());
        list.addAll(resp.getPositionList());
        page.getResList().addAll(resp.getPositionList());
        page.setTotalRow(resp.getTotalCount());
        this.logger.info("股份查询按年结转" + resp.getTotalCount() + "   " + resp.getPositionList().size());
        extPositionsHisResp.setList(list);
        extPositionsHisResp.setCollect(resp.getCollect());

        return extPositionsHisResp;
    }

    /**
     * 历史持仓/子账户
     */
    @Override
    public SubPositionsHisResp queryHisPosiPort(IHisQueryPageInfo<T> info) throws MException {
        MEvent event = new MEvent();
        PBase.OpUser opUser = baseApi.getOpUser();
        PPositionService.GetSubPositionsHisReq.Builder builder = PPositionService.GetSubPositionsHisReq.newBuilder();
        builder.setOpUser(opUser);
        // containsClose true sends filterClose 1, and false sends 0.
        int filterClose = info.isContainsClose() ? 1 : 0;
        builder.setFilterClose(filterClose);

        builder.setMarketGrp(info.getMarketGrp());
        builder.setBeginDate(info.getBeginDate());
        builder.setEndDate(info.getEndDate());

        // The dimension must not be null. "7" sends the portfolio group ids with dimension value
        // 7; every other value sends the sub-account ids, so one of the two lists is always sent.
        String dimension = info.getDimension();
        if (dimension.equals("7")) {
            builder.addAllPortfolioGroupId(info.getAssetsGrpIdList());
            builder.setQueryDimensionsValue(7);
        } else {
            builder.addAllSubAccntId(info.getSubAccntIdList());
        }
        builder.setSecurityId(info.getSecurityId());

        if ("REPO".equals(info.getPositionType())) {
            builder.setPositionType("REPO");
        }
        builder.setSettingTypeValue(1);

        PBase.Page.Builder pageBuilder = PBase.Page.newBuilder();
        List<PPositionService.SubPosition> list = new LinkedList<PPositionService.SubPosition>();
        SubPositionsHisResp subPositionsHisResp = new SubPositionsHisResp();
        PPositionService.GetSubPositionsHisResp resp = null;

        // This is the same paging loop as in queryHisPositions, but it uses request "355" and
        // collects sub-account positions.
        info.initParam();
        do {
            info.updatePage(pageBuilder);
            builder.setPage(pageBuilder.build());

            event.setObj(builder.build());
            action(qs, "355", event);
            resp = event.getObj(PPositionService.GetSubPositionsHisResp.class);

            checkStatus(resp.getStatus());
            list.addAll(resp.getPositionList());
        } while (info.hasNext(resp.getTotalCount()));
        subPositionsHisResp.setList(list);
        // As with external positions, the collect value comes from the last page only.
        subPositionsHisResp.setCollect(resp.getCollect());
        return subPositionsHisResp;
    }
}
