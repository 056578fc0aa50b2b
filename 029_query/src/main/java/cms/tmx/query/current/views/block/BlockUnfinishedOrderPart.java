/*
 * Shows unfinished block orders from the injected model in a JavaFX table, with a search box, a
 * select-all box, cancel actions, copy and Excel export. The model's changed property drives
 * refreshList, which copies the model list under its lock and then, on the FX thread, replaces
 * mlist, sorts newest first and reapplies the table's column sort. Typing in the search box
 * refilters the model list into mlist through pd, which subclasses can narrow with premise and
 * widen with extend. Both cancel actions gather rows from the table, ask for confirmation in a
 * dialog, and only then call model.cancel and show its result.
 */
package cms.tmx.query.current.views.block;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.BlockOrder;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.current.models.block.BlockUnfinishedModel;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BlockUnfinishedOrderPart extends MxPart {
	private static final Logger logger = LogManager.getLogger(BlockUnfinishedOrderPart.class);
	@FXML
	protected TableView<BlockOrder> tableUnOrder;

	@FXML
	protected TableColumn<BlockOrder, Boolean> selected;
	@FXML
	protected TableColumn<BlockOrder, String> colSecId;
	@FXML
	protected TableColumn<BlockOrder, String> colSecName;
	@FXML
	protected TableColumn<BlockOrder, MxNode> colSide;
	@FXML
	protected TableColumn<BlockOrder, MxNode> colType;
	@FXML
	protected TableColumn<BlockOrder, Number> colPrice;
	@FXML
	protected TableColumn<BlockOrder, Number> colOrderQty;
	@FXML
	protected TableColumn<BlockOrder, String> colUnit;
	@FXML
	protected TableColumn<BlockOrder, Number> colDoneVol;
	@FXML
	protected TableColumn<BlockOrder, MxNode> colOrdStatus;
	@FXML
	protected TableColumn<BlockOrder, String> colOrderId;
	@FXML
	protected TableColumn<BlockOrder, String> colOrdTime;
	@FXML
	protected TableColumn<BlockOrder, MxNode> colMarket;

	@FXML
	protected TableColumn<BlockOrder, String> colAccId;
	@FXML
	protected TableColumn<BlockOrder, String> colSecAcc;
	@FXML
	protected TableColumn<BlockOrder, String> colSysTrader;
	@FXML
	protected TableColumn<BlockOrder, String> colOurTrader;
	@FXML
	protected TableColumn<BlockOrder, String> colContractNo;
	@FXML
	protected TableColumn<BlockOrder, String> colOppositeTradingUnit;
	@FXML
	protected TableColumn<BlockOrder, String> colOppositeTrader;
	@FXML
	protected TableColumn<BlockOrder, String> colContact;
	@FXML
	protected TableColumn<BlockOrder, String> colRemark;

	@FXML
	protected TextField searchText;
	@FXML
	protected CheckBox cbxAll;
	@FXML
	protected Button btnAllOrderCancel;

	@Inject
	private BlockUnfinishedModel model;
	@Inject
	private MxAlert alert;
	@Inject
	protected IRefDataMng refMng;
	@Inject
	protected MObjFactory of;
	@Inject
	protected DialogFactory df;

	/**
	 * Backing list for the table; createTable sets mlist.getList() as the table items, so both
	 * refreshes and search filtering show up there directly.
	 */
	private MxList<BlockOrder> mlist = new MxList<>();

	protected InvalidationListener lstnModel = ob -> refreshList();

	/**
	 * premise is checked first and can reject a row outright; otherwise the row matches if its
	 * secId, symbol or orderId contains the trimmed search text, or if extend accepts it. An empty
	 * box matches every row that passes premise, because contains("") is true. For example, " 600
	 * " is trimmed to "600" and matches secId "600519".
	 */
	protected Predicate<BlockOrder> pd = en -> {
		String text = searchText.getText().trim();
		if (!premise(en))
			return false;
		if (en.getInstrument().getSecId().contains(text))
			return true;
		if (en.getInstrument().getSymbol().contains(text))
			return true;
		if (en.getOrderId().contains(text))
			return true;
		if (extend(en))
			return true;
		return false;
	};

	/**
	 * Kept in a field because it is registered through a WeakInvalidationListener; without this
	 * strong reference it could be garbage collected and the search box would stop filtering.
	 */
	protected InvalidationListener lstnSearch = ob -> {
		synchronized (model.getList()) {
			mlist.filter(model.getList(), pd);
		}
	};

	@FXML
	public void initialize() {
		// Listeners are registered first so that a change raised by the query in refresh reaches
		// refreshList, and the columns and items are bound before any data arrives.
		listener();
		createTable();
		refresh();
	}

	protected void listener() {
		model.changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(new WeakInvalidationListener(lstnSearch));
		// Sets or clears the selected flag on every row currently in mlist, which after a search
		// means only the filtered rows.
		cbxAll.selectedProperty().addListener((ChangeListener<Boolean>) (obv, old, now) -> {
			synchronized (mlist.getList()) {
				mlist.getList().forEach(e -> e.setSelected(now));
			}
		});
	}

	/**
	 * Hook for subclasses to exclude orders before text matching; the default accepts all of them.
	 */
	public boolean premise(BlockOrder order) {
		return true;
	}

	/**
	 * Hook for subclasses to add a match rule beyond secId, symbol and orderId; the default adds
	 * none.
	 */
	public boolean extend(BlockOrder order) {
		return false;
	}

	private void refreshList() {
		// The snapshot is taken while holding the model list's lock, so other threads that also
		// lock that list cannot change it during the copy; the UI update is then posted with
		// runLater because this listener may fire off the FX thread.
		List<BlockOrder> newList = Collections.synchronizedList(new ArrayList<>());
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}
		Platform.runLater(() -> {
			mlist.update(newList);
			// newest orders first
			Collections.sort(mlist.getList(), (o1, o2) -> o2.getTime().compareTo(o1.getTime()));
			// Reapplies the user's column sort, if one is set, on top of the newest-first order.
			tableUnOrder.sort();
		});
	}

	public void createTable() {
		TableUtils.isCheckBox(selected);
		selected.setCellValueFactory(data -> data.getValue().selectedProperty());
		colSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		colSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		colSide.setCellValueFactory(data -> data.getValue().sideProperty());
		colSide.setCellFactory(data -> new SideCell<>());
		colType.setCellValueFactory(data -> data.getValue().typeProperty());
		colPrice.setCellValueFactory(data -> data.getValue().priceProperty());
		colPrice.setCellFactory(data -> new PriceCell());
		colOrderQty.setCellValueFactory(data -> data.getValue().orderQtyProperty());
		colOrderQty.setCellFactory(data -> new NumberTableCell<>());
		colUnit.setCellValueFactory(data -> data.getValue().unitProperty());

		colDoneVol.setCellValueFactory(data -> data.getValue().dealQtyProperty());
		colDoneVol.setCellFactory(data -> new NumberTableCell<>());
		colOrdStatus.setCellValueFactory(data -> data.getValue().statusProperty());
		colOrderId.setCellValueFactory(data -> data.getValue().orderIdProperty());
		colOrdTime.setCellValueFactory(data -> data.getValue().timeProperty());
		colMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());

		colAccId.setCellValueFactory(data -> data.getValue().investorIdProperty());
		colSecAcc.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
		colSysTrader.setCellValueFactory(data -> data.getValue().sysTraderProperty());
		colContractNo.setCellValueFactory(data -> data.getValue().contractNoProperty());
		colOppositeTradingUnit.setCellValueFactory(data -> data.getValue().oppositeTradingUnitProperty());
		colOppositeTrader.setCellValueFactory(data -> data.getValue().oppositeTraderProperty());
		colContact.setCellValueFactory(data -> data.getValue().contactProperty());
		colRemark.setCellValueFactory(data -> data.getValue().remarkProperty());
		colRemark.setCellFactory(data -> new TooltipTableCell<BlockOrder, String>() {
			@Override
			public String tooltip() {
				// The tooltip shows the full remark; an empty cell has no value, so it returns
				// null.
				return getValue() == null ? null : getValue().getRemark();
			}
		});
		tableUnOrder.setItems(mlist.getList());
		tableUnOrder.refresh();
	}

	@FXML
	public void cancel() {
		// Only ticked rows among the table items are collected, so rows hidden by the search are
		// never cancelled; with none ticked the method returns without opening a dialog.
		List<BlockOrder> list = new LinkedList<>();
		tableUnOrder.getItems().forEach(en -> {
			if (en.isSelected())
				list.add(en);
		});
		if (list.isEmpty())
			return;
		BlockCancelConfirmDialog obj = of.create(BlockCancelConfirmDialog.class);
		obj.setList(list);
		MxDialog dialog = df.create(obj, "撤单确认");
		// model.cancel runs only when the dialog closes with OK, and its returned text is shown as
		// an information alert.
		if (dialog.launch() == ButtonType.OK) {
			String result = model.cancel(list);
			alert.alert(Alert.AlertType.INFORMATION, result);
		}
	}

	@FXML
	public void allCancel() {
		List<BlockOrder> list = new LinkedList<>();
		// Takes every row the table currently shows, ticked or not, so an active search limits
		// what is cancelled.
		tableUnOrder.getItems().forEach(en -> list.add(en));
		if (list.isEmpty())
			return;
		BlockCancelConfirmDialog obj = of.create(BlockCancelConfirmDialog.class);
		obj.setList(list);
		MxDialog dialog = df.create(obj, "全部撤单确认");
		if (dialog.launch() == ButtonType.OK) {
			String result = model.cancel(list);
			alert.alert(Alert.AlertType.INFORMATION, result);
		}
	}

	@FXML
	public void refresh() {
		model.query();
	}

	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableUnOrder);
	}

	@FXML
	public void exportExcel() {
		try {
			ExcelUtils.writeExcel(tableUnOrder, "委托查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * Shows prices with a fixed scale of 3 passed to StringUtils.toStr, instead of the default
	 * text from DoubleTableCell.
	 */
	private class PriceCell extends DoubleTableCell<BlockOrder> {
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// Cells that are not attached to a row item keep whatever text the superclass set,
				// so the formatting is skipped for them.
				if (getTableRow() == null || getTableRow().getItem() == null)
					return;
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}
}
