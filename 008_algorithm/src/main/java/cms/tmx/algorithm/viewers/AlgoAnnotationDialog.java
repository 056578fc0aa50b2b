/*
 * Help dialog that lists algorithm descriptions in one or two tables and shows the matching
 * explanation pane for the selected row. initialize hides every pane under paneDesc, then
 * createTable builds the rows through createAnn, which records each row's pane in map. Selecting a
 * row in either table clears the other table's selection and makes only that row's pane visible.
 * isBasket is read only in initialize and createTable, so it takes effect only if it is set before
 * they run.
 */
package cms.tmx.algorithm.viewers;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.TableUtils;
import cms.tmx.entity.trade.AlgoAnnotation;
import cms.tmx.javafx.utils.FxUtils;

import java.util.HashMap;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

/**
 * 
 * 算法详细介绍
 *
 */
public class AlgoAnnotationDialog extends DialogObj{

	@FXML private VBox vboxEngine;
	@FXML private TableView<AlgoAnnotation> tableApama;
	@FXML private TableColumn<AlgoAnnotation, String> name;
	@FXML private TableView<AlgoAnnotation> tableMise;
	//Apama篮子，客户端算法显示面板
	@FXML private AnchorPane paneDesc,paneApama,paneMise,paneRange,paneLimitVap,paneIceberg,paneBsktLimitVap;
	@FXML private ScrollPane paneVap,paneLiqu,paneMarstag,paneBsktDef,paneBsktVap;
	@FXML private AnchorPane panePov;
	@FXML private Label lbTest;
	/**
	 * Links each row object to the pane it reveals; one pane can back rows in both tables, as
	 * paneMise, paneVap and paneLimitVap do in the non-basket lists.
	 */
	private Map<AlgoAnnotation,Node> map = new HashMap<>();
	private boolean isBasket = false;
	
	@Override
	public ButtonType[] getTypes() {
		
		return new ButtonType[]{new ButtonType("关闭", ButtonBar.ButtonData.OK_DONE)};
	}
	
	@FXML
	public void initialize(){
		
		// Starts with every description pane hidden, so only a selected row's pane is ever
		// visible.
		paneDesc.getChildren().forEach(node->node.setVisible(false));
		createTable();
		
		// Each table's listener clears the other table, so at most one row across both tables is
		// selected.
		tableApama.getSelectionModel().selectedItemProperty().addListener((ob, old, now)->
			selectedChanged(now,tableMise));
		
		tableMise.getSelectionModel().selectedItemProperty().addListener((ob, old, now)->
			selectedChanged(now,tableApama));
		
		//默认选中一行
		TableView<AlgoAnnotation> table = isBasket ? tableMise : tableApama;
		// Selecting row 0 fires the listener above and shows the first row's pane when the dialog
		// opens.
		table.getSelectionModel().select(0);
	}
	
	private void selectedChanged(AlgoAnnotation now,TableView<AlgoAnnotation> table){
		
		// Clearing the other table's selection calls that table's listener with null, and this
		// return ends that call without hiding the pane just chosen.
		if(now == null) return;
		
		table.getSelectionModel().clearSelection();
		map.values().forEach(node->node.setVisible(false));
		Node pane = map.get(now);
		if(pane != null){
			pane.setVisible(true);
		}
	}
	
	private void createTable(){
		
		if(isBasket){
			ObservableList<AlgoAnnotation> listBasket = FxUtils.newList();
			listBasket.add(createAnn("Mise引擎介绍", paneMise));
			listBasket.add(createAnn("篮子默认算法", paneBsktDef));
			listBasket.add(createAnn("篮子TWAP/VWAP", paneBsktVap));
			listBasket.add(createAnn("篮子限价TWAP/限价VWAP", paneBsktLimitVap));
			
			TableUtils.initValueFactory(tableMise);
			tableMise.setItems(listBasket);
			
			// Basket mode leaves only tableMise in vboxEngine, so the Apama table is not shown and
			// holds no rows.
			vboxEngine.getChildren().setAll(tableMise);
			
			return;
		}
		
		ObservableList<AlgoAnnotation> listApama = FxUtils.newList();
		listApama.add(createAnn("Apama引擎介绍", paneApama));
		listApama.add(createAnn("TWAP/VWAP", paneVap));
		listApama.add(createAnn("区间交易", paneRange));
		listApama.add(createAnn("流动性买入/卖出", paneLiqu));
		listApama.add(createAnn("限价TWAP/VWAP", paneLimitVap));
		TableUtils.initValueFactory(tableApama);
		tableApama.setItems(listApama);
		name.setSortable(false);
		
		ObservableList<AlgoAnnotation> listMise = FxUtils.newList();
		listMise.add(createAnn("Mise引擎介绍", paneMise));
		listMise.add(createAnn("MISE_TWAP/VWAP", paneVap));
		listMise.add(createAnn("MISE_限价TWAP/限价VWAP", paneLimitVap));
		listMise.add(createAnn("Marstag", paneMarstag));
		TableUtils.initValueFactory(tableMise);
		tableMise.setItems(listMise);
	}
	
	private AlgoAnnotation createAnn(String name,Node pane){
		
		AlgoAnnotation ann = new AlgoAnnotation();
		ann.setName(name);
		map.put(ann, pane);
		
		return ann;
	}
	
	/**
	 * 是否是篮子算法
	 * 
	 * @param isBasket true是，false否
	 */
	public void isBasket(boolean isBasket){
		this.isBasket = isBasket;
	}
}
