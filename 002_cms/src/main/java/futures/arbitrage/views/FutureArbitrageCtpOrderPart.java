/*
 * Order query table for futures arbitrage that adds parent id, source and execution type columns
 * to the base order page. Clicking a row broadcasts that row's security id and side through the
 * event service. exportExcel writes the table to a workbook on a background executor.
 */
package futures.arbitrage.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.ObCtpOrder;
import cms.tmx.query.current.views.CtpOrderPagePart;
import cms.tmx.query.history.views.TypeCell;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FutureArbitrageCtpOrderPart extends CtpOrderPagePart {
	@FXML
	private TableColumn<ObCtpOrder, String> parentId;
	@FXML
	private TableColumn<ObCtpOrder, String> source;
	@FXML
	private TableColumn<ObCtpOrder, String> ordType;

	private static final Logger logger = LogManager.getLogger(FutureArbitrageCtpOrderPart.class);

	@Inject
	private MxAlert alert;

	@Override
	@FXML
	public void initialize() {
		super.initialize();
		parentId.setCellValueFactory(data -> data.getValue().parentIdProperty());
		source.setCellValueFactory(data -> data.getValue().sourceProperty());
		ordType.setCellValueFactory(data -> data.getValue().execTypeProperty());
		ordType.setCellFactory(cell -> new TypeCell());

		// 点击表格行事件
		tableCtpOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			ObCtpOrder order = tableCtpOrder.getSelectionModel().getSelectedItem();
			// With no selected row, for example after a click on empty space, nothing is posted.
			if (order == null) {
				return;
			}

			MEvent e = new MEvent();
			e.put("input_ctp_market_making", order.getSecId());
			es.postEvent(MxTopic.INPUT_CTP_MARKET_MAKING, e);

			MEvent eCall = new MEvent();
			eCall.put(MxDict.SEC_CODE, order.getSecId());
			// The raw side value travels under the SIDE_SELL key, whichever side the order
			// actually has.
			eCall.put(MxDict.SIDE_SELL, order.getSideRaw());
			es.postEvent(MxDict.INPUT_FUTURES_TRADE_MARKET, eCall);
		});
	}

	public void exportExcel() {
		// The export runs on the executor so the UI thread is not blocked. The error alert is
		// pushed back through Platform.runLater because JavaFX dialogs must be shown on the FX
		// thread.
		exe.execute(() -> {
			try {
				ExcelUtils.writeExcel(tableCtpOrder, "委托查询");
			} catch (Exception e) {
				logger.error("导出EXCEL异常", e);
				Platform.runLater(() -> {
					alert.alert(Alert.AlertType.ERROR, e.getMessage());
				});
			}
		});
	}

	@Override
	@PreDestroy
	protected void close() {
		super.close();
	}
}
