/*
 * Lists securities of type OIS whose subtype is 新股申购 in a searchable table. refresh rebuilds
 * listInfo from the reference data manager. Both listeners filter listInfo into mxList, the
 * table's backing list, by code or name. A reload follows every reference data change. A double
 * click publishes the selected row as DOUBLE_CLICKED_SUB, and the one-key button publishes
 * ONE_KEY_SUB after a rights check keyed by the part's grandparent id.
 */
package cms.tmx.stock.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.ConvertibleBond;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.rights.IUiRightService;

import cmx.tmx.data.IRefDataMng;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 可申购新股查询
 *
 */
public class NewStockInfoPart extends MxPart {

	private final static Logger logger = LogManager.getLogger(NewStockInfoPart.class);
	private MxList<ConvertibleBond> mxList = new MxList<>();
	@FXML
	private TableView<ConvertibleBond> tableNewStock;
	@FXML
	private Button btnOneKey;
	@FXML
	private TableColumn<ConvertibleBond, String> code, market;

	@Inject
	private IUiRightService rightsModel;

	@FXML
	protected TextField searchText;
	@Inject
	private MEventService es;
	@Inject
	private IRefDataMng refMng;
	@Inject
	private MxAlert alert;
	private List<ConvertibleBond> listInfo = new LinkedList<>();

	/**
	 * Matches when the trimmed search text occurs in the code or name; an empty search matches
	 * every row because contains("") is true.
	 */
	private Predicate<ConvertibleBond> pd = en -> {
		String text = searchText.getText().trim();
		if (en.getCode().contains(text))
			return true;
		if (en.getName().contains(text))
			return true;
		return false;
	};

	/**
	 * Called directly by refresh with a null observable; it refilters, then refreshes the cells
	 * and reapplies the current sort.
	 */
	protected InvalidationListener lstnModel = ob -> {
		mxList.filter(listInfo, pd);
		tableNewStock.refresh();
		tableNewStock.sort();
	};
	
	private InvalidationListener lstnSearch = ob -> {
		mxList.filter(listInfo, pd);
		tableNewStock.refresh();
		tableNewStock.sort();
	};

	@FXML
	public void initialize() {
		checkRights();
		refMng.changedProperty().addListener((InvalidationListener) ob -> {
			refresh();
		});
		searchText.textProperty().addListener(lstnSearch);

		createTableView();

		tableNewStock.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
			if (event.getClickCount() == 2) {
				// With nothing selected, a double click still sends the event, carrying a null
				// object.
				ConvertibleBond bond = tableNewStock.getSelectionModel().getSelectedItem();
				MEvent e = new MEvent();
				e.setObj(bond);
				es.sendEvent(MxDict.DOUBLE_CLICKED_SUB, e);
			}
		});

		refresh();

		FxUtils.makePC(btnOneKey, "strong", true);
	}

	private void checkRights() {
		// The rights key comes from the grandparent container's id. For example,
		// CMS-TMX-PORTFOLIO-BOND-PART-NEWSTOCK-INFO selects the portfolio key, and any other id
		// keeps the default key.
		String parentId = this.p.getParent().getParent().getId().toUpperCase();
		String cancel = "cms.tmx.bond.part.newstock.info_onekey";
		switch (parentId) {
		case "CMS-TMX-BOND-PART-NEWSTOCK-INFO":
			cancel = "cms.tmx.bond.part.newstock.info_onekey";
			break;
		case "CMS-TMX-PORTFOLIO-BOND-PART-NEWSTOCK-INFO":
			cancel = "cms.tmx.portfolio.bond.part.newstock.info_onekey";
			break;
		default:
			break;
		}
		if (btnOneKey != null)
			this.rightsModel.registerCheck(btnOneKey, new String[] { cancel });
	}
	
	@FXML
	public void refresh() {
		listInfo.clear();
		for (RefItem item : refMng.getItems(new String[] { "OIS" })) {
			// Every OIS item is cast to ConvertibleBond before its subtype is checked.
			ConvertibleBond bond = (ConvertibleBond) item;
			if (bond.getSubType().equals("新股申购")) {
				listInfo.add((ConvertibleBond) item);
			}
		}
		// Notifies lstnModel directly so the filtered list and sort follow the rebuilt listInfo.
		lstnModel.invalidated(null);
	}

	@FXML
	public void oneKey() {
		MEvent ev = new MEvent();
		es.sendEvent(MxDict.ONE_KEY_SUB, ev);
	}

	private void createTableView() {
		TableUtils.initValueFactory(tableNewStock);
		// Shows exchange names for XSHG and XSHE and a blank cell for any other market code.
		market.setCellValueFactory(data -> {
			String market = data.getValue().getMarket();
			SimpleStringProperty ssp = new SimpleStringProperty("");
			if (market.equals("XSHG")) {
				ssp.set("上交所");
			} else if (market.equals("XSHE")) {
				ssp.set("深交所");
			}
			return ssp;
		});

		tableNewStock.setPlaceholder(new Label());
		tableNewStock.setItems(mxList.getList());
	}

	@Override
	protected void afterTableRestore() {
		super.afterTableRestore();
		// After the saved column state is restored, sorting is forced ascending by code.
		code.setSortType(TableColumn.SortType.ASCENDING);
		tableNewStock.getSortOrder().add(code);
		tableNewStock.sort();
	}

	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableNewStock);
	}

	@FXML
	public void exportExcel() {
		try {
			ExcelUtils.writeExcel(tableNewStock, "可申购新股查询");
		} catch (Exception e) {
			// Failures are logged and shown in an error alert instead of being thrown.
			logger.error("导出EXCEL异常");
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}
}
