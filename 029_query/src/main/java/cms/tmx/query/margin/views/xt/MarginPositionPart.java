/*
 * Shows the margin position list in a table, filtered by a search box and by one of three filter
 * modes: fund account, securities account or market. Each change to the model refreshes the list,
 * and each search or filter edit re-runs predicate pd over the model's list into mxList, which
 * backs the table. The three CheckComboBox filters share one pattern: item 0 is the select-all
 * entry, per-item listeners keep it consistent with the others, and a flag per box stops the
 * listeners from reacting to their own changes. The flags stay false until initCheckComboBox
 * finishes, so setup changes trigger no filtering.
 */
package cms.tmx.query.margin.views.xt;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.http.api.strategy.dto.ObPositionMargin;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.margin.models.xt.MarginPositionModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;
import org.eclipse.e4.ui.di.Focus;

public class MarginPositionPart extends MxPart{
	@FXML private TableView<ObPositionMargin> tablePosition;
	@FXML private TableColumn<ObPositionMargin, String> colAccId;
	@FXML private TableColumn<ObPositionMargin, String> colSecAcc;
	@FXML private TableColumn<ObPositionMargin, String> colSecId;
	@FXML private TableColumn<ObPositionMargin, String> colSecName;
	@FXML private TableColumn<ObPositionMargin, MxNode> colMarket;
	@FXML private TableColumn<ObPositionMargin, Number> colBuyIn;
	@FXML private TableColumn<ObPositionMargin, Number> colSellOut;
	@FXML private TableColumn<ObPositionMargin, Number> colMarketValue;
	@FXML private TableColumn<ObPositionMargin, Number> colSecBalance;
	@FXML private TableColumn<ObPositionMargin, Number> colSecAvail;
	@FXML protected TableColumn<ObPositionMargin,String> colUnit ;
	@FXML private TextField searchText;
	@FXML protected ComboBox<MxNode> cmbFilter;
	@FXML protected CheckComboBox<String> ccmbAccnt;
	@FXML protected Label lbAccnt;
	@FXML protected CheckComboBox<MxNode> ccmbMarket;
	@FXML protected Label lbMarket;
	@FXML protected CheckComboBox<String> ccmbSecAcc;
	@FXML protected Label lbSecAcc;
	
	/**
	 * Raw value of the selected cmbFilter node; empty means premise lets every row through.
	 */
	protected String filterType = "";		
	/**
	 * While false, that box's check listeners ignore changes, both during setup and while a
	 * listener is itself changing checks.
	 */
	protected boolean accFalg = false;
	protected boolean secAccFalg = false;
	protected boolean marketFalg = false;
	/**
	 * secIds holds checked securities-account strings; accIds holds only the part of each checked
	 * account entry before "__".
	 */
	protected Set<String> secIds = new HashSet<>();
	protected Set<String> accIds = new HashSet<>();			
	@Inject
	private IFundAccountService fundService;
	@Inject
	private MarginPositionModel model;
	private static final Logger logger = LogManager.getLogger(MarginPositionPart.class);
	@Inject
	private MxAlert alert;
	private MxList<ObPositionMargin> mxList = new MxList<>();
	
	/**
	 * A row must pass premise first, then match the trimmed search text in its secId or symbol.
	 * Empty text matches every row, because contains("") is true.
	 */
	private Predicate<ObPositionMargin> pd = en -> {
		String text = searchText.getText().trim();
		if(!premise(en)) return false;
		if (en.getInstrument().getSecId().contains(text)) { return true; }
		if (en.getInstrument().getSymbol().contains(text)) { return true; }		
		// Hook for subclasses to accept extra matches; the base version adds none.
		if (extend(en)) { return true; }
		return false;
	};
	
	// filter by the selected type: "1" fund account, "2" securities account, "3" market
	public boolean premise(ObPositionMargin ob) {
		// Until cmbFilter has a value, no filter applies.
		if( "".equals(filterType) ) return true;
		switch (filterType) {
		case "1":
			// The select-all item's text is stored unsplit in accIds, so its presence passes every
			// row.
			if(accIds.contains("全部") || accIds.contains(ob.getInvestorId())){
				return true;
			} else {
				return false;
			}
		case "2":
			if(secIds.contains("全部") || secIds.contains(ob.getInverstorSecId())){
				return true;
			} else {
				return false;
			}			
		case "3":
			// Unlike the other two modes, the market mode reads the checked items live rather than
			// from a cached set.
			List<MxNode> listMarket = ccmbMarket.getCheckModel().getCheckedItems();
			for (MxNode mxNode : listMarket) {
				// A checked node with raw value "XALL" passes every row.
				if("XALL".equals(mxNode.getRaw())){
					return true;
				}
			}			
			for (MxNode mktNode : listMarket) {			
				if(mktNode.getRaw().equals(ob.getInstrument().getMarket().getRaw())){
					return true;
				}
			}			
			return false;
		default:
			break;
		}
		return true;
	}
	
