/*
 * Queries positions for a margin shareholder account over HTTP and turns each returned position
 * group into a single Position. init points url at the position service. getExtPositionList looks
 * up the holder's external securities account in MarginAccountMap and requests pages until the
 * server marks one as last. After paging, it converts the collected groups. The last status, or a
 * caught failure's code and description, goes onto the caller's event.
 */
package cms.tmx.file.order.api;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.dto.AccntType;
import cms.tmx.http.api.strategy.dto.GetExtPositionsResp;
import cms.tmx.http.api.strategy.dto.GetPositionsReq;
import cms.tmx.http.api.strategy.dto.PosStatistic;
import cms.tmx.http.api.strategy.dto.Position;
import cms.tmx.http.api.strategy.dto.Positions;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.query.current.models.MarginAccountMap;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;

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
public class MarginPositionApi extends HttpService {

    @Inject
    private HttpBaseApi httpBase;

    @Inject
    private MarginAccountMap accountMap;

    @Inject
    private MEventService es;

    private Gson gson = new Gson();

    private static final Logger logger = LogManager.getLogger(MarginPositionApi.class);

    @Override
    @PostConstruct
    protected void init() {
        super.init();
        url += "/proto/position/PositionService";
    }

    public List<Position> getExtPositionList(MEvent e) {

        List<Position> extPositionList = new LinkedList<>();
        // Raw groups from every page collect here and are converted only after paging ends.
        List<Positions> PositionList = new LinkedList<>();

        try {
            String holderCode = e.getStr("holder_acc_no");
            // Counts above 150 become 150, and zero also means 150.
            int count = (e.getInt("query_count") > 150) ? 150 : e.getInt("query_count");
            count = (count == 0) ? 150 : count;

            GetPositionsReq req = new GetPositionsReq();
            // The account type and level restrict the query to securities accounts at the external
            // level.
            req.setAccntType(AccntType.ACCNT_TYPE_SEC);
            req.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT);

            Page httpDefPage = httpBase.getHttpDefPage();
            httpDefPage.setPageSize(count);
            req.setOpUser(httpBase.getHttpOpUser());
            req.setMarketGroup("CCS");

            // A found account id filters the query, while a non-empty holder code with no account
            // posts a message and returns empty. An empty holder code sets no account filter, so
            // the request goes out without one.
            String extSecAccntId = accountMap.getExtSecAccntId(holderCode);
            if (!StringUtils.isEmpty(extSecAccntId)) {
                req.setAccntId(Arrays.asList(extSecAccntId));
            } else if (!StringUtils.isEmpty(holderCode) && StringUtils.isEmpty(extSecAccntId)) {

                MEvent event2 = new MEvent();
                event2.setDesc(new StringBuilder("股东号:").append(holderCode).append(" 无权限").toString());
                es.postEvent(MxTopic.MESSAGE_LOG, event2);
                e.setDesc(new StringBuilder("股东号:").append(holderCode).append(" 无权限").toString());
                return extPositionList;
            }

            boolean flag = false; // 可继续查询标志

            do {
                req.setPage(httpDefPage);
                String json = gson.toJson(req);
                logger.info("融资融券文件单持仓查询请求：", json);
                String respBody = doPost("GetPositions", json);
                logger.info("融资融券文件单持仓查询响应：", respBody);
                GetExtPositionsResp resp = new GetExtPositionsResp();
                // A null body returns before the conversion loop, so groups read from earlier
                // pages are not included in the result.
                if (respBody == null) {
                    e.setDesc("没有数据");
                    return extPositionList;
                }
                resp = gson.fromJson(respBody, GetExtPositionsResp.class);
                checkStatus(resp.getStatus());
                // A null positions list ends paging right away; rows from earlier pages are still
                // flattened below.
                if (resp.getPositions() == null) {
                    e.setCode(resp.getStatus().getStatus());
                    e.setDesc("没有数据");
                    break;
                } else {
                    PositionList.addAll(resp.getPositions());

                }
                e.setCode(resp.getStatus().getStatus());
                e.setDesc(resp.getStatus().getReason());
                // Here flag means the page was the last one, which is why the loop test is
                // negated. Each further page starts one request page size later, for example from
                // 1 to 151 to 301.
                flag = resp.getPage().isLast();

                if (!flag) {
                    httpDefPage.setStartRow(httpDefPage.getPageSize() + httpDefPage.getStartRow());
                }

            }

            while (!flag);
            // Each group becomes one Position built from its first PosStatistic entry, which
            // requires every group to hold at least one entry, and update is then applied with the
            // whole group.
            for (Positions positions : PositionList) {

                List<PosStatistic> posStatisticList = positions.getPosStatistic();

                Position position = new Position();
                position.setPosStatistic(posStatisticList.get(0));
                position.update(positions);

                extPositionList.add(position);

            }

        } 
        catch (

        MException ex) {
                    // An MException raised while paging skips the conversion, so the returned list
                    // is empty and only the exception's code and description reach the event.
                    logger.error("630002查询融资融券持仓失败：", ex);
            e.setCode(ex.getCode());
            e.setDesc(ex.getDesc());

        }
        return extPositionList;

    }
}
