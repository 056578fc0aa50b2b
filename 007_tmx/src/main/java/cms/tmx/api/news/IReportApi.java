/*
 * Declares report queries: the list of report types, report details by id, and reports under a
 * category.
 */
package cms.tmx.api.news;

import cms.tmx.datatype.proto.refdata.PRefDataService;

import java.util.List;

public interface IReportApi {

	public List<PRefDataService.NewsList> getReportTypes();
	
	public List<PRefDataService.ReportDetail> getReportDetail(String id);
	
	public List<PRefDataService.ReportDetail> queryReportList(int id, String name);
}
