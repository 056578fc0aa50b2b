/*
 * Shows future cross orders from FutureCrossOrderModel in a paged, searchable, sortable JavaFX
 * table and lets the user cancel them. When the model changes or the search text is edited,
 * lstnModel or lstnSearch rebuilds mList: the order list is filtered with predicate pd, re-sorted
 * by sort(), and then the page list and count labels are refreshed on the FX thread. Scrolling or
 * dragging toward the bottom raises the page size by PAGE_NUM and replays lstnModel. Before
 * model.cancelOrder is called, a cancel passes a status check on the packed leg codes and a
 * confirmation dialog. Model queries run on the injected executor.
 */
package cms.tmx.query.current.views;

import static javafx.scene.control.Alert.AlertType.ERROR;
import static javafx.scene.control.Alert.AlertType.INFORMATION;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.MxCheckBoxTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.FutureCrossOrder;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.mng.FutureCrossOrderModel;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.query.current.models.CcsCancelFactory;
import cms.tmx.rights.IUiRightService;
import cms.tmx.web.api.settings.UserPreOrderTips;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.SortType;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FutureCrossOrderPart extends MxPart {
	/**
	 * Starting page size of mList and the step by which loadNewData grows it.
	 */
	private static final Integer PAGE_NUM = 100;
	public static final String CROSS_ORDER_SELECT_EVENT = "future.cross.order.select.changed";
	@FXML
	private TableView<FutureCrossOrder> tableCOrder;
	@Inject
	private MObjFactory of;
	@FXML
	private TableColumn<FutureCrossOrder, Boolean> checkBoxCol;
	@FXML
	TableColumn<FutureCrossOrder, String> id;
	@FXML
	TableColumn<FutureCrossOrder, String> source;
	@FXML
	TableColumn<FutureCrossOrder, String> ordTime;
	@FXML
	TableColumn<FutureCrossOrder, String> code;
	@FXML
	TableColumn<FutureCrossOrder, String> user;
	@FXML
	TableColumn<FutureCrossOrder, String> statusDetail;
	@FXML
	TableColumn<FutureCrossOrder, String> investorSecId;
	@FXML
	TableColumn<FutureCrossOrder, String> legStatus;
	@FXML
	TableColumn<FutureCrossOrder, String> investorId;
	@FXML
	private TableColumn<FutureCrossOrder, Boolean> selected;
	/**
	 * Holds the filtered orders (getList) and the visible slice (getPageList), which is the
	 * table's item list; num is the current page size.
	 */
	private MxList<FutureCrossOrder> mList = new MxList<FutureCrossOrder>(PAGE_NUM);
	@Inject
	private FutureCrossOrderModel model;
	@FXML
	private Button refreshBtn;

	@FXML
	private Button btnOrderCancel;
	@Inject
	private MxAlert alert;
	/**
	 * Reused by clickOrder to hold just the one double-clicked order.
	 */
	private ObservableList<FutureCrossOrder> selectList = FxUtils.newList();
	@FXML
	private TextField searchText;

	@Inject
	private ExecutorService exe;

	@Inject
	private UserPreOrderTips setTips;
	@Inject
	protected IUiRightService rightsModel;
	@Inject
	private CcsCancelFactory ccf;
	@Inject
	private DialogFactory df;
	@FXML
	private Label lbCurrentCount;
	@FXML
	private Label lbTotalCount;
	/**
	 * One entry per order handled in the last confirmCancelOrder run, true only when
	 * model.cancelOrder returned 1.
	 */
	private ObservableList<Boolean> returnList = FxUtils.newList();

	private static final Logger logger = LogManager.getLogger(FutureCrossOrderPart.class);

	public int getDelayTime() {
		return 0;
	}

	private MxNode node;
	@Inject
	protected MEventService es;

	@FXML
	public void initialize() {
		// With this policy, a header-click sort calls refreshOrder after sorting.
		tableCOrder.setSortPolicy(DEFAULT_SORT_POLICY);

		// The weak wrapper stays alive only because the lstnModel field keeps a strong reference,
		// so the listener lasts as long as this part.
		model.changedProperty().addListener(new WeakInvalidationListener(lstnModel));
		node = of.create(MxNode.class).load("ord_status", "");
		query();

		bingUI();
		createCrossTable();
		buildeCtxtMenu();
		// Double-click cancelling is wired only when registerCheck returns true for the cancel
		// right.
		if (rightsModel.registerCheck(btnOrderCancel, "cms.tmx.future.part.strategy.crossorder_cancel")) {
			TableUtils.doubleClicked(tableCOrder, item -> {
				clickOrder();
				return true;
			});
		}

		// Upward wheel movement (positive delta) is ignored, and each downward step tries to load
		// another page.
		tableCOrder.setOnScroll(ob -> {
			if (ob.getDeltaY() > 0)
				return;
			loadNewData();
		});
		refreshOrder();

		// The vertical scroll bar is found through the event target's text and looked up lazily
		// once. Only forward drags past 90% of its max load more. For example, with max 1.0, last
		// 0.85 and value 0.92, a page is loaded.
		tableCOrder.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
			if (event.getTarget().toString().contains("ScrollBarSkin")) {
				if (bar == null) {
					bar = ((ScrollBar) tableCOrder.lookup(".scroll-bar:vertical"));
				}
				double old = lastPosition;
				if (bar.getValue() <= lastPosition) {
					lastPosition = bar.getValue();
					return;
				}
				lastPosition = bar.getValue();
				if (bar.getValue() >= bar.getMax() * 0.9) {
					logger.info("----------------------");
					logger.info(new StringBuilder().append("getvalue").append(bar.getValue()).toString());
					logger.info(new StringBuilder().append("last").append(old).toString());
					logger.info(new StringBuilder().append("max").append(bar.getMax()).toString());

					loadNewData();
				}
			}
		});
		// Double clicks are left to the cancel handler. A single click posts the selected order's
		// code as an INPUT_CTP_MARKET_MAKING event.
		tableCOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			if (event.getClickCount() == 2)
				return;
			FutureCrossOrder crossOrder = tableCOrder.getSelectionModel().getSelectedItem();
			if (crossOrder == null)
				return;
			MEvent e = new MEvent();
			e.put("input_ctp_market_making", crossOrder.getCode());
			es.postEvent(MxTopic.INPUT_CTP_MARKET_MAKING, e);
		});
	}

	/**
	 * Stops once the page shows as many rows as the model holds. Otherwise num goes from 100 to
	 * 200, for example, and lstnModel rebuilds the page with the larger size.
	 */
	private void loadNewData() {
		if (model.getOrderList().size() == mList.getPageList().size()) {
			return;
		}
		mList.num = mList.num + PAGE_NUM;
		lstnModel.invalidated(null);
	}

	/**
	 * Cancels only the double-clicked row, after the status check and the confirmation dialog.
	 */
	private void clickOrder() {
		selectList.clear();
		FutureCrossOrder cs = tableCOrder.getSelectionModel().getSelectedItem();
		if (cs == null)
			return;

		selectList.add(cs);

		if (!checkOneStatus((selectList))) {
			return;
		}
		if (!valid(selectList))
			return;

		confirmCancelOrder(selectList);
	}

	/**
	 * Orders whose legs are not cancellable are recorded as false without calling the model. An
	 * MException stops the loop and shows only the error, with no summary.
	 */
	private void confirmCancelOrder(List<FutureCrossOrder> list) {
		returnList.clear();
		try {
			for (FutureCrossOrder cs : list) {
				if (canBeCancel(cs.getOrdStatus())) {
					int status = model.cancelOrder(cs.getAccntId(), cs.getSecAccntId(), 0, cs.getCode(), cs.getMarket(),
							cs.getType(), cs);
					if (status == 1) {
						returnList.add(true);
					} else {
						returnList.add(false);
					}
				} else {
					returnList.add(false);
				}
			}
		} catch (MException e) {
			alert.alert(ERROR, e.getMessage());
			return;
		}

		// The success and failure counts come from the true and false entries. For example,
		// results true, false, true report 2 submitted and 1 failed.
		alert.check(!setTips.getCancelOrderTips(), INFORMATION,
				"撤单提交成功:" + returnList.filtered(each -> each).size() + "笔" + "\n" + "失败:"
						+ returnList.filtered(each -> !each).size() + "笔");
	}

	private void bingUI() {
		FxUtils.makePC(refreshBtn, "strong", true);
		// The pattern allows ASCII letters, digits, underscore, hyphen and CJK ideographs, and 32
		// is passed as the formatter's limit.
		searchText.setTextFormatter(new MxFormatter("[A-Za-z0-9_一-龥\\-]*", 32));
		searchText.textProperty().addListener(new WeakInvalidationListener(lstnSearch));
	}

	private boolean canBeCancel(int crossOrderStatus) {
		if (check(crossOrderStatus)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True if either leg is cancellable. For example, 4850 splits into 48 and 50, and 48 is
	 * enough.
	 */
	private boolean check(int crossOrderStatus) {
		int firstLegStatus = getFirstLeg(crossOrderStatus);
		int secondLegStatus = getSecondLeg(crossOrderStatus);
		if (legCanBeCancel(firstLegStatus) || legCanBeCancel(secondLegStatus)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only leg codes 48 and 49 count as cancellable. The string comparison gives the same result
	 * as comparing the integers.
	 */
	private boolean legCanBeCancel(int legOrderStatus) {
		if (String.valueOf(legOrderStatus).equals("48") || String.valueOf(legOrderStatus).equals("49")) {
			return true;
		} else {
			return false;
		}
	}

	// The cross order status holds the first leg's status in the hundreds and the second leg's in the last two digits
	private int getFirstLeg(int ordStatus) {
		return ordStatus / 100;
	}

	/**
	 * For example, 4950 % 100 gives 50 for the second leg.
	 */
	private int getSecondLeg(int ordStatus) {
		return ordStatus % 100;
	}

	private void createCrossTable() {
		CheckBox checkBox = new CheckBox();
		// The header check box sets the flag on every filtered order in mList.getList(), not just
		// the visible page.
		checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (obv, old, now) -> mList.getList()
				.forEach(e -> e.setSelected(now)));
		selected.setGraphic(checkBox);
		selected.setCellValueFactory(data -> data.getValue().selectedProperty());
		selected.setCellFactory(data -> new MxCheckBoxTableCell());
		selected.setSortable(false);
		// The table is made editable so the check-box column can be toggled.
		selected.getTableView().setEditable(true);

		id.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getId()));
		source.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getSource()));
		ordTime.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrdTime()));
		code.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getCode()));
		user.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUser()));
		legStatus.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getLegStatus()));
		// Status detail uses AutoTableCell for error highlighting. The value comes from the
		// order's own property, so updates to it repaint the cell.
		statusDetail.setCellFactory(data -> new AutoTableCell<>());
		statusDetail.setCellValueFactory(data -> data.getValue().statusDetailProperty());
		investorSecId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorSecId()));
		investorId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorId()));

		tableCOrder.setPlaceholder(new Label());
		// Binding to the page list means each updatePageList call changes the rows shown.
		tableCOrder.setItems(mList.getPageList());

	}

	/**
	 * Shows the row order's status detail and splits its ordStatus into two legs, as getFirstLeg
	 * and getSecondLeg do. It then toggles the etfErrorStatus pseudo-class on the whole row.
	 */
	public class AutoTableCell<S, T> extends TableCell<FutureCrossOrder, T> {
		@Override
		protected void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			if (getTableRow() != null) {
				FutureCrossOrder orderExtra = getTableRow().getItem();
				boolean bFirstLegErr = false;
				boolean bSecondLegErr = false;
				if (orderExtra == null)
					return;
				int ordStatus = orderExtra.getOrdStatus();
				setText(orderExtra.getStatusDetail());
				int firstLegStatus = ordStatus / 100;
				int secondLegStatus = ordStatus % 100;

				// Any leg status outside this set marks the row as an error
				switch (String.valueOf(firstLegStatus)) {
				case "48":
				case "49":
				case "50":
				case "52":
				case "54":
				case "70":
				case "90":
					bFirstLegErr = false;
					break;
				default:
					bFirstLegErr = true;
					break;
				}

				switch (String.valueOf(secondLegStatus)) {
				case "48":
				case "49":
				case "50":
				case "52":
				case "54":
				case "70":
				case "90":
					bSecondLegErr = false;
					break;
				default:
					bSecondLegErr = true;
					break;
				}
				// For example, 4870 gives legs 48 and 70, both allowed, so there is no error. 4855
				// gives a second leg of 55, which marks the row.
				FxUtils.makePC(getTableRow(), "etfErrorStatus", bFirstLegErr || bSecondLegErr);
			}
		}
	}

	/**
	 * Last scroll-bar value seen by the drag filter, so that only forward movement triggers
	 * loading.
	 */
	private double lastPosition = 0;

	private ScrollBar bar;

	/**
	 * Matches when the trimmed search text appears in any of seven fields. Empty text matches
	 * every order, since contains("") is true. Any exception during the match, such as a null
	 * field, excludes the order.
	 */
	private Predicate<FutureCrossOrder> pd = cross -> {
		String text = searchText.getText().trim();
		try {
			boolean flag = false;
			flag = cross.getId().contains(text) || cross.getCode().contains(text) || cross.getInstName().contains(text)
					|| cross.getAccntId().contains(text) || cross.getSecAccntId().contains(text)
					|| cross.getSource().contains(text) || cross.getUser().contains(text);
			return flag;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	};

	/**
	 * Copies the model list while holding its lock, then filters it into mList, sorts it and
	 * recomputes the page. Label and table updates go through Platform.runLater. loadNewData calls
	 * this listener directly with null.
	 */
	private InvalidationListener lstnModel = ob -> {
		if (model.getOrderList() != null) {
			List<FutureCrossOrder> newList = new ArrayList<FutureCrossOrder>();
			synchronized (model.getOrderList()) {
				newList.addAll(model.getOrderList());
			}
			mList.update(newList, pd);
			sort();
			mList.updatePageList();
			Platform.runLater(() -> {
				tableCOrder.refresh();
				lbTotalCount.setText(String.valueOf(model.getOrderList().size()));
				lbCurrentCount.setText(String.valueOf(mList.getPageList().size()));
			});
		}
	};
	/**
	 * Unlike lstnModel, this filters straight from the model list without copying it or taking its
	 * lock.
	 */
	private InvalidationListener lstnSearch = ob -> {
		if (model.getOrderList() != null) {
			mList.filter(model.getOrderList(), pd);
			sort();
			mList.updatePageList();
			Platform.runLater(() -> {
				tableCOrder.refresh();
				lbTotalCount.setText(String.valueOf(model.getOrderList().size()));
				lbCurrentCount.setText(String.valueOf(mList.getPageList().size()));
			});
		}
	};

	public Callback<TableView<FutureCrossOrder>, Boolean> DEFAULT_SORT_POLICY = new SortPolicy<FutureCrossOrder>() {

		@Override
		public void afterSort() {
			refreshOrder();
		}

	};

	private void sort() {
		try {
			// The base order is id descending, then a stable sort by sortNum ascending. Orders
			// with equal sortNum therefore stay in descending id order.
			mList.getList().sort((o1, o2) -> +(o2.getId()).compareTo(o1.getId()));
			mList.getList().sort((o1, o2) -> o1.getSortNum() - o2.getSortNum());
			ObservableList<TableColumn<FutureCrossOrder, ?>> sortOrder = tableCOrder.getSortOrder();
			// Each column in the sort order is applied from last to first as a full stable sort, so
			// the first column in the list wins and later ones only break its ties.
			for (int i = sortOrder.size() - 1; i >= 0; i--) {
				TableColumn<FutureCrossOrder, ?> column = sortOrder.get(i);
				mList.getList().sort((o1, o2) -> {
					try {
						// The getter is found by reflection from the column id. For example, id
						// "code" maps to getCode. Values are cast to String, and any failure
						// compares as equal.
						Method method = FutureCrossOrder.class
								.getMethod(new StringBuilder().append("get").append(capitalize(column.getId())).toString());
						String sort1 = (String) method.invoke(o1);
						String sort2 = (String) method.invoke(o2);
						if (column.getSortType() == SortType.ASCENDING) {
							return sort1.compareTo(sort2);
						} else {
							return sort2.compareTo(sort1);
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
	 * Subtracting 32 from the first character turns an ASCII lowercase letter into uppercase, for
	 * example 'c' (99) to 'C' (67).
	 */
	public static String capitalize(final String name) {
		final char[] cs = name.toCharArray();
		cs[0] -= 32;
		return String.valueOf(cs);
	}

	@PreDestroy
	private void close() {
	}

	private void query() {
		// Runs model.query on the executor; results come back through the model's changed
		// property.
		exe.execute(() -> model.query());
	}

	/**
	 * Shown when no order is checked; the next message is shown when no checked order has a
	 * cancellable leg.
	 */
	private static final String VALIDCHOOSE = "请勾选待撤做市单";
	private static final String VALIDENOCANCEL = "所选列表存在无法撤单的做市单,请重新选择";

	/**
	 * Checks only the first element, since clickOrder passes a one-element list.
	 */
	private boolean checkOneStatus(List<FutureCrossOrder> list) {
		boolean flag = alert.check(canBeCancel(list.get(0).getOrdStatus()), INFORMATION, VALIDENOCANCEL);
		return flag;
	}

	/**
	 * Passes when the list is non-empty and at least one order has a leg at 48 or 49. Because of
	 * &&, the second alert runs only if the first check passed. Non-cancellable orders are skipped
	 * later in confirmCancelOrder.
	 */
	private boolean checkMoreStatus(ObservableList<FutureCrossOrder> list) {
		ObservableList<FutureCrossOrder> filterList = list.filtered(each -> {
			return String.valueOf(getFirstLeg(each.getOrdStatus())).equals("48")
					|| String.valueOf(getFirstLeg(each.getOrdStatus())).equals("49")
					|| String.valueOf(getSecondLeg(each.getOrdStatus())).equals("48")
					|| String.valueOf(getSecondLeg(each.getOrdStatus())).equals("49");
		});

		boolean flag = alert.check(!list.isEmpty(), INFORMATION, VALIDCHOOSE)
				&& alert.check(!filterList.isEmpty(), INFORMATION, VALIDENOCANCEL);
		return flag;
	}

	private boolean valid(List<FutureCrossOrder> list) {
		if (check(list)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds one CcsCancelEntrust per order, tipped with its cross-order id, for the confirmation
	 * dialog. Returns true only when the user closes it with OK.
	 */
	private boolean check(List<FutureCrossOrder> list) {

		CcsCancelConfirmDialog obj = of.create(CcsCancelConfirmDialog.class);
		List<CcsCancelEntrust> enList = new LinkedList<CcsCancelEntrust>();
		for (FutureCrossOrder or : list) {

			CcsCancelEntrust en = ccf.createCcsSingle(or.getAccntId(), or.getSecAccntId());
			en.setSec(or.getCode());
			en.setSecName(or.getInstName());
			en.setAcc(or.getInvestorId());
			en.setSecAcc(or.getInvestorSecId());
			en.setMarket(or.getMarket());
			en.setOrderType(or.getOrdType());
			en.setTip(new StringBuilder().append("做市单编号：").append(or.getId()).toString());
			enList.add(en);
		}
		obj.setList(enList);
		obj.setDialogType("撤单");
		MxDialog dialog = df.create(obj, "撤单确认");
		if (dialog.launch() != ButtonType.OK) {
			return false;
		}
		return true;
	}

	/**
	 * Uses checked orders from the whole filtered list, not just the visible page. refreshOrder
	 * runs even when the dialog is declined.
	 */
	@FXML
	public void cancelOrder() {
		ObservableList<FutureCrossOrder> list = (ObservableList<FutureCrossOrder>) mList.getList()
				.filtered(p -> p.isSelected());
		if (!checkMoreStatus(list))
			return;
		if (valid(list))
			confirmCancelOrder(list);
		refreshOrder();
	}

	@FXML
	public void refreshOrder() {
		ObservableList<FutureCrossOrder> list = FxUtils.newList();
		for (FutureCrossOrder selectedOrder : mList.getPageList().filtered(p -> p.isSelected())) {
			list.add(selectedOrder);
		}
		exe.execute(() -> model.query());
		for (FutureCrossOrder newOrder : mList.getPageList()) {
			for (FutureCrossOrder oldOrder : list) {
				if (newOrder.getId().equals(oldOrder.getId())) {
					newOrder.setSelected(false);
				}
			}
		}
	}

	/**
	 * The table's context menu offers copy, refresh and Excel export.
	 */
	private void buildeCtxtMenu() {

		MenuItem itemCopy = new MenuItem("复制");
		MenuItem itemRef = new MenuItem("刷新");
		MenuItem itemExport = new MenuItem("导出EXCEL");
		itemRef.setOnAction(value -> {
			refreshOrder();
		});
		itemCopy.setOnAction(event -> copy());

		itemExport.setOnAction(event -> export());
		ContextMenu cxt = new ContextMenu(itemCopy, itemRef, itemExport);
		tableCOrder.setContextMenu(cxt);
	}

	private void copy() {
		// Copies every filtered row with the header while holding the list's lock.
		synchronized (mList.getList()) {
			TableUtils.copyContentWithHead(tableCOrder, mList.getList());
		}
	}

	/**
	 * Takes a copy of the list under its lock, then writes the workbook on the executor so the FX
	 * thread is not held. Errors are logged and shown through Platform.runLater.
	 */
	private void export() {
		List<FutureCrossOrder> listOrder = new ArrayList<FutureCrossOrder>();
		synchronized (mList.getList()) {
			listOrder.addAll(mList.getList());
		}
		exe.execute(() -> {
			try {
				ExcelUtils.writeExcel(tableCOrder, listOrder, "做市单查询");
			} catch (Exception e) {
				logger.error("导出EXCEL异常", e);
				Platform.runLater(() -> alert.alert(ERROR, e.getMessage()));
			}
		});
	}

}
