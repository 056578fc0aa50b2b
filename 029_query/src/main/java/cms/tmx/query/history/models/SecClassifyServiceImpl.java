/*
 * Fetches one page of security classification detail rows by GET with page number, page size,
 * party id, classification id and the session token from IBaseApi, mapping each element of the
 * JSON res.list array to SecClassifyDetails.
 */
package cms.tmx.query.history.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MException;
import cms.tmx.entity.SecClassifyDetails;
import cms.tmx.query.history.ISecClassifyService;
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

@Creatable
public class SecClassifyServiceImpl implements ISecClassifyService{
    /**
     * Static, so one injected client is shared by every instance of this class.
     */
    @Inject
    private static HttpClientService httpClient;

    @Inject
    private IBaseApi bmi;

    private Gson gson=new Gson();

    @Override
    public List<SecClassifyDetails> query(String partyId, String secClassifyId, String pageNum, String pageSize) throws MException {
        List<SecClassifyDetails> detailList=new LinkedList<SecClassifyDetails>();
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("pageNum",pageNum);
        param.put("pageSize",pageSize);
        param.put("partyId",partyId);
        param.put("secClassifyId",secClassifyId);
        param.put("cms_s_token",bmi.getToken());
        String url = "/risk/secClassifyDetails";
        try {
            String respUrl=httpClient.doGet(url,param,true) ;
            JsonArray dataList;
            JsonObject jsonObject=new JsonParser().parse(respUrl).getAsJsonObject();
            JsonObject jsonData = jsonObject.getAsJsonObject("res");
            dataList=jsonData.getAsJsonArray("list");
            for(JsonElement item:dataList){
                SecClassifyDetails detail=gson.fromJson(item.toString(),SecClassifyDetails.class);
                detailList.add(detail);
            }
            // The code is checked only after res.list is parsed; the thrown MException is caught
            // and printed below, so a non-200 answer still returns whatever rows the list held.
            if(!"200".equals(jsonObject.getAsJsonPrimitive("code").getAsString())) {
                throw new MException(-1, "查询证券类别数据异常");
            }
            return detailList;
        } catch (MException e) {
            e.printStackTrace();
        }
        return detailList;
    }
}
