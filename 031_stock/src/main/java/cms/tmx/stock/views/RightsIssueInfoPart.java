/*
 * Lists rights-issue entries from RightsIssueModel in a table, filtered by customer account,
 * securities account or security id. When the model signals a change, the listener copies the
 * model's list while holding that list's lock, filters the copy into mxList with the predicate,
 * and posts a sort and refresh to the FX thread. initialize registers that listener before the
 * first query, and close removes it when the part is destroyed. createTable maps each column to a
 * field of the entry. Copy and export pass mxList's rows along with the table.
 */
package cms.tmx.stock.views;

import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.http.data.ObRightsIssues;
import cms.tmx.http.data.RightsIssues;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.stock.models.RightsIssueModel;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class RightsIssueInfoPart extends MxPart{
	
	private final static Integer PAGE_SIZE = 500;
	
	@FXML
	private TableView<RightsIssues> tableRightsIssue;
	@FXML
	private TableColumn<RightsIssues,String> accnt;
	@FXML
	private TableColumn<RightsIssues,String> securityId;
	@FXML
	private TableColumn<RightsIssues,String> symbol;
	@FXML
	private TableColumn<RightsIssues,Number> qtyUpperLimit;
	@FXML
	private TableColumn<RightsIssues,String> unit;
	@FXML
	private TableColumn<RightsIssues,String> secAccnt;
	@FXML
	private TableColumn<RightsIssues,Number> subscriptionPrice;
	@FXML
	private TableColumn<RightsIssues,Number> priceUpperLimit;
	@FXML
	private TextField searchText;

	/**
	 * Holds the rows the table shows: createTable binds the table to its list, and only the model
	 * listener writes to it.
	 */
	protected MxList<RightsIssues> mxList = new MxList<>();
	
	/** 配股数据列单 */
	protected MxList<ObRightsIssues> list = new MxList<>();
	
	/** 条件 */
	private Predicate<RightsIssues> pd = en ->{
		// The text is trimmed once per test, and an entry passes if any of the three fields
		// contains it, so a blank box keeps every entry.
		String text = searchText.getText().trim();
		if(en.getAccnt().contains(text) ||
				en.getSecAccnt().contains(text) || 
				en.getInstrument().getSecurityId().contains(text)){
			return true;
		}else{
			return false;
		}
	};
	
	/** 配股数据MODEL */
	@Inject
	private RightsIssueModel model;

	
	/** 更新 变化 */
	private InvalidationListener lstnModel = ob ->{
		List<RightsIssues> newList = new ArrayList<>();
		// The copy is taken while holding the list's monitor, so the filter works on a snapshot
		// rather than on the live model list.
		synchronized (getModel().getList()) {
			newList.addAll(getModel().getList());
		}
		mxList.filter(newList, pd);
		System.out.println();
		// Sorting and refreshing are posted to the FX application thread, so they run there
		// whatever thread delivered the change.
		Platform.runLater(() -> {
			tableRightsIssue.sort();
			tableRightsIssue.refresh();
		});
	};
	
	@FXML
	protected void initialize(){
		model.changedProperty().addListener(lstnModel);
		// refresh only prints an MException, so a failed query does not stop initialize from going
		// on to set up the columns.
		refresh();
		createTable();
	}

	
	@FXML
	public void refresh() {
		try {
			model.query();
		} catch (MException e) {
			e.printStackTrace();
		}
	}
	
	@PreDestroy
	protected void close(){
		model.changedProperty().removeListener(lstnModel);
	}

	/** 初始化 表 */
	public void createTable(){
		/** 客户代码 */
		this.accnt.setCellValueFactory( dt -> new SimpleStringProperty(dt.getValue().getAccnt()));
		/** 证券代码 */
		this.securityId.setCellValueFactory( dt -> new SimpleStringProperty(dt.getValue().getInstrument().getSecurityId()));
		/** 证券简称 */
		this.symbol.setCellValueFactory( dt -> new SimpleStringProperty(dt.getValue().getInstrument().getSymbol()));
		/** 证券账户 */
		this.secAccnt.setCellValueFactory( dt -> new SimpleStringProperty(dt.getValue().getSecAccnt()));
		/** 可申购数量 */
		this.qtyUpperLimit.setCellValueFactory( dt -> new SimpleDoubleProperty(dt.getValue().getQtyUpperLimit().doubleValue()));
		this.qtyUpperLimit.setCellFactory(cell -> new NumberTableCell());
		/** 单位 */
		this.unit.setCellValueFactory( dt -> new SimpleStringProperty(dt.getValue().getUnit()));
		/** 配股价格 */
		this.subscriptionPrice .setCellValueFactory( dt -> new SimpleDoubleProperty(dt.getValue().getSubscriptionPrice().doubleValue()));
		// Subscription price uses AvgPriceCell, which prints three decimals and blanks zero, while
		// the upper price keeps the plain DoubleTableCell.
		this.subscriptionPrice .setCellFactory(cell -> new AvgPriceCell());
		
		/** 申购价格 */
		this.priceUpperLimit .setCellValueFactory( dt -> new SimpleDoubleProperty(dt.getValue().getPriceUpperLimit().doubleValue()));
		this.priceUpperLimit .setCellFactory(cell -> new DoubleTableCell());
		this.tableRightsIssue.setItems(mxList.getList());
	}
	
	/**
	 * Formats a price to scale decimal places through StringUtils.toStr and leaves the cell blank
	 * when the value is exactly zero.
	 */
	private class AvgPriceCell extends DoubleTableCell<RightsIssues>{
		int scale = 3;
		
		
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// A cell whose row is not yet bound to an item keeps whatever text the superclass
				// set.
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				// For example, 0.0 shows nothing, while 12.5 is passed to toStr with scale 3.
				if(item.doubleValue() == 0){
					setText(null);
				}else{
					setText(StringUtils.toStr(item.doubleValue(),scale));
				}
			}
		}
	}
	

	public RightsIssueModel getModel() {
		return model;
	}

	public void setModel(RightsIssueModel model) {
		this.model = model;
	}


	@FXML
	public void copy(){
		// Passes mxList's rows, the filtered set the table shows, along with the table so the copy
		// uses those rows and the header.
		TableUtils.copyContentWithHead(tableRightsIssue, mxList.getList());
	}

	@FXML
	public void exportExcel(){
		try {
			 // An export failure is only printed, with no dialog shown to the user.
			 ExcelUtils.writeExcel(tableRightsIssue, mxList.getList(), "可申购配股查询");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	

}
