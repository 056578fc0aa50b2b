/*
 * Declares ObPosition history access plus three maps: account details and portfolio details keyed
 * by String, and sets of asset ids. Only the asset id map has a setter. query and getAllCcsData
 * declare Exception, so callers must handle any checked exception.
 */
package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.ExtAccntDetail;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.PortfolioDetailNew;
import cms.tmx.http.api.strategy.dto.ObPosition;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ICcsPositionNewHisService {
	/**
	 * 当前持仓查询
	 */
	void query(HisQueryPage<ObPosition> query) throws MException, Exception;

	HisQueryPage<ObPosition> getAllCcsData(HisQueryPage<ObPosition> query) throws MException, Exception;

	void queryNewMarketItem(List<ObPosition> list);
	
	Map<String,ExtAccntDetail> getAccntMap();
	
	Map<String,PortfolioDetailNew> getPortMap();
	
	Map<String, Set<String>> getAssetIdMap();
	
	public void setAssetIdMap(Map<String, Set<String>> assetIdMap);
}
