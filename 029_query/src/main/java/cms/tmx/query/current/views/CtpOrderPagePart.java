/*
 * Shows orders in a table that is filtered, sorted and paged, with rows fed by an injected model
 * and refreshed when that model changes. Data flows from the model list, read under a lock on it,
 * through the predicate `pd` into `mxList`, is sorted by `sort()`, and then a window of
 * `PAGE_SIZE` rows starting at `beginIndex` becomes the table's items. Model changes reach
 * `lstnModel`, while search-text and account changes reach `lstnSearch`. Wheel and scrollbar
 * gestures move `beginIndex` one page and then rerun the refresh. `initialize` registers its
 * listeners before `refresh()` resets paging and asks the model to query.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.ObCtpOrder;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPageList;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.CtpOrderModel;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.ui.di.Focus;

/**
* @Description: 委托组件
*/
public class CtpOrderPagePart extends MxPart {
	/**
	 * Rows per page; `beginIndex` moves in steps of this size.
	 */
	private static final Integer PAGE_SIZE = 500;
	/**
	 * Static, so every instance shares it; `handler` selects the rows whose parent id equals it,
	 * and does nothing while it is empty.
	 */
	public static String parentID = "";
	@FXML
	protected TableView<ObCtpOrder> tableCtpOrder;
	@FXML
	private TableColumn<ObCtpOrder, String> secId;
	@FXML
	private TableColumn<ObCtpOrder, String> secName;
	@FXML
	private TableColumn<ObCtpOrder, MxNode> exMarket;
	@FXML
	private TableColumn<ObCtpOrder, String> side;
	@FXML
	private TableColumn<ObCtpOrder, String> exOrdStatus;
	@FXML
	private TableColumn<ObCtpOrder, MxNode> exOcFlag;
	@FXML
	private TableColumn<ObCtpOrder, MxNode> exShFlag;
	@FXML
	private TableColumn<ObCtpOrder, String> orderId;
	@FXML
	private TableColumn<ObCtpOrder, String> investorId;
	@FXML
	private TableColumn<ObCtpOrder, String> inverstorSecId;
	@FXML
	private TableColumn<ObCtpOrder, String> ordDateTime;
	@FXML
	private TableColumn<ObCtpOrder, Number> price;
	@FXML
	private TableColumn<ObCtpOrder, Number> orderQty;
	@FXML
	private TableColumn<ObCtpOrder, Number> cumQty;
	@FXML
	private TableColumn<ObCtpOrder, Number> donePercent;
	@FXML
	private TableColumn<ObCtpOrder, Number> avgPx;
	@FXML
	private TableColumn<ObCtpOrder, Number> frozenMargin;
	@FXML
	private TableColumn<ObCtpOrder, String> errInfo;
	@FXML
	private TableColumn<ObCtpOrder, String> userId;
	@FXML
	private TableColumn<ObCtpOrder, String> userName;
	@FXML
	private TextField searchText;
	@FXML
	private Label lbQuerying;
	@FXML
	private Label lbCurrentCount;
	@FXML
	private Label lbTotalCount;
	@Inject
	private CtpOrderModel model;
	@Inject
	private IRefDataMng refMng;
	@FXML
	private Label lbCountSeparator;
	@FXML
	private ComboBox<String> cmbAccnt;
	/**
	 * First combo item; selecting it turns the account filter off.
	 */
	private static final String ALL = "全部";
	private static final Logger logger = LogManager.getLogger(CtpOrderPagePart.class);
	@Inject
	private MxAlert alert;
	/**
	 * `getList()` holds every order that passes the filter, while `getPageList()` is the page
	 * bound as the table's items in `createTableView`.
	 */
	protected MxPageList<CtpOrder, ObCtpOrder> mxList = new MxPageList<>(PAGE_SIZE, ObCtpOrder.class);

	/**
	 * Combo items look like "investId__accountName", so `split[0]` is the invest id and an order
	 * passes when its external account id contains it; for example "A01__Main" keeps orders whose
	 * id contains "A01". Empty search text matches every order because `contains("")` is true.
	 */
	private Predicate<CtpOrder> pd = en -> {
		String text = searchText.getText().toUpperCase().trim();
		// 账户过滤
		String accntNow = cmbAccnt.getSelectionModel().getSelectedItem();
		if (accntNow != null) {
			String[] split = accntNow.split("__");
			if (!ALL.equals(accntNow)) {
				if (!en.getExtAccntId().contains(split[0])) {
					return false;
				}
			}
		}
		// Search text is upper-cased, and so are the security id, symbol, user id and name, so
		// they all match regardless of case.
		if (en.getInstrument().getSecId().toUpperCase().contains(text)
				|| en.getInstrument().getSymbol().toUpperCase().contains(text) || en.getUserId().toUpperCase().contains(text)
				|| en.getUserName().toUpperCase().contains(text)) {
			return true;
		}
		return false;

	};

