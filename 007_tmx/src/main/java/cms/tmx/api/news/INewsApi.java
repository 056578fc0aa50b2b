package cms.tmx.api.news;

import cms.tmx.datatype.proto.refdata.PRefDataService;

import java.util.List;

/**
 * Reads financial news: categories, the items under one category, and the detail of one item.
 */
public interface INewsApi {

	/**
	 * for getting the categories of News.
	 * @return List<NewsList>. List of News cats.
	 */
	public List<PRefDataService.NewsList> getNewsTypes();
	
	/**
	 * method to getting the list of news under a category.
	 * @param id. identifier of the category.
	 * @param name. name of the category.
	 * @return List<NewsDetail>. list of news details. 
	 */
	public List<PRefDataService.NewsDetail>  queryNewsList(int id, String name);
	
	/**
	 * method for getting the detail info under a news item.
	 * @param id. identifier of a news item.
	 * @return List<NewsDetail>. list of News details.
	 */
	public List<PRefDataService.NewsDetail> getNewsDetail(String id);
}
