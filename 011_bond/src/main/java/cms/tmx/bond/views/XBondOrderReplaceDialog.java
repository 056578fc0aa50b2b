/*
 * Shows an existing bond order and lets the user enter a new price, then sends a cancel-replace
 * through the model when the dialog is confirmed. setOrder must be called before FXML loading runs
 * initialize, because initialize and initControls read the order straight away. initControls fills
 * the fields, asks the calendar service for the settlement date and registers a listener that
 * recomputes the yield on every price edit. isOK validates the price, reads the yield that
 * listener last wrote, and passes both to the model, returning false when a check or the call
 * fails.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.XBondOrderModel;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.core.MException;
import cms.tmx.http.api.strategy.api.CalculateServiceApi;
import cms.tmx.http.api.strategy.dto.CalcYieldReq;
import cms.tmx.http.api.strategy.dto.CalcYieldResp;
import cms.tmx.http.api.strategy.dto.SettlType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.calendar.api.CalendarServiceApi;
import cms.tmx.http.calendar.dto.GetBusinessDateReq;
import cms.tmx.http.calendar.dto.GetBusinessDateResp;
import cms.tmx.javafx.MxNode;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XBondOrderReplaceDialog extends DialogObj{
    protected Logger logger = LogManager.getLogger(XBondOrderReplaceDialog.class
            );

    @Inject
    private XBondOrderModel model;
    
    private SingleOrder order;
    
    private DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true , 6, 4);

    
    @FXML
    private TextField txtCode;
    @FXML
    private TextField txtName;
    @FXML 
    private RadioButton radioBuy ;
    @FXML 
    private RadioButton radioSell ; 
    @FXML
    private ComboBox<MxNode> cmbMatchType ; 
    @FXML
    private ComboBox<MxNode> cmbSettlType ; 
    
    @FXML
    private TextField txtSettlDay ;
    @FXML
    private Spinner<Double> spnPrice; 
    @FXML
    private Spinner<Double> spnYield; 
    @FXML
    private Spinner<Integer> spnQty;
    
   

    @Inject
    private CalendarServiceApi calendarApi ;
    
    @Inject
    private  CalculateServiceApi calcApi; 
    
    @Inject
    protected MxAlert alert;

    /**
     * Two buttons: a confirm button tagged OK_DONE and the standard cancel; isOK receives the
     * pressed button but does not look at which one it is.
     */
    public ButtonType[] getTypes() {
        return new ButtonType[] { new ButtonType( "改单", ButtonBar.ButtonData.OK_DONE), ButtonType.CANCEL};
    }
    
    @FXML
    private void initialize(){
        initControls() ;
        
        // ctrlPrice is attached before the editor text is set, and the listener registered in
        // initControls is already in place, so writing the original price here also triggers a
        // yield request for it.
        ctrlPrice.ctrl(spnPrice) ;
        spnPrice.getEditor().setText(String.valueOf(order.getPrice()));
    }

    private void initControls() {
        txtCode.setText(order.getInstrument().getSecurityId());
        txtName.setText(order.getInstrument().getSymbol());
        if(order.getSide().equals(Side.SIDE_BID)){
            radioBuy.setSelected(true);
        } else {
            radioSell.setSelected(true);
        }
        
        // The match-type and settlement-type nodes are loaded from the order's own values and also
        // supply the combo items, so each combo opens preselected on the order's current setting.
        MxNode node = new MxNode().load("match_type",order.getMatchType().getValue());
        cmbMatchType.setItems(node.getNodes());
        cmbMatchType.setValue( node);
        node = new MxNode().load("settl_type", String.valueOf(order.getSettlType().ordinal()));

        cmbSettlType.setItems(node.getNodes());
        cmbSettlType.setValue( node);
        // Shows the unfilled quantity in units of 1000, truncated by the int cast; for example,
        // orderQty 5,000,000 and cumQty 1,500,000 give 3500.
        spnQty.getEditor().setText(String.valueOf((int)((order.getOrderQty()-order.getCumQty())/1000.0))) ;
        GetBusinessDateReq bizDateReq = new GetBusinessDateReq();
        DateFormat format = new SimpleDateFormat("yyyyMMdd");
        String today = format.format(new Date());
        bizDateReq.setDate(today);
        bizDateReq.setMarket("XCFE");
        bizDateReq.setMarketGrp("IB");
        try {
            GetBusinessDateResp resp = calendarApi.GetBusinessDate(bizDateReq);
            String latestBusinessDate = resp.getLatestBusinessDate();
            String latestNextBusinessDate = resp.getLatestNextBusinessDate();
            SettlType type = order.getSettlType();
            // Only T+0 and T+1 orders get a date, and only when the service returned one; any
            // other settlement type leaves the field empty, and that empty text then goes into
            // every yield request.
            if(type==SettlType.CASH_OR_TOD_OR_T_PLUS_0_SETTLTYPE && latestBusinessDate != null) {
                txtSettlDay.setText(latestBusinessDate);
            }
            if(type==SettlType.NEXT_DAY_OR_TOM_OR_T_PLUS_1 && latestNextBusinessDate != null) {
                txtSettlDay.setText(latestNextBusinessDate);
            }
        } catch (MException e) {
            e.printStackTrace();
            logger.error(e, e);
            // A failed lookup is logged, and the error alert is posted with runLater instead of
            // being shown while the dialog is still being built.
            Platform.runLater( () -> alert.alert(Alert.AlertType.ERROR, "获取交易日失败："+e.getMessage()));
        }
        

        
        // Every change to the price text sends a synchronous yield request that uses the
        // settlement date currently in the field; IOException and MException are caught and clear
        // the yield field.
        spnPrice.getEditor().textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
         // 1. 封装请求参数
            CalcYieldReq req = new CalcYieldReq();
            req.setInstrument(order.getInstrument());
            req.setCleanPx(Double.valueOf(spnPrice.getEditor().getText()));
            req.setSettlDate(txtSettlDay.getText());
            
            try {
                CalcYieldResp resp = calcApi.getYield(req);
                // Rounds the returned yield to four decimals and scales it to percent: 0.0312345 ×
                // 10000 = 312.345, rounded to 312, times 100 is 31200, divided by 10000.0 gives
                // 3.12.
                double yield = 100*Math.round(resp.getYield()*10000.0)/10000.0;
                spnYield.getEditor().setText(String.valueOf(yield));
            } catch (IOException | MException e) {
                spnYield.getEditor().setText("");
                e.printStackTrace();
            }
        }); 
    }
    
    public static void main(String[] args){
        double yield = Double.valueOf("");
        
        System.out.println(yield);
    }


    public boolean isOK(ButtonType bt ) {
       if(spnPrice.getEditor().getText().isEmpty()){
           alert.alert(Alert.AlertType.ERROR, "请输入价格");
           return false;
       }
       double price  = Double.valueOf(spnPrice.getEditor().getText());
       // A price is accepted only if it is non-empty, parses, is not zero and differs from the
       // order's current price; the last comparison uses exact double equality.
       if(price==0){
           alert.alert(Alert.AlertType.ERROR, "价格必须大于0");
           return false;
       }
       
       if(price==order.getPrice() ){
           alert.alert(Alert.AlertType.ERROR, "价格未变化");
           return false;
       }
       
       try {
           // The yield comes from the editor text; if the last calculation failed, the field is
           // empty, so a NumberFormatException is raised and caught below, and the dialog shows
           // its message and returns false.
           double yield = Double.valueOf(spnYield.getEditor().getText());
           model.orderCancelReplace(order,price,yield) ;
       } catch (NumberFormatException | MException e) {
           alert.alert(Alert.AlertType.ERROR, e.getMessage());  
           e.printStackTrace() ;
           return false;
       }
       
       return true;
    }

    /**
     * @return the order
     */
    public SingleOrder getOrder() {
        return order;
    }

    /**
     * @param order the order to set
     */
    public void setOrder(SingleOrder order) {
        this.order = order;
    }
  
}
