/*
 * Fetches news from a remote service in three forms: the category list, news under a category, and
 * one item's detail. Each method sends a NewsRequest with news type FIN and the operator user
 * through the inherited action with code 250, then reads a News reply from the same MEvent. Errors
 * from action and checkStatus are logged and not rethrown, so the method still reads the event and
 * returns its list. A selected-news id is also held and cleared once read.
 */
package cms.tmx.api.news.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.NewsServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.news.INewsApi;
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
public class NewsImpl extends CallApi implements INewsApi {

	/**
	 * Set by setSelectedNews and cleared by getSelectedNews; shared by every caller of this
	 * singleton.
	 */
	private String newsId = "";
	
	private static final String FIN = "FIN";
	private static final Logger logger = LogManager.getLogger(NewsImpl.class);
	
	@Inject
	private NewsServiceDefines.NewsServiceDefine nsd;
	@Inject
	private IBaseApi iba;

	@Override
	public List<PRefDataService.NewsList> getNewsTypes() {
		
		//construct the request object
		PRefDataService.NewsRequest.Builder builder = PRefDataService.NewsRequest.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.setNewsType(FIN);
		// Function type 0 goes with reading the category list; queryNewsList sends 1 and
		// getNewsDetail sends 2 with the same news type.
		builder.setNewsFuncType(0);
		
		PRefDataService.NewsRequest req = builder.build();
		MEvent event = new MEvent();
		event.setObj(req);
		
		try {
			action(nsd, "250", event);
		} catch (MException e) {
			// The failure is only logged; execution continues and reads whatever reply object the
			// event holds.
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
	synchronized public List<PRefDataService.NewsDetail> queryNewsList(int id, String name) {
		
		PRefDataService.NewsList.Builder newsList = PRefDataService.NewsList.newBuilder();
		newsList.setId(id);
		// The category name is sent as bytes in the platform default charset; a null name throws
		// NullPointerException here.
		newsList.setNewsStr(ByteString.copyFrom(name.getBytes()));
		
		PBase.Pager.Builder pager = PBase.Pager.newBuilder();
		// Only the first page of up to 200 items is asked for, starting at row 1; no later page is
		// requested.
		pager.setPageSize(200);
		pager.setStartRow(1);
		pager.setNextId("1");
		
		PRefDataService.NewsRequest.Builder builder = PRefDataService.NewsRequest.newBuilder();
		MEvent event = new MEvent();
		
		builder.setOpUser(iba.getOpUser());
		builder.setNewsType(FIN);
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
		return news.getNewsDetailList();
	}

	@Override
	public List<PRefDataService.NewsDetail> getNewsDetail(String id) {
		
		PRefDataService.NewsRequest.Builder builder = PRefDataService.NewsRequest.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.setNewsType(FIN);
		builder.setNewsFuncType(2);
		
		PRefDataService.NewsDetail.Builder builderDetail = PRefDataService.NewsDetail.newBuilder();
		// The item id travels inside a NewsDetail entry, and the reply's detail list is returned.
		builderDetail.setId(id);
		builder.addNewsDetail(builderDetail.build());
		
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
		return news.getNewsDetailList();
	}
	
	public void setSelectedNews(String id){
		newsId = id;
	}
	
	/**
	 * Returns the stored id and clears it, so a second call without a new setSelectedNews returns
	 * an empty string.
	 */
	public String getSelectedNews(){
		String id = newsId;
		newsId = "";
		return id;
	}
}
