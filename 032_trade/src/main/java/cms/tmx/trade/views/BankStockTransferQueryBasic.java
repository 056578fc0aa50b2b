/*
 * Shows a history of bank transfer records in a table, for a date range that defaults to today.
 * Banks are collected for every account from the account service, and the first bank is selected
 * whenever the bank list changes. A query asks the model for records of the selected bank and
 * splits a range ending today into one call up to yesterday and one for today. The table shows the
 * model's combined record list, which is re-sorted by transfer date on each model change. Copy,
 * refresh and an Excel export run off the same table and list; the export runs on the injected
 * executor.
 */
package cms.tmx.trade.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.trade.Bank;
import cms.tmx.entity.trade.BankQueryParam;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.trade.models.BankStockTransferModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 银证转账-证券转账-查询信息
 */

public class BankStockTransferQueryBasic extends MxTabContent {

	private final static Logger logger = LogManager.getLogger(BankStockTransferQueryBasic.class);

	// 日期显示格式
	private static final String FORMAT = "yyyy-MM-dd";

	@Inject
	private FundAccountMngServiceImpl fundMng;

	@Inject
	private MxAlert alert;

	// 银行选择列表
	@FXML
	private ComboBox<Bank> cmbBank;

	// 起始时间
	@FXML
	private DatePicker beginDateText;

	// 结束时间
	@FXML
	private DatePicker endDateText;

	// 查询按钮
	@FXML
	private Button btnQuery;

	// 转账表格
	@FXML
	private TableView<BankQueryParam> tableTransferRecord;

	// 转账日期
	@FXML
	private TableColumn<BankQueryParam, String> colTransferDate;

	// 转账时间
	@FXML
	private TableColumn<BankQueryParam, String> colTransferTime;

	// 转账金额
	@FXML
	private TableColumn<BankQueryParam, Number> colAmount;

	// 转账类型
	@FXML
	private TableColumn<BankQueryParam, String> colTransferType;

	// 银行流水号
	@FXML
	private TableColumn<BankQueryParam, String> colTransferSeq;

	// 转账状态
	@FXML
	private TableColumn<BankQueryParam, String> colTransferStatus;

	// 摘要（错误信息）
	@FXML
	private TableColumn<BankQueryParam, String> colSummary;

	// model层
	@Inject
	private BankStockTransferModel model;

	// 银行列表
	private ObservableList<Bank> listBank = FxUtils.newList();

	// 交易所有记录列表
	private ObservableList<BankQueryParam> listRecord = FxUtils.newList();

	// 今日交易记录动态列表
	private ObservableList<BankQueryParam> listNowRecord = FxUtils.newList();

	// 表格对应绑定字段
	private Map<String, String> reactMap = new HashMap<>();

	// 记录id
	private int seqBank = 0;

	// 记录域ID
	private int seqRecord = 0;

	/**
	 * Formats the current date the same way as the date pickers' text, so after dashes are removed
	 * both give the same yyyyMMdd digits and can be compared.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	// 对列表数据排序
	protected InvalidationListener lstnModel = ob -> {
		// Sorting is pushed onto the FX thread with runLater, ascending by the transfer-date
		// string. The listener is kept in a field because the model holds it only weakly.
		Platform.runLater(() -> {
			Collections.sort(model.getListAllRecord(), (o1, o2) -> {
				return o1.getTransferDate().compareTo(o2.getTransferDate());
			});
		});
	};

	@Inject
	private ExecutorService exe;

	@FXML
	private MenuItem recordExcel;

	/**
	 * initialize()方法 系同自动调用
	 */
	@FXML
	public void initialize() {
		initValue();
	}

	/**
	 * 方法初始化
	 */
	private void initValue() {
		model.changedProperty().addListener(new WeakInvalidationListener(lstnModel));
		// 设置默认日期
		setDate();
		// Every change to the bank list, including each bank added while queries fill it, moves
		// the selection back to the first bank.
		listBank.addListener((InvalidationListener) ob -> {
			cmbBank.getSelectionModel().select(0);
		});

		ObservableList<FundAccount> listCssFund = fundMng.getCcsFocusAccountList();
		queryBankList(listCssFund);
		cmbBank.setItems(listBank);

		// The table is built before the first query so that query results land in a list the table
		// already shows.
		createTable();

		// 查询
		query();
	}

	/**
	 * 设置日期为当天
	 */
	protected void setDate() {
		DatePickerUtils.setDateLimit(beginDateText, endDateText, true, true, true);
		DatePickerUtils.setFormat(beginDateText, FORMAT);
		DatePickerUtils.setFormat(endDateText, FORMAT);
		// 起始日期为当天
		LocalDate ldBegin = LocalDate.now();
		beginDateText.setValue(ldBegin);
		// 结束日期为当天
		LocalDate ldEnd = LocalDate.now();
		endDateText.setValue(ldEnd);
	}

	/**
	 * 获取银行列表
	 */
	private void queryBankList(ObservableList<FundAccount> listCssFund) {
		// Each account gets its own query with a new random sequence, and the field keeps only the
		// last one. A failure for one account is logged and alerted, and the loop goes on to the
		// remaining accounts.
		listBank.clear();
		listCssFund.forEach(fund -> {
			seqBank = new Random().nextInt(999999999);
			try {
				model.queryBanks(seqBank, listBank, fund, true);
			} catch (MException e) {
				logger.error("get bank list faild", e);
				alert.alert(AlertType.ERROR, "get bank list faild");
			}
		});
	}

