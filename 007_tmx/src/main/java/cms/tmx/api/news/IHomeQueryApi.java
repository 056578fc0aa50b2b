/*
 * Declares the asset queries behind the home view: distributions for a set of requests, the same
 * over a start and end date, one configuration by account and market group, and paged executions.
 */
package cms.tmx.api.news;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PAssetService;

import java.util.List;

public interface IHomeQueryApi {

	public List<PAssetService.AssetDistribution> getAssetDistList(List<PAssetService.AssetDistributionReq> listReq) throws MException;
	
	public List<PAssetService.AssetIntervalDistribution> getAssetIntervalDistList(String stratDate, String endDate, List<PAssetService.AssetDistributionReq> listReq) throws MException;

    public PAssetService.AssetConfiguration getAssetConfigurations(String extAccntId, String marketGrp) throws MException;

    public PAssetService.GetExecutionsCollectResp getExecutions(ExecutionsQueryParam execQueryParam, List<String> extAccntIdListStr) throws MException;
}
