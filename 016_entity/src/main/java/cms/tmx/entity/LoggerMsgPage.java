/*
 * Holds the filter values and paging state for a paged log query, and the observable list that
 * shows the current page's rows. Changing the page number or page size calls query(), which raises
 * the inherited changed() only while protect is true; protect is lowered while the class resets
 * its own state. A fetch starts with initParam(). It is then split into batches of at most 150
 * rows by repeated updatePage() or updatePager() calls, with hasNext() deciding whether another
 * batch is due. updateData(List) then recomputes the page count and installs the rows.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.PBase;
import cms.tmx.javafx.obj.MxChgObj;
import cms.tmx.javafx.utils.FxUtils;

import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

/**
 * 统计筛选条件
 */
public class LoggerMsgPage<T> extends MxChgObj {

	
	private StringProperty beginDate = new SimpleStringProperty("");
	private StringProperty endDate = new SimpleStringProperty("");
	
	private StringProperty userId = new SimpleStringProperty("");
	
	/**
	 * Zero-based page index; initParam() turns it into the first 1-based row number.
	 */
	private IntegerProperty currentPage = new SimpleIntegerProperty(0); 
	
	private IntegerProperty pageSize = new SimpleIntegerProperty(100);// 每页显示记录数
	/**
	 * 总页数
	 */
	private IntegerProperty pageCount = new SimpleIntegerProperty(1);
	private IntegerProperty totalCount = new SimpleIntegerProperty(0);// 总记录数

	/**
	 * start is the 1-based row the next batch begins at, end is one past the page's last row, and
	 * mod is how many rows of the page remain to request; initParam() sets all three and each
	 * batch call advances start and shrinks mod.
	 */
	private IntegerProperty start = new SimpleIntegerProperty(1);
	private IntegerProperty end = new SimpleIntegerProperty(0);
	private IntegerProperty mod = new SimpleIntegerProperty(100);
	
	private ObservableList<T> dataList = FxUtils.newList();
	
	/**
	 * While false, query() does nothing, so internal resets of currentPage do not trigger a query.
	 */
	private boolean protect = true;
	
	public LoggerMsgPage(){
		// The one-argument lambdas make these invalidation listeners, so setting a property to the
		// value it already holds does not run them.
		currentPage.addListener(e -> updateData());
		// A new page size recomputes the page count, quietly returns to page 0 through clear(),
		// then issues one query.
		pageSize.addListener(e -> {
			compPageCount();
			clear();
			query();
		});
	}
	
	public void clear(){
		// Lowered so the query() that the currentPage listener runs is suppressed during the reset
		// to page 0.
		protect = false;
		dataList.clear();
		currentPage.set(0);
		protect = true;
	}
	
	/**
	 * 翻页改变data
	 */
	private void updateData(){
		query();
	}
	
	/**
	 * 更新data
	 */
	public void updateData(List<T> list) {
		protect = false;
		compPageCount();
		protect = true;
		dataList.setAll(list);
	}
	
	/**
	 * 根据totalCount与pageSize计算当前总页数
	 */
	private void compPageCount(){ 
		// Ceiling division of totalCount by pageSize: 250 rows at 100 per page gives 2 remainder
		// 50, so 3 pages; zero rows still reports 1 page, and a page size of 0 gives 0 pages.
		int tatol = totalCount.get(); 
		if(tatol == 0){
			pageCount.set(1);
			return;
		}
		int size = pageSize.get();
		int page = size == 0 ? 0 : tatol / size;
		int vv = size == 0 ? 0 : tatol % size; 
		if (vv != 0) {
			page = page + 1;
		}
		pageCount.set(page);
	}
	
	public ObservableList<T> getDataList(){
		return dataList; 
	}
	
	/**
	 * 翻页查询
	 */
	public void query() {
		// Skipping changed() while protect is false is what keeps clear() and updateData(List)
		// from firing queries.
		if(protect) {
			changed();
		}
	}
	
	/**
	 * 初始化分页参数
	 * 
	 */
	public void initParam() {
		int size = pageSize.get();
		// Example: page 2 with size 100 gives start 201, end 301 and 100 rows still to fetch.
		int page = currentPage.get() * size + 1;
		int end = page + size;
		setStart(page);
		setEnd(end);
		setMod(size);
	}
	
