/*
 * Shows, in two tables, the agreement types and the instrument list for the selected Neeq fund
 * account and securities account. Selecting a fund account loads its securities accounts into the
 * second combo box and selects the first one. That selection then queries the model for agreements
 * and instruments. Both tables are bound once to the field lists accntAggreements and stocksLimit,
 * so each query replaces their contents in place and never rebinds. Refresh walks every account
 * pair, reloads the selected pair, and then publishes a reload event.
 */
package cms.tmx.neeq.view;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.http.accnt.dto.AccntAggreement;
import cms.tmx.http.api.Instrument;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.neeq.model.NeeqAccntAggreementQueryModel;

import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.inject.Inject;

/**
 * 新三板客户协议配置查询
 */
@SuppressWarnings("restriction")
public class NeeqAccntAggreementQueryPart extends MxPart {

	@FXML
	private ComboBox<CcsFundAccount> cmbAccnt;
	@FXML
	private ComboBox<SecAccount> cmbSecAccnt;
	@FXML
	private TableView<AccntAggreement> tableAggreement;
	@FXML
	private TableView<Instrument> tableStockLimit;
	@FXML
	private TableColumn<AccntAggreement, String> id;
	@FXML
	private TableColumn<AccntAggreement, String> name;
	@FXML
	private TableColumn<Instrument, String> securityName;
	@FXML
	private TableColumn<Instrument, String> securityId;
	@FXML
	private Button btnRefresh;

	@Inject
	private NeeqAccntAggreementQueryModel model;
	@Inject
	private MxAlert alert;
	@Inject
	private MEventService es;

	/**
	 * These lists back the combo box and the tables, and the query methods overwrite them with
	 * setAll, so the tables show only the latest query's result.
	 */
	private ObservableList<CcsFundAccount> accntList = FxUtils.newList();
	private ObservableList<AccntAggreement> accntAggreements = FxUtils.newList();
	private ObservableList<Instrument> stocksLimit = FxUtils.newList();

	@FXML
	public void initialize() {
		// Order matters: listeners must be attached before initControls selects the first account,
		// or that first selection would not cascade into the securities-account and table loads.
		this.initValues();
		this.addLisetener();
		this.initControls();
		this.createTable();
	}

	private void initValues() {
		accntList.addAll(model.getNeeqAccntList());
	}