	/**
	 * 
	* @Title: onVisit
	* @Description: 切换显示页面时刷新数据
	*/
	public void onVisit() {
		// Runs the model listener directly to force a reload; while the part is hidden it still
		// does nothing.
		lstnModel.invalidated(null);
	}

	@Focus
	public void onFocus() {
		// Redraws cells from the current items without re-filtering.
		tableCtpOrder.refresh();
	}

	/**
	 * Changes that arrive while the part is hidden are dropped, and `onVisit` catches up later.
	 * `refreshList` ends up on the FX thread either way, because it drives table and label
	 * updates.
	 */
	private InvalidationListener lstnModel = ob -> {
		if (!isVisible()) {
			return;
		}
		if (Platform.isFxApplicationThread()) {
			refreshList();
		} else {
			Platform.runLater(() -> refreshList());
		}
	};

	/**
	 * Filters the live model list under its lock instead of a copy, then updates the page and
	 * labels synchronously, so it expects to run on the FX thread, as text and combo listeners do.
	 */
	protected InvalidationListener lstnSearch = ob -> {
		synchronized (model.getList()) {
			mxList.filter(model.getList(), pd);
		}
		sort();
		mxList.updatePageList();
		// 刷新
		tableCtpOrder.refresh();
		// 更新上边记录总数信息
		lbCurrentCount.setText(String.valueOf(mxList.getBeginIndex() + 1) + "-"
				+ (mxList.getBeginIndex() + PAGE_SIZE > mxList.getList().size() ? String.valueOf(mxList.getList().size())
						: String.valueOf(mxList.getBeginIndex() + PAGE_SIZE)));
		lbTotalCount.setText(String.valueOf(mxList.getList().size()));
	};

