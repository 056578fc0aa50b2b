/*
 * Shows the current CCS orders from the injected model in a table, 500 rows per page, with a
 * search box, column sorting, copy and Excel export. Model changes, table sorts and page moves all
 * run refreshList, which copies the model list under its lock and then, on the JavaFX thread,
 * filters it with pd, sorts it and fills the visible page. Typing in the search box does the same
 * work at once through lstnSearch. Mouse drags on the scroll bar and wheel scrolls move the page
 * start and trigger that refresh; clicks on a row send the order's security to other parts as
 * events.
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
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.ObCcsOrder;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPageList;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.query.current.models.CcsOrderModel;
import cms.tmx.query.current.models.OrderQueryModel;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.ui.di.Focus;

/**
 * 
 * 委托显示部件
 *
 */
public class CcsOrderPagePart extends MxPart {
	/**
	 * Rows per page; also used to compute the upper bound of the "from-to" range shown in
	 * lbCurrentCount.
	 */
	private final static Integer PAGE_SIZE = 500;

	@FXML
	protected TableView<ObCcsOrder> tableOrder;
	@FXML
	private TableColumn<ObCcsOrder, String> baseId;
	@FXML
	private TableColumn<ObCcsOrder, String> secId;
	@FXML
	private TableColumn<ObCcsOrder, String> secName;
	@FXML
	private TableColumn<ObCcsOrder, String> side;
	@FXML
	private TableColumn<ObCcsOrder, String> ordTime;
	@FXML
	private TableColumn<ObCcsOrder, String> ordStatus;
	@FXML
	private TableColumn<ObCcsOrder, String> market;
	@FXML
	private TableColumn<ObCcsOrder, String> unit;
	@FXML
	private TableColumn<ObCcsOrder, String> orderId;
	@FXML
	private TableColumn<ObCcsOrder, String> investorId;
	@FXML
	private TableColumn<ObCcsOrder, String> counterName;
	@FXML
	private TableColumn<ObCcsOrder, String> inverstorSecId;
	@FXML
	private TableColumn<ObCcsOrder, Number> price;
	@FXML
	private TableColumn<ObCcsOrder, Number> orderQty;
	@FXML
	private TableColumn<ObCcsOrder, String> ordTypeDesc;
	@FXML
	private TableColumn<ObCcsOrder, Number> orderAmt;
	@FXML
	private TableColumn<ObCcsOrder, Number> frozenMargin;
	@FXML
	private TableColumn<ObCcsOrder, Number> cumQty;
	@FXML
	private TableColumn<ObCcsOrder, Number> donePercent;
	@FXML
	private TableColumn<ObCcsOrder, Number> avgPx;
	@FXML
	private TableColumn<ObCcsOrder, Number> totalValue;
	@FXML
	private TableColumn<ObCcsOrder, Number> wthQty;
	@FXML
	private TableColumn<ObCcsOrder, String> ordDate;
	@FXML
	private TableColumn<ObCcsOrder, String> extOrderId;
	@FXML
	private TableColumn<ObCcsOrder, String> wthTime;
	@FXML
	private TableColumn<ObCcsOrder, String> errInfo;
	@FXML
	private TableColumn<ObCcsOrder, String> userId;
	@FXML
	private TableColumn<ObCcsOrder, String> userName;
	@FXML
	protected TableColumn<ObCcsOrder, String> reference;
	@FXML
	protected TextField searchText;

	@Inject
	protected CcsOrderModel model;

	@Inject
	protected IRefDataMng refMng;

	@FXML
	private Label lbCurrentCount;
	@FXML
	private Label lbQuerying;
	@FXML
	private Label lbTotalCount;
	@FXML
	private Label lbCountSeparator;
	@Inject
	protected MxAlert alert;

	/**
	 * Time of the last wheel-driven page change, used to allow at most one page change per second.
	 */
	long lastLoadTime = 0;
	
	
	/**
	 * Holds the full filtered and sorted list plus the one page of it that the table shows;
	 * getBeginIndex is the first row of that page.
	 */
	protected MxPageList<CcsOrder, ObCcsOrder> mxList = new MxPageList<>(PAGE_SIZE, ObCcsOrder.class);

	/**
	 * Reads the search text on every call, so a refresh always uses the current box content. An
	 * order must pass premise first, then match if the text occurs in its security id, symbol,
	 * order id, user id or user name, or if extend accepts it. An empty box matches every order
	 * that passes premise, since contains("") is true.
	 */
	protected Predicate<CcsOrder> pd = en -> {
		String text = searchText.getText().trim();
		if (!premise(en))
			return false;

		if (en.getInstrument().getSecId().contains(text))
			return true;
		if (en.getInstrument().getSymbol().contains(text))
			return true;
		if (en.getOrderId().contains(text))
			return true;
		if (en.getUserId().contains(text))
			return true;
		if (en.getUserName().contains(text))
			return true;
		if (extend(en))
			return true;
		return false;
	};

