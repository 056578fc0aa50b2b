/*
 * Checks that an XtSingleOrder row, given a SingleOrder through update, reads back its order id,
 * order and cumulative quantities and date.
 */
package cms.tmx.http.query.marginxt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.http.api.strategy.dto.SingleOrder;

import org.junit.jupiter.api.Test;

/** The margin order rows, refreshed from another row or from an api order. */
class XtSingleOrderTest {

	@Test
	void rowIsRefreshedFromAnApiOrder() {
		SingleOrder order = new SingleOrder();
		order.setOrderId("O1");
		// Distinct quantities (300 against 100) make a swap of the two fields fail the asserts.
		order.setOrderQty(300);
		order.setCumQty(100);
		order.setOrdDate("20240102");
		XtSingleOrder row = new XtSingleOrder();
		// The Object cast makes the call resolve to the update overload taking Object.
		row.update((Object) order);
		assertEquals("O1", row.getOrderId());
		assertEquals(300, row.getOrderQty());
		assertEquals(100, row.getCumQty());
		assertEquals("20240102", row.getOrdDate());
	}
}
