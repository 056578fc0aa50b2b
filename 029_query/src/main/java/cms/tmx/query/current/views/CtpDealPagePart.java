/*
 * Shows futures deals from CtpDealModel in two views that share one radio toggle: a detail table
 * paged in windows of PAGE_SIZE rows, and a summary table that merges deals with the same account,
 * security, side, open/close flag and hedge flag. Model changes reach lstnModel, which runs
 * refreshList: it copies the model list under its lock, filters it through the predicate pd, sorts
 * it and updates the page labels. Search text and account choices go through lstnSearch instead.
 * Dragging the scroll bar or turning the wheel moves the page window's begin index and repeats the
 * refresh. Listeners are attached in initialize and removed in close.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.DealFactory;
import cms.tmx.entity.trade.CtpDeal;
import cms.tmx.entity.trade.ObCtpDeal;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPageList;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.CtpDealModel;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.lang.reflect.Method;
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
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.ui.di.Focus;

/**
 * The Class CtpDealPagePart.
 */
public class CtpDealPagePart extends MxPart {

	/** The table ctp deal. */
	@FXML
	protected TableView<ObCtpDeal> tableCtpDeal;

	/** The sec id. */
	@FXML
	private TableColumn<ObCtpDeal, String> secId;

	/** The sec name. */
	@FXML
	private TableColumn<ObCtpDeal, String> secName;

	/** The ex market. */
	@FXML
	private TableColumn<ObCtpDeal, MxNode> exMarket;

	/** The side. */
	@FXML
	private TableColumn<ObCtpDeal, String> side;

	/** The ex oc flag. */
	@FXML
	private TableColumn<ObCtpDeal, MxNode> exOcFlag;

	/** The ex sh flag. */
	@FXML
	private TableColumn<ObCtpDeal, MxNode> exShFlag;

	/** The last qty. */
	@FXML
	private TableColumn<ObCtpDeal, Number> lastQty;

	/** The last px. */
	@FXML
	private TableColumn<ObCtpDeal, Number> lastPx;

	/** The exec fee. */
	@FXML
	private TableColumn<ObCtpDeal, Number> execFee;

	/** The ord date time. */
	@FXML
	private TableColumn<ObCtpDeal, String> ordDateTime;

	/** The deal type. */
	@FXML
	private TableColumn<ObCtpDeal, MxNode> dealType;

	/** The exec date time. */
	@FXML
	private TableColumn<ObCtpDeal, String> execDateTime;

	/** The order id. */
	@FXML
	private TableColumn<ObCtpDeal, String> orderId;

	/** The investor id. */
	@FXML
	private TableColumn<ObCtpDeal, String> investorId;

	/** The inverstor sec id. */
	@FXML
	private TableColumn<ObCtpDeal, String> inverstorSecId;

	/** The exec id. */
	@FXML
	private TableColumn<ObCtpDeal, String> execId;

	/** The table ctp deal sum. */
	@FXML
	protected TableView<CtpDeal> tableCtpDealSum;

	/** The col sec id sum. */
	@FXML
	private TableColumn<CtpDeal, String> colSecIdSum;

	/** The col sec name sum. */
	@FXML
	private TableColumn<CtpDeal, String> colSecNameSum;

	/** The col market sum. */
	@FXML
	private TableColumn<CtpDeal, MxNode> colMarketSum;

	/** The col dir sum. */
	@FXML
	private TableColumn<CtpDeal, MxNode> colDirSum;

	/** The col OC sum. */
	@FXML
	protected TableColumn<CtpDeal, MxNode> colOCSum;

	/** The col shsum. */
	@FXML
	private TableColumn<CtpDeal, MxNode> colSHSum;

	/** The col vol sum. */
	@FXML
	private TableColumn<CtpDeal, Number> colVolSum;

	/** The col price sum. */
	@FXML
	private TableColumn<CtpDeal, Number> colPriceSum;

	/** The col count. */
	@FXML
	private TableColumn<CtpDeal, Number> colCount;

	/** The col acc sum. */
	@FXML
	private TableColumn<CtpDeal, String> colAccSum;

	/** The search text. */
	@FXML
	protected TextField searchText;

	/** The detail radio. */
	@FXML
	protected RadioButton detailRadio;

	/** The sum radio. */
	@FXML
	protected RadioButton sumRadio;

	/** The group. */
	protected ToggleGroup group = new ToggleGroup();

	/** The model. */
	@Inject
	protected CtpDealModel model;

