/*
 * Checks the static rules of BondUtils and the keyword lists of FormulaModel, with no fixture.
 * codes turns a FormulaModel.values list into its codes, so the tests can check membership, first
 * entry and size.
 */
package cms.tmx.bond;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.bond.models.FormulaModel;
import cms.tmx.control.search.Match;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the X-Bond and X-Swap strategy screens rest on. */
class BondRulesTest {

	@Test
	void quoteSourcesMapBothWaysAndUnknownOnesGiveNothing() {
		// The bid name and the offer name both map to the same source code; the reverse lookup
		// takes a flag that picks the side's prefix.
		assertEquals("TP", BondUtils.getSource("BID_国利"));
		assertEquals("TP", BondUtils.getSource("OFR_国利"));
		assertEquals("BID_国利", BondUtils.getSourceName("TP", true));
		assertEquals("OFR_最优", BondUtils.getSourceName("BEST", false));
		// An unknown name and a null source both give an empty string, not null.
		assertEquals("", BondUtils.getSource("BID_x"));
		assertEquals("", BondUtils.getSourceName(null, true));
	}

	@Test
	void priceTextIsAPlainNonNegativeDecimal() {
		assertTrue(BondUtils.isMatch("0"));
		// A trailing point is accepted, while a leading zero followed by other digits is refused.
		assertTrue(BondUtils.isMatch("3."));
		assertTrue(BondUtils.isMatch("101.25"));
		assertFalse(BondUtils.isMatch("012"));
		assertFalse(BondUtils.isMatch("-1"));
		assertFalse(BondUtils.isMatch(""));
	}

	@Test
	void formulaKeywordsGiveXBondThreeLevelsAndXSwapTenAfterThePricing() {
		FormulaModel m = new FormulaModel();
		List<String> xbond = codes(m, FormulaModel.XBOND);
		assertTrue(xbond.contains("BID_3"));
		assertFalse(xbond.contains("BID_4"));
		assertTrue(codes(m, FormulaModel.XSWAP).contains("ASK_QTY_10"));
		List<String> both = codes(m, FormulaModel.XSWAP_XBOND);
		// The combined list starts with the pricing code and is exactly one entry longer than the
		// X-Bond list.
		assertEquals("PRICING_PX", both.get(0));
		assertEquals(xbond.size() + 1, both.size());
	}

	private static List<String> codes(FormulaModel m, String type) {
		List<String> out = new ArrayList<>();
		for (Match match : m.values(type)) {
			out.add(match.getCode());
		}
		return out;
	}
}
