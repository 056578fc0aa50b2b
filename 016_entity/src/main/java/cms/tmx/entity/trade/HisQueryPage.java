/*
 * Holds the filters and paging state for a paged history query, and turns one display page into a
 * series of smaller row windows for a backend request. Changing the page size or current page
 * fires changed() through query(), unless the protect flag is cleared, so that internal resets do
 * not start a reload. A caller runs initParam() for the current page, then calls one of the
 * updatePage/updatePager overloads, each of which fills a request with the next window, and
 * hasNext(total) reports whether another window remains. Results come back through updateData or
 * updateDetail, which cache each list per page or per query object, recompute the page count and
 * publish the rows to the observable lists.
 */
package cms.tmx.entity.trade;

import cms.tmx.api.trade.info.IHisQueryPageInfo;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.http.api.Page;
import cms.tmx.http.data.dto.Fragment;
import cms.tmx.javafx.obj.MxChgObj;
import cms.tmx.javafx.utils.FxUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

/**
 * 对账单分类字段分页类
 */
public class HisQueryPage<T> extends MxChgObj implements IHisQueryPageInfo<T> {

	private StringProperty beginDate = new SimpleStringProperty("");

	private StringProperty endDate = new SimpleStringProperty("");

	/**
	 * Backed by an observable list; the setter copies elements into it with setAll, so the
	 * property instance and its listeners stay the same.
	 */
	private ListProperty<String> extAccntIdList = new SimpleListProperty<String>(FxUtils.<String>newList());

	private ListProperty<String> newAccntIdList = new SimpleListProperty<String>(FxUtils.<String>newList());

	/**
	 * The plain list filters below are replaced by reference in their setters rather than copied.
	 */
	private List<String> subAccntIdList = new LinkedList<>();
	
	private List<String> assetGrpIdList = new LinkedList<>();
	
	private List<String> assetsGrpIdList = new LinkedList<>();
	

	private List<String> accountIdList = new LinkedList<>();
	
	private List<String> portfolioIdList = new LinkedList<>();

	private List<String> productIdList = new LinkedList<>();
	
	private List<Integer> tradeTypeList = new LinkedList<>();

	
	private StringProperty securityId = new SimpleStringProperty("");

	private StringProperty referenceId = new SimpleStringProperty("");

	private StringProperty marketGrp = new SimpleStringProperty("");

	private StringProperty id = new SimpleStringProperty("");
	
	/**
	 * Current query object; updateDetail uses it as the key for the detail cache.
	 */
	private ObjectProperty<T> query = new SimpleObjectProperty<T>();
	
	private StringProperty dimension = new SimpleStringProperty("");
	
	/**
	 * Zero-based page index; each change re-runs the query through the listener set up in the
	 * constructor.
	 */
	private IntegerProperty currentPage = new SimpleIntegerProperty(0);

	private IntegerProperty pageSize = new SimpleIntegerProperty(100);

	private IntegerProperty pageCount = new SimpleIntegerProperty(1);
	
	private IntegerProperty totalCount = new SimpleIntegerProperty(0);

	/**
	 * start, end and mod form a one-based row cursor for the current page: next row to fetch, row
	 * just past the page, and rows still left to fetch.
	 */
	private IntegerProperty start = new SimpleIntegerProperty(1);

	private IntegerProperty end = new SimpleIntegerProperty(0);

	private IntegerProperty mod = new SimpleIntegerProperty(100);

	private ObservableList<T> dataList = FxUtils.newList();

	private ObservableList<T> detailList = FxUtils.newList();
	
	/**
	 * Per-page result caches keyed by page index; getMap picks mapAcc when dimension is "1" and
	 * mapPort otherwise.
	 */
	private Map<Integer, List<T>> mapAcc = new HashMap<>();
	
	private Map<Integer, List<T>> mapPort = new HashMap<>();

	private Map<T, List<T>> mapDetailList = new HashMap<>();

	private StringProperty positionType = new SimpleStringProperty("");
	
	/**
	 * Upper bound on rows per window; a page larger than this is fetched in several windows.
	 */
	private int defaultQuerySize = 150;
	
	/**
	 * While false, query() does nothing, so resets such as clear() can set currentPage without
	 * firing changed().
	 */
	private boolean protect = true;
	
	private boolean inverval = false;
	
	public boolean isSum = false;
	
	public boolean containsClose = true;
	
	public boolean isSum() {
		return isSum;
	}

	public void setSum(boolean isSum) {
		this.isSum = isSum;
	}

	private String newCashAccntId = "";
	
