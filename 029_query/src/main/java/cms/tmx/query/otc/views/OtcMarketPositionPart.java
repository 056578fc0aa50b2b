/*
 * Shows a summary table of positions, with totals labels, fed by the injected
 * OtcMarketPositionModel. initialize wires the listeners, builds the columns and starts a query.
 * When the model changes, lstnModel copies its sum list and rebuilds mxSumList on the FX thread.
 * Edits to the search box or the zero-position checkbox trigger lstnSearch, which refilters
 * straight from the model's list. Both paths finish by recomputing the totals from the rows in
 * mxSumList, and both share pdSum as the row filter.
 */
package cms.tmx.query.otc.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.http.api.core.SecSubType;
import cms.tmx.http.api.strategy.dto.ObPosition;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.otc.models.OtcMarketPositionModel;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class OtcMarketPositionPart extends MxPart {
	
	/** 一户通持仓 */
	@FXML
	protected TableView<ObPosition> tablePositionSum;
	/** 一户通组合号 */
	@FXML
	private TableColumn<ObPosition, String> colSumPortfolioId;
	/** 一户通组合名 */
	@FXML
	private TableColumn<ObPosition, String> colSumPortfolioName;
	/** 一户通证券代码 */
	@FXML
	private TableColumn<ObPosition, String> colSumSecId;
	/** 一户通证券名 */
	@FXML
	private TableColumn<ObPosition, String> colSumSecName;
	/** 证券子类型 */
	@FXML
	private TableColumn<ObPosition, SecSubType> colSumSecSubType;
	/**一户通持仓成本*/
	@FXML
	private TableColumn<ObPosition, Number> colSumCostPrice;
	/** 一户通持仓数量 */
	@FXML
	private TableColumn<ObPosition, Number> colSumPosition;
	/** 一户通可用 */
	@FXML
	private TableColumn<ObPosition, Number> colSumAvailable;
	/**一户通持仓金额*/
	@FXML
	private TableColumn<ObPosition, Number> colSumCost;
	/** 一户通现价 */
	@FXML
	private TableColumn<ObPosition, Number> colSumNet;
	/**一户通净值日期*/
	@FXML
	private TableColumn<ObPosition, String> colSumNetDate;
	/**一户通市值*/
	@FXML
	private TableColumn<ObPosition, Number> colSumCapital;
	/** 一户通浮盈 */
	@FXML
	private TableColumn<ObPosition, Number> colSumFloatProfit;
	/** 一户通已实现盈亏 */
	@FXML
	private TableColumn<ObPosition, Number> colSumRealProfit;
	/**一户通持仓盈亏*/
	@FXML
	private TableColumn<ObPosition, Number> colSumProfit;
	/**一户通基金规模*/
	@FXML
	private TableColumn<ObPosition, Number> colSumScope;
	/**资金账号*/
	@FXML
	private TableColumn<ObPosition, String> colSumAcc;
	/**证券账号*/
	@FXML
	private TableColumn<ObPosition, String> colSumSecAcc;
	@FXML
	protected TextField searchText;
	@FXML
	private CheckBox cbFilterZeroPos;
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

	@Inject
	private EPartService eps;
	@Inject
	protected OtcMarketPositionModel model;
	protected ToggleGroup group = new ToggleGroup();
	/**
	 * Backs the table: the table is bound to its getList, and the totals labels are summed from
	 * that same list.
	 */
	protected MxList<ObPosition> mxSumList = new MxList<>();
	private final static Logger logger = LogManager.getLogger(OtcMarketPositionPart.class);
	@Inject
	private MxAlert alert;

	/**
	 * The listeners are registered before refresh, so the change notification from the first query
	 * reaches lstnModel.
	 */
	@FXML
	public void initialize() {
		listener();
		createSumTable();
		refresh();
	}
	
	/**
	 * Detaches the model and search-box listeners so this disposed part stops receiving updates.
	 */
	@PreDestroy
	private void close() {
		model.changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
	}

	protected void listener() {
		model.changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);
		// The box is checked before its listener is added, so this initial selection does not
		// trigger a refilter. Zero positions start out hidden.
		cbFilterZeroPos.setSelected(true);
		cbFilterZeroPos.selectedProperty().addListener(lstnSearch);
	}
	
	@FXML
	public void refresh() {
		model.query();
	}
	
	@FXML
	public void copySum() {
		TableUtils.copyContentWithHead(tablePositionSum);
	}

	/**
	 * Unlike the order export, this writes on the calling thread, which is why the alert can be
	 * shown directly.
	 */
	@FXML
	public void exportExcelSum() {
		try {
			ExcelUtils.writeExcel(tablePositionSum, "持仓查询一户通");
		} catch (final Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * When the box is checked, zero-balance rows are dropped first. Remaining rows pass if the
	 * trimmed text is a case-sensitive substring of the security id or name. For example, "600"
	 * passes id "600519". Empty text passes every row.
	 */
	protected Predicate<ObPosition> pdSum = deal -> {
		if (cbFilterZeroPos.isSelected()) {
			if (deal.getSecBalance() == 0) {
				return false;
			}
		}
		final String text = searchText.getText().trim();
		if (deal.getSecurityId().contains(text)) {
			return true;
		}
		if (deal.getSecurityName().contains(text)) {
			return true;
		}
		return false;
	};
	
	/**
	 * The model's list is copied while holding its lock, and the FX thread then works on that
	 * copy. This way the table update never holds the model's lock or reads the list while it
	 * changes.
	 */
	protected InvalidationListener lstnModel = ob -> {
		final List<ObPosition> sumList = Collections.synchronizedList(new ArrayList<>());
		synchronized (model.getSumList()) {
			sumList.addAll(model.getSumList());
		}
		Platform.runLater(() -> {
			mxSumList.update(sumList, pdSum);
			// Filters against the copy taken under the model's lock.
			mxSumList.filter(sumList, pdSum);
			// Re-sorting applies the table's current sort order to the rows that were just
			// replaced.
			tablePositionSum.sort();
			lstnExtendOperation();
		});
	};
	
	/**
	 * Totals cover only the rows that passed the filter. For example, balances of 100 and 250 give
	 * a position of 350. An empty list sets all five labels from zero. Each total is formatted by
	 * toThousands with 2 as its second argument.
	 */
	public void lstnExtendOperation() {
		final List<ObPosition> list = mxSumList.getList();
		double position = 0, cost = 0, capital = 0, floatProfit = 0, realProfit = 0;
		for (final ObPosition pos : list) {
			position += pos.getSecBalance();
			cost += pos.getBuyCostAmt();
			capital += pos.getMarketValue();
			floatProfit += pos.getFloatPnl();
			realProfit += pos.getRealPnl();
		}
		lbPosition.setText(StringUtils.toThousands(position, 2));
		lbCost.setText(StringUtils.toThousands(cost, 2));
		lbCapital.setText(StringUtils.toThousands(capital, 2));
		lbFloatProfit.setText(StringUtils.toThousands(floatProfit, 2));
		lbRealProfit.setText(StringUtils.toThousands(realProfit, 2));
	}
	
	/**
	 * Fires on the thread that changes the text or checkbox. It filters directly from the model's
	 * list while holding its lock, rather than from a copy, and recomputes the totals under that
	 * same lock.
	 */
	protected InvalidationListener lstnSearch = ob -> {
		synchronized (model.getSumList()) {
			mxSumList.filter(model.getSumList(), pdSum);
			lstnExtendOperation();
		}
	};

	/**
	 * Binds each column to an ObPosition property. The cost-price and current-price columns use
	 * DoubleTableCell with 4, and the other numeric columns use the default cell. Items are set
	 * after the factories, and column widths are adjusted last, once the table is fully
	 * configured.
	 */
	protected void createSumTable() {
		colSumPortfolioId.setCellValueFactory(data -> data.getValue().portfolioIdProperty());
		colSumPortfolioName.setCellValueFactory(data -> data.getValue().portfolioNameProperty());
		colSumSecId.setCellValueFactory(data -> data.getValue().securityIdProperty());
		colSumSecName.setCellValueFactory(data -> data.getValue().securityNameProperty());
		colSumSecSubType.setCellValueFactory(data -> data.getValue().secSubTypeProperty());
		colSumCostPrice.setCellValueFactory(data -> data.getValue().buyCostProperty());
		colSumCostPrice.setCellFactory(column -> new DoubleTableCell<>(4));
		colSumPosition.setCellValueFactory(data -> data.getValue().secBalanceProperty());
		colSumPosition.setCellFactory(column -> new DoubleTableCell<>());
		colSumAvailable.setCellValueFactory(data -> data.getValue().secAvailProperty());
		colSumAvailable.setCellFactory(column -> new DoubleTableCell<>());
		colSumCost.setCellValueFactory(data -> data.getValue().buyCostAmtProperty());
		colSumCost.setCellFactory(column -> new DoubleTableCell<>());
		colSumNet.setCellValueFactory(data -> data.getValue().nowPriceProperty());
		colSumNet.setCellFactory(column -> new DoubleTableCell<>(4));
		colSumNetDate.setCellValueFactory(data -> data.getValue().netValueDateProperty());
		colSumCapital.setCellValueFactory(data -> data.getValue().marketValueProperty());
		colSumCapital.setCellFactory(column -> new DoubleTableCell<>());
		colSumFloatProfit.setCellValueFactory(data -> data.getValue().floatPnlProperty());
		colSumFloatProfit.setCellFactory(column -> new DoubleTableCell<>());
		colSumRealProfit.setCellValueFactory(data -> data.getValue().realPnlProperty());
		colSumRealProfit.setCellFactory(column -> new DoubleTableCell<>());
		// This profit column is bound to the yield property.
		colSumProfit.setCellValueFactory(data -> data.getValue().yieldProperty());
		colSumProfit.setCellFactory(column -> new DoubleTableCell<>());
		colSumScope.setCellValueFactory(data -> data.getValue().fundSizeProperty());
		colSumScope.setCellFactory(column -> new DoubleTableCell<>());
		colSumAcc.setCellValueFactory(data -> data.getValue().investorIdProperty());
		colSumSecAcc.setCellValueFactory(data -> data.getValue().investorSecIdProperty());
		tablePositionSum.setPlaceholder(new Label());
		tablePositionSum.setItems(mxSumList.getList());
		TableUtils.orgnizeClmWidth(tablePositionSum);
	}
}
