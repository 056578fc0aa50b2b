/*
 * Shows a market-making order table: on top of the inherited order table it fills the parent id,
 * source and order type columns, and each click on a selected row posts two events. One event
 * carries the row's security id; the other carries the security code and the row's raw side.
 */
package cms.tmx.query.current.views;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.ObCtpOrder;
import cms.tmx.query.history.views.TypeCell;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;

public class CtpMmOrderPagePart extends CtpOrderPagePart {

	@FXML
	private TableColumn<ObCtpOrder, String> parentId;
	@FXML
	private TableColumn<ObCtpOrder, String> source;
	@FXML
	private TableColumn<ObCtpOrder, String> ordType;

	/** 做市单的展示与普通单有所不同，做市单展示内容比普通委托多 **/
	@FXML
	@Override
	public void initialize() {
		// The inherited setup runs first, so the table this code adds a filter to and the event
		// service are ready before the extra columns are bound.
		super.initialize();
		parentId.setCellValueFactory(data -> data.getValue().parentIdProperty());
		source.setCellValueFactory(data -> data.getValue().sourceProperty());
		ordType.setCellValueFactory(data -> data.getValue().execTypeProperty());
		ordType.setCellFactory(cell -> new TypeCell<ObCtpOrder>());

		// The filter reads the current selection; a click with no selected row posts nothing.
		tableCtpOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			ObCtpOrder order = tableCtpOrder.getSelectionModel().getSelectedItem();
			if (null == order)
				return;

			MEvent e = new MEvent();
			e.put("input_ctp_market_making", order.getSecId());
			es.postEvent(MxTopic.INPUT_CTP_MARKET_MAKING, e);
			
			MEvent eCall = new MEvent();
			eCall.put(MxDict.SEC_CODE, order.getSecId());
			eCall.put(MxDict.SIDE_SELL, order.getSideRaw());
			es.postEvent(MxDict.INPUT_FUTURES_TRADE_MARKET, eCall);
		});
	}

	@PreDestroy
	@Override
	protected void close() {
		super.close();
	}
}
