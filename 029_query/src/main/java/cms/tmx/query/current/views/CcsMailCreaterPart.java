/*
 * Builds a JavaFX view that filters CCS positions and deals by the fund accounts checked in a
 * combo box, shows summed account figures and a per-security deal summary, and mails both tables
 * as an Excel workbook. initialize sets up the labels, listeners, tables and account selector,
 * then starts the deal and position queries. Model change listeners copy the model lists, filter
 * them through the account predicates and recompute the totals. Changing the checked accounts
 * rebuilds accIds and re-runs lstnSearch, which refilters without querying again. Mail is enabled
 * only when exactly one account other than the "all" item is checked.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.control.utils.MailExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.DealFactory;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.ObCcsDeal;
import cms.tmx.entity.trade.Position;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.CcsDealModel;
import cms.tmx.query.current.models.DealQueryModel;
import cms.tmx.query.current.models.PositionCarriedForwardModel;
import cms.tmx.query.utils.FundAccountStringConverter;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.controlsfx.control.CheckComboBox;

/**
 * 持仓
 * 
 */
public class CcsMailCreaterPart extends MxPart {

	@FXML
	private CheckComboBox<FundAccount> ccmbAccnt;// 资金账号
	@FXML
	private Button btnMail;// 发送邮箱
	@FXML
	private Label lbToday;// 日期
	@FXML
	private Label lbDate;// 日期
	@FXML
	private Label lbAcc;// 资金账号
	@FXML
	private Label lbAccName;// 账户名称
	@FXML
	private Label lbAccAsset;// 总资产
	@FXML
	private Label lbAccAvail;// 可用资金
	@FXML
	private Label lbTotalPl;// 总盈亏
	@FXML
	private Label lbRealPl;// 实现盈亏
	@FXML
	private Label lbFloatPL;// 浮动盈亏
	@FXML
	private Label lbTodayTotalPl;// 当日总盈亏
	@FXML
	private Label lbTodayRealPl;// 当日实现盈亏
	@FXML
	private Label lbTodayFloatPL;// 当日浮动盈亏
	@FXML
	private Label lbNum;// 持仓数量
	@FXML
	private Label lbCapital;// 持仓市值
	@FXML
	private Label lbPosiAmt;// 持仓成本

	// ccsPosition
	@FXML
	private TableView<CcsPosition> tablePosition;

	@FXML
	private TableColumn<CcsPosition, String> colSecId;// 证券代码

	@FXML
	private TableColumn<CcsPosition, String> colSecName;// 证券名称

	@FXML
	private TableColumn<CcsPosition, Number> colTotalVol;// 证券数量

	@FXML
	private TableColumn<CcsPosition, Number> colCarryBuyCost;// 证券价格

	@FXML
	private TableColumn<CcsPosition, Number> colNowPrice;// 最新价

	@FXML
	private TableColumn<CcsPosition, Number> colCarryBuyCostAmt;// 持仓成本

	@FXML
	private TableColumn<CcsPosition, Number> colPosiCapital;// 持仓市值

	@FXML
	private TableColumn<CcsPosition, Number> colProfit;// 盈亏

	@FXML
	private TableColumn<CcsPosition, Number> colPlRate;// 持仓盈亏比例 =持仓盈亏
														// /持仓成本*100%

	@FXML
	private TableColumn<CcsPosition, Number> colRealizedPl;// 实现盈亏

	@FXML
	private TableColumn<CcsPosition, Number> colTotalPl;// 总盈亏

	@FXML
	private TableColumn<CcsPosition, Number> colCapitalPrecent;// 仓位占比 = 持仓市值
																// * 100%/总持仓市值

	@FXML
	private TableColumn<CcsPosition, Number> colTotalProfitLossPrecent;// 盈亏占比 = 总盈亏
																		// * 100%/
																		// 总盈亏合计

	// deal
	@FXML
	private TableView<CcsDeal> tableDealCount;

	@FXML
	private TableColumn<CcsDeal, String> colCountSecId;// 证券代码

	@FXML
	private TableColumn<CcsDeal, String> colCountSecName;// 证券名称

	@FXML
	private TableColumn<CcsDeal, MxNode> colCountDir;// 买卖方向

	@FXML
	private TableColumn<CcsDeal, Number> colCountVol;// 数量

	@FXML
	private TableColumn<CcsDeal, String> colCountUnit;// 数量单位

	@FXML
	private TableColumn<CcsDeal, Number> colCountPrice;// 价格

	@FXML
	private TableColumn<CcsDeal, MxNode> colCountMkt;// 市场

