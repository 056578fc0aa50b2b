/*
 * Shows the orders placed under one margin instruction in a table, with a label that counts orders
 * still cancellable after the instruction is cancelled. The host sets the instruction with
 * setInstruction, and refreshOrder passes it to the injected order model and asks the model to
 * query. Each change on the model's changed property runs lstnOrder. That method copies the
 * model's list and, on the JavaFX thread, recounts cancellable rows, updates the MxList backing
 * the table and re-sorts it newest first. refreshOrder does nothing while no instruction is set,
 * so the call from initialize only queries if setInstruction ran first.
 */
package cms.tmx.margin.view.xt;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.http.api.strategy.dto.ObSingleOrderMargin;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.query.margin.models.xt.InstructionMarginOrderModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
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
public class InstructionMarginOrderPart extends MxPart {
	@FXML
	protected TableView<ObSingleOrderMargin> tableOrder;
	@FXML
	protected TableColumn<ObSingleOrderMargin, String> coloSecId;
	@FXML
	protected TableColumn<ObSingleOrderMargin, String> coloSecName;
	@FXML
	protected TableColumn<ObSingleOrderMargin, String> ordTypeDesc;
	@FXML
	protected TableColumn<ObSingleOrderMargin, String> marketIndicator;
	@FXML
	protected TableColumn<ObSingleOrderMargin, String> coloOrdTime;
	@FXML
	protected TableColumn<ObSingleOrderMargin, String> coloOrdDate;
	@FXML
	protected TableColumn<ObSingleOrderMargin, String> coloOrdStatus;
	@FXML
	protected TableColumn<ObSingleOrderMargin, String> coloMarket;
	@FXML
	protected TableColumn<ObSingleOrderMargin, String> coloUnit;
	@FXML
	protected TableColumn<ObSingleOrderMargin, String> coloOrderId;
	@FXML
	protected TableColumn<ObSingleOrderMargin, String> coloAccId;
	@FXML
	protected TableColumn<ObSingleOrderMargin, String> coloSecAcc;
	@FXML
	protected TableColumn<ObSingleOrderMargin, Number> coloPrice;
	@FXML
	protected TableColumn<ObSingleOrderMargin, Number> coloOrderQty;
	@FXML
	protected TableColumn<ObSingleOrderMargin, Number> colFrozenAmt;
	@FXML
	protected TableColumn<ObSingleOrderMargin, Number> coloOrderAmt;
	@FXML
	protected TableColumn<ObSingleOrderMargin, Number> coloDoneVol;
	@FXML
	protected TableColumn<ObSingleOrderMargin, Number> coloPercent;
	@FXML
	protected TableColumn<ObSingleOrderMargin, Number> coloAvgPrice;
	@FXML
	protected TableColumn<ObSingleOrderMargin, String> coloInfo;
	@FXML
	protected TableColumn<ObSingleOrderMargin, String> coloUser;
	@FXML
	protected TableColumn<ObSingleOrderMargin, String> colPortfolioId;
	@FXML
	protected TableColumn<ObSingleOrderMargin, String> colPortfolioName;
	@FXML
	protected TableColumn<ObSingleOrderMargin, String> colReference;
	@FXML
	protected Label labCount;
	@Inject
	private IRefDataMng refMng;
	@Inject
	protected InstructionMarginOrderModel orderModel;
	@Inject
	private MxAlert alert;
	/**
	 * Number of cancellable orders in the latest snapshot; it is reset and recounted on the JavaFX
	 * thread each time lstnOrder runs.
	 */
	protected int count;

	/**
	 * The table's items are this MxList's list, set in createOrderTable, so updating it changes
	 * the rows shown.
	 */
	protected MxList<ObSingleOrderMargin> orderMxList = new MxList<ObSingleOrderMargin>();
	protected ObSimpleInstruction instruction;
	/**
	 * The listener is kept in a field so close removes the same instance that listener added; a
	 * fresh lambda would not match on removal.
	 */
	private InvalidationListener lstnOrderModel = (ob) -> lstnOrder();

	/**
	 * The listener is added before refreshOrder queries, so a change caused by that query still
	 * reaches lstnOrder.
	 */
	@FXML
	public void initialize() {
		listener();
		createOrderTable();
		refreshOrder();
		initValue();
	}

	@Override
	@PostConstruct
	public void init() {
		// An IOException from loadFXML skips setCenter and is not reported.
		try {
			loadFXML();
			p.setCenter(content);
		} catch (IOException e) {
		}

	}

	protected void initValue() {
		labCount.getStyleClass().add("priceTag");
		CssUtils.makeRise(labCount);
	}

	@PreDestroy
	public void close() {
		// This stops model changes from calling lstnOrder after the part is disposed.
		orderModel.changedProperty().removeListener(lstnOrderModel);
	}

	protected void listener() {
		orderModel.changedProperty().addListener(lstnOrderModel);
	}

