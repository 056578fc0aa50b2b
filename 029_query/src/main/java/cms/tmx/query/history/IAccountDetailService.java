package cms.tmx.query.history;

import cms.tmx.entity.trade.ExtAccntDetail;

import java.util.List;

/**
 * Queries account detail records for one fund account.
 */
public interface IAccountDetailService {
	
	/**
	 * 查询账户流水明细
	 * @param market 市场
	 * @param startDate 开始时间
	 * @param endDate 结束时间
	 * @return
	 */
	List<ExtAccntDetail> query(String fundAccount, String market, String secId,  String startDate, String endDate);

}
