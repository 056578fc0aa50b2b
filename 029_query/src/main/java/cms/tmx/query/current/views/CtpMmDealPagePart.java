/*
 * Adds three summary views to a deal query page, each chosen by a radio button in the inherited
 * toggle group. The first is a per-code table of buy, sell, active and passive quantities, with
 * total rows for codes starting "TS", "TF" and all others. The other two are contract-level and
 * strategy-level aggregates with average prices. On each refreshList call, the model's deal list
 * is copied under its lock, and only the extra view whose radio is selected is rebuilt. The
 * contract and strategy aggregates live in listAll, and the search text filters them into the
 * displayed list. initialize wires the cells, applies the rights checks that decide which radios
 * appear, and posts the security code and side when a row of either deal table is clicked.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CtpDeal;
import cms.tmx.entity.trade.FutureDealSum;
import cms.tmx.entity.trade.ObCtpDeal;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.history.views.TypeCell;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Toggle;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

/**
 * ctp成交查询
 *
 */
public class CtpMmDealPagePart extends CtpDealPagePart  {
	
	/**
	 * Container that checkRights refills with only the radios still visible after rights
	 * registration.
	 */
	@FXML private HBox hboxRadios;
	
	@FXML private TableColumn<ObCtpDeal,String> parentId;
	@FXML private TableColumn<ObCtpDeal,String> source;
	@FXML private TableColumn<ObCtpDeal,String> type;
	
	@FXML protected TableView<ObCtpDeal> tableCtpDeal;
	@FXML protected TableView<CtpDeal> tableCtpDealSum;
	
	@FXML protected TableView<SumDeep> tableSumDeep;
	@FXML private TableColumn<SumDeep,String> codeType;
	@FXML private TableColumn<SumDeep,Number> countBuy;
	@FXML private TableColumn<SumDeep,Number> countSell;
	@FXML private TableColumn<SumDeep,Number> countSub;
	@FXML private TableColumn<SumDeep,Number> countActive;
	@FXML private TableColumn<SumDeep,Number> countPassive;
	@FXML private TableColumn<SumDeep,Number> countDiff;
	@FXML private RadioButton sumDeepRadio;
	/**
	 * Rows of the type summary table: four total rows, then one row per security code sorted by
	 * code.
	 */
	private ObservableList<SumDeep> listSumDeep = FxUtils.newList(); 
	
	@FXML private RadioButton radioContract;
	@FXML private RadioButton radioStrategy;
	@FXML private TableView<FutureDealSum> tableSum;
	@FXML private TableColumn<FutureDealSum,String> code;
	@FXML private TableColumn<FutureDealSum,String> name;
	@FXML private TableColumn<FutureDealSum,MxNode> side1;
	@FXML private TableColumn<FutureDealSum,MxNode> ocFlag;
	@FXML private TableColumn<FutureDealSum,MxNode> shFlag;
	@FXML private TableColumn<FutureDealSum,String> type1;
	@FXML private TableColumn<FutureDealSum,Number> count;
	@FXML private TableColumn<FutureDealSum,Number> price;
	@FXML private TableColumn<FutureDealSum,String> account;
	@FXML private TableColumn<FutureDealSum,String> source1;
	/**
	 * Displayed subset of listAll that passes pdSum, sorted by code.
	 */
	private ObservableList<FutureDealSum> list = FxUtils.newList(); 
	/**
	 * Every contract or strategy aggregate from the last resetTableSum, before search filtering.
	 */
	private List<FutureDealSum> listAll = new ArrayList<>();
	private Predicate<FutureDealSum> pdSum =  new Predicate<FutureDealSum>() {
		@Override
		public boolean test(FutureDealSum t) {
			// Case-insensitive, trimmed substring match on the code, so " t24" keeps a row coded
			// "T2412", and empty search text keeps every row because contains("") is true.
			if(t.getCode().trim().toUpperCase().contains(searchText.getText().trim().toUpperCase())) {
				return true;
			}
			return false;
		}
	};  
	
	@Inject private IUiRightService rightsModel;   //权限校验的时用
	
	/**
	 * Shows a signed difference in a label, styled as a rise when positive and a fall when
	 * negative; zero gets neither style call. It is used by the sub and diff columns.
	 */
	class DiffTypeCell extends TableCell<SumDeep,Number> {
		private Label label = new Label();
		private DiffTypeCell() {
			label.getStyleClass().add("priceTag");
		}
		@Override
		public void updateItem(Number value , boolean empty) {
			if(empty) {
				setGraphic(null);
				return;
			}
			// A cell not yet attached to a row with an item keeps whatever graphic it had.
			if(this.getTableRow()==null || this.getTableRow().getItem()==null) return;	
			label.setText(value.toString());
			if(value.intValue()>0) {
				CssUtils.makeRise(label);
			}else if(value.intValue()<0){
				CssUtils.makeFall(label);	
			}
			setGraphic(label);		
		}
	}
	