	/**
	 * Reads instruction's status without a null check, so an instruction must be set before the
	 * model fires.
	 */
	protected void lstnOrder() {
		List<ObSingleOrderMargin> newList = Collections.synchronizedList(new ArrayList<ObSingleOrderMargin>());
		// The copy is made while holding the lock on the model's list object, so the deferred UI
		// work below iterates a snapshot rather than the live list.
		synchronized (orderModel.getList()) {
			newList.addAll(orderModel.getList());
		}

		// Label and table updates are deferred to the JavaFX application thread because the
		// listener may fire on another thread.
		Platform.runLater(() -> {
			// Example: of three orders with two reporting isCanCancel, count ends at 2.
			count = 0;
			for (ObSingleOrderMargin order : newList) {
				if (order.isCanCancel()) {
					count++;
				}
			}
			StringBuilder string = new StringBuilder();
			// The text is set only for a cancelled instruction with count above zero; with count 2
			// it reads that the instruction is cancelled and 2 orders still need manual
			// cancellation. Otherwise the empty string clears the label.
			if ("kStatusCanceled".equals(instruction.getStatus()) && count != 0) {
				string.append("指令已撤销，还有").append(count).append("笔需要手工撤单。");
			}
			labCount.setText(string.toString());

			orderMxList.update(newList);
			// Comparing o2 to o1 puts the latest order time first; tableOrder.sort then reapplies
			// the table's own sort order, which defaults to the descending time column.
			Collections.sort(orderMxList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
			tableOrder.sort();
			tableOrder.refresh();
		});
	}

	@FXML
	public void copyOrder() {
		TableUtils.copyContentWithHead(tableOrder);
	}

	@FXML
	public void refreshOrder() {
		// Returns quietly without touching the model when no instruction is set.
		if (instruction == null) {
			return;
		}
		// The model receives the instruction even when the id check below rejects it.
		orderModel.setInstruction(instruction);
		try {
			// An empty id raises MException 999997. It is caught just below and only logged, like
			// a failed query, so callers never see an error.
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
		// Any failure while writing the workbook is logged and shown to the user as an error alert
		// carrying the exception message.
		try {
			ExcelUtils.writeExcel(tableOrder, "委托明细");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * Binds each column to the matching order property. Prices use PriceCell for a per-security
	 * scale, and the other numeric columns use DoubleTableCell. An empty Label placeholder shows
	 * nothing when there are no rows, and the time column is added as a descending sort key.
	 */
	protected void createOrderTable() {
		coloSecId.setCellValueFactory(data -> data.getValue().securityIdProperty());
		coloSecName.setCellValueFactory(data -> data.getValue().securityNameProperty());
		ordTypeDesc.setCellValueFactory(data -> data.getValue().ordTypeDescProperty());
		marketIndicator.setCellValueFactory(data -> data.getValue().marketIndicatorProperty());
		coloPrice.setCellValueFactory(data -> data.getValue().priceProperty());
		coloPrice.setCellFactory(column -> new PriceCell());
		coloOrderQty.setCellValueFactory(data -> data.getValue().orderQtyProperty());
		coloOrderQty.setCellFactory(column -> new DoubleTableCell<>());// 金额的样式和股份的样式一样
		coloOrderAmt.setCellValueFactory(data -> data.getValue().orderAmountProperty());
		coloOrderAmt.setCellFactory(column -> new DoubleTableCell<>());
		colFrozenAmt.setCellValueFactory(data -> data.getValue().frozenMarginProperty());
		colFrozenAmt.setCellFactory(column -> new DoubleTableCell<>());
		coloDoneVol.setCellValueFactory(data -> data.getValue().cumQtyProperty());
		coloDoneVol.setCellFactory(column -> new DoubleTableCell<>());// 金额的样式和股份的样式一样
		coloPercent.setCellValueFactory(data -> data.getValue().donePercentProperty());
		coloPercent.setCellFactory(column -> new DoubleTableCell<>());
		coloAvgPrice.setCellValueFactory(data -> data.getValue().avgPxProperty());
		coloAvgPrice.setCellFactory(column -> new DoubleTableCell<>());
		coloOrdTime.setCellValueFactory(data -> data.getValue().ordTimeProperty());
		coloOrdDate.setCellValueFactory(data -> data.getValue().ordDateProperty());
		coloOrdStatus.setCellValueFactory(data -> data.getValue().statusProperty());
		coloMarket.setCellValueFactory(data -> data.getValue().marketProperty());
		coloUnit.setCellValueFactory(data -> data.getValue().unitProperty());
		coloOrderId.setCellValueFactory(data -> data.getValue().extOrderIdProperty());
		coloAccId.setCellValueFactory(data -> data.getValue().investorIdProperty());
		coloSecAcc.setCellValueFactory(data -> data.getValue().investorSecIdProperty());
		coloInfo.setCellValueFactory(data -> data.getValue().errInfoProperty());
		// The tooltip carries the row's error info; rows without an item return null and get no
		// tooltip.
		coloInfo.setCellFactory(column -> new TooltipTableCell<ObSingleOrderMargin, String>() {
			@Override
			public String tooltip() {
				if (getTableRow().getItem() != null) {
					return getValue().getErrInfo();
				}
				return null;
			}
		});
		coloUser.setCellValueFactory(data -> data.getValue().userIdProperty());
		colReference.setCellValueFactory(data -> data.getValue().referenceProperty());
		tableOrder.setItems(orderMxList.getList());
		tableOrder.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableOrder);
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
	 * Formats prices using the scale from the security's reference data. scale is a field, so when
	 * a lookup finds nothing the cell keeps the scale from its previous item, starting at 3.
	 */
	private class PriceCell extends DoubleTableCell<ObSingleOrderMargin> {
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// Rows with no item are left as the superclass rendered them.
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				ObSingleOrderMargin order = ObSingleOrderMargin.class.cast(getTableRow().getItem());
				// Reference data is looked up by security type, market and security id of the
				// row's instrument.
				RefItem refItem = refMng.getItem(order.getInstrument().getSecurityType(),
						order.getInstrument().getMarket(), order.getInstrument().getSecurityId());
				if (refItem != null) {
					scale = refItem.getScale();
				}
				// A zero price is shown as a blank cell, not as a formatted zero.
				if (item.doubleValue() != 0) {
					setText(StringUtils.toStr(item.doubleValue(), scale));
				} else {
					setText(null);
				}
			}
		}
	}
}
