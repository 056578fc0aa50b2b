/*
 * Shows OTC open-end fund positions in two JavaFX tables, detail and summary, fed by an injected
 * model. When the model reports a change, its detail and summary lists are copied under their
 * locks and applied to the on-screen lists on the FX thread through two filter predicates. The
 * search box, the zero-position checkbox and the portfolio check-combo re-run those filters, and
 * both filters go through premise(), which reads the shared portIds set kept in step with the
 * checked portfolios. Footer labels total whichever table the radio buttons show, and
 * double-clicking a detail row publishes that position on the event bus.
 */
package cms.tmx.query.otc.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.entity.Portfolio;
import cms.tmx.http.api.core.ObPosDetailItem;
import cms.tmx.http.api.core.SecSubType;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.current.models.OtcPortfolioAccountModel;
import cms.tmx.query.otc.models.OtcFundPositionModel;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * OTC开基持仓
 */
public class OtcFundPositionPart extends MxPart{

	// 表格明细
	@FXML
	protected TableView<ObPosDetailItem> tablePositionDetail;
	@FXML
	private TableColumn<ObPosDetailItem, String> colExecId;
	@FXML
	private TableColumn<ObPosDetailItem, String> colPortfolioId;
	@FXML
	private TableColumn<ObPosDetailItem, String> colPortfolioName;
	@FXML
	private TableColumn<ObPosDetailItem, String> colSecId;
	@FXML
	private TableColumn<ObPosDetailItem, String> colSecName;
	@FXML
	private TableColumn<ObPosDetailItem, SecSubType> colSecType;
	@FXML
	private TableColumn<ObPosDetailItem, String> colOrdDate;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colPosition;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colAvailable;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colCostPrice;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colCost;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colNet;
	@FXML
	private TableColumn<ObPosDetailItem, String> colNetDate;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colCapital;
	@FXML
	private TableColumn<ObPosDetailItem, String> colExpectedRedemptionDate;
	@FXML
	private TableColumn<ObPosDetailItem, String> colNextOpenDate;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colDaysToRedemptionDate;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colDaysToOpenDate;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colFloatProfit;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colRealProfit;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colBonusCash;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colBonusSec;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colProfit;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colFee;

	// 表格汇总
	@FXML
	protected TableView<ObPosDetailItem> tablePositionSum;
	@FXML
	private TableColumn<ObPosDetailItem, String> colSumPortfolioId;
	@FXML
	private TableColumn<ObPosDetailItem, String> colSumPortfolioName;
	@FXML
	private TableColumn<ObPosDetailItem, String> colSumSecId;
	@FXML
	private TableColumn<ObPosDetailItem, String> colSumSecName;
	@FXML
	private TableColumn<ObPosDetailItem, SecSubType> colSumSecType;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colSumCostPrice;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colSumPosition;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colSumAvailable;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colSumFee;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colSumCost;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colSumNet;
	@FXML
	private TableColumn<ObPosDetailItem, String> colSumNetDate;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colSumCapital;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colSumFloatProfit;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colSumRealProfit;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colSumBonusCash;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colSumBonusSec;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colSumProfit;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colSumScope;
	@FXML
	private TableColumn<ObPosDetailItem, Number> colSumDegree;

	// 搜索框
	@FXML
	protected TextField searchText;
	// 单选按键
	@FXML
	protected RadioButton detailRadio;
	@FXML
	protected RadioButton sumRadio;
	// 隐藏零持仓
	@FXML
	private CheckBox cbFilterZeroPos;
	// 投资组合
	@FXML
	protected CheckComboBox<String> ccmbPort;
	// 底部合计
	@FXML
	protected Label lbPort;
	@FXML
	protected Label lbPosition;
	@FXML
	protected Label lbCost;
	@FXML
	protected Label lbCapital;
	@FXML
	protected Label lbFloatProfit;
	@FXML
	protected Label lbRealProfit;
	@FXML
	protected Label lbBonusCash;

	// Part服务
	@Inject
	private EPartService eps;

	// 持仓数据
	@Inject
	protected OtcFundPositionModel model;
	/** 投资组合账号信息 **/
	@Inject
	protected OtcPortfolioAccountModel portfolioModel;

