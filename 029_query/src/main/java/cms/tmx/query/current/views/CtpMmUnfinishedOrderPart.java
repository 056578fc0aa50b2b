/*
 * Lists unfinished market-making orders, narrowed by an order type combo, a contract code combo
 * and the inherited search text through the predicate handed to the parent. The code combo is
 * refilled from the reference data's futures items whenever that data signals a change. A
 * price-cancel event cancels every non-hedge order at that price. A row click posts the same two
 * events as the order page. The withdraw button sends all market-making and arbitrage orders out
 * in a single cancel event. close removes the reference data listener and the event subscriptions
 * that initialize set up.
 */
package cms.tmx.query.current.views;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.history.views.TypeCell;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;

public class CtpMmUnfinishedOrderPart extends CtpUnfinishedOrderPart {

	@FXML
	private ComboBox<String> cmbType;
	@FXML
	private ComboBox<String> cmbCode;

	@FXML
	private TableColumn<CtpOrder, String> colParentId;
	@FXML
	private TableColumn<CtpOrder, String> colSource;
	@FXML
	private TableColumn<CtpOrder, String> colType;
	@FXML
	private TableColumn<CtpOrder, Number> colExecModeId;

	/**
	 * 撤销指定价格上的非对冲单委托
	 */
	private void calcelSpecifiedPrice(MEvent event) {
		// The orders are copied while holding the list's monitor, so the scan and the cancel run
		// on a snapshot and not on the live list.
		List<CtpOrder> newList = new ArrayList<>();
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}

