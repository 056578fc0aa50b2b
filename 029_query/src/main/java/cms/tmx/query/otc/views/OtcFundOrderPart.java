/*
 * Shows OTC fund orders in a paged table, backed by the list and page list inherited as mxList.
 * createTableView sets the cell factories, sorts the full list newest-first by order time and
 * binds the table to the current page. The injected OtcFundOrderModel supplies the data through
 * getList and getModel, and refresh asks it to query again. predicate matches each order against
 * the search box. Export and copy work on the whole list, not only the visible page.
 */
package cms.tmx.query.otc.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.ObSingleOrderNeeq;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.query.otc.models.OtcFundOrderModel;
import cms.tmx.query.utils.SideCell;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;

import javax.inject.Inject;

public class OtcFundOrderPart extends MxPagePart<Order, ObSingleOrderNeeq> {

	/** 操作 */
	@FXML
	protected TableColumn<ObSingleOrderNeeq, MxNode> side;
	/** 错误原因 */
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> errInfo;
	/** 资金账号 */
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> userName;
	/** 需求数量 */
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> orderQty;
	@FXML
	protected TableColumn<ObSingleOrderNeeq,Number> cumQty;
	@FXML
	protected TableColumn<ObSingleOrderNeeq,Number> wthQty;
	/** 需求价格 */
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> price;
	/**委托金额*/
	@FXML
	protected TableColumn<ObSingleOrderNeeq,Number> orderAmount;
	/** 委托价格 */
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> avgPx;
	/** 合约价值 */
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> totalValue;
	@Inject
	protected MxAlert alert;
	@Inject
	private OtcFundOrderModel otcOrderModel;
	/** 证券子类型 */
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> securitySubType;
	/** 交易组名 */
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> securityGroup;
	/** 成交类型 */
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> matchType;
	/** 冻结保证金 */
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> frozenMargin;
	
	/**
	 * The sort runs before setItems, so the first page the table shows is already in newest-first
	 * order.
	 */
	protected void createTableView() {
		TableUtils.initValueFactory(tableView);
		side.setCellFactory(column -> new SideCell<>());
		userName.setCellValueFactory(data -> data.getValue().userNameProperty());
		// The tooltip shows the row's error text in full, since the cell itself may be too narrow
		// to show it all.
		errInfo.setCellFactory(column -> {
			final TooltipTableCell<ObSingleOrderNeeq, String> tooltipTableCell = new TooltipTableCell<ObSingleOrderNeeq, String>() {
				
				@Override
				public String tooltip() {
					// Reused cells can sit on empty rows with no item, and these get a null
					// tooltip instead of reading an order.
					if (getTableRow().getItem() != null) {
						final ObSingleOrderNeeq singleOrder = getValue();
						return singleOrder.getErrInfo();
					}
					return null;
				}
			};
			return tooltipTableCell;
		});
		orderQty.setCellFactory(column -> {
			// This is an edit cell, but the column is made non-editable on the next line, so
			// quantities are only displayed.
			return new EditTableCell<ObSingleOrderNeeq>(2);
		});
		orderQty.setEditable(false);
		cumQty.setCellFactory(column -> new DoubleTableCell());
		wthQty.setCellFactory(column -> new NumberTableCell());
		price.setCellFactory(column -> new DoubleTableCell());
		orderAmount.setCellFactory(column -> new DoubleTableCell());
		frozenMargin.setCellFactory(column -> new DoubleTableCell());
		avgPx.setCellFactory(column -> new DoubleTableCell());
		totalValue.setCellFactory(column -> new DoubleTableCell());
		tableView.setPlaceholder(new Label());
		// The comparator compares o2 to o1, which gives descending order: an order at 10:05 sorts
		// ahead of one at 09:30.
		mxList.getList().sort((o1,o2) -> {return o2.getOrdTime().compareTo(o1.getOrdTime());});
		tableView.setItems(mxList.getPageList());
	}

	@FXML
	public void exportExcel() {
		// The list is snapshotted while holding its lock, so the background export never iterates
		// a list that another thread is changing.
		final List<Order> listOrder = new ArrayList<>();
		synchronized (mxList.getList()) {
			listOrder.addAll(mxList.getList());
		}
		// The Excel write runs on the inherited executor, off the FX thread. Because of that, a
		// failure must go through Platform.runLater before showing the alert.
		exe.execute(() -> {
			try {
				ExcelUtils.writeExcel(tableView, listOrder, "委托查询");
			} catch (final Exception e) {
				logger.error("导出EXCEL异常", e);
				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			}
		});
	}
	
	@FXML
	protected void copy() {
		// The full list is passed, not the page list, so the copy covers every order and not only
		// the current page.
		TableUtils.copyContentWithHead(tableView, mxList.getList());
	}

	/**
	 * Uses the same newest-first comparator as createTableView, and can be called to restore that
	 * order later.
	 */
	public void defaultSort() {
		mxList.getList().sort((o1,o2) -> {return o2.getOrdTime().compareTo(o1.getOrdTime());});
	}

	@FXML
	protected void refresh() {
		// A failed query, whether it throws Exception or MException, is logged and shown as an
		// error alert on the FX thread; nothing is rethrown.
		try {
			otcOrderModel.query();
		} catch (Exception | MException e) {
			Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error(e.getMessage(),e);
		}
	}

	protected List<Order> getList() {
		return otcOrderModel.getList();
	}

	@Override
	protected MxModel getModel() {
		return otcOrderModel;
	}

	@Override
	protected boolean predicate(Order data) {
		// The search text is trimmed and upper-cased, and so are the code and name, which makes
		// those matches case-insensitive. For example, " abc " matches the symbol "Abc Fund".
		// orderId is compared as-is. Empty text matches every order, because contains("") is true.
		final String text = searchText.getText().trim().toUpperCase();
		final String code =  data.getInstrument().getSecurityId().toUpperCase();
		final String name = data.getInstrument().getSymbol().toUpperCase();
		final String orderId = data.getExtOrderId();
		if (code.contains(text) || orderId.contains(text) || name.contains(text)) {
			return true;
		}
		return false;
	}

	
}
