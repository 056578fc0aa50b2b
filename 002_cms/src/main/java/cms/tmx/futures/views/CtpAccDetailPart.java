/*
 * Shows the futures fund accounts as a table of balances, profits, margin and margin ratio. mxList
 * holds the rows: initialize loads it from the fund account service, and it is reloaded whenever
 * the service's changedProperty is invalidated, after which the table is refreshed. refresh only
 * asks the service to query again. Margin-ratio cells show ratios above 0.8 in red and pass the
 * account to the alert manager. Copy and Excel export work on the table as displayed.
 */
package cms.tmx.futures.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.trade.message.FutureAlertMng;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CtpAccDetailPart extends MxPart {

	@FXML private TableView<FundAccount> tableCtpAcc;
	@FXML
	private TableColumn<CtpFundAccount, String> colAcc;
	@FXML
	private TableColumn<CtpFundAccount, String> colBroker;
	@FXML
	private TableColumn<CtpFundAccount, Number> colFirstBenefit;
	// available,
	@FXML
	private TableColumn<CtpFundAccount, Number> colAvailable;
	// closeProfit;
	@FXML
	private TableColumn<CtpFundAccount, Number> colCloseProf;
	// positionProfit;
	@FXML
	private TableColumn<CtpFundAccount, Number> colPosiProf;
	@FXML
	private TableColumn<CtpFundAccount, Number> colTotalProf;
	@FXML
	private TableColumn<CtpFundAccount, Number> colExcMargin;
	@FXML
	private TableColumn<CtpFundAccount, Number> colDynBenefit;
	@FXML
	private TableColumn<CtpFundAccount, String> colMarginRatio;

	/**
	 * Margin-ratio threshold as a fraction: 0.8 is shown as 80.00%, and only values strictly above
	 * it trigger the alert.
	 */
	private static final double PARAM = 0.8;

	/**
	 * Row holder: update takes a fresh account list, and getList is the table's item list.
	 */
	private MxList<FundAccount> mxList = new MxList<>();

	@Inject
	private IFundAccountService fundAccMng;

	private final static Logger logger = LogManager.getLogger(CtpAccDetailPart.class);

	@Inject
	private MxAlert alert;
	@Inject
	private FutureAlertMng alertMng;

	/**
	 * Kept in a field because only a weak wrapper is registered with the service. The field keeps
	 * the listener alive while this part exists, without the service holding the part. Failures
	 * are logged, not rethrown.
	 */
	private InvalidationListener table = ob -> {
		try {
			mxList.update(fundAccMng.getFundAccountList("FUTURES"));
			tableCtpAcc.refresh();
		} catch (Exception e) {
			logger.error("期货账号刷新出错", e);
		}
	};

	@FXML
	public void initialize() {

		// Loads what the service currently holds, before the listener is registered and a new
		// query is requested.
		mxList.update(fundAccMng.getFundAccountList("FUTURES"));
		fundAccMng.changedProperty().addListener(new WeakInvalidationListener(table));

		createTableView();
		refresh();
	}

	@FXML
	public void refresh() {
		// Only requests a query. The table is reloaded by the changedProperty listener, not here.
		fundAccMng.queryFundAccountList();
	}

	private void createTableView() {
		// An empty label makes an empty table show nothing instead of the default placeholder
		// text.
		tableCtpAcc.setPlaceholder(new Label());

		tableCtpAcc.setItems(mxList.getList());
		colAcc.setCellValueFactory(data -> data.getValue().investIdProperty());

		colBroker.setCellValueFactory(data -> data.getValue().brokerIdProperty());
		colCloseProf.setCellValueFactory(data -> data.getValue().closeProfitProperty());
		colFirstBenefit.setCellValueFactory(data -> data.getValue().firstBenefitProperty());
		colAvailable.setCellValueFactory(data -> data.getValue().availableProperty());
		colPosiProf.setCellValueFactory(data -> data.getValue().positionProfitProperty());
		colExcMargin.setCellValueFactory(data -> data.getValue().currentMarginProperty());

		colTotalProf.setCellValueFactory(data -> data.getValue().totalProfitProperty());
		colDynBenefit.setCellValueFactory(data -> data.getValue().dynamicBenefitProperty());

		colMarginRatio.setCellFactory(column -> new AutoTableCell<>());
		// Formats the ratio as a percentage with two decimals, e.g. 0.8523 gives 85.23%. An
		// infinite ratio yields an empty string. AutoTableCell renders from the row's account
		// itself.
		colMarginRatio.setCellValueFactory(data -> {
			String str = "";
			if (data.getValue().getMarginRatio() != Double.NEGATIVE_INFINITY
					&& data.getValue().getMarginRatio() != Double.POSITIVE_INFINITY)
				str = String.format("%.2f", data.getValue().getMarginRatio() * 100) + "%";
			return new SimpleStringProperty(str);
		});

		// Numeric columns use DoubleTableCell for display.
		colCloseProf.setCellFactory(column -> {
			return new DoubleTableCell<>();
		});
		colFirstBenefit.setCellFactory(column -> {
			return new DoubleTableCell<>();
		});
		colAvailable.setCellFactory(column -> {
			return new DoubleTableCell<>();
		});
		colPosiProf.setCellFactory(column -> {
			return new DoubleTableCell<>();
		});
		colExcMargin.setCellFactory(column -> {
			return new DoubleTableCell<>();
		});
		colTotalProf.setCellFactory(column -> {
			return new DoubleTableCell<>();
		});
		colDynBenefit.setCellFactory(column -> {
			return new DoubleTableCell<>();
		});
		colTotalProf.setCellFactory(column -> {
			return new DoubleTableCell<>();
		});

	}

	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableCtpAcc);
	}

	@FXML
	public void exportExcel() {
		try {
			// Export failures are logged and shown to the user rather than thrown.
			ExcelUtils.writeExcel(tableCtpAcc, "账号查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * Cell for the margin-ratio column. It ignores the item value and reads the ratio from the
	 * row's account.
	 */
	public class AutoTableCell<S, T> extends TableCell<CtpFundAccount, T> {

		CtpFundAccount fundAccnt;
		PseudoClass pcRise = PseudoClass.getPseudoClass("rise");

		private AutoTableCell() {
		}

		@Override
		protected void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			// cells are reused, so the warning colour must not stick to the next row
			setStyle("");
			if (getTableRow() != null) {
				// Class.cast expects every row to be a CtpFundAccount and throws
				// ClassCastException otherwise. An empty row gives null.
				fundAccnt = CtpFundAccount.class.cast(getTableRow().getItem());
				if (fundAccnt == null) {
					setText(null);
					return;
				}

				// A zero ratio gets a fixed 0.00% and never alerts. An infinite ratio shows empty
				// text.
				if (fundAccnt.getMarginRatio() != 0) {
					String str = "";
					if (fundAccnt.getMarginRatio() != Double.NEGATIVE_INFINITY
							&& fundAccnt.getMarginRatio() != Double.POSITIVE_INFINITY) {
						str = String.format("%.2f", fundAccnt.getMarginRatio() * 100) + "%";

						// margin ratio above the threshold: raise an alert and show it in red
						if (fundAccnt.getMarginRatio() > CtpAccDetailPart.PARAM) {
							// Runs on every update of such a cell: a ratio of 0.85 alerts and
							// shows 85.00% in red, while 0.80 does not.
							alertMng.alert(fundAccnt);
							setStyle("-fx-text-fill: #FF0000");
						}
					}
					setText(str);
				} else {
					setText("0.00%");
				}

			} else {
				setText(null);
			}
		}
	}
}
