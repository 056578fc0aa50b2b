/*
 * Current unfinished-order view for treasury futures that adds filtering by order type, contract
 * code and free text on top of the base unfinished-order table. The predicate pd reads both combo
 * boxes and the search field, and lstnSearch is attached to both combo boxes so a new choice
 * triggers it. Events on MONITOR_CANCEL_ORDER cancel listed non-hedge orders at a given price.
 * withdraw forwards market-making and arbitrage orders to stop-cancel handling. The subscription
 * and the reference-data listener are taken in initialize and released in close.
 */
package futures.arbitrage.views;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.views.CtpUnfinishedOrderPart;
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

/**
 * 国债期货当前委托
 */
public class FutureArbitrageCtpUnfiOrderPart extends CtpUnfinishedOrderPart {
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
	 * Kept in a field so the same instance can be passed to unSubscribe in close.
	 */
	private MEventHandler handler = event -> {
		calcelSpecifiedPrice(event);
	};
	
	private void calcelSpecifiedPrice(MEvent event) {
		List<CtpOrder> newList = new ArrayList<>();
		// The model list is copied under its own lock so the scan below never iterates a list that
		// is being changed, and cancel gets one stable batch.
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}

		List<CtpOrder> cancelList = new ArrayList<>();
		double price = event.getDouble("price");
		for (CtpOrder order : newList) {
			// The price must match exactly, and hedge orders (对冲单) are kept. Example: an event
			// with price 101.5 cancels every other listed order priced 101.5 in a single cancel
			// call.
			if (order.getPrice() == price && !order.getExecType().equals("对冲单")) {
				cancelList.add(order);
			}
		}
		model.cancel(cancelList);
	}

	@Override
	protected void initValues() {
		super.initValues();
		ObservableList<String> type = FxUtils.newList();
		type.add("全部");
		type.add("普通单");
		type.add("对冲单");
		type.add("做市单");
		type.add("非做市单");
		type.add("算法");
		type.add("组合套利");
		cmbType.setItems(type);
		cmbType.setValue("全部");
		
		ObservableList<String> code = FxUtils.newList();
		code.add("全部");
		// The first choice, 全部, means no code filter; the treasury futures codes taken from the
		// FUT reference items follow it.
		code.addAll(getNationalDebtCode(refMng.getItems(new String[] { "FUT" })));
		cmbCode.setItems(code);
		cmbCode.setValue("全部");
	}


	@Override
	@FXML
	public void initialize() {
		es.subscribe(MxTopic.MONITOR_CANCEL_ORDER, handler);
		super.initialize();
		
		colParentId.setCellValueFactory(
				data -> new SimpleStringProperty(data.getValue().getParentId()));	
		colSource.setCellValueFactory(
				data -> new SimpleStringProperty(data.getValue().getBaseId()));
		colExecModeId.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getExecModeId()));
		colType.setCellValueFactory(
				data -> new SimpleStringProperty(data.getValue().getExecType()));
		colType.setCellFactory(cell -> new TypeCell());
		
		// Weak wrappers let the combo boxes hold lstnSearch without keeping it alive on their own.
		cmbType.getSelectionModel().selectedItemProperty().addListener(new WeakInvalidationListener(lstnSearch));
		cmbCode.getSelectionModel().selectedItemProperty().addListener(new WeakInvalidationListener(lstnSearch));

		// This listener is strong, so close must remove it.
		refMng.changedProperty().addListener(listenerRefMng);

		// 点击表格行事件
		tableCtpUnOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			CtpOrder order = tableCtpUnOrder.getSelectionModel().getSelectedItem();
			if (order == null) {
				return;
			}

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
	@PreDestroy
	protected void close() {
		super.close();
		es.unSubscribe("future.cross.order.select.changed", handler);
		refMng.changedProperty().removeListener(listenerRefMng);
		es.unSubscribe(MxTopic.MONITOR_CANCEL_ORDER, handler);
	}

	private Predicate<CtpOrder> pd = en -> {
		String type = en.getExecType();
		String typeSelected = cmbType.getSelectionModel().getSelectedItem();
		if (cmbCode.getSelectionModel() == null) {
			return false;
		}
		// 全部 is appended to the upper-cased security id before the containment test. So 全部 matches
		// every order, and a chosen code matches any id containing it; for example, T2406 matches
		// t2406.
		if (!("" + en.getInstrument().getSecId().toUpperCase() + "全部")
				.contains(cmbCode.getSelectionModel().getSelectedItem())) {
			return false;
		}
		// The cases fall through. An exact match for 普通单, 对冲单 or 做市单 also passes the later
		// contains checks, so each of those ends as an equality test. 算法 and 组合套利 need the type to
		// contain the text. 非做市单 excludes only 做市单, and 全部 passes every type.
		switch (typeSelected) {
		case "普通单":
		case "对冲单":
		case "做市单":
			if (!type.equals(typeSelected)) {
				return false;
			}
		case "算法":
			if (!type.contains(typeSelected)) {
				return false;
			}
		case "组合套利":
			if (!type.contains(typeSelected)) {
				return false;
			}
			break;
		case "非做市单":
			if ("做市单".equals(type)) {
				return false;
			}
			break;
		default:
			break;
		}

		// Empty search text matches every order, since each contains check then succeeds. The
		// source field is compared without upper-casing.
		String text = searchText.getText().toUpperCase().trim();
		if (!en.getInstrument().getSecId().toUpperCase().contains(text)
				&& !en.getInstrument().getSymbol().toUpperCase().contains(text)
				&& !en.getUserId().toUpperCase().contains(text)
				&& !en.getSource().contains(text)
				&& !en.getUserName().toUpperCase().contains(text)) {
			return false;
		}
		return true;
	};

	private InvalidationListener listenerRefMng = ob -> {
		// The rebuild is queued on the FX thread because it changes UI controls, and the selection
		// resets to 全部.
		Platform.runLater(() -> {
			ObservableList<String> code = FxUtils.newList();
			code.add("全部");
			code.addAll(getNationalDebtCode(refMng.getItems(new String[] { "FUT" })));
			cmbCode.setItems(code);
			cmbCode.setValue("全部");
		});
	};

	protected Predicate<CtpOrder> getPredicate() {
		return pd;
	}
	
	/**
	 * 将当前委托中的做市单和套利单发送至停机撤单处理
	 */
	@FXML
	public void withdraw() {
		List<CtpOrder> orderList = new LinkedList<>();
		// Only rows currently in the table are checked, and only the exact types 做市单 and 套利单 are
		// sent.
		tableCtpUnOrder.getItems().forEach(item -> {
			if (item.getExecType().equals("做市单") ||
					item.getExecType().equals("套利单")) {
				orderList.add(item);
			}
		});
		
		// No event is posted when no row qualifies.
		if (orderList.size() > 0) {
			MEvent eCall = new MEvent();
			eCall.setObj(orderList);
			es.postEvent(MxDict.INPUT_FUTURES_STOPPED_CANCEL_MARKET, eCall);
		}
	}
}