	/**
	 * The pageSize listener recomputes the page count, then clears the caches and returns to page
	 * 0 before firing a single query.
	 */
	public HisQueryPage() {
		currentPage.addListener((obs -> updateData()));
		pageSize.addListener((obs ->{
			compPageCount();
			clear();
			query();
		}));
	}
	
	public void clear(){
		// protect is lowered so that setting currentPage to 0 below does not trigger a query
		// through its listener.
		protect = false;
		mapAcc.clear();
		mapPort.clear();
		getMapDetailList().clear();
		dataList.clear();
		currentPage.set(0);
		protect = true;
	}
	
	private void updateData() {
		query();
	}
	
	/**
	 * 对象每次查询的数据缓存
	 * @param list
	 */
	public void updateData(List<T> list) {
		// An empty or null result is not cached, so that page is fetched again next time.
		if (null != list && list.size()>0) {
			getMap().put(currentPage.get(), list);
		}
		// protect is lowered only around the page-count update and raised again before the rows
		// are published.
		protect = false;
		compPageCount();
		protect = true;
		dataList.setAll(list);
	}

	public void updateDetail(List<T> list) {
		if (null != list && list.size() > 0) {
			// Cached by the current query object, so each distinct query keeps its own detail
			// rows.
			getMapDetailList().put(query.get(), list);
		}
		protect = false;
		compPageCount();
		protect = true;
		detailList.setAll(list);
	}
	
	/**
	 * 缓存
	 */
	@SuppressWarnings("unchecked")
	private Map<Integer, List<T>> getMap(){
		// Dimension "1" selects the account cache; any other value, including the empty default,
		// selects the portfolio cache.
		return (getDimension().equals("1") ? mapAcc : mapPort);
	}
	
	
	/**
	 * 计算 分页总页数
	 */
	private void compPageCount() {
		// Ceiling division of total by page size; with no rows the count stays at 1 so there is
		// always one page to show.
		int tatol = totalCount.get();
		if (tatol == 0) {
			pageCount.set(1);
			return;
		}
		int size = pageSize.get();
		int local = size == 0 ? 0 : tatol / size;
		// Example: total 250, size 100 gives local 2 with remainder 50, so 3 pages; total 200
		// gives exactly 2. A size of 0 gives 0 pages.
		int pageCnt = size == 0 || tatol % size == 0 ? local : local + 1;
		pageCount.set(pageCnt);
	}
	
	public ObservableList<T> getDataList() {
		return dataList;
	}
	/**
	 * 执行查询
	 */
	public void query() {
		// Only raises the change notification; the query itself is run by whoever listens to this
		// object.
		if (protect) {
			changed();
		}
	}
	
	/**
	 * 初始化查询参数
	 */
	public void initParam() {
		// Example: size 100 on page 2 gives start 201, end 301 and mod 100, a window over rows 201
		// to 300.
		int size = pageSize.get();
		int start = size * currentPage.get() + 1;
		int end = start + size;
		setStart(start);
		setEnd(end);
		setMod(size);
	}
	
	/** 
	 * 根据变量更新 builder page 数据
	 * @param builder
	 */
	public void updatePage(PBase.Page.Builder builder) {
		// Emits the next window: size is min(mod, defaultQuerySize), and the cursor then moves
		// forward by that size.
		int start = getStart();
		int size = getPageSize();
		int mod = getMod();
		// Example with pageSize 400 and the default cap of 150, starting from start 1 and mod 400:
		// windows are (1,150), (151,150), (301,100), leaving start 401 and mod 0.
		if (mod <= defaultQuerySize) {
			size = mod;
		}
		if (mod > defaultQuerySize) {
			size = defaultQuerySize;
		}
		builder.setStartRow(start);
		builder.setPageSize(size);
		setMod(mod - size);
		setStart(start + size);
	}
	
	/**
	 * 根据变量更新 Page
	 * @param builder
	 */
	public void updatePage(Page builder) {
		// Same window arithmetic as the protobuf overload, written into a Page.
		int start = getStart();
		int size = getPageSize();
		int mod = getMod();
		if (mod <= defaultQuerySize) {
			size = mod;
		}
		if (mod > defaultQuerySize) {
			size = defaultQuerySize;
		}
		builder.setStartRow(start);
		builder.setPageSize(size);
		setMod(mod - size);
		setStart(start + size);
	}

	/**
	 * 根据变量更新 Fragment
	 * @param fragment
	 */
	public void updatePage(Fragment fragment) {
		// Same window arithmetic, with start stored as the fragment offset.
		int start = getStart();
		int size = getPageSize();
		int mod = getMod();
		if (mod <= defaultQuerySize) {
			size = mod;
		}
		if (mod > defaultQuerySize) {
			size = defaultQuerySize;
		}
		fragment.setOffset(start);
		fragment.setSize(size);
		setMod(mod - size);
		setStart(start + size);
	}
	
