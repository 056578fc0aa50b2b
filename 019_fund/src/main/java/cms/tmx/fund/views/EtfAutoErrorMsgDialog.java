/*
 * Shows ETF strategies and their error messages in a table. initialize builds the columns and
 * reads getStrategies once, so setStrategies must be called before the FXML is loaded. Most
 * columns show one string field of the row's EtfStrategy, and the index column shows the row's
 * position. The error column uses AutoTableCell, which reads the row's error code, converts it to
 * text through the injected IErrorMsg and paints it red.
 */
package cms.tmx.fund.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.define.IErrorMsg;
import cms.tmx.entity.trade.EtfStrategy;
import cms.tmx.javafx.MxList;

import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;

import javax.inject.Inject;

public class EtfAutoErrorMsgDialog extends DialogObj {

	@FXML
	private TableView<EtfStrategy> tableStrategy; // 存放自动交易数据的表
	@FXML
	private TableColumn<EtfStrategy, String> index; // 序号列
	@FXML
	private GridPane gridPaneAmt;

	@FXML
	private Label totalTip;
	@FXML
	private Tooltip tpTip;
	/**
	 * The table's items are the list returned by mlist.getList().
	 */
	private MxList<EtfStrategy> mlist = new MxList<EtfStrategy>(); // 保存数据的列表(泛型)
	@FXML
	private TableColumn<EtfStrategy, String> contextId;
	@FXML
	private TableColumn<EtfStrategy, String> security;
	@FXML
	private TableColumn<EtfStrategy, String> secName;
	@FXML
	private TableColumn<EtfStrategy, String> name;
	@FXML
	private TableColumn<EtfStrategy, String> status;
	@FXML
	private TableColumn<EtfStrategy, String> investorId;
	@FXML
	private TableColumn<EtfStrategy, String> errorMsg;

	private List<EtfStrategy> strategies;

	@Inject
	private IErrorMsg msg;

	@FXML
	public void initialize() {
		// 表格
		createTable();
	}

	private void createTable() {
		// 序号
		index.setCellValueFactory(data -> {
			// The row number is the 1-based position found by indexOf, so the third item shows
			// "3".
			return new ReadOnlyStringWrapper(
					String.valueOf(data.getTableView().getItems().indexOf(data.getValue()) + 1));
		});

		contextId.setCellValueFactory(m -> {
			return new SimpleStringProperty(m.getValue().getContextId());
		});

		name.setCellValueFactory(m -> {
			return new SimpleStringProperty(m.getValue().getName());
		});

		security.setCellValueFactory(m -> {
			return new SimpleStringProperty(m.getValue().getSecurity());
		});

		secName.setCellValueFactory(m -> {
			return new SimpleStringProperty(m.getValue().getSecName());
		});

		investorId.setCellValueFactory(m -> {
			return new SimpleStringProperty(m.getValue().getInvestorId());
		});

		contextId.setCellValueFactory(m -> {
			return new SimpleStringProperty(m.getValue().getContextId());
		});
		contextId.setCellValueFactory(m -> {
			return new SimpleStringProperty(m.getValue().getContextId());
		});
		status.setCellValueFactory(m -> {
			return new SimpleStringProperty(m.getValue().getStatus().getValue());
		});

		// No cell value factory is set for this column, so AutoTableCell reads the row item
		// instead of the cell item.
		errorMsg.setCellFactory(data -> new AutoTableCell<EtfStrategy, String>());

		mlist.addAll(getStrategies());
		tableStrategy.setItems(mlist.getList());
		tableStrategy.setPlaceholder(new Label());
	}

	/**
	 * 错误信息自定义单元格
	 * 
	*/
	public class AutoTableCell<S, T> extends TableCell<EtfStrategy, T> {

		EtfStrategy orderExtra;

		private AutoTableCell() {
		}

		@Override
		protected void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			// The row can be null before the cell is attached to a table row.
			if(getTableRow() != null) {
				orderExtra = EtfStrategy.class.cast(getTableRow().getItem());
				// Empty rows have no item, so the text is cleared.
				if(orderExtra == null) {
					setText(null);
					return;
				}
				// The error code string is parsed as an integer, so "12" becomes getMsg(12). A
				// non-numeric string throws NumberFormatException.
				setText(msg.getMsg(Integer.valueOf(orderExtra.getErrorMsg())));
				this.setStyle("-fx-text-fill:red");
			}else {
				setText(null);
			}
		}

	}

	public List<EtfStrategy> getStrategies() {
		return strategies;
	}

	public void setStrategies(List<EtfStrategy> strategies) {
		this.strategies = strategies;
	}

}
