/*
 * Fetches a user's arbitrage contracts over HTTP and turns the JSON reply into ArbitrageContract
 * objects with Gson.
 */
package cms.tmx.query.history.models;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.futures.dto.ArbitrageContract;
import cms.tmx.query.history.IArbitrageService;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class ArbitrageServiceImpl extends HttpService implements IArbitrageService {
	
	private Gson gson = new Gson();

	/**
	 * Runs after injection and only delegates to the base setup.
	 */
	@Override
	@PostConstruct
	protected void init() {
		super.init();
	}

	@Override
	public List<ArbitrageContract> getArbitrageContracts(String userId, String pageNum, String pageSize) throws MException {
		List<ArbitrageContract> contractList = new LinkedList<>();
		
		try {
			JsonArray dataList = null;
			String respBody = doGet(new StringBuilder(String.valueOf(url)).append("/v1/strategy/arbitrage/list?userId=").append(userId).toString());
			// An empty body, or a reply without a "res" object, yields an empty list rather than
			// an error.
			if (StringUtils.isEmpty(respBody)) {
				return contractList;
			}
			JsonObject jsonObject = new JsonParser().parse(respBody).getAsJsonObject();
	        JsonObject jsonData = jsonObject.getAsJsonObject("res");
	        
	        if (jsonData == null) {
	        	return contractList;
	        }
	        
	        dataList = jsonData.getAsJsonArray("list");
    		
	        // Each element of res.list is deserialized on its own into one contract, keeping the
	        // order of the reply.
	        for (JsonElement item : dataList) {
        		ArbitrageContract detail = gson.fromJson(item.toString(), ArbitrageContract.class);
	        	contractList.add(detail);
			}
	        
			// The code field is checked only after parsing. A non-"200" code raises MException,
			// which the catch below prints, so the contracts already parsed are still returned.
			if (!"200".equals(jsonObject.getAsJsonPrimitive("code").getAsString())) {
				throw new MException(-1, "查询套利合约数据异常");
			}
		} catch (MException e) {
			e.printStackTrace();
		}
		
		return contractList;
	}

}
