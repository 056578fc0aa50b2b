/*
 * Shows open orders as rows summed per account, reference, security, side and price, in a table
 * that a search box filters. initialize() hooks the model's changed property to refreshList(),
 * which copies the model list, folds it in createSumList(), and hands the result to mxList through
 * the predicate pd. Search text changes re-run the same predicate over the last summed list. The
 * shortcut model's search registry and selected part drive keyboard focus between the search box
 * and the table.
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
import cms.tmx.entity.factory.OrderFactory;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.query.current.models.CcsOrderModel;
import cms.tmx.query.current.models.InstructionShortcutModel;
import cms.tmx.query.current.models.OrderQueryModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.ui.di.Focus;

public class CcsOrderSumShortcutPart extends MxPart {
	@FXML
	private TableView<CcsOrder> tableOrder;

	@FXML
	private TableColumn<CcsOrder, String> colSecId, colSecName;
	@FXML
	private TableColumn<CcsOrder, MxNode> colSecSide;
	@FXML
	private TableColumn<CcsOrder, String> colAccId, colAccName;
	@FXML
	private TableColumn<CcsOrder, Number> colPrice, colOrderQty, colOrderAmt;
	@FXML
	private TableColumn<CcsOrder, String> colReference;
	@FXML
	private TextField searchText;

	@Inject
	private CcsOrderModel model;
	@Inject
	private IRefDataMng refMng;

	private static final Logger logger = LogManager.getLogger(CcsOrderSumShortcutPart.class);
	@Inject
	private MxAlert alert;

	private MxList<CcsOrder> mxList = new MxList<>();
	private List<CcsOrder> sumList = new ArrayList<>();

	@Inject
	private InstructionShortcutModel shortModel;

	@Inject
	private OrderFactory orderFactory;

	/**
	 * Rows pass only if premise() accepts them, and then only if the trimmed search text is
	 * contained in the security id or the symbol, or extend() matches. Empty text matches every
	 * row, since contains("") is true.
	 */
	private Predicate<CcsOrder> pd = en -> {
		String text = searchText.getText().trim();
		if (!premise(en)) {
			return false;
		}
		if (en.getInstrument().getSecId().contains(text)) {
			return true;
		}

		if (en.getInstrument().getSymbol().contains(text)) {
			return true;
		}
		if (extend(en)) {
			return true;
		}
		return false;
	};

	private InvalidationListener lstnModel = ob -> refreshList();
	/**
	 * Re-filters only the existing sumList and does not query the model again.
	 */
	private InvalidationListener lstnSearch = ob -> {
		synchronized (sumList) {
			mxList.filter(sumList, pd);
		}
	};

	@FXML
	public void initialize() {
		// Listeners are attached before refresh() so that the change the query raises reaches
		// refreshList().
		listener();
		createTable();
		refresh();
		onFocus();
		tableOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			CcsOrder order = tableOrder.getSelectionModel().getSelectedItem();
			if (order == null) {
				return;
			}
			// Only when that id, with '-' turned into '.', equals the bond order part's id is the
			// clicked order's security code and raw market posted on INPUT_BOND_TRADE. Clicks with
			// no selected row do nothing.
			if (p.getParent().getParent().getId().replaceAll("-", ".").equals("cms.tmx.bond.part.order")) {
				MEvent e = new MEvent();
				e.put(MxDict.SEC_CODE, order.getSecId());
				e.put(MxDict.T_MARKET, order.getInstrument().getMarket().getRaw());
				es.postEvent(MxTopic.INPUT_BOND_TRADE, e);
			}
		});
		shortModel.addSearch(searchText);
		// The weak wrapper leaves the listener held only by the lstnPart field, so it lives no
		// longer than this part.
		shortModel.selectedPartProperty().addListener(new WeakInvalidationListener(lstnPart));
		initKeyPressHandler();

	}

	@Override
	public void finalize() {
		shortModel.removeSearch(searchText);

	}

	/**
	 * @param order
	 * @return 全通过
	 */
	public boolean premise(CcsOrder order) {
		return true;
	}

	/**
	 * Hook for extra matches; the base version adds none.
	 */
	public boolean extend(CcsOrder order) {
		return false;
	}

	@Focus
	public void onFocus() {
		tableOrder.refresh();
	}

	private void refreshList() {

		// The model list is copied while holding its lock, so the summing loop reads a fixed
		// snapshot.
		List<CcsOrder> newList = Collections.synchronizedList(new ArrayList<>());
		synchronized (getModel().getList()) {
			newList.addAll(getModel().getList());
		}
		sumList = createSumList(newList);
		mxList.update(sumList, pd);

		// Sort and repaint go onto the FX thread because the model's change event may arrive on
		// another thread.
		Platform.runLater(() -> {
			tableOrder.sort();
			tableOrder.refresh();
		});
	}

	private String getKey(CcsOrder order) {
		// The key joins the values with no separator, e.g. account "A1", reference "R", security
		// "600000", side raw "1" and price 10.5 give "A1R600000110.5".
		String key = new StringBuilder(String.valueOf(order.getExtAccntId())).append(order.getReference())
				.append(order.getSecId()).append(order.getSide().getRaw()).append(order.getPrice()).toString();
		return key;
	}

	/**
	 * Returns one row per key, in the order each key first appears. Each row is a new "CCS" order
	 * from the factory, so the model's own orders are never changed.
	 */
	private List<CcsOrder> createSumList(List<CcsOrder> newList) {

		Map<String, CcsOrder> map = new HashMap<>();
		List<CcsOrder> list = new LinkedList<>();

		for (CcsOrder order : newList) {
			// Orders whose raw status is "52" or "56" are left out of the sums.
			if ("52".equals(order.getOrdStatus().getRaw()) || "56".equals(order.getOrdStatus().getRaw())) {
				continue;
			}
			String key = getKey(order);
			if (map.get(key) == null) {
				CcsOrder newOrder = CcsOrder.class.cast(orderFactory.create("CCS"));
				newOrder.update(order);
				if ("70".equals(order.getOrdStatus().getRaw())) {
					// For raw status "70" the first row takes off the withdrawn quantity, e.g. qty
					// 100 with wthQty 30 starts at 70.
					newOrder.setOrderQty(newOrder.getOrderQty() - (int) order.getWthQty());
				}
				list.add(newOrder);
				map.put(key, newOrder);
			} else {
				CcsOrder oldOrder = map.get(key);
				int qty = order.getOrderQty();
				/**
				 * 维护撤后量的展示
				 */
				if ("70".equals(order.getOrdStatus().getRaw())) {
					/** 撤后量也可适用负数 */
					qty -= (int) order.getWthQty();
				}

				double amount = order.getOrderAmt();
				int oldQty = oldOrder.getOrderQty();
				double oldAmount = oldOrder.getOrderAmt();
				oldOrder.setOrderQty(oldQty + qty);
				oldOrder.setOrderAmt(oldAmount + amount);
			}
		}
		return list;
	}

	private void initKeyPressHandler() {
		// Tab, Shift+Tab or Down in the search box moves focus to the table; runLater defers the
		// move until the key event has finished.
		searchText.setOnKeyPressed(event -> {
			if ((event.isShiftDown() && KeyCode.TAB == event.getCode()) || KeyCode.DOWN == event.getCode()
					|| KeyCode.TAB == event.getCode()) {
				Platform.runLater(() -> tableOrder.requestFocus());
			}
		});
		tableOrder.setOnKeyPressed(event -> {
			if (KeyCode.TAB == event.getCode()) {
				Platform.runLater(() -> searchText.requestFocus());
			}
		});
		// When the table gains focus with rows but no selection, the first row is selected so keys
		// act on a row at once.
		tableOrder.focusedProperty().addListener((ob, old, now) -> {
			if (now && tableOrder.getSelectionModel().getSelectedItem() == null
					&& !tableOrder.getItems().isEmpty()) {
				tableOrder.getSelectionModel().select(0);
			}
		});
	}
	
	private InvalidationListener lstnPart = ob -> {
		String partId = shortModel.getSelectedPart();
		// Focuses the table only when the shortcut model selects this part's id.
		if ("cms.tmx.instructions.part.shortcut.ordersum.query".equals(partId)) {
			Platform.runLater(() -> tableOrder.requestFocus());
		}
	};

	private void listener() {
		getModel().changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);
	}

	/**
	 * Detaches the listeners added in listener() so the model no longer holds this part.
	 */
	@PreDestroy
	private void close() {
		getModel().changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
	}

	@FXML
	public void refresh() {
		getModel().query();
	}

	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableOrder);
	}

	@FXML
	public void exportExcel() {
		try {
			ExcelUtils.writeExcel(tableOrder, "委托分价汇总");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	private void createTable() {

		colSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		colSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());

		// Values are wrapped in fresh properties, not bound ones, so cells change only when
		// refreshList() repaints the table.
		colSecSide.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getSide()));
		colSecSide.setCellFactory(column -> new SideCell());

		colPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getPrice()));
		colPrice.setCellFactory(column -> new PriceCell());

		colOrderQty.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getOrderQty()));
		colOrderQty.setCellFactory(column -> new NumberTableCell());

		colOrderAmt.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getOrderAmt()));
		colOrderAmt.setCellFactory(column -> new PriceCell());

		colAccId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorId()));
		colAccName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getAccName()));
		colAccName.setCellFactory(column -> new TooltipTableCell<CcsOrder, String>() {
			@Override
			public String tooltip() {
				return this.getValue() == null ? "" : this.getValue().getAccName();
			}
		});

		colReference.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getReference()));

		tableOrder.setItems(mxList.getList());
		tableOrder.setPlaceholder(new Label());
		// Items are set before the columns are sized, so TableUtils works on the table's current
		// content.
		TableUtils.orgnizeClmWidth(tableOrder);
	}

	private OrderQueryModel<CcsOrder> getModel() {
		return model;
	}

	private class PriceCell extends DoubleTableCell<CcsOrder> {
		/**
		 * scale is kept between updates of a reused cell, so when no RefItem is found the cell
		 * shows the last scale it used, 3 at first.
		 */
		int scale = 3; // default 3

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (this.getTableRow() == null || this.getTableRow().getItem() == null)
					return;
				CcsOrder order = CcsOrder.class.cast(this.getTableRow().getItem());
				// Decimal places come from the reference data found by security type, raw market
				// and security id.
				RefItem refItem = refMng.getItem(order.getInstrument().getSecType(),
						order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
				if (refItem != null) {
					scale = refItem.getScale();
				}
				this.setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	private class SideCell extends TableCell<CcsOrder, MxNode> {
		private Label label = new Label();

		private SideCell() {
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(MxNode value, boolean empty) {
			if (empty) {
				this.setGraphic(null);
				return;
			}
			// The raw side is parsed to an int; raw values 49, 71, 83 and 201 get the rise style
			// and every other value gets the fall style.
			int side = StringUtils.parseInt(value.getRaw());
			label.setText(value.getValue());
			switch (side) {
			case 49:
			case 71:
			case 83:
			case 201:
				CssUtils.makeRise(label);
				break;
			default:
				CssUtils.makeFall(label);
			}
			this.setGraphic(label);
		}
	}

}
