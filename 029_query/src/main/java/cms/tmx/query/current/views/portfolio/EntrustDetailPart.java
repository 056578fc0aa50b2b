/*
 * Shows the per-security execution details of one algorithmic base order, which must be set
 * through setBaseOrder before refresh. Refresh first adjusts the price-limit column for the
 * order's algorithm type. It then queries the strategy model on the injected executor for that
 * order's sub-account, order date and base id, replacing the shared detail list. The change
 * listener copies that list under its lock and, on the FX thread, pushes it through the
 * unfinished-only filter into the list the table displays, then sorts and redraws the table.
 * Toggling the unfinished-only button reruns the same listener.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.entity.trade.basket.AlgoStrategyDetails;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.query.current.models.AlgoStrategyQueryModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.current.views.AlgoStrategyDetailDialog;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class EntrustDetailPart extends MxPart {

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
	private TableColumn<AlgoStrategyDetails, Number> colPriceLmt;
	@FXML
	private TableColumn<AlgoStrategyDetails, MxNode> colStatus;
	@FXML
	private TableColumn<AlgoStrategyDetails, String> colExeDeal;
	@FXML
	private TableColumn<AlgoStrategyDetails, String> colInvestorId;
	@FXML
	private TableColumn<AlgoStrategyDetails, Number> colAvgPrice;
	@FXML
	private TableColumn<AlgoStrategyDetails, String> colPortfolioName;
	@FXML
	private TableColumn<AlgoStrategyDetails, String> colRemark;

	@FXML
	protected RadioButton unfinishedOnly;


	@Inject
	private AlgoStrategyQueryModel model;

	@Inject
	private IRefDataMng refMng;

	@Inject
	protected MxAlert alert;

	private static final Logger logger = LogManager.getLogger(AlgoStrategyDetailDialog.class);

	private AlgoBaseOrder baseOrder;

	/**
	 * Its list is the table's item list, so each update through it changes the rows shown.
	 */
	protected MxList<AlgoStrategyDetails> mxList = new MxList<>();

	/**
	 * Holds the raw query result; it is rewritten on the executor thread and read by instModel
	 * under a lock on itself.
	 */
	private List<AlgoStrategyDetails> list = new LinkedList<>();

	@Inject
	protected MEventService es;

	@Inject
	private PortfolioAccountModel portfMng;

	EntrustDetailPart() {
		this.path = "EntrustDetailPart.fxml";
	}

	@Inject
	private ExecutorService exe;

	/**
	 * With unfinished-only selected, a row is dropped only when its execution text is exactly
	 * "100.00", so "99.99" or a blank value stays; with the button clear, every row passes.
	 */
	private Predicate<AlgoStrategyDetails> pd = (AlgoStrategyDetails inst) -> {
		boolean b = unfinishedOnly.isSelected();
		if (b) {
			if ("100.00".equals(inst.getExeDeal())) {
				return false;
			}
		}
		return true;
	};

	@FXML
	public void initialize() {
		creatTable();
		// The listener is added after the table exists, so toggling the button refilters the rows
		// already loaded without a new query.
		unfinishedOnly.selectedProperty().addListener(instModel);
	}

	/**
	 * 检查算法类型 上下限价 code：19 20 190 200
	 */
	private void checkAlgoPriceLmt() {
		AlgoBaseOrder baseOrd = getBaseOrder();
		if (null != baseOrd && baseOrd.getType() != null) {
			// Types 19, 20, 190 and 200 show the limit column, and the side code picks its header:
			// 49 or 71 gives the upper-limit header, 50 or 70 the lower-limit header, and any
			// other code the combined one.
			switch (baseOrd.getType().getRaw()) {
			case "19":
			case "20":
			case "190":
			case "200":
				colPriceLmt.setVisible(true);
				if ("49".equals(baseOrd.getSide().getRaw()) || "71".equals(baseOrd.getSide().getRaw())) {
					colPriceLmt.setText("上限价");
				} else if ("50".equals(baseOrd.getSide().getRaw()) || "70".equals(baseOrd.getSide().getRaw())) {
					colPriceLmt.setText("下限价");
				} else {
					colPriceLmt.setText("上/下限价");
				}
				break;
			default:
				// The column is hidden here; a later order of a listed type shows it again.
				colPriceLmt.setVisible(false);
			}
		} else {
			// With no base order or no type, the column keeps its previous state and only an empty
			// message is logged.
			logger.error("");
		}
	}

	@PreDestroy
	public void close() {
		unfinishedOnly.selectedProperty().removeListener(instModel);
	}

	protected void creatTable() {
		TableUtils.isAuto(colIndex);
		colsecId.setCellValueFactory(data -> data.getValue().secIdProperty());
		colSecName.setCellValueFactory(data -> data.getValue().secNameProperty());

		colSide.setCellValueFactory(data -> data.getValue().sideProperty());
		colSide.setCellFactory(column -> {
			return new SideCell();
		});

		colOrderVol.setCellValueFactory(data -> data.getValue().orderVolProperty());
		colOrderVol.setCellFactory(column -> {
			return new NumberTableCell();
		});

		colDeal.setCellValueFactory(data -> data.getValue().dealProperty());
		colDeal.setCellFactory(column -> {
			return new NumberTableCell();
		});

		colPriceLmt.setCellValueFactory(data -> data.getValue().priceLmtProperty());
		colPriceLmt.setCellFactory(column -> {
			return new PriceCell();
		});

		colStatus.setCellValueFactory(data -> data.getValue().statusProperty());

		colExeDeal.setCellValueFactory(data -> data.getValue().exeDealProperty());

		colAvgPrice.setCellValueFactory(data -> data.getValue().avgPriceProperty());

		colPortfolioName.setCellValueFactory(data -> data.getValue().portfolioNameProperty());

		colRemark.setCellValueFactory(data -> data.getValue().remarkProperty());
		
		colInvestorId.setCellValueFactory(data -> {
			// Investor ids starting with "SF" are replaced by the invest id of the fund account
			// looked up with "CCS"; any other id shows the row's own property.
			if (data.getValue().getInvestorId().startsWith("SF")) {
				String name = portfMng.getFundAccount(data.getValue().getInvestorId(), "CCS").getInvestId();
				return new SimpleStringProperty(name);
			}
			return data.getValue().investorIdProperty();
		});

		tableAlgoDetail.setItems(mxList.getList());
		tableAlgoDetail.setPlaceholder(new Label());
	}

	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableAlgoDetail);
	}

	@FXML
	public void refresh() {
		// This runs on the calling thread before the background query starts, so the column header
		// already matches the order when the rows arrive.
		checkAlgoPriceLmt();//检查算法类型、来区分上下限价
		exe.execute(() -> {
			try {
				String acct = getBaseOrder().getSubAcct();
				String start = getBaseOrder().getOrderDate();
				// Start and end are both the order date, so the query covers that single day.
				String end = getBaseOrder().getOrderDate();
				String baseId = getBaseOrder().getBaseId();
				List<AlgoStrategyDetails> listTemp = model.queryAlgoDetail(acct, start, end, baseId);
				list.clear();
				list.addAll(listTemp);
				// The listener is called directly instead of through a property; it moves the
				// table update to the FX thread itself.
				instModel.invalidated(null);
			} catch (MException e) {
				logger.error(e, e);
				// The alert is shown via runLater because this catch block runs on the executor
				// thread.
				Platform.runLater(() -> {
					this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
				});
			}
		});
	}

	@FXML
	public void export() {
		try {
			ExcelUtils.writeExcel(tableAlgoDetail, "执行进度");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			// Here the alert is raised directly, because export runs as an FXML action on the FX
			// thread.
			this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	protected InvalidationListener instModel = (ob) -> {
		List<AlgoStrategyDetails> newList = new ArrayList<>();
		synchronized (list) {
			newList.addAll(list);
		}
		Platform.runLater(() -> {
			mxList.update(newList, pd);
			// After the items are replaced, sort reapplies any column sort the user chose, and
			// refresh rebuilds the visible cells so that price cells recompute their scale.
			tableAlgoDetail.sort();
			tableAlgoDetail.refresh();
			tableAlgoDetail.layout();
		});
	};

	public AlgoBaseOrder getBaseOrder() {
		return baseOrder;
	}

	public void setBaseOrder(AlgoBaseOrder algoBaseOrder) {
		this.baseOrder = algoBaseOrder;
	}

	private class PriceCell extends DoubleTableCell<AlgoStrategyDetails> {
		/**
		 * The default is three decimals. Because this is a field, a cell keeps the last scale it
		 * found, so a later row whose reference lookup returns null reuses that scale.
		 */
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (this.getTableRow() == null || this.getTableRow().getItem() == null) {
					return;
				}
				AlgoStrategyDetails detail = AlgoStrategyDetails.class
						.cast(this.getTableRow().getItem());
				// The decimal count comes from the security's reference data, looked up by type,
				// market and id.
				RefItem refItem = refMng.getItem(detail.getSecType(), detail.getMarket(), detail.getSecId());
				if (refItem != null) {
					scale = refItem.getScale();
				}
				this.setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	private class SideCell extends TableCell<AlgoStrategyDetails, String> {

		private Label label = new Label();

		private SideCell() {
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(String value, boolean empty) {
			if (empty) {
				setGraphic(null);
				return;
			}
			label.setText(value);
			// Only the exact text "买入" gets the rise style; every other side gets the fall style.
			switch (value) {
			case "买入":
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