	// 组合下拉框特殊操作标记
	protected boolean portFalg = false;
	// 查询的投资组合
	protected Set<String> portIds = new HashSet<String>();

	// 单选
	protected ToggleGroup group = new ToggleGroup();
	// 持仓明细数据
	protected MxList<ObPosDetailItem> mxDetailList = new MxList<ObPosDetailItem>();
	// 持仓汇总数据
	protected MxList<ObPosDetailItem> mxSumList = new MxList<ObPosDetailItem>();

	private static final Logger logger = LogManager.getLogger(OtcFundPositionPart.class);

	/**
	 * Used only to show export failures to the user.
	 */
	@Inject
	private MxAlert alert;

	// 持仓明细过滤实现方法
	protected Predicate<ObPosDetailItem> pdDeatil = pos -> {
		// The text is read on every call, so the predicate always follows the current search box;
		// with an empty box, contains("") is true for any secId, so every row that passes
		// premise() is kept.
		String text = searchText.getText().trim();
		// premise() runs first, so a hidden zero position or an unselected portfolio stays out
		// even when its code matches the search text.
		if (!premise(pos)) {
			return false;
		}
		// 合约编号过滤
		if (pos.getInstrument().getSecId().contains(text)) {
			return true;
		}
		// A second chance to match on the instrument name; both checks are case-sensitive
		// substring tests, e.g. "0001" matches secId "000001".
		if (pos.getInstrument().getSymbol().contains(text)) {
			return true;
		}
		return false;
	};

	// 持仓汇总过滤实现方法
	protected Predicate<ObPosDetailItem> pdSum = pos -> {
		// Same rules as the detail predicate, applied to the summary list.
		String text = searchText.getText().trim();
		if (!premise(pos)) {
			return false;
		}
		// 合约编号过滤
		if (pos.getInstrument().getSecId().contains(text)) {
			return true;
		}
		if (pos.getInstrument().getSymbol().contains(text)) {
			return true;
		}
		return false;
	};

	// 持仓监听
	protected InvalidationListener lstnModel = ob -> {
		// Copies are taken while holding each model list's lock, so the FX thread later works on a
		// fixed snapshot even if the model keeps changing its own lists.
		List<ObPosDetailItem> detailList = Collections.synchronizedList(new ArrayList<ObPosDetailItem>());
		synchronized (model.getDetailList()) {
			detailList.addAll(model.getDetailList());
		}
		List<ObPosDetailItem> sumList = Collections.synchronizedList(new ArrayList<ObPosDetailItem>());
		synchronized (model.getSumList()) {
			sumList.addAll(model.getSumList());
		}
		// Table contents may only change on the FX thread; each list is updated before its table
		// re-sorts so new rows follow the current sort order, and totals come last because they
		// read the updated lists.
		Platform.runLater(() -> {
			mxDetailList.update(detailList, pdDeatil);
			tablePositionDetail.sort();
			mxSumList.update(sumList, pdSum);
			tablePositionSum.sort();
			lstnExtendOperation();
		});
	};

	// 搜索监听
	protected InvalidationListener lstnSearch = ob -> {
		// Unlike the model listener, this filters the model's live lists directly rather than a
		// snapshot, and runs on the thread that raised the search or filter change.
		synchronized (model.getDetailList()) {
			mxDetailList.filter(model.getDetailList(), pdDeatil);
			mxSumList.filter(model.getSumList(), pdSum);
			lstnExtendOperation();
		}
	};

	/**
	 * 初始化
	 */
	@FXML
	public void initialize() {
		// Listeners are attached before refresh() issues the query, so the first change the model
		// reports reaches lstnModel; the portfolio combo is set up last.
		listener();
		setRadio();
		createDetailTable();
		createSumTable();
		refresh();
		onFocus();
		tableDoubleClickHandler();
		initPosFilterPort();
	}

	/**
	 * 销毁时移除监听
	 */
	@PreDestroy
	private void close() {
		// Detaches this part from the model and search box so later model changes do not reach a
		// disposed view.
		model.changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
	}

