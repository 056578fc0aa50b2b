/*
 * Shows per-stock algo strategy details for one basket base order and lets the user confirm a
 * selected row. The static baseOrder must be set before initialize, which builds the table and
 * starts refresh. refresh runs the query on the injected executor and passes the results to the FX
 * thread. There they fill list, and instModel copies them into mxList, whose list is the table's
 * items.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.entity.trade.basket.AlgoStrategyDetails;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.AlgoStrategyQueryModel;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 篮子算法表现评价
 *
 */
public class BasketAlgoEvaluateDialog  extends DialogObj{

	private static final Logger logger = LogManager.getLogger(BasketAlgoEvaluateDialog.class);
	
	@FXML
	private TableView<AlgoStrategyDetails> tableAlgoDetail;
	
	@Inject
	private ExecutorService exe;
	
	@Inject
	private AlgoStrategyQueryModel model;
	
	@Inject
	protected MxAlert alert;
	
	/**
	 * Static, so all dialogs share it; refresh reads sub account, order date and base id from it
	 * and throws NullPointerException if it is unset.
	 */
	public static AlgoBaseOrder baseOrder;
	
	protected MxList<AlgoStrategyDetails> mxList=new MxList<AlgoStrategyDetails>();

	private ObservableList<AlgoStrategyDetails> list=FxUtils.newList();
	
	@FXML
	public void initialize(){
		creatTable();
		refresh();
	}
	
	protected void creatTable(){
	
		TableUtils.initValueFactory(tableAlgoDetail);
		tableAlgoDetail.setItems(mxList.getList());
		
		tableAlgoDetail.setPlaceholder(new Label());
	}
	
	/**
	 * Copies list into mxList, re-sorts by the table's current sort order and redraws the rows.
	 */
	protected InvalidationListener instModel=ob->{
		mxList.update(list);
		tableAlgoDetail.sort();
		tableAlgoDetail.refresh();
	};

	@FXML
	public void refresh(){
		exe.execute(()->{
			try {
				// The order date is passed as both start and end, so only that single day is
				// queried.
				List<AlgoStrategyDetails> listTemp=model.queryAlgoDetail(baseOrder.getSubAcct(), baseOrder.getOrderDate(), baseOrder.getOrderDate(), baseOrder.getBaseId());
				// The table list, sort, refresh and layout are all updated on the FX thread.
				Platform.runLater(()->{
					list.clear();
					list.addAll(listTemp);
					instModel.invalidated(null);
					tableAlgoDetail.layout();
				});
			} catch (MException e) {
				e.printStackTrace();
				logger.error(e, e);
				Platform.runLater(()->alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			}
		});
	}
	
	@Override
	protected boolean isOK(ButtonType bt){	
		AlgoStrategyDetails item=getSelectedItem();
		if(item==null){
			alert.alert(Alert.AlertType.WARNING, "请选择成分股");
			return false;
		}		
		return true;
	}
	
	public AlgoStrategyDetails getSelectedItem(){
		return tableAlgoDetail.getSelectionModel().getSelectedItem();
	}
	
}
