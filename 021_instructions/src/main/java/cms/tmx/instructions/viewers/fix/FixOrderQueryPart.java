/*
 * Shows FIX orders in a paged JavaFX table, newest first, with search filtering, refresh,
 * clipboard copy and Excel export. The base page part drives the table through the overrides here:
 * getList and getModel hand it the order list and model held by the injected FixOrderModel, and
 * predicate decides which orders the search box keeps. createTableView wires cell factories to the
 * FXML-injected columns, sorts the shared list and binds the table to its page view, so it needs
 * the columns already injected. Export copies the list under its lock and writes the file on the
 * exe executor.
 */
package cms.tmx.instructions.viewers.fix;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.ObSingleOrderNeeq;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.instructions.models.fix.FixOrderModel;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.query.utils.SideCell;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

import javax.inject.Inject;

public class FixOrderQueryPart extends MxPagePart<Order, ObSingleOrderNeeq> {

	@FXML
	protected TableColumn<ObSingleOrderNeeq, MxNode> side;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> errInfo;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> userName;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> orderQty;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> cumQty;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> wthQty;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> price;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> orderAmount;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> avgPx;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> totalValue;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> donePercent;
	
	@Inject
	protected cms.tmx.neeq.view.LoadPartModel load;
	@Inject
	protected MxAlert alert;
	@Inject
	private FixOrderModel fixOrderModel;
	
	/**
	 * Numeric columns get formatting cells: the three quantity columns use NumberTableCell, while
	 * price, amounts, average price, total value and done percentage use DoubleTableCell.
	 */
	@SuppressWarnings("unchecked")
	protected void createTableView() {
		TableUtils.initValueFactory(tableView);

		side.setCellFactory(column -> (TableCell<ObSingleOrderNeeq, MxNode>) new SideCell());
		
		userName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUserName()));
		
		errInfo.setCellFactory(column -> new TooltipTableCell<ObSingleOrderNeeq, String>() {
			@Override
			public String tooltip() {
				// The tooltip is built only for rows holding an item; empty rows yield null.
				if (getTableRow().getItem() != null) {
					return ( getValue()).getErrInfo();
				}
				
				return null;
			}
		});

		donePercent.setCellFactory(column -> {
			return new DoubleTableCell<ObSingleOrderNeeq>();
		});

		orderQty.setCellFactory(column -> {
			return (TableCell<ObSingleOrderNeeq, Number>) new NumberTableCell<ObSingleOrderNeeq>();
		});
		
		cumQty.setCellFactory(column -> {
			return (TableCell<ObSingleOrderNeeq, Number>) new NumberTableCell<ObSingleOrderNeeq>();
		});
		
		wthQty.setCellFactory(column -> {
			return (TableCell<ObSingleOrderNeeq, Number>) new NumberTableCell<ObSingleOrderNeeq>();
		});
		
		price.setCellFactory(column -> {
			return new DoubleTableCell<ObSingleOrderNeeq>();
		});
		
		orderAmount.setCellFactory(column -> {
			return new DoubleTableCell<ObSingleOrderNeeq>();
		});
		
		avgPx.setCellFactory(column -> {
			return new DoubleTableCell<ObSingleOrderNeeq>();
		});
		
		totalValue.setCellFactory(column -> {
			return new DoubleTableCell<ObSingleOrderNeeq>();
		});
		
		// An empty Label replaces JavaFX's default placeholder text, so an empty table shows
		// nothing.
		tableView.setPlaceholder(new Label());
		
		//排序：
		mxList.getList().sort((o1,o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
		// The sort just above compares o2 to o1, so an order with a later ordTime comes first; the
		// table then shows the current page of that sorted list.
		tableView.setItems(mxList.getPageList());
	}
	
	@FXML
	public void exportExcel() {
		List<Order> listOrder = new ArrayList<>();
		// The list is copied under its own lock, so the worker thread writes a fixed snapshot even
		// if the list changes during the export.
		synchronized (mxList.getList()) {
			listOrder.addAll(mxList.getList());
		}

		exe.execute(() -> {
			try {
				ExcelUtils.writeExcel(tableView, listOrder, "委托查询");
			} catch (Exception e) {
				logger.error("导出EXCEL异常", e);
				// Alerts must be raised on the JavaFX application thread, so the failure is handed
				// back through runLater.
				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			}
		});
	}
	
	@FXML
	protected void copy() {
		// Passes the full mxList list, not the page list the table is bound to.
		TableUtils.copyContentWithHead(tableView, mxList.getList());
	}
	
	/**
	 * Reapplies the same newest-first ordTime ordering that createTableView sets up.
	 */
	public void defaultSort() {
		mxList.getList().sort((o1,o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
	}
	
	@FXML
	protected void refresh() {		
		try {
			// Query errors are shown in an alert on the FX thread and also logged.
			fixOrderModel.query();
		} catch (Exception | MException e) {
			Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));			
			logger.error(e.getMessage(), e);
		}
	}
	
	@Override
	protected List<Order> getList() {
		return fixOrderModel.getList();
	}
	
	@Override
	protected MxModel getModel() {
		return fixOrderModel;
	}
	
	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		// If the base class finds no FXML, the file is looked up next to the injected load model's
		// class, named after the direct superclass of the runtime class, e.g. MxPagePart.fxml for
		// this class itself.
		url = url == null ? load.getClass().getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml") : url;
		return url;
	}
	
	@Override
	protected boolean predicate(Order data) {
		// Search text is trimmed and upper-cased; security id and symbol are upper-cased too, so
		// those matches ignore case, while the external order id is compared as stored. An empty
		// search keeps every order, since any string contains the empty string; e.g. " abc "
		// becomes "ABC" and matches security id "xabc1".
		String text = searchText.getText().trim().toUpperCase();
		String code = data.getInstrument().getSecurityId().toUpperCase();
		String name = data.getInstrument().getSymbol().toUpperCase();
		String orderId = data.getExtOrderId();		
		if (!code.contains(text) && !orderId.contains(text) && !name.contains(text)) return false;
		return true;
	}
	
	/**
	 * These extra FXML columns get no custom cell factory in createTableView, so they rely on
	 * TableUtils.initValueFactory and the FXML.
	 */
	@FXML protected TableColumn<ObSingleOrderNeeq, String> securitySubType;
	@FXML protected TableColumn<ObSingleOrderNeeq, String> securityGroup;
	@FXML protected TableColumn<ObSingleOrderNeeq, String> matchType;
	@FXML protected TableColumn<ObSingleOrderNeeq, Number> frozenMargin;
}
