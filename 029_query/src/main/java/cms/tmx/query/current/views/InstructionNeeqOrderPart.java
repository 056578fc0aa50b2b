/*
 * Shows the orders placed for one instruction in a JavaFX table and keeps the table in step with
 * InstructionNeeqOrderModel. refreshOrder hands the current instruction to the model and asks it
 * to query. Whenever the model's changed property is invalidated, lstnOrder takes a snapshot of
 * the model's list. On the FX thread it then counts cancellable orders, sets the warning label and
 * reloads the table with the latest order time first. The instruction must be set through
 * setInstruction before a refresh does anything, and the listener added in initialize is removed
 * in close.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.ObSingleOrderNeeq;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.query.current.models.InstructionNeeqOrderModel;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InstructionNeeqOrderPart extends MxPart {
	@FXML
	protected TableView<ObSingleOrderNeeq> tableOrder;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> coloSecId;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> coloSecName;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, MxNode> coloSide;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> coloOrdTime;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> coloOrdDate;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> coloOrdStatus;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> coloMarket;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> coloUnit;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> coloOrderId;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> coloAccId;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> coloSecAcc;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> coloPrice;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> coloOrderQty;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> colFrozenAmt;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> coloOrderAmt;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> coloDoneVol;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> coloPercent;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> coloAvgPrice;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> coloInfo;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> coloUser;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> colPortfolioId;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> colPortfolioName;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> colReference;
	@FXML
	protected Label labCount;

	@Inject
	private IRefDataMng refMng;

	@Inject
	protected InstructionNeeqOrderModel orderModel;

	@Inject
	private MxAlert alert;

	/**
	 * Number of orders in the last snapshot whose isCanCancel was true; only written inside the
	 * runLater block of lstnOrder.
	 */
	protected int count;
	/**
	 * Its list is the table's item list, so lstnOrder changes what the table shows by updating and
	 * sorting this list.
	 */
	protected MxList<ObSingleOrderNeeq> orderMxList = new MxList<ObSingleOrderNeeq>();
	/**
	 * Stays null until setInstruction is called; while null, refreshOrder returns without
	 * querying.
	 */
	protected ObSimpleInstruction instruction;

	@FXML
	public void initialize() {
		// The listener is registered before refreshOrder issues its query, so a model change
		// raised by that query reaches lstnOrder.
		listener();
		createOrderTable();
		refreshOrder();
		initValue();
	}

	@PostConstruct
	public void init() {
		try {
			loadFXML();
		} catch (IOException e) {
		}
	}

	// 设置值样式
	protected void initValue() {
		labCount.getStyleClass().add("priceTag");
		CssUtils.makeRise(labCount);
	}

	@PreDestroy
	public void close() {
		// Removal works because lstnOrderModel is one stored instance, the same object that
		// listener() added.
		orderModel.changedProperty().removeListener(lstnOrderModel);
	}

	protected void listener() {
		orderModel.changedProperty().addListener(lstnOrderModel);
	}

	protected void lstnOrder() {
		// Copies the model's list under its own lock so the snapshot is not taken while another
		// holder of that lock is editing it; the UI work then uses only this copy.
		List<ObSingleOrderNeeq> newList = Collections.synchronizedList(new ArrayList<ObSingleOrderNeeq>());
		synchronized (orderModel.getList()) {
			newList.addAll(orderModel.getList());
		}
		// Label and table changes must run on the JavaFX application thread, while the model may
		// notify from another thread.
		Platform.runLater(() -> {
			count = 0;
			for (ObSingleOrderNeeq order : newList) {
				if (order.isCanCancel()) {
					count++;
				}
			}
			StringBuilder string = new StringBuilder();
			// Example: five orders, two of them cancellable, and status "kStatusCanceled" give
			// count 2 and a message containing 2; any other status, or count 0, leaves the builder
			// empty.
			if ("kStatusCanceled".equals(instruction.getStatus()) && count != 0) {
				string.append("指令已撤销，还有").append(count).append("笔需要手工撤单。");
			}
			// An empty string clears a warning left by an earlier snapshot.
			labCount.setText(string.toString());
			orderMxList.update(newList);
			// Orders by ordTime with o2 compared to o1, so larger time strings come first; this is
			// a string comparison, not a parsed time.
			Collections.sort(orderMxList.getList(), (o1, o2) -> {
				return o2.getOrdTime().compareTo(o1.getOrdTime());
			});
			// Re-applies the table's sort order, which createOrderTable sets to ordTime
			// descending, then redraws so cells built from copied values pick up the new data.
			tableOrder.sort();
			tableOrder.refresh();
		});
	}

	/**
	 * Kept in a field so that close can remove exactly the instance that listener() added.
	 */
	private InvalidationListener lstnOrderModel = ob -> lstnOrder();

	@FXML
	public void copyOrder() {
		TableUtils.copyContentWithHead(tableOrder);
	}

	@FXML
	public void refreshOrder() {
		if (instruction == null) {
			return;
		}

		orderModel.setInstruction(instruction);

		try {
			// An empty id raises code 999997, which the catch below only logs, so query is
			// skipped.
			if ("".equals(instruction.getId())) {
				throw new MException(999997, instruction.getId() + "指令ID为空");
			}

			orderModel.query(instruction);
		} catch (MException e) {
			logger.error(e.getMessage(), e);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

	@FXML
	public void exportOrder() {
		try {
			ExcelUtils.writeExcel(tableOrder, "委托明细");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	protected void createOrderTable() {
		// Security id, security name and market bind to the order's own properties. Most other
		// columns wrap a getter value in a new property, which holds a copy that only changes when
		// the table rebuilds the cell.
		coloSecId.setCellValueFactory(cellData -> cellData.getValue().securityIdProperty());
		coloSecName.setCellValueFactory(cellData -> cellData.getValue().securityNameProperty());
		coloSide.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getSide()));
		coloSide.setCellFactory(column -> new SideCell<>());
		coloPrice.setCellValueFactory(
				cellData -> new SimpleDoubleProperty(cellData.getValue().getPrice()));
		// PriceCell reads each order's decimal scale from reference data instead of using a fixed
		// format.
		coloPrice.setCellFactory(column -> new PriceCell());
		coloOrderQty.setCellValueFactory(
				cellData -> new SimpleDoubleProperty(cellData.getValue().getOrderQty()));
		coloOrderQty.setCellFactory(column -> new DoubleTableCell<>());
		coloOrderAmt.setCellValueFactory(
				cellData -> new SimpleDoubleProperty(cellData.getValue().getOrderAmount()));
		coloOrderAmt.setCellFactory(column -> new DoubleTableCell<>());
		colFrozenAmt.setCellValueFactory(
				cellData -> new SimpleDoubleProperty(cellData.getValue().getFrozenMargin()));
		colFrozenAmt.setCellFactory(column -> new DoubleTableCell<>());
		coloDoneVol.setCellValueFactory(
				cellData -> new SimpleDoubleProperty(cellData.getValue().getCumQty()));
		coloDoneVol.setCellFactory(column -> new DoubleTableCell<>());
		coloPercent.setCellValueFactory(
				cellData -> new SimpleDoubleProperty(cellData.getValue().getDonePercent()));
		coloPercent.setCellFactory(column -> new DoubleTableCell<>());
		coloAvgPrice.setCellValueFactory(
				cellData -> new SimpleDoubleProperty(cellData.getValue().getAvgPx()));
		coloAvgPrice.setCellFactory(column -> new DoubleTableCell<>());
		coloOrdTime.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOrdTime()));
		coloOrdDate.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOrdDate()));
		coloOrdStatus.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getStatus()));
		coloMarket.setCellValueFactory(cellData -> cellData.getValue().marketProperty());
		coloUnit.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getUnit()));
		coloOrderId.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getExtOrderId()));
		coloAccId.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getInvestorId()));
		coloSecAcc.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getInvestorSecId()));
		coloInfo.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getErrInfo()));
		coloInfo.setCellFactory(column -> {
			return new TooltipTableCell<ObSingleOrderNeeq, String>() {
				@Override
				public String tooltip() {
					// Gives a tooltip only when the row holds an order; empty rows return null.
					if (getTableRow().getItem() != null) {
						return getValue().getErrInfo();
					}
					return null;
				}
			};
		});
		coloUser.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getUserId()));
		colReference.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getReference()));
		tableOrder.setItems(orderMxList.getList());
		// A blank label replaces JavaFX's default empty-table text.
		tableOrder.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableOrder);
		// Makes order time descending the table's initial sort, the same order lstnOrder applies
		// after each update.
		coloOrdTime.setSortType(TableColumn.SortType.DESCENDING);
		tableOrder.getSortOrder().add(coloOrdTime);
	}

	public ObSimpleInstruction getInstruction() {
		return instruction;
	}

	public void setInstruction(ObSimpleInstruction instruction) {
		this.instruction = instruction;
	}

	/**
	 * Uses one decimal more than the security's scale. Example: a reference scale of 2 shows
	 * 12.345 instead of PriceCell's 12.35 (rounding depends on StringUtils.toStr).
	 */
	private class AvgPriceCell extends DoubleTableCell<ObSingleOrderNeeq> {
		int scale = 3;

		@Override
		public void updateItem(final Number item, final boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// A cell can be updated before it is attached to a row holding an order; it then
				// keeps the text the superclass set.
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				ObSingleOrderNeeq order = ObSingleOrderNeeq.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(order.getSecType(), order.getMarket(), order.getSecurityId());
				if (refItem != null) {
					scale = refItem.getScale() + 1;
				}
				// A zero value is shown as a blank cell instead of 0.
				if (item.doubleValue() != 0) {
					setText(StringUtils.toStr(item.doubleValue(), scale));
				} else {
					setText(null);
				}
			}
		}
	}

	private class PriceCell extends DoubleTableCell<ObSingleOrderNeeq> {
		/**
		 * Because scale is a field, a reused cell whose lookup returns null keeps the scale of the
		 * last row it showed, or 3 if it has never found one.
		 */
		int scale = 3;

		@Override
		public void updateItem(final Number item, final boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				ObSingleOrderNeeq order = ObSingleOrderNeeq.class.cast(getTableRow().getItem());
				// The lookup key is the order's security type, market and security id, so orders
				// for different securities in the same column can show different decimal places.
				RefItem refItem = refMng.getItem(order.getSecType(), order.getMarket(), order.getSecurityId());
				if (refItem != null) {
					scale = refItem.getScale();
				}
				if (item.doubleValue() != 0) {
					setText(StringUtils.toStr(item.doubleValue(), scale));
				} else {
					setText(null);
				}
			}
		}
	}

}
