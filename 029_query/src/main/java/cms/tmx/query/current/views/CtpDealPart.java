/*
 * Shows futures deals from CtpDealModel in two tables: a detail list and a summary that groups
 * deals by account, instrument, side, open/close flag and hedge flag. When the model signals a
 * change, a snapshot of its list is copied and aggregated, and then both tables are refilled on
 * the FX thread, filtered by the search text and sorted newest first. Editing the search text
 * refilters both tables from the model list and the last summary. Two radio buttons choose which
 * table is visible, and initialize must wire the columns and listeners before refresh queries the
 * model.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.DealFactory;
import cms.tmx.entity.trade.CtpDeal;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.current.models.CtpDealModel;
import cms.tmx.query.history.views.TypeCell;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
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

public class CtpDealPart extends MxPart {

	@FXML
	protected TableView<CtpDeal> tableCtpDeal;
	@FXML
	private TableColumn<CtpDeal, String> colParentId;
	@FXML
	private TableColumn<CtpDeal, String> colSource;
	@FXML
	private TableColumn<CtpDeal, String> colSecId;
	@FXML
	private TableColumn<CtpDeal, String> colSecName;
	@FXML
	private TableColumn<CtpDeal, MxNode> colMarket;
	@FXML
	private TableColumn<CtpDeal, MxNode> colDir;
	@FXML
	private TableColumn<CtpDeal, MxNode> colOC;
	@FXML
	private TableColumn<CtpDeal, MxNode> colSH;
	@FXML
	private TableColumn<CtpDeal, Number> colVol;
	@FXML
	private TableColumn<CtpDeal, Number> colPrice;
	@FXML
	private TableColumn<CtpDeal, Number> colExecFee;
	@FXML
	private TableColumn<CtpDeal, String> colTime;
	@FXML
	private TableColumn<CtpDeal, String> colENo;
	@FXML
	private TableColumn<CtpDeal, String> colAcc;
	@FXML
	private TableColumn<CtpDeal, String> colSecAcc;

	@FXML
	private TableColumn<CtpDeal, String> colDealNo;

	@FXML
	protected TableView<CtpDeal> tableCtpDealSum;
	@FXML
	private TableColumn<CtpDeal, String> colSecIdSum;
	@FXML
	private TableColumn<CtpDeal, String> colSecNameSum;
	@FXML
	private TableColumn<CtpDeal, MxNode> colMarketSum;
	@FXML
	private TableColumn<CtpDeal, MxNode> colDirSum;
	@FXML
	private TableColumn<CtpDeal, MxNode> colOCSum;
	@FXML
	private TableColumn<CtpDeal, MxNode> colSHSum;
	@FXML
	private TableColumn<CtpDeal, Number> colVolSum;
	@FXML
	private TableColumn<CtpDeal, Number> colPriceSum;
	@FXML
	private TableColumn<CtpDeal, Number> colCount;
	@FXML
	private TableColumn<CtpDeal, String> colAccSum;

	@FXML
	private TableColumn<CtpDeal, String> colType;

	@FXML
	private TextField searchText;

	@FXML
	private RadioButton detailRadio;
	@FXML
	private RadioButton sumRadio;
	/**
	 * Shared by both radio buttons, so selecting one clears the other and exactly one table stays
	 * visible.
	 */
	private ToggleGroup group = new ToggleGroup();

	@Inject
	private CtpDealModel model;

	@Inject
	private IRefDataMng refMng;

	@Inject
	private DealFactory fDeal;

	/**
	 * Its getList() is the detail table's item list, so reordering that list in place reorders the
	 * rows shown.
	 */
	private MxList<CtpDeal> mxList = new MxList<>();

	protected MxList<CtpDeal> mxSumList = new MxList<>();

	/**
	 * Holds the summary built by the last model change; lstnSearch filters this stored list rather
	 * than rebuilding it.
	 */
	protected List<CtpDeal> sumList = new LinkedList<>();

	private static final Logger logger = LogManager.getLogger(CtpDealPart.class);

	@Inject
	private MxAlert alert;

	@Focus
	public void onFocus() {
		// Only redraws the existing cells (for example price scales); no new query is made.
		tableCtpDeal.refresh();
	}

	@FXML
	public void initialize() {
		// Listeners are attached before refresh() so that any model change signalled after the
		// query reaches lstnModel.
		setRadio();
		createTable();
		createSumTable();
		listener();
		refresh();

		// In the futures deal part, a click sends the selected contract code to the trade input
		tableCtpDeal.addEventFilter(MouseEvent.MOUSE_CLICKED, (event) -> {
			CtpDeal deal = tableCtpDeal.getSelectionModel().getSelectedItem();
			if (deal == null) {
				return;
			}
			// The grandparent's id with dashes turned into dots must equal the futures deal part
			// id, so an id such as cms-tmx-future-part-deal matches; p and es are inherited from
			// MxPart.
			if (p.getParent().getParent().getId().replaceAll("-", ".").equals("cms.tmx.future.part.deal")) {
				MEvent e = new MEvent();
				e.put("code", deal.getSecId());
				es.postEvent(MxTopic.INPUT_CTP_FUTURE_TRADE, e);
			}
		});
	}

	/**
	 * Uppercases and trims the search text, then matches it against the uppercased security id and
	 * symbol and the raw order id; an empty search matches every deal because contains("") is
	 * true, so "ag" finds secId "ag2406".
	 */
	private Predicate<CtpDeal> pd = deal -> {
		String text = searchText.getText().toUpperCase().trim();
		if (!deal.getInstrument().getSecId().toUpperCase().contains(text)
				&& !deal.getInstrument().getSymbol().toUpperCase().contains(text)
				&& !deal.getOrderId().contains(text)) {
			return false;
		}
		return true;
	};

	private InvalidationListener lstnModel = observable -> {
		// The model list is copied under its own lock so aggregation works on a stable snapshot;
		// the summary is built on the notifying thread and only the list updates run later on the
		// FX thread.
		List<CtpDeal> newList = Collections.synchronizedList(new ArrayList<>());
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}
		sumList = createSumList(newList);

		Platform.runLater(() -> {
			mxList.update(newList, pd);
			// Execution times are compared as strings in descending order, so "10:00:00" sorts
			// above "09:30:01".
			Collections.sort(mxList.getList(), (o1, o2) -> {
				return o2.getExecTime().compareTo(o1.getExecTime());
			});
			// Reapplies any column sort the user picked, on top of the time order.
			tableCtpDeal.sort();
			tableCtpDeal.refresh();

			mxSumList.update(sumList, pd);
			Collections.sort(mxSumList.getList(), (o1, o2) -> {
				return o2.getExecTime().compareTo(o1.getExecTime());
			});
			tableCtpDealSum.sort();
		});
	};

	/**
	 * Runs on the text property's change, which happens on the FX thread, so the lists are touched
	 * directly without runLater.
	 */
	protected InvalidationListener lstnSearch = observable -> {
		List<CtpDeal> newList = new ArrayList<>();
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}
		mxList.filter(newList, pd);
		Collections.sort(mxList.getList(), (o1, o2) -> {
			return o2.getExecTime().compareTo(o1.getExecTime());
		});
		tableCtpDeal.sort();
		// Filters the summary from the last model change; changing the search never regroups
		// deals.
		mxSumList.filter(sumList, pd);
		Collections.sort(mxSumList.getList(), (o1, o2) -> {
			return o2.getExecTime().compareTo(o1.getExecTime());
		});
		tableCtpDealSum.sort();
	};

	private void listener() {
		model.changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);
	}

	@PreDestroy
	private void close() {
		// Detaches both listeners so the model no longer calls into a disposed part.
		model.changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
	}

	private void setRadio() {
		detailRadio.setToggleGroup(group);
		sumRadio.setToggleGroup(group);
		detailRadio.setSelected(true);

		// Visibility follows the radio selection, so only the chosen table is shown.
		tableCtpDeal.visibleProperty().bind(detailRadio.selectedProperty());
		tableCtpDealSum.visibleProperty().bind(sumRadio.selectedProperty());
	}

	/**
	 * Grouping key: the account id, security id and raw side, open/close and hedge codes joined
	 * with no separator; deals with equal keys fall into one summary row.
	 */
	protected String getKey(CtpDeal deal) {
		String key = new StringBuilder(String.valueOf(deal.getExtAccntId())).append(deal.getInstrument().getSecId())
				.append(deal.getSide().getRaw()).append(deal.getOcFlag().getRaw()).append(deal.getShFlag().getRaw())
				.toString();
		return key;
	}

	@FXML
	private void refresh() {
		model.query();
	}

	@FXML
	private void copy() {
		TableUtils.copyContentWithHead(tableCtpDeal);
	}

	@FXML
	public void exportExcel() {
		try {
			ExcelUtils.writeExcel(tableCtpDeal, "成交查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	@FXML
	private void copySum() {
		TableUtils.copyContentWithHead(tableCtpDealSum);
	}

	@FXML
	public void exportExcelSum() {
		try {
			ExcelUtils.writeExcel(tableCtpDealSum, "成交汇总");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * Builds one summary deal per key, in order of first appearance. The first deal of a key is
	 * copied into a new factory deal, so the model's deals are never changed. Later deals add
	 * their quantity, amount and price × quantity, and raise the deal count. For example, 2 lots
	 * at 100.0 plus 3 at 101.0 give quantity 5 and a price × quantity sum of 503.
	 */
	protected List<CtpDeal> createSumList(List<CtpDeal> newList) {
		Map<String, CtpDeal> map = new HashMap<>();
		List<CtpDeal> list = new LinkedList<>();
		for (int i = 0; i < newList.size(); i++) {
			CtpDeal deal = newList.get(i);
			String key = getKey(deal);
			if (map.get(key) == null) {
				// The factory object is cast to CtpDeal; a different type would throw
				// ClassCastException.
				CtpDeal newDeal = CtpDeal.class.cast(fDeal.create("FUTURES"));
				newDeal.update(deal);
				// The order id is cleared because one summary row stands for many orders.
				newDeal.setOrderId("");
				// Seeds the running price × quantity total that the second loop divides by
				// quantity.
				newDeal.setLastAmountSum(newDeal.getLastPx() * newDeal.getLastQty());
				list.add(newDeal);
				map.put(key, newDeal);
			} else {
				CtpDeal oldDeal = map.get(key);
				double qty = deal.getLastQty();
				double price = deal.getLastPx();
				double amount = deal.getLastAmount();
				double oldQty = oldDeal.getLastQty();
				double oldAmount = oldDeal.getLastAmount();
				oldDeal.setLastQty(oldQty + qty);
				oldDeal.setLastAmount(oldAmount + amount);
				oldDeal.setLastAmountSum(oldDeal.getLastAmountSum() + price * qty);
				oldDeal.setDealCount(oldDeal.getDealCount() + 1);

			}
		}
		// Average price per group, rounded to five decimals
		for (CtpDeal deal : list) {
			if (deal.getLastQty() != 0) {
				// Scales by 100000, rounds and divides back, so 503 / 5 gives 100.6 and 1 / 3
				// gives 0.33333.
				deal.setLastPx(Math.round(deal.getLastAmountSum() / deal.getLastQty() * 100000) / 100000d);
			} else {
				// A zero total quantity would give NaN or Infinity, so the price is set to 0.
				deal.setLastPx(0d);
			}

		}
		return list;
	}

	private void createTable() {
		colParentId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getParentId()));
		colSource.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getSource()));
		colSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		colSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		colMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
		colDir.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getSide()));
		colDir.setCellFactory(column -> new SideCell<>());
		colVol.setCellFactory(column -> {
			return new EditTableCell<>(0);
		});
		colVol.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getLastQty()));
		colOC.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getOcFlag()));
		colSH.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getShFlag()));

		colPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getLastPx()));
		// Prices are shown with the decimal scale of each instrument's reference data.
		colPrice.setCellFactory(column -> new PriceCell());

		colExecFee.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getExecFee()));
		colExecFee.setCellFactory(column -> new FeeCell());

		colTime.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getExecTime()));
		colENo.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrderId()));

		colDealNo.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getExecId()));

		colAcc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorId()));
		colSecAcc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInverstorSecId()));

		colType.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getType()));
		colType.setCellFactory(column -> new TypeCell<>());

		tableCtpDeal.setPlaceholder(new Label());
		// The table shares mxList's list, so the sorts done in the listeners show up directly.
		tableCtpDeal.setItems(mxList.getList());
		TableUtils.orgnizeClmWidth(tableCtpDeal);
	}

	private void createSumTable() {
		colSecIdSum.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		colSecNameSum.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		colMarketSum.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
		colDirSum.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getSide()));
		colDirSum.setCellFactory(column -> new SideCell<>());
		colVolSum.setCellFactory(column -> {
			return new EditTableCell<>(0);
		});
		colVolSum.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getLastQty()));
		colOCSum.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getOcFlag()));
		colSHSum.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getShFlag()));

		colPriceSum.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getLastPx()));
		colPriceSum.setCellFactory(column -> new PriceCell());

		colCount.setCellValueFactory(data -> new SimpleLongProperty(data.getValue().getDealCount()));
		colAccSum.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorId()));

		tableCtpDealSum.setPlaceholder(new Label());
		// Same sharing as the detail table, with mxSumList's list.
		tableCtpDealSum.setItems(mxSumList.getList());
		TableUtils.orgnizeClmWidth(tableCtpDealSum);
	}

	private class FeeCell extends DoubleTableCell<CtpDeal> {
		/**
		 * Fees always show three decimals.
		 */
		int scale = 3;

		public FeeCell() {
			super();
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// Rows with no deal behind them keep whatever the base cell rendered.
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	private class PriceCell extends DoubleTableCell<CtpDeal> {
		/**
		 * Starts at 3 and is replaced by the reference item's scale when one is found; since the
		 * field lives on with the cell, a reused cell whose instrument has no reference item keeps
		 * the scale last set.
		 */
		int scale = 3;

		public PriceCell() {
			super();
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				CtpDeal dealItem = CtpDeal.class.cast(getTableRow().getItem());
				// Reference data is looked up by the instrument's raw market code and its security
				// id.
				RefItem refItem = refMng.getItem(dealItem.getInstrument().getMarket().getRaw(),
						dealItem.getInstrument().getSecId());
				if (refItem != null) {
					scale = refItem.getScale();
				}
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

}