	@FXML
	private TableColumn<CcsDeal, Number> colCountAmount;// 发生金额

	@FXML
	private TableColumn<CcsDeal, Number> colCount;// 统计次数

	@Inject
	private CcsDealModel dealModel;

	@Inject
	private PositionCarriedForwardModel model;

	@Inject
	private IRefDataMng refMng;

	// deal 成交factory
	@Inject
	private DealFactory fDeal;

	@Inject
	private MObjFactory of;

	@Inject
	private DialogFactory df;

	@FXML
	private Label lbAccnt;

	/**
	 * Deals from the last deal refresh that pass pdDeal.
	 */
	private MxList<CcsDeal> mxDealList = new MxList<>();

	/**
	 * Items of tableDealCount: countList filtered by pdDeal.
	 */
	private MxList<CcsDeal> mxCountList = new MxList<>();

	/**
	 * Unfiltered per-key aggregate from the last deal refresh, kept so lstnSearch can refilter the
	 * summary without aggregating again.
	 */
	private List<CcsDeal> countList = new LinkedList<>();

	// ccsPosition
	private MxList<CcsPosition> mxList = new MxList<>();// 不含零持仓

	/**
	 * Also keeps positions with zero or negative volume; it feeds only the summary labels, while
	 * mxList backs the table, the position count and the percentage columns.
	 */
	private MxList<CcsPosition> mxZeroList = new MxList<>();// 含零持仓

	private static final Logger logger = LogManager.getLogger(CcsMailCreaterPart.class);

	private static final DateTimeFormatter formatterToday = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy年MM月dd日");

	/**
	 * Placeholder item kept at index 0 of the combo; checking or unchecking it checks or clears
	 * every item. It also appears in the checked items, so its investId goes into accIds.
	 */
	private FundAccount fundAll = new FundAccount();

	@Inject
	private IFundAccountService fundService;

	/**
	 * Invest ids of the checked items, rebuilt on every checked-items change and read by both
	 * premise overloads.
	 */
	private Set<String> accIds = new HashSet<>();
	/**
	 * Re-entry guard: false during setup and while a listener is itself changing check states, so
	 * the item listeners ignore the changes they trigger.
	 */
	private boolean accFalg = false;
	/**
	 * The one checked account, set only when exactly one real account is checked; mail() sends to
	 * it.
	 */
	private FundAccount fundAccount;

	@Inject
	private MxAlert alert;

	/**
	 * The order matters: listener() attaches the model listeners before refreshDeal and
	 * refreshPosition start the queries, so the first results are seen. The tables are bound to
	 * their lists before any data arrives, and initPosFilterAcc fills accIds so the first
	 * filtering has accounts to match.
	 */
	@FXML
	public void initialize() {
		initDate();

		queryEmail();

		listener();

		createTable();

		createCountTable();

		initPosFilterAcc();

		refreshDeal();

		refreshPosition();
	}

	private void initDate() {
		LocalDate local = LocalDate.now();
		String today = local.format(formatterToday);
		String date = local.format(formatterDate);
		lbToday.setText(today);
		lbDate.setText(date);
	}

	/**
	 * Loads the email addresses of the CCS accounts into the position model. Failures are logged
	 * and reported through Platform.runLater.
	 */
	private void queryEmail() {
		List<FundAccount> list = fundService.getFundAccountList("CCS");
		try {
			model.queryAccntEmail(list);
		} catch (MException | Exception e) {
			logger.error("查询邮箱失败" + e.getMessage(), e);
			Platform.runLater(() -> {
				alert.alert(AlertType.ERROR, e.getMessage());
			});
		}
	}

