/*
 * Loads history month reports from the report query API, names their securities from reference
 * data and publishes them into one of two observable lists chosen by report type. query fills
 * taxList for report type 1, adding a summing row, and list for any other type, then signals a
 * change through changed(). queryHisMonthReportDate converts the available report dates into a new
 * list and touches neither shared list.
 */
package cms.tmx.query.history.models;

import cms.tmx.api.trade.IMonthReportHisQueryApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.trade.PCashService;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.MonthReportDateFactory;
import cms.tmx.entity.factory.MonthReportFactory;
import cms.tmx.entity.trade.MonthReport;
import cms.tmx.entity.trade.MonthReportDate;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.history.IMonthReportHisService;

import cmx.tmx.data.IRefDataMng;

import java.util.LinkedList;
import java.util.List;

import javafx.collections.ObservableList;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class MonthReportHisServiceImpl extends MxModel implements IMonthReportHisService {
	@Inject
	protected IMonthReportHisQueryApi<MonthReport> reportHisQueryApi;	
	@Inject
	private MonthReportFactory factory;
	@Inject
	private MonthReportDateFactory dateFactory;
	@Inject
	private PortfolioAccountModel portfModel;
	@Inject
	private IRefDataMng refMng;
	
	/**
	 * Buffer for the month label; a new one is built for every report.
	 */
	private StringBuffer month;
	protected MxList<MonthReport> list = new MxList<MonthReport>();
	protected MxList<MonthReport> taxList = new MxList<MonthReport>();
	
	@Override
	public ObservableList<MonthReport> getList() {
		return list.getList();
	}
	
	@Override
	public ObservableList<MonthReport> getTaxList() {
		return taxList.getList();
	}
	
	/**
	 * Synchronized so overlapping queries cannot interleave their updates to the shared lists.
	 */
	@Override
	public synchronized void query(String dimension, String beginDate,
			String endDate, String marketGrp, List<String> productIdList, int reportType) throws MException {			
		// This local list shadows the field of the same name; the field is reached as this.list
		// below.
		List<MonthReport> list = new LinkedList<MonthReport>();
		MonthReport sum = factory.create();
		// Only dimension "3" fetches data; any other dimension leaves the local list empty, and
		// that empty result is published.
		if(dimension.equals("3")) {		
			List<PCashService.ExtMonthReport> listInfo = reportHisQueryApi.queryHisMonthReport(beginDate, endDate, marketGrp, productIdList, reportType);
			for(PCashService.ExtMonthReport info : listInfo) {
				MonthReport report = factory.create();		
				report.update(info);
				month = new StringBuffer();
				// Every report gets the same label built from the query range, in the form begin +
				// " - " + end.
				month.append(beginDate).append(" - ").append(endDate);
				report.setMonth(month.toString());
				list.add(report);
				// sum totals only the prior hold cost amount and the added tax across all reports.
				sum.setPreHoldCostAmt(sum.getPreHoldCostAmt() + report.getPreHoldCostAmt());
				sum.setAddedTax(sum.getAddedTax() + report.getAddedTax());
			}
		}	
	
		// Names are resolved before the sum row is added, so the sum row gets no security name.
		this.getSecName(list);
		if(reportType == 1 && !list.isEmpty()){
			list.add(sum);
		}
		if (reportType == 1) {
			// Clearing under the list's own lock keeps other code that synchronizes on that list
			// from reading it mid-clear.
			synchronized (taxList.getList()) {			
				taxList.clear();
				list.addAll(taxList.getList()); 
			}		
			taxList.update(list);
		} else {
			synchronized (this.list.getList()) {			
				this.list.clear();
				list.addAll(this.list.getList()); 
			}		
			this.list.update(list);	
		}
		
		changed();
	}
	
	/**
	 * Each report's symbol becomes the reference item's name, or the security id when no item is
	 * found; secName then copies the symbol.
	 */
	private void getSecName(List<MonthReport> monthList) {
		for(MonthReport t : monthList) {
			RefItem item = refMng.getItem(t.getInstrument().getSecType(),t.getInstrument().getMarket().getRaw(), t.getSecId());
			if (item != null) {
				t.getInstrument().setSymbol(item.getName());
			} else {
				t.getInstrument().setSymbol(t.getSecId());
			}
			
			t.setSecName(t.getInstrument().getSymbol());
		}
	}

	@Override
	public ObservableList<MonthReportDate> queryHisMonthReportDate(String marketGrp, List<String> productIdList, int reportType)
			throws MException {
		List<PCashService.ExtMonthReportDate> list = reportHisQueryApi.queryHisMonthReportDate(marketGrp, productIdList, reportType);	
		ObservableList<MonthReportDate> dateList = FxUtils.newList();	
		for(PCashService.ExtMonthReportDate item : list) {
			MonthReportDate date = dateFactory.create();
			date.update(item);
			dateList.add(date);
		}
		
		return dateList;
	}

}
