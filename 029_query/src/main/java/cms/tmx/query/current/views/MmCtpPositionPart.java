/*
 * Reuses the CtpPositionPart layout and, on each click that leaves a position selected, posts two
 * events. One carries the position itself for market-making hedge input, the other carries its
 * security code and raw direction to drive the futures trade market view.
 */
package cms.tmx.query.current.views;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.CtpPosition;

import javafx.scene.input.MouseEvent;

import javax.inject.Inject;

public class MmCtpPositionPart extends CtpPositionPart {
	@Inject
	public MmCtpPositionPart() {
		// Set in the constructor so the parent's loading picks up the same FXML as
		// CtpPositionPart.
		path = "CtpPositionPart.fxml";
	}

	@Override
	public void initialize() {
		super.initialize();

		// A click that leaves no row selected returns before any event is posted.
		tableCtpPosition.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			CtpPosition position = tableCtpPosition.getSelectionModel().getSelectedItem();
			if (position == null) {
				return;
			}

			// 做市套保持仓
			MEvent e = new MEvent();
			e.put("input_ctp_market_making", position);
			es.postEvent(MxTopic.INPUT_CTP_MARKET_MAKING, e);

			// 联动期货成交行情页面
			MEvent eCall = new MEvent();
			eCall.put(MxDict.SEC_CODE, position.getSecId());
			eCall.put(MxDict.SIDE_SELL, position.getPosiDirection().getRaw());
			es.postEvent(MxDict.INPUT_FUTURES_TRADE_MARKET, eCall);

		});
	}
}
