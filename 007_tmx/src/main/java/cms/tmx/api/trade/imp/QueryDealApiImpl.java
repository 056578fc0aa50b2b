/*
 * Queries executions for a market group and external account through request "263". Each request
 * carries an extension message, packed into its object field and chosen by market group: an empty
 * CTP request for "FUTURES", otherwise a CCS request. queryDealsByPage follows all pages
 * recursively into one list for the account and portfolio queries. The lookup by id reads only the
 * default page. queryDealsInTurn fills a caller-held IPageInTurn.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.imp.BaseApiImpl;
import cms.tmx.api.trade.IQueryDealApi;
import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.PCtpExtra;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.PBase;

import com.google.protobuf.Any;
import com.google.protobuf.Message;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class QueryDealApiImpl extends CallApi implements IQueryDealApi {
    @Inject
    private BaseApiImpl baseApi;

    @Inject
    private TradeServiceDefines.QueryServiceDefine queryService;

    @Override
    public List<POrderService.Execution> queryDeals(String marketGrp, String extAccntId) throws MException {
        List<POrderService.Execution> executionList = new LinkedList<POrderService.Execution>();
        PBase.Page defPage = baseApi.getDefPage();
        // An empty sub-account id is sent for the account-level query, whereas queryPortfDeals
        // passes its own subExcAccntId.
        queryDealsByPage(marketGrp, extAccntId, "", executionList, defPage, 0);
        return executionList;
    }

    @Override
    public List<POrderService.Execution> queryPortfDeals(String marketGrp, String extAccntId, String subExcAccntId) throws MException {
        List<POrderService.Execution> executionList = new LinkedList<POrderService.Execution>();
        PBase.Page defPage = baseApi.getDefPage();
        queryDealsByPage(marketGrp, extAccntId, subExcAccntId, executionList, defPage, 0);
        return executionList;
    }

    /**
     * 按页进行查询
     */
    private void queryDealsByPage(String marketGrp, String extAccntId, String subExcAccntId, List<POrderService.Execution> executionList, PBase.Page defPage, int i) throws MException {
        // Paging works by page count: i counts fetched pages, and while totalRow exceeds pageSize
        // times that count, the next call starts at pageSize*i+1. With pageSize 50 and totalRow
        // 120, the start rows are 51 and then 101, three requests in all, each adding one level of
        // recursion.
        MEvent event = new MEvent();
        POrderService.GetExecutionsReq.Builder builder = POrderService.GetExecutionsReq.newBuilder();
        builder.setOpUser(baseApi.getOpUser());
        builder.setMarketGrp(marketGrp);
        builder.setExtAccntId(extAccntId);
        builder.setPage(defPage);
        Message message = null;
        // "FUTURES" gets an empty CTP extension; every other market group, null included, gets the
        // CCS extension carrying subExcAccntId.
        if ("FUTURES".equals(marketGrp)) {
            PCtpExtra.CTPExecutionReq.Builder builderEx = PCtpExtra.CTPExecutionReq.newBuilder();
            message = builderEx.build();
        } else {
            PCcsExtra.CcsExecutionReq.Builder builderEx = PCcsExtra.CcsExecutionReq.newBuilder();
            builderEx.setSubAccntId(subExcAccntId);
            message = builderEx.build();
        }
        if (message != null) {
            // Any.pack wraps the extension message together with its type URL.
            builder.setObject(Any.pack(message));
        }
        event.setObj(builder.build());
        action(queryService, "263", event);

        POrderService.GetExecutionsResp resp = event.getObj(POrderService.GetExecutionsResp.class);
        checkStatus(resp.getStatus());
        executionList.addAll(resp.getExecutionList());
        if (resp.getPage().getTotalRow() > defPage.getPageSize() * (++i)) {
            PBase.Page.Builder pageBuilder = defPage.toBuilder();
            pageBuilder.setStartRow(defPage.getPageSize() * i + 1);
            queryDealsByPage(marketGrp, extAccntId, subExcAccntId, executionList, pageBuilder.build(), i);
        }
    }

    /**
     * Looks up executions by execution id with a single request at the default page, so only rows
     * on that first page are returned; the CCS extension here carries no sub-account id.
     */
    @Override
    public List<POrderService.Execution> queryDeals(String marketGrp, String extAccntId, String id) throws MException {
        MEvent event = new MEvent();
        PBase.Page defPage = baseApi.getDefPage();
        POrderService.GetExecutionsReq.Builder builder = POrderService.GetExecutionsReq.newBuilder();
        builder.setOpUser(baseApi.getOpUser());
        builder.setMarketGrp(marketGrp);
        builder.setExtAccntId(extAccntId);
        builder.setExecId(id);
        builder.setPage(defPage);
        Message message = null;
        if ("FUTURES".equals(marketGrp)) {
            PCtpExtra.CTPExecutionReq.Builder builderEx = PCtpExtra.CTPExecutionReq.newBuilder();
            message = builderEx.build();
        } else {
            PCcsExtra.CcsExecutionReq.Builder builderEx = PCcsExtra.CcsExecutionReq.newBuilder();
            message = builderEx.build();
        }
        if (message != null) {
            builder.setObject(Any.pack(message));
        }
        event.setObj(builder.build());
        action(queryService, "263", event);

        POrderService.GetExecutionsResp resp = event.getObj(POrderService.GetExecutionsResp.class);
        checkStatus(resp.getStatus());
        return resp.getExecutionList();
    }

    /**
     * Appends each response's rows to page's result list, created when null, and records the total
     * row count on page. It returns when a response is empty or the list size reaches the total. A
     * short response moves startRow forward and shrinks pageSize by the rows received, then
     * recurses to fetch the rest of the requested page. A full page returns and leaves the next
     * page to the caller.
     */
    @Override
    public void queryDealsInTurn(IPageInTurn<String, String, POrderService.Execution> page, String marketGrp, String extAccntId, String subExcAccntId) throws MException {
        if (page.getResList() == null) {
            page.setResList(new LinkedList<POrderService.Execution>());
        }
        MEvent event = new MEvent();
        POrderService.GetExecutionsReq.Builder builder = POrderService.GetExecutionsReq.newBuilder();
        builder.setOpUser(baseApi.getOpUser());
        builder.setMarketGrp(marketGrp);
        builder.setExtAccntId(extAccntId);
        builder.setPage(buildPage(page));
        Message message = null;
        if ("FUTURES".equals(marketGrp)) {
            PCtpExtra.CTPExecutionReq.Builder builderEx = PCtpExtra.CTPExecutionReq.newBuilder();
            message = builderEx.build();
        } else {
            PCcsExtra.CcsExecutionReq.Builder builderEx = PCcsExtra.CcsExecutionReq.newBuilder();
            builderEx.setSubAccntId(subExcAccntId);
            message = builderEx.build();
        }
        if (message != null) {
            builder.setObject(Any.pack(message));
        }
        event.setObj(builder.build());
        action(queryService, "263", event);

        POrderService.GetExecutionsResp resp = event.getObj(POrderService.GetExecutionsResp.class);
        checkStatus(resp.getStatus());

        int size = resp.getExecutionList().size();
        page.getResList().addAll(resp.getExecutionList());
        page.setTotalRow(resp.getPage().getTotalRow());

        // The whole list is compared with the total, so it must hold only rows of this query,
        // gathered from its first page onward.
        if (size == 0 || page.getResList().size() == resp.getPage().getTotalRow()) {
            return;
        }

        // Example with startRow 1, pageSize 20, total 100 and 15 rows returned: the list holds 15,
        // startRow becomes 16 and pageSize 5, and the next call asks for the remaining 5. page
        // keeps the reduced pageSize after returning.
        if (size < page.getPageSize()) {
            page.setStartRow(page.getStartRow() + size);
            page.setPageSize(page.getPageSize() - size);
            queryDealsInTurn(page, marketGrp, extAccntId, subExcAccntId);
        }
    }

}
