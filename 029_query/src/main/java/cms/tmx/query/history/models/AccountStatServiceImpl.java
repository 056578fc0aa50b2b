/*
 * Fetches the reconciliation statements of one id for a single day. It sends a GET to
 * /accountStat/info with that date as both begin and end, type "1", the caller's paging strings
 * and the session token. It then decodes the reply's "res" list into ReconcileInfo with Gson. A
 * reply code other than "200" is raised as an MException.
 */
package cms.tmx.query.history.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.ReconcileInfo;
import cms.tmx.query.history.IAccountStatService;
import cms.tmx.web.api.core.HttpClientService;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 对账单查询逻辑实现.
 * @see IAccountStatService
 */
@Creatable
public class AccountStatServiceImpl implements IAccountStatService {

    /**
     * Declared static, so one value is shared by every instance of the class.
     */
    @Inject
    private static HttpClientService httpClient;

    /** Base模型. */
    @Inject
    private IBaseApi bmi;

    private Gson gson = new Gson();

    /**
     * pageNum and pageSize are passed through as given, with no check or conversion.
     */
    @Override
    public List<ReconcileInfo> query(String id, String date, String pageNum, String pageSize) throws MException {
        List<ReconcileInfo> infoList = new LinkedList<>();

        // 拼接请求的数据
        HashMap<String, String> param = new HashMap<>();
        // The same date is used for both bounds, so the query always covers exactly one day.
        param.put("beginDate", date);
        param.put("endDate", date);
        param.put("pageNum", pageNum);
        param.put("pageSize", pageSize);
        param.put("type", "1");
        param.put("id", id);
        param.put("cms_s_token", bmi.getToken());

        // 调用接口url
        String url = "/accountStat/info";

        // An MException is printed and rethrown, so a non-"200" code does not return the rows
        // parsed before the check.
        try {
            // 调用接口地址
            String respUrl = httpClient.doGet(url, param, true);

            // 解析响应的数据
            JsonArray dataList = null;

            // The reply must be a JSON object holding a "res" object with a "list" array.
            // Otherwise Gson's unchecked exceptions leave the method, because they are not
            // MException.
            JsonObject jsonObject = new JsonParser().parse(respUrl).getAsJsonObject();
            JsonObject jsonData = jsonObject.getAsJsonObject("res");
            dataList = jsonData.getAsJsonArray("list");

            for (JsonElement item : dataList) {
                ReconcileInfo reInfo = gson.fromJson(item.toString(), ReconcileInfo.class);
                infoList.add(reInfo);
            }
            if (!"200".equals(jsonObject.getAsJsonPrimitive("code").getAsString())) {
                throw new MException(-1, "查询对账单数据异常");
            }
            return infoList;
        } catch (MException e) {
            e.printStackTrace();
            throw e;
        }
    }

}
