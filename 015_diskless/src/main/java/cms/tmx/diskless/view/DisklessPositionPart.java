/*
 * Shows positions in a keyboard-driven table and turns arrow keys into trade requests. init loads
 * the FXML view, installs the key handlers, hides the refresh button and subscribes to CLOSE_MENU.
 * In the table, F5 refreshes, and Tab or Shift send focus back to the search box. Left publishes
 * the selected position on DISKLESS_POS_TRADE with diskless_side "sell", and Right does the same
 * with "buy". The receiver gets the position itself as the event object.
 */
package cms.tmx.diskless.view;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.diskless.ContentInterface;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.query.current.views.CcsPositionPart;

import java.io.IOException;
import java.net.URL;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The table, search box, alert and event service come from CcsPositionPart; this class adds
 * keyboard trading and the ContentInterface accessors.
 */
public class DisklessPositionPart extends CcsPositionPart implements ContentInterface {
	private static final Logger logger = LogManager.getLogger(DisklessPositionPart.class);

	@FXML
	private Button refreshBtn;
	private ScrollBar horizontalBar;
	private Class<? extends ContentInterface> clazz;

	/**
	 * If the FXML fails to load, the error is logged and init returns before the CLOSE_MENU
	 * subscription, and hideControl is skipped because it comes after the failing call.
	 */
	@PostConstruct
	public void init() {
		try {
			loadFXML();
			resoreTable();
			startRecord();
			resetFocus();

			initKeyPressHandler();
			hideControl();

		} catch (IOException e) {
			logger.error("load diskless order fxml error", e);
			return;
		}

		// Only an event whose CLOSE_PART flag is true sends focus back to the search box, queued
		// on the FX application thread.
		es.subscribe(MxTopic.CLOSE_MENU, (event) -> {
			boolean close = event.getBool(MxDict.CLOSE_PART);
			if (close) {
				Platform.runLater(() -> searchText.requestFocus());
			}
		});
	}

	private void hideControl() {
		this.refreshBtn.setVisible(false);
	}

	private void initKeyPressHandler() {
		// The selection is cleared before the table takes focus, so the focus listener below then
		// picks row 0 when rows exist.
		searchText.setOnKeyPressed((KeyEvent event) -> {
			if ((event.isShiftDown() && KeyCode.TAB == event.getCode()) || KeyCode.DOWN == event.getCode()) {
				Platform.runLater(() -> {
					tablePosition.getSelectionModel().clearSelection();
					tablePosition.requestFocus();
				});
			}
		});
		tablePosition.setOnKeyPressed((key) -> {
			if (KeyCode.F5 == key.getCode()) {
				refresh();
			} else if (!(KeyCode.TAB == key.getCode() || KeyCode.SHIFT == key.getCode())) {
				// With no selected row, Left or Right only shows a warning and publishes nothing.
				if (KeyCode.LEFT == key.getCode()) {
					CcsPosition pos = tablePosition.getSelectionModel().getSelectedItem();
					if (pos == null) {
						alert.alert(AlertType.WARNING, "请选择需要卖出的持仓");
						return;
					} else {
						// The side goes under the key "diskless_side" and the position as the
						// event object, so one topic serves both buy and sell.
						MEvent mEvent = new MEvent();
						mEvent.put("diskless_side", "sell");
						mEvent.setObj(pos);
						es.sendEvent(MxTopic.DISKLESS_POS_TRADE, mEvent);
					}
				} else if (KeyCode.RIGHT == key.getCode()) {
					CcsPosition pos = tablePosition.getSelectionModel().getSelectedItem();
					if (pos == null) {
						alert.alert(AlertType.WARNING, "请选择需要买入的持仓");
						return;
					} else {
						MEvent mEvent = new MEvent();
						mEvent.put("diskless_side", "buy");
						mEvent.setObj(pos);
						es.sendEvent(MxTopic.DISKLESS_POS_TRADE, mEvent);
					}
				} else {

					if (KeyCode.RIGHT == key.getCode()) {
						// 获取页面全部的scrollbar
						if (horizontalBar == null) {
							Set<Node> allBar = tablePosition.lookupAll(".scroll-bar");// 根据样式名获取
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
						if (horizontalBar.getValue() + step < horizontalBar.getMax()) {// 是否超过最大值
							horizontalBar.setValue(horizontalBar.getValue() + step);// 向右滚动一步
						} else {
							horizontalBar.setValue(horizontalBar.getMax());// 直接滚动到最右边
						}
					} else if (KeyCode.LEFT == key.getCode()) {
						// 获取页面全部的scrollbar
						if (horizontalBar == null) {
							Set<Node> allBar = tablePosition.lookupAll(".scroll-bar");// 根据样式名获取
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
						if (horizontalBar.getValue() - step > 0) {// 是否小于0
							horizontalBar.setValue(horizontalBar.getValue() - step);// 向左滚动一步
						} else {
							horizontalBar.setValue(0);// 直接滚动到最左边
						}
					}
				}
			} else {
				Platform.runLater(() -> searchText.requestFocus());
			}
		});
		// The check runs later on the FX thread. It reselects the current row when there is one,
		// or else the first row of a non-empty table, so a trade key always finds a selection when
		// rows exist.
		tablePosition.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
			Platform.runLater(() -> {
				if (newValue) {
					if (tablePosition.getSelectionModel().getSelectedItem() != null) {
						tablePosition.getSelectionModel().select(tablePosition.getSelectionModel().getSelectedItem());
					} else if (!tablePosition.getItems().isEmpty()) {
						tablePosition.getSelectionModel().select(0);
					}
				}
			});
		});
	}

	@Override
	public Parent getContent() {
		return this.content;
	}

	@Override
	protected URL getFXMLLocation() {
		// Falls back to an .fxml named after the runtime class, resolved next to this class, e.g.
		// DisklessPositionPart.fxml.
		URL url = super.getFXMLLocation();
		if (url == null) {
			url = DisklessPositionPart.class.getResource(this.getClass().getSimpleName() + ".fxml");
		}
		return url;
	}

	@Override
	public void resetFocus() {
		// init calls this after loading, so the part opens with an empty search and no selected
		// row.
		Platform.runLater(() -> {
			tablePosition.getSelectionModel().clearSelection();
			searchText.requestFocus();
			searchText.clear();
		});
	}

	@Override
	public String getName() {
		return "股票资金";
	}

	@Override
	public String getHotKeyBook() {
		return "F5：刷新，BackSpace：返回，Tab：从表格回到搜索框，Esc：退出无盘模式";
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
