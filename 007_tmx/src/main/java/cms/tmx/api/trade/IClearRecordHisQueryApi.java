/*
 * Reads clearing records and sub-clearing records from history through a page info and a
 * processType. It also writes edited lists of either kind back.
 */
package cms.tmx.api.trade;

import cms.tmx.api.trade.info.IHisQueryPageInfo;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.trade.PCashService;

import java.util.List;

/**
 * Remote calls implemented by ClearRecordHisQueryApiImpl.
 */
public interface IClearRecordHisQueryApi<T> {
	/**
	 * Both history queries take a page info and a processType.
	 */
	List<PCashService.ClearRecord> queryHisRecords(IHisQueryPageInfo<T> pageInfo, Integer processType) throws MException;

	List<PCashService.SubClearRecord> querySubHisRecords(IHisQueryPageInfo<T> pageInfo, Integer processType) throws MException;

	void updateClearRecord(List<PCashService.ClearRecord> clearRecordList) throws MException;

	void updateSubClearRecord(List<PCashService.SubClearRecord> subClearRecordList) throws MException;
}