	/**
	 * 明细/汇总选择
	 */
	protected void setRadio() {
		// The toggle group makes the two radios exclusive, and the visibility bindings below make
		// only the selected table visible.
		detailRadio.setToggleGroup(group);
		sumRadio.setToggleGroup(group);
		detailRadio.setSelected(true);
		tablePositionDetail.visibleProperty().bind(detailRadio.selectedProperty());
		// The summary table is bound only when it was injected.
		if (tablePositionSum != null) {
			tablePositionSum.visibleProperty().bind(sumRadio.selectedProperty());
		}
		// Totals depend on which list is visible, so they are recomputed on every switch; in a
		// two-button group any switch flips detailRadio, so one listener covers both directions.
		detailRadio.selectedProperty().addListener((ob, old, now) -> {
			lstnExtendOperation();
		});
	}

	protected void listener() {
		model.changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);
		// The checkbox is set on before its listener is attached, so this default does not trigger
		// a search; later toggles re-run the filters.
		cbFilterZeroPos.setSelected(true);
		cbFilterZeroPos.selectedProperty().addListener(lstnSearch);
	}

	/**
	 * part获取焦点
	 */
	@Focus
	public void onFocus() {
		// Forces cells to re-read their values, which also picks up cells built from one-off
		// property copies.
		tablePositionDetail.refresh();
		tablePositionSum.refresh();
	}

	@FXML
	public void copy() {
		// Copies the detail table with its header row.
		TableUtils.copyContentWithHead(tablePositionDetail);
	}

	@FXML
	public void exportExcel() {
		try {
			// Any export failure is logged and shown as an error alert instead of propagating.
			ExcelUtils.writeExcel(tablePositionDetail, "持仓明细");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	@FXML
	public void refresh() {
		// Results are not handled here; they arrive through lstnModel once the model signals a
		// change.
		model.query();
	}

	@FXML
	public void copySum() {
		TableUtils.copyContentWithHead(tablePositionSum);
	}

	@FXML
	public void exportExcelSum() {
		try {
			ExcelUtils.writeExcel(tablePositionSum, "持仓汇总");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * Shared gate for both filters; e.g. with the checkbox on, a row with balance 0.0 is rejected,
	 * with portIds {"全部"} any portfolio passes, and with {"P1"} only P1 rows pass; while portIds
	 * is empty every row is rejected.
	 */
	public boolean premise(ObPosDetailItem pos) {
		// 过滤零持仓
		if (cbFilterZeroPos.isSelected() && pos.getBalance() == 0.0) {
			return false;
		}
		// 过滤投资组合
		if (!portIds.contains("全部") && !portIds.contains(pos.getPortfolioId())) {
			return false;
		}
		return true;
	}

	public void lstnExtendOperation() {
		// Sums only the rows that survived filtering in the visible table, not the model's full
		// data.
		List<ObPosDetailItem> list = detailRadio.isSelected() ? mxDetailList.getList() : mxSumList.getList();
		double position = 0.0d;
		double cost = 0.0d;
		double capital = 0.0d;
		double floatProfit = 0.0d;
		double realProfit = 0.0d;
		double bonusCash = 0.0d;
		for (ObPosDetailItem pos : list) {
			position += pos.getBalance();
			cost += pos.getBuyCostAmt();
			capital += pos.getCapitalization();
			floatProfit += pos.getFloatPnl();
			realProfit += pos.getRealPnl();
			bonusCash += pos.getCashDividend();
		}
		// Each total is formatted with thousands grouping and two decimals.
		lbPosition.setText(StringUtils.toThousands(position, 2));
		lbCost.setText(StringUtils.toThousands(cost, 2));
		lbCapital.setText(StringUtils.toThousands(capital, 2));
		lbFloatProfit.setText(StringUtils.toThousands(floatProfit, 2));
		lbRealProfit.setText(StringUtils.toThousands(realProfit, 2));
		lbBonusCash.setText(StringUtils.toThousands(bonusCash, 2));
	}

	/**
	 * 表格双击事件
	 */
	protected void tableDoubleClickHandler() {
		tablePositionDetail.addEventHandler(MouseEvent.MOUSE_CLICKED, (MouseEvent event) -> {
			// Single clicks are ignored; the empty-table check and the null check stop a double
			// click on blank space from sending an event.
			if (event.getClickCount() == 2) {
				if (tablePositionDetail.getItems().size() > 0) {
					// 双击行数据回填
					ObPosDetailItem posDetail = tablePositionDetail.getSelectionModel().getSelectedItem();
					if (posDetail != null) {
						sendEvent(posDetail);
					}
				}
			}
		});
	}

	/**
	 * 调用事件总线
	 */
	private void sendEvent(ObPosDetailItem posDetail) {
		// Packs five fields of the clicked position into one event published on
		// MxDict.OTC_PANEL_SET_CODE; the key names are what any receiver must read.
		MEvent eCall = new MEvent();
		logger.info("场外基金持仓回填" + posDetail.getInstrument().getSecId() + "|" + posDetail.getInstrument().getSecType() + "|"
				+ posDetail.getInstrument().getMarket().getRaw() + "|" + posDetail.getCounterpartyId() + "|"
				+ posDetail.getKey());
		eCall.putStr("posCode", posDetail.getInstrument().getSecId());
		eCall.putStr("posSecType", posDetail.getInstrument().getSecType());
		eCall.putStr("posSecMarket", posDetail.getInstrument().getMarket().getRaw());
		eCall.putStr("posCounterpartyId", posDetail.getCounterpartyId());
		eCall.putStr("posContract", posDetail.getKey());
		es.sendEvent(MxDict.OTC_PANEL_SET_CODE, eCall);
	}

	/**
	 * 明细创建表格列
	 */
	protected void createDetailTable() {
		// Most columns bind directly to item properties, so cells update as the items change
		// without rebuilding the table.
		colExecId.setCellValueFactory(data -> data.getValue().execIdProperty());
		colPortfolioId.setCellValueFactory(data -> data.getValue().portfolioIdProperty());
		colPortfolioName.setCellValueFactory(data -> data.getValue().portfolioNameProperty());
		colSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		colSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		colSecType.setCellValueFactory(data -> data.getValue().secSubTypeProperty());
		colOrdDate.setCellValueFactory(data -> data.getValue().orderDateProperty());
		colPosition.setCellValueFactory(data -> data.getValue().balanceProperty());
		// DoubleTableCell is used with no argument for quantity-like columns, and with 4 or 2
		// digits for price and amount columns respectively.
		colPosition.setCellFactory(column -> new DoubleTableCell());
		colAvailable.setCellValueFactory(data -> data.getValue().availableProperty());
		colAvailable.setCellFactory(column -> new DoubleTableCell());
		colCostPrice.setCellValueFactory(data -> data.getValue().buyCostProperty());
		colCostPrice.setCellFactory(column -> new DoubleTableCell(4));
		colCost.setCellValueFactory(data -> data.getValue().buyCostAmtProperty());
		colCost.setCellFactory(column -> new DoubleTableCell(2));
		// Fee is wrapped in a new property holding its current value, so this cell does not follow
		// later fee changes until the table re-reads its cells.
		colFee.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getFee()));
		colFee.setCellFactory(column -> new DoubleTableCell());
		colNet.setCellValueFactory(data -> data.getValue().lastPriceProperty());
		colNet.setCellFactory(column -> new DoubleTableCell(4));
		// Items without a detail object show a blank date instead of failing on null.
		colNetDate.setCellValueFactory(data -> data.getValue().getObject() == null ? new SimpleStringProperty("") : data.getValue().getObject().netValueDateProperty());
		colCapital.setCellValueFactory(data -> data.getValue().capitalizationProperty());
		colCapital.setCellFactory(column -> new DoubleTableCell(2));
		colExpectedRedemptionDate.setCellValueFactory(data -> data.getValue().expectedRedemptionDateProperty());
		colNextOpenDate.setCellValueFactory(data -> data.getValue().getObject() == null ? new SimpleStringProperty("") : data.getValue().getObject().nextOpenDateProperty());
		// The day counts fall back to 0 when the item has no detail object.
		colDaysToRedemptionDate.setCellValueFactory(data -> data.getValue().getObject() == null ? new SimpleIntegerProperty(0) : data.getValue().getObject().daysToRedemptionDateProperty());
		colDaysToOpenDate.setCellValueFactory(data -> data.getValue().getObject() == null ? new SimpleIntegerProperty(0) : data.getValue().getObject().daysToOpenDateProperty());
		colFloatProfit.setCellValueFactory(data -> data.getValue().floatPnlProperty());
		colFloatProfit.setCellFactory(column -> new DoubleTableCell(2));
		colRealProfit.setCellValueFactory(data -> data.getValue().realPnlProperty());
		colRealProfit.setCellFactory(column -> new DoubleTableCell(2));
		colBonusCash.setCellValueFactory(data -> data.getValue().cashDividendProperty());
		colBonusCash.setCellFactory(column -> new DoubleTableCell(2));
		colBonusSec.setCellValueFactory(data -> data.getValue().posDividendProperty());
		colBonusSec.setCellFactory(column -> new DoubleTableCell());
		colProfit.setCellValueFactory(data -> data.getValue().yieldProperty());
		colProfit.setCellFactory(column -> new DoubleTableCell());
		// An empty label replaces the default placeholder, so an empty table shows nothing.
		tablePositionDetail.setPlaceholder(new Label());
		// The table shows the MxList's own list, so update() and filter() on mxDetailList change
		// the visible rows directly.
		tablePositionDetail.setItems(mxDetailList.getList());
		TableUtils.orgnizeClmWidth(tablePositionDetail);
	}

	/**
	 * 汇总创建表格列
	 */
	protected void createSumTable() {
		// Summary columns mirror the detail ones, plus fund size and concentration from the item's
		// detail object.
		colSumPortfolioId.setCellValueFactory(data -> data.getValue().portfolioIdProperty());
		colSumPortfolioName.setCellValueFactory(data -> data.getValue().portfolioNameProperty());
		colSumSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		colSumSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		colSumSecType.setCellValueFactory(data -> data.getValue().secSubTypeProperty());
		colSumCostPrice.setCellValueFactory(data -> data.getValue().buyCostProperty());
		colSumCostPrice.setCellFactory(column -> new DoubleTableCell(4));
		colSumPosition.setCellValueFactory(data -> data.getValue().balanceProperty());
		colSumPosition.setCellFactory(column -> new DoubleTableCell());
		colSumAvailable.setCellValueFactory(data -> data.getValue().availableProperty());
		colSumAvailable.setCellFactory(column -> new DoubleTableCell());
		// Here fee is bound to its property, so summary fee cells follow changes live.
		colSumFee.setCellValueFactory(data -> data.getValue().feeProperty());
		colSumFee.setCellFactory(column -> new DoubleTableCell());
		colSumCost.setCellValueFactory(data -> data.getValue().buyCostAmtProperty());
		colSumCost.setCellFactory(column -> new DoubleTableCell());
		colSumNet.setCellValueFactory(data -> data.getValue().lastPriceProperty());
		colSumNet.setCellFactory(column -> new DoubleTableCell(4));
		colSumNetDate.setCellValueFactory(data -> data.getValue().getObject().netValueDateProperty());
		colSumCapital.setCellValueFactory(data -> data.getValue().capitalizationProperty());
		colSumCapital.setCellFactory(column -> new DoubleTableCell());
		colSumFloatProfit.setCellValueFactory(data -> data.getValue().floatPnlProperty());
		colSumFloatProfit.setCellFactory(column -> new DoubleTableCell());
		colSumRealProfit.setCellValueFactory(data -> data.getValue().realPnlProperty());
		colSumRealProfit.setCellFactory(column -> new DoubleTableCell());
		colSumBonusCash.setCellValueFactory(data -> data.getValue().cashDividendProperty());
		colSumBonusCash.setCellFactory(column -> new DoubleTableCell());
		colSumBonusSec.setCellValueFactory(data -> data.getValue().posDividendProperty());
		colSumBonusSec.setCellFactory(column -> new DoubleTableCell());
		colSumProfit.setCellValueFactory(data -> data.getValue().yieldProperty());
		colSumProfit.setCellFactory(column -> new DoubleTableCell());
		colSumScope.setCellValueFactory(data -> data.getValue().getObject().fundSizeProperty());
		colSumScope.setCellFactory(column -> new DoubleTableCell());
		colSumDegree.setCellValueFactory(data -> data.getValue().getObject().concentrationProperty());
		colSumDegree.setCellFactory(column -> new DoubleTableCell());
		tablePositionSum.setPlaceholder(new Label());
		// As with the detail table, rows come straight from mxSumList's list.
		tablePositionSum.setItems(mxSumList.getList());
		TableUtils.orgnizeClmWidth(tablePositionSum);
	}

	/**
	 * 初始化投资组合下拉框
	 */
	private void initPosFilterPort() {
		// The first entry is the "全部" (all) option; each other entry has the form "id__name", and
		// only the part before "__" is used as the portfolio id.
		List<String> listPort = new LinkedList<String>();
		listPort.add("全部");
		List<Portfolio> portfolioList = new ArrayList<>(portfolioModel.getPortfolios());
		// Portfolios with no account map, or an empty one, are left out of the choices.
		portfolioList.removeIf(portfolio -> portfolioModel.getMap(portfolio) == null || portfolioModel.getMap(portfolio).isEmpty());
		portfolioList.forEach(port -> listPort.add(port.getId() + "__" + port.getName()));
		ccmbPort.getItems().addAll(listPort);
		// This first check-all runs before any listener exists, so it only sets the initial check
		// state.
		ccmbPort.getCheckModel().checkAll();
		// Only the individual portfolio entries get this handler; the "全部" entry at index 0 has
		// its own below.
		for (int i = 1; i < listPort.size(); i++) {// i从1开始，不需要监听全部
			ccmbPort.getItemBooleanProperty(i).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
				// portFalg is cleared while a handler runs so that changes it makes to other
				// entries do not re-enter the handlers; e.g. unchecking one portfolio while "全部"
				// is checked unchecks "全部" without the "全部" handler then clearing everything.
				if (portFalg) {
					portFalg = false;
					if (!now && ccmbPort.getItemBooleanProperty(0).get()) {
						ccmbPort.getItemBooleanProperty(0).set(false);
					}
					// With 4 entries ("全部" plus 3) and 3 checked after this check, 4 - 3 = 1 means
					// only "全部" is left unchecked, so it is checked to match.
					if (now && ccmbPort.getItems().size() - ccmbPort.getCheckModel().getCheckedItems().size() == 1) {
						ccmbPort.getItemBooleanProperty(0).set(true);
					}
					// Re-runs the filters directly; the argument is null because the search
					// listener ignores it.
					lstnSearch.invalidated(null);
					portFalg = true;
				}
			});
		}
		// Checking or unchecking "全部" checks or clears every entry; the item handlers skip those
		// changes because the flag is cleared meanwhile.
		ccmbPort.getItemBooleanProperty(0).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (now == null) {
				return;
			}
			if (portFalg) {
				portFalg = false;
				if (now) {
					ccmbPort.getCheckModel().checkAll();
				} else {
					ccmbPort.getCheckModel().clearChecks();
				}
				lstnSearch.invalidated(null);
				portFalg = true;
			}
		});
		// Runs on any change to the checked set, whatever the flag, keeping the footer label and
		// portIds in step; e.g. [1__A, 2__B] gives the label "1__A, 2__B" and portIds {"1", "2"},
		// while a checked "全部" splits to itself and lets premise() pass every portfolio.
		ccmbPort.getCheckModel().getCheckedItems().addListener(((InvalidationListener) (ob) -> {
			List<String> listItem = ccmbPort.getCheckModel().getCheckedItems();
			String portStr = "全部";
			if (!listItem.contains("全部")) {
				portStr = listItem.toString().substring(1, listItem.toString().length() - 1);
			}
			lbPort.setText(portStr);
			lbPort.setTooltip(new Tooltip(lbPort.getText()));
			portIds.clear();
			for (String id : ccmbPort.getCheckModel().getCheckedItems()) {
				portIds.add(id.split("__")[0]);
			}
		}));
		// The flag is armed only after every listener is attached, so the handlers react to
		// changes from here on.
		portFalg = true;
		ccmbPort.getCheckModel().checkAll();
	}
}
