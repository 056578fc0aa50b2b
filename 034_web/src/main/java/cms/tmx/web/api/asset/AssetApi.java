package cms.tmx.web.api.asset;

import cms.tmx.core.MException;
import cms.tmx.entity.web.asset.GetPortfolioAssetReq;
import cms.tmx.entity.web.asset.PortfolioAssets;

/**
 * 资产接口
 */
public interface AssetApi {
    
    /**
     * 查询投组外部资产
     * @param req
     * @return
     * @throws MException
     */
    PortfolioAssets getPortfolioAssets(GetPortfolioAssetReq req) throws MException;
}