	/** The ref mng. */
	@Inject
	protected IRefDataMng refMng;

	/**
	 * Factory of deal.
	 */
	@Inject
	private DealFactory fDeal;

	/** The page size. */
	private static final Integer PAGE_SIZE = 500;

	/** The mx list. */
	protected MxPageList<CtpDeal, ObCtpDeal> mxList = new MxPageList<>(
			PAGE_SIZE, ObCtpDeal.class);

	/** The mx sum list. */
	protected MxList<CtpDeal> mxSumList = new MxList<>();

	/** The Constant logger. */
	protected static final Logger logger = LogManager
			.getLogger(CtpDealPagePart.class);

	/** The lb current count. */
	@FXML
	private Label lbCurrentCount;

	/** The lb total count. */
	@FXML
	private Label lbTotalCount;

	/** The lb count separator. */
	@FXML
	private Label lbCountSeparator;

	/** The drag flag. */
	private boolean dragFlag = false;

	/** The last drag time. */
	private long lastDragTime = 0;

	/** The bar. */
	private ScrollBar bar;

	/** The last position. */
	private double lastPosition = 0;

	/** The alert. */
	@Inject
	protected MxAlert alert;

	/** The cmb accnt. */
	@FXML
	private ComboBox<String> cmbAccnt;
	
	/** The all. */
	private static final String ALL = "全部";

	/**
	 * On focus.
	 */
	@Focus
	public void onFocus() {
		// Makes every visible cell run updateItem again when the part gains focus, so styles and
		// formats derived from row data are redrawn.
		tableCtpDeal.refresh();
	}

	/** The default sort policy. */
	public Callback<TableView<ObCtpDeal>, Boolean> DEFAULT_SORT_POLICY = new SortPolicy<ObCtpDeal>() {
		public void afterSort() {
			// The table holds only the current page, so after a header sort the whole backing list
			// goes back through refreshList and is sorted there.
			CtpDealPagePart.this.lstnModel.invalidated(null);
		};
	};

