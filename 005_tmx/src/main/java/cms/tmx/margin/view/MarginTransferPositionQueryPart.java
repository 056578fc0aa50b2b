/*
 * Lists one fund account's positions with a positive security balance, lets the user tick rows and
 * enter a transfer quantity, and submits pledge-out orders for the ticked rows. initialize
 * resolves the account, binds the columns, registers listeners and starts a background query.
 * Model invalidations and CHANGE_ACCNT events rebuild the list through refreshList, which filters
 * by balance and then, on the FX thread, by the current account. The header check box and
 * MARGIN_SELECT_ALL set row selection. A PLEDGE_OUT event carries the fund account and runs
 * pledgeOut over the selected rows.
 */
package cms.tmx.margin.view;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Result;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.api.TradeServiceApi;
import cms.tmx.http.api.strategy.dto.MarketIndicator;
import cms.tmx.http.api.strategy.dto.NewOrderSingle;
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
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.inject.Inject;

public class MarginTransferPositionQueryPart extends MxPart {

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
	private TableColumn<ObPositionMargin, Boolean> selected;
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
	@FXML
	private TableColumn<ObPositionMargin, Number> colTransfer;

	private MxList<ObPositionMargin> mxList = new MxList<>();
	/**
	 * Placed in the header of the selected column; toggling it sets or clears the flag on every
	 * row.
	 */
	private CheckBox checkBox = new CheckBox();
	private String investId = "";// 当前账户
	// 持仓模型变化监听
	private InvalidationListener lstnModel = ob -> refreshList();

	/**
	 * Evaluated during mxList.update, so it uses whatever investId refreshList has just stored.
	 */
	private Predicate<ObPositionMargin> pd = t -> {
		if (Objects.equals(investId, t.getInvestorId())) {
			return true;
		}
		return false;
	};

	@FXML
	private void initialize() {
		// Resolving the account first means the first refreshList already filters for it.
		iniValue();
		createTable();
		bind();
		refresh();
	}