	class PriceCell extends TableCell<FutureDealSum,Number> {
		/**
		 * Decimal places start at 3 and are replaced by the reference item's scale whenever refMng
		 * returns one for the row's market and code.
		 */
		int scale=3;
		@Override
		protected void updateItem(Number item, boolean empty) {
			if(empty) {
				this.setText(null);
				return;
			}
			if(this.getTableRow()==null || this.getTableRow().getItem()==null) return;
			FutureDealSum sum = this.getTableRow().getItem();
			RefItem refItem = refMng.getItem(sum.getMarket(),sum.getCode());
			if(refItem!=null) {
				scale = refItem.getScale();
			}
			this.setText(StringUtils.toStr(item.doubleValue(),scale));		
		}		
	}
	
	@Override
	public  boolean premise( CtpDeal order ){
		// Returns false for any deal.
		return false;
	}

	/**
	 * Per-code rows rebuilt by createSumDeepList and cleared first, so codes that are no longer in
	 * the model drop out.
	 */
	private Map<String,SumDeep> map = new HashMap<>();

	@Override
	protected String getKey( CtpDeal deal ){
		// Concatenates external account, security id, raw side and raw sh flag, with no separator
		// between the parts.
		return new StringBuilder(String.valueOf(deal.getExtAccntId())).append(deal.getSecId()).append(deal.getSide().getRaw()).append(deal.getShFlag().getRaw()).toString();
	}
	
	@Override
	protected void setRadio() {
		// The extra radios join the inherited group, so only one view can be selected at a time.
		this.sumDeepRadio.setToggleGroup(group);
		this.radioContract.setToggleGroup(group);
		this.radioStrategy.setToggleGroup(group);
		super.setRadio();
		// The type table follows its own radio, while tableSum serves both the contract and the
		// strategy views and so is shown when either is selected.
		this.tableSumDeep.visibleProperty().bind(sumDeepRadio.selectedProperty());
		this.tableSum.visibleProperty().bind(Bindings.createBooleanBinding(()->{
			if(this.radioContract.isSelected() || this.radioStrategy.isSelected()) {
				return true;
			}else {
				return false;
			}
		},radioContract.selectedProperty(),radioStrategy.selectedProperty()));
	}
	
	@Override
	protected void refreshList() {
		// Inherited views refresh first, then only the extra table currently shown is rebuilt.
		super.refreshList();
		if(sumDeepRadio.isSelected()) {
			this.createSumDeepList();
		}
		if(this.radioStrategy.isSelected() || this.radioContract.isSelected()) {
			this.resetTableSum();
		}	
	}
	
	private void  resetTableSum() {
		//重新生成tableSum
		List<CtpDeal> dealList = new ArrayList<>();
		// The deals are copied while holding the list's lock, so the loop below iterates a private
		// snapshot.
		synchronized(model.getList()) {
			dealList.addAll(model.getList());
		}
		Map<String,FutureDealSum> map = new HashMap<>();
		Set<String> set = new HashSet<>();
		for(CtpDeal deal:dealList) {
			// Deals with a null or empty source are left out of both the contract and the strategy
			// aggregates.
			if(deal==null || deal.getSource()==null || deal.getSource().isEmpty()) {
				continue;
			}		
			String key;
			// The contract key is sec id, type, raw side, raw oc flag and investor id. The
			// strategy key also appends the source, so one contract traded from two sources yields
			// two rows.
			if(radioContract.isSelected()) {
				key = new StringBuilder(String.valueOf(deal.getSecId())).append(deal.getType())
						.append(deal.getSide().getRaw()).append(deal.getOcFlag().getRaw()).append(deal.getInvestorId()).toString();
			}else {
				key = new StringBuilder(String.valueOf(deal.getSecId())).append(deal.getType())
						.append(deal.getSide().getRaw()).append(deal.getOcFlag().getRaw()).append(deal.getInvestorId()).append(deal.getSource()).toString();
			}		
			// The first deal for a key seeds the sum through update(deal). Later deals add lastQty
			// to count and lastPx*lastQty to amount, and set always holds the same keys as map.
			if(set.contains(key)) {
				FutureDealSum sum = map.get(key);
				sum.setCount(sum.getCount()+deal.getLastQty());
				sum.setAmount(sum.getAmount()+(deal.getLastPx()*deal.getLastQty()));
			}else {
				FutureDealSum sum = new FutureDealSum();
				sum.update(deal);				
				map.put(key, sum);
				set.add(key);				
			}
		}
		for(FutureDealSum sum:map.values()) {
			// The average price is amount over count; for example, an amount of 503 over a count
			// of 5 gives 100.6.
			sum.setPrice(sum.getAmount()/sum.getCount());
		}	
		// listAll is replaced wholesale, and the search filter is then reapplied.
		listAll.clear();
		listAll.addAll(map.values());	
		this.filterSumTable();
	}
	