	/**
	 * Initializes the table.
	 */
	@FXML
	public void initialize() {
		// The order matters. setRadio attaches sumListener and selects the detail view, and
		// listener() attaches lstnModel before refresh() queries the model, so a change raised by
		// that query can reach lstnModel.
		tableCtpDeal.setSortPolicy(DEFAULT_SORT_POLICY);
		setRadio();
		createTable();
		createSumTable();
		listener();
		refresh();
		initPage();
		// 点击自动输入期货交易监听事件
		tableCtpDeal.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			ObCtpDeal deal = tableCtpDeal.getSelectionModel().getSelectedItem();
			// A click on empty rows or headers leaves nothing selected, so nothing is posted.
			if (deal == null) {
				return;
			}
			// Only when the grandparent of p has this id, with dashes read as dots, is the clicked
			// security code posted under key "code" for other parts to pick up.
			if (p.getParent().getParent().getId().replaceAll("-", ".").equals("cms.tmx.future.part.deal")) {
				MEvent e = new MEvent();
				e.put("code", deal.getSecId());
				es.postEvent(MxTopic.INPUT_CTP_FUTURE_TRADE, e);
			}
		});
		// 拖拽事件监听
		tableCtpDeal.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
			// Only drags whose target's string form names the scroll bar skin are handled, so
			// drags over rows are ignored.
			if (event.getTarget().toString().contains("ScrollBarSkin")) {
				if (dragFlag) {
					// dragFlag is set after a page load, and until the mouse is released the event
					// is kept from the scroll bar; the checks below still run.
					event.consume();
				}
				if (bar == null) {
					// The vertical bar belongs to the table skin, so it is looked up on first use
					// instead of during initialize.
					bar = (ScrollBar) tableCtpDeal
							.lookup(".scroll-bar:vertical");
				}
				if (bar.getValue() == lastPosition) {
					return;
				}
				long current = System.currentTimeMillis();
				// Throttles page decisions to one per 100 ms while dragging.
				if (System.currentTimeMillis() - lastDragTime < 100) {
					return;
				}
				lastDragTime = current;
				// Moving up into the top tenth loads the previous page, and moving down into the
				// bottom tenth loads the next. With max 1.0 that is a value at or below 0.1, or at
				// or above 0.9.
				if (bar.getValue() < lastPosition) {
					if (bar.getValue() <= bar.getMax() * 0.1) {
						this.loadPrevPage();
					}
				} else {
					if (bar.getValue() >= bar.getMax() * 0.9) {
						this.loadNextPage();
					}
				}
				// Stored for the direction and no-movement checks of the next drag event.
				lastPosition = bar.getValue();
			}
		});
		tableCtpDeal.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
			// Ends the drag gesture, so later drags reach the scroll bar again.
			dragFlag = false;
		});
		// 滚轮事件监听
		tableCtpDeal.setOnScroll(event -> {
			long now = System.currentTimeMillis();
			// Wheel paging is throttled to one page change per second, using lastLoadTime.
			if (now - lastLoadTime < 1000) {
				return;
			}
			lastLoadTime = now;
			if (bar == null) {
				bar = (ScrollBar) tableCtpDeal.lookup(".scroll-bar:vertical");
			}
			if (event.getDeltaY() > 0) {
				// A label starting with "1-" means the first row is already shown. After moving
				// back, the bar is set to 1 so the view continues from the end of the earlier
				// page.
				if (lbCurrentCount.getText().startsWith("1-")) {
					return;
				}
				this.loadPrevPage();
				bar.setValue(1);
			} else {
				// A label such as "1001-1234" next to a total of "1234" means the last page is
				// shown. After moving forward, the bar goes to 0 to start at the new page's top.
				if (lbCurrentCount.getText().endsWith("-" + lbTotalCount.getText())) {
					return;
				}
				this.loadNextPage();
				bar.setValue(0);
			}
		});
		
		// 初始化combobox
		initCmbAccnt();
	}

	/**
	 * Inits the cmb accnt.
	 */
	private void initCmbAccnt() {
		// 账号选择
		ObservableList<String> listAccnt = FxUtils.newArrayList();
		// Entries after ALL have the form investId__accountName; checkAccnt splits on "__" and
		// uses only the first part.
		listAccnt.add(ALL);
		model.getFundsList().forEach(fund -> {
			listAccnt.add(fund.getInvestId() + "__" + fund.getAccountName());
		});
		cmbAccnt.setItems(listAccnt);
		// Selecting ALL before the listener is attached keeps the initial selection from starting
		// a search.
		cmbAccnt.getSelectionModel().select(ALL);
		cmbAccnt.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener<? super String>) (observable, oldValue, newValue) -> {
					lstnSearch.invalidated(null);
				});
	}

	/**
	 * Inits the page.
	 */
	private void initPage() {
		// Row ranges only make sense for the paged detail table, so these labels hide in summary
		// mode.
		lbCurrentCount.visibleProperty().bind(detailRadio.selectedProperty());
		lbTotalCount.visibleProperty().bind(detailRadio.selectedProperty());
		lbCountSeparator.visibleProperty().bind(detailRadio.selectedProperty());
	}

	/**
	 * Loads the next page.
	 */
	private void loadNextPage() {
		// If the page already holds the whole list, there is no other page.
		if (mxList.getList().size() == mxList.getPageList().size()) {
			return;
		}
		// Stops when no row exists past the next window. With 1200 rows, begin 500 moves to 1000,
		// but at begin 1000, 1500 >= 1200 returns.
		if (mxList.getBeginIndex() + PAGE_SIZE.intValue() >= mxList.getList()
				.size()) {
			return;
		}
		if (mxList.getBeginIndex() + PAGE_SIZE.intValue() < mxList.getList()
				.size()) {
			mxList.setBeginIndex(mxList.getBeginIndex() + PAGE_SIZE.intValue());
		}
		// Rebuilds the page through refreshList. dragFlag makes the rest of the current drag stay
		// away from the scroll bar.
		lstnModel.invalidated(null);
		dragFlag = true;
	}

	/**
	 * Loads the prev page.
	 */
	private void loadPrevPage() {
		if (mxList.getList().size() == mxList.getPageList().size()) {
			return;
		}
		if (mxList.getBeginIndex() == 0) {
			return;
		}
		// Clamps at the start: begin 300 goes to 0 and begin 1000 goes to 500.
		if (mxList.getBeginIndex() - PAGE_SIZE.intValue() < 0) {
			mxList.setBeginIndex(0);
		} else {
			mxList.setBeginIndex(mxList.getBeginIndex() - PAGE_SIZE.intValue());
		}
		lstnModel.invalidated(null);
		dragFlag = true;
	}

	/**
	 * Sets the radio.
	 */
	protected void setRadio() {
		// Sharing one group makes the two radios exclusive, and the bindings below show exactly
		// the table whose radio is selected.
		detailRadio.setToggleGroup(group);
		sumRadio.setToggleGroup(group);
		detailRadio.setSelected(true);
		tableCtpDeal.visibleProperty().bind(detailRadio.selectedProperty());
		tableCtpDealSum.visibleProperty().bind(sumRadio.selectedProperty());
		// When the summary is selected, sumListener rebuilds it, because refreshList skips summary
		// work while it is hidden.
		sumRadio.selectedProperty().addListener(sumListener);
	}

	/**
	 * Gets the key.
	 * 
	 * @param deal
	 *            the deal
	 * @return the key
	 */
	protected String getKey(CtpDeal deal) {
		// Deals equal in extAccntId, secId and the raw side, open/close and hedge values share a
		// key and so share one summary row.
		String key = deal.getExtAccntId() + deal.getSecId()
				+ deal.getSide().getRaw() + deal.getOcFlag().getRaw()
				+ deal.getShFlag().getRaw();
		return key;
	}

	/**
	 * Listener.
	 */
	private void listener() {
		// Paired with close, which removes the same listener instances.
		model.changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);
	}

	/**
	 * Close.
	 */
	@PreDestroy
	private void close() {
		// Run before disposal so the model and controls stop calling into this part.
		model.changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
		sumRadio.selectedProperty().removeListener(sumListener);
	}

	/**
	 * Refresh.
	 */
	@FXML
	protected void refresh() {
		// Starts again from the first page before asking the model to query again.
		mxList.setBeginIndex(0);
		model.query();
	}

	/**
	 * Copy.
	 */
	@FXML
	private void copy() {
		// Copies the whole list behind the pager, not only the visible page, with column headers.
		TableUtils.copyContentWithHead(tableCtpDeal, mxList.getList());
	}

	/**
	 * Export excel.
	 */
	@FXML
	public void exportExcel() {
		List<CtpDeal> listDeal = new ArrayList<>();
		// Snapshots under the list's lock, then writes the file on the executor exe. Errors are
		// shown through runLater because the alert is a UI call.
		synchronized (mxList.getList()) {
			System.out.println("ctpDeal   |  " + Thread.currentThread().getName()); 
			listDeal.addAll(mxList.getList());
		}
		exe.execute(() -> {
			try {
				ExcelUtils.writeExcel(tableCtpDeal, listDeal, "成交明细");
			} catch (Exception e) {
				logger.error("导出EXCEL异常", e);
				Platform.runLater(() -> {
					alert.alert(Alert.AlertType.ERROR, e.getMessage());
				});
			}

		});
	}

	/**
	 * Copy sum.
	 */
	@FXML
	private void copySum() {
		TableUtils.copyContentWithHead(tableCtpDealSum);
	}

	/**
	 * Export excel sum.
	 */
	@FXML
	public void exportExcelSum() {
		try {
			// Runs on the calling thread and reads the summary table as it is displayed.
			ExcelUtils.writeExcel(tableCtpDealSum, "成交汇总");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * Premise.
	 * 
	 * @param order
	 *            the order
	 * @return true, if successful
	 */
	protected boolean premise(CtpDeal order) {
		// Returns true here, so name matching in pd applies to every deal unless a subclass
		// narrows it.
		return true;
	}

	/**
	 * Check accnt.
	 *
	 * @param deal the deal
	 * @return true, if successful
	 */
	private boolean checkAccnt(CtpDeal deal) {
		// With no selection or ALL, every deal passes. Otherwise "A1__Main" keeps deals whose
		// extAccntId contains "A1".
		String accntNow = cmbAccnt.getSelectionModel().getSelectedItem();
		if (accntNow == null) {
			return true;
		} else {
			String [] split = accntNow.split("__");
			if (!ALL.equals(accntNow)) {
				if (!deal.getExtAccntId().contains(split[0])) {
					return false;
				}
			}
			return true;
		}
	}

	/** The last load time. */
	long lastLoadTime = 0;

	/**
	 * On visit.
	 */
	public void onVisit() {
		// Rebuilds the view from the model's current list.
		lstnModel.invalidated(null);
	}

	/**
	 * Refresh list.
	 */
	protected void refreshList() {
		List<CtpDeal> newList = new ArrayList<>();
		// Copies under the model list's monitor, so filtering and sorting below work on a private
		// snapshot.
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}
		// The detail list is always updated, but the summary is built only while its view is
		// selected, and the summary list is changed on the FX thread.
		mxList.update(newList, pd);
		sort();
		updateTable();
		if (sumRadio.isSelected()) {
			List<CtpDeal> newSumList = createSumList(newList);
			Platform.runLater(() -> {
				mxSumList.update(newSumList, pd);
				tableCtpDealSum.sort();
				tableCtpDealSum.refresh();
				tableCtpDealSum.layout();
			});
		}
	}

	/**
	 * Sort.
	 */
	private void sort() {
		try {
			ObservableList<TableColumn<ObCtpDeal, ?>> sortOrder = tableCtpDeal
					.getSortOrder();
			// With no sort column, rows are ordered by exec time, newest first.
			if (sortOrder == null || sortOrder.isEmpty()) {
				mxList.getList().sort(
						(o1, o2) -> {
							return o2.getExecTime().compareTo(o1.getExecTime());
						});
			}
			// Each column in the sort order re-sorts the whole list, from last to first. List.sort
			// is stable, so the first column in the sort order ends up as the main key.
			for (int i = sortOrder.size() - 1; i >= 0; i--) {
				TableColumn<ObCtpDeal, ?> column = sortOrder.get(i);
				mxList.getList().sort((o1, o2) -> {
					try {
						// The getter name comes from the column id, so a column "lastPx" is read
						// through getLastPx. Any column whose id has no such getter compares as
						// equal and keeps its current order.
						Method method = CtpDeal.class.getMethod("get"
								+ capitalize(column.getId()));
						Object s1 = method.invoke(o1);
						Object s2 = method.invoke(o2);
						// A Number on either side picks numeric comparison, but MxNode comparison
						// is chosen only from the first value.
						if (s1 instanceof Number || s2 instanceof Number) {
							return QueryUtils.compareNumber(column, s1, s2);
						} else if (s1 instanceof MxNode) {
							return QueryUtils.compareMxNode(column, s1, s2);
						} else {
							return QueryUtils.compareString(column, s1, s2);
						}
					} catch (Exception e) {
						e.printStackTrace();
						return 0;
					}
				});
			}
		} catch (Exception e) {
			logger.error("成交排序出错", e);
		}
	}

	/**
	 * 驼峰命名规则.
	 *
	 * @param name
	 *            the name
	 * @return the string
	 */
	public static String capitalize(String name) {
		// Expects the first character to be a lowercase ASCII letter. Subtracting 32 turns 's'
		// (115) into 'S' (83), so "secId" becomes "SecId".
		char[] cs = name.toCharArray();
		cs[0] -= 32;
		return String.valueOf(cs);

	}

	/** The filter. */
	private Predicate<CtpDeal> pd = deal -> {
		// The account check comes first. After it, a deal passes if the search text appears in its
		// security id, name, order id or source.
		if (!checkAccnt(deal)) {
			return false;
		}
		// The text is upper-cased and trimmed once per deal, and security id, name and source are
		// upper-cased before matching.
		String text = searchText.getText().toUpperCase().trim();
		if (deal.getSecId().toUpperCase().contains(text)) {
			return true;
		}
		if (premise(deal) && deal.getSecName().toUpperCase().contains(text)) {
			return true;
		}
		// The order id is matched as stored, against the upper-cased text.
		if (deal.getOrderId().contains(text)) {
			return true;
		}
		String source = deal.getSource();
		if (source != null && source.trim().toUpperCase().contains(text)) {
			return true;
		}
		return false;
	};

	/**
	 * Filter sum table.
	 */
	protected void filterSumTable() {
	}

	/**
	 * Update table.
	 */
	private void updateTable() {
		// The page list is the table's item list, so it is refilled on the FX thread.
		Platform.runLater(() -> {
			mxList.updatePageList();
			tableCtpDeal.layout();
		});
		if (lbCurrentCount != null && lbTotalCount != null) {
			// Builds the shown range. Begin 500 with 1234 rows gives "501-1000", begin 1000 gives
			// "1001-1234", and an empty list gives "0-0".
			String current = (mxList.getBeginIndex() == 0
					&& mxList.getList().size() == 0 ? "0" : String
					.valueOf(mxList.getBeginIndex() + 1))
					+ "-"
					+ (mxList.getBeginIndex() + PAGE_SIZE.intValue() > mxList
							.getList().size() ? String
							.valueOf(mxList.getList().size()) : String
							.valueOf(mxList.getBeginIndex()
									+ PAGE_SIZE.intValue()));
			Platform.runLater(() -> {
				lbCurrentCount.setText(current);
				// The total is read inside runLater, so it reflects the list when the label is
				// set.
				lbTotalCount.setText(String.valueOf(mxList.getList().size()));
			});
		}
	}

	/**
	 * Creates the sum list.
	 *
	 * @param newList the new list
	 * @return the list
	 */
	protected List<CtpDeal> createSumList(List<CtpDeal> newList) {
		// The map finds a deal's group by key, and the linked list keeps groups in the order they
		// first appear.
		Map<String, CtpDeal> map = new HashMap<>();
		List<CtpDeal> list = new LinkedList<>();
		for (int i = 0; i < newList.size(); i++) {
			CtpDeal deal = newList.get(i);
			String key = getKey(deal);
			if (map.get(key) == null) {
				// A group starts as a new deal from the factory, seeded from its first deal with
				// the order id cleared. Its price-times-quantity total starts from that deal.
				CtpDeal newDeal = CtpDeal.class.cast(fDeal.create("FUTURES"));
				newDeal.update(deal);
				newDeal.setOrderId("");
				newDeal.setLastAmountSum(newDeal.getLastPx() * newDeal.getLastQty());
				list.add(newDeal);
				map.put(key, newDeal);
			} else {
				CtpDeal oldDeal = map.get(key);
				double qty = deal.getLastQty();
				double price = deal.getLastPx();
				double amount = deal.getLastAmount();
				double oldQty = oldDeal.getLastQty();
				double oldAmount = oldDeal.getLastAmount();
				// Each further deal adds its quantity, amount and price times quantity, and adds
				// one to the count.
				oldDeal.setLastQty(oldQty + qty);
				oldDeal.setLastAmount(oldAmount + amount);
				oldDeal.setLastAmountSum(oldDeal.getLastAmountSum() + price * qty);
				oldDeal.setDealCount(oldDeal.getDealCount() + 1);
			}

		}
		
		for (CtpDeal deal : list) {
			// Zero total quantity gives price 0, which avoids dividing by zero.
			if (deal.getLastQty() == 0d) {
				deal.setLastPx(0d);
			}else{
				// Average price is the price-weighted total over the quantity, rounded to 5
				// decimals. For 2 at 100 and 3 at 105, 515 / 5 gives 103.0, and 103.123456 would
				// round to 103.12346.
				deal.setLastPx(Math.round(deal.getLastAmountSum() / deal.getLastQty() * 100000) / 100000d);
			}
		}
		return list;
	}

	/** The sum listener. */
	private InvalidationListener sumListener = observable -> {
		// Deselecting the summary does nothing, and selecting it builds sums from a fresh model
		// snapshot.
		if (!sumRadio.isSelected()) {
			return;
		}
		List<CtpDeal> newList = new ArrayList<>();
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}
		List<CtpDeal> newSumList = createSumList(newList);
		Platform.runLater(() -> {
			mxSumList.update(newSumList, pd);
			tableCtpDealSum.sort();
			tableCtpDealSum.refresh();
			tableCtpDealSum.layout();
		});
	};

	/** The lstn model. */
	protected InvalidationListener lstnModel = observable -> {
		// Logs whether the part is visible, then rebuilds from the model.
		logger.info("ctp deal page part visit:" + isVisible());
		refreshList();
	}; 	
	

	/** The scheduler. */
	@Inject
	private MScheduler scheduler;

	/** The lstn search. */
	protected InvalidationListener lstnSearch = observable -> {
		// Work is handed to the injected scheduler. Both lists are built from one snapshot and
		// filtered by pd, so summaries group every deal and then drop groups pd rejects.
		scheduler.schedule(event -> {
			List<CtpDeal> newList = new ArrayList<>();
			synchronized (model.getList()) {
				newList.addAll(model.getList());
			}
			List<CtpDeal> newSumList = createSumList(newList);
			// Filtering, sorting and label updates run together on the FX thread, after the lists
			// are built.
			Platform.runLater(() -> {
				mxList.filter(newList, pd);
				mxSumList.filter(newSumList, pd);
				sort();
				updateTable();
				filterSumTable();
			});
		});
	};

	/**
	 * Creates the table.
	 */
	private void createTable() {
		// Detail cells bind to ObCtpDeal properties, so an edited property shows without
		// rebuilding the list.
		secId.setCellValueFactory(data -> {
			return data.getValue().secIdProperty();
		});
		secName.setCellValueFactory(data -> {
			return data.getValue().secNameProperty();
		});
		exMarket.setCellValueFactory((data) -> {
			return data.getValue().getInstrument().marketProperty();
		});
		side.setCellValueFactory(data -> {
			return data.getValue().sideProperty();
		});
		// 买卖方向
		side.setCellFactory(column -> {
			return new SideCell();
		});
		// 成交量
		lastQty.setCellFactory(column -> {
			return new EditTableCell(0);
		});
		lastQty.setCellValueFactory((data) -> {
			return data.getValue().lastQtyProperty();
		});
		// 开平
		exOcFlag.setCellValueFactory((data) -> {
			return data.getValue().ocFlagProperty();
		});
		// 投保
		exShFlag.setCellValueFactory((data) -> {
			return data.getValue().shFlagProperty();
		});
		// 成交价格
		lastPx.setCellValueFactory(data -> {
			return data.getValue().lastPxProperty();
		});
		lastPx.setCellFactory(column -> {
			return new ObPriceCell();
		});
		// 交易费用
		execFee.setCellValueFactory(data -> {
			return data.getValue().execFeeProperty();
		});
		execFee.setCellFactory(column -> {
			return new FeeCell<>();
		});
		// 回报时间
		execDateTime.setCellValueFactory(data -> {
			return data.getValue().execTimeProperty();
		});
		// 委托时间
		ordDateTime.setCellValueFactory(data -> {
			return data.getValue().ordTimeProperty();
		});
		// 成交类型
		dealType.setCellValueFactory((data) -> {
			return data.getValue().dealTypeProperty();
		});
		dealType.setCellFactory(cell -> {
			return new DealTypeCell();
		});
		// 委托编号
		orderId.setCellValueFactory((data) -> {
			return data.getValue().orderIdProperty();
		});
		// 成交编号
		execId.setCellValueFactory((data) -> {
			return data.getValue().execIdProperty();
		});
		// 投资账号
		investorId.setCellValueFactory((data) -> {
			return data.getValue().investorIdProperty();
		});
		// 投资者系统账号
		inverstorSecId.setCellValueFactory((data) -> {
			return data.getValue().inverstorSecIdProperty();
		});
		// 绑定table值
		tableCtpDeal.setPlaceholder(new Label());
		// The table shows only the pager's current window, not the whole list.
		tableCtpDeal.setItems(mxList.getPageList());
		TableUtils.orgnizeClmWidth(tableCtpDeal);
	}

	/**
	 * Creates the sum table.
	 */
	private void createSumTable() {
		// 证券代码
		colSecIdSum
				.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		// 证券名称
		colSecNameSum
				.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		// 市场
		colMarketSum
				.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
		// 买卖方向
		colDirSum
				.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data
						.getValue().getSide()));
		colDirSum.setCellFactory(
				cell -> new cms.tmx.query.utils.SideCell<CtpDeal>());
		// 成交量
		colVolSum.setCellFactory(column -> {
			return new EditTableCell(0);
		});
		colVolSum.setCellValueFactory(data -> {
			// Summary values are wrapped in new properties read once, so they change only when the
			// cell runs again after a refresh such as the one in refreshList.
			return new SimpleDoubleProperty(data.getValue().getLastQty());
		});
		// 开平
		colOCSum.setCellValueFactory(data -> {
			return new SimpleObjectProperty<MxNode>(data.getValue().getOcFlag());
		});
		// 投保
		colSHSum.setCellValueFactory(data -> {
			return new SimpleObjectProperty<MxNode>(data.getValue().getShFlag());
		});
		// 成交均价
		colPriceSum.setCellValueFactory(data -> {
			return new SimpleDoubleProperty(data.getValue().getLastPx());
		});
		colCount.setCellValueFactory(data -> {
			return new SimpleLongProperty(data.getValue().getDealCount());
		});
		// 账号
		colAccSum.setCellValueFactory(data -> {
			return new SimpleStringProperty(data.getValue().getInvestorId());
		});
		// 绑定table值
		tableCtpDealSum.setPlaceholder(new Label());
		// The summary table has no paging and shows every group that passes the filter.
		tableCtpDealSum.setItems(mxSumList.getList());
		TableUtils.orgnizeClmWidth(tableCtpDealSum);
	}

	/**
	 * The Class PriceCell.
	 */
	private class PriceCell extends DoubleTableCell<CtpDeal> {

		/** The scale. */
		int scale = 5;

		/**
		 * Uses the instrument's reference scale for decimals. The scale is 5 until some reference
		 * item has supplied one.
		 */
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			// super.updateItem handles the empty case, and the row is not read for empty cells.
			if (empty) {
				return;
			}
			// Cells can be updated before they join a row, or while the row has no item, and then
			// the row check fails.
			if ((getTableRow() == null) || (getTableRow().getItem() == null)) {
				return;
			}

			CtpDeal dealItem = CtpDeal.class.cast(getTableRow().getItem());
			// Reference data is looked up by the raw market value and the security id of the row's
			// instrument.
			RefItem refItem = refMng.getItem(dealItem.getInstrument()
					.getMarket().getRaw(), dealItem.getInstrument().getSecId());
			if (refItem != null) {
				scale = refItem.getScale();
			}
			setText(StringUtils.toStr(item.doubleValue(), scale));
		}

	}

	/**
	 * The Class ObPriceCell.
	 */
	private class ObPriceCell extends DoubleTableCell<ObCtpDeal> {

		/** The scale. */
		int scale = 3;

		/**
		 * Same as the price cell above, but for detail rows, with 3 decimals until reference data
		 * supplies a scale.
		 */
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				return;
			}
			if ((getTableRow() == null) || (getTableRow().getItem() == null)) {
				return;
			}

			ObCtpDeal dealItem = ObCtpDeal.class.cast(getTableRow().getItem());
			
			RefItem refItem = refMng.getItem(dealItem.getInstrument()
					.getMarket().getRaw(), dealItem.getInstrument().getSecId());
			if (refItem != null) {
				scale = refItem.getScale();
			}
			setText(StringUtils.toStr(item.doubleValue(), scale));
		}

	}

	/**
	 * The Class SideCell.
	 */
	private class SideCell extends TableCell<ObCtpDeal, String> {

		/** The label. */
		private Label label = new Label();

		/**
		 * Instantiates a new side cell.
		 */
		private SideCell() {
			label.getStyleClass().add("priceTag");
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javafx.scene.control.Cell#updateItem(java.lang.Object,
		 * boolean)
		 */
		public void updateItem(String value, boolean empty) {
			if (empty) {
				// Clears the label, because a reused cell could otherwise keep a previous row's
				// side.
				this.setGraphic(null);
				return;
			}
			if ((getTableRow() == null) || (getTableRow().getItem() == null)) {
				return;
			}
			ObCtpDeal deal = ObCtpDeal.class
					.cast(getTableRow().getItem());
			// The colour comes from the row's raw side code, not from the displayed text.
			int side = StringUtils.parseInt(deal.getSideRaw());
			label.setText(value);

			// The listed raw codes get the rise style, and every other code gets the fall style.
			switch (side) {
			case 201:
			case 49:
			case 83:
			case 80:
			case 71:
				CssUtils.makeRise(label);
				break;
			default:
				CssUtils.makeFall(label);
				break;
			}
			this.setGraphic(label);
		}

	}

	/**
	 * The class DealTypeCell.
	 */
	private class DealTypeCell extends TableCell<ObCtpDeal, MxNode> {

		/** The label. */
		private Label label = new Label();

		/**
		 * Instantiates a new deal type cell.
		 */
		private DealTypeCell() {
			label.getStyleClass().add("priceTag");
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javafx.scene.control.Cell#updateItem(java.lang.Object,
		 * boolean)
		 */
		public void updateItem(MxNode value, boolean empty) {
			if (empty) {
				this.setGraphic(null);
				return;
			}
			if ((getTableRow() == null) || (getTableRow().getItem() == null)) {
				return;
			}
			ObCtpDeal deal = ObCtpDeal.class
					.cast(getTableRow().getItem());
			// Raw deal type 1 gets the rise style, and 2 or any other value gets the fall style.
			int side = StringUtils.parseInt(deal.getDealType().getRaw());
			label.setText(value.toString());
			switch (side) {
			case 1:
				CssUtils.makeRise(label);
				break;
			case 2:
				CssUtils.makeFall(label);
				break;
			default:
				CssUtils.makeFall(label);
				break;
			}
			this.setGraphic(label);
		}

	}

	/**
	 * The Class FeeCell.
	 */
	private class FeeCell<T> extends DoubleTableCell<T> {

		/** The scale. */
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				return;
			}
			if ((getTableRow() == null) || (getTableRow().getItem() == null)) {
				return;
			}
			// Fees always show 3 decimals, with no reference-data lookup.
			setText(StringUtils.toStr(item.doubleValue(), scale));
		}

	}
}
