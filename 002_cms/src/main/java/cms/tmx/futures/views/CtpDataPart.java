/*
 * Shows futures reference data in a filterable, sortable table, with copy and Excel export. The
 * injected reference-data manager is the single source: `initialize` fills the table once from its
 * "FUT" items, and `refresh` asks it to reload on the executor. Each reload raises
 * `changedProperty`, and so does each keystroke in the search box; both trigger `lstnModel`. That
 * listener rebuilds `obList` on the FX thread and pushes it into `mlist` through the search
 * predicate `pd`. The table is bound to `mlist`'s list, so `createTableView` must run after the
 * listeners and the broker query are set up.
 */
package cms.tmx.futures.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IBrokerService;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.inject.Inject;

public class CtpDataPart extends MxPart {

	@FXML
	private TableView<CtpRefItem> tableCtpData;

	@FXML
	private TableColumn<CtpRefItem, String> colId;

	@FXML
	private TableColumn<CtpRefItem, String> colName;

	@FXML
	private TableColumn<CtpRefItem, String> colExChange;

	@FXML
	private TableColumn<CtpRefItem, String> colBroker;

	@FXML
	private TableColumn<CtpRefItem, Number> colVolumeMultiple;

	@FXML
	private TableColumn<CtpRefItem, Number> colPriceTick;

	@FXML
	private TableColumn<CtpRefItem, String> colMinMarketOrderVolume;

	@FXML
	private TableColumn<CtpRefItem, String> colMaxMarketOrderVolume;

	@FXML
	private TableColumn<CtpRefItem, String> colOpenDate;

	@FXML
	private TableColumn<CtpRefItem, String> colExpireDate;

	@FXML
	private TableColumn<CtpRefItem, String> colStartDeliveryDate;

	@FXML
	private TableColumn<CtpRefItem, String> colEndDeliveryDate;

	@FXML
	private TableColumn<CtpRefItem, Number> colListedBasePrice;

	@FXML
	private TableColumn<CtpRefItem, Number> colPriceUpRate;

	@FXML
	private TableColumn<CtpRefItem, Number> colPriceDownRate;

	@FXML
	private TableColumn<CtpRefItem, String> colOpenRatio;

	@FXML
	private TableColumn<CtpRefItem, Number> colOpenVolume;

	@FXML
	private TableColumn<CtpRefItem, Number> colDeliveryFeeVolume;

 	@FXML
 	private TableColumn<CtpRefItem, Number> colTouBuy;
 	
 	@FXML
 	private TableColumn<CtpRefItem, Number> colTouSell;
 	
 	@FXML
 	private TableColumn<CtpRefItem, Number> colTaoBuy;
 	
 	@FXML
 	private TableColumn<CtpRefItem, Number> colTaoSell;
 	
	@FXML
	private TextField searchText;

	@Inject
	private IRefDataMng refMng;

	@Inject
	private IBrokerService brokerMng;

	@Inject
	private ExecutorService exe;

	public static final int MARKDET_ID = 5;