	/**
	 * The first checkAll runs before any listener is attached and while accFalg is false. The
	 * checked-items listener is attached before the second checkAll, and accFalg becomes true only
	 * afterwards, so the per-item listeners stay silent during setup.
	 */
	private void initPosFilterAcc() {
		btnMail.setDisable(true);
		fundAll.setExtAccntId("全部");
		fundAll.setInvestId("全部");
		ccmbAccnt.getItems().add(fundAll);
		ccmbAccnt.getItems().addAll(fundService.getFundAccountList("CCS"));
		ccmbAccnt.setConverter(new FundAccountStringConverter());
		ccmbAccnt.getCheckModel().checkAll();
		ccmbAccntList();
		// Runs on every change to the checked items. It builds the account label, decides whether
		// mail is possible, rebuilds accIds and sums asset and available funds.
		ccmbAccnt.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
			List<FundAccount> listItem = ccmbAccnt.getCheckModel().getCheckedItems();

			String accStr = "全部";

			BigDecimal accAsset = new BigDecimal(0.0);
			BigDecimal accAvail = new BigDecimal(0.0);

			// Without the "all" item the label lists each account as investId__accountName, joined
			// by commas; for example A1/N1 and A2/N2 give "A1__N1,A2__N2".
			if (!listItem.contains(fundAll)) {
				accStr = "";
				for (FundAccount fundAccount : listItem) {
					if (fundAccount != null) {
						accStr += fundAccount.getInvestId() + "__" + fundAccount.getAccountName() + ",";
					}
				}
				// The trailing comma is cut only when something was appended, so an empty
				// selection never reaches substring with a negative end.
				if (!StringUtils.isEmpty(accStr)) {
					accStr = accStr.substring(0, accStr.length() - 1);
				}

				// Exactly one real account enables mail and stores it in fundAccount. Any other
				// selection blanks the account labels and disables the button.
				if (listItem.size() == 1) {
					lbAcc.setText(listItem.get(0).getInvestId());
					lbAccName.setText(listItem.get(0).getAccountName());
					btnMail.setDisable(false);
					fundAccount = listItem.get(0);
				} else {
					lbAcc.setText("");
					lbAccName.setText("");
					btnMail.setDisable(true);
				}
			} else {
				lbAcc.setText("");
				lbAccName.setText("");
				btnMail.setDisable(true);
			}

			// Setting this text fires lstnSearch through the listener registered in listener(),
			// which refilters every list.
			lbAccnt.setText(accStr);
			lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));

			// accIds is cleared and refilled so accounts that were unchecked drop out of both
			// premise overloads.
			accIds.clear();

			for (FundAccount fundAcc : ccmbAccnt.getCheckModel().getCheckedItems()) {
				accIds.add(fundAcc.getInvestId());
				// Sums are kept in BigDecimal and converted to double only for display, with two
				// decimals and thousands separators.
				accAsset = accAsset.add(BigDecimal.valueOf(fundAcc.getAssetAmt()));
				accAvail = accAvail.add(BigDecimal.valueOf(fundAcc.getAvailable()));
			}

			lbAccAsset.setText(StringUtils.toThousands(accAsset.doubleValue(), 2));
			lbAccAvail.setText(StringUtils.toThousands(accAvail.doubleValue(), 2));
		});
		ccmbAccnt.getCheckModel().checkAll();
		accFalg = true;
	}

	/**
	 * The listener for each account item keeps the "all" item at index 0 in step. Unchecking any
	 * account unchecks "all". Checking an account when exactly one item stays unchecked checks
	 * "all". Each listener then forces lstnSearch, because the label text may not change.
	 */
	private void ccmbAccntList() {
		for (int i = 1; i < ccmbAccnt.getItems().size(); i++) {
			// The loop index is copied into a local variable so the lambda can capture it.
			int item = i;
			ccmbAccnt.getItemBooleanProperty(item).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
				if (accFalg) {
					accFalg = false;
					if (!now && ccmbAccnt.getItemBooleanProperty(0).get()) {
						ccmbAccnt.getItemBooleanProperty(0).set(false);
					}
					if (now && ((ccmbAccnt.getItems().size()
							- ccmbAccnt.getCheckModel().getCheckedItems().size()) == 1)) {
						ccmbAccnt.getItemBooleanProperty(0).set(true);
					}

					lstnSearch.invalidated(null);
					accFalg = true;
				}
			});
		}
		// Checking "all" checks every item and unchecking it clears them all. accFalg is false
		// meanwhile, so the per-item listeners do not respond to these bulk changes.
		ccmbAccnt.getItemBooleanProperty(0).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (now == null) {
				return;
			}
			if (accFalg) {
				accFalg = false;
				if (now) {
					ccmbAccnt.getCheckModel().checkAll();
				} else {
					ccmbAccnt.getCheckModel().clearChecks();
				}

				lstnSearch.invalidated(null);
				accFalg = true;
			}
		});
	}

	/**
	 * Groups deals by ext account id, security id and raw side, so buys and sells of the same
	 * security stay in separate summary rows.
	 */
	private String getKey(CcsDeal deal) {
		return deal.getExtAccntId() + deal.getSecId() + deal.getSide().getRaw();
	}

	private void listener() {
		getModel().changedProperty().addListener(lstnModelDeal);
		model.changedProperty().addListener(lstnModel);// 持仓
		lbAccnt.textProperty().addListener(lstnSearch);// 资金账号
	}

	/**
	 * Removes the same three listeners that listener() attached, so the shared models stop calling
	 * into this closed part.
	 */
	@PreDestroy
	private void close() {
		getModel().changedProperty().removeListener(lstnModelDeal);
		model.changedProperty().removeListener(lstnModel);
		lbAccnt.textProperty().removeListener(lstnSearch);
	}

	/**
	 * Only premise decides here, with zero-volume positions excluded; both branches of the extend
	 * check accept.
	 */
	private Predicate<CcsPosition> pd = p -> {
		if (!premise(p, false)) {
			return false;
		}
		if (extend(p)) {
			return true;
		} else {
			return true;
		}
	};

	// 包含零持仓
	private Predicate<CcsPosition> pdZero = p -> {
		if (!premise(p, true)) {
			return false;
		}
		if (extend(p)) {
			return true;
		} else {
			return true;
		}
	};

	/**
	 * Deals are kept when premise matches their investor id against accIds; extend does not change
	 * the result.
	 */
	private Predicate<CcsDeal> pdDeal = deal -> {
		if (!premise(deal)) {
			return false;
		}
		if (extend(deal)) {
			return true;
		} else {
			return true;
		}
	};

	/**
	 * Refilters both position lists from the current model list and recomputes totals: the
	 * zero-including list sets the summary labels, and the other list sets the count and
	 * percentages. The deal summary is refiltered from the cached countList.
	 */
	private InvalidationListener lstnSearch = ob -> {
		mxList.filter(model.getList(), pd);
		lstnExtendOperation(mxList.getList(), false);

		mxZeroList.filter(model.getList(), pdZero);
		lstnExtendOperation(mxZeroList.getList(), true);

		mxCountList.update(countList, pdDeal);
	};

	/**
	 * Skipped while the part is hidden. Otherwise the work is posted to the FX thread, where the
	 * model list is copied under its own lock so the copy is not taken while the list is being
	 * changed.
	 */
	private InvalidationListener lstnModel = ob -> {
		if (!isVisible()) {
			return;
		}
		Platform.runLater(() -> {
			List<CcsPosition> newList = new ArrayList<>();
			synchronized (model.getList()) {
				newList.addAll(model.getList());
			}
			mxList.update(newList, pd);

			mxZeroList.update(newList, pdZero);

			// Gives the table a base order by security id.
			Collections.sort(mxList.getList(), (o1, o2) -> {
				if (o1 == null || o2 == null || "".equals(o1) || "".equals(o2)) {
					return 0;
				}
				return o1.getSecId().compareTo(o2.getSecId());
			});

			// Reapplies any column sort the user chose on top of that base order.
			tablePosition.sort();
			// Totals and percentages are computed only after both lists hold the new data.
			lstnExtendOperation(mxList.getList(), false);
			lstnExtendOperation(mxZeroList.getList(), true);
		});
	};

	/**
	 * Skipped while the part is hidden, which is why onVisit replays it. Filtering and aggregation
	 * run on the calling thread, and only the table sort and refresh are posted to the FX thread.
	 */
	private InvalidationListener lstnModelDeal = ob -> {
		if (!isVisible()) {
			return;
		}
		List<CcsDeal> newList = new ArrayList<>();
		synchronized (dealModel.getList()) {
			// getModel() returns dealModel, so the lock and the copied list are the same object.
			newList.addAll(getModel().getList());
		}
		mxDealList.update(newList, pdDeal);
		// countList is replaced by a new aggregate of the unfiltered deals, so lstnSearch can
		// refilter it later without repeating the aggregation.
		countList = createCountList(newList);

		mxCountList.update(countList, pdDeal);
		Platform.runLater(() -> {
			tableDealCount.sort();
			tableDealCount.refresh();
		});
	};

	protected DealQueryModel<CcsDeal> getModel() {
		return dealModel;
	}

	/**
	 * 成交重新加载任务
	 */
	@FXML
	public void refreshDeal() {
		getModel().query();
	}

	/**
	 * 持仓重新加载任务
	 */
	@FXML
	public void refreshPosition() {
		model.query();
	}

	/**
	 * 复制
	 */
	@FXML
	public void copy() {
		TableUtils.copyContentWithTwoHead(tablePosition, 0, 0);
	}

	/**
	 * 导出EXCEL
	 */
	@FXML
	public void exportExcel() {
		try {
			ExcelUtils.writeExcel(tablePosition, "股份查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * 复制成交汇总
	 */
	@FXML
	public void copyCount() {
		TableUtils.copyContentWithHead(tableDealCount);
	}

	/**
	 * 导出EXCEL
	 */
	@FXML
	public void exportExcelCount() {
		try {
			ExcelUtils.writeExcel(tableDealCount, "成交汇总");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * fundAccount is set before the button is enabled. A missing email stops the send with an
	 * error alert.
	 */
	@FXML
	public void mail() {
		if (StringUtils.isEmpty(fundAccount.getEmail())) {
			alert.alert(AlertType.ERROR, "请设置邮箱");
			return;
		}

		// The first sheet holds the account figures read from the labels. The position and deal
		// summary tables are then written into the same workbook with indices 1 and 2, and the
		// workbook is serialised to bytes for upload.
		HSSFWorkbook wb = setAccountToExcel();

		MailExcelUtils.writeExcel(tablePosition, "持仓股份", wb, 1);

		MailExcelUtils.writeExcel(tableDealCount, "当日交易", wb, 2);

		byte[] data = MailExcelUtils.createExcel(wb);
		try {
			model.uploadAccntEmail(data, fundAccount);
			alert.check(false, AlertType.INFORMATION, "发送邮箱成功");
		} catch (MException e) {
			logger.error("发送失败" + e.getMessage(), e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * Fills a 6x6 grid of label/value pairs; row 1 has only a heading, and cells that are never
	 * set stay null. Values are parsed back from the displayed label text, so the sheet shows the
	 * figures on screen, including the totals that count zero positions.
	 */
	private HSSFWorkbook setAccountToExcel() {
		Object[][] co = new Object[6][6];
		co[0][0] = "报表日期";
		co[0][1] = lbDate.getText();
		co[0][2] = "资金号";
		co[0][3] = lbAcc.getText();
		co[0][4] = "账户名称";
		co[0][5] = lbAccName.getText();
		co[1][0] = "整体情况";
		co[2][0] = "总资产";
		co[2][1] = StringUtils.parseString(lbAccAsset.getText());
		co[2][2] = "可用资金";
		co[2][3] = StringUtils.parseString(lbAccAvail.getText());
		co[3][0] = "总盈亏";
		co[3][1] = StringUtils.parseString(lbTotalPl.getText());
		co[3][2] = "实现盈亏";
		co[3][3] = StringUtils.parseString(lbRealPl.getText());
		co[3][4] = "浮动盈亏";
		co[3][5] = StringUtils.parseString(lbFloatPL.getText());
		co[4][0] = "当日总盈亏";
		co[4][1] = StringUtils.parseString(lbTodayTotalPl.getText());
		co[4][2] = "当日实现盈亏";
		co[4][3] = StringUtils.parseString(lbTodayRealPl.getText());
		co[4][4] = "当日浮动盈亏";
		co[4][5] = StringUtils.parseString(lbTodayFloatPL.getText());
		co[5][0] = "持仓证券数量";
		co[5][1] = StringUtils.parseString(lbNum.getText());
		co[5][2] = "持仓市值";
		co[5][3] = StringUtils.parseString(lbCapital.getText());
		co[5][4] = "持仓成本";
		co[5][5] = StringUtils.parseString(lbPosiAmt.getText());

		return MailExcelUtils.getHSSFWorkbook("资金信息", null, co, null);
	}

	/**
	 * Reloads the addresses before the dialog opens, so the dialog receives the same list with its
	 * current emails. Any failure stops before the dialog is created.
	 */
	@FXML
	public void setAcc() {

		List<FundAccount> list = fundService.getFundAccountList("CCS");
		try {
			model.queryAccntEmail(list);
			CcsSetMailDialog setMailDlg = of.create(CcsSetMailDialog.class);
			setMailDlg.setList(list);
			MxDialog dialog = df.create(setMailDlg, "邮箱设置");
			dialog.launch();
		} catch (MException | Exception e) {
			logger.error("查询邮箱失败" + e.getMessage(), e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * 持仓过滤条件：排除质押代码，按需排除零持仓，仅保留所选资金账号
	 */
	public boolean premise(CcsPosition pos, boolean containZero) {
		// Pledge codes from the model are excluded before any other check.
		if (model.getPledgeCode().contains(pos.getSecId())) {
			return false;
		}
		// A volume of zero or below is excluded unless containZero is true.
		if (!containZero && ((pos.getTotalVol() < 0l) || pos.getTotalVol() == 0l)) {
			return false;
		}
		// A position is kept only when its investor id is among the checked accounts.
		if (accIds.contains(pos.getInvestorId())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 扩展过滤条件
	 * 
	 * @param pos
	 *            ccsPosition
	 * @return Boolean
	 */
	public boolean extend(Position pos) {
		// Returns false, so no position is accepted by this hook alone.
		return false;
	}

	/**
	 * 汇总持仓数据，并计算仓位占比、盈亏占比及持仓盈亏比例
	 * 
	 * @param list
	 */
	public void lstnExtendOperation(List<CcsPosition> list, boolean containZero) {
		// Each total is summed in BigDecimal from BigDecimal.valueOf of each double, so long lists
		// add no extra rounding error while summing.
		BigDecimal capital = new BigDecimal(0.0);// 持仓市值
		BigDecimal floatPl = new BigDecimal(0.0);// 浮动盈亏
		BigDecimal realPl = new BigDecimal(0.0);// 实现盈亏
		BigDecimal totalPl = new BigDecimal(0.0);// 总盈亏
		BigDecimal posiAmt = new BigDecimal(0.0);// 持仓成本
		BigDecimal todayFloatPl = new BigDecimal(0.0);// 当日浮动盈亏
		BigDecimal todayRealPl = new BigDecimal(0.0);// 当日实现盈亏
		BigDecimal todayTotalPl = new BigDecimal(0.0);// 当日总盈亏
		for (CcsPosition posi : list) {
			capital = capital.add(BigDecimal.valueOf(posi.getCapitalization()));// 持仓市值
			floatPl = floatPl.add(BigDecimal.valueOf(posi.getFloatPl()));// 浮动盈亏
			realPl = realPl.add(BigDecimal.valueOf(posi.getRealizedPl()));// 实现盈亏
			totalPl = totalPl.add(BigDecimal.valueOf(posi.getTotalPl()));// 总盈亏
			posiAmt = posiAmt.add(BigDecimal.valueOf(posi.getCarryBuyCostAmtNew()));// 持仓成本
			todayFloatPl = todayFloatPl.add(BigDecimal.valueOf(posi.getTodayFloatPl()));// 当日浮动盈亏
			todayRealPl = todayRealPl.add(BigDecimal.valueOf(posi.getTodayRealPl()));// 当日实现盈亏
			todayTotalPl = todayTotalPl.add(BigDecimal.valueOf(posi.getTodayTotalPl()));// 当日总盈亏
		}
		// Summary labels come from the zero-including list, so realised profit and loss of closed
		// positions still counts.
		if (containZero) {
			lbPosiAmt.setText(StringUtils.toThousands(posiAmt.doubleValue(), 2));
			lbCapital.setText(StringUtils.toThousands(capital.doubleValue(), 2));
			lbFloatPL.setText(StringUtils.toThousands(floatPl.doubleValue(), 2));
			lbRealPl.setText(StringUtils.toThousands(realPl.doubleValue(), 2));
			lbTotalPl.setText(StringUtils.toThousands(totalPl.doubleValue(), 2));

			lbTodayFloatPL.setText(StringUtils.toThousands(todayFloatPl.doubleValue(), 2));
			lbTodayRealPl.setText(StringUtils.toThousands(todayRealPl.doubleValue(), 2));
			lbTodayTotalPl.setText(StringUtils.toThousands(todayTotalPl.doubleValue(), 2));
		}

		// Percentages are set on the positions the table shows. For example, a capitalisation of
		// 50 out of 200 gives 25.00, and a float PL of 30 on a cost of 120 gives a PL rate of
		// 25.00. A zero divisor gives 0.
		if (!containZero) {
			lbNum.setText(StringUtils.toThousands(list.size()));
			for (CcsPosition posi : list) {
				double capitalPrecent = 0;// 仓位占比
				if (capital.doubleValue() != 0) {
					capitalPrecent = posi.getCapitalization() * 100.00 / capital.doubleValue();// 仓位占比
				}
				posi.setCapitalPrecent(formatScale(capitalPrecent, 2));// 仓位占比
				double totalPlPrecent = 0;// 盈亏占比
				if (totalPl.doubleValue() != 0) {
					totalPlPrecent = posi.getTotalPl() * 100.00 / totalPl.doubleValue();// 盈亏占比
				}
				posi.setTotalProfitLossPrecent(formatScale(totalPlPrecent, 2));// 盈亏占比
				double plRate = 0;// 持仓盈亏比例
				if (posi.getCarryBuyCostAmtNew() != 0) {
					plRate = posi.getFloatPl() * 100.00 / posi.getCarryBuyCostAmtNew();
				}
				posi.setPlRate(formatScale(plRate, 2));
			}
		}
	}

	/**
	 * Rounds half up through BigDecimal.valueOf, which starts from the shortest decimal text of
	 * the double: 12.345 with scale 2 gives 12.35.
	 */
	private double formatScale(double d, int scale) {
		return BigDecimal.valueOf(d).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	@Override
	public void onVisit() {
		// Replays the deal listener when the part is shown, since it does nothing while the part
		// is hidden.
		lstnModelDeal.invalidated(null);
	}

	public boolean premise(CcsDeal deal) {
		// Deals are matched on investor id against the checked accounts' invest ids.
		if (accIds.contains(deal.getInvestorId())) {
			return true;
		} else {
			return false;
		}

	}

	public boolean extend(CcsDeal deal) {

		// Returns false, so no deal is accepted by this hook alone.
		return false;
	}

	/**
	 * The first deal of each key is copied into a new CCS deal from the factory, with the order id
	 * cleared. Later deals add their quantity and amount, increase the deal count and add price
	 * times quantity to lastAmountSum. The average price is then sum / quantity: buying 100 at
	 * 10.00 and 300 at 10.40 gives 4120 / 400 = 10.3.
	 */
	private List<CcsDeal> createCountList(List<CcsDeal> newList) {
		Map<String, CcsDeal> map = new HashMap<>();
		List<CcsDeal> list = new LinkedList<>();
		for (int i = 0; i < newList.size(); i++) {
			CcsDeal deal = newList.get(i);
			String key = getKey(deal);
			if (map.get(key) == null) {
				// The copy means the summed fields never change the deals held by the deal model.
				CcsDeal newDeal = CcsDeal.class.cast(fDeal.create("CCS"));
				newDeal.update(deal);
				newDeal.setOrderId("");
				// The weighted-price sum starts from this first deal's price times quantity.
				newDeal.setLastAmountSum(newDeal.getLastPx() * newDeal.getLastQty());
				newDeal.setInvestorName(deal.getInvestorName());
				list.add(newDeal);
				map.put(key, newDeal);
			} else {
				CcsDeal oldDeal = map.get(key);
				double qty = deal.getLastQty();
				double price = deal.getLastPx();
				double amount = deal.getLastAmount();
				double oldQty = oldDeal.getLastQty();
				double oldAmount = oldDeal.getLastAmount();
				oldDeal.setLastQty(oldQty + qty);
				oldDeal.setLastAmount(oldAmount + amount);
				oldDeal.setDealCount(oldDeal.getDealCount() + 1);
				// The investor name is taken from the latest deal with this key.
				oldDeal.setInvestorName(deal.getInvestorName());
				oldDeal.setLastAmountSum(oldDeal.getLastAmountSum() + price * qty);
			}
		}
		for (CcsDeal deal : list) {
			// A net quantity of zero gets price 0 instead of a division by zero.
			if (deal.getLastQty() != 0.00) {
				// Rounds to four decimals to match the scale AvgPriceCell displays.
				deal.setLastPx(Math.round(deal.getLastAmountSum() / deal.getLastQty() * 10000) / 10000.00);
			} else {
				deal.setLastPx(0.00);
			}
		}
		return list;
	}

	/**
	 * Each cell value is a new property made from the deal's current fields, so it is a snapshot.
	 * lstnModelDeal calls refresh to redraw after new aggregates arrive.
	 */
	private void createCountTable() {
		colCountSecId.setCellValueFactory(data -> {
			return new SimpleStringProperty(data.getValue().getSecId());
		});

		colCountSecName.setCellValueFactory(data -> {
			return new SimpleStringProperty(data.getValue().getSecName());
		});

		colCountDir.setCellValueFactory(data -> {
			return new SimpleObjectProperty<>(data.getValue().getSide());
		});

		colCountDir.setCellFactory(cell -> {
			return new SideCell<>();
		});// 买卖方向

		colCountVol.setCellFactory(column -> {
			return new NumberTableCell();
		});

		colCountVol.setCellValueFactory(data -> {
			return new SimpleDoubleProperty(data.getValue().getLastQty());
		});// 数量

		colCountUnit.setCellValueFactory(data -> {
			return new SimpleStringProperty(data.getValue().getUnit());
		});// 单位

		colCountPrice.setCellValueFactory(data -> {
			return new SimpleDoubleProperty(data.getValue().getLastPx());
		});
		colCountPrice.setCellFactory(column -> {
			return new AvgPriceCell();
		});// 成交均价

		colCountMkt.setCellValueFactory(data -> {
			return new SimpleObjectProperty<>(data.getValue().getMarket());
		});// 市场

		colCountAmount.setCellValueFactory(data -> {
			return new SimpleDoubleProperty(data.getValue().getLastAmount());
		});
		colCountAmount.setCellFactory(column -> {
			return new DoubleTableCell();
		});// 成交金额

		colCount.setCellValueFactory(data -> {
			return new SimpleLongProperty(data.getValue().getDealCount());
		});// 成交次数

		// An empty Label makes an empty table show nothing instead of the default placeholder
		// text.
		tableDealCount.setPlaceholder(new Label());

		// The table shows mxCountList's list, so update calls on mxCountList change what the table
		// displays.
		tableDealCount.setItems(mxCountList.getList());

		TableUtils.orgnizeClmWidth(tableDealCount);
	}

	/**
	 * Position columns read the position's own properties. The cost and latest-price columns show
	 * three decimals, and the amount and percentage columns use the default DoubleTableCell.
	 */
	private void createTable() {

		colSecId.setCellValueFactory(data -> data.getValue().secIdProperty());// 证券代码
		colSecName.setCellValueFactory(data -> data.getValue().secNameProperty());// 证券名称
		colTotalVol.setCellValueFactory(data -> data.getValue().totalVolProperty());// 证券数量
		colTotalVol.setCellFactory(column -> {
			return new NumberTableCell();
		});
		colCarryBuyCost.setCellValueFactory(data -> data.getValue().carryBuyCostProperty());// 持仓价格
		colCarryBuyCost.setCellFactory(data -> {
			return new DoubleTableCell(3);
		});
		colNowPrice.setCellValueFactory(data -> data.getValue().nowPriceProperty());// 最新价
		colNowPrice.setCellFactory(column -> {
			return new DoubleTableCell(3);
		});
		colCarryBuyCostAmt.setCellValueFactory(data -> data.getValue().carryBuyCostAmtNewProperty());// 持仓成本
		colCarryBuyCostAmt.setCellFactory(column -> {
			return new DoubleTableCell();
		});
		colPosiCapital.setCellValueFactory(data -> data.getValue().capitalizationProperty());// 持仓市值
		colPosiCapital.setCellFactory(column -> {
			return new DoubleTableCell();
		});
		colProfit.setCellValueFactory(data -> data.getValue().floatPlProperty());// 浮动盈亏
		colProfit.setCellFactory(data -> {
			return new DoubleTableCell();
		});
		colRealizedPl.setCellValueFactory(data -> data.getValue().realizedPlProperty());// 实现盈亏
		colRealizedPl.setCellFactory(data -> {
			return new DoubleTableCell();
		});
		colTotalPl.setCellValueFactory(data -> data.getValue().totalPlProperty());// 总盈亏
		colTotalPl.setCellFactory(data -> {
			return new DoubleTableCell();
		});
		colPlRate.setCellValueFactory(data -> data.getValue().plRateProperty());// 持仓盈亏比例 =持仓盈亏 /持仓成本*100%
		colPlRate.setCellFactory(column -> {
			return new DoubleTableCell();
		});
		colCapitalPrecent.setCellValueFactory(data -> data.getValue().capitalPrecentProperty());// 仓位占比 = 持仓市值 * 100%/总持仓市值
		colCapitalPrecent.setCellFactory(column -> {
			return new DoubleTableCell();
		});
		colTotalProfitLossPrecent.setCellValueFactory(data -> data.getValue().totalProfitLossPrecentProperty());// 盈亏占比 = 总盈亏 * 100%/ 总盈亏合计
		colTotalProfitLossPrecent.setCellFactory(column -> {
			return new DoubleTableCell();
		});

		tablePosition.setPlaceholder(new Label());

		// The table shows mxList, which excludes positions with zero or negative volume.
		tablePosition.setItems(mxList.getList());

		TableUtils.orgnizeClmWidth(tablePosition);
	}

	/**
	 * Shows an ObCcsDeal price with the decimal scale from the reference data for its instrument,
	 * and 3 when no reference item exists.
	 */
	private class ObPriceCell extends DoubleTableCell<ObCcsDeal> {

		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// During cell reuse the row or its item can be missing; the cell then keeps the
				// text set by super.updateItem.
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				ObCcsDeal deal = ObCcsDeal.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(deal.getInstrument().getSecType(),
						deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getSecId());
				if (refItem != null) {
					scale = refItem.getScale();
				}
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	/**
	 * Shows the summary's average price with a fixed four decimals, matching the rounding in
	 * createCountList.
	 */
	private class AvgPriceCell extends DoubleTableCell<CcsDeal> {
		int scale = 4;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}
}
