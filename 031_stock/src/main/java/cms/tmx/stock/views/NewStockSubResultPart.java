/*
 * Shows subscription-result records from NewStockSubResultModel in a table that a search box
 * narrows by code. initialize binds the table to mlist's list and then adds two listeners. A model
 * change reruns update with the predicate and re-sorts the table, and a change to the search text
 * reruns filter over the model's list. refresh starts the model query, and its result reaches the
 * table through the model-change listener.
 */
package cms.tmx.stock.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.trade.SubResult;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.stock.models.NewStockSubResultModel;

import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NewStockSubResultPart extends MxPart{

	private static final Logger logger = LogManager.getLogger(NewStockSubResultPart.class);
	
	private MxList<SubResult> mlist = new MxList<SubResult>();	

	@FXML
	private TableView<SubResult> tableSubResult;

	@FXML
	private TextField searchText;

	@Inject
	private NewStockSubResultModel model;

	@Inject
	private MxAlert alert;

	private Predicate<SubResult> pd = new Predicate<SubResult>() {
		@Override
		public boolean test(SubResult t) {
			// A blank or whitespace-only box trims to an empty string, and String.contains matches
			// that in every code, so every row passes.
			if(t.getCode().contains(searchText.getText().trim())){
				return true;
			}else{
				return false;
			}
		}
	};
	
	/** 更新新股申购中签表 */
	private InvalidationListener invalid = ob ->{
		// update runs on model changes and filter runs on search changes, but only this path
		// re-sorts the table afterwards.
		mlist.update(model.getList(), pd);
		tableSubResult.sort();
	};
	
	/** 更新搜索表 */
	private InvalidationListener lstnSearch = ob -> mlist.filter(model.getList(), pd);

	
	@FXML
	public void initialize() {
		// createTable runs first so the table already shows mlist's list before refresh triggers
		// the first model change.
		createTable();
		model.changedProperty().addListener(invalid);
		searchText.textProperty().addListener(lstnSearch);
		refresh();
	}

	/** 创建表格 */
	private void createTable() {
		tableSubResult.setPlaceholder(new Label());
		TableUtils.initValueFactory(tableSubResult);
		tableSubResult.setItems(mlist.getList());
	}


	/** 刷新中签列表 */
	@FXML
	public void refresh() {
		model.queryResult();
	}

	/** Ctrl + C */
	@FXML
	public void copy(){
		TableUtils.copyContentWithHead(tableSubResult);
	}

	/** 导出EXCEL */
	@FXML
	public void exportExcel(){
		try {
			ExcelUtils.writeExcel(tableSubResult, "中签查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常") ;
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}
}
