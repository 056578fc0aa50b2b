/*
 * Shows orders in a keyboard-driven table and lets the user cancel the selected one. init builds
 * the view from FXML, then key handlers route input. Shift+Tab or Down in the search box moves
 * focus into the table. In the table, F5 refreshes, Left and Right scroll horizontally in tenths,
 * and Enter or Delete start a cancel. A cancel asks for confirmation in a dialog, publishes the
 * orders as an event and reports the counts read back from that event.
 */
package cms.tmx.diskless.view;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.diskless.ContentInterface;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.query.current.models.CcsCancelFactory;
import cms.tmx.query.current.views.CcsCancelConfirmDialog;
import cms.tmx.query.current.views.CcsOrderPart;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The table, search box and content are inherited from CcsOrderPart; this class adds the key
 * handling, the cancel flow and the ContentInterface accessors.
 */
public class DisklessOrderPart extends CcsOrderPart implements ContentInterface {

	private static final Logger logger = LogManager.getLogger(DisklessOrderPart.class);

	@FXML
	private Button refreshBtn;
	/**
	 * Found on the first Left or Right press among the table's .scroll-bar nodes and then cached;
	 * if several are horizontal, the last one visited is kept.
	 */
	private ScrollBar horizontalBar;
	private Class<? extends ContentInterface> clazz;

	@Inject
	private MxAlert alert;
	@Inject
	private MObjFactory of;
	@Inject
	private MEventService es;
	@Inject
	protected CcsCancelFactory ccf;
	@Inject
	protected DialogFactory df;

	public static final String TIP = "请选择要进行操作的记录";

	/**
	 * If the FXML fails to load, the error is logged and init returns early, so the column and
	 * button stay visible and no CLOSE_MENU subscription is made.
	 */
	@PostConstruct
	public void init() {
		try {
			loadFXML();
			resoreTable();
			startRecord();
			resetFocus();

			initKeyPressHandler();
		} catch (IOException e) {
			logger.error("load diskless order fxml error", e);
			return;
		}

		colReference.setVisible(false);
		refreshBtn.setVisible(false);

		// Only an event whose CLOSE_PART flag is true moves focus back; runLater queues the
		// request on the FX application thread.
		es.subscribe(MxTopic.CLOSE_MENU, (event) -> {
			boolean close = event.getBool(MxDict.CLOSE_PART);
			if (close) {
				Platform.runLater(() -> searchText.requestFocus());
			}
		});
	}

	private void initKeyPressHandler() {
		// The selection is cleared before focusing the table so the focus listener below selects
		// row 0 when rows exist.
		searchText.setOnKeyPressed((KeyEvent event) -> {
			if ((event.isShiftDown() && KeyCode.TAB == event.getCode()) || KeyCode.DOWN == event.getCode()) {
				Platform.runLater(() -> {
					tableOrder.getSelectionModel().clearSelection();
					tableOrder.requestFocus();
				});
			}
		});
		// F5 refreshes, while Tab and Shift send focus back to the search box; any other key not
		// matched below does nothing.
		tableOrder.setOnKeyPressed((key) -> {
			if (KeyCode.F5 == key.getCode()) {
				refresh();
			} else if (!(KeyCode.TAB == key.getCode() || KeyCode.SHIFT == key.getCode())) {
				// 左右键按步滚动表格的水平滚动条，回车或删除键撤单
				if (KeyCode.RIGHT == key.getCode()) {
					// 获取页面全部的scrollbar
					if (horizontalBar == null) {
						Set<Node> allBar = tableOrder.lookupAll(".scroll-bar");// 根据样式名获取
						for (Node node : allBar) {
							ScrollBar bar = ScrollBar.class.cast(node);
							if (bar.getOrientation() == Orientation.HORIZONTAL) {// 过滤水平方向的
								horizontalBar = bar;// 找到水平方向的scrollebar
							}
						}
						// 没有，return
						if (horizontalBar == null) {
							return;
						}
					}
					// Example: max 200 gives a step of 20; from 190, 210 is not below 200, so the
					// bar is clamped to 200.
					double step = horizontalBar.getMax() / 10.0;// 每次滚动最大值的十分之一
					if (horizontalBar.getValue() + step < horizontalBar.getMax()) {// 是否超过最大值
						horizontalBar.setValue(horizontalBar.getValue() + step);// 向右滚动一步
					} else {
						horizontalBar.setValue(horizontalBar.getMax());// 直接滚动到最右边
					}
				} else if (KeyCode.LEFT == key.getCode()) {
					// 获取页面全部的scrollbar
					if (horizontalBar == null) {
						Set<Node> allBar = tableOrder.lookupAll(".scroll-bar");// 根据样式名获取
						for (Node node : allBar) {
							ScrollBar bar = ScrollBar.class.cast(node);
							if (bar.getOrientation() == Orientation.HORIZONTAL) {// 过滤水平方向的
								horizontalBar = bar;// 找到水平方向的scrollebar
							}
						}
						// 没有，return
						if (horizontalBar == null) {
							return;
						}
					}
					double step = horizontalBar.getMax() / 10.0;// 每次滚动最大值的十分之一
					// From 15 with a step of 20, 15 - 20 is not above 0, so the bar is set to 0.
					if (horizontalBar.getValue() - step > 0) {// 是否小于0
						horizontalBar.setValue(horizontalBar.getValue() - step);// 向左滚动一步
					} else {
						horizontalBar.setValue(0);// 直接滚动到最左边
					}
				} else if (KeyCode.ENTER == key.getCode() || KeyCode.DELETE == key.getCode()) {
					CcsOrder order = tableOrder.getSelectionModel().getSelectedItem();
					if (order == null) {
						return;
					} else {
						// Only an order whose raw status is exactly "48" goes to the cancel flow;
						// any other status only gets a warning.
						if ("48".equals(order.getOrdStatus().getRaw())) {
							List<CcsOrder> orders = new ArrayList<>();
							orders.add(order);
							ordersCancel(orders, "撤单确认");
						} else {
							alert.alert(AlertType.WARNING, "订单当前状态无法撤单");
						}
					}
				}
			} else {
				Platform.runLater(() -> searchText.requestFocus());
			}
		});
		// Entering the table with nothing selected picks the first row, so Enter or Delete right
		// away has a target.
		tableOrder.focusedProperty().addListener((observable, oldValue, newValue) -> {

			if (newValue && null == tableOrder.getSelectionModel().getSelectedItem() && !tableOrder.getItems().isEmpty()) {

				tableOrder.getSelectionModel().select(0);

			}

		});
	}

