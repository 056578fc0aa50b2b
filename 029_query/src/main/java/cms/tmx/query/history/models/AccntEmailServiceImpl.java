/*
 * Calls three web API endpoints for account mailing: reading the send list, saving or updating it,
 * and uploading data to be mailed for one fund account. Each method builds the URL from the
 * configured "web.domain", then "api", the endpoint path and the session token as the cms_s_token
 * query parameter. Each calls the HTTP client and parses the reply with Gson. A null reply, or a
 * code other than the string "200", becomes an MException with a method-specific message.
 */
package cms.tmx.query.history.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MConfService;
import cms.tmx.core.MException;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.query.mail.AccntEmail;
import cms.tmx.http.query.mail.GetAccntEmailReq;
import cms.tmx.http.query.mail.GetAccntEmailUploadReq;
import cms.tmx.query.history.IAccntEmailService;
import cms.tmx.web.api.core.HttpClientService;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 资产查询邮箱逻辑实现.
 * @see IAccntEmailService
 */
@Creatable
public class AccntEmailServiceImpl implements IAccntEmailService {

    /**
     * Declared static, so one value is shared by every instance of the class.
     */
    @Inject
    private static HttpClientService httpClient;

    /** Base模型. */
    @Inject
    private IBaseApi            bmi;

    /**
     * Converts request objects to JSON bodies and decodes each reply item into AccntEmail.
     */
    private Gson gson = new Gson();

    /**
     * Supplies the "web.domain" prefix for every URL.
     */
    @Inject
    private MConfService ms;

    /**
     * Holds the URL of the most recent call. Each method replaces it with a new buffer before
     * appending, so no earlier URL carries over.
     */
    StringBuffer stringBuffer = null;

    /**
     * Sends no paging values. The whole send list comes back in one request and is appended to the
     * page's result list.
     */
    @Override
    public void querySendListInTurn(IPageInTurn<String, String, AccntEmail> page) throws MException {
        // Creates the result list only when absent, so rows from earlier calls on the same page
        // are kept.
        if (page.getResList() == null) page.setResList(new LinkedList<AccntEmail>());

        List<AccntEmail> detailList = new LinkedList<>();
        String url = "/send/list";

        // 拼接url
        stringBuffer = new StringBuffer(ms.getValue("web.domain"));
        // Because "api" is appended directly to the domain, the configured domain is expected to
        // end with "/". The result looks like domain + "api/send/list?cms_s_token=" + token.
        stringBuffer.append("api").append(url).append(
                new StringBuilder("?cms_s_token=").append(bmi.getToken()).toString());

        String respUrl = httpClient.doGetWithUrl(stringBuffer.toString(), null);

        // 解析响应的数据
        JsonArray dataList = null;
        if (respUrl == null) {
            throw new MException(-1, "查询邮箱失败");
        }

        // Gson throws IllegalStateException here if the reply is valid JSON but not an object.
        // That exception is unchecked and is not an MException.
        JsonObject jsonObject = new JsonParser().parse(respUrl).getAsJsonObject();
        dataList = jsonObject.getAsJsonArray("res");

        // Only the string code "200" counts as success; any other code fails before the items are
        // parsed, so an error response without a "res" array gives the "查询邮箱失败" error.
        if (!"200".equals(jsonObject.getAsJsonPrimitive("code").getAsString())) {
            throw new MException(-1, "查询邮箱失败");
        }
        // Each item is turned back into a string and decoded on its own into an AccntEmail.
        for (JsonElement item : dataList) {
            AccntEmail detail = gson.fromJson(item.toString(), AccntEmail.class);
            detailList.add(detail);
        }
        // Rows are added only after every item has been decoded, so a failure partway leaves the
        // page's list unchanged.
        page.getResList().addAll(detailList);

        // 判断最后一页
        int size = detailList.size();
        if (size == 0) {
            return;
        }
    }

    /**
     * Wraps the whole list in one GetAccntEmailReq and posts it as JSON. Only the reply's code is
     * checked; nothing else in the reply is read.
     */
    @Override
    public void updateSendListInTurn(List<AccntEmail> list) throws MException {
    	// 拼接请求的数据
    	GetAccntEmailReq request = new GetAccntEmailReq();
    	request.setAccntEmailList(list);
    	String body = gson.toJson(request);

    	// 拼接url
        String url = "/send/saveOrUpdate";
        stringBuffer = new StringBuffer(ms.getValue("web.domain"));
        stringBuffer.append("api").append(url).append(
                new StringBuilder("?cms_s_token=").append(bmi.getToken()).toString());

        // 调用接口地址
        String respUrl = httpClient.doPostJsonWithUrl(stringBuffer.toString(), body);

        // 返回请求更新数据
        if (respUrl == null) {
            throw new MException(-1, "更新邮箱失败");
        }

        JsonObject jsonObject = new JsonParser().parse(respUrl).getAsJsonObject();
        if (!"200".equals(jsonObject.getAsJsonPrimitive("code").getAsString())) {
            throw new MException(-1, "更新邮箱失败");
        }
    }

	/**
	 * The investor id and mail address come from the given fund account. Gson writes the byte
	 * array into the body as a JSON array of numbers.
	 */
	@Override
	public void uploadSendListInTurn(byte[] data, FundAccount fund) throws MException {
		// 拼接请求的数据
    	GetAccntEmailUploadReq request = new GetAccntEmailUploadReq();
    	request.setInvestorId(fund.getInvestId());
    	request.setMailAddress(fund.getEmail());
    	request.setData(data);
    	String body = gson.toJson(request);

    	// 拼接url
        String url = "/mail/upload";
        stringBuffer = new StringBuffer(ms.getValue("web.domain"));
        stringBuffer.append("api").append(url).append(
                new StringBuilder("?cms_s_token=").append(bmi.getToken()).toString());

        // 调用接口地址
        String respUrl = httpClient.doPostJsonWithUrl(stringBuffer.toString(), body);

        // 返回请求结果
        if (respUrl == null) {
            throw new MException(-1, "发送邮箱失败");
        }

        JsonObject jsonObject = new JsonParser().parse(respUrl).getAsJsonObject();
        if (!"200".equals(jsonObject.getAsJsonPrimitive("code").getAsString())) {
            throw new MException(-1, "发送邮箱失败");
        }
	}
}
