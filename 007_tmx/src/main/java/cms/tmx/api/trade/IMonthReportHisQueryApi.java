/*
 * Reads month reports for a market group and a list of product ids, and the dates for which
 * reports exist.
 */
package cms.tmx.api.trade;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.trade.PCashService;

import java.util.List;

/**
 * Remote calls implemented by MonthReportHisQueryApiImpl.
 */
public interface IMonthReportHisQueryApi<T> {
	/**
	 * Reports are chosen by a begin and end date and a reportType.
	 */
	List<PCashService.ExtMonthReport> queryHisMonthReport(String beginDate, String endDate, String marketGrp, List<String> productIdList, int reportType) throws MException;

	List<PCashService.ExtMonthReportDate> queryHisMonthReportDate(String marketGrp, List<String> productIdList, int reportType) throws MException;
}
