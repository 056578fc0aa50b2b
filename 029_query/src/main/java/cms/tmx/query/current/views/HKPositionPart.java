/*
 * Shows the injected model's fund positions in two tables, a per-row detail table and a summary
 * table, and only one is visible at a time, chosen by a pair of radio buttons. When the model
 * signals a change, lstnModel copies both model lists and, on the FX thread, pushes them through
 * the search-and-zero-balance predicates into two MxLists that back the tables. Editing the search
 * box or the zero-position check box re-filters straight from the model lists. After either path,
 * lstnExtendOperation totals the list behind the visible table into the footer labels.
 * Double-clicking a detail row sends that position's identifiers out as an event.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.http.api.core.ObPosDetailItem;
import cms.tmx.http.api.core.SecSubType;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.otc.models.OtcFundPositionModel;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class HKPositionPart extends MxPart {

	/**
	 * Items come from mxDetailList in createDetailTable, and the table is only visible while
	 * detailRadio is selected.
	 */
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
	/**
	 * Bound to mxSumList and visible only while sumRadio is selected.
	 */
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
	
	/**
	 * Both predicates read and trim this text again for each row they test.
	 */
	@FXML
	protected TextField searchText;
	@FXML
	protected RadioButton detailRadio;
	@FXML
	protected RadioButton sumRadio;
	/**
	 * Starts selected, so rows with a zero balance are hidden until the user unticks it.
	 */
	@FXML
	private CheckBox cbFilterZeroPos;

	/**
	 * This label and the five below hold the totals written by lstnExtendOperation, each to two
	 * decimals.
	 */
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

	@Inject
	private EPartService eps;

	/**
	 * Holds the detail and sum lists; query() asks it to load them, and its changedProperty drives
	 * lstnModel.
	 */
	@Inject
	protected OtcFundPositionModel model;

	/**
	 * Makes the two radio buttons exclusive, so the two tables' visibility bindings never show
	 * both tables at once.
	 */
	protected ToggleGroup group = new ToggleGroup();
	/**
	 * Filtered copies of the model lists; getList() is the same list the table shows and the one
	 * that gets totalled.
	 */
	protected MxList<ObPosDetailItem> mxDetailList = new MxList<>();
	protected MxList<ObPosDetailItem> mxSumList = new MxList<>();

	private static final Logger logger = LogManager.getLogger(HKPositionPart.class);

	@Inject
	private MxAlert alert;

	/**
	 * A row with a zero balance is rejected first while the check box is ticked. After that a row
	 * passes if its secId or symbol contains the trimmed search text. An empty box matches every
	 * row because contains("") is true, and a search for " 0001 " becomes "0001" and matches secId
	 * "510001".
	 */
	protected Predicate<ObPosDetailItem> pdDeatil = p -> {
		String text = searchText.getText().trim();
		if (cbFilterZeroPos.isSelected() && p.getBalance() == 0)
			return false;
		if (p.getInstrument().getSecId().contains(text))
			return true;
		if (p.getInstrument().getSymbol().contains(text))
			return true;
		return false;
	};
	
	/*
	 * 汇总过滤条件：
	 * 1：勾选过滤时空仓不显示；
	 * 2：证券代码或名称包含搜索框文本。
	 */
	protected Predicate<ObPosDetailItem> pdSum = p -> {
		if (cbFilterZeroPos.isSelected() && p.getBalance() == 0)
			return false;
		String text = searchText.getText().trim();
		if (p.getInstrument().getSecId().contains(text))
			return true;
		if (p.getInstrument().getSymbol().contains(text))
			return true;
		return false;
	};

	/**
	 * listener() runs before refresh(), so the model change triggered by the first query is
	 * already heard. setRadio() and the table builders run first so that lstnModel finds bound
	 * tables and radios.
	 */
	@FXML
	public void initialize() {
		listener();
		setRadio();
		createDetailTable();
		createSumTable();
		refresh();
		onFocus();
		tableDoubleClickHandler();
	}

	/**
	 * Detaches the model and search-box listeners added in listener(), so that model changes stop
	 * reaching this disposed part.
	 */
	@PreDestroy
	private void close() {
		model.changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
	}

	/**
	 * Detail is the default view. Visibility is bound rather than set, so toggling the radios
	 * alone swaps the tables.
	 */
	protected void setRadio() {
		detailRadio.setToggleGroup(group);
		sumRadio.setToggleGroup(group);
		detailRadio.setSelected(true);
		tablePositionDetail.visibleProperty().bind(detailRadio.selectedProperty());
		if (tablePositionSum != null) {
			tablePositionSum.visibleProperty().bind(sumRadio.selectedProperty());
		}
		//切换表格时重新计算合计
		detailRadio.selectedProperty().addListener((o, p, q) -> {
			lstnExtendOperation();
		});
	}

	/**
	 * Each model list is copied while holding that list's own lock, so the copy is never taken
	 * mid-change by other code synchronizing on the same list. The UI-bound lists are then changed
	 * only inside runLater on the FX thread. Sorting after each update keeps the user's column
	 * sort order, and totals are recomputed last so that they reflect the newly filtered rows.
	 */
	protected InvalidationListener lstnModel = o -> {
		List<ObPosDetailItem> detailList = Collections.synchronizedList(new ArrayList<>());
		synchronized (model.getDetailList()) {
			detailList.addAll(model.getDetailList());
		}
		List<ObPosDetailItem> sumList = Collections.synchronizedList(new ArrayList<>());
		synchronized (model.getSumList()) {
			sumList.addAll(model.getSumList());
		}
		Platform.runLater(() -> {
			mxDetailList.update(detailList, pdDeatil);
			tablePositionDetail.sort();
			mxSumList.update(sumList, pdSum);
			tablePositionSum.sort();
			lstnExtendOperation();
		});
	};

	/**
	 * Fired by the search box and the check box, so it runs on the FX thread and can filter
	 * directly. It reads the model lists themselves rather than snapshots, holding the detail
	 * list's lock for both filters.
	 */
	protected InvalidationListener lstnSearch = o -> {
		synchronized (model.getDetailList()) {
			mxDetailList.filter(model.getDetailList(), pdDeatil);
			mxSumList.filter(model.getSumList(), pdSum);
			lstnExtendOperation();
		}
	};

	/**
	 * The three listeners wired here are the only triggers for updating or re-filtering the
	 * tables.
	 */
	protected void listener() {
		model.changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);
		//当用户选择过滤0持仓时过滤数据
		cbFilterZeroPos.setSelected(true);
		cbFilterZeroPos.selectedProperty().addListener(lstnSearch);
	}

	/**
	 * Also called from initialize. refresh() makes every visible cell re-read its value, which
	 * picks up values that were not captured as live properties, such as the detail fee column.
	 */
	@Focus
	public void onFocus() {
		tablePositionDetail.refresh();
		tablePositionSum.refresh();
	}

	/**
	 * Copies only the detail table with its headers; copySum handles the summary table.
	 */
	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tablePositionDetail);
	}

	@FXML
	public void exportExcel() {
		// Any failure while writing is logged and shown in an error alert, so it never reaches the
		// caller.
		try {
			ExcelUtils.writeExcel(tablePositionDetail, "持仓明细");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * Only starts a model query; the tables change later, when the model fires changedProperty and
	 * lstnModel runs.
	 */
	@FXML
	public void refresh() {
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
	
	//计算当前显示表格的持仓合计
	public void lstnExtendOperation() {
		List<ObPosDetailItem> list = detailRadio.isSelected() ? mxDetailList.getList() : mxSumList.getList();
		double position = 0;
		double cost = 0;
		double capital = 0;
		double floatProfit = 0;
		double realProfit = 0;
		double bonusCash = 0;

		for (ObPosDetailItem pos : list) {
			position += pos.getBalance();
			cost += pos.getBuyCostAmt();
			capital += pos.getCapitalization();
			floatProfit += pos.getFloatPnl();
			realProfit += pos.getRealPnl();
			bonusCash += pos.getCashDividend();
		}

		lbPosition.setText(StringUtils.toThousands(position, 2));
		lbCost.setText(StringUtils.toThousands(cost, 2));
		lbCapital.setText(StringUtils.toThousands(capital, 2));
		lbFloatProfit.setText(StringUtils.toThousands(floatProfit, 2));
		lbRealProfit.setText(StringUtils.toThousands(realProfit, 2));
		lbBonusCash.setText(StringUtils.toThousands(bonusCash, 2));
	}

	/**
	 * Fires only on the detail table, only on a double click, and only when the table has rows and
	 * a row is selected.
	 */
	protected void tableDoubleClickHandler() {
		tablePositionDetail.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			if (event.getClickCount() == 2 && tablePositionDetail.getItems().size() > 0) {
				ObPosDetailItem posDetail = tablePositionDetail.getSelectionModel().getSelectedItem();
				if (posDetail != null) {
					sendEvent(posDetail);
				}
			}
		});
	}

	/**
	 * Sends the security id, security type, raw market, counterparty id and row key under fixed
	 * "pos" keys with the OTC_PANEL_SET_CODE topic. The same values are logged first, joined with
	 * "|".
	 */
	private void sendEvent(ObPosDetailItem posDetail) {
		MEvent eCall = new MEvent();
		logger.info("场外基金持仓回填" + posDetail.getInstrument().getSecId() + "|" + posDetail.getInstrument().getSecType() + "|"
				+ posDetail.getInstrument().getMarket().getRaw() + "|" + posDetail.getCounterpartyId() + "|" + posDetail.getKey());
		eCall.putStr("posCode", posDetail.getInstrument().getSecId());
		eCall.putStr("posSecType", posDetail.getInstrument().getSecType());
		eCall.putStr("posSecMarket", posDetail.getInstrument().getMarket().getRaw());
		eCall.putStr("posCounterpartyId", posDetail.getCounterpartyId());
		eCall.putStr("posContract", posDetail.getKey());

		es.sendEvent(MxDict.OTC_PANEL_SET_CODE, eCall);
	}

	/**
	 * Numeric columns use DoubleTableCell, with 4 decimals for prices and 2 for amounts and P&L.
	 * Where getObject() is null, date columns fall back to "" and day-count columns to 0.
	 */
	protected void createDetailTable() {
		colExecId.setCellValueFactory(data -> data.getValue().execIdProperty());
		colPortfolioId.setCellValueFactory(data -> data.getValue().portfolioIdProperty());
		colPortfolioName.setCellValueFactory(data -> data.getValue().portfolioNameProperty());
		colSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		colSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		colSecType.setCellValueFactory(data -> data.getValue().secSubTypeProperty());
		colOrdDate.setCellValueFactory(data -> data.getValue().orderDateProperty());
		colPosition.setCellValueFactory(data -> data.getValue().balanceProperty());
		colPosition.setCellFactory(x -> new DoubleTableCell());
		colAvailable.setCellValueFactory(data -> data.getValue().availableProperty());
		colAvailable.setCellFactory(x -> new DoubleTableCell());
		colCostPrice.setCellValueFactory(data -> data.getValue().buyCostProperty());
		colCostPrice.setCellFactory(x -> new DoubleTableCell(4));
		colCost.setCellValueFactory(data -> data.getValue().buyCostAmtProperty());
		colCost.setCellFactory(x -> new DoubleTableCell(2));
		// A fresh SimpleDoubleProperty only holds the fee as it was read, so a later fee change
		// shows only after the table re-reads its cells, as onFocus does.
		colFee.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getFee()));
		colFee.setCellFactory(x -> new DoubleTableCell());

		colNet.setCellValueFactory(data -> data.getValue().lastPriceProperty());
		colNet.setCellFactory(x -> new DoubleTableCell(4));
		colNetDate.setCellValueFactory(data -> data.getValue().getObject() == null ? new SimpleStringProperty("")
				: data.getValue().getObject().netValueDateProperty());
		colCapital.setCellValueFactory(data -> data.getValue().capitalizationProperty());
		colCapital.setCellFactory(x -> new DoubleTableCell(2));
		colExpectedRedemptionDate.setCellValueFactory(data -> data.getValue().expectedRedemptionDateProperty());
		colNextOpenDate.setCellValueFactory(data -> data.getValue().getObject() == null ? new SimpleStringProperty("")
				: data.getValue().getObject().nextOpenDateProperty());
		colDaysToRedemptionDate.setCellValueFactory(data -> data.getValue().getObject() == null ? new SimpleIntegerProperty(0)
				: data.getValue().getObject().daysToRedemptionDateProperty());
		colDaysToOpenDate.setCellValueFactory(data -> data.getValue().getObject() == null ? new SimpleIntegerProperty(0)
				: data.getValue().getObject().daysToOpenDateProperty());

		colFloatProfit.setCellValueFactory(data -> data.getValue().floatPnlProperty());
		colFloatProfit.setCellFactory(x -> new DoubleTableCell(2));
		colRealProfit.setCellValueFactory(data -> data.getValue().realPnlProperty());
		colRealProfit.setCellFactory(x -> new DoubleTableCell(2));
		colBonusCash.setCellValueFactory(data -> data.getValue().cashDividendProperty());
		colBonusCash.setCellFactory(x -> new DoubleTableCell(2));
		colBonusSec.setCellValueFactory(data -> data.getValue().posDividendProperty());
		colBonusSec.setCellFactory(x -> new DoubleTableCell());
		colProfit.setCellValueFactory(data -> data.getValue().yieldProperty());
		colProfit.setCellFactory(x -> new DoubleTableCell());

		// An empty Label as placeholder leaves an empty table blank instead of showing the default
		// placeholder text.
		tablePositionDetail.setPlaceholder(new Label());
		tablePositionDetail.setItems(mxDetailList.getList());
		// Runs after the columns and items are set, since it arranges this table's column widths.
		TableUtils.orgnizeClmWidth(tablePositionDetail);
	}

	/**
	 * Mirrors the detail columns, except that fee is bound to the live feeProperty and no per-row
	 * execution, order or redemption columns exist. It also adds fund size and concentration taken
	 * from getObject().
	 */
	protected void createSumTable() {
		colSumPortfolioId.setCellValueFactory(data -> data.getValue().portfolioIdProperty());
		colSumPortfolioName.setCellValueFactory(data -> data.getValue().portfolioNameProperty());
		colSumSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		colSumSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		colSumSecType.setCellValueFactory(data -> data.getValue().secSubTypeProperty());
		colSumCostPrice.setCellValueFactory(data -> data.getValue().buyCostProperty());
		colSumCostPrice.setCellFactory(x -> new DoubleTableCell(4));
		colSumPosition.setCellValueFactory(data -> data.getValue().balanceProperty());
		colSumPosition.setCellFactory(x -> new DoubleTableCell());
		colSumAvailable.setCellValueFactory(data -> data.getValue().availableProperty());
		colSumAvailable.setCellFactory(x -> new DoubleTableCell());
		colSumFee.setCellValueFactory(data -> data.getValue().feeProperty());
		colSumFee.setCellFactory(x -> new DoubleTableCell());
		colSumCost.setCellValueFactory(data -> data.getValue().buyCostAmtProperty());
		colSumCost.setCellFactory(x -> new DoubleTableCell());
		colSumNet.setCellValueFactory(data -> data.getValue().lastPriceProperty());
		colSumNet.setCellFactory(x -> new DoubleTableCell(4));
		colSumNetDate.setCellValueFactory(data -> data.getValue().getObject().netValueDateProperty());
		colSumCapital.setCellValueFactory(data -> data.getValue().capitalizationProperty());
		colSumCapital.setCellFactory(x -> new DoubleTableCell());
		colSumFloatProfit.setCellValueFactory(data -> data.getValue().floatPnlProperty());
		colSumFloatProfit.setCellFactory(x -> new DoubleTableCell());
		colSumRealProfit.setCellValueFactory(data -> data.getValue().realPnlProperty());
		colSumRealProfit.setCellFactory(x -> new DoubleTableCell());
		colSumBonusCash.setCellValueFactory(data -> data.getValue().cashDividendProperty());
		colSumBonusCash.setCellFactory(x -> new DoubleTableCell());
		colSumBonusSec.setCellValueFactory(data -> data.getValue().posDividendProperty());
		colSumBonusSec.setCellFactory(x -> new DoubleTableCell());
		colSumProfit.setCellValueFactory(data -> data.getValue().yieldProperty());
		colSumProfit.setCellFactory(x -> new DoubleTableCell());
		// Fund size and concentration come from the row's getObject() properties, both shown
		// through DoubleTableCell.
		colSumScope.setCellValueFactory(data -> data.getValue().getObject().fundSizeProperty());
		colSumScope.setCellFactory(x -> new DoubleTableCell());
		colSumDegree.setCellValueFactory(data -> data.getValue().getObject().concentrationProperty());
		colSumDegree.setCellFactory(x -> new DoubleTableCell());
		tablePositionSum.setPlaceholder(new Label());
		// From here on the summary table shows whatever mxSumList holds after lstnModel or
		// lstnSearch filters it.
		tablePositionSum.setItems(mxSumList.getList());
		TableUtils.orgnizeClmWidth(tablePositionSum);
	}


}
