/*
 * Fetches a trade-record history one page at a time and returns every page merged into one list. A
 * GetTradeRecordsReq is built once from the caller's filters and the current operator user, then
 * reused. On each pass the page-info object writes the next page into the request, the request is
 * sent under code "269" through action, the reply's status is checked and its records are
 * appended. The page-info object keeps the cursor (start row and remainder) between passes, so
 * initParam must run first. After every reply the cursor is corrected, then hasNext decides on the
 * reported total row count.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.ITradeRecordHisQueryApi;
import cms.tmx.api.trade.info.IHisQueryPageInfo;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.datatype.proto.PBase;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 成交记录历史查询接口的实现
 */
@Creatable
public class TradeRecordHisQueryApiImpl<T> extends CallApi implements ITradeRecordHisQueryApi<T> {

    /**
     * Supplies the operator user stamped on every request.
     */
    @Inject
    private IBaseApi baseApi;

    @Inject
    private TradeServiceDefines.QueryServiceDefine qs;


    @Override
    public List<PComponent.TradeRecord> queryHisRecords(IHisQueryPageInfo<T> queryPageInfo, Integer queryType) throws MException {

        MEvent e = new MEvent();

        PBase.OpUser u = baseApi.getOpUser();

        PPositionService.GetTradeRecordsReq.Builder confBuilder = PPositionService.GetTradeRecordsReq.newBuilder();
        confBuilder.setOpUser(u);
        confBuilder.setMarketGrp(queryPageInfo.getMarketGrp());
        confBuilder.setBeginDate(queryPageInfo.getBeginDate());
        confBuilder.setEndDate(queryPageInfo.getEndDate());
        confBuilder.setSecurityId(queryPageInfo.getSecurityId());

        // The filter lists must be non-null; an empty list adds no account or trade-type condition
        // to the request.
        if (queryPageInfo.getExtAccntIdList().size() > 0) {
            confBuilder.addAllExtAccntId(queryPageInfo.getExtAccntIdList());
        }
        if (queryPageInfo.getTradeTypeList().size() > 0) {
            confBuilder.addAllTradeTypeValue(queryPageInfo.getTradeTypeList());
        }

        PBase.Page.Builder conf = PBase.Page.newBuilder();
        List<PComponent.TradeRecord> result = new LinkedList<>();
        PPositionService.GetTradeRecordsResp resp = null;
        // Resets the cursor before the first page is written.
        queryPageInfo.initParam();
        do {
            queryPageInfo.updatePage(conf);
            confBuilder.setPage(conf.build());
            e.setObj(confBuilder.build());

            action(qs, "269", e);
            // The reply is read back from the same event object that carried the request.
            resp = e.getObj(PPositionService.GetTradeRecordsResp.class);

            // A page's records are appended only after its status has gone through checkStatus.
            checkStatus(resp.getStatus());
            result.addAll(resp.getTradeRecordList());

            // 按实际返回的条数修正下一页的起始位置与余数
            int currentRow = resp.getPage().getPageSize();
            // Example: 100 rows asked for, 80 returned, start 200 and remainder 0 give a remainder
            // of 20 and a start of 180, so start moves back by the 20 missing rows.
            int nextStart = queryPageInfo.getStart();
            int maxCurrentRow = conf.getPageSize();
            int finalNum = queryPageInfo.getMod() + maxCurrentRow;
            queryPageInfo.setMod(finalNum - currentRow);
            queryPageInfo.setStart(nextStart - maxCurrentRow + currentRow);

        } while (queryPageInfo.hasNext(resp.getPage().getTotalRow()));

        return result;
    }


}