	/**
	 * Every model change, sort or page move funnels through here to refresh the list.
	 */
	@SuppressWarnings("unchecked")
	protected InvalidationListener lstnModel = ob -> refreshList();

	/**
	 * Runs on the JavaFX thread when the search text changes and filters the live model list while
	 * holding its lock, instead of copying it first as refreshList does.
	 */
	protected InvalidationListener lstnSearch = ob -> {
		synchronized (getModel().getList()) {
			mxList.filter(getModel().getList(), pd);
		}
		sort();
		mxList.updatePageList();
		tableOrder.refresh();

		// Shows the page range, e.g. begin 500 with 1200 rows gives "501-1000", begin 1000 gives
		// "1001-1200", and an empty list gives "0-0". The scroll handler relies on this text
		// format.
		lbCurrentCount.setText((mxList.getBeginIndex() == 0 && mxList.getList().size() == 0 ? "0" : String.valueOf(mxList.getBeginIndex() + 1)) + "-"
				+ (mxList.getBeginIndex() + PAGE_SIZE > mxList.getList().size() ? String.valueOf(mxList.getList().size()) : String.valueOf(mxList.getBeginIndex() + PAGE_SIZE)));
		lbTotalCount.setText(String.valueOf(mxList.getList().size()));
	};

	/**
	 * When the SortPolicy hook afterSort runs, a full refresh follows, so sort() reorders the
	 * whole filtered list and not only the 500 rows on screen.
	 */
	public Callback<TableView<ObCcsOrder>, Boolean> DEFAULT_SORT_POLICY = new SortPolicy<ObCcsOrder>() {
		@Override
		public void afterSort() {
			lstnModel.invalidated(null);
		}
	};

	/**
	 * Vertical scroll bar of the table, looked up lazily on the first drag or wheel event.
	 */
	private ScrollBar bar;

	/**
	 * Scroll bar value seen at the last handled drag, used to tell an upward drag from a downward
	 * one.
	 */
	private double lastPosition = 0;

	/**
	 * Set after a page change during a drag so the remaining drag events are consumed until the
	 * mouse is released.
	 */
	private boolean dragFlag = false;

	/**
	 * Time of the last handled scroll bar drag; drags within 200 ms of it are ignored.
	 */
	private long lastDragTime = 0;

	@Inject
	private LoadPartModel load;


	/**
	 * Hook for subclasses: an order that fails this is never shown, whatever the search text.
	 */
	public boolean premise(CcsOrder order) {
		return true;
	}

	/**
	 * Hook for subclasses: extra match rule tried after the built-in text fields.
	 */
	public boolean extend(CcsOrder order) {
		return false;
	}

	public void onVisit() {
		// Runs the refresh on the executor so the copy of the model list happens off the JavaFX
		// thread.
		exe.execute(() -> lstnModel.invalidated(null));
	}

	@Focus
	public void onFocus() {
		tableOrder.refresh();
	}

	/**
	 * 复制模型数据后，在界面线程中刷新分页列表和计数
	 */
	@SuppressWarnings("unchecked")
	protected void refreshList() {
		// Skipped while the part is hidden; onVisit triggers the refresh again when the part is
		// shown.
		if (!isVisible())
			return;
		
		// The copy is taken under the model list's lock, so later filtering and sorting on the
		// JavaFX thread do not hold that lock.
		List<CcsOrder> newList = new ArrayList<>();
		synchronized (getModel().getList()) {
			newList.addAll(getModel().getList());
		}

		Platform.runLater(() -> {
			mxList.update(newList, pd);
			sort();
			mxList.updatePageList();

			// The labels are checked because this may run before they are injected.
			if (lbCurrentCount != null && lbTotalCount != null) {
				lbCurrentCount.setText((mxList.getBeginIndex() == 0 && mxList.getList().size() == 0 ? "0" : String.valueOf(mxList.getBeginIndex() + 1)) + "-"
						+ (mxList.getBeginIndex() + PAGE_SIZE > mxList.getList().size() ? String.valueOf(mxList.getList().size()) : String.valueOf(mxList.getBeginIndex() + PAGE_SIZE)));
				lbTotalCount.setText(String.valueOf(mxList.getList().size()));
			}

		});
	}

