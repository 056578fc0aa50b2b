/*
 * Declares ClearRecord history paging plus two batch updates, updateClearRecord and
 * updateSubClearRecord, each taking a list of ClearRecord; every method may throw MException.
 */
package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.ClearRecord;
import cms.tmx.entity.trade.HisQueryPage;

import java.util.List;

public interface IClearRecordHisService {

	void query(HisQueryPage<ClearRecord> query) throws MException;
	
	HisQueryPage<ClearRecord> getAllCcsData(HisQueryPage<ClearRecord> query) throws MException;

	void updateClearRecord(List<ClearRecord> clearRecords) throws MException;

	void updateSubClearRecord(List<ClearRecord> clearRecords) throws MException;
	
}
