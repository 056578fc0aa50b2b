/*
 * Shows the history of one algo order in a dialog with entrust, order and deal tabs, each filled
 * with the content of an injected history part. initialize puts the three parts into their panes.
 * setOrder then stores the order ids in static fields. For mise orders it also posts the order on
 * the event bus; for other orders it drops the entrust tab. In both cases it hands the order to
 * the history model.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.query.current.mng.AlgoMiseMng;
import cms.tmx.query.history.models.AlgoHisQueryModel;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

public class AlgoHisQueryDialog extends DialogObj{

	@FXML
    private AnchorPane paneEntrust;
	
	@FXML
    private AnchorPane paneOrder;

	@FXML
    private AnchorPane paneDeal;
	
	@Inject
    private ProgressHisPart entrustPart;
	
	@Inject
    private OrderHisPart orderPart;
	
	@Inject
    private DealHisPart dealPart;	

	@FXML
	private TabPane tabPane;
	
	@FXML
	private Tab tabEntrust;
	
	@Inject
	private MEventService es;
	
	@Inject
	private AlgoHisQueryModel model;
	
	private final static double WIDTH=828d;
	
	/**
	 * Loads the layout file named after AlgoDetailDialog, not after this class.
	 */
	AlgoHisQueryDialog(){
		this.fxml=AlgoDetailDialog .class.getSimpleName()+".fxml";
	}
	
	
	@Override
	public ButtonType[] getTypes() {
		return new ButtonType[0];
	}
	
	@FXML
	public void initialize(){
		paneEntrust.getChildren().add(limitWidth(entrustPart.getContent()));
		paneDeal.getChildren().add(limitWidth(dealPart.getContent()));
		paneOrder.getChildren().add(limitWidth(orderPart.getContent()));
	}
	
	/**
	 * The content must be a VBox or the cast throws ClassCastException; it is set to 828 wide so
	 * all three tabs share one width.
	 */
	private Parent limitWidth(Parent content){
		((VBox)content).setPrefWidth(WIDTH);
		return content;
	}
	
	/**
	 * Static, so every instance of the dialog shares it and each setOrder call overwrites it, as
	 * with sysId.
	 */
	static String baseId;
	
	static String sysId;
	
	public void setOrder(AlgoBaseOrder baseOrder){
		sysId=baseOrder.getId();
		if(AlgoMiseMng.isMise(baseOrder.getType().getRaw())){
			baseId=baseOrder.getBaseId();
			MEvent event=new MEvent();
			event.setObj(baseOrder);
			es.postEvent("his.basket.base.order.change.his", event);
		}else{
			// Joins base id and order id, so base id B1 and id 7 give B1_7; the tab removal is
			// queued to run later on the FX thread.
			baseId=baseOrder.getBaseId()+"_"+baseOrder.getId();	
			Platform.runLater(()->tabPane.getTabs().remove(tabEntrust));
		}
		model.setHisBase(baseOrder);
	}
}
