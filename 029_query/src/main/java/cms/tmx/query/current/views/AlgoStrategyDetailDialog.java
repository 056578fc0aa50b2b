/*
 * A dialog showing per-security execution progress for one basket algo strategy, with order and
 * deal panels embedded beside its table. refreshLog fetches detail rows on the executor and keeps
 * the full result in filterList. It then pushes the rows that pass pd into detailMxList, whose
 * list backs the table. The radio button re-runs that filter without a new query. The strategy is
 * a static field set through the static setStrategy, which must run before initialize; onFinished
 * closes the two embedded parts.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.basket.AlgoStrategyDetails;
import cms.tmx.entity.trade.basket.BasketAlgoStrategy;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.AlgoStrategyQueryModel;
import cms.tmx.query.current.models.CcsDealModel;
import cms.tmx.query.current.models.CcsOrderModel;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlgoStrategyDetailDialog extends DialogObj {

	@FXML
	private TableView<AlgoStrategyDetails> tableAlgoDetail;
	@FXML
	private TableColumn<AlgoStrategyDetails, String> colIndex;
	@FXML
	private TableColumn<AlgoStrategyDetails,String> colsecId;
	@FXML
	private TableColumn<AlgoStrategyDetails,String> colSecName;
	@FXML
	private TableColumn<AlgoStrategyDetails,String> colSide;
	@FXML
	private TableColumn<AlgoStrategyDetails,Number> colOrderVol;
	@FXML
	private TableColumn<AlgoStrategyDetails,Number> colDeal;
	@FXML
	private TableColumn<AlgoStrategyDetails,MxNode> colStatus;
	@FXML
	private TableColumn<AlgoStrategyDetails,String> colExeDeal;
	@FXML
	private TableColumn<AlgoStrategyDetails,String> colRemark;
	@FXML
	private HBox hboxCount;
	@FXML
	private Label labCount;
	@FXML
	private AnchorPane paneAlgo;
	@FXML
	private RadioButton rbtn;
	@FXML
	private AnchorPane paneOrder;
	@FXML
	private AnchorPane paneDeal;

	@Inject
	private AlgoStrategyQueryModel miseQuery;
	@Inject
	private OrderPart orderPart;
	@Inject
	private DealPart dealPart;
	@Inject
	protected MxAlert alert;
	@Inject
	private ExecutorService exe;
	
	private static final Logger logger=LogManager.getLogger(AlgoStrategyDetailDialog.class);

	private static final double WIDTH = 1000;
	/**
	 * Static, so it is shared by every instance; a later setStrategy call changes what any open
	 * dialog refreshes.
	 */
	static BasketAlgoStrategy strategy;

	private MxList<AlgoStrategyDetails> detailMxList = new MxList<>();
	/**
	 * Holds the unfiltered query result, so toggling the filter never needs a new query.
	 */
	private ObservableList<AlgoStrategyDetails> filterList = FxUtils.newList();

	/**
	 * While the radio button is selected, rows whose exeDeal text is exactly "100.00" are hidden;
	 * the match is a string compare, so "100.0" or "100" would still show.
	 */
	private Predicate<AlgoStrategyDetails> pd = inst -> {
		boolean b = rbtn.isSelected();
		if (b && "100.00".equals(inst.getExeDeal())) {
			return false;
		}
		return true;
	};

	@Override
	public ButtonType[] getTypes() {
		// An empty array gives the dialog no buttons at all.
		return new ButtonType[] {};
	}
	
	@FXML
	public void initialize() {

		creatTable();
		// The listener is attached before the first refresh, so any toggle after loading
		// re-filters the stored rows.
		rbtn.selectedProperty().addListener(instModel);

		refreshLog();
	}

	/**
	 * Declared below initialize but set during construction, before FXML calls initialize, so it
	 * is non-null when attached. It re-sorts after the update so the table's current sort order is
	 * applied again.
	 */
	private InvalidationListener instModel = ob -> {
		detailMxList.update(filterList, pd);
		tableAlgoDetail.sort();
	};

	private void creatTable() {
		// Both embedded parts get the same preferred width through limitWidth.
		paneDeal.getChildren().add(limitWidth(dealPart.getContent()));

		paneOrder.getChildren().add(limitWidth(orderPart.getContent()));

		TableUtils.isAuto(colIndex);
		colsecId.setCellValueFactory(data -> data.getValue().secIdProperty());
		colSecName.setCellValueFactory(data -> data.getValue().secNameProperty());
		colSide.setCellValueFactory(data -> data.getValue().sideProperty());
		colSide.setCellFactory(cell -> new SideCell());
		colOrderVol.setCellValueFactory(data -> data.getValue().orderVolProperty());
		colOrderVol.setCellFactory(column -> new NumberTableCell());
		colDeal.setCellValueFactory(data -> data.getValue().dealProperty());
		colDeal.setCellFactory(column -> new NumberTableCell());
		colStatus.setCellValueFactory(data -> data.getValue().statusProperty());
		colExeDeal.setCellValueFactory(data ->data.getValue().exeDealProperty());
		colRemark.setCellValueFactory(data -> data.getValue().remarkProperty());
		
		// The table is bound once to the list that detailMxList updates, so later refreshes reach
		// it without resetting its items.
		tableAlgoDetail.setItems(detailMxList.getList());
		tableAlgoDetail.setPlaceholder(new Label());

	}

	private Parent limitWidth(Parent content) {
		((VBox) content).setPrefWidth(WIDTH);
		return content;
	}

	@FXML
	public void copyLog() {
		TableUtils.copyContentWithHead(tableAlgoDetail);
	}

	@FXML
	public void refreshLog() {
		exe.execute(() -> {
			try {
				// Rows are fetched on the executor thread and applied on the FX thread; if the
				// query throws, the list keeps its previous rows.
				List<AlgoStrategyDetails> rows = miseQuery.queryAlgoDetail(strategy.getBizAcct(),"","",strategy.getId());
				Platform.runLater(() -> {
					// The full result goes into filterList first, so the radio listener can
					// re-filter it later.
					filterList.setAll(rows);
					detailMxList.update(filterList, pd);
				});
			} catch (MException e) {
				logger.error(e, e);
				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			}
		});
	}

	@FXML
	public void exportLog() {
		try {
			// Export failures of any kind are logged and shown to the user instead of propagating
			// out of the handler.
			ExcelUtils.writeExcel(tableAlgoDetail, "执行进度");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}
	
	public BasketAlgoStrategy getStrategy() {
		return strategy;
	}

	
	public static void setStrategy(BasketAlgoStrategy bas) {
		// Business accounts starting with "SF" set both order and deal models' static isNormal to
		// false, and any other account sets it to true; for example "SF01" gives false and "A100"
		// gives true. These flags are global, not per dialog.
		boolean b = !bas.getBizAcct().startsWith("SF");
		CcsOrderModel.isNormal = b;
		CcsDealModel.isNormal = b;

		strategy = bas;
	}
	
	@Override
	public void onFinished(ButtonType bt) {
		// Both parts are closed whichever button ended the dialog.
		orderPart.close();
		dealPart.close();
	}

	private class SideCell extends TableCell<AlgoStrategyDetails, String> {
		private Label label = new Label();

		private SideCell() {
			// Each cell reuses one label, styled once here and updated in updateItem.
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(String value, boolean empty) {
			if (empty) {
				// Empty rows clear the graphic so a reused cell shows no stale side.
				setGraphic(null);
				return;
			}
			
			label.setText(value);
			// Only the exact escaped literal gets the rise style; every other side value gets the
			// fall style.
			switch (value) {
			case "\u4e70\u5165":
				CssUtils.makeRise(label);
				break;
			default:
				CssUtils.makeFall(label);
				break;
			}
			setGraphic(label);
		}
	}
}
