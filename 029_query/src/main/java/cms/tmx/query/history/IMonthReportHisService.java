/*
 * Declares month report access. getList and getTaxList hand out ObservableLists of MonthReport.
 * query takes dates, an account, a market, security ids and an int type and returns nothing.
 * queryHisMonthReportDate returns report dates.
 */
package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.MonthReport;
import cms.tmx.entity.trade.MonthReportDate;

import java.util.List;

import javafx.collections.ObservableList;

public interface IMonthReportHisService {

	ObservableList<MonthReport> getList();
	
	ObservableList<MonthReport> getTaxList();

	void query(String reportStartDate, String reportEndDate, String fundAccount, String market, List<String> secIds, int type) throws MException;

	ObservableList<MonthReportDate> queryHisMonthReportDate(String fundAccount, List<String> market, int type) throws MException;
}
