/*
 * Fetches executions for market group "IB" through query request "263" and follows every page the
 * service reports. Both public methods start from baseApi's default page at page count 0 and
 * gather rows into a fresh list: one sets no execution id, the other passes one.
 * queryExecutionByPage fetches a page, appends its rows, and calls itself for the next page while
 * rows remain.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.imp.BaseApiImpl;
import cms.tmx.api.trade.IQueryCfetsBondMarketDealApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.PBase;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class QueryCfetsBondMarketDealApiImpl extends CallApi implements IQueryCfetsBondMarketDealApi {

    @Inject
    private BaseApiImpl baseApi;

    @Inject
    private TradeServiceDefines.QueryServiceDefine queryService;

    @Override
    public List<POrderService.Execution> queryExecution() throws MException {
        List<POrderService.Execution> executionList = new LinkedList<POrderService.Execution>();
        PBase.Page defPage = baseApi.getDefPage();
        queryExecutionByPage(executionList, "", defPage, 0);
        return executionList;
    }

    @Override
    public List<POrderService.Execution> queryExecution(String execId) throws MException {
        List<POrderService.Execution> executionList = new LinkedList<POrderService.Execution>();
        PBase.Page defPage = baseApi.getDefPage();
        queryExecutionByPage(executionList, execId, defPage, 0);
        return executionList;
    }

    /**
     * i counts the pages already fetched, and ++i turns it into the count including this page.
     * While totalRow exceeds pageSize times that count, the next call starts at row pageSize*i+1.
     * Example with pageSize 100 and totalRow 250: 250>100 gives startRow 101, 250>200 gives
     * startRow 201, and 250>300 stops, so three requests are made.
     */
    private void queryExecutionByPage(List<POrderService.Execution> executionList, String execId, PBase.Page defPage, int i) throws MException {
        MEvent event = new MEvent();
        POrderService.GetExecutionsReq.Builder builder = POrderService.GetExecutionsReq.newBuilder();
        builder.setOpUser(baseApi.getOpUser());
        builder.setPage(defPage);
        builder.setMarketGrp("IB");
        // A null or empty execId leaves the id unset, which is how the no-argument query asks for
        // every execution.
        if (execId != null && !"".equals(execId)) {
            builder.setExecId(execId);
        }
        event.setObj(builder.build());
        action(queryService, "263", event);

        POrderService.GetExecutionsResp resp = event.getObj(POrderService.GetExecutionsResp.class);
        checkStatus(resp.getStatus());
        executionList.addAll(resp.getExecutionList());
        if (resp.getPage().getTotalRow() > defPage.getPageSize() * (++i)) {
            PBase.Page.Builder pageBuilder = defPage.toBuilder();
            pageBuilder.setStartRow(defPage.getPageSize() * i + 1);
            queryExecutionByPage(executionList, execId, pageBuilder.build(), i);
        }
    }
}
