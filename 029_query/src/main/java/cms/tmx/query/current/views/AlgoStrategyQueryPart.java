/*
 * Shows algo strategy orders held by the injected AlgoStrategyQueryModel in a table, with per-row
 * buttons to cancel an order, view its parameters or view its details. initialize first hooks a
 * weak listener to the model's changed property and then builds the columns. Each time that
 * property is invalidated, the listener copies the model's list into mxList on the FX thread,
 * sorts it by id in descending order and re-sorts and redraws the table. refresh only calls
 * model.query(), so the table changes only when the model next invalidates that property.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.basket.BasketAlgoStrategy;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.current.models.AlgoStrategyQueryModel;
import cms.tmx.query.current.models.PortfolioAccountModel;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlgoStrategyQueryPart extends MxPart {
	@FXML
	protected TableView<BasketAlgoStrategy> tableAlgo;
	@FXML
	private TableColumn<BasketAlgoStrategy, String> index;
	@FXML
	private TableColumn<BasketAlgoStrategy, String> colId;
	@FXML
	private TableColumn<BasketAlgoStrategy, String> colBelong;
	@FXML
	private TableColumn<BasketAlgoStrategy,MxNode> colType;
	@FXML
	private TableColumn<BasketAlgoStrategy,MxNode> colStatus;
	@FXML
	private TableColumn<BasketAlgoStrategy, String> colBuyProgress;
	@FXML
	private TableColumn<BasketAlgoStrategy, Number> colBuyVol;
	@FXML
	private TableColumn<BasketAlgoStrategy, String> colSellProgress;
	@FXML
	private TableColumn<BasketAlgoStrategy, Number> colSellVol;
	@FXML
	private TableColumn<BasketAlgoStrategy, Object> colOption;
	@FXML
	private TableColumn<BasketAlgoStrategy, String> colBeginTime;
	@FXML
	private TableColumn<BasketAlgoStrategy, String> colEndTime;

	private static final Logger logger = LogManager.getLogger(AlgoStrategyQueryPart.class);

	protected MxList<BasketAlgoStrategy> mxList = new MxList<BasketAlgoStrategy>();
	@Inject
	private DialogFactory df;
	@Inject
	protected MObjFactory of;
	@Inject
	protected MxAlert alert;
	@Inject
	private AlgoStrategyQueryModel model;

	@Inject
	private PortfolioAccountModel portfMng;

	/**
	 * The listener is kept in a field because WeakInvalidationListener holds it only weakly;
	 * without this strong reference it could be garbage collected, and the table would stop
	 * following the model.
	 */
	protected InvalidationListener lstnModel = ob -> Platform.runLater(() -> {
		// Holding the list's monitor during the copy excludes any other code that also
		// synchronizes on this same list object.
		synchronized (model.getList()) {
			mxList.update(model.getList());
		}
		mxList.getList().sort((a,b)->b.getId().compareTo(a.getId()));
		// The id-descending order set just above is then overridden by whatever column sort order
		// the user has chosen.
		tableAlgo.sort();
		tableAlgo.refresh();
	});

	@FXML
	public void initialize() {
		model.changedProperty().addListener(new WeakInvalidationListener(lstnModel));
		createTable();
	}


	protected void createTable() {
		// The row number is the item's position in the table's items plus one, so the third row
		// shows "3". indexOf is a linear search that matches by equals, so equal items share a
		// number. Sorting is turned off because the value reflects position rather than data.
		index.setCellValueFactory(data -> new ReadOnlyStringWrapper(String.valueOf(data.getTableView().getItems().indexOf(data.getValue()) + 1)));
		index.setSortable(false);

		colId.setCellValueFactory(data -> data.getValue().idProperty());

		// Business accounts starting with "SF" show the portfolio name looked up through portfMng
		// with "CCS". All other accounts show the raw account.
		colBelong.setCellValueFactory(data -> {
			if (data.getValue().getBizAcct().startsWith("SF")) {
				String name=portfMng.getFundAccount(data.getValue().getBizAcct(), "CCS").getPortfolioName();
				return new SimpleStringProperty(name);
			}else {
				return data.getValue().bizAcctProperty();
			}

		});
		colType.setCellValueFactory(data->{
			return data.getValue().typeProperty();
		});
		colBuyProgress.setCellValueFactory(param -> param.getValue().exeBuyProperty());
		colBuyVol.setCellValueFactory(param -> param.getValue().dealBuyProperty());
		colBuyVol.setCellFactory(column->new NumberTableCell());
		colSellProgress.setCellValueFactory(param -> param.getValue().exeSellProperty());
		colSellVol.setCellValueFactory(param -> param.getValue().dealSellProperty());
		colSellVol.setCellFactory(column->new NumberTableCell());

		colStatus.setCellValueFactory(data -> {
			return data.getValue().statusProperty();
		});
		// The value is a new button box for each cell-value request, so the buttons always reflect
		// the strategy's current status.
		colOption.setCellValueFactory(data -> setOperate(data.getValue()));
		colOption.setSortable(false);

		colBeginTime.setCellValueFactory(data -> data.getValue().orderStartTimeProperty());
		colEndTime.setCellValueFactory(data -> data.getValue().orderEndTimeProperty());

		tableAlgo.setItems(mxList.getList());
		tableAlgo.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableAlgo);
	}

	@Override
	protected void afterTableRestore() {
		super.afterTableRestore();
		// After the saved column state is restored, sorting by id in descending order is put back
		// on the sort order and applied.
		colId.setSortType(TableColumn.SortType.DESCENDING);
		tableAlgo.getSortOrder().add(colId);
		tableAlgo.sort();
	}

	/**
	 * The cancel button is added only while the status raw code is "0" or "1". The parameters and
	 * details buttons are always added, after it.
	 */
	private ReadOnlyObjectWrapper<Object> setOperate(BasketAlgoStrategy instruction) {
		HBox box = new HBox();
		box.setSpacing(10);
		box.setAlignment(Pos.CENTER);
		if (instruction.getStatus().getRaw().equals("0")||instruction.getStatus().getRaw().equals("1")) {
			Button btn = new Button("撤单");
			btn.getStyleClass().add("btnOperation");
			btn.setOnAction(event -> {
				// The cancel only goes ahead after the user confirms. An MException is logged and
				// its message is shown in an error alert queued on the FX thread.
				if (alert.alert(Alert.AlertType.CONFIRMATION, "是否撤单？")) {
					try {
						this.model.miseCancelOrder(instruction);
						// Re-queries the model so that the row's new status comes back through the
						// change listener.
						this.refresh();
					} catch (MException e) {
						logger.error(e, e);
						Platform.runLater(() -> this.alert.alert(Alert.AlertType.ERROR, e.getMessage()));
					}
				}
			});
			box.getChildren().add(btn);
		}
		Button btn2 = new Button("策略参数");
		btn2.getStyleClass().add("btnOperation");
		btn2.setOnAction(event -> showParam(instruction));
		Button btn3 = new Button("策略详情");
		btn3.getStyleClass().add("btnOperation");
		btn3.setOnAction(event -> showDetail(instruction));
		box.getChildren().add(btn2);
		box.getChildren().add(btn3);
		return new ReadOnlyObjectWrapper<Object>(box);
	}

	private void showParam(BasketAlgoStrategy instruction) {
		AdjPositionParamDialog adj=of.create(AdjPositionParamDialog.class);
		adj.setStrategy(instruction);
		MxDialog dialog = df.create(adj, "参数");
		dialog.setBtnText(ButtonType.OK, "关闭");
		dialog.launch();
		ButtonType type1 = ButtonType.OK;
	}

	
	private void selectRow(BasketAlgoStrategy instruction) {
		tableAlgo.getSelectionModel().select(instruction);
	}

	private void showDetail(BasketAlgoStrategy instruction) {
		selectRow(instruction);
		// The strategy is passed through a static setter before the dialog object is created, so
		// it is already in place when the object is built. The row is selected first so the user
		// can see which strategy is open.
		AlgoStrategyDetailDialog.setStrategy(instruction);
		AlgoStrategyDetailDialog obj=of.create(AlgoStrategyDetailDialog.class);
		
		MxDialog dialog = df.create(obj, "策略详情");
		dialog.setBtnText(ButtonType.CANCEL, "关闭");
		dialog.launch();
	}

	@FXML
	public void refresh() {
		this.model.query();
	}

	/**
	 * 复制
	 */
	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableAlgo);
	}

	@FXML
	public void exportExcel() {
		try {
			// Any failure during export is logged and shown to the user rather than thrown.
			ExcelUtils.writeExcel(tableAlgo,"策略查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常",e);
			this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

}
