/*
 * Shows pledge positions in a searchable JavaFX table and lets a double-click send the selected
 * row to the trade panel as an event. The injected model owns the full position list: refresh asks
 * it to query, and each change it signals is copied into mxList through the search predicate, then
 * re-sorted and redrawn. The predicate is also re-applied to the model's list whenever the search
 * text changes. A completed reference-data load triggers a fresh query. The transferable-out
 * column is computed per cell from the model's multiplier map and the standard contract's
 * position.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.PledgeInfo;
import cms.tmx.entity.trade.Position;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.current.models.PledgePositionModel;

import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.ui.di.Focus;

public class PledgePositionPart extends MxPart {
	private static final Logger logger = LogManager.getLogger(PledgePositionPart.class);

	@FXML
	private TextField searchText;
	 
    @FXML
    private TableView<CcsPosition> tablePosition;
    @FXML
    private TableColumn<CcsPosition, String> colPledgeCode;
    @FXML
    private TableColumn<CcsPosition, String> colPledgeName;
    @FXML
    private TableColumn<CcsPosition, Number> colMultiplier;
    
    
    @FXML
    private TableColumn<CcsPosition, String> colStdCode;
    @FXML
    private TableColumn<CcsPosition, String> colSecId;
    @FXML
    private TableColumn<CcsPosition, String> colSecName;
    
    @FXML
    private TableColumn<CcsPosition, Number> colTotalVol;
    @FXML
    private TableColumn<CcsPosition, Number> colCanVol;
    
    @FXML
    private TableColumn<CcsPosition, Number> colImpawnIn;
    @FXML
    private TableColumn<CcsPosition, Number> colCanOut;
    
    
    @FXML
    private TableColumn<CcsPosition, MxNode> colMarket;
    @FXML
    private TableColumn<CcsPosition, String> colAcc;
    @FXML
    private TableColumn<CcsPosition, String> colSecAcc;
    
    
    @FXML
    protected MenuItem miClose;
    @FXML
    protected MenuItem miClear;
    
    @Inject
    private PledgePositionModel model;
    
    @Inject
    private IRefDataMng refMng;
    
    @Inject
    private MxAlert alert;

    
    private MxList<CcsPosition> mxList = new MxList<>();
    
    /**
     * Reference-data completion triggers a new query, queued onto the JavaFX application thread
     * with Platform.runLater.
     */
    private InvalidationListener lstnRefMng =ob -> Platform.runLater(() ->refresh());

    
    /**
     * The search text is trimmed. A row matches if its code, name, security id or security name
     * contains that text, so an empty box matches every row, because contains("") is true.
     */
    private Predicate<CcsPosition> pd = t ->{
    	String txt = searchText.getText().trim();
    	
    	if(t.getRefItem().getCode().contains(txt) == true)
    		return true;
    	if(t.getRefItem().getName().contains(txt) == true)
    		return true;
    	if( premise(t) && t.getSecId().contains(txt))
    		return true;
    	if( premise(t) && t.getSecName().contains(txt))
    		return true;
    	
    	return false;
    };
    
    /**
     * The table's sort order is set once in createTable, and sort() re-applies it after the rows
     * are replaced. refresh() redraws the cells so the computed colCanOut values follow the new
     * data.
     */
    protected InvalidationListener lstnModel = ob -> {
    	mxList.update(model.getList(),pd);
    	tablePosition.sort();
    	tablePosition.refresh();
    };
    
    protected InvalidationListener lstnSearch = ob -> mxList.filter(model.getList(),pd);
    
    @Inject private MEventService es;
    
    /**
     * The listeners are registered before refresh() queries the model, so a change signalled by
     * the first query reaches the table. createTable() binds the table to mxList before any rows
     * arrive.
     */
    @FXML
    public void initialize() {
    	searchText.textProperty().addListener(lstnSearch);
    	model.changedProperty().addListener(lstnModel);    
    	
    	
        createTable();
        onFocus();
        this.refresh();
        refMng.doneProperty().addListener(lstnRefMng);

    }
    
    @PreDestroy
    private void close() {
    	// Detaches the listeners from the injected model and reference manager so they stop
    	// calling into this part after disposal.
    	model.changedProperty().removeListener(lstnModel); 
    	 refMng.doneProperty().removeListener(lstnRefMng);
    }
    
    @Focus
    public void onFocus() {
   	 // A redraw on focus re-runs the cell value factories, and colCanOut returns an unbound
   	 // property that changes only when its cell is redrawn.
   	 tablePosition.refresh();
    }

    private void createTable() {
// 双击填充标的;    	
        int doubleClickCount =2;
    	tablePosition.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
    		if(event.getClickCount() == doubleClickCount){
	       		CcsPosition pos = this.tablePosition.getSelectionModel().getSelectedItem() ; 
	       		// A double-click on empty space leaves the selection empty, and nothing is sent.
	       		if(pos == null)
	       			return;
	        	String code = pos.getRefItem().getCode();
	       		
	       		MEvent eCall = new MEvent();
	       		eCall.put(MxDict.SEC_CODE,code);
	       		
	       		// The security type is added only when the reference manager knows the market and
	       		// security id pair.
	       		RefItem  refItem = refMng.getItem(pos.getMarket().getRaw(), pos.getSecId());
	       		if(refItem != null) {
	       			eCall.put(MxDict.SEC_TYPE, refItem.getType());
	       		}
	       		eCall.put("parent_id",p.getParent().getParent().getId());
	       		eCall.put(MxDict.COUNT, pos.getCanVol() );
	       		// SIDE_SELL is true whenever the available volume is zero or positive.
	       		eCall.put(MxDict.SIDE_SELL, pos.getCanVol() >=0 ? true : false);
	       		eCall.put(MxDict.SEC_ACCOUNT , pos.getExtSecAccId());
	       		eCall.put(MxDict.T_MARKET , pos.getMarket().getRaw());
	       		eCall.put(MxDict.COUNT , pos.getCanVol());
	       		this.es.sendEvent(MxDict.TRADE_PANEL_SET_CODE_PLEDGE, eCall);
    			
    		}
        });

        colPledgeCode.setCellValueFactory(data -> data.getValue().getRefItem().codeProperty());
        colPledgeName.setCellValueFactory(data -> data.getValue().getRefItem().nameProperty());
        colMultiplier.setCellValueFactory(data -> data.getValue().getRefItem().multiplierProperty());
        colStdCode.setCellValueFactory(data -> data.getValue().getRefItem().stdCodeProperty());
        
        
        colSecId.setCellValueFactory(data -> data.getValue().secIdProperty());
        colSecName.setCellValueFactory(data -> data.getValue().secNameProperty());
        colTotalVol.setCellValueFactory(data -> data.getValue().totalVolProperty());
        colCanVol.setCellValueFactory(data -> data.getValue().canVolProperty());
        

        colImpawnIn.setCellValueFactory(data -> data.getValue().impawnInProperty());
        
		colCanOut.setCellValueFactory(data -> { 
			// Shows the smaller of two values: the position's availImpawnOut, and how much the
			// standard contract's available volume supports. Each failure case below shows 0.
			double availImpawnOut = data.getValue().getAvailImpawnOut();
			SimpleIntegerProperty ssp = new SimpleIntegerProperty(0);

			//转出数量剩余，但提取不到折算比例
			double multiplier = model.getMultiMap(data.getValue().getMarket().getRaw(),data.getValue().getSecId());
			// A multiplier of zero returns 0 before any division by it can happen.
			if(multiplier == 0){
				ssp.set(0);
				return (ObservableValue)ssp;
			}
			//提取不到标准合约
			CcsPosition position  = model.getCcsPosition(data.getValue().getExtSecAccId(),data.getValue().getRefItem().getStdCode());
			double canVol = 0 ;
			if(position == null){
				ssp.set(0);
				return (ObservableValue)ssp;
			}
			canVol = position.getCanVolDouble();
			PledgeInfo  pleInfo =  data.getValue().getRefItem() ;
			//深交所取标准化竟可能小的标的
		   if("XSHE".equals(position.getMarket().getRaw())){
				// A par value of zero is logged and shows 0, which keeps the division below from
				// running with a zero divisor.
				if(pleInfo.getParValue() == 0){
					ssp.set(0);
					logger.error(new StringBuilder(String.valueOf(pleInfo.getCode())).append("|").append(pleInfo.getMarket()).append("面值为0").toString());
					return (ObservableValue)ssp;
				}
				// Example: canVol 1000, multiplier 1 and par value 100 give 1000*100/(1*100) =
				// 1000. With availImpawnOut 800 the cell shows 800.
				double calCount = canVol*100/(multiplier * pleInfo.getParValue());
				// new BigDecimal(double).intValue() truncates toward zero, so 999.7 is shown as
				// 999.
				ssp.set(new BigDecimal(calCount<availImpawnOut?calCount:availImpawnOut).intValue());
			//取竟可能小的标的
			}else if(canVol /multiplier  < availImpawnOut){
				ssp.set(new BigDecimal(canVol /multiplier).intValue());
			}else {
				ssp.set(new BigDecimal(availImpawnOut ).intValue());
			}
			return (ObservableValue)ssp;}
        );
        
        colMarket.setCellValueFactory(data -> data.getValue().marketProperty());
        colAcc.setCellValueFactory(data -> data.getValue().investorIdProperty());
        colSecAcc.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());

        
        // An empty Label replaces the table's default placeholder text when there are no rows.
        tablePosition.setPlaceholder(new Label());
        tablePosition.setItems(this.mxList.getList());

		// Rows start sorted by security id, ascending, and lstnModel re-applies this order after
		// each update.
		colSecId.setSortType(TableColumn.SortType.ASCENDING);
		tablePosition.getSortOrder().add(colSecId);
		TableUtils.orgnizeClmWidth(tablePosition);
	}
    
 
    @FXML
    public void refresh() {
    	model.query();   
    }
    
    
    @FXML
    public void copy() {
    	// Copies the table's content to the clipboard, including the column headers.
    	TableUtils.copyContentWithHead(tablePosition);   
    }
    
    @FXML
    public void exportExcel() {
		try {
			// Any exception from the export is logged, and its message is shown in an error alert
			// instead of propagating to the caller.
			ExcelUtils.writeExcel(tablePosition, "质押券查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常",e);
			this.alert.alert(Alert.AlertType.ERROR,e.getMessage());
		}
    }

	public boolean premise(Position posi) {
		return true;
	}
	
}