	private void addLisetener() {

		// Null arrives when the selection is cleared, for example when the item list is replaced;
		// it is ignored, so nothing is queried.
		cmbAccnt.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				this.getSecAccnt(newValue);
			}
		});

		cmbSecAccnt.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				// The fund account is read from the other combo box, because getSecAccnt fills
				// this combo box only from a selected fund account.
				CcsFundAccount ccsFundAccount = cmbAccnt.getSelectionModel().getSelectedItem();
				this.getAccntAggrement(ccsFundAccount, newValue);
				this.getSotcksLimit(newValue);
			}
		});

	}

	private void getSotcksLimit(SecAccount newValue) {
		try {
			ObservableList<Instrument> secList = model.getSecList(newValue.getExtSecAccntId());
			this.stocksLimit.setAll(secList);
		} catch (MException | Exception e) {
			// On any failure stocksLimit keeps its previous contents; the alert is queued onto the
			// FX thread and the exception is logged.
			Platform.runLater(() -> {
				alert.alert(Alert.AlertType.ERROR, e.getMessage());
			});
			logger.error(e, e);
		}
	}

	private void getSecAccnt(CcsFundAccount newValue) {
		List<SecAccount> neeqSecAccntList = model.getNeeqSecAccntList(newValue);
		ObservableList<SecAccount> newList = FxUtils.newList();
		newList.addAll(neeqSecAccntList);
		// Clearing the old list drops the current selection, and the listener ignores the
		// resulting null. Selecting index 0 of the new list then fires the listener and loads both
		// tables. An empty list leaves the tables as they were.
		cmbSecAccnt.getItems().clear();
		cmbSecAccnt.setItems(newList);
		if (!newList.isEmpty()) {
			cmbSecAccnt.getSelectionModel().select(0);
		}
	}

	private void getAccntAggrement(CcsFundAccount newValue, SecAccount secAccount) {
		try {
			ObservableList<AccntAggreement> newList = model.queryAccntAggreement(
					newValue.getNewCashAccntId(),
					secAccount.getExtSecAccntId());
			// initType runs on every item before distinct(), so duplicates are judged with the
			// type already set. distinct keeps the first of each equal group in order; for
			// example, three rows where two are equal become two.
			newList.forEach(item -> item.initType());
			newList =
					FXCollections.observableList(newList.stream().distinct().collect(Collectors.toList()));
			this.accntAggreements.setAll(newList);
		} catch (MException | Exception e) {
			Platform.runLater(() -> {
				alert.alert(Alert.AlertType.ERROR, e.getMessage());
			});
			logger.error(e, e);
		}
	}

	private void initControls() {
		this.cmbAccnt.setItems(accntList);
		if (!this.accntList.isEmpty()) {
			this.cmbAccnt.getSelectionModel().select(0);
		}
	}

	private void createTable() {
		TableUtils.isAuto(this.id);
		this.name
				.setCellValueFactory(
						data -> new SimpleStringProperty(this.getAggreementName(data.getValue().getAggreementId())));
		this.tableAggreement.setPlaceholder(new Label());
		this.tableAggreement.setItems(this.accntAggreements);
		this.securityId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getSecurityId()));
		this.securityName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getSymbol()));
		this.tableStockLimit.setPlaceholder(new Label());
		this.tableStockLimit.setItems(this.stocksLimit);
	}

	/**
	 * Maps an agreement code to its display label, with two codes per label except Z. For example,
	 * "4" gives the same label as "3", and an unlisted code such as "7" returns an empty string. A
	 * null code throws NullPointerException from the string switch.
	 */
	private String getAggreementName(String type) {
		switch (type) {
			case "1":
			case "2":
				return "一类合格投资者";
			case "3":
			case "4":
				return "两网退市投资者交易权限";
			case "5":
			case "6":
				return "四类合格投资者";
			case "B":
			case "C":
				return "二类合格投资者";
			case "D":
			case "E":
				return "三类合格投资者";
			case "Z":
				return "受限投资者协议";
		}
		return "";
	}

	@Override
	protected void afterTableRestore() {
		// Applied after the table state is restored, so the columns keep sharing the table width.
		this.tableAggreement.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		this.tableStockLimit.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
	}

	@FXML
	private void refresh() {
		try {
			// The button stays disabled for the whole pass; finally re-enables it, including on
			// the early return for an empty account list.
			this.btnRefresh.setDisable(true);
			ObservableList<CcsFundAccount> items = this.cmbAccnt.getItems();
			if (items == null || items.isEmpty()) {
				return;
			} else {
				// Each pair's query overwrites the shared lists, so after this loop the tables
				// hold the last pair's data. Failures are caught inside the called methods, so one
				// failing pair does not stop the loop.
				for (CcsFundAccount ccsFundAccount : items) {
					List<SecAccount> neeqSecAccntList = model.getNeeqSecAccntList(ccsFundAccount);
					for (SecAccount secAccount : neeqSecAccntList) {
						this.getAccntAggrement(ccsFundAccount, secAccount);
						this.getSotcksLimit(secAccount);
					}
				}

				// Reloading the selected pair last puts the tables back in line with what the
				// combo boxes show.
				if (this.cmbAccnt.getSelectionModel().getSelectedItem() != null &&
						this.cmbSecAccnt.getSelectionModel().getSelectedItem() != null) {

					this.getAccntAggrement(this.cmbAccnt.getSelectionModel().getSelectedItem(),
							this.cmbSecAccnt.getSelectionModel().getSelectedItem());
					this.getSotcksLimit(this.cmbSecAccnt.getSelectionModel().getSelectedItem());
				}

				// Publishes RELOAD_NEEQ_RIGHTS with a null payload once all loads have run.
				es.sendEvent(MxTopic.RELOAD_NEEQ_RIGHTS, null);
			}
		} finally {
			this.btnRefresh.setDisable(false);
		}
	}
}
