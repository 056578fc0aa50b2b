/*
 * Displays order records from the injected model in a multi-select table that is filtered by a
 * search box and sorted by order time, newest first. When the model changes, a snapshot of its
 * list is copied under the list's lock. The snapshot is then filtered and sorted on the JavaFX
 * thread. Typing in the search box re-filters straight from the model list. A subscribed event
 * selects every row whose parent id equals the static parentID. Clicking a row posts its security
 * code to a trade-input topic, but only when the part sits in the expected container. Listeners
 * are added in initialize and removed in close.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.current.models.CtpOrderModel;
import cms.tmx.query.history.views.TypeCell;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.ui.di.Focus;

public class CtpOrderPart extends MxPart {

	/**
	 * Static, so every instance of this part shares it; the selection handler does nothing while
	 * it is empty.
	 */
	public static String parentID = "";

	// 委托记录列表
	@FXML
	protected TableView<CtpOrder> tableCtpOrder;
	// 父ID
	@FXML
	private TableColumn<CtpOrder, String> colParentId;
	// 来源
	@FXML
	private TableColumn<CtpOrder, String> colSource;
	// 合约代码
	@FXML
	private TableColumn<CtpOrder, String> colContId;
	// 合约名称
	@FXML
	private TableColumn<CtpOrder, String> colContName;
	// 交易所
	@FXML
	private TableColumn<CtpOrder, MxNode> colMarket;
	// 买卖
	@FXML
	private TableColumn<CtpOrder, MxNode> colSecSide;
	// 订单状态
	@FXML
	private TableColumn<CtpOrder, MxNode> colOrdStatus;
	// 开平
	@FXML
	private TableColumn<CtpOrder, MxNode> colOC;
	// 投保
	@FXML
	private TableColumn<CtpOrder, MxNode> colSH;
	// 委托号
	@FXML
	private TableColumn<CtpOrder, String> colOrderId;
	// 账户
	@FXML
	private TableColumn<CtpOrder, String> colAccId;
	// 股东
	@FXML
	private TableColumn<CtpOrder, String> colSecAcc;
	// 下单时间
	@FXML
	private TableColumn<CtpOrder, String> colOrdTime;
	// 委托价
	@FXML
	private TableColumn<CtpOrder, Number> colPrice;
	// 委托数量
	@FXML
	private TableColumn<CtpOrder, Number> colOrderQty;
	// 已成交
	@FXML
	private TableColumn<CtpOrder, Number> colDoneVol;
	// 完成度%
	@FXML
	private TableColumn<CtpOrder, Number> colPercent;
	// 均价
	@FXML
	private TableColumn<CtpOrder, Number> colAvgPrice;
	// 冻结(小计)
	@FXML
	private TableColumn<CtpOrder, Number> colFrzMargin;
	// 异常信息
	@FXML
	private TableColumn<CtpOrder, String> colInfo;
	// 用户
	@FXML
	private TableColumn<CtpOrder, String> colUser;
	// 用户名
	@FXML
	private TableColumn<CtpOrder, String> colUserName;
	// 类型
	@FXML
	private TableColumn<CtpOrder, String> colType;

	// 搜索框
	@FXML
	private TextField searchText;

	@Inject
	private CtpOrderModel model;

	@Inject
	private IRefDataMng refMng;

	@Inject
	private MxAlert alert;
	private static final Logger logger = LogManager.getLogger(CtpOrderPart.class);

	// 列表对象
	private MxList<CtpOrder> mxList = new MxList<>();

	// 搜索
	private Predicate<CtpOrder> pd = en -> {
		// Codes, names, user ID and user name are all matched case-insensitively. An empty
		// box keeps every row.
		String text = searchText.getText().toUpperCase().trim();
		// A row is kept when any of the four fields contains the upper-cased, trimmed search text,
		// so typing "ab" keeps a row whose code is "XAB1". Text that is empty after trimming is
		// contained in every string.
		if (!en.getInstrument().getSecId().toUpperCase().contains(text)
				&& !en.getInstrument().getSymbol().toUpperCase().contains(text) && !en.getUserId().toUpperCase().contains(text)
				&& !en.getUserName().toUpperCase().contains(text)) {
			return false;
		}
		return true;
	};

	// 刷新监听
	private InvalidationListener lstnModel = ob -> {
		// 源数据拷贝
		List<CtpOrder> newList = Collections.synchronizedList(new ArrayList<CtpOrder>());
		// The model list is copied under its own lock on the notifying thread. The FX-thread work
		// below therefore reads a fixed snapshot, not a list that may still be changing.
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}
		// The table's items are mxList's list, so filtering and sorting must run on the JavaFX
		// application thread.
		Platform.runLater(() -> {
			// 列表刷新、筛选、排序
			mxList.update(newList, pd);
			// Order times are compared as strings in descending order, so "09:31:05" comes before
			// "09:30:59". Sorting mxList's list reorders the table directly.
			Collections.sort(mxList.getList(), (o1, o2) -> {
				return o2.getOrdTime().compareTo(o1.getOrdTime());
			});
			// Reapplies any column sort the user has chosen, which takes priority over the time
			// order set just above.
			tableCtpOrder.sort();
		});
	};

	// 搜索监听
	protected InvalidationListener lstnSearch = ob -> {
		// Filters from the live model list under its lock rather than from a snapshot, because
		// this runs on every keystroke.
		synchronized (model.getList()) {
			mxList.filter(model.getList(), pd);
		}
	};

	// 事件监听
	protected MEventHandler handler = event -> {
		// The event's contents are never read; selection is driven only by the static parentID.
		if (parentID.isEmpty()) {
			return;
		}
		// Clearing the selection first means only rows matching the current parentID stay
		// selected. With multiple selection mode, every matching row is selected.
		tableCtpOrder.getSelectionModel().clearSelection();
		synchronized (mxList.getList()) {
			tableCtpOrder.getItems().forEach(item -> {
				if (item.getParentId().equals(CtpOrderPart.parentID)) {
					tableCtpOrder.getSelectionModel().select(item);
				}
			});
		}
	};

	@Focus
	public void onFocus() {
		tableCtpOrder.refresh();
	}

	@FXML
	public void initialize() {
		// Listeners are attached before query is called so that the change notification from the
		// first query is not missed.
		listener();
		refresh();
		// Binds the table to mxList's list. Rows are filled later by the model listener.
		createTableView();
		onFocus();
		tableCtpOrder.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		es.subscribe("future.cross.order.select.changed", handler);
		// Applies the current parentID at start-up. Passing null is fine because the handler
		// ignores its argument.
		handler.onEvent(null);
		tableCtpOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			CtpOrder order = tableCtpOrder.getSelectionModel().getSelectedItem();
			if (order == null) {
				return;
			}
			// The container id has its dashes replaced by dots before the comparison. In any other
			// container, clicks only change the selection.
			if (p.getParent().getParent().getId().replaceAll("-", ".").equals("cms.tmx.future.part.order")) {
				MEvent e = new MEvent();
				e.put("code", order.getSecId());
				es.postEvent(MxTopic.INPUT_CTP_FUTURE_TRADE, e);
			}
		});
	}

	protected void listener() {
		model.changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);
	}

	@PreDestroy
	private void close() {
		// Removing the listeners and the subscription stops the model and the event service from
		// calling into a disposed part.
		model.changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
		es.unSubscribe("future.cross.order.select.changed", handler);
	}

	@FXML
	public void refresh() {
		model.query();
	}

	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableCtpOrder);
	}

	@FXML
	public void exportExcel() {
		try {
			// Any export failure is logged and its message shown in an error alert instead of
			// propagating.
			ExcelUtils.writeExcel(tableCtpOrder, "委托查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	private void createTableView() {
		colParentId.setCellValueFactory(
				data -> new SimpleStringProperty(data.getValue().getParentId()));
		colSource.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getSource()));
		colContId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		colContName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		colMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
		colSecSide.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getSide()));
		colSecSide.setCellFactory(cell -> new SideCell<>());
		colOC.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getOcFlag()));
		colSH.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getShFlag()));
		colFrzMargin.setCellValueFactory(
				data -> new SimpleDoubleProperty(data.getValue().getFrozenMargin()));
		colFrzMargin.setCellFactory(column -> new DoubleTableCell());
		colPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getPrice()));
		colPrice.setCellFactory(column -> new PriceCell());
		colOrderQty.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getOrderQty()));
		colOrderQty.setCellFactory(column -> new NumberTableCell());
		colDoneVol.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getCumQty()));
		colDoneVol.setCellFactory(column -> new NumberTableCell());
		colPercent.setCellValueFactory(
				data -> new SimpleDoubleProperty(data.getValue().getDonePercent()));
		colPercent.setCellFactory(column -> new DoubleTableCell());
		colAvgPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getAvgPx()));
		colAvgPrice.setCellFactory(column -> new PriceCell());
		colOrdTime.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrdTime()));
		colOrdStatus.setCellValueFactory(
				data -> new SimpleObjectProperty<MxNode>(data.getValue().getOrdStatus()));
		colAccId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorId()));
		colSecAcc.setCellValueFactory(
				data -> new SimpleStringProperty(data.getValue().getInverstorSecId()));
		colOrderId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrderId()));
		colInfo.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getErrInfo()));
		colInfo.setCellFactory(column -> new TooltipTableCell<CtpOrder, String>() {
			@Override
			public String tooltip() {
				// Shows the full error text as a tooltip for rows that have an item. For an empty
				// row it returns null.
				if (getTableRow().getItem() != null) {
					return getValue().getErrInfo();
				}
				return null;
			}
		});
		colUser.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUserId()));
		colUserName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUserName()));
		colType.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getExecType()));
		colType.setCellFactory(cell -> new TypeCell<>());

		// An empty Label replaces the default placeholder, so an empty table shows nothing.
		tableCtpOrder.setPlaceholder(new Label());
		tableCtpOrder.setItems(mxList.getList());
		// Column widths are arranged after the items are bound.
		TableUtils.orgnizeClmWidth(tableCtpOrder);
	}

	private class PriceCell extends DoubleTableCell<CtpOrder> {

		/**
		 * Used when reference data has no entry for the instrument. The field is overwritten only
		 * when a lookup succeeds, so a reused cell keeps the last scale it found.
		 */
		int scale = 3;

		@Override
		public void updateItem(final Number item, final boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// The cell can be updated before it is attached to a row or item. In that case the
				// superclass's text is left as it is.
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				CtpOrder order = CtpOrder.class.cast(getTableRow().getItem());
				// Reference data is looked up by the market's raw value and the security code, so
				// each instrument's prices show at its own decimal scale.
				RefItem refItem = refMng.getItem(order.getInstrument().getMarket().getRaw(),
						order.getInstrument().getSecId());
				if (refItem != null) {
					scale = refItem.getScale();
				}
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}
}
