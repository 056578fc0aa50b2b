/*
 * Pins the results of the rounding and count helpers in MathUtils and DecimalUtils, the paging and
 * comparison in ListUtils, and the length of DateTimeUtils' date.
 */
package cms.tmx.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class RoundingTest {

	@Test
	void roundsPricesAndQuantities() {
		assertEquals(1.13, MathUtils.roundPrice(1.125, 2));
		assertEquals(1000, MathUtils.calCount(109900.0, 100.0, 100));
		// A zero unit price is expected to give a count of 0 rather than a failure.
		assertEquals(0, MathUtils.calCount(1000.0, 0.0, 100));
		assertEquals(1230L, MathUtils.calCount(1234.9, 10));
		assertEquals(1.12, DecimalUtils.getValueByScale(1.129, 2, true));
		assertEquals(1.13, DecimalUtils.getValueByScale(1.121, 2, false));
		assertEquals(999, DecimalUtils.getIntMax(3));
		assertEquals(50, MathUtils.calCount(1000, 0.055, 10));
	}

	@Test
	void nullTotalWithUnitThrows() {
		// The Long cast makes null reach the two-argument calCount, which is expected to throw
		// NullPointerException.
		assertThrows(NullPointerException.class, () -> MathUtils.calCount((Long) null, 10));
	}

	@Test
	void splitsIntoPagesAndComparesLists() {
		List<List<Integer>> pages = ListUtils.split(Arrays.asList(1, 2, 3, 4, 5), 2);
		assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4), Arrays.asList(5)), pages);
		// true means the lists hold the same elements, here in a different order.
		assertEquals(true, ListUtils.checkDiffrent(Arrays.asList(1, 2), Arrays.asList(2, 1)));
		assertEquals(false, ListUtils.checkDiffrent(Arrays.asList(1, 2), Arrays.asList(1, 3)));
		// The yyyyMMdd pattern always yields eight characters.
		assertEquals(8, DateTimeUtils.getDate().length());
	}
}