	@Override
	public Parent getContent() {
		return this.content;
	}

	@Override
	protected URL getFXMLLocation() {
		// Falls back to an .fxml named after the runtime class, resolved next to this class, e.g.
		// DisklessOrderPart.fxml.
		URL url = super.getFXMLLocation();
		if (url == null) {
			url = DisklessOrderPart.class.getResource(this.getClass().getSimpleName() + ".fxml");
		}
		return url;
	}

	@Override
	public void resetFocus() {

		// init calls this right after loading, so the part opens with an empty search and no
		// selected row.
		Platform.runLater(() -> {
			tableOrder.getSelectionModel().clearSelection();
			searchText.requestFocus();
			searchText.clear();
			lstnModel.invalidated(null);
		});
	}

	@Override
	public String getName() {

		return "当日委托";
	}

	@Override
	public String getHotKeyBook() {
		return "ESC：退出全屏。F12退出系统。";
	}

	/**
	 * The flow goes on only when alert.check passes for a non-empty list, with TIP as its error
	 * text.
	 */
	private void ordersCancel(List<CcsOrder> list, String dialogName) {
		if (this.alert.check(!list.isEmpty(), AlertType.ERROR, TIP)) {
			// If the confirmation is not accepted, nothing is sent.
			if (this.createDialog(list, dialogName))
				return;
			if (list.size() < 1) {
				alert.alert(AlertType.WARNING, "订单状态已改变，无法撤单！");
				return;
			}
			// The counts in the message are read from this same event after sendEvent returns, so
			// they show what the CCS_CANCEL_ORDER handlers stored in it.
			MEvent event = new MEvent();
			event.setObj(list);
			this.es.sendEvent(MxDict.CCS_CANCEL_ORDER, event);
			alert.alert(AlertType.INFORMATION, "撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n失败："
					+ event.getInt(MxDict.FAIL_COUNT) + "笔");
		}
	}

	/**
	 * Builds one cancel entry per order for the confirmation dialog and returns true when launch
	 * gives anything but OK, telling the caller to stop.
	 */
	private boolean createDialog(List<CcsOrder> list, String dialogName) {
		CcsCancelConfirmDialog obj = of.create(CcsCancelConfirmDialog.class);
		List<CcsCancelEntrust> enList = new LinkedList<>();
		CcsCancelEntrust en;
		for (CcsOrder or : list) {
			en = ccf.createCcsSingle(or.getExtAccntId(), or.getExtSecAccntId());
			en.setSec(or.getInstrument().getSecId());
			en.setSecName(or.getInstrument().getSymbol());
			en.setAcc(or.getInvestorId());
			en.setSecAcc(or.getInverstorSecId());
			en.setSecType(or.getInstrument().getSecType());
			en.setMarket(or.getInstrument().getMarket().getRaw());
			en.setOrderType(or.getOrdType());
			en.setSide(or.getSide());
			en.setTip("".equals(or.getOrderId()) ? null : "委托编号：" + or.getOrderId());
			// Only the unfilled remainder is cancelled: 1000 ordered with 300 filled gives 700.
			en.setQuantity(or.getOrderQty() - or.getCumQty());
			en.setPrice(or.getPrice());
			// For market XSHG with type BOND the amount is multiplied by 10: 100 at 99.5 gives
			// 99500 instead of 9950.
			if ("XSHG".equals(or.getInstrument().getMarket().getRaw()) && "BOND".equals(or.getInstrument().getSecType())) {
				en.setAmt(en.getQuantity() * en.getPrice() * 10);
			} else {
				en.setAmt(en.getQuantity() * en.getPrice());
			}
			enList.add(en);
		}
		obj.setList(enList);
		obj.setDialogType("撤单");
		obj.setIsDiskless(true);
		MxDialog dialog = df.create(obj, dialogName);
		if (dialog.launch() != ButtonType.OK) {
			return true;
		}
		return false;
	}

	@Override
	public void sendMsgToPart(Object obj) {
	}

	@Override
	public void setP(BorderPane p) {
	}

	@Override
	public void setReturnClass(Class<? extends ContentInterface> clazz) {
		this.clazz = clazz;
	}

	@Override
	public Class<? extends ContentInterface> getReturnClass() {
		return this.clazz;
	}

}
