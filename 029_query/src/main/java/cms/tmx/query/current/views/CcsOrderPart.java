/*
 * Displays CcsOrder records from an order query model in a sortable, searchable JavaFX table
 * inside an e4 part. When the model's changed property fires, the part copies the model list and
 * rebuilds the shown rows on the FX thread. Edits in the search field re-filter the model list
 * through the predicate pd, which subclasses can narrow through premise or widen through extend.
 * Price and average-price cells take their decimal places from reference data looked up per
 * instrument, and the side cell colours its label by the order side. Listeners are added in
 * initialize and removed in close, so the two must stay paired.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.query.current.models.CcsOrderModel;
import cms.tmx.query.current.models.OrderQueryModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.net.URL;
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

/**
 * Subclasses can reuse this part's FXML through getFXMLLocation, swap the data source by
 * overriding getModel, and change the search through premise and extend.
 */
public class CcsOrderPart extends MxPart {

	@FXML
	protected TableView<CcsOrder> tableOrder;

	// 产品代码
	@FXML
	private TableColumn<CcsOrder, String> colSecId;

	// 产品名称
	@FXML
	private TableColumn<CcsOrder, String> colSecName;

	// 业务类型
	@FXML
	private TableColumn<CcsOrder, MxNode> colSecSide;

	// 委托时间
	@FXML
	private TableColumn<CcsOrder, String> colOrdTime;

	// 委托状态
	@FXML
	private TableColumn<CcsOrder, MxNode> colOrdStatus;

	// 交易市场
	@FXML
	private TableColumn<CcsOrder, MxNode> colMarket;

	// 货币单位
	@FXML
	private TableColumn<CcsOrder, String> colUnit;

	// 委托号
	@FXML
	private TableColumn<CcsOrder, String> colOrderId;

	// 资金帐号
	@FXML
	private TableColumn<CcsOrder, String> colAccId;

	// 交易所股东号
	@FXML
	private TableColumn<CcsOrder, String> colSecAcc;

	// 委托价格
	@FXML
	private TableColumn<CcsOrder, Number> colPrice;

	// 委托数量
	@FXML
	private TableColumn<CcsOrder, Number> colOrderQty;

	// 委托种类
	@FXML
	private TableColumn<CcsOrder, String> colType;

	// 委托金额
	@FXML
	private TableColumn<CcsOrder, Number> colOrderAmt;

	// 冻结资金
	@FXML
	private TableColumn<CcsOrder, Number> colFrozenAmt;

	// 成交股数
	@FXML
	private TableColumn<CcsOrder, Number> colDoneVol;

	// 成交百分比
	@FXML
	private TableColumn<CcsOrder, Number> colPercent;

	// 成交均价
	@FXML
	private TableColumn<CcsOrder, Number> colAvgPrice;

	// 返回信息
	@FXML
	private TableColumn<CcsOrder, String> colInfo;

	// 委托人
	@FXML
	private TableColumn<CcsOrder, String> colUser;

	// 委托人姓名
	@FXML
	private TableColumn<CcsOrder, String> colUserName;

	@FXML
	protected TableColumn<CcsOrder, String> colReference;

	@FXML
	protected TextField searchText;

	@Inject
	protected CcsOrderModel model;

	@Inject
	protected IRefDataMng refMng;

	private static final Logger logger = LogManager.getLogger(CcsOrderPart.class);

	@Inject
	private MxAlert alert;

	/**
	 * Holds the rows tableOrder shows: createTable binds its list as the table's items, and both
	 * listeners rewrite it from the model list.
	 */
	protected MxList<CcsOrder> mxList = new MxList<CcsOrder>();

