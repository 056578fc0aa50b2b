/*
 * Shows the execution legs of one lighting instruction in a sortable table, with copy and Excel
 * export. The caller sets the instruction with setObLightingInstruction, and refreshExecution asks
 * the injected model to query legs for that instruction's id. Results come back through the
 * model's changed property. lstnModel copies the model list into legs, the list backing the table,
 * on the JavaFX thread and re-sorts. The listener is added in initialize and removed in
 * onDlgClosed.
 */
package cms.tmx.instructions.viewers.light;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.instruction.ObLightingInstruction;
import cms.tmx.http.instruction.dto.ObLightingInsExecLeg;
import cms.tmx.instructions.models.lighting.LightingInstructionDialogModel;
import cms.tmx.javafx.MxList;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.core.HttpClientService;

import cmx.tmx.data.IRefDataMng;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InstructionLightingDialog extends DialogObj {
	/**
	 * Must be non-null with a non-empty id by the time refreshExecution runs, because every query
	 * is keyed by its id.
	 */
	protected ObLightingInstruction ObLightingInstruction;

	@FXML
	protected TableView<ObLightingInsExecLeg> tableDetails;

	@FXML
	private TableColumn<ObLightingInsExecLeg, String> colInstructionId, colLegId, colClOrdId, colSecId, colSecName,
			colSide, colSecType, colOrdStatus, colLegStatus;
	@FXML
	private TableColumn<ObLightingInsExecLeg, Number> colPrice, colQty, colCumQty, colRatio;

	@Inject
	private IRefDataMng refMng;
	@Inject
	private HttpClientService https;

	@Inject
	private LightingInstructionDialogModel model;
	/**
	 * Backing store for tableDetails; only lstnModel refills it, so the table never reads the
	 * model list directly.
	 */
	private MxList<ObLightingInsExecLeg> legs = new MxList<>();
	private static final Logger logger = LogManager.getLogger(InstructionLightingDialog.class);
	@Inject
	private MxAlert alert;

	@FXML
	public void initialize() {
		// The listener is registered before the first query so a change the query fires is not
		// missed, and the table is bound before rows can arrive.
		listener();
		createExecutionTable();

		refreshExecution();
	}

	private void listener() {
		model.changedProperty().addListener(lstnModel);
	}

	/**
	 * runLater keeps the table's list changes on the JavaFX application thread whatever thread
	 * fires the model change; re-sorting applies the instruction-id sort order to the new rows.
	 */
	private InvalidationListener lstnModel = (ob) -> Platform.runLater(() -> {
		legs.update(model.getList());
		tableDetails.sort();
	});

	@Override
	public void onDlgClosed() {
		super.onDlgClosed();
		// Detaching here stops later model changes from refreshing a closed dialog's table.
		model.changedProperty().removeListener(lstnModel);
	}

	@FXML
	public void copyExecution() {
		TableUtils.copyContentWithHead(tableDetails);
	}

	@FXML
	public void refreshExecution() {
		try {
			// An empty id is turned into an MException that the catch below only logs, so no query
			// is sent and the table stays as it is.
			if (StringUtils.isEmpty(ObLightingInstruction.getId())) {
				throw new MException(999997, ObLightingInstruction.getId() + "指令ID为空");
			}
			model.query(ObLightingInstruction.getId());
		} catch (MException e) {
			logger.error(e.getMessage(), e);
		}
	}

	@FXML
	public void exportExecution() {
		try {
			ExcelUtils.writeExcel(tableDetails, "成交详情");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			// Export failures reach the user as an error alert as well as the log.
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	private void createExecutionTable() {
		colLegId.setCellValueFactory(data -> data.getValue().idProperty());
		// Only colInstructionId is put in the sort order below, so this descending type matters
		// only once the user sorts by the leg id column.
		colLegId.setSortType(TableColumn.SortType.DESCENDING);
		colInstructionId.setCellValueFactory(data -> data.getValue().listIdProperty());
		colClOrdId.setCellValueFactory(data -> data.getValue().clOrdIdProperty());
		colSecId.setCellValueFactory(data -> data.getValue().securityIdProperty());
		// The name is looked up in reference data by the leg's market and security id; a leg with
		// no matching item shows an empty name.
		colSecName.setCellValueFactory(data -> {
			RefItem ref = refMng.getItem(data.getValue().marketProperty().get(), data.getValue().securityIdProperty().get());
			return new SimpleStringProperty(ref == null ? "" : ref.getName());
		});
		colSide.setCellValueFactory(data -> data.getValue().sideProperty());
		colSecType.setCellValueFactory(data -> data.getValue().securityTypeProperty());
		colOrdStatus.setCellValueFactory(data -> new SimpleStringProperty("待实现"));
		colPrice.setCellValueFactory(data -> data.getValue().priceProperty());
		colPrice.setCellFactory(data -> new DoubleTableCell<>());
		colQty.setCellValueFactory(data -> data.getValue().orderQtyProperty());
		colQty.setCellFactory(data -> new DoubleTableCell<ObLightingInsExecLeg>(0));
		colCumQty.setCellValueFactory(data -> data.getValue().cumQtyProperty());
		colCumQty.setCellFactory(data -> new DoubleTableCell<ObLightingInsExecLeg>(0));
		colRatio.setCellValueFactory(data -> data.getValue().ratioProperty());
		colRatio.setCellFactory(data -> new DoubleTableCell<ObLightingInsExecLeg>(0));
		colLegStatus.setCellValueFactory(data -> data.getValue().legStatusProperty());
		// Set after the earlier placeholder factory for colOrdStatus, so the column displays each
		// leg's ordStatus.
		colOrdStatus.setCellValueFactory(data -> data.getValue().ordStatusProperty());
		tableDetails.getSortOrder().add(colInstructionId);
		tableDetails.sort();
		tableDetails.setPlaceholder(new Label());
		// Binding to legs' list means each update made by lstnModel appears in the table without
		// rebinding.
		tableDetails.setItems(legs.getList());
		TableUtils.orgnizeClmWidth(tableDetails);
	}

	@SuppressWarnings("unused")
	private void selectRow(ObLightingInsExecLeg execution) {
		tableDetails.getSelectionModel().select(execution);
	}

	public ObLightingInstruction getInstruction() {
		return ObLightingInstruction;
	}

	public void setObLightingInstruction(ObLightingInstruction ObLightingInstruction) {
		this.ObLightingInstruction = ObLightingInstruction;
	}

}
