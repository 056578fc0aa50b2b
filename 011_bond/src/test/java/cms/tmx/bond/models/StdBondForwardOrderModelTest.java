/*
 * Checks that StdBondForwardOrderModel lists a forward order submitted through
 * StdBondForwardTradeModel and then folds OrdEvent pushes into that list. The push is built by
 * serializing an OrdEvent to JSON with Gson and is sent on the uap.push.OrdEvent topic. The model
 * must match each pushed order to a listed one by order id, updating known orders and adding
 * unknown ones.
 */
package cms.tmx.bond.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import cms.tmx.bond.BondTest;
import cms.tmx.core.MEvent;
import cms.tmx.entity.data.StdBondForward;
import cms.tmx.http.api.strategy.dto.OrdEvent;
import cms.tmx.http.api.strategy.dto.OrdStatus;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.api.strategy.dto.SingleOrder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Standard bond forwards: an order sent from the trade panel is listed, then kept up by pushes. */
class StdBondForwardOrderModelTest extends BondTest {

	@Test
	void listsTheForwardOrdersAndMergesPushesByOrderId() throws Throwable {
		// the trade panel's model sends a buy of 0.5 lots at 99.5 on the selected forward
		StdBondForwardTradeModel trade = fx.make(StdBondForwardTradeModel.class);
		trade.refItem = ref(new StdBondForward(), "CDB2509", "XCFE", "FORWARD");
		trade.setBuy(true);
		trade.setPrice(99.5);
		trade.setCount(0.5);
		trade.setTime("16:30");
		trade.submit();

		StdBondForwardOrderModel model = fx.make(StdBondForwardOrderModel.class);
		model.query();
		assertEquals(1, model.getList().size());
		SingleOrder listed = model.getList().get(0);
		String orderId = listed.getOrderId();
		assertEquals("CDB2509", listed.getInstrument().getSecurityId());
		// The submitted buy is listed as SIDE_BID, while the push below uses SIDE_BUY; the merge
		// checks compare ids and status only, never side.
		assertEquals(Side.SIDE_BID, listed.getSide());
		// A count of 0.5 becomes an order quantity of 0.5 × 10,000,000 = 5,000,000.
		assertEquals(5000000, listed.getOrderQty());
		assertEquals(OrdStatus.ORD_STATUS_NEW, listed.getOrdStatus());

		// a push of the known order updates the listed object in place; an unknown one is added
		SingleOrder done = new SingleOrder();
		done.setOrderId(orderId);
		done.setSide(Side.SIDE_BUY);
		done.setOrdStatus(OrdStatus.ORD_STATUS_FILLED);
		SingleOrder other = new SingleOrder();
		other.setOrderId("P1");
		other.setSide(Side.SIDE_SELL);
		OrdEvent push = new OrdEvent();
		push.setOrder(Arrays.asList(done, other));
		MEvent e = new MEvent();
		// The event carries a JsonObject, not the OrdEvent itself, so the model's push handler has
		// to convert it back.
		e.setObj(new Gson().toJsonTree(push).getAsJsonObject());
		fx.es.sendEvent("uap.push.OrdEvent", e);

		assertEquals(2, model.getList().size());
		// assertSame proves the existing SingleOrder was updated in place rather than replaced,
		// and the unknown P1 is appended after it.
		assertSame(listed, model.getList().get(0));
		assertEquals(OrdStatus.ORD_STATUS_FILLED, listed.getOrdStatus());
		assertEquals("P1", model.getList().get(1).getOrderId());
	}
}
