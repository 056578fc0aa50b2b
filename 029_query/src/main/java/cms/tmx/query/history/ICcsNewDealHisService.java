/*
 * Declares history access for ObExecution pages: a void query and getAllCcsData, which returns a
 * page; both may throw MException or IOException.
 */
package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.http.api.strategy.dto.ObExecution;

import java.io.IOException;

public interface ICcsNewDealHisService {
	/**
	 * 当前委托查询
	 * @throws MException
	 */
	void query(HisQueryPage<ObExecution> query) throws MException, IOException;

	HisQueryPage<ObExecution> getAllCcsData(HisQueryPage<ObExecution> query) throws MException, IOException;
}
