/*
 * Shows unfinished orders in a table whose rows carry a checkbox flag, and lets the user cancel
 * them singly or in batches through the injected model. The table columns and the header checkbox
 * are wired in createTableView and initValue. The rows' selected flags are the shared state that
 * cancel reads, whether a double-click or a button triggers it. Order cancel-reject push events
 * are subscribed in initialize and unsubscribed in preDestroy. Export, copy, refresh and the
 * search predicate all work on the same page list.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.ObSingleOrderNeeq;
import cms.tmx.http.api.strategy.dto.OrdEvent;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.query.current.models.SgeOrderModel;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class SgeUnfinishOrderPart extends MxPagePart<Order, ObSingleOrderNeeq> {
	/**
	 * Each cell is bound to its row's selectedProperty, and that per-row flag is what cancel()
	 * collects.
	 */
	@FXML protected TableColumn<ObSingleOrderNeeq, Boolean> selected;
	@FXML protected TableColumn<ObSingleOrderNeeq, MxNode> side;//买卖方向cell
	@FXML protected TableColumn<ObSingleOrderNeeq, MxNode> positionEffect;
	@FXML protected TableColumn<ObSingleOrderNeeq, String> errInfo;
	@FXML protected TableColumn<ObSingleOrderNeeq, String> tifName;
	@FXML protected TableColumn<ObSingleOrderNeeq, Number> orderQty;
	@FXML protected TableColumn<ObSingleOrderNeeq, Number> cumQty;
	@FXML protected TableColumn<ObSingleOrderNeeq, Number> price;
	@FXML protected TableColumn<ObSingleOrderNeeq, Number> orderAmount;
	@FXML protected TableColumn<ObSingleOrderNeeq, Number> avgPx;
	@FXML protected TableColumn<ObSingleOrderNeeq, Number> donePercent;
	@FXML protected ComboBox<MxNode> cmbPriceTp;//限价-市价
	@FXML protected Spinner<Double> spnPriceFlP;//浮点正
	@FXML protected Spinner<Double> spnPriceFlU;//浮点负
	@FXML protected Label labFloatU;//价格浮动单位
	@Inject protected MxAlert alert;
	@Inject private SgeOrderModel model;
	/**
	 * Placed as the header graphic of the selected column; toggling it overwrites the flag of
	 * every row on the current page.
	 */
	protected CheckBox checkBox = new CheckBox();
    @FXML private Button btnCancelAndOrder;
    @FXML protected TableColumn<ObSingleOrderNeeq, String> securitySubType;
    @FXML protected TableColumn<ObSingleOrderNeeq, String> securityGroup;
    @FXML protected TableColumn<ObSingleOrderNeeq, String> matchType;
    private int i;

	@Override
	protected void initialize() {
		super.initialize();
		createTableView();
		// Puts the model in unfinished-order mode; refresh sets it again before each query.
		model.setUnfinishedOrder(true);
		initValue();
		// Subscribes with the field reference rejected so that preDestroy can unsubscribe the very
		// same handler object.
		es.subscribe("uap.push.OrderCancelReject", rejected);
		btnCancelAndOrder.setVisible(false);
	}

	private void initValue() {
		checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (obv, old, now) -> {
			synchronized (mxList.getPageList()) {
				// The header value is applied to every row, so unchecking the header also clears
				// rows that were ticked one by one.
				mxList.getPageList().forEach(e -> e.setSelected(now));
			}
		});
	}

	protected void createTableView() {
		TableUtils.initValueFactory(tableView);
		TableUtils.isCheckBox(selected);
		// Binding to the property makes checkbox clicks write straight back into the row object.
		selected.setCellValueFactory(data -> data.getValue().selectedProperty());
		selected.setGraphic(checkBox);
		selected.setSortable(false);
		// JavaFX checkbox cells only accept edits when the table is editable, so this line is
		// needed for the ticks to work.
		selected.getTableView().setEditable(true);// 设置表格可编辑

		// 买卖方向
		side.setCellFactory(p -> new SideCell<>());
		
		errInfo.setCellFactory(col -> new TooltipTableCell<ObSingleOrderNeeq, String>() {
			@Override
			public String tooltip() {
				// Empty rows have no item, so they return null and show no tooltip.
				if (getTableRow().getItem() != null) {
					return getValue().getErrInfo();
				}
				return null;
			}
		});
		//开平
		positionEffect.setCellValueFactory(data -> data.getValue().positionEffectProperty());
		// 已成比例
		donePercent.setCellFactory(col -> new DoubleTableCell<>());
		// 委托数量
		orderQty.setCellFactory(col -> new NumberTableCell());
		// 成交数量
		cumQty.setCellFactory(col -> new NumberTableCell());
		// 委托价
		price.setCellFactory(col -> new DoubleTableCell<>());
		// 委托金额
		orderAmount.setCellFactory(col -> new DoubleTableCell<>());
		// 成交均价
		avgPx.setCellFactory(col -> new DoubleTableCell<>());
		//有效期
		tableView.getColumns().remove(tifName);

		// An empty label keeps an empty table blank instead of showing the default placeholder
		// text.
		tableView.setPlaceholder(new Label());
		// Sorts newest first by comparing o2 with o1; for example, an order at 10:05 comes before
		// one at 09:30.
		mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
		tableView.setItems(mxList.getPageList());
		
		tableDoubleClickHandler();
	}
	
	/**
	 * 撤单拒绝事件
	 * @param event
	 */
	private void rejected(MEvent event) {
		// The push payload is parsed into OrdEvent, and one error alert is raised per order it
		// lists.
		JsonObject obj = (JsonObject) event.getObj();
		OrdEvent ordEvent = gson.fromJson(obj, OrdEvent.class);
		for (SingleOrder order : ordEvent.getOrder()) {
			alert.alert(Alert.AlertType.ERROR, order.getOrderId() + "委托撤单被拒");
		}
		logger.info("委托撤单订阅", "委托撤单订阅");
	}
	

	@FXML
	public void exportExcel() {
		// Snapshot of the page rows taken on the calling thread, so the background Excel write
		// works on a fixed list.
		List<ObSingleOrderNeeq> listOrder = new ArrayList<>();
		synchronized (mxList.getList()) {
			listOrder.addAll(mxList.getPageList());
		}
		exe.execute(() -> {
			try {
				ExcelUtils.writeExcel(tableView, listOrder, "未完成委托查询");
			} catch (Exception e) {
				logger.error("导出EXCEL异常", e);
				// The writer runs on the executor, so the alert is posted back to the FX thread.
				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			}
		});
	}
	
	protected void tableDoubleClickHandler() {
		tableView.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			if (event.getClickCount() == 2) {
				ObSingleOrderNeeq ord = tableView.getSelectionModel().getSelectedItem();
				if (ord == null) {
					return;
				}
				// The double-clicked row is ticked and cancel() runs, which also cancels any other
				// rows already ticked on the page.
				ord.setSelected(true);
				cancel();
			}
		});
	}

	@FXML 
	protected void copy() {
		TableUtils.copyContentWithHead(tableView, mxList.getPageList());
	}
	
	@FXML 
	protected void aCancel() {
		// Acts only on the highlighted row and ignores the checkboxes.
		ObSingleOrderNeeq selectedItem = tableView.getSelectionModel().getSelectedItem();
		if (selectedItem == null) {
			return;
		}
		if (!alert.alert(Alert.AlertType.CONFIRMATION, "确认撤销选中的委托?")) {
			return;
		}
		try {
			model.cancelOrder(selectedItem);
		} catch (MException e) {
			logger.error("右键撤单出错", "右键撤单出错,原因: " + e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}
	
	@FXML 
	protected void cancelAndOrder() {
	}
	
	/**
	 * Collects the ticked rows on the page. If there are none it shows an error; if the user
	 * declines it unticks them. Otherwise it cancels them one at a time, and only successes are
	 * counted: with 3 ticked and 1 throwing, it reports 2.
	 */
	@FXML protected void cancel() {
		ObservableList<ObSingleOrderNeeq> selectedItem = mxList.getPageList();
		int count = 0;
		List<ObSingleOrderNeeq> accList = new ArrayList<>();
		for (ObSingleOrderNeeq item : selectedItem) {
			if (!item.isSelected()) {
				continue;
			}
			accList.add(item);
		}
		if (accList.isEmpty()) {
			alert.alert(Alert.AlertType.ERROR, "请选择委托");
			return;
		}
		if (!alert.alert(Alert.AlertType.CONFIRMATION, "共撤" + accList.size() + "笔委托")) {
			accList.forEach(data -> data.setSelected(false));
			return;
		}
		for (ObSingleOrderNeeq item : accList) {
			try {
				model.cancelOrder(item);
				count++;
			} catch (MException e) {
				e.printStackTrace();
			}
		}
		alert.alert(Alert.AlertType.INFORMATION, "成功撤单" + count + "个");
	}

	public void defaultSort() {
		// Applies the same newest-first ordering to the full list.
		mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
	}

	@FXML
	protected void refresh() {
		try {
			model.setUnfinishedOrder(true);
			model.query();
		} catch (Exception | MException e) {
			// Any failure in the query is shown on the FX thread and logged.
			Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error(e.getMessage(), e);
		}
	}

	protected List<Order> getList() {
		return model.getList();
	}

	@Override
	protected MxModel getModel() {
		return model;
	}

	/** 按代码、名称或委托编号匹配搜索内容 */
	@Override
	protected boolean predicate(Order data) {
		// The match is a case-insensitive substring check on code and name, while orderId is
		// compared as stored. An empty search text matches every order, because contains("") is
		// true.
		String text = searchText.getText().trim().toUpperCase();
		String code = data.getInstrument().getSecurityId().toUpperCase();
		String name = data.getInstrument().getSymbol().toUpperCase();
		String orderId = data.getExtOrderId();
		if (code.contains(text)
				|| orderId.contains(text)
				|| name.contains(text)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Kept in a field so that subscribe and unSubscribe receive the same handler reference.
	 */
	protected MEventHandler rejected = this::rejected;
	protected Gson gson = new Gson();

	@PreDestroy
	@Override
	protected void preDestroy() {
		super.preDestroy();
		es.unSubscribe("uap.push.OrderCancelReject", rejected);
	}

	/**
	 * Formats numbers with thousands grouping to scale decimals (3 by default). Empty and null
	 * items clear the text so that reused cells do not keep stale values.
	 */
	public class DoubleTableCell<S> extends TableCell<S, Number> {
		private int scale = 3;

		public DoubleTableCell() {
		}

		public DoubleTableCell(int scale) {
			this.scale = scale;
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (item != null) {
					setText(StringUtils.toThousands(String.valueOf(item), scale));
				} else {
					setText(null);
				}
			} else {
				setText(null);
			}
		}
	}

}