	/* 搜索框的筛选 */
	protected Predicate<CcsOrder> pd = en -> {
		// A blank or all-space search trims to "", and contains("") is true, so every order that
		// passes premise is shown.
		String text = searchText.getText().trim();
		// premise is checked first, so a subclass can hide an order whatever the search text says.
		if (!premise(en)) return false;

		// Matching is a case-sensitive substring test on each field in turn; for example "600"
		// matches a security id "600519".
		if (en.getInstrument().getSecId().contains(text)) return true;

		if (en.getInstrument().getSymbol().contains(text)) return true;

		if (en.getOrderId().contains(text)) return true;

		if (en.getUserId().contains(text)) return true;

		if (en.getUserName().contains(text)) return true;

		// extend only runs when none of the built-in fields matched, letting a subclass add extra
		// searchable fields.
		if (extend(en)) return true;

		return false;
	};

	/**
	 * Hook for subclasses that must restrict which orders can appear at all; the base part admits
	 * every order.
	 */
	public boolean premise(CcsOrder order) {

		return true;
	}

	/**
	 * Hook for subclasses to add match rules; the base part adds none.
	 */
	public boolean extend(CcsOrder order) {
		return false;
	}

	@Focus
	public void onFocus() {
		// Redraws the cells, so values read from the order objects when a cell is built are read
		// again.
		tableOrder.refresh();
	}

	/* 监听数据的变更 */
	protected InvalidationListener lstnModel = ob -> refreshList();

	/* 监听文本框内容的变更 */
	protected InvalidationListener lstnSearch = ob -> {
		// The model list is locked while it is read so it cannot change during filtering;
		// refreshList takes the same lock.
		synchronized (getModel().getList()) {
			mxList.filter(getModel().getList(), pd);
		}
	};

	@Inject
	private LoadPartModel load;

	private void refreshList() {
		// The model list is copied under its lock so the FX-thread task below works on a snapshot,
		// not on a list other threads may still change.
		List<CcsOrder> newList = Collections.synchronizedList(new ArrayList<CcsOrder>());
		synchronized (getModel().getList()) {
			newList.addAll(getModel().getList());
		}
		// The list update and the table re-sort are posted to the FX thread because model changes
		// may arrive from other threads; the rows are redrawn, as an updated order (a cancel, a fill)
		// keeps its row object.
		Platform.runLater(() -> {
			mxList.update(newList, pd);
			// ordTime is compared as a string, newest first, by swapping o1 and o2; this presets
			// the order before the table applies its own sort.
			Collections.sort(mxList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
			// tableOrder.sort reapplies the sort order set in createTable, which is descending by
			// order time.
			tableOrder.sort(); tableOrder.refresh();
		});
	}

	@FXML
	public void initialize() {
		// Listeners are registered before the first query, so a change fired by that query reaches
		// refreshList; the columns are built before data arrives.
		listener();
		createTable();
		refresh();

		onFocus();

		// An event filter sees every click on the table, including clicks that only change the
		// selection, and reads the row that is selected at that moment.
		tableOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, (event) -> {
			/* 获取当前选中的行 */
			CcsOrder order = tableOrder.getSelectionModel().getSelectedItem();
			if (order == null) return;

			// The container id has its dashes replaced by dots before comparison, so an id of
			// "cms-tmx-bond-part-order" matches the check below.
			String viewId = p.getParent().getParent().getId().replaceAll("-", ".");

			/* 只有在债券的委托查询dialog才需要转发此事件 */
			if (viewId.equals("cms.tmx.bond.part.order")) {
				// The event carries the order's security code and raw market value.
				MEvent e = new MEvent();
				e.put(MxDict.SEC_CODE, order.getSecId());
				e.put(MxDict.T_MARKET, order.getInstrument().getMarket().getRaw());

				es.postEvent(MxTopic.INPUT_BOND_TRADE, e);
			}
		});
	}