	public boolean extend(ObPositionMargin obj) {
		return false;
	}
	/**
	 * Fires when the model's changed property is invalidated, for example after a query.
	 */
	private InvalidationListener lstnModel = ob -> {	refreshList();};
	private InvalidationListener listenerSearch = ob -> {
		// Holds the model list's lock while filtering, so a concurrent update cannot change the
		// list mid-iteration.
		synchronized (model.getList()) {
			mxList.filter(model.getList(), pd);
		};
	};
	
	@Focus public void onFocus() {tablePosition.refresh();}
	
	private void refreshList() {
		// Copies the model list under its lock so that mxList.update works on a snapshot.
		List<ObPositionMargin> newList = Collections.synchronizedList(new ArrayList<>());
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}
		mxList.update(newList, pd);
		// Sorting is deferred to the FX thread, where the table's sort order is reapplied to the
		// refreshed items.
		Platform.runLater(() -> tablePosition.sort());
	}
	
	@FXML public void initialize() {
		// The listeners are attached before refresh() starts the query, so the model's change
		// notification is not missed.
		listener();
		createTable();
		refresh();
		onFocus();
		// Runs last, so the filter controls exist before the flags turn on the check listeners.
		initCheckComboBox();
	}
	private void listener() {
		model.changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(listenerSearch);
	}
	
	/**
	 * Detaches the two listeners attached in listener(); the model may outlive this part.
	 */
	@PreDestroy private void close() {
		model.changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(listenerSearch);
	}
	
	@FXML public void refresh() {model.query();}
	
	@FXML public void copy() {TableUtils.copyContentWithHead(tablePosition);}
	
	@FXML public void exportExcel() {
		try {ExcelUtils.writeExcel(tablePosition, "融资融券持仓查询");}
		catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR,e.getMessage());
		}
	}
	
	private void createTable() {
		colAccId.setCellValueFactory(data -> data.getValue().investorIdProperty());
		colSecAcc.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
		colSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		colSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		colMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
		colBuyIn.setCellValueFactory(data -> data.getValue().buyInProperty());
		colBuyIn.setCellFactory(column -> new NumberTableCell());
		colSellOut.setCellValueFactory(data -> data.getValue().sellOutProperty());
		colSellOut.setCellFactory(column -> new NumberTableCell());
		colMarketValue.setCellValueFactory(data -> data.getValue().marketValueProperty());
		// Market value uses the double cell, while the other numeric columns use NumberTableCell.
		colMarketValue.setCellFactory(column -> new DoubleTableCell());
		colSecBalance.setCellValueFactory(data -> data.getValue().secBalanceProperty());
		colSecBalance.setCellFactory(column -> new NumberTableCell());
		colSecAvail.setCellValueFactory(data -> data.getValue().secAvailProperty());
		colSecAvail.setCellFactory(column -> new NumberTableCell());
		colUnit.setCellValueFactory(data -> data.getValue().unitProperty());
		// The table shows mxList's list directly, so filtering and updating mxList changes what is
		// displayed.
		tablePosition.setItems(mxList.getList());
		tablePosition.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tablePosition);
	}
	
	protected void initCheckComboBox(){		
		initFilterAcc();
		initFilterSecAcc();
		initFilterMarket();		
		MxNode filterTypeNode = MxNodeFactory.createNew("pos_filter_type");
		cmbFilter.getItems().addAll(filterTypeNode.getNodes());
		// Records the filter mode, shows only the label and combo for that mode, then re-filters.
		// A null selection clears the mode without re-filtering.
		cmbFilter.valueProperty().addListener((ChangeListener<MxNode>) (ob, oldV, newV) -> {
			if(newV == null){
				filterType = "";
				return;
			}
			filterType = newV.getRaw();
			switch (newV.getRaw()) {
			case "1":
				ccmbAccnt.setVisible(true);
				lbAccnt.setVisible(true);
				ccmbSecAcc.setVisible(false);
				lbSecAcc.setVisible(false);
				ccmbMarket.setVisible(false);
				lbMarket.setVisible(false);
				break;
			case "2":
				ccmbAccnt.setVisible(false);
				lbAccnt.setVisible(false);
				ccmbSecAcc.setVisible(true);
				lbSecAcc.setVisible(true);
				ccmbMarket.setVisible(false);
				lbMarket.setVisible(false);
				break;
			case "3":
				ccmbAccnt.setVisible(false);
				lbAccnt.setVisible(false);
				ccmbSecAcc.setVisible(false);
				lbSecAcc.setVisible(false);
				ccmbMarket.setVisible(true);
				lbMarket.setVisible(true);
				break;
			default:
				break;
			}
			listenerSearch.invalidated(null);
		});
		// Selecting the first mode fires the listener above. The explicit invalidation then
		// filters once more, so rows are filtered even if that selection caused no change.
		cmbFilter.getSelectionModel().select(0);
		listenerSearch.invalidated(null);
		// From here on, user edits to the check boxes re-filter the table.
		accFalg = true;		
		marketFalg = true;
		secAccFalg = true;
	}
	
	protected void initFilterAcc(){
		List<String> listAccnt = new LinkedList<>();
		listAccnt.add("全部");
		fundService.getMarginFundAccountList().forEach(fund ->{
			// Entries look like investId__accountName; the filter listener splits on "__" to
			// recover the id.
			listAccnt.add(new StringBuilder(String.valueOf(fund.getInvestId())).append("__").append(fund.getAccountName()).toString());
		});
		ccmbAccnt.getItems().addAll(listAccnt);
		ccmbAccnt.getCheckModel().checkAll();
		// Starts at 1 because index 0 is the select-all entry, which has its own listener below.
		for  (int i = 1; i < listAccnt.size(); i ++) {
			final int index = i;
			ccmbAccnt.getItemBooleanProperty(index).addListener((ChangeListener<Boolean>)(ob, old, now) -> {
				if(accFalg){
					accFalg = false;
					// Unchecking any account also unchecks select-all. With flag false,
					// select-all's listener does nothing, so the other accounts stay checked.
					if(!now && ccmbAccnt.getItemBooleanProperty(0).get()){
						ccmbAccnt.getItemBooleanProperty(0).set(false);
					}
					// Rechecking the last unchecked account re-checks select-all. With select-all
					// plus 3 accounts, 3 checked out of 4 items leaves a difference of 1 once the
					// three accounts are checked.
					if(now && (ccmbAccnt.getItems().size() -  ccmbAccnt.getCheckModel().getCheckedItems().size())==1){
						ccmbAccnt.getItemBooleanProperty(0).set(true);							
					}					
					listenerSearch.invalidated(null);
					accFalg = true;
				}
			});			
		}
		ccmbAccnt.getItemBooleanProperty(0).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if(now==null) {return;}
			if(accFalg){
				accFalg = false;
				// Toggling select-all checks or clears every item, including the item listeners'
				// targets. Those listeners see the flag false and skip their own handling.
				if (now) {ccmbAccnt.getCheckModel().checkAll();} else {ccmbAccnt.getCheckModel().clearChecks();}				
				listenerSearch.invalidated(null); 
				accFalg = true;
			}
		});
		// Keeps the label, its tooltip and accIds in step with the checked items. Dropping the
		// brackets from the list's toString turns "[a, b]" into "a, b", or "" when nothing is
		// checked.
		ccmbAccnt.getCheckModel().getCheckedItems().addListener((Observable ob) -> {		
			List<String> listItem = ccmbAccnt.getCheckModel().getCheckedItems();
			String accStr = "全部";
			if(!listItem.contains("全部")){
				accStr = listItem.toString().substring(1,listItem.toString().length()-1);	
			}
			lbAccnt.setText(accStr);
			lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));
			accIds.clear();
			for (String id : ccmbAccnt.getCheckModel().getCheckedItems()) {
				accIds.add(id.split("__")[0]);
			}
		});
		// Checked again after the listener above is attached, so the label and accIds can reflect
		// the full selection.
		ccmbAccnt.getCheckModel().checkAll();
	}
	
	protected void initFilterSecAcc(){
		List<String> listSecAccnt = new LinkedList<>();
		listSecAccnt.add("全部");						
		// The securities-account choices come from the model at setup time, so accounts added
		// later are not listed.
		listSecAccnt.addAll(model.getInvestorSecIds());		
		ccmbSecAcc.getItems().addAll(listSecAccnt);
		ccmbSecAcc.getCheckModel().checkAll();
		lbSecAcc.setText("全部");
		lbSecAcc.setTooltip(new Tooltip(lbSecAcc.getText()));
		// Seeded directly with every entry, including select-all, because the checked-items
		// listener is attached only after the initial checkAll.
		secIds.clear();
		for (String secAccount : listSecAccnt) {
			secIds.add(secAccount);
		}
		// Same consistency and guard logic as the fund-account items, driven by secAccFalg.
		for  (int i = 1; i < listSecAccnt.size(); i ++) {
			final int index = i;
			ccmbSecAcc.getItemBooleanProperty(index).addListener((ChangeListener<Boolean>)(ob, old, now) -> {
				if(secAccFalg){
					secAccFalg = false;					
					if(!now && ccmbSecAcc.getItemBooleanProperty(0).get()){
						ccmbSecAcc.getItemBooleanProperty(0).set(false);
					}
					if(now && (ccmbSecAcc.getItems().size() -  ccmbSecAcc.getCheckModel().getCheckedItems().size())==1){
						ccmbSecAcc.getItemBooleanProperty(0).set(true);							
					}					
					listenerSearch.invalidated(null);
					secAccFalg = true;
				}
			});			
		}
		ccmbSecAcc.getItemBooleanProperty(0).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if(now==null) {return;}
			if(secAccFalg){
				secAccFalg = false;
				if (now) {ccmbSecAcc.getCheckModel().checkAll();} 
				else {ccmbSecAcc.getCheckModel().clearChecks();}				
				listenerSearch.invalidated(null); 
				secAccFalg = true;
			}
		});
		ccmbSecAcc.getCheckModel().getCheckedItems().addListener((Observable ob) -> {		
			List<String> listItem = ccmbSecAcc.getCheckModel().getCheckedItems();
			String accStr = "全部";
			if(!listItem.contains("全部")){
				accStr = listItem.toString().substring(1,listItem.toString().length()-1);	
			}
			lbSecAcc.setText(accStr);
			lbSecAcc.setTooltip(new Tooltip(lbSecAcc.getText()));			
			secIds.clear();
			// Full strings are stored here with no "__" split, matching getInverstorSecId in
			// premise.
			secIds.addAll(ccmbSecAcc.getCheckModel().getCheckedItems());
		});
	}
	
	protected void initFilterMarket(){
		// Market choices come from the "ccs_pos_market_code" node. Its first child is treated as
		// the select-all entry.
		MxNode marketNode = MxNodeFactory.createNew("ccs_pos_market_code");
		ccmbMarket.getItems().addAll(marketNode.getNodes());
		ccmbMarket.getCheckModel().checkAll();
		// The label listener compares against this node, because the items are MxNode rather than
		// strings.
		final MxNode nodeAll = marketNode.getNodes().get(0);
		for  (int i = 1; i < marketNode.getNodes().size(); i ++) {
			final int index = i;
			ccmbMarket.getItemBooleanProperty(index).addListener((ChangeListener<Boolean>)(ob, old, now) -> {
				if(marketFalg){
					marketFalg = false;
					if(!now && ccmbMarket.getItemBooleanProperty(0).get()){
						ccmbMarket.getItemBooleanProperty(0).set(false);
					}
					// Same rule as the account boxes: with one unchecked item left, which can only
					// be select-all, select-all is checked.
					if(now && (ccmbMarket.getItems().size() -  ccmbMarket.getCheckModel().getCheckedItems().size())==1){
						ccmbMarket.getItemBooleanProperty(0).set(true);							
					}					
					listenerSearch.invalidated(null);
					marketFalg = true;
				}
			});			
		}
		ccmbMarket.getItemBooleanProperty(0).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if(now==null) {return;}
			if(marketFalg){
				marketFalg = false;
				if (now) {ccmbMarket.getCheckModel().checkAll();} 
				else {ccmbMarket.getCheckModel().clearChecks();}				
				listenerSearch.invalidated(null); 
				marketFalg = true;
			}
		});
		// Updates only the label, because premise reads the market checks directly.
		ccmbMarket.getCheckModel().getCheckedItems().addListener((Observable ob) -> {		
			List<MxNode> listItem = ccmbMarket.getCheckModel().getCheckedItems();
			String accStr = "全部";
			if(!listItem.contains(nodeAll)){
				accStr = listItem.toString().substring(1,listItem.toString().length()-1);	
			}
			lbMarket.setText(accStr);
			lbMarket.setTooltip(new Tooltip(lbMarket.getText()));
		});
		// Repeated after the label listener is attached, so the label can show the full selection.
		ccmbMarket.getCheckModel().checkAll();
	}
}