		List<CtpOrder> cancelList = new ArrayList<>();
		double price = event.getDouble("price");
		for (CtpOrder order : newList) {
			// Example: with price 101.5, a 做市单 and a 对冲单 both at 101.5, only the 做市单 is cancelled.
			// The prices are compared with exact double equality. model.cancel is called even when
			// nothing matched.
			if (order.getPrice() == price) {
				if (!order.getExecType().equals("对冲单")) {
					cancelList.add(order);
				}
			}
		}
		model.cancel(cancelList);
	}

	private MEventHandler handler = event -> calcelSpecifiedPrice(event);

	private Predicate<CtpOrder> pd = en -> {
		String type = en.getExecType();
		String typeSelected = cmbType.getSelectionModel().getSelectedItem();
		if (null == cmbCode.getSelectionModel()) {
			return false;
		}
		// Appending 全部 makes the "all" entry match every order. Otherwise the chosen code must be
		// a substring of the upper-cased sec id, so 'T2306' matches 't2306'.
		if (!(en.getInstrument().getSecId().toUpperCase() + "全部").contains(cmbCode.getSelectionModel().getSelectedItem())) {
			return false;
		}
		// 做市单, 对冲单 and 普通单 need an exact type match, 算法 matches any type containing it, and 非做市单
		// drops only 做市单.
		switch (typeSelected) {
		case "做市单":
		case "对冲单":
		case "普通单":
			if (!type.equals(typeSelected)) {
				return false;
			}
		case "算法":
			if (!type.contains(typeSelected)) {
				return false;
			}
			break;
		case "非做市单":
			if ("做市单".equals(type)) {
				return false;
			}
			break;
		case "全部":
		default:
			break;
		}
		// An empty search text passes every order that got this far, because every string contains
		// "". The source is compared without upper-casing.
		String text = searchText.getText().toUpperCase().trim();
		if (en.getInstrument().getSecId().toUpperCase().contains(text) || en.getInstrument().getSymbol().toUpperCase().contains(text) || en.getUserId().toUpperCase().contains(text)
				|| en.getSource().contains(text) || en.getUserName().toUpperCase().contains(text)) {
			return true;
		}
		return false;
	};

	/** 参考数据变化时刷新合约代码列表 **/
	private InvalidationListener listenerRefMng = ob -> Platform.runLater(() -> {
		// Platform.runLater puts the rebuild on the JavaFX thread whatever thread raised the
		// change. The selection is reset to 全部 each time.
		ObservableList<String> code = FxUtils.newList();
		code.add("全部");
		code.addAll(getNationalDebtCode(refMng.getItems(new String[] { "FUT" })));
		cmbCode.setItems(code);
		cmbCode.setValue("全部");
	});

	/** 做市单的展示与普通单有所不同，做市单展示内容比普通委托多 **/
	@FXML
	@Override
	public void initialize() {
		es.subscribe(MxTopic.MONITOR_CANCEL_ORDER, handler);
		super.initialize();
		colParentId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getParentId()));
		colSource.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getSource()));
		colExecModeId.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getExecModeId()));
		colType.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getExecType()));
		colType.setCellFactory(cell -> new TypeCell<CtpOrder>());
		// Only weak listeners are added here, so refiltering lasts only while lstnSearch itself
		// stays reachable.
		cmbType.getSelectionModel().selectedItemProperty().addListener(new WeakInvalidationListener(lstnSearch));
		cmbCode.getSelectionModel().selectedItemProperty().addListener(new WeakInvalidationListener(lstnSearch));
		refMng.changedProperty().addListener(listenerRefMng);

		// Same click behaviour as the order page, except that the raw side comes from the order's
		// side object.
		tableCtpUnOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			CtpOrder order = tableCtpUnOrder.getSelectionModel().getSelectedItem();
			if (null == order)
				return;
			MEvent e = new MEvent();
			e.put("input_ctp_market_making", order.getSecId());
			es.postEvent(MxTopic.INPUT_CTP_MARKET_MAKING, e);

			MEvent eCall = new MEvent();
			eCall.put(MxDict.SEC_CODE, order.getSecId());
			eCall.put(MxDict.SIDE_SELL, order.getSide().getRaw());
			es.postEvent(MxDict.INPUT_FUTURES_TRADE_MARKET, eCall);
		});

	}

	@Override
	protected void initValues() {
		super.initValues();

		// These entries must match the labels the predicate's switch tests; any other label falls
		// to the default and filters nothing by type.
		ObservableList<String> type = FxUtils.newList();
		type.add("全部");
		type.add("普通单");
		type.add("对冲单");
		type.add("做市单");
		type.add("非做市单");
		type.add("算法");
		cmbType.setItems(type);
		cmbType.setValue("全部");

		ObservableList<String> code = FxUtils.newList();
		code.add("全部");
		code.addAll(getNationalDebtCode(refMng.getItems(new String[] { "FUT" })));
		cmbCode.setItems(code);
		cmbCode.setValue("全部");
	}

	@PreDestroy
	@Override
	protected void close() {
		super.close();
		es.unSubscribe("future.cross.order.select.changed", handler);
		// This listener and the MONITOR_CANCEL_ORDER handler are the ones initialize registered.
		refMng.changedProperty().removeListener(listenerRefMng);
		es.unSubscribe(MxTopic.MONITOR_CANCEL_ORDER, handler);
	}

	/**
	 * 撤单按钮事件
	 */
	@FXML
	public void withdraw() {
		// Every row in the table's item list is scanned, not just the selected one, so all
		// market-making and arbitrage orders in the list are sent.
		List<CtpOrder> orderList = new LinkedList<>();
		tableCtpUnOrder.getItems().forEach(item -> {
			if (item.getExecType().equals("做市单") || item.getExecType().equals("套利单")) {
				orderList.add(item);
			}
		});
		// With no matching rows no cancel event is posted at all.
		if (orderList.size() > 0) {
			MEvent eCall = new MEvent();
			eCall.setObj(orderList);
			es.postEvent(MxDict.INPUT_FUTURES_STOPPED_CANCEL_MARKET, eCall);
		}
	}

	@Override
	protected Predicate<CtpOrder> getPredicate() {
		// The same predicate instance is returned on each call, and it reads the combos and search
		// text at the moment it is tested.
		return pd;
	}
}