	/**
	 * 每次页面查询的分片大小
	 * @param defaultSize
	 */
	public void setDefaultQuerySize(int defaultSize){
		// Zero or negative sizes are ignored and the previous cap is kept.
		if (defaultSize > 0) {
			defaultQuerySize = defaultSize;
		}
	}
	
	/**
	 * Same window arithmetic as updatePage, with nextId also set to "0".
	 */
	public void updatePager(PBase.Pager.Builder builder) {
		int start = getStart();
		int size = getPageSize();
		int mod = getMod();
		if (mod <= defaultQuerySize) {
			size = mod;
		}
		if (mod > defaultQuerySize) {
			size = defaultQuerySize;
		}
		builder.setPageSize(size);
		builder.setStartRow(start);
		builder.setNextId("0");
		setMod(mod - size);
		setStart(start + size);
	}
	
	/**
	 * 判断是否还有下一页
	 * @param total
	 * @return
	 */
	public boolean hasNext(int total) {
		// Records the total as a side effect; the page count is recomputed later, in updateData or
		// updateDetail.
		setTotalCount(total);
		// When the page runs past the data, more remains only while start is still within the
		// total. Example: total 250, end 401: start 151 gives true and start 301 gives false.
		if (getEnd() >total) {
			if (getStart() <= total ) {
				return true;
			}
			return false;
		}else {
			// Otherwise the whole page exists, and more remains until start reaches end. With end
			// 401, start 401 gives false.
			if (getStart() < getEnd()) {
				return true;
			}
		}
		return false;
	}
	
	public ObservableList<T> getDetailList() {
		return detailList;
	}

	/**
	 * Replaces the list instance that updateDetail fills with setAll.
	 */
	public void setDetailList(ObservableList<T> detailList) {
		this.detailList = detailList;
	}

	public IntegerProperty currentPageProperty() {
		return currentPage;
	}

	public Integer getCurrentPage() {
		return (currentPageProperty()).get();
	}

	/**
	 * Clamps to the range 0 to pageCount-1. Example: pageCount 3 and a request for page 5 sets
	 * page 2. Setting the property then triggers the query listener.
	 */
	public void setCurrentPage(Integer currentPage) {
		int max  = getPageCount() - 1;
		int page = currentPage;
		if (page > max) {
			page = max;
		}else if(page < 0){
			page = 0;
		}
		(currentPageProperty()).set(page);
	}

	public ListProperty<String> extAccntIdListProperty() {
		return extAccntIdList;
	}

	public List<String> getExtAccntIdList() {
		return extAccntIdListProperty().get();
	}

	/**
	 * Copies the elements into the existing list property instead of replacing it.
	 */
	public void setExtAccntIdList(List<String> extAccntIdList) {
		extAccntIdListProperty().setAll(extAccntIdList);
	}

	public IntegerProperty pageSizeProperty() {
		return pageSize;
	}

	public Integer getPageSize() {
		return (pageSizeProperty()).get();
	}

	/**
	 * Triggers the pageSize listener, which recomputes the page count, clears the caches and
	 * queries again.
	 */
	public void setPageSize(Integer pageSize) {
		(pageSizeProperty()).set(pageSize);
	}

	public IntegerProperty totalCountProperty() {
		return totalCount;
	}

	public Integer getTotalCount() {
		return (totalCountProperty()).get();
	}

	/**
	 * Does not recompute pageCount by itself.
	 */
	public void setTotalCount(Integer totalCount) {
		(totalCountProperty()).set(totalCount);
	}

	public StringProperty beginDateProperty() {
		return beginDate;
	}

	public String getBeginDate() {
		return (beginDateProperty()).get();
	}

	public void setBeginDate(String beginDate) {
		(beginDateProperty()).set(beginDate);
	}

	public StringProperty securityIdProperty() {
		return securityId;
	}

	public String getSecurityId() {
		return (securityIdProperty()).get();
	}

	public void setSecurityId(String securityId) {
		(securityIdProperty()).set(securityId);
	}

	public StringProperty endDateProperty() {
		return endDate;
	}

	public String getEndDate() {
		return (endDateProperty()).get();
	}

	public void setEndDate(String endDate) {
		(endDateProperty()).set(endDate);
	}

	public StringProperty marketGrpProperty() {
		return marketGrp;
	}

	public String getMarketGrp() {
		return (marketGrpProperty()).get();
	}

	public void setMarketGrp(String marketGrp) {
		(marketGrpProperty()).set(marketGrp);
	}

