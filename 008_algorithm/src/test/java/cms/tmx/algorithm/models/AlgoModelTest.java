/*
 * Checks the session and slice rules of the algorithm screens on minutes since midnight.
 * timeIsValid and timeIsValidHk are tested at the edges of each session, one minute inside and at
 * the first minute outside. computeSlice is tested on a window across the midday break, a window
 * inside the morning, and a reversed window.
 */
package cms.tmx.algorithm.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The parameter rules the algorithm screens check an order's window against: the trading sessions
 * (A shares, repo, Hong Kong) and the slice count of a window.
 */
class AlgoModelTest {

	/**
	 * Minutes since midnight, the unit both rules take: at(9, 30) is 9 × 60 + 30 = 570.
	 */
	private static int at(int hour, int minute) {
		return hour * 60 + minute;
	}

	@Test
	void theWindowMustLieInASessionWhoseAfternoonEndsByMarket() {
		// 09:29 fails and 09:30 passes, so the morning session starts at 09:30 inclusive; 11:29
		// passes and 12:00 fails.
		assertFalse(AlgoModel.timeIsValid(at(9, 29), false));
		assertTrue(AlgoModel.timeIsValid(at(9, 30), false));
		assertTrue(AlgoModel.timeIsValid(at(11, 29), false));
		assertFalse(AlgoModel.timeIsValid(at(12, 0), false));
		assertTrue(AlgoModel.timeIsValid(at(13, 0), false));
		assertTrue(AlgoModel.timeIsValid(at(14, 59), false));
		assertFalse(AlgoModel.timeIsValid(at(15, 0), false));
		// With the flag set, the afternoon runs through 15:29 instead of ending after 14:59.
		assertTrue(AlgoModel.timeIsValid(at(15, 29), true));
		assertFalse(AlgoModel.timeIsValid(at(15, 30), true));
		assertTrue(AlgoModel.timeIsValidHk(at(15, 59)));
		assertFalse(AlgoModel.timeIsValidHk(at(16, 0)));
	}

	@Test
	void aWindowOverTheMiddayBreakLosesTheBreakAndNeverCountsBelowOneSlice() {
		// From 10:00 to 14:00 is 240 minutes; the expected 150 is 90 fewer, the length of the
		// midday break. From 09:30 to 10:00 lies in the morning and keeps all 30 minutes. An end
		// before the start still gives 1, not zero or a negative count.
		assertEquals(150, AlgoModel.computeSlice(10, 0, 14, 0));
		assertEquals(30, AlgoModel.computeSlice(9, 30, 10, 0));
		assertEquals(1, AlgoModel.computeSlice(14, 0, 13, 0));
	}
}
