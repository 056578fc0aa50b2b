/*
 * Queries the current day's margin orders for one customer over HTTP, with the JSON handled by
 * Gson. init extends url with the order service path, and getOrderList relies on that. It reads
 * the customer, a cancel filter, an optional batch and a page size from the caller's event, and
 * resolves the customer's cash account. It then posts GetSingleOrders page by page, collecting
 * orders and reporting the last status, or a failure's, on that event.
 */
package cms.tmx.file.order.api;

import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.query.GetOrdersReq;
import cms.tmx.http.query.GetOrdersResp;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.query.current.models.MarginAccountMap;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class MarginOrderApi extends HttpService {

    @Inject
    private MConfService cs;

    private Gson gson = new Gson();

    @Inject
    private HttpBaseApi httpBase;

    @Inject
    private FundAccountMngServiceImpl fundMng;

    @Inject
    private MarginAccountMap accountMap;

    @Inject
    private MEventService es;

    private static final Logger logger = LogManager.getLogger(MarginOrderApi.class);

    @Override
    @PostConstruct
    protected void init() {
        super.init();
        url += "/proto/orderhub/OrderService";
    }

    public List<SingleOrder> getOrderList(MEvent e) {
        List<SingleOrder> orderList = new LinkedList<>();

        try {
            String investorId = e.getStr("fund_acct");
            // withdraw_flag is passed through unchanged as the can-cancel filter, and batch_id may
            // be empty.
            int withdrawFlag = e.getInt("withdraw_flag");
            String batchId = e.getStr("batch_id");
            // Counts above 150 are cut to 150, and zero means 150, so 500 gives 150 and 20 stays
            // 20.
            int count = (e.getInt("query_count") > 150) ? 150 : e.getInt("query_count");
            count = (count == 0) ? 150 : count;
            GetOrdersReq req = new GetOrdersReq();

            Page httpDefPage = httpBase.getHttpDefPage();
            httpDefPage.setPageSize(count);
            req.setOpUser(httpBase.getHttpOpUser());
            req.setMarketGrp("CCS");
            req.setApplId("750");

            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyyMMdd");
            // Both ends of the date range are the local date, formatted as eight digits with the
            // year first.
            String dateTxt = LocalDate.now().format(dtf);
            req.setBeginDate(dateTxt);
            req.setEndDate(dateTxt);
            req.setCanCancelFlag(withdrawFlag);
            // With a batch, orders are narrowed to one parent id built from the customer and the
            // batch. Customer A1 and batch B7 give file|A1|B7.
            if (!StringUtils.isEmpty(batchId)) {
                String parentId = new StringBuilder("file|").append(investorId).append("|").append(batchId).toString();
                req.setParentId(parentId);
            }
            // No cash account for the customer means a message is logged to the message topic and
            // an empty list is returned before any request is sent.
            String extAccntId = fundMng.getNewCashAccntId(investorId);

            if (!StringUtils.isEmpty(extAccntId)) {
                req.setExtCashAccntId(Arrays.asList(extAccntId));
            } else {
                MEvent event2 = new MEvent();
                event2.setDesc(new StringBuilder("客户号:").append(investorId).append(" 无权限").toString());
                es.postEvent(MxTopic.MESSAGE_LOG, event2);
                e.setDesc(new StringBuilder("客户号:").append(investorId).append(" 无权限").toString());
                return orderList;
            }

            boolean flag = false; // 可继续查询标志

            do {
                req.setPage(httpDefPage);
                String json = gson.toJson(req);
                logger.info("融资融券文件单委托查询请求：", json);
                String respBody = doPost("GetSingleOrders", json);
                logger.info("融资融券文件单委托查询响应：", respBody);
                GetOrdersResp resp = new GetOrdersResp();
                // A null body returns at once with a no-data description, keeping any orders from
                // earlier pages.
                if (respBody == null) {
                    e.setDesc("没有数据");
                    return orderList;
                }
                resp = gson.fromJson(respBody, GetOrdersResp.class);
                checkStatus(resp.getStatus());
                // A null order list also ends paging, reporting the response's code with a no-data
                // description.
                if (resp.getOrder() == null) {
                    e.setCode(resp.getStatus().getStatus());
                    e.setDesc("没有数据");
                    return orderList;
                } else {
                    orderList.addAll(resp.getOrder());

                }
                e.setCode(resp.getStatus().getStatus());
                e.setDesc(resp.getStatus().getReason());

                // Paging relies on the start row and size echoed in the response. With 320 rows,
                // start 1 and size 150, the test 320 > 150 holds and the next start becomes 151.
                // The increment comes from the request's page size.
                flag = resp.getPage().getTotalRow() > (resp.getPage().getStartRow() + resp.getPage().getPageSize()
                        - 1);

                if (flag) {
                    httpDefPage.setStartRow(httpDefPage.getPageSize() + httpDefPage.getStartRow());
                }

            }

            while (flag);

        } 
        catch (

        MException ex) {
                    // Orders gathered before the failure are returned, and the exception's code
                    // and description are set on the event.
                    logger.error("640005融资融券委托查询失败：", ex);
            e.setCode(ex.getCode());
            e.setDesc(ex.getDesc());

        }
        return orderList;

    }
}
