/*
 * Loads futures fee and margin settings for the common account and shows them in a table.
 * initialize takes the account from the account model, hands query to the injected executor, then
 * sets up the columns. query fetches rows through the contract service and passes them to the
 * shared MxList on the FX thread; the table shows that list. A failed query is logged and its
 * message is shown in lbMessage.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.core.MException;
import cms.tmx.entity.Account;
import cms.tmx.entity.TradeCounter;
import cms.tmx.entity.data.CtpContract;
import cms.tmx.javafx.MxList;
import cms.tmx.manage.models.AccountMngModel;
import cms.tmx.manage.models.TradeCounterServiceImpl;
import cms.tmx.utils.MarketUtils;

import cmx.tmx.data.IContractService;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 期货手续费设置
 *
 */
public class AddCtpCommissionTabContent extends MxTabContent {
	// 手续费设置集合
	@FXML
	private TableView<CtpContract> tableSet;
	// 市场
	@FXML
	private TableColumn<CtpContract, String> colMarket;
	// 产品
	@FXML
	private TableColumn<CtpContract, String> colProduct;
	// 合约id
	@FXML
	private TableColumn<CtpContract, String> colContractId;
	// 合约名称
	@FXML
	private TableColumn<CtpContract, String> colContractName;
	// 账户id
	@FXML
	private TableColumn<CtpContract, String> colAccntId;
	// 经纪商
	@FXML
	private TableColumn<CtpContract, String> colBroker;
	// 多头交易保证金率
	@FXML
	private TableColumn<CtpContract, Number> colLongMarginRatio;
	// 空头交易保证金率
	@FXML
	private TableColumn<CtpContract, Number> colShortMarginRatio;
	// 多头交易保证金
	@FXML
	private TableColumn<CtpContract, Number> colLongMarginRatioHand;
	// 空头交易保证金
	@FXML
	private TableColumn<CtpContract, Number> colShortMarginRatioHand;
	// 平仓手续费（按手数）
	@FXML
	private TableColumn<CtpContract, Number> colCloseVolume;
	// 开仓手续费（按手数）
	@FXML
	private TableColumn<CtpContract, Number> colOpenVolume;
	// 平仓今仓手续费（按手数）
	@FXML
	private TableColumn<CtpContract, Number> colCloseTodayVolume;
	// 平仓手续费（按比例）
	@FXML
	private TableColumn<CtpContract, Number> colClosePercent;
	// 开仓手续费（按比例）
	@FXML
	private TableColumn<CtpContract, Number> colOpenPercent;
	// 平仓今仓手续费（按比例）
	@FXML
	private TableColumn<CtpContract, Number> colCloseTodayPercent;
	// 错误消息
	@FXML
	private Label lbMessage;
	@Inject
	private AccountMngModel accntModel;
	@Inject
	private TradeCounterServiceImpl counterMng;
	@Inject
	private ExecutorService exe;
	@Inject
	private IContractService service;
	private static final Logger logger = LogManager.getLogger(AddCtpCommissionTabContent.class);
	/**
	 * Its list is the one tableSet displays (set in createTableView). It is only changed through
	 * Platform.runLater in query, so the change happens on the FX thread.
	 */
	private MxList<CtpContract> mlist = new MxList<>();
	private Account account;

	@FXML
	public void initialize() {
		// Must be set before the executor task starts, because query reads the broker id and
		// investor id from this account.
		account = accntModel.getCommonAccount();
		// initialize runs on the FX thread, so the runLater posted by query can only run after
		// initialize returns. By then createTableView has already attached mlist's list to the
		// table, even though it is called after this line.
		exe.execute(() -> query());
		createTableView();
	}

	/**
	 * 保存
	 */
	@FXML
	private void save() {

	}

	/**
	 * 取消
	 */
	@FXML
	private void cancel() {

	}

	/**
	 * 查询
	 */
	private void query() {
		try {
			// The rows are filtered by the "FUTURES" category and by the common account's broker
			// id and investor id.
			List<CtpContract> query = service.query("FUTURES", account.getBrokerId(), account.getInvestorId());
			// The table's list is changed on the FX thread, as this runs on the executor.
			Platform.runLater(() -> mlist.update(query));
		} catch (MException e) {
			logger.error(e, e);
			// The message is the fixed prefix followed by the exception's message, posted to the
			// FX thread because this code runs on the executor.
			Platform.runLater(() -> lbMessage.setText(new StringBuilder("期货手续费设置查询失败:").append(e.getMessage()).toString()));
		}
	}

	/**
	 * 创建表
	 */
	private void createTableView() {
		colProduct.setCellValueFactory(data -> data.getValue().productNameProperty());
		// The market id is turned into a display name each time a cell value is requested. The
		// returned property is not bound, so a later change to the row's market does not update
		// the cell.
		colMarket.setCellValueFactory(data -> {
			String market = data.getValue().getMarket();
			String name = MarketUtils.getMarketNameById(market);
			return new SimpleStringProperty(name);
		});
		// Scans counterMng.getBroker() for each cell and takes the name of the first broker whose
		// id matches. If no broker matches, the cell stays empty.
		colBroker.setCellValueFactory(data -> {
			StringProperty name = new SimpleStringProperty("");
			String id = data.getValue().getBrokerId();
			for (TradeCounter item : counterMng.getBroker()) {
				if (item.getBrokerId().equals(id)) {
					name.setValue(item.getBrokerName());
					break;
				}
			}
			return name;
		});
		colContractId.setCellValueFactory(data -> data.getValue().contractIdProperty());
		colContractName.setCellValueFactory(data -> data.getValue().contractNameProperty());
		colAccntId.setCellValueFactory(data -> data.getValue().investorIdProperty());
		colLongMarginRatio.setCellValueFactory(data -> data.getValue().longMarginRatioProperty());
		colShortMarginRatio.setCellValueFactory(data -> data.getValue().shortMarginRatioProperty());
		colCloseVolume.setCellValueFactory(data -> data.getValue().closeVolumeProperty());
		colOpenVolume.setCellValueFactory(data -> data.getValue().openVolumeProperty());
		colCloseTodayVolume.setCellValueFactory(data -> data.getValue().closeTodayVolumeProperty());
		colLongMarginRatioHand.setCellValueFactory(data -> data.getValue().longMarginVolumeProperty());
		colShortMarginRatioHand.setCellValueFactory(data -> data.getValue().shortMarginVolumeProperty());
		colClosePercent.setCellValueFactory(data -> data.getValue().closeRatioProperty());
		colOpenPercent.setCellValueFactory(data -> data.getValue().openRatioProperty());
		colCloseTodayPercent.setCellValueFactory(data -> data.getValue().closeTodayRatioProperty());

		// Only these five numeric columns get EditTableCell. The other margin and ratio columns
		// keep the default read-only cells.
		colLongMarginRatio.setCellFactory(column -> new EditTableCell(3));
		colShortMarginRatio.setCellFactory(column -> new EditTableCell(3));
		colCloseVolume.setCellFactory(column -> new EditTableCell(3));
		colOpenVolume.setCellFactory(column -> new EditTableCell(3));
		colCloseTodayVolume.setCellFactory(column -> new EditTableCell(3));
		// An empty Label replaces the default placeholder text that TableView shows when it has no
		// rows.
		tableSet.setPlaceholder(new Label());
		tableSet.setItems(mlist.getList());

	}
}
