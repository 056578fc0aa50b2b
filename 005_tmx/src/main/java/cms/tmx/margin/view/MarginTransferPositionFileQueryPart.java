/*
 * Shows, read-only, the positions that belong to one fund account and have a positive security
 * balance, with copy and Excel export. initialize resolves the account, binds the columns to
 * mxList, registers listeners and starts a background query. After that, each invalidation of the
 * model's changed property and each CHANGE_ACCNT_FILE event runs refreshList. refreshList
 * snapshots the model list, re-reads the account from the event service and drops rows without a
 * positive balance. It then hands the rest to mxList on the FX thread, where pd keeps only the
 * current account's rows.
 */
package cms.tmx.margin.view;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.strategy.api.TradeServiceApi;
import cms.tmx.http.api.strategy.dto.ObPositionMargin;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.query.margin.models.MarginPositionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.inject.Inject;

public class MarginTransferPositionFileQueryPart extends MxPart {

	@Inject
	protected MarginPositionModel model;
	@Inject
	protected FundAccountMngServiceImpl accntModel;
	@Inject
	protected MxAlert alert;
	@Inject
	protected MEventService es;
	@Inject
	protected HttpBaseApi apiBase;
	@Inject
	protected TradeServiceApi api;

	@FXML
	private TableView<ObPositionMargin> tableView;
	@FXML
	private TableColumn<ObPositionMargin, String> colFund;
	@FXML
	private TableColumn<ObPositionMargin, String> colSec;
	@FXML
	private TableColumn<ObPositionMargin, MxNode> colMarket;
	@FXML
	private TableColumn<ObPositionMargin, String> colCode;
	@FXML
	private TableColumn<ObPositionMargin, String> colName;
	@FXML
	private TableColumn<ObPositionMargin, Number> colCanUse;

	/**
	 * This list backs the table view, so it is only updated inside Platform.runLater.
	 */
	private MxList<ObPositionMargin> mxList = new MxList<>();
	private String investId = "";// 当前账户
	/**
	 * Stays true until the first list update has run; that update marks every shown row as
	 * selected.
	 */
	private boolean first = true;
	// 持仓模型变化监听
	private InvalidationListener lstnModel = ob -> refreshList();

	/**
	 * Evaluated while mxList.update runs, so it uses the investId that refreshList stored just
	 * before; rows for any other investor id are hidden.
	 */
	private Predicate<ObPositionMargin> pd = t -> {
		if (Objects.equals(investId, t.getInvestorId())) {
			return true;
		}
		return false;
	};

	@FXML
	private void initialize() {
		// The account is resolved before bind and refresh can start refreshList, because pd
		// filters on it.
		iniValue();
		createTable();
		bind();
		refresh();
	}

	private void bind() {
		model.changedProperty().addListener(lstnModel);
		es.subscribe(MxTopic.CHANGE_ACCNT_FILE, e -> {
			refreshList();
		});
	}

	private void selectAll(boolean select) {
		synchronized (mxList.getList()) {
			mxList.getList().forEach(e -> e.setSelected(select));
		}
	}

	protected void refreshList() {

		List<ObPositionMargin> newList = new ArrayList<>();
		// Copies under the model list's own lock so the stream below works on a stable snapshot.
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}

		MEvent event = new MEvent();
		es.sendEvent(MxTopic.GET_ACCNT_FILE, event);
		// An empty reply keeps the previous account rather than clearing it.
		if (!event.getStr(MxDict.FUND_ACCOUNT).isEmpty()) {
			investId = event.getStr(MxDict.FUND_ACCOUNT);
		}

		// For example, balances 500, 0 and -10 leave only the 500 row.
		List<ObPositionMargin> collect = newList.stream().filter(item -> item.getSecBalance() > 0)
				.collect(Collectors.toList());

		Platform.runLater(() -> {
			mxList.update(collect, pd);
			// Runs once per part instance, so later refreshes do not overwrite selection flags.
			if (first) {
				selectAll(true);
				first = false;
			}
			tableView.refresh();
		});

	}

	private void createTable() {
		colFund.setCellValueFactory(data -> data.getValue().investorIdProperty());
		colSec.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
		colCode.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		colName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		colMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
		colCanUse.setCellValueFactory(data -> data.getValue().secBalanceProperty());
		colCanUse.setCellFactory(data -> new DoubleTableCell());
		tableView.setPlaceholder(new Label());
		tableView.setItems(mxList.getList());
	}

	private void iniValue() {
		MEvent event = new MEvent();
		es.sendEvent(MxTopic.GET_ACCNT_FILE, event);
		if (!event.getStr(MxDict.FUND_ACCOUNT).isEmpty()) {
			investId = event.getStr(MxDict.FUND_ACCOUNT);
		}
		// With no account from the event service, the first margin fund account whose counter id
		// equals the fixed value becomes the default; without a match investId is left unchanged.
		if (investId == null || investId.isEmpty()) {// 默认赋值信用账户
			for (FundAccount fundAccount : accntModel.getMarginFundAccountList()) {
				if (Objects.equals("99999-02-02", fundAccount.getCounterId())) {
					investId = fundAccount.getInvestId();
					return;
				}
			}
		}
	}

	@FXML
	private void copy() {
		TableUtils.copyContentWithHead(tableView);
	}

	@FXML
	private void refresh() {
		// model.query runs off the FX thread; a failure is logged and shown in an error alert
		// scheduled back on the FX thread.
		exe.execute(() -> {
			try {
				model.query();
			} catch (Exception e) {
				Platform.runLater(() -> {
					alert.alert(Alert.AlertType.ERROR, e.getMessage());
				});
				logger.error(e.getMessage(), e);
			}
		});
	}

	@FXML
	private void exportExcel() {
		try {
			// Writes the table under a fixed title; any failure is logged and reported in an alert
			// instead of propagating.
			ExcelUtils.writeExcel(tableView, "信用持仓查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

}
