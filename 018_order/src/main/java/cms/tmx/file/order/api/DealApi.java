/*
 * Fetches trade executions for one customer account from the order query service and reads every
 * page until all rows are gathered. queryDeals takes the account, an optional portfolio and a page
 * size from the caller's event. It resolves the external account through CcsAccountMap or, when a
 * portfolio is given, through PortfolioAccountModel, then sends GetExecutionsReq one page at a
 * time. Rows build up in one list, and the status of the last response, or of a caught MException,
 * is written back onto the caller's event.
 */
package cms.tmx.file.order.api;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.file.order.utils.ConvertUtils;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.utils.StringUtils;

import com.google.protobuf.Any;
import com.google.protobuf.Message;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class DealApi extends CallApi {
    @Inject
    private IBaseApi baseApi;

    @Inject
    private CcsAccountMap map;

    @Inject
    private MEventService es;

    @Inject
    private PortfolioAccountModel portfolioModel;

    @Inject
    private TradeServiceDefines.QueryServiceDefine queryService;

    private static final Logger logger = LogManager.getLogger(DealApi.class);

    /**
     * The caller's event e supplies input fields and receives the result code and description. A
     * separate event carries the request and response, and the list returned can be partial.
     */
    public List<POrderService.Execution> queryDeals(MEvent e) {
        List<POrderService.Execution> dealList = new LinkedList<>();
        try {
            MEvent event = new MEvent();
            e.getStr("file.manipulate.record.uuid");
            String investorId = e.getStr("fund_acct");
            ConvertUtils.getMarket(e.getStr("market_code"));
            e.getStr("holder_acc_no");
            String portfolioId = e.getStr("portfolio_id");
            // The page size is capped at 150, and zero also means 150. A query_count of 200 gives
            // 150, 0 gives 150, and 40 stays 40.
            int count = (e.getInt("query_count") > 150) ? 150 : e.getInt("query_count");
            count = (count == 0) ? 150 : count;
            POrderService.GetExecutionsReq.Builder builder = POrderService.GetExecutionsReq.newBuilder();
            builder.setOpUser(baseApi.getOpUser());
            builder.setMarketGrp("CCS");
            PCcsExtra.CcsExecutionReq.Builder extra = PCcsExtra.CcsExecutionReq.newBuilder();
            // Without a portfolio, the customer's fund account alone sets the external account. An
            // unknown customer ends the query here with an empty list and a message posted to the
            // message log.
            if (StringUtils.isEmpty(portfolioId)) {
                CcsFundAccount fundAcc = map.getFundAcc(investorId);
                if (fundAcc == null) {
                    MEvent event2 = new MEvent();
                    event2.setDesc(new StringBuilder("客户号:").append(investorId).append(" 无权限").toString());
                    es.postEvent(MxTopic.MESSAGE_LOG, event2);
                    e.setDesc(new StringBuilder("客户号:").append(investorId).append(" 无权限").toString());
                    return dealList;
                }
                builder.setExtAccntId(fundAcc.getExtAccntId());
            } else {
                CcsSubFundAccount subAccount = null;
                // The keys of the portfolio map are scanned as sub-accounts, and the first one
                // whose investor id and portfolio id both match is used. No map or no match leads
                // to the empty-list return below.
                if (portfolioModel.getMap(portfolioId) != null) {
                    Set<CcsFundAccount> keySet = portfolioModel.getMap(portfolioId).keySet();
                    Iterator iterator = keySet.iterator();
                    while (iterator.hasNext()) {
                        Object next = iterator.next();
                        CcsSubFundAccount sub = (CcsSubFundAccount) next;

                        if (investorId.equals(sub.getInvestId())
                                && portfolioId.equals(sub.getPortfolioId())) {
                            subAccount = sub;
                            break;
                        }
                    }

                }
                if (subAccount == null) {
                    MEvent event2 = new MEvent();
                    event2.setDesc(new StringBuilder("投组代码：").append(portfolioId).append("与账号：").append(investorId).append("无权限").toString());
                    es.postEvent(MxTopic.MESSAGE_LOG, event2);
                    e.setDesc(new StringBuilder("投组代码：").append(portfolioId).append("与账号：").append(investorId).append("无权限").toString());
                    return dealList;
                }
                builder.setExtAccntId(subAccount.getExtAccntId());
                extra.setSubAccntId(subAccount.getSubAccntId());
            }
            // The extra request carries a sub-account id only in the portfolio branch. It is
            // packed into an Any and attached in both branches.
            Message message = extra.build();
            if (message != null) {
                Any msg =  Any.pack(message);
                builder.setObject(msg);
            }
           
            PBase.Page.Builder pageBuilder = baseApi.getDefPage().toBuilder();

            pageBuilder.setPageSize(count);
            boolean flag = false; // 可继续查询标志

            do {
                builder.setPage(pageBuilder.build());
                event.setObj(builder.build());
                // The request travels as event's object, and the response is read back from that
                // same event, so event is reused for every page.
                action(queryService, "263", event);
                POrderService.GetExecutionsResp resp = event.getObj(POrderService.GetExecutionsResp.class);
                checkStatus(resp.getStatus());
                // An empty page ends the query, but rows already added from earlier pages are
                // still returned.
                if (resp.getExecutionList().isEmpty()) {
                    e.setCode(resp.getStatus().getStatus());
                    e.setDesc(resp.getStatus().getReason());
                    return dealList;
                }
                dealList.addAll(resp.getExecutionList());
                // More rows remain while the total is past the last row just covered. With start
                // row 1, page size 150 and 320 rows: 320 > 150, so start becomes 151; 320 > 300,
                // so start becomes 301; 320 > 450 fails, so three pages are read.
                flag = resp.getPage().getTotalRow() > (pageBuilder.getStartRow() + resp.getPage().getPageSize() - 1);
                if (flag) {
                    pageBuilder.setStartRow(pageBuilder.getStartRow() + resp.getPage().getPageSize());
                }

                e.setCode(resp.getStatus().getStatus());
                e.setDesc(resp.getStatus().getReason());

            } while (flag);

        } catch (MException ex) {
            // The exception's code and description replace whatever the last page set, and
            // dealList keeps the rows gathered so far.
            logger.error("500004成交查询失败：", ex);
            e.setCode(ex.getEvent().getCode());
            e.setDesc(ex.getEvent().getDesc());
        }
        return dealList;

    }
}
