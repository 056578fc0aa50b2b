/*
 * Dialog for editing conversion parameters per futures contract. setList loads the rows, and each
 * row shows its contract code, a CTD picker and an editable cost of capital. A CTD choice writes
 * straight back to its ConversionParam through a bound ComboBox, and cost edits are restricted by
 * a formatter. Ticking cbxConsistent copies the first row's cost to every row and keeps later
 * commits uniform. On confirm the whole list is passed to model.setFutureYmts.
 */
package cms.tmx.futures.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.ConversionParam;
import cms.tmx.futures.models.FutureMarketListModel;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.futures.api.FutureYtmApi;
import cms.tmx.javafx.utils.FxUtils;

import java.io.IOException;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class ConversionParamDialog extends DialogObj {

	private final static Logger logger = Logger.getLogger(ConversionParamDialog.class);

	@FXML protected CheckBox cbxConsistent;

	@FXML private TableView<ConversionParam> tableParam;

	@FXML private TableColumn<ConversionParam, String> code;
	@FXML private TableColumn<ConversionParam, ComboBox<Instrument>> ctdSec;
	@FXML private TableColumn<ConversionParam, Number> costCapital;

	@Inject private FutureYtmApi ytmApi;
	@Inject private FutureMarketListModel model;
	@Inject private MxAlert alert;

	/**
	 * Backing rows of tableParam. setList replaces its contents, so the table, the checkbox
	 * listener and the commit handler all work on this one list.
	 */
	private ObservableList<ConversionParam> list = FxUtils.newList();

	@FXML
	public void initialize() {

		cbxConsistent.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			// Only ticking acts: row 0's cost is copied to all rows, e.g. costs 3.5 and 4.0 both
			// become 3.5. Unticking leaves the values as they are.
			if (now) {
				double costCapital = list.get(0).getCostCapital();
				list.forEach(item -> item.setCostCapital(costCapital));
			}
		});

		createTable();
	}

	private void createTable() {
		tableParam.setEditable(true);
		costCapital.setEditable(true);
		// No cell factory is set for ctdSec, so the default cell shows the ComboBox node itself as
		// its graphic.
		ctdSec.setCellValueFactory(data -> setCombobox(data));
		code.setCellValueFactory(data -> data.getValue().contractProperty());

		costCapital.setCellValueFactory(data -> data.getValue().costCapitalProperty());
		costCapital.setCellFactory(column -> new costCapitalCell(2));
		tableParam.setItems(list);

		// while the cost is kept consistent, presses on selected rows other than the first are swallowed
		tableParam.setRowFactory(tv -> {
			TableRow<ConversionParam> row = new TableRow<>();
			row.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
				if (cbxConsistent.isSelected()) {
					final int index = list.indexOf(row.getItem());
					if (index != 0 && row.isSelected()) {
						event.consume();
					}
				}
			});
			return row;
		});

		costCapital.addEventHandler(TableColumn.editCommitEvent(), event -> {
			// The casts expect the edit cell to commit Double values. An unchanged value skips
			// propagation.
			double newValue = (Double) event.getNewValue();
			double oldValue = (Double) event.getOldValue();
			if (newValue == oldValue) {
				return;
			}
			// In consistent mode, a commit on any row is copied to every row, keeping all costs
			// equal.
			if (cbxConsistent.isSelected()) {
				list.forEach(item -> item.setCostCapital(newValue));
			}
		});

	}

	private ReadOnlyObjectWrapper<ComboBox<Instrument>> setCombobox(
			TableColumn.CellDataFeatures<ConversionParam, ComboBox<Instrument>> data) {
		// A fresh ComboBox is built each time the value factory is asked for this row.
		ComboBox<Instrument> cbx = new ComboBox<>();
		// the empty prompt of JavaFX 8, shown for a row without a CTD (a null prompt has the converter show null)
		cbx.setPromptText("");

		// Items are shown by their security id. fromString is not used for parsing because the box
		// is not made editable.
		cbx.setConverter(new StringConverter<Instrument>() {

			@Override
			public String toString(Instrument object) {
				return object.getSecurityId();
			}

			@Override
			public Instrument fromString(String string) {
				return null;
			}
		});

		ConversionParam param = data.getValue();
		cbx.getItems().addAll(param.getListCtd());
		// The bidirectional binding makes a selection update the param's CTD, and it shows any CTD
		// the param already has.
		cbx.valueProperty().bindBidirectional(param.ctdSecProperty());
		cbx.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
			// A right-click closes the popup.
			if (MouseButton.SECONDARY.equals(e.getButton())) {
				cbx.hide();
				return;
			}
		});
		cbx.getSelectionModel().selectedItemProperty().addListener((ChangeListener<Object>) (ob, old, now) -> {
		});
		return new ReadOnlyObjectWrapper<ComboBox<Instrument>>(cbx);
	}

	/**
	 * Replaces all rows rather than appending. Call it before the dialog is shown.
	 */
	public void setList(List<ConversionParam> list1) {
		list.setAll(list1);
	}

	protected boolean isOK(ButtonType bt) {
		try {
			// Edits live in the ConversionParam objects themselves, so the list is sent as is.
			model.setFutureYmts(list);

		} catch (IOException | MException e) {
			logger.error("换算参数设置失败：", e);
			alert.alert(Alert.AlertType.ERROR, "换算参数设置失败：" + e.getMessage());
		}
		// Returns true even after a failure; the error is logged and shown in an alert instead.
		return true;
	}

	private class costCapitalCell extends EditTableCell<ConversionParam> {

		costCapitalCell(int i) {
			super(i);
		}

		@Override
		public void startEdit() {
			super.startEdit();
			// The formatter is installed only on the first edit of a reused cell. Its pattern
			// accepts 0 to 99 with up to two decimal places, or exactly 100.
			if (getTextField().getTextFormatter() == null) {
				getTextField().setTextFormatter(
						new MxFormatter("^((([0-9]|([1-9][0-9])))(\\.(\\d){0,2})?)|(100)$", 5));
			}

		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
		}
	}
}
