/*
 * Shows CCS trade deals in two tables: a detail list and a summary that merges deals with the same
 * account, security and side. When the model signals a change, lstnModel copies the model's list
 * and rebuilds the summary with createCountList. On the FX thread it then refills both MxLists
 * through the pd filter and sorts them newest first. Typing in the search box reapplies the same
 * filter to both lists. Two radio buttons choose which table is visible, and clicking a row can
 * post the deal's security and market to a bond trade input.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.DealFactory;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.query.current.models.CcsDealModel;
import cms.tmx.query.current.models.DealQueryModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.net.URL;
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
import javafx.scene.control.TableCell;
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

@SuppressWarnings("restriction")
public class CcsDealPart extends MxPart {

	// 成交明细
	@FXML protected TableView<CcsDeal> tableDeal;
	@FXML private TableColumn<CcsDeal, String> colSecId;
	@FXML private TableColumn<CcsDeal, String> colSecName;
	@FXML private TableColumn<CcsDeal, MxNode> colDir;
	@FXML private TableColumn<CcsDeal, Number> colVol;
	@FXML private TableColumn<CcsDeal, String> colUnit;
	@FXML private TableColumn<CcsDeal, Number> colPrice;
	@FXML private TableColumn<CcsDeal, String> colTime;
	@FXML private TableColumn<CcsDeal, MxNode> colMkt;
	@FXML private TableColumn<CcsDeal, String> colENo;
	@FXML private TableColumn<CcsDeal, String> colDealNo;
	@FXML private TableColumn<CcsDeal, String> colAcc;
	@FXML private TableColumn<CcsDeal, String> colSecAcc;
	@FXML private TableColumn<CcsDeal, Number> colAmt;
	@FXML protected TableColumn<CcsDeal, String> colReference;
	// 成交汇总
	@FXML protected TableView<CcsDeal> tableDealCount;
	@FXML private TableColumn<CcsDeal, String> colCountSecId;
	@FXML private TableColumn<CcsDeal, String> colCountSecName;
	@FXML private TableColumn<CcsDeal, MxNode> colCountDir;
	@FXML private TableColumn<CcsDeal, Number> colCountVol;
	@FXML private TableColumn<CcsDeal, String> colCountUnit;
	@FXML private TableColumn<CcsDeal, Number> colCountPrice;
	@FXML private TableColumn<CcsDeal, MxNode> colCountMkt;
	@FXML private TableColumn<CcsDeal, Number> colCountAmount;
	@FXML private TableColumn<CcsDeal, Number> colCount;
	@FXML private TableColumn<CcsDeal, String> colCountAcc;

	// 快速查询
	@FXML protected TextField searchText;
	@FXML protected RadioButton detailRadio;
	@FXML protected RadioButton countRadio;
	
	// 模型数据
	@Inject protected CcsDealModel model;
	/**
	 * Holds the two radio buttons so that only one is selected at a time; that selection drives
	 * which table is visible.
	 */
	protected ToggleGroup group = new ToggleGroup();
	// 公共数据引用
	@Inject private IRefDataMng refMng;
	@Inject private DealFactory fDeal;
	protected MxList<CcsDeal> mxList = new MxList<>(); 								// 成交明细
	protected MxList<CcsDeal> mxCountList = new MxList<>(); 						// 成交汇总
	/**
	 * The last summary built by lstnModel; lstnSearch refilters it without rebuilding it, so it
	 * must stay in step with the model's list.
	 */
	protected List<CcsDeal> countList = new LinkedList<>(); 						// 成交明细转成交汇总数据
	private static final Logger logger = LogManager.getLogger(CcsDealPart.class);
	@Inject private MxAlert alert;
	
	@FXML
	public void initialize() {
		// Listeners are attached before refresh runs the query, so a change raised by that query
		// already reaches lstnModel and fills the tables.
		listener();
		setRadio();
		createTable();
		createCountTable();
		refresh();
		onFocus();

		tableDeal.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			CcsDeal deal = tableDeal.getSelectionModel().getSelectedItem();
			if (deal == null) return;
			// The event is only posted when the id two parents above p, with hyphens turned into
			// dots, equals the given id. In that case the selected deal's security code and raw
			// market go out under INPUT_BOND_TRADE.
			if(p.getParent().getParent().getId().replaceAll("-", ".").equals("cms.tmx.bond.part.deal")){
				MEvent e = new MEvent();
				e.put(MxDict.SEC_CODE, deal.getSecId());
				e.put(MxDict.T_MARKET, deal.getInstrument().getMarket().getRaw());
				es.postEvent(MxTopic.INPUT_BOND_TRADE, e);
			}
		});
		
		// 成交汇总表格点击查询方法 
		if(tableDealCount != null){
			tableDealCount.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
				CcsDeal deal = tableDealCount.getSelectionModel().getSelectedItem();
				if (deal == null) return;
				if(p.getParent().getParent().getId().replaceAll("-", ".").equals("cms.tmx.bond.part.deal")){
					MEvent e = new MEvent();
					e.put(MxDict.SEC_CODE, deal.getSecId());
					e.put(MxDict.T_MARKET, deal.getInstrument().getMarket().getRaw());
					es.postEvent(MxTopic.INPUT_BOND_TRADE, e);
				}
			});
		}
	}

	@PreDestroy
	protected void close() { 
		// Removes the same listener instances that listener() added; both are fields, so the
		// references match.
		getModel().changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
	}

	protected void setRadio() {
		detailRadio.setToggleGroup(group);
		countRadio.setToggleGroup(group);
		// Detail starts selected, and each table's visibility is bound to its radio, so exactly
		// one table shows at a time.
		detailRadio.setSelected(true);
		tableDeal.visibleProperty().bind(detailRadio.selectedProperty());

		if (tableDealCount != null) {
			tableDealCount.visibleProperty().bind(countRadio.selectedProperty());
		}
	}

	protected String getKey(CcsDeal deal) {
		// Concatenates account, security id and side code with no separator; for example account
		// 1001, security 019547 and side 1 give "10010195471". Deals with equal keys are merged
		// into one summary row.
		String key = new StringBuilder(String.valueOf(deal.getExtAccntId()))
				.append(deal.getInstrument().getSecId())
				.append(deal.getSide().getRaw())
				.toString();
		return key;
	}

	/**
	 * 设置监听事件 
	 */
	protected void listener() {
		getModel().changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);
	}
	
	@Focus
	public void onFocus() {
		tableDeal.refresh();
	}
	
	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableDeal);
	}
	
	@FXML
	public void exportExcel() {
		try {
			ExcelUtils.writeExcel(tableDeal, "成交明细");
		} catch(Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	@FXML
	public void refresh() {
		getModel().query();
	}

	@FXML
	public void copyCount() {
		TableUtils.copyContentWithHead(tableDealCount);
	}

	@FXML
	public void exportExcelCount() {
		try {
			ExcelUtils.writeExcel(tableDealCount, "成交汇总");
		} catch(Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * 筛选成交数据(根据条件)
	 */
	protected Predicate<CcsDeal> pd = deal -> {
		// The text is trimmed, and an empty string is contained in every string. So with an empty
		// search box every deal that passes premise matches on its security id.
		String text = searchText.getText().trim();
		// 前置判断
		if (!premise(deal)) return false;
		// 通用属性判断
		if (deal.getInstrument().getSecId().contains(text)) return true;
		if (deal.getInstrument().getSymbol().contains(text)) return true;
		// Summary rows have their order id cleared to "", so for them only the security id, the
		// symbol or extend can match a non-empty search.
		if (deal.getOrderId().contains(text)) return true;
		// 拓展属性判断
		if (extend(deal)) return true; 
		return false;
	};
	
	/**
	 * Hook for subclasses: a deal rejected here never shows, whatever the search text; by default
	 * nothing is rejected.
	 */
	public boolean premise(CcsDeal deal) {
		return true;
	}
	
	/**
	 * Hook for subclasses to match on more fields once the common ones fail; by default it adds no
	 * matches.
	 */
	public boolean extend(CcsDeal deal) {
		return false;
	}
	
	/**
	 * 模型数据发生变化时的监听
	 */
	protected InvalidationListener lstnModel = ob -> {
		// The model's list is copied while its lock is held, so the summary can then be built from
		// a stable snapshot without keeping the model locked.
		List<CcsDeal> newList = Collections.synchronizedList(new ArrayList<>());
		synchronized (getModel().getList()) {
			newList.addAll(getModel().getList());
		}
		// 更新成交汇总数据
		countList = createCountList(newList);
		// 根据数据更新table的展示状态
		Platform.runLater(() -> {
				mxList.update(newList, pd);
				// Exec times are compared as strings, newest first; this only orders correctly if
				// every time string has the same sortable format.
				Collections.sort(mxList.getList(), (o1, o2) -> o2.getExecTime().compareTo(o1.getExecTime()));
				// Reapplies the table's own sort order, which createTable sets to the time column
				// descending; refresh redraws cells whose values are wrapped in new properties on
				// each render.
				tableDeal.sort();
				tableDeal.refresh();

				mxCountList.update(countList, pd);
				Collections.sort(mxCountList.getList(), (o1, o2) -> o2.getExecTime().compareTo(o1.getExecTime()));
				tableDealCount.sort();
				tableDealCount.refresh();
		});
	};

	/**
	 * 搜索文本发生变化时的监听
	 */
	protected InvalidationListener lstnSearch = ob -> {
		 // 添加安全锁
		synchronized (getModel().getList()) {
				// Filters the model's live list rather than a copy, so it locks the same object
				// that lstnModel locks while copying.
				mxList.filter(getModel().getList(), pd);
				mxCountList.filter(countList, pd);
	 	}
	};
	
	/**
	 * 创建成交汇总列表
	 */
	protected List<CcsDeal> createCountList(List<CcsDeal> newList) {
		Map<String, CcsDeal> map = new HashMap<>();
		List<CcsDeal> list = new LinkedList<>();
		// The map only finds the summary row for a key; rows are added to the list in the order
		// each key first appears.
		for (int i=0; i<newList.size(); i++) {
			CcsDeal deal = newList.get(i);
			String key = getKey(deal);
			if (map.get(key) == null) {
				// 不存在目标合同则创建
				CcsDeal newDeal = CcsDeal.class.cast(fDeal.create("CCS"));
				newDeal.update(deal);
				newDeal.setOrderId("");
				newDeal.setLastAmountSum(newDeal.getLastPx() * newDeal.getLastQty());
				list.add(newDeal);
				map.put(key, newDeal);
			} else {
				CcsDeal oldDeal = map.get(key); 
				double qty=deal.getLastQty(), price = deal.getLastPx(); 
				double amount = deal.getLastAmount();
				double oldQty=oldDeal.getLastQty();
				double oldAmount = oldDeal.getLastAmount();
				oldDeal.setLastQty(oldQty + qty);
				oldDeal.setLastAmount(oldAmount + amount); 
				oldDeal.setDealCount(oldDeal.getDealCount() + 1);
				// Quantity, amount and count accumulate, and lastAmountSum adds this deal's price
				// times quantity as the weight for the average price.
				oldDeal.setLastAmountSum(oldDeal.getLastAmountSum() + (price * qty));
			}
		}
		for (CcsDeal deal : list) {
			if(deal.getLastQty() != 0){
				// The average price is the weighted sum over the total quantity, rounded to four
				// decimals. For example, 100 at 10.5 and 200 at 10.2 give 3090 / 300 = 10.3. A
				// total quantity of zero gives a price of 0 and avoids dividing by zero.
				deal.setLastPx(Math.round(deal.getLastAmountSum() / deal.getLastQty() * 10000) / 10000.0);
			} else {
				deal.setLastPx(0);
			}
		}
		return list;
	}

	/**
	 * 构造 成交明细表
	 */
	protected void createTable() {
		// Security id and name are bound to the instrument's own properties, so they follow later
		// changes. The other columns wrap a snapshot value that is only re-read when cells are
		// refreshed.
		colSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		colSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		colDir.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getSide()));
		colDir.setCellFactory(column -> new SideCell());
		colVol.setCellFactory(column -> new NumberTableCell<CcsDeal>());
		colVol.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getLastQty()));
		colUnit.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUnit()));
		colPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getLastPx()));
		colPrice.setCellFactory(column -> new PriceCell());
		colTime.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getExecTime()));
		colMkt.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getMarket()));
		colENo.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrderId()));
		colDealNo.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getExecId()));
		colAcc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorId()));
		colSecAcc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInverstorSecId()));
		colAmt.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getLastAmount()));
		colAmt.setCellFactory(column -> new PriceCell());
		colReference.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getReference()));
		tableDeal.setPlaceholder(new Label());
		tableDeal.setItems(mxList.getList());
		// Newest deals come first by default; lstnModel calls tableDeal.sort() to reapply this
		// order after each update.
		colTime.setSortType(TableColumn.SortType.DESCENDING);
		tableDeal.getSortOrder().add(colTime); 
		TableUtils.orgnizeClmWidth(tableDeal);
	}
	
	/**
	 * 构造 成交汇总表
	 */
	protected void createCountTable() {
		// Summary rows read the security id and name from the deal itself rather than from
		// instrument properties.
		colCountSecId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getSecId()));
		colCountSecName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getSecName()));
		colCountDir.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getSide()));
		colCountDir.setCellFactory(column -> new SideCell());
		colCountVol.setCellFactory(column -> new NumberTableCell<CcsDeal>());
		colCountVol.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getLastQty()));
		colCountUnit.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUnit()));
		colCountPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getLastPx()));
		// The average price column always shows four decimals, which matches the rounding done in
		// createCountList.
		colCountPrice.setCellFactory(column -> new AvgPriceCell());
		colCountMkt.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getMarket()));
		colCountAmount.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getLastAmount()));
		colCountAmount.setCellFactory(column -> new DoubleTableCell<>());
		colCount.setCellValueFactory(data -> new SimpleLongProperty(data.getValue().getDealCount()));
		colCountAcc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorId())); 
		tableDealCount.setPlaceholder(new Label());
		tableDealCount.setItems(mxCountList.getList());
		TableUtils.orgnizeClmWidth(tableDealCount);
	}
	

	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		// When the parent class gives no location, the layout named after this class's superclass
		// is loaded, resolved relative to the LoadPartModel class. A direct subclass of
		// CcsDealPart therefore resolves CcsDealPart.fxml.
		if (url == null) url = load.getClass().getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
		return url;
	}
	
	@Inject private LoadPartModel load; 
	/**
	 * Every listener and query goes through this method, so a subclass can supply another deal
	 * model by overriding it.
	 */
	protected DealQueryModel<CcsDeal> getModel() { return model; }
	 
	private class SideCell extends TableCell<CcsDeal, MxNode> {
		
		/**
		 * One label per cell is reused for every item that the cell shows.
		 */
		private Label label = new Label();

		{
			label.getStyleClass().add("priceTag");
		}
		
		@Override
		public void updateItem(MxNode value, boolean empty) {
			if (empty) {
				setGraphic(null);
			} else {
				// The raw side code is parsed as an integer; the listed codes get the rise style
				// and every other code gets the fall style.
				int side = StringUtils.parseInt(value.getRaw());
				label.setText(value.getValue());
				switch (side) {
				case 49:
				case 71:
				case 201:
					CssUtils.makeRise(label);
					break;

				default:
					CssUtils.makeFall(label);
					break;
				}
				setGraphic(label);
			}
		}
	};
	
	/**
	 * 根据合同数据处理
	 */
	private class PriceCell extends DoubleTableCell<CcsDeal> {

		/**
		 * Default number of decimals, used when no reference item is found for the deal's
		 * security.
		 */
		int scale = 3;
		
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// Without a row item the security cannot be looked up, so the text set by the
				// parent cell is left as it is.
				if(getTableRow() == null || getTableRow().getItem() == null) { return; }
				CcsDeal deal = CcsDeal.class.cast(getTableRow().getItem());
				// Looks up the reference item by security type, raw market and security id; when
				// one exists, its scale sets the displayed decimals.
				RefItem refItem = refMng.getItem(deal.getInstrument().getSecType(), deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getSecId());
				if (refItem != null) this.scale = refItem.getScale();
				// 数据格式化
				this.setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	/**
	 * 均价数据处理
	 */
	private class AvgPriceCell extends DoubleTableCell<CcsDeal> {

		/**
		 * Fixed at four decimals to match the rounding of averaged prices in createCountList.
		 */
		int scale = 4;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if(getTableRow() == null || getTableRow().getItem() == null) { return; }
				// 数据格式化
				this.setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}
	
}
