package cms.tmx.bond.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.bond.BondTest;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.define.IErrorMsg;
import cms.tmx.entity.trade.XBondStrategy;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.trade.message.MessagePromptMng;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** X-Bond market making strategies: added stopped, listed, then started by their ids. */
class XBondStrategyModelTest extends BondTest {

	@BeforeAll
	static void start() throws Exception {
		fx.ctxt.set(IErrorMsg.class, code -> "");
		// not used on these paths
		fx.ctxt.set(IFundAccountService.class, null);
		fx.ctxt.set(MxAlert.class, null);
		fx.ctxt.set(MessagePromptMng.class, null);
	}

	/** A type 11 (主动成交) strategy on 210215 of quantity 2, based on the best bid. */
	private static XBondStrategy type11Strategy(String name) {
		XBondStrategy s = new XBondStrategy();
		s.setName(name);
		s.setSecurityId("210215");
		s.setMarket("XCFE");
		s.getType().setRaw("11");
		s.getBasePrice().setRaw("BID_1");
		s.getBasePriceHedge().setRaw("BID_1");
		s.setQty(2);
		return s;
	}

	@Test
	void addedStrategyIsListedStoppedAndStartsWhileAnUnknownIdIsReported() throws Throwable {
		XBondStrategyModel model = fx.make(XBondStrategyModel.class);
		model.addStrategy(type11Strategy("做市一"));

		model.fullQuery(false);
		assertEquals(1, model.getList().size());
		XBondStrategy listed = model.getList().get(0);
		assertEquals("做市一", listed.getName());
		assertEquals("11", listed.getType().getRaw());
		assertEquals("2", listed.getStatus().getRaw());

		Map<String, String> failed = model.startStrategy(Arrays.asList(listed.getContextId(), "S999"));
		assertEquals(Collections.singleton("S999"), failed.keySet());
		assertTrue(failed.get("S999").contains("2"));
		model.fullQuery(false);
		assertEquals("1", model.getList().get(0).getStatus().getRaw());
	}

	/** A type 11 strategy saved with a bid quantity (3) other than its ask quantity (2) is sent with both. */
	@Test
	void aType11StrategyKeepsABidQuantityOtherThanItsAskQuantity() throws Throwable {
		XBondStrategyModel model = fx.make(XBondStrategyModel.class);
		XBondStrategy s = type11Strategy("做市二");
		s.setAskQty1(2);
		s.setBidQty1(3);

		XBondStrategy sent = new XBondStrategy();
		sent.update(model.getSettingsByStrategy(s)); // as the strategy query reads it back
		assertEquals("2.0 3.0", sent.getAskQty1() + " " + sent.getBidQty1());
	}
}