	/**
	 * 更新页面
	 * 
	 * @param builder	Page.Builder
	 */
	public void updatePage(PBase.Page.Builder builder) {
		int start = getStart();
		int size = getPageSize();
		int mod = getMod();
		// Requests at most 150 rows per call; the remaining count in mod shrinks on each call
		// until it reaches 0. When mod is exactly 150 all 150 remaining rows are requested.
		if (mod <= 150) {
			size = mod;
		}
		if(mod > 150) {// 每次最多请求150条
			size = 150;
		}
		
		builder.setStartRow(start);
		builder.setPageSize(size);
		// Moving start and mod here lets the next call continue where this one stopped: mod 400
		// from start 1 requests 150 at 1, 150 at 151, then 100 at 301, leaving mod 0 and start
		// 401, after which a call requests 0 rows.
		setMod(mod - size);
		setStart(start + size);
	}
	
	/**
	 * 设置Pager
	 * @param builder	Pager.Builder
	 */
	public void updatePager(cms.tmx.datatype.proto.PBase.Pager.Builder builder) {
		// Same batching as updatePage(), for a Pager builder that also receives a next id of "0".
		int start = getStart();
		int size = getPageSize();
		int mod = getMod();
		if (mod <= 150) {
			size = mod;
		}
		if(mod > 150) {// 每次最多请求150条
			size = 150;
		}
		
		builder.setPageSize(size);
		builder.setStartRow(start);
		builder.setNextId("0");
		setMod(mod - size);
		setStart(start + size);
	}
	
	/**
	 * 判断是否存在下一页
	 * 
	 * @param	total	总量
	 * @return	存在则返回true, 否则返回false
	 */
	public boolean hasNext(int total) {
		// Stores the total but does not recompute pageCount, since totalCount has no listener;
		// updateData(List) does that.
		setTotalCount(total);
		boolean has	= false;
		// When the page reaches past the total, rows remain while start is below total, otherwise
		// while start is below end. Example with end 301 and total 250: start 151 gives true,
		// start 251 gives false.
		if(getEnd() > total) {
			if(getStart() < total) {
				has = true;
			}
		} else {
			if(getStart() < getEnd()) {
				has = true;
			}
		}
		return has;
	}

	public IntegerProperty currentPageProperty() { return currentPage; }
	public Integer getCurrentPage() { return currentPageProperty().get(); }
	public void setCurrentPage(Integer currentPage){
		// 防止当前页数大于总页数
		int max = getPageCount() - 1;
		
		int page = currentPage;
		if(page > max){
			page = max;
		}else if(currentPage < 0){
			page = 0;
		}
		currentPageProperty().set(page);
	}
	
	public IntegerProperty pageSizeProperty() { return pageSize; }
	public Integer getPageSize() { return pageSizeProperty().get(); }
	public void setPageSize(Integer pageSize){ pageSizeProperty().set(pageSize); }
	
	public IntegerProperty totalCountProperty() { return totalCount; }
	public Integer getTotalCount() { return totalCountProperty().get(); }
	public void setTotalCount(Integer totalCount){ totalCountProperty().set(totalCount); }
	
	public StringProperty beginDateProperty() { return beginDate; }
	public String getBeginDate() { return beginDateProperty().get(); }
	public void setBeginDate(String beginDate){ beginDateProperty().set(beginDate); }
		
	public StringProperty userIdProperty() { return userId; }
	public String getUserId() { return userIdProperty().get(); }
	public void setUserId(String userId){ userIdProperty().set(userId); }
	
	public StringProperty endDateProperty() { return endDate; }
	public String getEndDate() { return endDateProperty().get(); }
	public void setEndDate(String endDate){ endDateProperty().set(endDate); }
	
	
	final public  IntegerProperty pageCountProperty() { return pageCount; }
	final public  int getPageCount() { return pageCountProperty().get(); }
	final public  void setPageCount(int pageCount){ pageCountProperty().set(pageCount); }
	
	final public  IntegerProperty startProperty() { return start; }
	final public  int getStart() { return startProperty().get(); }
	final public  void setStart(int start){ startProperty().set(start); }
	
	final public  IntegerProperty endProperty() { return end; }
	final public  int getEnd() { return endProperty().get(); }
	final public  void setEnd(int end){ endProperty().set(end); }
	
	final public  IntegerProperty modProperty() { return mod; }
	final public  int getMod() { return modProperty().get(); }
	final public  void setMod(int mod){ modProperty().set(mod); }
	
	
}