	@Override
	protected void filterSumTable() {
		// Does nothing while the type view or an inherited view is selected.
		if(radioContract.isSelected() || radioStrategy.isSelected()) { 
			// Rows are replaced by those passing pdSum and ordered by code; tableSum.sort then
			// applies the table's own sort order, if the user set one.
			list.setAll(listAll.stream().filter(pdSum).collect(Collectors.toList())); 
			tableSum.refresh();
			list.sort((o1,o2) ->{return o1.getCode().compareTo(o2.getCode());});
			tableSum.sort();
		}
	}
	
	@Override
	@FXML 
	public void initialize() {
		// Inherited setup runs before the extra tables and rights checks are wired.
		super.initialize();
		this.createTableSum();
		
		//权限校验
		this.checkRights();
		
		// Every change of the selected toggle, including a change to none, calls
		// lstnModel.invalidated directly with a null observable.
		group.selectedToggleProperty().addListener((ChangeListener<Toggle>) (ob,old,now)->{
			this.lstnModel.invalidated(null);
		});
		
		this.colOCSum.setVisible(false);
		
		codeType.setCellValueFactory(data->data.getValue().codeProperty());
		
		countBuy.setCellValueFactory(data->data.getValue().buyProperty());
		
		countSell.setCellValueFactory(data->data.getValue().sellProperty());
		
		countSub.setCellValueFactory(data->data.getValue().subProperty());
		// The sub and diff columns both use DiffTypeCell, so their sign is shown by style.
		countSub.setCellFactory(cell -> new DiffTypeCell());
	
		countActive.setCellValueFactory(data->data.getValue().activeProperty());
		
		countPassive.setCellValueFactory(data->data.getValue().passiveProperty());
		
		countDiff.setCellValueFactory(data->data.getValue().diffProperty());
		countDiff.setCellFactory(cell -> new DiffTypeCell());
		
		// An empty label placeholder shows a blank area instead of a default message when there
		// are no rows.
		tableSumDeep.setPlaceholder(new Label());
		tableSumDeep.setItems(listSumDeep);
		
		parentId.setCellValueFactory(data ->data.getValue().parentIdProperty());
		source.setCellValueFactory(data -> data.getValue().sourceProperty());
		type.setCellValueFactory(data -> data.getValue().typeProperty());
		type.setCellFactory(cell -> new TypeCell<>());

		//表格详细成交 点击，输出到做市相关页面
		tableCtpDeal.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			// A click with no selected row does nothing. Otherwise two events are posted: the
			// market-making input with the security id, and the futures trade input with the
			// security id and raw side.
			final ObCtpDeal deal  = tableCtpDeal.getSelectionModel().getSelectedItem();
			if (deal == null) return;
			MEvent e = new MEvent();
			e.put("input_ctp_market_making", deal.getSecId());
			es.postEvent(MxTopic.INPUT_CTP_MARKET_MAKING, e);
			
			MEvent eCall = new MEvent();
			eCall.put(MxDict.SEC_CODE,deal.getSecId());
			eCall.put(MxDict.SIDE_SELL,deal.getSideRaw()); 
			es.postEvent(MxDict.INPUT_FUTURES_TRADE_MARKET, eCall);
		});
		
		//表格汇总成交 点击，输出到做市相关页面
		tableCtpDealSum.addEventFilter(MouseEvent.MOUSE_CLICKED, event->{ 
			// Same as the detail table, but the raw side is read through the summary deal's side
			// object.
			final CtpDeal deal  = tableCtpDealSum.getSelectionModel().getSelectedItem();
			if (deal == null) return;
			MEvent e = new MEvent();
			e.put("input_ctp_market_making", deal.getSecId());
			es.postEvent(MxTopic.INPUT_CTP_MARKET_MAKING, e);
			
			MEvent eCall = new MEvent();
			eCall.put(MxDict.SEC_CODE,deal.getSecId());
			eCall.put(MxDict.SIDE_SELL,deal.getSide().getRaw()); 
			es.postEvent(MxDict.INPUT_FUTURES_TRADE_MARKET, eCall );
		});
	}
	
	@FXML 
	private void copySumDeep() {
		TableUtils.copyContentWithHead(tableSumDeep);
	}
	
	@FXML 
	private void exportSumDeep() {
		try {
			// A failed export is logged and shown to the user as an error alert carrying the
			// exception message.
			ExcelUtils.writeExcel(tableSumDeep,"类别汇总");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}	
	
	@FXML 
	private void copySum2() {
		TableUtils.copyContentWithHead(tableSum);
	}
	
	@FXML
	private void exportSum2() {
		// The export title defaults to the strategy summary and switches to the contract summary
		// when the contract radio is selected.
		String name = "策略汇总";
		if(radioContract.isSelected()) {
			name = "合约汇总";
		}
		try {
			ExcelUtils.writeExcel(tableSum,name);
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}
	
	private void checkRights() {
		// Each radio is registered with its own right key before the box is rebuilt below.
		this.rightsModel.registerCheck(this.sumRadio,"cms.tmx.futures.part.strategy.deal_sum");
		this.rightsModel.registerCheck(this.sumDeepRadio,"cms.tmx.futures.part.strategy.deal_typesum");
		this.rightsModel.registerCheck(this.radioContract,"cms.tmx.futures.part.strategy.deal_contractsum");
		this.rightsModel.registerCheck(this.radioStrategy,"cms.tmx.futures.part.strategy.deal_strategysum");
		
		// The box is cleared and then refilled, in fixed order (sum, type, contract, strategy),
		// with only the radios whose isVisible is true after registration.
		hboxRadios.getChildren().clear();
		if(this.sumRadio.isVisible()) {
			this.hboxRadios.getChildren().add(this.sumRadio);
		}
		if(this.sumDeepRadio.isVisible()) {
			this.hboxRadios.getChildren().add(this.sumDeepRadio);
		}
		if(this.radioContract.isVisible()) {
			this.hboxRadios.getChildren().add(this.radioContract);
		}
		if(this.radioStrategy.isVisible()) {
			this.hboxRadios.getChildren().add(this.radioStrategy);
		}
	}
	
	private void createTableSum() {
		// Each call creates a fresh property, so rows do not update themselves; changes appear
		// only through list replacement and tableSum.refresh.
		code.setCellValueFactory(data-> new SimpleStringProperty(data.getValue().getCode()));
		name.setCellValueFactory(data-> new SimpleStringProperty(data.getValue().getName()));
		side1.setCellValueFactory(data-> { 
			// Side, oc flag and sh flag are wrapped in MxNode loaded under the names "side",
			// "position_effect" and "sh_flag"; only the side column gets a custom cell.
			MxNode node = new MxNode().load("side", data.getValue().getSide());
			ObjectProperty<MxNode> obj = new SimpleObjectProperty<>(node);
			return obj;
		});
		side1.setCellFactory(cell -> new cms.tmx.query.utils.SideCell<>());
		
		ocFlag.setCellValueFactory(data-> { 
			MxNode node = new MxNode().load("position_effect", data.getValue().getOcFlag());
			ObjectProperty<MxNode> obj = new SimpleObjectProperty<>(node);
			return obj;
		});
		
		shFlag.setCellValueFactory(data-> { 
			MxNode node = new MxNode().load("sh_flag", data.getValue().getShFlag());
			ObjectProperty<MxNode> obj = new SimpleObjectProperty<>(node);
			return obj;
		});
		type1.setCellValueFactory(data-> new SimpleStringProperty(data.getValue().getType()));
		count.setCellValueFactory(data-> new SimpleLongProperty((long)data.getValue().getCount()));
		price.setCellValueFactory(data-> new SimpleDoubleProperty(data.getValue().getPrice()));
		price.setCellFactory(cell ->new PriceCell());
		account.setCellValueFactory(data-> new SimpleStringProperty(data.getValue().getAccount()));
		source1.setCellValueFactory(data-> new SimpleStringProperty(data.getValue().getSource()));
		
		tableSum.setPlaceholder(new Label());
		tableSum.setItems(list);
	}
	
	/**
	 * 创建成交类别汇总的数据
	 */
	private void createSumDeepList() {
		// The deals are copied under the model list's lock, as in resetTableSum.
		List<CtpDeal> newList= new ArrayList<>();
		synchronized(model.getList()) {
			 newList.addAll(model.getList());
		}
		
		// One SumDeep is created per distinct sec id before accumulation, so the lookup in the
		// next loop always finds a row.
		Set<String> set = new HashSet<>();
		for(CtpDeal deal:newList) {
			set.add(deal.getSecId());			
		}
		
		map.clear();
		for(String code:set) {
			this.map.put(code,new SumDeep(code));
		}
		
		// Running totals for three groups: codes starting "TS", codes starting "TF", and all other
		// codes, which become the "T" row.
		int tsBuy=0,tsSell=0,tfBuy=0,tfSell=0,tBuy=0,tSell=0;
		int tsActive=0,tsPassive=0,tfActive=0,tfPassive=0,tActive=0,tPassive=0;
		for(CtpDeal deal:newList) {
			SumDeep sumDeep = this.map.get(deal.getSecId());
			// A raw side of "49" adds to buy and any other side adds to sell. Likewise, deal type
			// "1" adds to active and any other type adds to passive.
			if(deal.getSide().getRaw().equals("49")) {
				sumDeep.setBuy((int)(sumDeep.getBuy()+ deal.getLastQty()));
			}else {
				sumDeep.setSell((int)(sumDeep.getSell() + deal.getLastQty()));
			}
			if(deal.getDealType().is("1")) {
				sumDeep.setActive((int)(sumDeep.getActive()+ deal.getLastQty()));
			}else {
				sumDeep.setPassive((int)(sumDeep.getPassive() + deal.getLastQty()));
			}
			// Sub is buy minus sell and diff is passive minus active, recomputed after every deal;
			// for example, buy 5, sell 2, active 3 and passive 4 give sub 3 and diff 1.
			sumDeep.setSub(sumDeep.getBuy() - sumDeep.getSell());
			sumDeep.setDiff(-sumDeep.getActive() + sumDeep.getPassive());
			
			// A code is matched against "TS" before "TF", and any code starting with neither falls
			// into the T group.
			if(deal.getSecId().startsWith("TS")) {
				if(deal.getSide().getRaw().equals("49")) {
					tsBuy = (int)(tsBuy + deal.getLastQty());
				}else {
					tsSell = (int)(tsSell + deal.getLastQty());
				}
				if(deal.getDealType().is("1")) {
					tsActive = (int)(tsActive + deal.getLastQty());
				}else {
					tsPassive = (int)(tsPassive + deal.getLastQty());
				}
			}else if(deal.getSecId().startsWith("TF")) {
				if(deal.getSide().getRaw().equals("49")) {
					tfBuy = (int)(tfBuy + deal.getLastQty());
				}else {
					tfSell = (int)(tfSell + deal.getLastQty());
				}
				if(deal.getDealType().is("1")) {
					tfActive = (int)(tfActive + deal.getLastQty());
				}else {
					tfPassive = (int)(tfPassive + deal.getLastQty());
				}
			}else {
				if(deal.getSide().getRaw().equals("49")) {
					tBuy = (int)(tBuy + deal.getLastQty());
				}else {
					tSell = (int)(tSell + deal.getLastQty());
				}
				if(deal.getDealType().is("1")) {
					tActive = (int)(tActive + deal.getLastQty());
				}else {
					tPassive = (int)(tPassive + deal.getLastQty());
				}
			}
		}
		
		synchronized(listSumDeep) {
			listSumDeep.clear();
			// The first row sums all three groups, followed by the T, TF and TS rows.
			listSumDeep.add(new SumDeep("汇总",tBuy+tsBuy+tfBuy,tSell+tsSell+tfSell,tBuy + tsBuy + tfBuy -(tSell + tsSell + tfSell),
					tActive + tsActive + tfActive,tPassive + tsPassive + tfPassive,-(tActive + tsActive + tfActive)+(tPassive + tsPassive + tfPassive)));
			
			listSumDeep.add(new SumDeep("T",tBuy,tSell,tBuy - tSell,tActive,tPassive,-tActive + tPassive));
			listSumDeep.add(new SumDeep("TF",tfBuy,tfSell,tfBuy - tfSell,tfActive,tfPassive,-tfActive + tfPassive));
			listSumDeep.add(new SumDeep("TS",tsBuy,tsSell,tsBuy - tsSell,tsActive,tsPassive,-tsActive + tsPassive));
			
			List<SumDeep> sortedSums = new ArrayList<>();
			sortedSums.addAll(this.map.values());
			// Per-code rows follow the totals in ascending String order of code.
			sortedSums.sort((o1,o2) -> {return o1.getCode().compareTo(o2.getCode());});
			for(SumDeep sumDeep:sortedSums) {
				listSumDeep.add(sumDeep);
			}
		}	
	}
	
}