	/**
	 * Copies the model list under its lock so filtering and sorting work on a snapshot that later
	 * model writes cannot disturb.
	 */
	protected void refreshList() {
		List<CtpOrder> newList = new ArrayList<>();
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}
		mxList.update(newList, pd);
		// 排序
		sort();
		// 更新
		Platform.runLater(() -> mxList.updatePageList());
		// 设置上方记录总数信息
		if (lbCurrentCount == null || lbTotalCount == null) {
			return;
		}
		// With begin 0 and 0 rows this gives "0-0"; with begin 0 and 120 rows, "1-120"; with begin
		// 1000 and 2300 rows, "1001-1500".
		String currentCount = ((mxList.getBeginIndex() == 0 && mxList.getList().size() == 0) ? "0"
				: String.valueOf(mxList.getBeginIndex() + 1)) + "-"
						+ (mxList.getBeginIndex() + PAGE_SIZE > mxList.getList().size()
								? String.valueOf(mxList.getList().size())
								: String.valueOf(mxList.getBeginIndex() + PAGE_SIZE));
		// `currentCount` is fixed now, but the total is read when the posted task runs.
		Platform.runLater(() -> {
			lbCurrentCount.setText(currentCount);
			lbTotalCount.setText(String.valueOf(mxList.getList().size()));
		});

	}

	/**
	 * Sorts the whole filtered list before paging, so each page follows the global order rather
	 * than sorting only its own 500 rows.
	 */
	protected void sort() {
		try {
			ObservableList<TableColumn<ObCtpOrder, ?>> sortOrder = tableCtpOrder.getSortOrder();
			// With no sort columns the default is newest `ordTime` first, and the loop below then
			// runs zero times.
			if (sortOrder == null || sortOrder.isEmpty()) {
				// 如果没有写排序规则
				mxList.getList().sort((o1, o2) -> {
					return o2.getOrdTime().compareTo(o1.getOrdTime());
				});
			}
			// Each column in the table's sort order re-sorts the whole list, from last to first.
			// List.sort is stable, so the first column in the sort order becomes the primary key
			// and later ones break ties.
			for (int i = sortOrder.size() - 1; i >= 0; i--) {
				TableColumn<ObCtpOrder, ?> column = sortOrder.get(i);
				mxList.getList().sort((o1, o2) -> {
					try {
						// The column id must name a getter on `CtpOrder` after `capitalize`; for
						// example id "orderQty" gives `getOrderQty`. A missing getter is caught
						// below and the pair compares as equal.
						Method method = CtpOrder.class.getMethod(("get" + capitalize(column.getId())));
						Object s1 = method.invoke(o1);
						Object s2 = method.invoke(o2);
						// A Number on either side selects numeric comparison; otherwise the type
						// of the first value decides between MxNode and string comparison. The
						// column is passed along to each helper.
						if (s1 instanceof Number || s2 instanceof Number) {
							return QueryUtils.compareNumber(column, s1, s2);
						} else if (s1 instanceof MxNode) {
							return QueryUtils.compareMxNode(column, s1, s2);
						} else {
							return QueryUtils.compareString(column, s1, s2);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return 0;
				});
			}
		} catch (Exception e) {
			// An exception escaping any sort is logged, and the list keeps whatever order it had
			// reached.
			logger.error("委托排序失败", e);
		}
	}

	/**
	 * Shifts the first char down by 32, which upper-cases a leading ASCII a–z, so "secId" becomes
	 * "SecId". Input must be non-empty and start with a lowercase ASCII letter.
	 */
	public static String capitalize(String name) {
		char[] cs = name.toCharArray();
		cs[0] -= 32;
		return String.valueOf(cs);
	}

	/**
	 * Stops when the whole list fits on one page or when no later page exists. With 730 rows,
	 * begin 0 moves to 500, and at 500 the check 500+500 >= 730 returns. `dragFlag` makes the rest
	 * of this drag gesture be consumed until mouse release.
	 */
	private void loadNextPage() {
		if (mxList.getList().size() == mxList.getPageList().size()) {
			return;
		}
		if (mxList.getBeginIndex() + PAGE_SIZE >= mxList.getList().size()) {
			return;
		}
		if (mxList.getBeginIndex() + PAGE_SIZE < mxList.getList().size()) {
			mxList.setBeginIndex(mxList.getBeginIndex() + PAGE_SIZE);
		}
		lstnModel.invalidated(null);
		dragFlag = true;
	}

	/**
	 * Moves back one page, clamping at 0; for example begin 300 goes to 0 and begin 1000 goes to
	 * 500.
	 */
	private void loadPrevPage() {
		if (mxList.getList().size() == mxList.getPageList().size()) {
			return;
		}
		if (mxList.getBeginIndex() == 0) {
			return;
		}
		if (mxList.getBeginIndex() - PAGE_SIZE < 0) {
			mxList.setBeginIndex(0);
		} else {
			mxList.setBeginIndex(mxList.getBeginIndex() - PAGE_SIZE);
		}
		lstnModel.invalidated(null);
		dragFlag = true;
	}

	@FXML
	public void initialize() {
		// Header-click sorts go through this policy, whose `afterSort` reruns the refresh so
		// `sort()` reorders the full list, not just the visible page.
		tableCtpOrder.setSortPolicy(DEFAULT_SORT_POLICY);
		listener();
		refresh();
		createTableView();
		onFocus();
		tableCtpOrder.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// Calling the handler once right away applies any `parentID` already set.
		es.subscribe("future.cross.order.select.changed", handler);
		handler.onEvent(null);
		// Sends the selected order's security code only when the part's grandparent container id,
		// with hyphens read as dots, equals the future order part id.
		tableCtpOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			ObCtpOrder order = tableCtpOrder.getSelectionModel().getSelectedItem();
			if(order==null) {
				return;
			}
			if (this.p.getParent().getParent().getId().replaceAll("-", ".")
					.equals("cms.tmx.future.part.order")) {
				MEvent e = new MEvent();
				e.put("code", order.getSecId());
				this.es.postEvent(MxTopic.INPUT_CTP_FUTURE_TRADE, e);
			}
		});
		tableCtpOrder.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
			// Reacts only to drags on the scrollbar. Moving up into the top 10% of its range loads
			// the previous page, and moving down into the bottom 10% loads the next; for example,
			// with max 1.0, a move down to 0.95 pages forward. Page flips are throttled to at most
			// one per 100 ms, and an unchanged position is ignored.
			if (event.getTarget().toString().contains("ScrollBarSkin")) {
				if (dragFlag) {
					event.consume();
				}
				if (bar == null) {
					bar = (ScrollBar) tableCtpOrder.lookup(".scroll-bar:vertical");
				}
				if (bar.getValue() == lastPosition) {
					return;
				}
				long current = System.currentTimeMillis();
				if (System.currentTimeMillis() - lastDragTime < 100) {
					return;
				}
				lastDragTime = current;
				if (bar.getValue() < lastPosition) {
					if (bar.getValue() <= bar.getMax() * .1) {
						loadPrevPage();
					}
				} else {
					if (bar.getValue() >= bar.getMax() * .9) {
						loadNextPage();
					}
				}
				lastPosition = bar.getValue();
			}
		});
		tableCtpOrder.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
			dragFlag = false;
		});

		// The wheel pages at most once per second, and a positive `deltaY` means scrolling up.
		// First and last page are detected from the label text, for example "1-…" or "…-730" when
		// the total is 730. After a flip the scrollbar jumps to the opposite end, so reading
		// continues from the page boundary.
		tableCtpOrder.setOnScroll(event -> {
			long now = System.currentTimeMillis();
			if (now - lastLoadTime < 1000) {
				return;
			}
			lastLoadTime = now;
			if (bar == null) {
				bar = (ScrollBar) tableCtpOrder.lookup(".scroll-bar:vertical");
			}
			if (event.getDeltaY() > 0) {
				if (lbCurrentCount.getText().startsWith("1-")) {
					return;
				}
				loadPrevPage();
				bar.setValue(1);
			} else {
				if (lbCurrentCount.getText().endsWith("-" + lbTotalCount.getText())) {
					return;
				}
				loadNextPage();
				bar.setValue(0);
			}
		});
		initCmbAccnt();
	}

	/**
	 * The combo is filled and `ALL` selected before the listener is attached, so this initial
	 * selection does not trigger a filter pass.
	 */
	private void initCmbAccnt() {
		ObservableList<String> listAccnt = FxUtils.newArrayList();
		listAccnt.add(ALL);
		model.getFundList().forEach(fund -> {
			listAccnt.add(fund.getInvestId() + "__" + fund.getAccountName());
		});
		// 组装参数
		cmbAccnt.setItems(listAccnt);
		cmbAccnt.getSelectionModel().select(ALL);
		// 添加变化事件
		cmbAccnt.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener<String>) (ob, old, now) -> lstnSearch.invalidated(null));
	}

	/**
	 * 
	* @Title: listener
	* @Description: 添加侦听
	 */
	protected void listener() {
		model.changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);
		// The model may flip this flag off the FX thread, so label visibility is changed via
		// `runLater`.
		model.queryingProperty().addListener((ChangeListener<Boolean>) (ob, oldV, newV) -> {
			Platform.runLater(() -> {
				if (newV) {
					lbQuerying.setVisible(true);
				} else {
					lbQuerying.setVisible(false);
				}
			});
		});
	}

	@PreDestroy
	protected void close() {
		// Detaches the model, search and event-bus listeners that `listener()` and `initialize`
		// registered.
		model.changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
		es.unSubscribe("future.cross.order.select.changed", handler);
	}

	@FXML
	public void refresh() {
		// Returns to the first page before asking the model for fresh data.
		mxList.setBeginIndex(0);
		model.query();
	}

	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableCtpOrder);
	}

	@FXML
	public void exportExcel() {
		// Writes the file on `exe`, off the FX thread; any failure is logged and shown back on the
		// FX thread.
		exe.execute(() -> {
			try {
				ExcelUtils.writeExcel(tableCtpOrder, "委托查询");
			} catch (Exception e) {
				logger.error("导出EXCEL异常", e);
				Platform.runLater(() -> {
					this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
				});
			}
		});
	}

	private void createTableView() {
		// 构造表格内容
		secId.setCellValueFactory(data -> data.getValue().secIdProperty());
		secName.setCellValueFactory(data -> data.getValue().secNameProperty());
		exMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
		side.setCellValueFactory(data -> data.getValue().sideProperty());
		side.setCellFactory(column -> new SideCell());
		exOcFlag.setCellValueFactory(data -> data.getValue().ocFlagProperty());
		exShFlag.setCellValueFactory(data -> data.getValue().shFlagProperty());
		frozenMargin.setCellValueFactory(data -> data.getValue().frozenMarginProperty());
		frozenMargin.setCellFactory(column -> new DoubleTableCell<ObCtpOrder>());
		price.setCellValueFactory(data -> data.getValue().priceProperty());
		price.setCellFactory(column -> new PriceCell());
		orderQty.setCellValueFactory(data -> data.getValue().orderQtyProperty());
		orderQty.setCellFactory(column -> new NumberTableCell<>());
		cumQty.setCellValueFactory(data -> data.getValue().cumQtyProperty());
		cumQty.setCellFactory(column -> new NumberTableCell<>());
		donePercent.setCellValueFactory(data -> data.getValue().donePercentProperty());
		donePercent.setCellFactory(column -> new DoubleTableCell<ObCtpOrder>());
		avgPx.setCellValueFactory(data -> data.getValue().avgPxProperty());
		avgPx.setCellFactory(column -> new PriceCell());
		ordDateTime.setCellValueFactory(data -> data.getValue().ordTimeProperty());
		exOrdStatus.setCellValueFactory(data -> data.getValue().ordStatusProperty());
		investorId.setCellValueFactory(data -> data.getValue().investorIdProperty());
		inverstorSecId.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
		orderId.setCellValueFactory(data -> data.getValue().orderIdProperty());
		errInfo.setCellValueFactory(data -> data.getValue().errInfoProperty());
		errInfo.setCellFactory(data -> new CtpOrderPagePartErrInfoCell(this));
		userId.setCellValueFactory(data -> data.getValue().userIdProperty());
		userName.setCellValueFactory(data -> data.getValue().userNameProperty());
		// 添加到表格
		tableCtpOrder.setPlaceholder(new Label());
		// The table only ever holds the current page; `mxList` swaps its contents.
		tableCtpOrder.setItems(mxList.getPageList());
		// 优化列宽设置
		TableUtils.orgnizeClmWidth(tableCtpOrder);
	}

	/**
	 * Colours the side label rise or fall from the order's raw side, parsed as an int; only the
	 * listed codes rise, and every other value falls.
	 */
	private class SideCell extends TableCell<ObCtpOrder, String> {
		private Label label = new Label();

		private SideCell() {
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(String value, boolean empty) {

			if (empty) {
				setGraphic(null);
				return;
			}
			// During cell reuse the row may have no item yet; the cell then keeps its previous
			// graphic.
			if (getTableRow() == null || getTableRow().getItem() == null) {
				return;
			}
			ObCtpOrder order = ObCtpOrder.class.cast(getTableRow().getItem());
			if (order == null) {
				return;
			}
			// 设置背景色
			int side = StringUtils.parseInt(order.getSideRaw());
			label.setText(value);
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
			setGraphic(label);
		}
	}

	private ScrollBar bar;
	private double lastPosition = 0;
	private boolean dragFlag = false;
	private long lastDragTime = 0;
	/**
	 * Clears the selection, then selects each row of the current page whose parent id equals
	 * `parentID`. Matching rows on other pages are not selected.
	 */
	protected MEventHandler handler = event -> {
		if (parentID.isEmpty()) {
			return;
		}
		tableCtpOrder.getSelectionModel().clearSelection();
		synchronized (mxList.getList()) {
			System.out.println("ctpOrderPagePart:   | " + " " + Thread.currentThread().getName() + "");
			tableCtpOrder.getItems().forEach(item -> {
				if (item.getParentId().equals(parentID)) {
					tableCtpOrder.getSelectionModel().select(item);
				}
			});
		}
	};
	/**
	 * Installed in `initialize`; `afterSort` routes header sorts through `lstnModel`.
	 */
	public Callback<TableView<ObCtpOrder>, Boolean> DEFAULT_SORT_POLICY = new SortPolicy<ObCtpOrder>() {
		@Override
		public void afterSort() {
			lstnModel.invalidated(null);
		}
	};

	/**
	 * Time of the last wheel page flip, used for the one-second throttle.
	 */
	long lastLoadTime = 0;

	/**
	 * Formats price columns with the precision from reference data for the order's market and
	 * security. `scale` starts at 3 and is a field, so a reused cell keeps the last precision it
	 * found when lookup returns null.
	 */
	private class PriceCell extends DoubleTableCell<ObCtpOrder> {
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {

			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				ObCtpOrder order = ObCtpOrder.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(order.getInstrument().getMarket().getRaw(),
						order.getInstrument().getSecId());
				// 添加精度
				if (refItem != null) {
					scale = refItem.getScale();
				}
				// Replaces the text set by `super.updateItem` with the value rounded to `scale`
				// digits.
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}
}
