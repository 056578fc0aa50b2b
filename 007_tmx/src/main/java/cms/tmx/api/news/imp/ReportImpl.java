/*
 * Fetches reports the same way the news calls do, but with news type RESRPT: report types, reports
 * under a category, and one report's detail. Each method sends a NewsRequest with the operator
 * user through action with code 250 and reads a News reply from the same MEvent. Failures from
 * action and checkStatus are logged and not rethrown, so the method still reads the event and
 * returns its list.
 */
package cms.tmx.api.news.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.NewsServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.news.IReportApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.refdata.PRefDataService;

import com.google.protobuf.ByteString;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ReportImpl extends CallApi implements IReportApi {

	private static final Logger logger = LogManager.getLogger(ReportImpl.class);
	
	private static final String RESRPT = "RESRPT";
	
	/**
	 * iba supplies the operator user stamped on each request; nsd is the service definition every
	 * call here goes to.
	 */
	@Inject
	private IBaseApi iba;
	@Inject
	private NewsServiceDefines.NewsServiceDefine nsd;

	@Override
	public List<PRefDataService.NewsList> getReportTypes() {
		
		//construct the request object
		PRefDataService.NewsRequest.Builder builder = PRefDataService.NewsRequest.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.setNewsType(RESRPT);
		// Function type 0 with no entries yields report categories as NewsList items, the same
		// type the news categories use.
		builder.setNewsFuncType(0);
		
		PRefDataService.NewsRequest req = builder.build();
		MEvent event = new MEvent();
		event.setObj(req);
		
		try {
			action(nsd, "250", event);
		} catch (MException e) {
			logger.error(e, e);
		}
		
		PRefDataService.News news = event.getObj(PRefDataService.News.class);
		
		try {
			checkStatus(news.getOpStatus());
		} catch (MException e) {
			logger.error(e, e);
		}
		
		return news.getNewsListList();
	}

	@Override
	public List<PRefDataService.ReportDetail> getReportDetail(String id) {

		PRefDataService.NewsRequest.Builder builder = PRefDataService.NewsRequest.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.setNewsType(RESRPT);
		builder.setNewsFuncType(2);
		
		// The report id is wrapped in a ReportDetail entry; for function types 1 and 2 the result
		// is read from the reply's report detail list.
		PRefDataService.ReportDetail.Builder builderDetail = PRefDataService.ReportDetail.newBuilder();
		builderDetail.setId(id);
		builder.addReportDetail(builderDetail.build());
		
		PRefDataService.NewsRequest req = builder.build();
		MEvent event = new MEvent();
		event.setObj(req);
		
		try {
			action(nsd, "250", event);
		} catch (MException e) {
			// Only logged; the code below still reads the event's reply.
			logger.error(e, e);
		}
		
		PRefDataService.News news = event.getObj(PRefDataService.News.class);
		try {
			checkStatus(news.getOpStatus());
		} catch (MException e) {
			logger.error(e, e);
		}
		
		return news.getReportDetailList();
	}

	@Override
	public List<PRefDataService.ReportDetail> queryReportList(int id, String name) {

		PRefDataService.NewsList.Builder newsList = PRefDataService.NewsList.newBuilder();
		newsList.setId(id);
		// The name bytes use the platform default charset; a null name throws
		// NullPointerException.
		newsList.setNewsStr(ByteString.copyFrom(name.getBytes()));
		
		PBase.Pager.Builder pager = PBase.Pager.newBuilder();
		// A single page of at most 200 entries starting at row 1 is requested.
		pager.setPageSize(200);
		pager.setStartRow(1);
		pager.setNextId("1");
		
		PRefDataService.NewsRequest.Builder builder = PRefDataService.NewsRequest.newBuilder();
		MEvent event = new MEvent();
		
		builder.setOpUser(iba.getOpUser());
		builder.setNewsType(RESRPT);
		builder.setNewsFuncType(1);
		builder.addNewsList(newsList);
		builder.setPage(pager);
		
		PRefDataService.NewsRequest req = builder.build();
		event.setObj(req);
		
		try {
			action(nsd, "250", event);
		} catch (MException e) {
			logger.error(e, e);
		}
		
		PRefDataService.News news = event.getObj(PRefDataService.News.class);
		
		try {
			checkStatus(news.getOpStatus());
		} catch (MException e) {
			logger.error(e, e);
		}
		
		pager.setNextId(news.getPagination().getNextId());
		return news.getReportDetailList();
	}

}
