/*
 * Splits a full observable list into pages and exposes the current page's slice as a second
 * observable list. Changes to the full list recount the total and page count on the JavaFX thread,
 * a page size change recounts pages, and a current page change recomputes the slice. Recounting
 * always resets to index 0, and each slice ends with changed() to notify observers.
 */
package cms.tmx.query.history.models;

import cms.tmx.javafx.obj.MxChgObj;
import cms.tmx.javafx.utils.FxUtils;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ObservableList;

public class PageModel<T> extends MxChgObj{

	/**
	 * 当前页码
	 */
	private IntegerProperty currentPage = new SimpleIntegerProperty(1);
	/**
	 * 页数大小
	 */
	private IntegerProperty pageSize = new SimpleIntegerProperty(100);
	/**
	 * 页码总数
	 */
	private IntegerProperty pageCount = new SimpleIntegerProperty(1);
	/**
	 * 数据总数
	 */
	private IntegerProperty total = new SimpleIntegerProperty(0);
	/**
	 * 完整的list data
	 */
	private ObservableList<T> list = FxUtils.newList();
	/**
	 * 当前页面需要的数据
	 */
	private ObservableList<T> data = FxUtils.newList();
	
	
	/**
	 * These listeners connect list changes, page changes and size changes to the recomputations
	 * below.
	 */
	public PageModel() {
		list.addListener(lstnList);
		currentPage.addListener((o)->compData());
		pageSize.addListener((o)->compPageCount());
	}
	
	/**
	 * 转换完整的list data
	 */
	protected InvalidationListener lstnList = (o) ->
		Platform.runLater(() -> {
			// Run through Platform.runLater so the count and slice are computed on the JavaFX
			// thread after the list change.
			total.set(list.size());
			compPageCount();
		});
	
	/** 
	 *  计算页码总数
	 */
	private void compPageCount() {
		int size  = pageSize.get();
		
		// Page count is the list size divided by the page size, rounded up, e.g. 250 rows at 100
		// per page give 2 with remainder 50, so 3 pages; a page size of 0 gives 0 pages.
		int page  = size==0?0:list.size()/size;
		int remainder = size==0?0:list.size() % size;
		int result;
		if (remainder == 0) {
			result = page;
		} else {
			page++;
			result = page;
		}
		page = result;
		pageCount.set(page);
		
		// Setting currentPage to a value it already holds fires no listener, so compData is called
		// directly when the index is already 0.
		if(currentPage.get() == 0) {
			compData();
		}
		currentPage.set(0);
	}
	
	/**
	 * 计算当前分页数据
	 */
	private void compData() {
		int page = currentPage.get();
		int maxPage = pageCount.get();
		
		// The page index is clamped between 0 and the last page; with 0 pages it becomes -1, so at
		// page size 100 begin is -100, raised to 0, and end is 0, an empty slice.
		if(page >= maxPage) {
			page = --maxPage;
		} else if(page < 0) {
			page = 0;
		}
		
		// begin and end cover one page, e.g. page 2 at size 100 gives 200 to 300, and end is then
		// capped at the total, so 250 rows give 200 to 250.
		int begin  = pageSize.get() * (page++);
		int end  = pageSize.get() * page;
		int sum = total.get();
		
		begin = begin < 0?0:begin;
		end = end>sum?sum:end;
		
		List<T> listShow = list.subList(begin, end);
		// The slice is copied into data, so later changes to list reach data only at the next
		// recompute.
		data.setAll(listShow);
		this.changed();	
	}
	
	public final IntegerProperty currentPageProperty() {
		return currentPage;
	}
	
	public final int getCurrentPage() {
		return currentPageProperty().get();
	}
	
	public final void setCurrentPage(int currentPage) {
		currentPageProperty().set(currentPage);
	}
	
	public final IntegerProperty pageSizeProperty() {
		return pageSize;
	}
	
	public final int getPageSize() {
		return pageSizeProperty().get();
	}
	
	public final void setPageSize(int pageSize) {
		pageSizeProperty().set(pageSize);
	}
	
	public final IntegerProperty pageCountProperty() {
		return pageCount;
	}
	
	public final int getPageCount() {
		return pageCountProperty().get();
	}
	
	public final void setPageCount(int pageCount) {
		pageCountProperty().set(pageCount);
	}
	
	public final IntegerProperty totalProperty() {
		return total;
	}
	
	public final int getTotal() {
		return totalProperty().get();
	}
	
	public ObservableList<T> getList() {
		return list;
	}
	
	public void setList(ObservableList<T> list) {
		this.list = list;
	}
	
	public ObservableList<T> getData() {
		return data;
	}

}