	private void bind() {
		model.changedProperty().addListener(lstnModel);
		es.subscribe(MxTopic.CHANGE_ACCNT, e -> {
			refreshList();
		});
		es.subscribe(MxTopic.MARGIN_SELECT_ALL, e -> {
			selectAll(true);
		});
		es.subscribe(MxTopic.PLEDGE_OUT, e -> {
			pledgeOut(e);
		});

		// The new value is applied to all rows, so unticking the header also clears ticks made row
		// by row.
		checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (obv, old, now) -> selectAll(now));
	}

	private void selectAll(boolean select) {
		synchronized (mxList.getList()) {
			mxList.getList().forEach(e -> e.setSelected(select));
		}
	}

	protected void refreshList() {

		List<ObPositionMargin> newList = new ArrayList<>();
		// The snapshot is taken under the model list's lock so the filtering below works on a
		// stable copy.
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}

		// A row with a balance of 0 or below is dropped before the account filter runs.
		List<ObPositionMargin> collect = newList.stream().filter(item -> item.getSecBalance() > 0)
				.collect(Collectors.toList());

		MEvent event = new MEvent();
		es.sendEvent(MxTopic.GET_ACCNT, event);
		// Any non-null reply replaces investId, including an empty one; only a null reply keeps
		// the previous account.
		if (event.getStr(MxDict.FUND_ACCOUNT) != null) {
			investId = event.getStr(MxDict.FUND_ACCOUNT);
		}

		Platform.runLater(() -> {
			mxList.update(collect, pd);
			tableView.refresh();
		});

	}

	private void createTable() {
		TableUtils.isCheckBox(selected);
		// The column shows each row's selected property, which is the flag pledgeOut filters on.
		selected.setCellValueFactory(data -> data.getValue().selectedProperty());
		selected.setGraphic(checkBox);
		selected.setSortable(false);
		colFund.setCellValueFactory(data -> data.getValue().investorIdProperty());
		colSec.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
		colCode.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		colName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		colMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
		colCanUse.setCellValueFactory(data -> data.getValue().secBalanceProperty());
		colCanUse.setCellFactory(data -> new DoubleTableCell(0));
		colTransfer.setCellValueFactory(data -> data.getValue().secTransferProperty());
		// The editable cell holds secTransfer, which pledgeOut sends as the order quantity.
		colTransfer.setCellFactory(data -> new EditTableCell(0));
		tableView.setPlaceholder(new Label());
		tableView.setItems(mxList.getList());
	}

	private void iniValue() {
		MEvent event = new MEvent();
		es.sendEvent(MxTopic.GET_ACCNT, event);
		if (event.getStr(MxDict.FUND_ACCOUNT) != null) {
			investId = event.getStr(MxDict.FUND_ACCOUNT);
		}
		// An empty or null account falls back to the first margin fund account whose counter id
		// equals the fixed value; without a match investId is left unchanged.
		if (investId == null || investId.isEmpty()) {// 默认赋值信用账户
			for (FundAccount fundAccount : accntModel.getMarginFundAccountList()) {
				if (Objects.equals("99999-02-02", fundAccount.getCounterId())) {
					investId = fundAccount.getInvestId();
					return;
				}
			}
		}
	}

	private void pledgeOut(MEvent event) {

		// A filtered view over the table's list of ticked rows; with no ticked row the user gets
		// an error and no order is sent.
		ObservableList<ObPositionMargin> list = mxList.getList().filtered(p -> p.isSelected());
		if (list.isEmpty()) {
			alert.alert(Alert.AlertType.ERROR, "请选择要划出的持仓");
			return;
		}

		// The fund account comes from the event payload, not from investId, and supplies the cash
		// account, investor id and trading platform for every order.
		FundAccount fundAccount = FundAccount.class.cast(event.get(MxDict.FUND_ACCOUNT));
		Result result = new Result();
		// 委托
		for (ObPositionMargin position : list) {

			try {
				// Each ticked row becomes one order. Its security account and instrument come from
				// the position, the market indicator, application id and market group are fixed,
				// the quantity is the entered transfer amount and the price is 1.
				NewOrderSingle req = new NewOrderSingle();
				req.setOpUser(apiBase.getHttpOpUser());
				req.setExtCashAccntId(fundAccount.getNewCashAccntId());
				req.setExtSecAccntId(position.getPosAccnt().getSecAccntId());
				req.setInvestorId(fundAccount.getInvestId());
				req.setInvestorSecId(position.getInverstorSecId());
				Instrument inst = new Instrument();
				inst.setSecurityId(position.getInstrument().getSecId());
				inst.setMarket(position.getInstrument().getMarket().getRaw());
				inst.setSymbol(position.getInstrument().getSymbol());
				inst.setMarketIndicator(MarketIndicator.KCREDIT_PLEGDE_OUT.getValue());
				inst.setSecurityType(position.getInstrument().getSecType());
				inst.setApplId("750");
				inst.setMarketGroup("CCS");
				req.setInstrument(inst);
				req.setOrderQty(position.getSecTransfer());
				req.setPrice(1D);
				req.setTradePlatformId(fundAccount.getCounterId());
				// The list id is the current time in milliseconds, as text.
				req.setListId(Long.toString(System.currentTimeMillis()));
				// 发请求出去
				api.newOrderSingle(req);
				// 统计计数
				result.operate(true);
			} catch (Exception | MException e) {
				// A failure on one row is recorded, its message is appended to the reason text,
				// and the loop continues with the next row.
				result.operate(false);
				result.getReason().append(new StringBuilder("\n").append("提交错误：").append(e.getMessage()).toString());
				logger.error(e, e);
			}
		}

		// Any failure turns the summary into a warning that also carries the collected reasons;
		// with successd 2 and failed 1 it reads 提交成功2笔 失败1笔 原因： followed by each 提交错误 line.
		if (result.failed > 0) {
			alert.alert(Alert.AlertType.WARNING, new StringBuilder().append("提交成功")//
					.append(result.successd)//
					.append("笔")//
					.append(" ")//
					.append("失败")//
					.append(result.failed)//
					.append("笔").append(" ")//
					.append("原因：")//
					.append(result.getReason().toString())//
					.toString());//
		} else {
			// With no failures, the summary is an information alert holding only the two counts.
			alert.alert(Alert.AlertType.INFORMATION, new StringBuilder().append("提交成功")//
					.append(result.successd)//
					.append("笔")//
					.append(" ")//
					.append("失败")//
					.append(result.failed)//
					.append("笔").toString());
		}
	}

	@FXML
	private void copy() {
		TableUtils.copyContentWithHead(tableView);
	}

	@FXML
	private void refresh() {
		// The same background query as at start-up; errors are logged and shown in an alert on the
		// FX thread.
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
			// Exports the table under a fixed title; failures are logged and shown in an alert
			// instead of propagating.
			ExcelUtils.writeExcel(tableView, "信用持仓查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

}