	/**
	 * 银行转证券历史记录查询
	 */
	@FXML
	public void query() {

		listRecord.clear();
		listNowRecord.clear();
		// Clears the two local lists and the model's combined list that the table shows, so old
		// rows never mix with the new result. With no bank selected, the table is simply left
		// empty.
		model.getListAllRecord().clear();

		Bank bank = cmbBank.getSelectionModel().getSelectedItem();
		if (bank != null) {
			seqRecord = new Random().nextInt(999999999);

			// LocalDate.toString gives yyyy-MM-dd, so removing the dashes leaves the yyyyMMdd
			// digits that the model receives.
			String begDate = beginDateText.getValue().toString().replaceAll("-", "");
			String endDate = endDateText.getValue().toString().replaceAll("-", "");

			Date dt = new Date();
			String nowDate = sdf.format(dt).replaceAll("-", "");

			// When both dates are today, a single call fetches today's records into listRecord.
			if (endDate.equals(nowDate) && begDate.equals(nowDate)) {
				try {
					model.getTransferBankAccountFundRecord(bank, seqRecord, listRecord, nowDate, nowDate);
				} catch (Exception | MException e) {
					logger.error("get transfer record faild", e);
					alert.alert(AlertType.ERROR, "get transfer record faild");
				}

			} else {

				// When the range ends today but starts earlier, history from the begin date to
				// yesterday goes into listRecord, and today's records go into listNowRecord. For
				// example, a begin date three days back gives one call spanning the three past
				// days and one call for today. Both calls share the sequence made here.
				if (endDate.equals(nowDate)) {
					try {
						seqRecord = new Random().nextInt(999999999);
						String lastDate = sdf.format(getLastDay(dt)).replaceAll("-", "");
						model.getTransferBankAccountFundRecord(bank, seqRecord, listRecord, begDate, lastDate);
						model.getTransferBankAccountFundRecord(bank, seqRecord, listNowRecord, nowDate, nowDate);
					} catch (Exception | MException e) {
						logger.error("get transfer record faild", e);
						alert.alert(AlertType.ERROR, "get transfer record faild");
					}
				} else {

					// A range that ends before today is fetched in one call with the chosen dates.
					try {
						model.getTransferBankAccountFundRecord(bank, seqRecord, listRecord, begDate, endDate);
					} catch (Exception | MException e) {
						logger.error("get transfer record faild", e);
						alert.alert(AlertType.ERROR, "get transfer record faild");
					}
				}
			}
		}
	}

	/**
	 * 创建转账记录表格
	 */
	private void createTable() {
		TableUtils.initValueFactory(tableTransferRecord);

		colTransferDate.setCellValueFactory(data -> data.getValue().transferDateProperty());
		// Maps each column id to the property name used for that column, so the Excel export can
		// pair headers with record fields.
		reactMap.put(colTransferDate.getId(), "TransferDate");
		colTransferTime.setCellValueFactory(data -> data.getValue().transferTimeProperty());
		reactMap.put(colTransferTime.getId(), "TransferTime");
		colAmount.setCellValueFactory(data -> data.getValue().amountProperty());
		reactMap.put(colAmount.getId(), "Amount");
		colTransferType.setCellValueFactory(data -> data.getValue().transferTypeProperty());
		reactMap.put(colTransferType.getId(), "TransferType");
		colTransferSeq.setCellValueFactory(data -> data.getValue().transferSeqProperty());
		reactMap.put(colTransferSeq.getId(), "TransferSeq");
		colTransferStatus.setCellValueFactory(data -> data.getValue().transferStatusProperty());
		reactMap.put(colTransferStatus.getId(), "TransferStatus");
		colSummary.setCellValueFactory(data -> data.getValue().summaryProperty());
		reactMap.put(colSummary.getId(), "Summary");

		// The table is bound to the model's combined list rather than listRecord or listNowRecord,
		// so rows appear as the model fills it.
		tableTransferRecord.setItems(model.getListAllRecord());
		tableTransferRecord.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableTransferRecord);
	}

	/**
	 * 复制表格内容
	 */
	@FXML
	private void copy() {
		TableUtils.copyContentWithTwoHead(tableTransferRecord, 0, 0);
	}

	/**
	 * 刷新
	 */
	@FXML
	private void refresh() {
		query();
	}

	@FXML
	private void exportExcel() {
		try {
			// A null file ends the export without starting any work.
			File file = ExcelUtils.saveFile("银行转账记录");
			if (file == null) {
				return;
			}

			// The writer runs on the executor so the UI is not blocked. The menu item is
			// re-enabled through runLater on both success and failure, and failures are shown in
			// an error alert.
			exe.execute(() -> {
				recordExcel.setDisable(true);
				try {
					ExcelUtils.writeHisTwoHeadExcel(tableTransferRecord, model.getListAllRecord(), reactMap, file);
					Platform.runLater(() -> {
						recordExcel.setDisable(false);
					});
				} catch (Exception e1) {
					logger.error("导出EXCEL异常", e1);
					Platform.runLater(() -> {
						recordExcel.setDisable(false);
						alert.alert(AlertType.ERROR, e1.getMessage());
					});
				}
			});
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
		}
	}

	/**
	 * 根据日期算前一天日期
	 */
	private static Date getLastDay(Date date) {
		// Calendar.add rolls over month and year boundaries, so the first of a month yields the
		// last day of the previous month, and the first of January yields the last day of
		// December.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DATE, -1);
		date = calendar.getTime();
		return date;
	}

}
