/*
 * Shows CCS deals from an injected query model in two switchable JavaFX tables. The detail table
 * shows the filtered list 500 rows at a time, and the summary table merges deals that share an
 * account, a security and a side. Each model change, column sort or page move runs lstnModel,
 * which copies the model list under its lock, filters it with pd into mxList and sorts the whole
 * filtered list. It then posts the page-window and label update to the FX thread. The search box
 * re-filters the same data through lstnSearch, and the wheel and scrollbar-drag handlers shift
 * mxList's begin index by one page and re-run that refresh.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.DealFactory;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.ObCcsDeal;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPageList;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.query.current.models.CcsDealModel;
import cms.tmx.query.current.models.DealQueryModel;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.ui.di.Focus;

public class CcsDealPagePart extends MxPart{

	/**
	 * Rows per page. Paging moves the begin index by this amount, and the upper bound in the range
	 * label is the begin index plus this value.
	 */
	private static final Integer PAGE_SIZE = 500;
	
	@FXML protected TableView<ObCcsDeal> tableDeal;
	@FXML private TableColumn<ObCcsDeal, String> secId;
	@FXML private TableColumn<ObCcsDeal, String> secName;
	@FXML private TableColumn<ObCcsDeal, String> side;
	@FXML private TableColumn<ObCcsDeal, Number> lastQty;
	@FXML private TableColumn<ObCcsDeal, String> unit;
	@FXML private TableColumn<ObCcsDeal, Number> lastPx;
	@FXML private TableColumn<ObCcsDeal, String> execTime;
	@FXML private TableColumn<ObCcsDeal, String> market;
	@FXML private TableColumn<ObCcsDeal, String> orderId;
	@FXML private TableColumn<ObCcsDeal, String> baseId;
	@FXML private TableColumn<ObCcsDeal, String> execId;
	@FXML private TableColumn<ObCcsDeal, String> investorId;
	@FXML private TableColumn<ObCcsDeal, String> counterName;
	@FXML private TableColumn<ObCcsDeal, String> investorName;
	@FXML private TableColumn<ObCcsDeal, String> inverstorSecId;
	@FXML private TableColumn<ObCcsDeal, Number> lastAmount;
	@FXML private TableColumn<ObCcsDeal, String> reference;
	
	@FXML protected TableView<CcsDeal> tableDealCount;
	@FXML private TableColumn<CcsDeal, String> colCountSecId;
	@FXML private TableColumn<CcsDeal, String> colCountSecName;
	@FXML private TableColumn<CcsDeal, MxNode> colCountDir;
	@FXML private TableColumn<CcsDeal, Number> colCountVol;
	@FXML private TableColumn<CcsDeal, String> colCountUnit;
	@FXML private TableColumn<CcsDeal, Number> colCountPrice;
	@FXML private TableColumn<CcsDeal, MxNode> colCountMkt;
	@FXML private TableColumn<CcsDeal, Number> colCountAmount;
	@FXML private TableColumn<CcsDeal, Number> colCount;
	@FXML private TableColumn<CcsDeal, String> colCountAcc;
	@FXML private TableColumn<CcsDeal, String> colCountAccName;
	
	@FXML protected TextField searchText;
	@FXML protected RadioButton detailRadio;
	@FXML protected RadioButton countRadio;
	@Inject protected CcsDealModel model;
	protected ToggleGroup group = new ToggleGroup();
	
	@Inject private IRefDataMng refMng;
	@Inject private DealFactory fDeal;
	
	/**
	 * getList holds the full filtered list and getPageList holds the window tableDeal shows,
	 * starting at the begin index. Paging only changes the begin index and relies on
	 * updatePageList to rebuild the window.
	 */
	protected MxPageList<CcsDeal,ObCcsDeal> mxList = new MxPageList<>(PAGE_SIZE, ObCcsDeal.class); 
	protected MxList<CcsDeal> mxCountList = new MxList<>();
	private static final Logger logger = LogManager.getLogger(CcsDealPagePart.class);
	
	@FXML
	private Label lbCurrentCount;
	@FXML
	private Label lbTotalCount;
	@FXML
	private Label lbCountSeparator;
	
	/**
	 * Set after a page load, so further scrollbar drag events are consumed until the mouse is
	 * released and one drag cannot page over and over.
	 */
	private boolean dragFlag = false;
	/**
	 * Time of the last handled scrollbar move; moves within 100 ms of it are ignored.
	 */
	private long lastDragTime = 0;
	private ScrollBar bar;
	/**
	 * Scrollbar value at the last handled move, compared with the current value to tell an upward
	 * drag from a downward one.
	 */
	private double lastPosition =0.0;
	
	@Inject
	private MxAlert alert;
	
	/**
	 * A header click sorts only the rows the table holds. afterSort therefore reruns the model
	 * listener, whose sort() reorders the whole filtered list by the table's sort order before the
	 * page is rebuilt.
	 */
	public Callback<TableView<ObCcsDeal>, Boolean>  DEFAULT_SORT_POLICY = new SortPolicy<ObCcsDeal>() {
		@Override
		public void afterSort() {
			lstnModel.invalidated(null);
		}
	};
	/**
	 * Time of the last wheel-driven page load; wheel events within one second of it are dropped.
	 */
	private long lastLoadTime;
	
	
	/**
	 * Listeners are added before refresh() asks the model to query, so they are already in place
	 * for the result. createTable must run before refresh because it installs the page list and
	 * the default sort column.
	 */
	@FXML public void initialize() {
		tableDeal.setSortPolicy(DEFAULT_SORT_POLICY);
		listener();
		setRadio();
		createTable();
		createCountTable();
		
		refresh();
		onFocus();
		initPage();
		
		tableDeal.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
				ObCcsDeal deal = tableDeal.getSelectionModel().getSelectedItem();
				if(deal == null)
					return;
				// The bond-trade event is posted only when the id two parents above p, with
				// hyphens turned into dots, equals this exact string; anywhere else this filter
				// does nothing.
				if(p.getParent().getParent().getId().replaceAll("-", ".").equals("cms.tmx.bond.part.deal")){
					MEvent e = new MEvent();	
					e.put(MxDict.SEC_CODE, deal.getSecId());
					e.put(MxDict.T_MARKET, deal.getInstrument().getMarket().getRaw());
					es.postEvent(MxTopic.INPUT_BOND_TRADE, e);
				}
		});
		
		tableDealCount.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			CcsDeal deal = tableDealCount.getSelectionModel().getSelectedItem();
			if(deal == null)
				return;
			if(p.getParent().getParent().getId().replaceAll("-", ".").equals("cms.tmx.bond.part.deal")){
				MEvent e = new MEvent();	
				e.put(MxDict.SEC_CODE, deal.getSecId());
				e.put(MxDict.T_MARKET, deal.getInstrument().getMarket().getRaw());
				es.postEvent(MxTopic.INPUT_BOND_TRADE, e);
			}
		});
		
		tableDeal.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
			// Only drags whose target's string form names the scrollbar skin are handled, so drags
			// over cells are left alone.
			if(event.getTarget().toString().contains("ScrollBarSkin")){
				if(dragFlag)
					event.consume();
				if(bar == null){
					bar = (ScrollBar) tableDeal.lookup(".scroll-bar:vertical");
				}
				// Example with a maximum of 1.0: dragging down to 0.92 loads the next page,
				// dragging up to 0.08 loads the previous one, and values between 0.1 and 0.9 only
				// record the position. lastPosition is not updated when the 100 ms check drops the
				// move.
				if(bar.getValue() != lastPosition){
					long current = System.currentTimeMillis();
					if(System.currentTimeMillis() - lastDragTime < 100){
						return;
					}
					lastDragTime = current;
					if(bar.getValue() < lastPosition){
						if(bar.getValue() <= (bar.getMax() * 0.1)){
							loadPrevPage();
						}
					}else {
						if(bar.getValue() >= (bar.getMax() * 0.9)){
							loadNextPage();
						}
					}
					lastPosition = bar.getValue();
				}
			}
		});
		
		tableDeal.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
			dragFlag = false;
		});
		
		// A positive deltaY (wheel up) goes to the previous page and puts the scrollbar at the
		// bottom. Wheel down goes to the next page with the scrollbar at the top, so reading
		// continues across the page boundary.
		tableDeal.setOnScroll(ob ->{
			long now = System.currentTimeMillis();
			if(now - lastLoadTime < 1000){
				return;
			}
			lastLoadTime = now;
			if(bar == null){
				bar = (ScrollBar) tableDeal.lookup(".scroll-bar:vertical");
			}
			
			ScrollEvent event = ob;
			if(event.getDeltaY() > 0){
				// The range label begins with "1-" only on the first page, so wheel up there does
				// nothing, and the scrollbar does not move either.
				if(lbCurrentCount.getText().startsWith("1-"))
					return;
				loadPrevPage();
				bar.setValue(1.0);
			}else{
				// A label such as "1001-1200" against a total of "1200" marks the last page.
				if(lbCurrentCount.getText().endsWith("-" + lbTotalCount.getText()))
					return;
				loadNextPage();
				bar.setValue(0);
			}
		});
	}
	
	private void initPage() {
		// The range and total labels describe the detail table only, so they are shown only while
		// detail mode is selected.
		lbCurrentCount.visibleProperty().bind(detailRadio.selectedProperty());
		lbTotalCount.visibleProperty().bind(detailRadio.selectedProperty());
		lbCountSeparator.visibleProperty().bind(detailRadio.selectedProperty());
	}

	/**
	 * Removes the two listeners added in listener(); getModel() must return the same model it
	 * returned when they were added.
	 */
	@PreDestroy public void close(){
		getModel().changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
	}
	/**
	 * Example with 1200 filtered deals: begin 0 moves to 500, 500 moves to 1000, and at 1000 the
	 * sum 1500 is past the end, so nothing happens. When the whole list fits in the page window
	 * there is nothing to page.
	 */
	private void loadNextPage() {
		if(mxList.getList().size() == mxList.getPageList().size())
			return;
		if(mxList.getBeginIndex()+PAGE_SIZE >= mxList.getList().size())
			return;
		if(mxList.getBeginIndex()+PAGE_SIZE < mxList.getList().size()){
			mxList.setBeginIndex(mxList.getBeginIndex()+PAGE_SIZE);
			
		}
		// Reruns the full refresh so the window is rebuilt from the new begin index; dragFlag then
		// blocks further drag paging until the mouse is released.
		lstnModel.invalidated(null);
		dragFlag = true;
	}

	private void loadPrevPage() {
		if(mxList.getList().size() == mxList.getPageList().size())
			return;
		if(mxList.getBeginIndex() == 0)
			return;
		// Clamps to zero, so a begin index below one page still goes back to the first row.
		if(mxList.getBeginIndex()-PAGE_SIZE < 0){
			mxList.setBeginIndex(0);
		}else{
			mxList.setBeginIndex(mxList.getBeginIndex()-PAGE_SIZE);
		}
		lstnModel.invalidated(null);
		dragFlag = true;
	}

	protected void setRadio() {
		// One group keeps exactly one button selected, and the visibility bindings then show
		// exactly one of the two tables.
		detailRadio.setToggleGroup(group);
		countRadio.setToggleGroup(group);
		detailRadio.setSelected(true);
		tableDeal.visibleProperty().bind(detailRadio.selectedProperty());
		tableDealCount.visibleProperty().bind(countRadio.selectedProperty());	
	}

	/**
	 * Summary rows merge deals whose account id, security id and raw side value give the same
	 * concatenated string.
	 */
	protected String getKey(CcsDeal deal) {
		return deal.getExtAccntId() + deal.getSecId() + deal.getSide().getRaw();
	}

	protected void listener() {
		getModel().changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);
	}

	@Focus public void onFocus() {
		tableDeal.refresh();
	}

	@FXML public void copy() {
		// Passes the whole filtered list held by mxList, not only the visible page, together with
		// the table.
		TableUtils.copyContentWithHead(tableDeal, mxList.getList());
	}
	@FXML public void exportExcel() {
		// The list is copied while its lock is held, so the export run through exe works on a
		// fixed snapshot. The error alert goes through Platform.runLater to reach the FX thread.
		List<CcsDeal> listDeal = new ArrayList<>();
		synchronized (mxList.getList()) {
			listDeal.addAll(mxList.getList());
		}
		exe.execute(() -> {
			try {
				ExcelUtils.writeExcel(tableDeal, listDeal, "成交明细");
			} catch (Exception e) {
				logger.error("导出EXCEL异常", e);
				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			}
		});
	}
	@FXML public void refresh(){
    	// Returns to the first page before a new query, so a shorter result cannot leave the begin
    	// index past its end.
    	mxList.setBeginIndex(0);
		getModel().query();
	}
	
	@FXML public void copyCount() {
		TableUtils.copyContentWithHead(tableDealCount);
	}
	
	@FXML public void exportExcelCount() {
		try {
			// Unlike exportExcel, this runs on the calling thread and uses the summary table's
			// rows.
			ExcelUtils.writeExcel(tableDealCount, "成交汇总");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}
	
	/**
	 * Hook used by pd: returning false hides a deal whatever the search text is.
	 */
	public boolean premise(CcsDeal deal) {
		return true;
	}
	
	/**
	 * Hook used by pd: returning true keeps a deal whose security id, name and order id do not
	 * contain the search text.
	 */
	public boolean extend(CcsDeal deal) {
		return false;
	}
	
	public void onVisit() {
		// Runs the refresh through exe. refreshModel returns early while the part is hidden, so
		// this brings both tables up to date when the part is shown again.
		exe.execute(() -> lstnModel.invalidated(null));
	}
	
	public void refreshModel() {
		// A hidden part skips the work; onVisit catches up later.
		if (!this.isVisible()) 
			return;
		List<CcsDeal> newList = new ArrayList<>();
		synchronized (model.getList()) {
			newList.addAll(getModel().getList());
		}
		// mxList keeps only deals that pass pd. The summary list is built from all copied deals
		// and is filtered with pd afterwards, on the FX thread.
		mxList.update(newList,pd);
		sort();
		updateTable();
		List<CcsDeal> newCountList = createCountList(newList);
		System.out.println(newCountList.size());
		Platform.runLater(() -> {
			mxCountList.update(newCountList, pd);
			
			tableDealCount.sort();
			tableDealCount.refresh();
		});
	}
	
	/**
	 * 设置排序
	 */
    public void sort() {
    	// Deals are first put in newest-first order by execution time, so rows that tie on every
    	// selected column stay newest first.
    	try {
    		//最后成交时间进行一次排序
    		mxList.getList().sort((o1, o2) -> o2.getExecTime().compareTo(o1.getExecTime()));
    		//然后对点击的排序标题进行排序
			ObservableList<TableColumn<ObCcsDeal,?>> sortOrder = tableDeal.getSortOrder();
			for (int i = sortOrder.size() - 1; i >= 0; i--) {
				TableColumn<ObCcsDeal,?> column = sortOrder.get(i);
				// Each column in the sort order re-sorts the whole list, from last to first, and
				// List.sort is stable. The first column therefore ends up as the main key, and
				// later columns only break its ties.
				mxList.getList().sort((o1, o2) -> {
					try {
						// The column id must name a CcsDeal getter once its first letter is
						// raised; for example "lastPx" gives getLastPx. A failing lookup or call
						// prints the trace and counts the pair as equal.
						Method method = CcsDeal.class.getMethod("get" + capitalize(column.getId()));
						Object s1 =  method.invoke(o1);
						Object s2 =  method.invoke(o2);
						// Both sides are tested for Number, so a null on one side still gets the
						// numeric comparison; otherwise the first value's type decides.
						if(s1 instanceof Number || s2 instanceof Number){
							return QueryUtils.compareNumber(column, s1, s2);
						}else if(s1 instanceof MxNode){
							return QueryUtils.compareMxNode(column, s1, s2);
						}else{
							return QueryUtils.compareString(column, s1, s2);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					return 0;
				});
			}
		} catch (Exception e) {
			logger.error("ccsDealPagePart sort error:",e);
		}
	}
    
    /**
     * Subtracting 32 maps an ASCII lowercase letter to uppercase, e.g. 'l' (108) becomes 'L' (76).
     * The name must therefore begin with a lowercase ASCII letter, and an empty name throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String capitalize(String name) {
    	char[] cs=name.toCharArray();
    	cs[0]-=32;
    	return String.valueOf(cs);
    }
	
	public void updateTable() {
		// Runs on the FX thread because it changes the page list bound to tableDeal and the
		// labels. The labels may be absent from the FXML, hence the null check.
		Platform.runLater(() -> {
			mxList.updatePageList();
			if(lbCurrentCount == null || lbTotalCount == null){
				return;
			}
			// Example: begin index 500 with 1200 deals shows "501-1000", begin 1000 shows
			// "1001-1200", and an empty list shows "0-0".
			lbCurrentCount.setText(((mxList.getBeginIndex() == 0 && mxList.getList().size() == 0) ? "0" :String.valueOf((mxList.getBeginIndex()+1)))
					+ "-"+((mxList.getBeginIndex()+PAGE_SIZE > mxList.getList().size()) ? String.valueOf(mxList.getList().size()) : String.valueOf(mxList.getBeginIndex() + PAGE_SIZE)));
			lbTotalCount.setText(String.valueOf(mxList.getList().size()));
		});
	}
	
	/**
	 * Builds new summary rows and leaves the input deals unchanged; the LinkedList keeps the rows
	 * in the order each key was first seen.
	 */
	protected List<CcsDeal> createCountList(List<CcsDeal> newList) {
		Map<String, CcsDeal> map = new HashMap<>();
		List<CcsDeal> list = new LinkedList<>();
		for (int i = 0 ; i < newList.size() ; i++) {
			CcsDeal deal = newList.get(i);
			String key = getKey(deal);
			
			if(map.get(key) == null){
				// The first deal for a key is copied into a fresh CCS deal from the factory, and
				// price times quantity starts the weighted sum. Its order id is set empty, so a
				// non-empty search cannot match a summary row by order id.
				CcsDeal newDeal = CcsDeal.class.cast(fDeal.create("CCS"));
				newDeal.update(deal);
				newDeal.setOrderId("");
				newDeal.setLastAmountSum(newDeal.getLastPx() * newDeal.getLastQty());
				newDeal.setInvestorName(deal.getInvestorName());
				list.add(newDeal);
				map.put(key, newDeal);
			}else{
				CcsDeal oldDeal = map.get(key);
				
				double qty = deal.getLastQty();
				double price = deal.getLastPx();
				double amount = deal.getLastAmount();
				
				double oldQty = oldDeal.getLastQty();
				double oldAmount = oldDeal.getLastAmount();
				
				// Later deals add to quantity, amount, count and the price-times-quantity sum. The
				// investor name is overwritten, so the last deal's name is kept.
				oldDeal.setLastQty((oldQty + qty));
				oldDeal.setLastAmount(oldAmount + amount);
				oldDeal.setDealCount(oldDeal.getDealCount() + 1);
				oldDeal.setInvestorName(deal.getInvestorName());
				oldDeal.setLastAmountSum(oldDeal.getLastAmountSum() + price * qty);
			}
		}
		for(CcsDeal deal : list){
			if(deal.getLastQty() != 0){
				// The average price is the weighted sum over total quantity, rounded to four
				// decimals. Example: 100 at 99.5 and 300 at 100.1 give 39980 / 400 = 99.95. A zero
				// total quantity gives 0 instead of a division.
				deal.setLastPx(Math.round((deal.getLastAmountSum()/deal.getLastQty()) * 10000d) / 10000d);
			}else{
				deal.setLastPx(0);
			}
		}
		return list;
	}
	
	protected void createTable() {
		// A single click sends the selected deal's security code, type and market on
		// TRADE_PANEL_SET_ZY_CODE; this handler runs alongside the click filter added in
		// initialize.
		tableDeal.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			if(event.getClickCount() == 1){
				ObCcsDeal dl = tableDeal.getSelectionModel().getSelectedItem();
				if(dl != null){
					String code = dl.getSecId();
					MEvent eCall = new MEvent();
					eCall.put(MxDict.SEC_CODE, code);
					eCall.put(MxDict.SEC_TYPE,dl.getInstrument().getSecType());
					eCall.put(MxDict.T_MARKET, dl.getInstrument().getMarket().getRaw());
					es.sendEvent(MxDict.TRADE_PANEL_SET_ZY_CODE, eCall);
				}
			}
		});
		// Cells bind to the deal's own properties, so the shown values follow changes to the deal
		// without rebuilding the rows.
		secId.setCellValueFactory(data -> data.getValue().secIdProperty());
		secName.setCellValueFactory(data -> data.getValue().secNameProperty());
		side.setCellValueFactory(data -> data.getValue().sideProperty());
		side.setCellFactory(column -> new SideCell());
		lastQty.setCellFactory(column -> new NumberTableCell());
		lastQty.setCellValueFactory(data -> data.getValue().lastQtyProperty());
		unit.setCellValueFactory(data -> data.getValue().unitProperty());
		lastPx.setCellValueFactory(data -> data.getValue().lastPxProperty());
		lastPx.setCellFactory(column -> new ObPriceCell());
		execTime.setCellValueFactory(data -> data.getValue().execTimeProperty());
		market.setCellValueFactory(data -> data.getValue().marketProperty());
		orderId.setCellValueFactory(data -> data.getValue().orderIdProperty());
		baseId.setCellValueFactory(data -> data.getValue().baseIdProperty());
		execId.setCellValueFactory(data -> data.getValue().execIdProperty());
		investorId.setCellValueFactory(data -> data.getValue().investorIdProperty());
		inverstorSecId.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
		lastAmount.setCellValueFactory(data -> data.getValue().lastAmountProperty());
		lastAmount.setCellFactory(column -> new ObPriceCell());
		reference.setCellValueFactory(data -> data.getValue().referenceProperty());
		investorName.setCellValueFactory(data -> data.getValue().investorNameProperty());
		investorName.setCellFactory(data -> new CcsDealPagePartInvestorNameCell(this));
		// The counter-name column is optional in the FXML.
		if(counterName != null)
			counterName.setCellValueFactory(data -> data.getValue().counterNameProperty());
		
		// The table is given only the page window from mxList, never the full filtered list, and
		// an empty label replaces the default placeholder.
		tableDeal.setPlaceholder(new Label());
		//取出分页后的列表，设置pageList
		tableDeal.setItems(mxList.getPageList());
		
		// Newest execution time first is the default sort, and sort() applies the same order
		// before any column keys.
		execTime.setSortType(TableColumn.SortType.DESCENDING);
		tableDeal.getSortOrder().add(execTime);
		
		TableUtils.orgnizeClmWidth(tableDeal);
	}
	
	protected void createCountTable() {
		tableDealCount.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			if(event.getClickCount() == 1){
				CcsDeal dl = tableDealCount.getSelectionModel().getSelectedItem();
				if(dl != null){
					String code = dl.getSecId();
					MEvent eCall = new MEvent();
					eCall.put(MxDict.SEC_CODE, code);
					eCall.put(MxDict.SEC_TYPE,dl.getInstrument().getSecType());
					eCall.put(MxDict.T_MARKET, dl.getInstrument().getMarket().getRaw());
					es.sendEvent(MxDict.TRADE_PANEL_SET_ZY_CODE, eCall);
				}
			}
		});
		// Each cell gets a new property built from the getter's current value, so it does not
		// follow later changes to the deal. refreshModel instead replaces the rows and calls
		// refresh.
		colCountSecId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getSecId()));
		colCountSecName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getSecName()));
		colCountDir.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getSide()));
		colCountDir.setCellFactory(cell -> new cms.tmx.query.utils.SideCell<>());
		
		colCountVol.setCellFactory(column -> new NumberTableCell());
		colCountVol.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getLastQty()));
		colCountUnit.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUnit()));
		colCountPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getLastPx()));
		// Average prices use a fixed four decimals, matching the rounding in createCountList.
		colCountPrice.setCellFactory(column -> new AvgPriceCell());
		colCountMkt.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getMarket()));
		colCountAmount.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getLastAmount()));
		colCountAmount.setCellFactory(column -> new DoubleTableCell());
		colCount.setCellValueFactory(data -> new SimpleLongProperty(data.getValue().getDealCount()));
		colCountAcc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorId()));
		colCountAccName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorName()));
		colCountAccName.setCellFactory(data -> new CcsDealPagePartCountInvestorNameCell(this));
		
		tableDealCount.setPlaceholder(new Label());
		tableDealCount.setItems(mxCountList.getList());
		
		TableUtils.orgnizeClmWidth(tableDealCount);
	}
	
	@Override
	protected URL getFXMLLocation() {
		// Without a configured location, this falls back to the FXML named after the direct
		// superclass, resolved relative to load's class. A direct subclass of this part therefore
		// loads CcsDealPagePart.fxml.
		URL url = super.getFXMLLocation();
		if(url == null)
			url = load.getClass().getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
		return url;
	}

	protected DealQueryModel<CcsDeal> getModel() {
		return model;
	}
	
	/*-----------------Lambda------------*/
	
	/**
	 * 数据过滤谓词。
	 */
	protected Predicate<CcsDeal> pd = orderIn -> {
		// Empty or blank search text matches any deal that passes premise, since every string
		// contains the empty string.
		String text = searchText.getText().trim();
		if (!premise(orderIn)) 
			return false;
		if (orderIn.getSecId().contains(text))
			return true;
		if (orderIn.getSecName().contains(text))
			return true;
		if (orderIn.getOrderId().contains(text))
			return true;
		if (extend(orderIn))
			return true;
		return false;
	};
	
	/**
	 * 模型数据监听器。
	 */
	protected InvalidationListener lstnModel = ob -> {
		// Every refresh path goes through this listener: model changes, header sorts, page moves
		// and onVisit.
		refreshModel();
	};
	
	/**
	 * 搜索框文字监听器。
	 */
	protected InvalidationListener lstnSearch = ob -> {		
		// Filters mxList from the model list under that list's lock, then builds and filters the
		// summary list from a copy. The current begin index is kept.
		List<CcsDeal> newList = new ArrayList<>();
		synchronized (getModel().getList()) {
			mxList.filter(getModel().getList(),pd);
			newList.addAll(getModel().getList());
		}
		List<CcsDeal> newCountList = createCountList(newList);
		mxCountList.filter(newCountList, pd);
		sort();
		updateTable();
	};
	
	@Inject
	private LoadPartModel load;
	private class PriceCell extends DoubleTableCell<CcsDeal>{

		/**
		 * Starts at three decimals and takes the reference item's scale when one is found for the
		 * row's security type, market and id.
		 */
		int scale = 3;
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if(!empty){
				if(getTableRow() == null || getTableRow().getItem() == null)
					return;
				CcsDeal deal = CcsDeal.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(deal.getInstrument().getSecType(),deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getSecId());
				if(refItem != null)
					scale = refItem.getScale();
				this.setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		};
	}
	
	/**
	 * Used for last price and last amount in the detail table, with the same scale rule as
	 * PriceCell.
	 */
	protected class ObPriceCell extends DoubleTableCell<ObCcsDeal>{

		int scale = 3;
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if(!empty){
				if(getTableRow() == null || getTableRow().getItem() == null)
					return;
				ObCcsDeal deal = ObCcsDeal.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(deal.getInstrument().getSecType(),deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getSecId());
				if(refItem != null)
					scale = refItem.getScale();
				this.setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		};
	}
	
	private class AvgPriceCell extends DoubleTableCell<CcsDeal>{

		int scale = 4;
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if(!empty){
				if(getTableRow() == null || getTableRow().getItem() == null)
					return;
				this.setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		};
	}

	/**
	 * Each cell owns one label, styled with the priceTag class and reused on every update.
	 */
	private class SideCell extends TableCell<ObCcsDeal, String>{
		
			private Label label;
	
			private SideCell() {
				super();
				label = new Label();
				label.getStyleClass().add("priceTag");
			}
			
			@Override
			public void updateItem(String value, boolean empty) {
				// An empty row clears the graphic; a cell with no row item returns without
				// changing it.
				if(empty){
					this.setGraphic(null);
					return;
				}
				
				if(getTableRow() == null || getTableRow().getItem() == null)
					return;
				
				ObCcsDeal deal = ObCcsDeal.class.cast(getTableRow().getItem());
				int side = StringUtils.parseInt(deal.getSideRaw());
				label.setText(value);
				// The raw side value, parsed to an int, picks the rise style for the listed codes
				// and the fall style for all others. The label text is the side column's string.
				switch (side) {
				case 49:
				case 71:
				case 80:
				case 83:
				case 201:
					CssUtils.makeRise(label);
					break;

				default:
					CssUtils.makeFall(label);
					break;
				}
				this.setGraphic(label);
			};
		}
}
