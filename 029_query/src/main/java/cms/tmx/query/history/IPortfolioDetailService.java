package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.PortfolioDetail;

import java.util.List;

/**
 * Queries fund flow records by amId, account, market and string dates.
 */
public interface IPortfolioDetailService {
	
	/**
	 * 查询账户资金流水
	 * @param fundAccount 资金账号
	 * @param startDate 开始时间
	 * @param endDate 结束时间
	 * @return
	 * @throws MException 
	 */
	List<PortfolioDetail> query(String amId, String fundAccount, String market, String startDate, String endDate) throws MException;

}
