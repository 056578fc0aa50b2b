/*
 * Shows the per-security details of a historical strategy: refreshLog clears the table and, when
 * the page id is not empty, asks the model to query details. The model's change signal copies its
 * detail list into listDetails through a predicate tied to the radio button, which can hide fully
 * executed rows. The table's items are bound to listDetails, so each copy shows at once. Copy and
 * Excel export act on the rows the table currently holds.
 */
package cms.tmx.query.history.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.trade.basket.AlgoStrategyDetails;
import cms.tmx.entity.trade.basket.BasketAlgoStrategy;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.query.history.models.AlgoStrategyHisQueryModel;

import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlgoStrategyHisDetailPart extends MxPart {

	@FXML
	private TableView<AlgoStrategyDetails> tableAlgoDetail;
	@FXML
	private TableColumn<AlgoStrategyDetails, String> colIndex;
	@FXML
	private TableColumn<AlgoStrategyDetails, String> colsecId;
	@FXML
	private TableColumn<AlgoStrategyDetails, String> colSecName;
	@FXML
	private TableColumn<AlgoStrategyDetails, String> colSide;
	@FXML
	private TableColumn<AlgoStrategyDetails, Number> colOrderVol;
	@FXML
	private TableColumn<AlgoStrategyDetails, Number> colDeal;
	@FXML
	private TableColumn<AlgoStrategyDetails, String> colExeDeal;

	@FXML
	private HBox hboxCount;
	@FXML
	private Label labCount;

	@FXML
	private AnchorPane paneAlgo;

	@FXML
	private RadioButton rbtn;

	@Inject
	private AlgoStrategyHisQueryModel model;

	@Inject
	protected MxAlert alert;

	private static final Logger logger = LogManager.getLogger(AlgoStrategyHisDetailPart.class);

	static BasketAlgoStrategy strategy;

	/**
	 * Owns the table's item list; every refresh and model update goes through it rather than
	 * through the table.
	 */
	private MxList<AlgoStrategyDetails> listDetails = new MxList<>();

	protected InvalidationListener lstnRefresh = ob -> refreshLog();

	/**
	 * With rbtn selected, a row is hidden only when its exeDeal text equals "100.00" exactly:
	 * "99.50" stays visible, and so would "100.0", because this is a string comparison. With rbtn
	 * clear, every row passes.
	 */
	private Predicate<AlgoStrategyDetails> pd = inst -> {
		boolean b = rbtn.isSelected();
		if (b && "100.00".equals(inst.getExeDeal())) {
			return false;
		} else {
			return true;
		}
	};

	/**
	 * The copy runs on the FX thread while holding the model list's monitor, so other code that
	 * locks the same list cannot change it mid-copy.
	 */
	private InvalidationListener lstnModel = ob -> Platform.runLater(() -> {
		synchronized (model.getListDeatils()) {
			listDetails.update(model.getListDeatils(), pd);
			tableAlgoDetail.sort();
		}
	});

	@FXML
	public void initialize() {
		// This listener is strong, unlike the weak ones below, so toggling rbtn re-applies the
		// predicate at once.
		rbtn.selectedProperty().addListener(lstnModel);
		// 初始化查询
		model.getHisDeal().idProperty().addListener(new WeakInvalidationListener(lstnRefresh));
		// 更新循环信息表格
		model.changedDetailsProperty().addListener(new WeakInvalidationListener(lstnModel));
		// The table must be built and bound to listDetails before refreshLog, or the first results
		// would land in an unbound list.
		creatTable();
		refreshLog();

	}

	private void creatTable() {
		TableUtils.isAuto(colIndex);

		// 证券代码
		colsecId.setCellValueFactory(data -> data.getValue().secIdProperty());
		// 证券名称
		colSecName.setCellValueFactory(data -> data.getValue().secNameProperty());
		// 方向
		colSide.setCellValueFactory(data -> data.getValue().sideProperty());

		// 自定义方向列
		colSide.setCellFactory(column -> {
			return new SideCell();
		});

		// 数量
		colOrderVol.setCellValueFactory(data -> data.getValue().orderVolProperty());
		// 自定义格式化
		colOrderVol.setCellFactory(column -> new NumberTableCell());

		// 成交
		colDeal.setCellValueFactory(data -> data.getValue().dealProperty());
		// 自定义格式化
		colDeal.setCellFactory(column -> new NumberTableCell());

		// 成交占比
		colExeDeal.setCellValueFactory(data -> data.getValue().exeDealProperty());

		// Binding the MxList's list makes later updates show without setting the items again.
		tableAlgoDetail.setItems(listDetails.getList());

		// An empty label replaces the default placeholder text shown while there are no rows.
		tableAlgoDetail.setPlaceholder(new Label());
	}

	@FXML
	public void copyLog() {
		TableUtils.copyContentWithHead(tableAlgoDetail);
	}

	@FXML
	public void refreshLog() {
		tableAlgoDetail.getItems().clear();
		listDetails.clear();
		if (model.getHisDeal().getId().isEmpty()) {
			return;
		}
		// Unlike the deal and order parts, the query is started on the calling thread; results
		// still arrive through lstnModel.
		model.queryDeatail();
	}

	@FXML
	public void exportLog() {
		try {
			// Any export failure is logged and also shown to the user as an error alert.
			ExcelUtils.writeExcel(tableAlgoDetail, "调仓明细");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * The cell reuses one label and colours it by side text.
	 */
	private class SideCell extends TableCell<AlgoStrategyDetails, String> {
		private Label label;

		private SideCell() {
			label = new Label();
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(String value, boolean empty) {
			super.updateItem(value, empty);
			// An empty cell drops its graphic, so a reused cell shows no stale side label.
			if (empty) {
				setGraphic(null);
				return;
			}

			label.setText(value);

			// 根据类型设置标签颜色
			switch (value) {
			// Only "买入" gets the rise style; every other side value gets the fall style.
			case "买入":
				CssUtils.makeRise(label);
				break;
			default:
				CssUtils.makeFall(label);
			}

			setGraphic(label);
		}
	}

}
