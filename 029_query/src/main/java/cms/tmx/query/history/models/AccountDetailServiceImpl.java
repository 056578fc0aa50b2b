/*
 * Queries account asset rows from the web API in three ways. query makes one GET for a
 * caller-given page number and size and returns the rows. queryNetsInTurn fills an IPageInTurn by
 * GET, maps its start row to a page number, and recurses to complete a short page.
 * queryNewNetsInTurn posts a set of investor ids to a report endpoint and appends the rows to the
 * page. All three decode the reply's "res" list into ExtAccntDetail with Gson and treat the code
 * "200" as success.
 */
package cms.tmx.query.history.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MConfService;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.ExtAccntDetail;
import cms.tmx.http.api.strategy.dto.GetNewAccountNetReq;
import cms.tmx.query.history.IAccountDetailService;
import cms.tmx.web.api.core.HttpClientService;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 账户资产查询逻辑实现.
 * @see IAccountDetailService
 */
@Creatable
public class AccountDetailServiceImpl implements IAccountDetailService {

    /**
     * Declared static, so one value is shared by every instance of the class.
     */
    @Inject
    private static HttpClientService httpClient;

    /** Base模型. */
    @Inject
    private IBaseApi            bmi;

    private Gson gson = new Gson();

    /**
     * Used only by queryNewNetsInTurn, to build its full URL from "web.domain".
     */
    @Inject
    private MConfService ms;

    /**
     * Never throws MException. A null reply returns an empty list. A code other than "200" is
     * caught and printed, and the rows already decoded before the check are still returned.
     */
    @Override
    public List<ExtAccntDetail> query(String partyId, String currentDate, String endDate, String pageNum,
            String pageSize) {
        List<ExtAccntDetail> detailList = new LinkedList<>();

        // 拼接请求的数据
        HashMap<String, String> param = new HashMap<>();
        param.put("pageNum", pageNum);
        param.put("pageSize", pageSize);
        // An empty currentDate sends no date bounds at all, and endDate is then ignored.
        if (!"".equals(currentDate)) {
            param.put("dateFrom", currentDate);
            param.put("dateTo", endDate);
        }
        param.put("partyId", partyId);
        // The GET sends the token as an ordinary parameter, next to the paging and party values.
        param.put("cms_s_token", bmi.getToken());

        // 调用接口url
        String url = "/account/getAccountAssetList";

        try {
            // 调用接口地址
            String respUrl = httpClient.doGet(url, param, true);

            // 解析响应的数据
            JsonArray dataList = null;
            if (respUrl == null) {
                throw new MException(-1, "查询账号资产数据异常");
            }

            // A missing "res" or "list" throws an unchecked exception, which
            // the catch below does not handle.
            JsonObject jsonObject = new JsonParser().parse(respUrl).getAsJsonObject();
            JsonObject jsonData = jsonObject.getAsJsonObject("res");
            dataList = jsonData.getAsJsonArray("list");

            for (JsonElement item : dataList) {
                ExtAccntDetail detail = gson.fromJson(item.toString(), ExtAccntDetail.class);
                detailList.add(detail);
            }
            if (!"200".equals(jsonObject.getAsJsonPrimitive("code").getAsString())) {
                throw new MException(-1, "查询账号资产数据异常");
            }
            return detailList;
        } catch (MException e) {
            e.printStackTrace();
        }
        return detailList;
    }

