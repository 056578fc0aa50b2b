/*
 * Loads bond reference data on a background executor, keeps the full list in memory and shows a
 * filtered view of it in a table. Typing in the search field filters the full list again by code
 * or name. When a load finishes, the filter is applied again, then the table is sorted and
 * refreshed on the FX thread. For each market there is a code column and a symbol column, and each
 * shows a value only for items from that market.
 */
package cms.tmx.bond.views;

import cms.tmx.api.data.IRefApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PCcsRefdata;
import cms.tmx.datatype.message.PRefData;
import cms.tmx.entity.data.BondRefItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;

import com.google.protobuf.Any;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 基本资料
 */
@SuppressWarnings("restriction")
public class BondDataPart extends MxPart {

	private static final Logger logger = LogManager.getLogger(BondDataPart.class);
	@FXML
	private TableView<RefItem> tableBond;
	@FXML
	TableColumn<RefItem, String> shgSecId;
	@FXML
	TableColumn<RefItem, String> sheSecId;
	@FXML
	TableColumn<RefItem, String> cfeSecId;
	@FXML
	TableColumn<RefItem, String> shgSymbol;
	@FXML
	TableColumn<RefItem, String> sheSymbol;
	@FXML
	TableColumn<RefItem, String> cfeSymbol;
	@FXML
	TableColumn<BondRefItem, String> shgStartDate;
	@FXML
	TableColumn<BondRefItem, String> sheStartDate;
	@FXML
	TableColumn<BondRefItem, String> cfeStartDate;
	@FXML
	TableColumn<BondRefItem, Number> issuePrice;
	@FXML
	TableColumn<BondRefItem, String> listDate;
	@FXML
	TableColumn<BondRefItem, String> mtrDate;
	@FXML
	TableColumn<BondRefItem, String> qType;
	@FXML
	TableColumn<BondRefItem, String> securitySubType;
	@FXML
	TableColumn<BondRefItem, String> term;
	@FXML
	TableColumn<BondRefItem, Number> coupon;
	@FXML
	TableColumn<BondRefItem, Number> refRat;
	@FXML
	TableColumn<BondRefItem, Number> refSprd;
	@FXML
	TableColumn<BondRefItem, Number> cashTimes;
	@FXML
	TableColumn<BondRefItem, String> warrantor;
	@FXML
	TableColumn<BondRefItem, String> issuer;

	@FXML
	private TextField searchText;

	/**
	 * 表格显示的过滤后列表
	 */
	private MxList<RefItem> mxList = new MxList<>();

	/**
	 * 全部债券资料
	 */
	private List<RefItem> itemList = new LinkedList<>();

	/**
	 * 证券过滤处理
	 */
	private Predicate<RefItem> pd = item -> {
		// This is a case-sensitive substring test on code or name after trimming, so an empty
		// search matches every item.
		String text = searchText.getText().trim();
		if (item.getCode().contains(text) || item.getName().contains(text)) {
			return true;
		} else {
			return false;
		}
	};

	/**
	 * 数据更新后刷新表格
	 */
	private InvalidationListener lstnModel = ob -> {
		// The load ends on the executor thread, so the table update is posted to the FX thread.
		Platform.runLater(() -> {
			mxList.update(itemList, pd);

			tableBond.sort();
			tableBond.refresh();
		});
	};

	/**
	 * 过滤
	 */
	private InvalidationListener lstnSearch = ob -> mxList.filter(itemList, pd);

	/**
	 * 后台线程
	 */
	@Inject
	private ExecutorService exe;

	@Inject
	private IRefApi refApi;

	public static final int REQ_TYPE_SECTYPE = 1;

	@FXML
	public void initialize() {
		// Unlike the load listener, a search change only filters; it neither sorts nor refreshes
		// the table.
		searchText.textProperty().addListener(lstnSearch);

		createTableView();

		load();
	}

	/**
	 * 创建table
	 */
	private void createTableView() {
		tableBond.setPlaceholder(new Label());

		// The per-market lambdas set next replace any property-based factory this call put on
		// those same columns.
		initValueFactory(tableBond);
		shgSecId.setCellValueFactory(cellData -> {
			return checkData(cellData, "XSHG", true);
		});

		sheSecId.setCellValueFactory(cellData -> {
			return checkData(cellData, "XSHE", true);
		});

		cfeSecId.setCellValueFactory(cellData -> {
			return checkData(cellData, "XCFE", true);
		});

		shgSymbol.setCellValueFactory(cellData -> {
			return checkData(cellData, "XSHG", false);
		});

		sheSymbol.setCellValueFactory(cellData -> {
			return checkData(cellData, "XSHE", false);
		});

		cfeSymbol.setCellValueFactory(cellData -> {
			return checkData(cellData, "XCFE", false);
		});

		tableBond.setItems(mxList.getList());
	}

	private SimpleStringProperty checkData(TableColumn.CellDataFeatures<RefItem, String> data, String type,
			boolean isCode) {
		// Example: an item with market XSHE gives an empty string in the XSHG and XCFE columns,
		// and in the XSHE columns its code or its name, as isCode selects.
		String code = data.getValue().getCode();
		String name = data.getValue().getName();
		String market = data.getValue().getMarket();
		SimpleStringProperty ssp = new SimpleStringProperty("");
		// The market must not be null, because equals is called on it.
		if (market.equals(type)) {
			ssp.set(isCode ? code : name);
		}

		return ssp;
	}

	/**
	 * 表绑定
	 * 
	 * @param table
	 *            TableView
	 * @param <T>
	 *            T
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static <T> void initValueFactory(TableView<T> table) {
		// Only second-level columns are bound: each child of a top-level column reads the property
		// named by the child's id, and the top-level columns themselves get no factory.
		for (TableColumn<T, ?> tc : table.getColumns()) {
			for (TableColumn<T, ?> column : tc.getColumns()) {
				column.setCellValueFactory((Callback) new PropertyValueFactory(column.getId()));
			}
		}
	}

	@FXML
	private void refresh() {
	}

	/**
	 * 加载债券基本资料
	 */
	public void load() {
		// The fetch runs on the injected executor, so the reference API call does not block the UI
		// thread.
		exe.execute(() -> {
			logger.info("--------load ref data start: bond");
			try {
				List<RefItem> listItem = new LinkedList<>();
				// Asks CCS for the BOND security type, and only entries whose payload is a bond
				// extra record become BondRefItems.
				List<PRefData.SecListItem> list = refApi.loadRefData(REQ_TYPE_SECTYPE, "CCS", "BOND", "", null);
				for (PRefData.SecListItem item : list) {
					// 只显示债券类型数据
					Any any=item.getObject();
					if (any.is(PCcsRefdata.RefDataExtraBond.class)) {
						RefItem refItem = new BondRefItem();
						refItem.update(item);
						listItem.add(refItem);
					}
				}

				// The new items are added to the full list, not swapped in for it.
				itemList.addAll(listItem);

				// The listener is called directly with a null observable to start the FX-thread
				// table update.
				lstnModel.invalidated(null);

				logger.info("--------load ref data end: bond");
			} catch (MException e) {
				logger.error("--------load ref data failed: bond", e);
			}
		});
	}
}
