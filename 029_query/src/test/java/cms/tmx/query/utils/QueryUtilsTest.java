/*
 * Checks the static helpers that label quantities by security type and market, turn a count and
 * price into an amount, and order table numbers that may be null. Worked amounts: 5 Shanghai bonds
 * at 101.2 give 5060, ten times the Shenzhen 506; 3 standard bonds give 3000 or 300, whatever the
 * price.
 */
package cms.tmx.query.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import javafx.scene.control.TableColumn;

/**
 * The unit and amount rules by which the order and position queries show quantities: bonds count
 * in lots of ten in Shanghai and by the piece in Shenzhen, standard bonds at par.
 */
class QueryUtilsTest {

	@Test
	void unitsByTypeAndMarket() {
		assertEquals("股", QueryUtils.getUnit("STOCK", "XSHE"));
		assertEquals("手", QueryUtils.getUnit("REPO", "XSHG"));
		assertEquals("张", QueryUtils.getUnit("BOND", "XSHE"));
		assertEquals("份", QueryUtils.getUnit("FUND", "XSHG"));
		// A market that is neither of the two exchanges gives an empty unit rather than any label.
		assertEquals("", QueryUtils.getUnit("BOND", "CFETS"));
	}

	@Test
	void amountsByTypeAndMarket() {
		assertEquals(5060d, QueryUtils.calAmountByMarketAndSecType("XSHG", "BOND", 5, 101.2), 1e-9);
		assertEquals(506d, QueryUtils.calAmountByMarketAndSecType("XSHE", "BOND", 5, 101.2), 1e-9);
		assertEquals(3000d, QueryUtils.calAmountByMarketAndSecType("XSHG", "STD_BOND", 3, 99), 1e-9);
		assertEquals(300d, QueryUtils.calAmountByMarketAndSecType("XSHE", "STD_BOND", 3, 99), 1e-9);
		// Stocks count one share per unit, so the amount is just 100 × 10.5.
		assertEquals(1050d, QueryUtils.calAmountByMarketAndSecType("XSHG", "STOCK", 100, 10.5), 1e-9);
	}

	@Test
	void nullNumbersSortLowest() {
		TableColumn<Object, Double> column = new TableColumn<>();
		// A null is less than any number in ascending order.
		assertEquals(-1, QueryUtils.compareNumber(column, null, 1.5));
		assertEquals(1, QueryUtils.compareNumber(column, 1.5, null));
		// In descending order the same null comparison returns 1, the sign reversed from
		// ascending.
		column.setSortType(TableColumn.SortType.DESCENDING);
		assertEquals(1, QueryUtils.compareNumber(column, null, 1.5));
	}
}