    /**
     * The caller sets startRow, which is 1-based, and pageSize on the page. This method appends
     * the matching rows and records the server's totalRow. It does not advance to the next full
     * page itself.
     */
    public void queryNetsInTurn(IPageInTurn<String, String, ExtAccntDetail> page, String partyId, String beginDate,
            String endDate) throws MException {
        if (page.getResList() == null) page.setResList(new LinkedList<ExtAccntDetail>());

        List<ExtAccntDetail> detailList = new LinkedList<>();

        // 拼接请求的数据
        HashMap<String, String> param = new HashMap<>();
        // Converts the 1-based start row (QueryByPage starts at 1) into a 1-based page number, e.g.
        // startRow 41 and pageSize 20 give page 3.
        param.put("pageNum", String.valueOf((page.getStartRow() - 1) / page.getPageSize() + 1));
        param.put("pageSize", String.valueOf(page.getPageSize()));
        // As in query, an empty beginDate drops both date bounds.
        if (!"".equals(beginDate)) {
            param.put("dateFrom", beginDate);
            param.put("dateTo", endDate);
        }
        param.put("partyId", partyId);
        param.put("cms_s_token", bmi.getToken());

        // 调用接口url
        String url = "/account/getAccountAssetList";

        String respUrl = httpClient.doGet(url, param, true);

        // 解析响应的数据
        JsonArray dataList = null;
        if (respUrl == null) {
            throw new MException(-1, "查询账号资产数据异常");
        }

        JsonObject jsonObject = new JsonParser().parse(respUrl).getAsJsonObject();
        // Here the code is checked before "res" is read, so an error reply adds no rows.
        if (!"200".equals(jsonObject.getAsJsonPrimitive("code").getAsString())) {
            throw new MException(-1, "查询账号资产数据异常");
        }
        JsonObject jsonData = jsonObject.getAsJsonObject("res");
        dataList = jsonData.getAsJsonArray("list");

        // 取数据总数
        JsonElement total = jsonData.get("totalRow");
        // totalRow is read after the code check.
        int sum = gson.fromJson(total, Integer.class);
        // After a short page the page asked for may begin before startRow; those rows were
        // fetched already.
        int skip = (page.getStartRow() - 1) % page.getPageSize();
        // Example: startRow 16 with pageSize 7 asks for page 15/7+1 = 3, which is rows 15 to 21.
        // skip is 15%7 = 1, so row 15 is dropped and rows 16 to 21 are kept.
        for (JsonElement item : dataList) {
            if (skip > 0) {
                skip--;
                continue;
            }
            ExtAccntDetail detail = gson.fromJson(item.toString(), ExtAccntDetail.class);
            detailList.add(detail);
        }
        // totalRow is overwritten on every call, including each recursive one, so the page holds
        // the latest total.
        page.getResList().addAll(detailList);
        page.setTotalRow(sum);

        // 判断最后一页, true 则不查,false再次查
        int size = detailList.size();
        // Stops on an empty page or when the accumulated rows reach the server total; the third
        // test stops when this answer's last row (it starts at the 1-based startRow) is the total's.
        if (size == 0 || page.getResList().size() == sum || (page.getStartRow() + size - 1) == sum) {
            return;
        } else if (size < page.getPageSize()) {
            page.setStartRow(page.getStartRow() + size);
            page.setPageSize(page.getPageSize() - size);
            // Each recursion shrinks pageSize by at least one row, so the depth is at most the
            // first pageSize.
            queryNetsInTurn(page, partyId, beginDate, endDate);
        }
    }

    /**
     * The page's startRow and pageSize are not sent. Every matching row arrives in one reply and
     * is appended. The filter is the date range, type "2", the user's post id and the given
     * investor ids.
     */
    public void queryNewNetsInTurn(IPageInTurn<String, String, ExtAccntDetail> page, String beginDate, String endDate, Set<String> investorIds) throws MException {
        if (page.getResList() == null) page.setResList(new LinkedList<ExtAccntDetail>());
        List<ExtAccntDetail> detailList = new LinkedList<>();

        // 拼接请求的数据
        GetNewAccountNetReq request = new GetNewAccountNetReq();
        request.setBeginDate(beginDate);
        request.setEndDate(endDate);
        request.setType("2");
        request.setPostId(bmi.getPostId());
        // The set is copied into a list for the JSON body, so investorIds must not be null.
        request.setAccntId(new ArrayList<String>(investorIds));
        String body = gson.toJson(request);

        // 调用接口url
        String url = "/reportapi/assets/query-accnt";
        StringBuffer stringBuffer = new StringBuffer(ms.getValue("web.domain"));
        stringBuffer.append("api").append(url).append(
                new StringBuilder("?cms_s_token=").append(bmi.getToken()).toString());

        String respUrl = httpClient.doPostJsonWithUrl(stringBuffer.toString(), body);

        // 解析响应的数据
        JsonArray dataList = null;
        if (respUrl == null) {
            throw new MException(-1, "查询账号资产数据异常");
        }
        JsonObject jsonObject = new JsonParser().parse(respUrl).getAsJsonObject();

        JsonElement jsonData = jsonObject.get("res");
        // A missing or non-object "res" yields no rows. Success or failure is then decided only by
        // the code check below.
        if (jsonData != null && jsonData.isJsonObject()) {
            dataList = jsonData.getAsJsonObject().getAsJsonArray("list");

            for (JsonElement item : dataList) {
                ExtAccntDetail detail = gson.fromJson(item.toString(), ExtAccntDetail.class);
                detailList.add(detail);
            }
        }
        if (!"200".equals(jsonObject.getAsJsonPrimitive("code").getAsString())) {
            throw new MException(-1, "查询账号资产数据异常");
        }
        // Reached only when the code is "200", so a failed reply leaves the page's list unchanged.
        page.getResList().addAll(detailList);

        // 判断最后一页
        int size = detailList.size();
        if (size == 0) {
            return;
        }
    }
}
