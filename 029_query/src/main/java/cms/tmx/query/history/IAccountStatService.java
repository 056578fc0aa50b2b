package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.ReconcileInfo;

import java.util.List;

/**
 * Queries reconciliation statements for a date range.
 */
public interface IAccountStatService {
	
	/**
	 * 查询账务对帐单
	 * @param fundAccount 资金账号
	 * @param market 市场
	 * @return
	 * @throws MException
	 */
	List<ReconcileInfo> query(String startDate, String endDate, String fundAccount, String market) throws MException;

}