	/**
	 * Each listener added here is removed in close; adding them twice would run each refresh
	 * twice.
	 */
	protected void listener() {
		getModel().changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);
	}

	@PreDestroy
	protected void close() {
		// Removing the listeners stops the model from keeping this part reachable and calling
		// refreshList after the part is gone.
		getModel().changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
	}

	@FXML
	public void refresh() {
		// Only asks the model to query; the table changes once the model's changed property fires
		// and lstnModel runs refreshList.
		getModel().query();
	}

	@FXML
	public void copy() {
		// Copies the table's contents together with its column headers.
		TableUtils.copyContentWithHead(tableOrder);
	}

	@FXML
	public void exportExcel() {
		try {
			// Writes the table to a workbook under the name "委托查询".
			ExcelUtils.writeExcel(tableOrder, "委托查询");
		} catch (Exception e) {
			// A failed export is logged with its stack trace and shown to the user as an error
			// alert with the exception message.
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	protected void createTable() {
		colSecId.setCellValueFactory((data) -> data.getValue().getInstrument().secIdProperty());
		colSecName.setCellValueFactory((data) -> data.getValue().getInstrument().symbolProperty());
		colSecSide.setCellValueFactory((data) -> new SimpleObjectProperty<MxNode>(data.getValue().getSide()));
		colSecSide.setCellFactory((column) -> new SideCell());
		// Numeric columns wrap the order's current value in a new property on each call, so they
		// show fresh values only when the cell is rebuilt, as onFocus and refreshList do.
		colPrice.setCellValueFactory((data) -> new SimpleDoubleProperty(data.getValue().getPrice()));
		colPrice.setCellFactory((column) -> new PriceCell());
		colOrderQty.setCellValueFactory((data) -> new SimpleIntegerProperty(data.getValue().getOrderQty()));
		colOrderQty.setCellFactory((column) -> new NumberTableCell());
		colOrderAmt.setCellValueFactory((data) -> new SimpleDoubleProperty(data.getValue().getOrderAmt()));
		colOrderAmt.setCellFactory((column) -> new PriceCell());
		colFrozenAmt.setCellValueFactory((data) -> new SimpleDoubleProperty(data.getValue().getFrozenMargin()));
		colFrozenAmt.setCellFactory((column) -> new PriceCell());
		colDoneVol.setCellValueFactory((data) -> new SimpleIntegerProperty(data.getValue().getCumQty()));
		colDoneVol.setCellFactory((column) -> new NumberTableCell());
		colPercent.setCellValueFactory((data) -> new SimpleDoubleProperty(data.getValue().getDonePercent()));
		colPercent.setCellFactory((column) -> new DoubleTableCell());
		colAvgPrice.setCellValueFactory((data) -> new SimpleDoubleProperty(data.getValue().getAvgPx()));
		colAvgPrice.setCellFactory((column) -> new AvgPriceCell());
		colType.setCellValueFactory((data) -> new SimpleStringProperty(data.getValue().getOrdTypeDesc()));
		colOrdTime.setCellValueFactory((data) -> new SimpleStringProperty(data.getValue().getOrdTime()));
		colOrdStatus.setCellValueFactory((data) -> new SimpleObjectProperty<MxNode>(data.getValue().getOrdStatus()));
		colMarket.setCellValueFactory((data) -> data.getValue().getInstrument().marketProperty());
		colUnit.setCellValueFactory((data) -> new SimpleStringProperty(data.getValue().getUnit()));
		colOrderId.setCellValueFactory((data) -> new SimpleStringProperty(data.getValue().getOrderId()));
		colAccId.setCellValueFactory((data) -> new SimpleStringProperty(data.getValue().getInvestorId()));
		colSecAcc.setCellValueFactory((data) -> new SimpleStringProperty(data.getValue().getInverstorSecId()));
		colInfo.setCellValueFactory((data) -> new SimpleStringProperty(data.getValue().getErrInfo()));
		colInfo.setCellFactory((column) -> new TooltipTableCell<CcsOrder, String>() {
			@Override
			public String tooltip() {
				// Returns the order's error info as the tooltip for rows that hold an order, and
				// null for empty rows.
				if (getTableRow().getItem() != null) {
					return getValue().getErrInfo();
				}
				return null;
			}
		});
		colUser.setCellValueFactory((data) -> new SimpleStringProperty(data.getValue().getUserId()));
		colUserName.setCellValueFactory((data) -> new SimpleStringProperty(data.getValue().getUserName()));
		colReference.setCellValueFactory((data) -> new SimpleStringProperty(data.getValue().getReference()));

		// The table shows mxList's list directly, so every update or filter on mxList changes the
		// visible rows.
		tableOrder.setItems(mxList.getList());
		tableOrder.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableOrder);
		// Descending order time plus adding the column to the sort order makes the newest orders
		// appear first by default.
		colOrdTime.setSortType(TableColumn.SortType.DESCENDING);
		tableOrder.getSortOrder().add(colOrdTime);
	}

	@Override
	protected URL getFXMLLocation() {
		// The default lookup comes first, so a subclass with its own FXML file uses that file.
		URL url = super.getFXMLLocation();
		if (url == null) {
			/* 如果子类没有对应的fxml文件，那么就去找父类的fxml文件 */
			url = load.getClass().getResource(getClass().getSuperclass().getSimpleName() + ".fxml");
		}
		return url;
	}

	/*****************************************
	 * TABLE CELL
	 ****************************************/
	/* 价格内容数据 */
	private class PriceCell extends DoubleTableCell<CcsOrder> {
		/**
		 * Starts at 3 and keeps the last reference scale this cell saw, because a reused cell
		 * retains the field between rows.
		 */
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}

				CcsOrder order = CcsOrder.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(order.getInstrument().getSecType(), order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
				if (refItem != null) {
					// The scale comes from reference data keyed by security type, raw market and
					// security id; a scale of 2 prints 12.5 as "12.50".
					scale = refItem.getScale();
				}
				// The text is rendered only for non-empty cells that hold an order row.
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	/* 均价内容数据 */
	private class AvgPriceCell extends DoubleTableCell<CcsOrder> {
		/**
		 * Same default and reuse rule as PriceCell.
		 */
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}

				CcsOrder order = CcsOrder.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(order.getInstrument().getSecType(), order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
				if (refItem != null) {
					// Average prices get one more decimal place than the instrument's scale; a
					// scale of 2 gives three places, so 12.3456 prints with three decimals.
					scale = refItem.getScale() + 1;
				}
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	/* 业务类型数据 */
	private class SideCell extends TableCell<CcsOrder, MxNode> {
		private Label label = new Label();

		private SideCell() {
			// The style class is set once per cell; updateItem only swaps the text and the rise or
			// fall colour.
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(MxNode value, boolean empty) {
			// Empty rows drop the label so a reused cell shows nothing.
			if (empty) {
				setGraphic(null);
				return;
			}

			// The raw side is parsed to an int and compared with the case constants below.
			int side = StringUtils.parseInt(value.getRaw());

			label.setText(value.getValue());

			// The four buy-side constants fall through to rise styling; every other value,
			// including the listed sell-side constants, reaches the default and gets fall styling.
			switch (side) {
			/* BUY */
			case '1':

				/* BUY_OPEN_COVER */
			case 201:

				/*
				 * BUY_COVER
				 */
			case 'S':

				/* BUY_CLOSE */
			case 'G':
				CssUtils.makeRise(label);
				break;

			/* SELL */
			case '2':
				/*
				 * SELL_OPEN
				 */
			case 'B':

				/*
				 * SELL_CLOSE_COVER
				 */
			case 'U':

				/*
				 * SELL_CLOSE
				 */
			case 'F':

				default :
					CssUtils.makeFall(label);
					break;
			}
			setGraphic(label);
		}
	}

	/**
	 * Every listener, query and refresh in this part reaches the model through this method, so a
	 * subclass can override it to supply another OrderQueryModel.
	 */
	protected OrderQueryModel<CcsOrder> getModel() {
		return model;
	}

}