	/**
	 * Formats a price with the precision of its own row. It reads `getScale()` from the row's
	 * `CtpRefItem` and keeps 0 until a row supplies one.
	 */
	private class PriceCell extends cms.tmx.control.table.EditTableCell<CtpRefItem> {
		int scale = 0;
		
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// During reuse or virtual scrolling, a cell can be non-empty before it is attached
				// to a row. Returning here leaves the text that `super.updateItem` set, rather
				// than formatting with a wrong scale.
				if (getTableRow() == null || getTableRow().getItem() == null)
					return;
				CtpRefItem ref = CtpRefItem.class.cast(getTableRow().getItem());
				if (ref != null)
					scale = ref.getScale();
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}

	}

	private MxList<CtpRefItem> mlist = new MxList<>();
	private ObservableList<CtpRefItem> obList = FxUtils.newList();
	/**
	 * Request type passed to `loadRefData` in `refresh`.
	 */
	private static final int REQ_TYPE_ALL = 4;
	private static org.apache.logging.log4j.Logger logger = org.apache.logging.log4j.LogManager
			.getLogger(CtpDataPart.class);

	@Inject
	private MxAlert alert;

	// matches on contract code or broker name
	private Predicate<CtpRefItem> pd = item -> {
		String text = searchText.getText().toUpperCase().trim();
		if (item.getCode().toUpperCase().contains(text)) return true;
		if (brokerMng.getBroker(item.getBrokerId()) != null &&
				brokerMng.getBroker(item.getBrokerId()).getName().toUpperCase().contains(text)) return true;
		return false;
	};

	/**
	 * Always posts the rebuild to the FX thread. `changedProperty` may fire from the executor
	 * thread that `refresh` uses, and the table must only be changed on the FX thread.
	 */
	private InvalidationListener lstnModel = ob -> Platform.runLater(() -> {
		obList.clear();
		Iterator<RefItem> ref = refMng.getItems(new String[]{"FUT"}).iterator();
		while (ref.hasNext()) {
			CtpRefItem ctpRef = (CtpRefItem) ref.next();
			obList.add(ctpRef);
		}

		// The list is rebuilt and handed to the table on the FX thread, because the view is bound
		// to mlist.
		mlist.update(obList, pd);
	});

	@FXML
	public void initialize() {

		// Both registrations wrap the same listener weakly. The field `lstnModel` is what keeps it
		// reachable, so updates stop once this part is garbage collected and no explicit removal
		// is needed.
		refMng.changedProperty().addListener(new WeakInvalidationListener(lstnModel));
		searchText.textProperty().addListener(new WeakInvalidationListener(lstnModel));
		
		// The comparator looks only at the first character of each code, so codes with the same
		// initial keep their relative order. This sort runs on `mlist`'s list before
		// `createTableView` has filled it.
		Collections.sort(mlist.getList(), (o1, o2) -> {
			return o1.getCode().substring(0, 1).compareTo(o2.getCode().substring(0, 1));
		});

		try {
			// The broker list is queried before the columns are built, so the broker column and
			// the search predicate can resolve names. If the query fails, it is only logged; those
			// lookups then return null and the broker column falls back to the raw ID.
			brokerMng.queryBrokerList();
		} catch (MException e) {
			logger.error(e.getMessage());
		}
		createTableView();
	}

	@FXML
	public void refresh() {
		// The load runs off the FX thread so the UI stays responsive. Its result reaches the table
		// indirectly, through `changedProperty` and `lstnModel`.
		exe.execute(() -> refMng.loadRefData(REQ_TYPE_ALL, "FUTURES", "", ""));
	}

	@FXML
	public void copy() {
		TableUtils.copyContentWithTwoHead(tableCtpData, 0, 0);
	}

	@FXML
	public void exportExcel() {
		try {
			ExcelUtils.writeTwoHeadExcel(tableCtpData, "期货基本信息");
		} catch (Exception e) {
			logger.error("导出EXCEL异常",e);
			// Besides logging, the user sees the exception message in an error dialog.
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	private void createTableView() {
		// A single code tree is loaded once and shared by every exchange cell; its child nodes map
		// raw market codes to display values.
		MxNode node = MxNodeFactory.create("market_code","");
		tableCtpData.setPlaceholder(new Label());
		colId.setCellValueFactory(data -> {
			return data.getValue().codeProperty();
		});
		colName.setCellValueFactory(data -> {
			return data.getValue().nameProperty();
		});

		
		colBroker.setCellValueFactory(data -> {
			String brokerId = data.getValue().getBrokerId();
			// Shows the broker's name when the broker service knows the ID, otherwise the ID
			// itself.
			String brokerName = brokerMng.getBroker(brokerId) == null ? brokerId : brokerMng.getBroker(brokerId).getName();
			return new SimpleStringProperty(brokerName);
		});

		colExChange.setCellValueFactory(data -> {
			String market =data.getValue().getMarket();
			ObservableList<MxNode> nodeList = node.getNodes();
			SimpleStringProperty flage = new SimpleStringProperty("");
			// The loop does not stop at the first hit, so the last node whose raw code is a
			// substring of the item's market wins. If none matches, the cell shows an empty
			// string.
			for(MxNode item :nodeList){
				if(market.contains(item.getRaw())){
					flage = new SimpleStringProperty(item.getValue());
				}
			}
			return flage;
		});

		colVolumeMultiple.setCellValueFactory(data -> {
			return data.getValue().volumeMultipleProperty();
		});
		colPriceTick.setCellValueFactory(data -> {
			return data.getValue().priceTickProperty();
		});
		
		colPriceTick.setCellFactory(column -> {
			return new PriceCell();
		});
		colMinMarketOrderVolume.setCellValueFactory(data -> {
			return data.getValue().minMarketOrderVolumeProperty();
		});
		colMaxMarketOrderVolume.setCellValueFactory(data -> {
			return data.getValue().maxMarketOrderVolumeProperty();
		});
		colOpenDate.setCellValueFactory(data -> {
			return data.getValue().openDateProperty();
		});
		colExpireDate.setCellValueFactory(data -> {
			return data.getValue().expireDateProperty();
		});
		colStartDeliveryDate.setCellValueFactory(data -> {
			return data.getValue().startDeliveryDateProperty();
		});
		colEndDeliveryDate.setCellValueFactory(data -> {
			return data.getValue().endDeliveryDateProperty();
		});
		colListedBasePrice.setCellValueFactory(data -> {
			return data.getValue().listedBasePriceProperty();
		});
		
		colListedBasePrice.setCellFactory(column -> {
			return new DoubleTableCell();
		});
		
		colPriceUpRate.setCellValueFactory(data -> {
			return data.getValue().priceUpRateProperty();
		});
		
		colPriceUpRate.setCellFactory(column -> {
			return new DoubleTableCell();
		});
		colPriceDownRate.setCellValueFactory(data -> {
			return data.getValue().priceDownRateProperty();
		});
		colPriceDownRate.setCellFactory(column -> {
			return new DoubleTableCell();
		});
		colOpenRatio.setCellValueFactory(data -> {
			return data.getValue().openRatioProperty();
		});
		
		colOpenVolume.setCellValueFactory(data -> {
			return data.getValue().openVolumeProperty();
		});
		colOpenVolume.setCellFactory(column -> {
			return new DoubleTableCell();
		});
		colDeliveryFeeVolume.setCellValueFactory(data -> {
			return data.getValue().deliveryFeeVolumeProperty();
		});
		colDeliveryFeeVolume.setCellFactory(column -> {
			return new DoubleTableCell();
		});
 		// The four margin columns render through `RatioPriceCell`, with a fixed three-decimal
 		// scale instead of the per-row scale used for price tick.
 		colTouBuy.setCellValueFactory(data -> {
 			return data.getValue().longMarginRatioProperty();
 		});
 		colTouBuy.setCellFactory(column -> {
 			return new RatioPriceCell();
 		});
 		colTouSell.setCellValueFactory(data -> {
 			return data.getValue().shortMarginRatioProperty();
 		});
 		colTouSell.setCellFactory(column -> {
 			return new RatioPriceCell();
 		});
 		colTaoBuy.setCellValueFactory(data -> {
 			return data.getValue().longMarginRatioProperty();
 		});
 		colTaoBuy.setCellFactory(column -> {
 			return new RatioPriceCell();
 		});
 		colTaoSell.setCellValueFactory(data -> {
 			return data.getValue().shortMarginRatioProperty();
 		});
 		colTaoSell.setCellFactory(column -> {
 			return new RatioPriceCell();
 		});
		// Initial fill, matching the body of `lstnModel`. It uses `setAll` without the search
		// predicate, because the search box is assumed empty at this point.
		obList.clear();
		Iterator<RefItem> ref = refMng.getItems(new String[]{"FUT"}).iterator();
		while (ref.hasNext()) {
			CtpRefItem ctpRef = (CtpRefItem) ref.next();
			obList.add(ctpRef);
		}

		mlist.setAll(obList);

		tableCtpData.setItems(mlist.getList());

		colId.setSortType(TableColumn.SortType.ASCENDING);

		// Registering `colId` in the sort order makes later inserts through `mlist` stay sorted by
		// code ascending, not only this first `sort()`.
		tableCtpData.getSortOrder().add(colId);

		tableCtpData.sort();
	}
	/**
	 * Unlike `PriceCell`, the scale here never changes: every value is passed to
	 * `StringUtils.toStr` with scale 3. The row check still skips cells not yet attached to a row.
	 */
	private class RatioPriceCell extends DoubleTableCell<CtpRefItem> {
		int scale = 3;
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null)
					return;
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

}
