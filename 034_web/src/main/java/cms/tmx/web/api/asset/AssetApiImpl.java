/*
 * Fetches a portfolio's external assets by posting the request to the report API as Gson JSON and
 * unwrapping the typed response envelope. If the envelope is null or reports failure, the error is
 * logged and an MException with code 999994 is thrown.
 */
package cms.tmx.web.api.asset;

import cms.tmx.core.MException;
import cms.tmx.entity.web.asset.GetPortfolioAssetReq;
import cms.tmx.entity.web.asset.PortfolioAssets;
import cms.tmx.entity.web.resp.ResponseData;
import cms.tmx.web.api.core.HttpClientService;
import cms.tmx.web.api.settings.impl.UserSettingsApiImpl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class AssetApiImpl implements AssetApi {

    private static final Logger logger = LogManager.getLogger(UserSettingsApiImpl.class);

    @Inject
    private HttpClientService httpClient;

    private Gson gson = new Gson();

    /**
     * 查询投组外部资产
     * @param req
     * @return
     * @throws MException
     */
    @Override
    public PortfolioAssets getPortfolioAssets(GetPortfolioAssetReq req) throws MException {
        String resp = httpClient.doPostJson("/reportapi/assets/query", gson.toJson(req), true);
        // The anonymous TypeToken keeps the generic argument, so res is parsed as PortfolioAssets
        // and not as a generic map.
        ResponseData<PortfolioAssets> respData = gson.fromJson(resp, new TypeToken<ResponseData<PortfolioAssets>>() {
        }.getType());
        if (respData == null || !respData.reqSuccess()) {
            // With no envelope the message is null, so the log and exception text end in the word
            // null.
            String message = respData == null ? null : respData.getMessage();
            logger.error("查询投组外部资产出错：" + message);
            throw new MException(999994, "查询投组外部资产出错" + message);
        }
        return respData.getRes();
    }
}