	/**
	 * 排序
	 */
	@SuppressWarnings("unchecked")
	protected void sort() {
		try {
			// 默认先按委托时间倒序排序
			mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));

			ObservableList<TableColumn<ObCcsOrder, ?>> sortOrder = tableOrder.getSortOrder();
			// The columns are applied from last to first, each with a stable List.sort, so the
			// first sort column ends up primary and later ones break its ties. For example, with
			// sort order [price, side], rows are sorted by side, then by price, and equal prices
			// keep their side order.
			for (int i = sortOrder.size() - 1; i >= 0; i--) {
				TableColumn<ObCcsOrder, ?> column = sortOrder.get(i);
				mxList.getList().sort((o1, o2) -> {
					try {
						// Finds the CcsOrder getter from the column's fx:id, e.g. column id
						// "ordTime" calls getOrdTime. A missing getter or failed call makes the
						// pair compare as equal.
						Method method = CcsOrder.class.getMethod(new StringBuilder("get").append(capitalize(column.getId())).toString());
						Object s1 = method.invoke(o1);
						Object s2 = method.invoke(o2);

						// The compare kind is chosen from the runtime type of the values: numbers
						// (a number on either side), MxNode values, or text for everything else.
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
			e.printStackTrace();
		}
	}

	/**
	 * Turns the first character to upper case by subtracting 32, which holds only for a lowercase
	 * ASCII letter: "secId" becomes "SecId". An empty name throws ArrayIndexOutOfBoundsException.
	 */
	public static String capitalize(String name) {
		char[] cs = name.toCharArray();
		cs[0] -= 32;

		return String.valueOf(cs);
	}

	private void loadNextPage() {
		// When the whole list fits on the page there is nothing to move to.
		if (mxList.getList().size() == mxList.getPageList().size())
			return;

		// Stops on the last page, e.g. begin 500 with 1000 rows: 500 + 500 >= 1000.
		if (mxList.getBeginIndex() + PAGE_SIZE >= mxList.getList().size())
			return;

		if (mxList.getBeginIndex() + PAGE_SIZE < mxList.getList().size())
			mxList.setBeginIndex(mxList.getBeginIndex() + PAGE_SIZE);

		// Only the begin index changes here; the refresh rebuilds the page from it.
		lstnModel.invalidated(null);
		dragFlag = true;
	}

	private void loadPrevPage() {
		if (mxList.getList().size() == mxList.getPageList().size())
			return;

		// Already on the first page.
		if (mxList.getBeginIndex() == 0)
			return;

		// Clamps to 0, e.g. begin 300 goes to 0, while begin 1000 goes to 500.
		if (mxList.getBeginIndex() - PAGE_SIZE < 0)
			mxList.setBeginIndex(0);
		else
			mxList.setBeginIndex(mxList.getBeginIndex() - PAGE_SIZE);

		lstnModel.invalidated(null);
		dragFlag = true;
	}

	@FXML
	public void initialize() {
		// The sort policy and listeners are set before createTable adds the default ordTime sort
		// and before refresh queries the model, so the first data is already sorted and paged.
		tableOrder.setSortPolicy(DEFAULT_SORT_POLICY);
		listener();
		createTable();
		refresh();
		onFocus();

		/* 设置下单 */
		tableOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			ObCcsOrder order = tableOrder.getSelectionModel().getSelectedItem();
			if (order == null)
				return;
			// Only when the part sits inside the container whose id, with dashes read as dots, is
			// "cms.tmx.bond.part.order" does a click post the order's code and market for bond
			// order input.
			if (p.getParent().getParent().getId().replaceAll("-", ".").equals("cms.tmx.bond.part.order")) {
				MEvent e = new MEvent();
				e.put(MxDict.SEC_CODE, order.getSecId());
				e.put(MxDict.T_MARKET, order.getInstrument().getMarket().getRaw());
				es.postEvent(MxTopic.INPUT_BOND_TRADE, e);
			}
		});

		tableOrder.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
			// Reacts only to drags on the scroll bar, detected from the event target's text.
			if (event.getTarget().toString().contains("ScrollBarSkin")) {
				if (dragFlag)
					event.consume();

				if (bar == null)
					bar = (ScrollBar) tableOrder.lookup(".scroll-bar:vertical");

				// Ignores drags that have not moved the bar since the last handled one.
				if (bar.getValue() == lastPosition)
					return;

				long current = System.currentTimeMillis();
				if (System.currentTimeMillis() - lastDragTime < 200)
					return;
				else
					lastDragTime = current;

				// Reaching the top while moving up loads the previous page; reaching the maximum
				// while moving down loads the next one.
				if (bar.getValue() < lastPosition) {
					if (bar.getValue() == bar.getMax() * 0.0) {
						loadPrevPage();
					}
				} else {
					if (bar.getValue() == bar.getMax()) {
						loadNextPage();
					}
				}

				// Not reached when the drag is throttled, so lastPosition keeps the value from the
				// last handled drag.
				lastPosition = bar.getValue();
			}
		});

		tableOrder.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
			dragFlag = false;
		});

		// The wheel can change at most one page per second; deltaY > 0 means scrolling up.
		tableOrder.setOnScroll(event -> {
			long now = System.currentTimeMillis();
			if (now - lastLoadTime < 1000)
				return;
			else
				lastLoadTime = now;

			if (bar == null)
				bar = (ScrollBar) tableOrder.lookup(".scroll-bar:vertical");

			if (event.getDeltaY() > 0) {
				// A range starting with "1-" means the first page is shown.
				if (lbCurrentCount.getText().startsWith("1-"))
					return;

				loadPrevPage();
				bar.setValue(1);
			} else {
				// A range ending with "-" plus the total, e.g. "1001-1200" with total 1200, means
				// the last page is shown.
				if (lbCurrentCount.getText().endsWith("-" + lbTotalCount.getText()))
					return;

				loadNextPage();
				bar.setValue(0);
			}

		});

		// The model may change querying off the JavaFX thread, so the label is updated through
		// runLater.
		model.queryingProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			Platform.runLater(() -> {
				if (newValue)
					lbQuerying.setVisible(true);
				else
					lbQuerying.setVisible(false);
			});
		});
	}

	protected void listener() {
		getModel().changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);
	}

	@PreDestroy
	protected void close() {
		// Removes the listeners so the model and search box no longer call a disposed part.
		getModel().changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
	}

	@FXML
	public void refresh() {
		// A new query always starts again from the first page.
		mxList.setBeginIndex(0);
		getModel().query();
	}

	@FXML
	public void copy() {
		// Copies the whole filtered and sorted list, not only the visible page.
		TableUtils.copyContentWithHead(tableOrder, mxList.getList());
	}

	@FXML
	public void exportExcel() {
		List<CcsOrder> listOrder = new ArrayList<CcsOrder>();
		// The rows are copied before export so the executor thread works on a fixed list; failures
		// are logged and shown in an alert on the JavaFX thread.
		synchronized (mxList.getList()) {
			listOrder.addAll(mxList.getList());
		}
		exe.execute(() -> {
			try {
				ExcelUtils.writeExcel(tableOrder, listOrder, "委托查询");
			} catch (Exception e) {
				logger.error("导出EXCEL异常", e);
				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			}
		});
	}

	/**
	 * 创建表格项。
	 */
	protected void createTable() {
		tableOrder.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			// A single click sends the selected order's code, security type and market to the
			// trade panel.
			if (event.getClickCount() == 1) {
				ObCcsOrder ord = tableOrder.getSelectionModel().getSelectedItem();
				if (ord != null) {
					String code = ord.getSecId();

					MEvent eCall = new MEvent();
					eCall.put(MxDict.SEC_CODE, code);
					eCall.put(MxDict.SEC_TYPE, ord.getInstrument().getSecType());
					eCall.put(MxDict.T_MARKET, ord.getInstrument().getMarket().getRaw());
					es.sendEvent(MxDict.TRADE_PANEL_SET_ZY_CODE, eCall);
				}

			}
		});
		// 绑定列表数据
		secId.setCellValueFactory(data -> data.getValue().secIdProperty());
		secName.setCellValueFactory(data -> data.getValue().secNameProperty());
		side.setCellValueFactory(data -> data.getValue().sideProperty());
		side.setCellFactory(column -> new SideCell());
		price.setCellValueFactory(data -> data.getValue().priceProperty());
		price.setCellFactory(column -> new PriceCell());
		orderQty.setCellValueFactory(data -> data.getValue().orderQtyProperty());
		orderQty.setCellFactory(column -> new NumberTableCell<>());
		orderAmt.setCellValueFactory(data -> data.getValue().orderAmtProperty());
		orderAmt.setCellFactory(column -> new PriceCell());
		frozenMargin.setCellValueFactory(data -> data.getValue().frozenMarginProperty());
		frozenMargin.setCellFactory(column -> new PriceCell());
		cumQty.setCellValueFactory(data -> data.getValue().cumQtyProperty());
		cumQty.setCellFactory(column -> new NumberTableCell<>());
		donePercent.setCellValueFactory(data -> data.getValue().donePercentProperty());
		donePercent.setCellFactory(column -> new DoubleTableCell<>());
		avgPx.setCellValueFactory(data -> data.getValue().avgPxProperty());
		avgPx.setCellFactory(column -> new AvgPriceCell());
		ordTypeDesc.setCellValueFactory(data -> data.getValue().ordTypeDescProperty());
		baseId.setCellValueFactory(data -> data.getValue().baseIdProperty());
		ordDate.setCellValueFactory(data -> data.getValue().ordDateProperty());
		totalValue.setCellValueFactory(data -> data.getValue().totalValueProperty());
		totalValue.setCellFactory(column -> new DoubleTableCell<>());
		wthQty.setCellValueFactory(data -> data.getValue().wthQtyProperty());
		wthQty.setCellFactory(column -> new NumberTableCell<>());
		extOrderId.setCellValueFactory(data -> data.getValue().orderIdProperty());
		wthTime.setCellValueFactory(data -> data.getValue().wthTimeProperty());
		ordTime.setCellValueFactory(data -> data.getValue().ordTimeProperty());
		ordStatus.setCellValueFactory(data -> data.getValue().ordStatusProperty());
		market.setCellValueFactory(data -> data.getValue().marketProperty());
		unit.setCellValueFactory(data -> data.getValue().unitProperty());
		orderId.setCellValueFactory(data -> data.getValue().orderIdProperty());
		investorId.setCellValueFactory(data -> data.getValue().investorIdProperty());
		inverstorSecId.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
		// counterName may be absent from the FXML, so it is bound only when injected.
		if (counterName != null)
			counterName.setCellValueFactory(data -> data.getValue().counterNameProperty());

		errInfo.setCellValueFactory(data -> data.getValue().errInfoProperty());
		errInfo.setCellFactory(column -> new CcsOrderPagePartErrInfoCell(this));
		userId.setCellValueFactory(data -> data.getValue().userIdProperty());
		userName.setCellValueFactory(data -> data.getValue().userNameProperty());
		reference.setCellValueFactory(data -> data.getValue().referenceProperty());

		// extOrderId is bound but taken out of the table, so it is never shown.
		tableOrder.getColumns().remove(extOrderId);

		// The table shows only the current page; mxList keeps the rest.
		tableOrder.setItems(mxList.getPageList());
		tableOrder.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableOrder);
		ordTime.setSortType(TableColumn.SortType.DESCENDING);
		tableOrder.getSortOrder().add(ordTime);
	}

	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		if (url == null) {
			// With no FXML of its own, a subclass falls back to the file named after its
			// superclass next to LoadPartModel, e.g. a direct subclass loads
			// "CcsOrderPagePart.fxml".
			url = load.getClass().getResource(getClass().getSuperclass().getSimpleName() + ".fxml");
		}
		return url;
	}

	protected OrderQueryModel<CcsOrder> getModel() {
		return model;
	}

	/* 价格Cell */
	private class PriceCell extends DoubleTableCell<ObCcsOrder> {
		/**
		 * Decimal places; kept between updates, so a row with no reference item uses the scale
		 * left from the cell's last update.
		 */
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null)
					return;
				ObCcsOrder order = ObCcsOrder.class.cast(getTableRow().getItem());

				// The scale comes from the reference item for the row's security type, market and
				// id.
				RefItem refItem = refMng.getItem(order.getInstrument().getSecType(), order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
				if (refItem != null)
					scale = refItem.getScale();

				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	/* 均价Cell */
	private class AvgPriceCell extends DoubleTableCell<ObCcsOrder> {
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null)
					return;
				ObCcsOrder order = ObCcsOrder.class.cast(getTableRow().getItem());

				RefItem refItem = refMng.getItem(order.getInstrument().getSecType(), order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
				// Average price shows one more decimal than the security's scale, e.g. scale 2
				// gives 3 digits.
				if (refItem != null)
					scale = refItem.getScale() + 1;

				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	/* 方向Cell */
	private class SideCell extends TableCell<ObCcsOrder, String> {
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
			if (getTableRow() != null && getTableRow().getItem() != null) {
				ObCcsOrder order = ObCcsOrder.class.cast(getTableRow().getItem());
				// The parsed side value picks the style: the listed cases get the rise style,
				// every other value the fall style.
				int side = StringUtils.parseInt(order.getSideRaw());

				label.setText(value);
				switch (side) {
				case '1':
				case 'G':
				case 'P':
				case 'S':
				case 0xc9:
					CssUtils.makeRise(label);
					break;
				default:
					CssUtils.makeFall(label);
				}

				setGraphic(label);
			}
		}
	}
}
