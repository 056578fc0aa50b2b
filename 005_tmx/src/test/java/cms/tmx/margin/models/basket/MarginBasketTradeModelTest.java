/*
 * Checks the basket screen's model end to end: items for one fund account are entrusted, and the
 * margin order query of that account lists what was sent. Three items are given, one with count 0.
 * Only the two with a count are expected to arrive, priced and sized as entered and carrying the
 * market indicator chosen on the screen.
 */
package cms.tmx.margin.models.basket;

import static cms.tmx.margin.MarginFixture.account;
import static cms.tmx.margin.MarginFixture.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.http.query.marginxt.XtSingleOrder;
import cms.tmx.margin.MarginJobTest;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * A margin basket placed through the basket screen's model: sent to the credit counter (the REST
 * stand-in at margin.url) with the business type chosen on the screen, and shown by the margin
 * order query of its account.
 */
class MarginBasketTradeModelTest extends MarginJobTest {

	@Test
	void aPlacedBasketIsShownByTheOrderQueryOfItsAccount() throws Throwable {
		MarginBasketPlaceModel model = fx.make(MarginBasketPlaceModel.class);
		model.getBi().setBasket(new Basket());
		model.getMarketIndicator().setRaw("3");
		CcsFundAccount a = account("C1");
		model.getItems().addAll(item(a, "600000", "49", 200, 6.75), item(a, "600001", "50", 300, 8.2), // 600000 under its bid: open
				item(a, "600002", "49", 0, 3.1));

		BasketSubmitResult result = model.entrust();

		// All items share account C1, so they go as one batch and one success is counted.
		assertEquals(1, result.getSuccessedTimes().get());
		Map<String, XtSingleOrder> orders = fx.orders(a, false).stream()
				.collect(Collectors.toMap(o -> o.getInstrument().getSecurityId(), Function.identity()));
		// 600002 has count 0 and is expected to be left out of what is sent.
		assertEquals(Set.of("600000", "600001"), orders.keySet());
		XtSingleOrder sell = orders.get("600001");
		assertEquals(300, sell.getOrderQty());
		assertEquals(8.2, sell.getPrice());
		// Screen indicator "3" is expected to arrive as CASH_BUY on the order.
		assertEquals("CASH_BUY", sell.getInstrument().getMarketIndicator());
		assertEquals("SC1", sell.getExtSecAccntId());
		assertEquals(2, fx.orders(a, true).size());
		// Account C2 had no items, so its query stays empty.
		assertTrue(fx.orders(account("C2"), false).isEmpty());
	}
}
