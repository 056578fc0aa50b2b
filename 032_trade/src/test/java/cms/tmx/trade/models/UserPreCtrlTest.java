/*
 * Checks UserPreCtrl.getDefPrice against a five-level MarketItem whose RefItem has a 0.01 price
 * unit and scale 2. The control reaches the item through an anonymous CcsTradePart that only
 * returns it.
 */
package cms.tmx.trade.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.trade.views.CcsTradePart;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The default order price that the trade panel fills in from the user's presets (defaults: a buy
 * takes the first ask, a sell the first bid, no float).
 */
class UserPreCtrlTest {

	private final MarketItem mi = new MarketItem(5);

	private final UserPreCtrl pre = new UserPreCtrl();

	@BeforeEach
	void setUp() {
		RefItem ref = new RefItem();
		ref.setPriceUnit(0.01);
		ref.setScale(2);
		mi.setRefItem(ref);
		pre.setPart(new CcsTradePart() {
			@Override
			public MarketItem getMarketItem() {
				return mi;
			}
		});
	}

	@Test
	void takesTheFirstAskForABuyAndTheFirstBidForASellAtThePriceScale() {
		// Worked numbers: the first ask of 10.005 comes back as 10.01 for a buy, and the first bid
		// of 9.994 comes back as 9.99 for a sell, so the quote is rounded to the two-place scale.
		mi.getListSellHandicap().get(0).setPrice(10.005);
		mi.getListBuyHandicap().get(0).setPrice(9.994);
		assertEquals(10.01, pre.getDefPrice(true));
		assertEquals(9.99, pre.getDefPrice(false));
	}

	@Test
	void withoutQuotesFallsBackToTheLatestPriceThenTheClose() {
		// With no quote, no latest price and no close, the result is 0. Once the close is set it
		// is used, and once the latest price is set it wins over the close.
		assertEquals(0d, pre.getDefPrice(true));
		mi.setClosePrice(8.5);
		assertEquals(8.5, pre.getDefPrice(true));
		mi.setNowPrice(8.8);
		assertEquals(8.8, pre.getDefPrice(false));
	}
}
