/*
 * Declares one query that returns SecClassifyDetails for a market, a status string and start and
 * end date strings, throwing MException.
 */
package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.entity.SecClassifyDetails;

import java.util.List;

public interface ISecClassifyService {
	
	/**
	 * 查询证券分类明细
	 * @return
	 * @throws MException
	 */
	List<SecClassifyDetails> query(String market, String status,String startDate, String endDate) throws MException ;

	
}