	public final IntegerProperty pageCountProperty() {
		return pageCount;
	}
	

	public final int getPageCount() {
		return pageCountProperty().get();
	}
	

	public final void setPageCount(final int pageCount) {
		pageCountProperty().set(pageCount);
	}

	public final StringProperty dimensionProperty() {
		return dimension;
	}
	

	public final String getDimension() {
		return dimensionProperty().get();
	}
	

	public final void setDimension(final String dimension) {
		dimensionProperty().set(dimension);
	}

	public final IntegerProperty startProperty() {
		return start;
	}
	

	public final int getStart() {
		return startProperty().get();
	}
	

	public final void setStart(final int start) {
		startProperty().set(start);
	}

	public final IntegerProperty endProperty() {
		return end;
	}
	

	public final int getEnd() {
		return endProperty().get();
	}
	

	public final void setEnd(final int end) {
		endProperty().set(end);
	}

	public final IntegerProperty modProperty() {
		return mod;
	}
	
	public final int getMod() {
		return modProperty().get();
	}
	
	public final void setMod(final int mod) {
		modProperty().set(mod);
	}

	public List<String> getSubAccntIdList() {
		return subAccntIdList;
	}

	public void setSubAccntIdList(List<String> subAccntIdList) {
		this.subAccntIdList = subAccntIdList;
	}



	public final StringProperty idProperty() {
		return id;
	}
	

	public final String getId() {
		return idProperty().get();
	}
	

	public final void setId(final String id) {
		idProperty().set(id);
	}

	public Map<T, List<T>> getMapDetailList() {
		return mapDetailList;
	}

	public void setMapDetailList(Map<T, List<T>> mapDetailList) {
		this.mapDetailList = mapDetailList;
	}

	public ObjectProperty<T> queryProperty() {
		return query;
	}

	public T getQuery() {
		return (queryProperty()).get();
	}

	public void setQuery(T query) {
		(queryProperty()).set(query);
	}

	public List<String> getAccountIdList() {
		return accountIdList;
	}

	public void setAccountIdList(List<String> accountIdList) {
		this.accountIdList = accountIdList;
	}

	public List<String> getPortfolioIdList() {
		return portfolioIdList;
	}

	public void setPortfolioIdList(List<String> portfolioIdList) {
		this.portfolioIdList = portfolioIdList;
	}

	public final StringProperty referenceIdProperty() {
		return referenceId;
	}
	

	public final String getReferenceId() {
		return referenceIdProperty().get();
	}
	

	public final void setReferenceId(final String referenceId) {
		referenceIdProperty().set(referenceId);
	}

	public List<Integer> getTradeTypeList() {
		return tradeTypeList;
	}

	public void setTradeTypeList(List<Integer> tradeTypeList) {
		this.tradeTypeList = tradeTypeList;
	}

	public final StringProperty positionTypeProperty() {
		return positionType;
	}
	

	public final String getPositionType() {
		return positionTypeProperty().get();
	}
	

	public final void setPositionType(final String positionType) {
		positionTypeProperty().set(positionType);
	}

	public List<String> getProductIdList() {
		return productIdList;
	}

	public void setProductIdList(List<String> productIdList) {
		this.productIdList = productIdList;
	}

	public boolean isInverval() {
		return inverval;
	}

	public void setInverval(boolean inverval) {
		this.inverval = inverval;
	}


	public boolean isContainsClose() {
		return containsClose;
	}

	public void setContainsClose(boolean containsClose) {
		this.containsClose = containsClose;
	}

	public List<String> getAssetGrpIdList() {
		return assetGrpIdList;
	}

	public void setAssetGrpIdList(List<String> assetGrpIdList) {
		this.assetGrpIdList = assetGrpIdList;
	}

	public List<String> getAssetsGrpIdList() {
		return assetsGrpIdList;
	}

	public void setAssetsGrpIdList(List<String> assetsGrpIdList) {
		this.assetsGrpIdList = assetsGrpIdList;
	}

	public String getNewCashAccntId() {
		return newCashAccntId;
	}

	public void setNewCashAccntId(String newCashAccntId) {
		this.newCashAccntId = newCashAccntId;
	}

	public final ListProperty<String> newAccntIdListProperty() {
		return newAccntIdList;
	}
	

	public final List<String> getNewAccntIdList() {
		return newAccntIdListProperty().get();
	}
	

	public final void setNewAccntIdList(final List<String> newAccntIdList) {
		// Copies the elements into the existing list property, as the external account list setter
		// does.
		newAccntIdListProperty().setAll(newAccntIdList);
	}

}
