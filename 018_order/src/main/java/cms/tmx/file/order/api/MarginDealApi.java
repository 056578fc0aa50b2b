/*
 * Queries the current day's trade executions for a margin customer over HTTP, with the JSON
 * encoded and decoded by Gson. init appends the order service path to url, so it must run before
 * GetExecutionsList posts anything. The method resolves the customer's cash account through
 * FundAccountMngServiceImpl and posts GetExecutions one page at a time. It gathers the executions
 * and reports the last status, or a failure's code and description, on the caller's event.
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
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.http.query.GetExecutionsReq;
import cms.tmx.http.query.GetExecutionsResp;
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
public class MarginDealApi extends HttpService {
    @Inject
    private MConfService cs;

    @Inject
    private HttpBaseApi httpBase;

    @Inject
    private FundAccountMngServiceImpl fundMng;

    @Inject
    private MarginAccountMap accountMap;

    @Inject
    private MEventService es;



    private Gson gson = new Gson();

    private static final Logger logger = LogManager.getLogger(MarginDealApi.class);

    @Override
    @PostConstruct
    protected void init() {
        super.init();
        // This runs after super.init, so the service path is added to whatever url that call left.
        url += "/proto/orderhub/OrderService";
    }

    public List<Execution> GetExecutionsList(MEvent e) {
        List<Execution> dealList = new LinkedList<>();

        try {
            String investorId = e.getStr("fund_acct");
            e.getStr("holder_acc_no");
            // Counts above 150 become 150, and zero also becomes 150. For example, 200 gives 150
            // and 40 stays 40.
            int count = (e.getInt("query_count") > 150) ? 150 : e.getInt("query_count");
            count = (count == 0) ? 150 : count;
            GetExecutionsReq req = new GetExecutionsReq();

            Page httpDefPage = httpBase.getHttpDefPage();
            httpDefPage.setPageSize(count);
            req.setOpUser(httpBase.getHttpOpUser());
            req.setMarketGrp("CCS");
            req.setApplId("750");

            // The begin and end dates are both the local date as eight digits, year first, which
            // limits the query to that single day.
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyyMMdd");
            String dateTxt = LocalDate.now().format(dtf);
            req.setBeginDate(dateTxt);
            req.setEndDate(dateTxt);

            // An empty cash account id posts a message naming the customer to the message log and
            // returns an empty list without any request.
            String extAccntId = fundMng.getNewCashAccntId(investorId);
            if (!StringUtils.isEmpty(extAccntId)) {
                req.setExtCashAccntId(Arrays.asList(extAccntId));
            } else {
                MEvent event2 = new MEvent();
                event2.setDesc(new StringBuilder("客户号:").append(investorId).append(" 无权限").toString());
                es.postEvent(MxTopic.MESSAGE_LOG, event2);
                e.setDesc(new StringBuilder("客户号:").append(investorId).append(" 无权限").toString());
                return dealList;
            }

            boolean flag = false; // 可继续查询标志

            do {
                // The same Page object is sent on every pass, and only its start row changes
                // between passes.
                req.setPage(httpDefPage);
                String json = gson.toJson(req);
                logger.info("融资融券文件单成交查询请求：", json);
                String respBody = doPost("GetExecutions", json);
                logger.info("融资融券文件单成交查询响应：", respBody);
                GetExecutionsResp resp = new GetExecutionsResp();
                // A null body ends the query with a no-data description, and executions from
                // earlier pages are kept.
                if (respBody == null) {
                    e.setDesc("没有数据");
                    return dealList;
                } else {
                    resp = gson.fromJson(respBody, GetExecutionsResp.class);
                    checkStatus(resp.getStatus());
                    // A null execution list also stops paging early, setting the response code but
                    // a fixed no-data description.
                    if (resp.getExecution() == null) {
                        e.setCode(resp.getStatus().getStatus());
                        e.setDesc("没有数据");
                        return dealList;

                    }
                    dealList.addAll(resp.getExecution());
                } 
                    e.setCode(resp.getStatus().getStatus());
                    e.setDesc(resp.getStatus().getReason());
                    // The test uses the start row and size the server echoes back. With start 151,
                    // size 150 and 320 rows, 320 > 300, so another page is needed. The request's
                    // own page size is what gets added to the start row.
                    flag = resp.getPage().getTotalRow() > (resp.getPage().getStartRow() + resp.getPage().getPageSize()
                            - 1);

                if (flag) {
                    httpDefPage.setStartRow(httpDefPage.getPageSize() + httpDefPage.getStartRow());
                }

            }

            while (flag);

        } 
        catch (MException ex) {
                    // The code and description come from the exception, and executions gathered
                    // before the failure are still returned.
                    logger.error("640006融资融券成交查询失败：", ex);
            e.setCode(ex.getCode());
            e.setDesc(ex.getDesc());

        }
        return dealList;

    }

}
