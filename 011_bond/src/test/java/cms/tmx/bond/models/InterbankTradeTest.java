/*
 * Drives the X-Bond and X-Repo trade models made with fx.make. A trade model submits an order, an
 * unfinished-order model queries again to find it, and a cancel, sent as an event or made by a
 * model call, must remove it from that list. The start method replaces the account map, user
 * service and alert in fx.ctxt once, before any test. As a result, XB0001 is the only fund
 * account, S001 is the only securities account, and any alert fails the test. One test captures a
 * repo model's executor to choose the order in which interest answers arrive. Another imports
 * positions for two accounts and expects only the known account's position to be listed.
 */
package cms.tmx.bond.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.bond.BondTest;
import cms.tmx.bond.views.ICallBack;
import cms.tmx.control.FxTest;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CfetsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.RepoRefItem;
import cms.tmx.entity.data.XBond;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.AccntType;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.http.api.strategy.dto.PosAccnt;
import cms.tmx.http.api.strategy.dto.PosDelta;
import cms.tmx.http.api.strategy.dto.PosType;
import cms.tmx.http.api.strategy.dto.Position;
import cms.tmx.http.api.strategy.dto.ResetPosReq;
import cms.tmx.http.api.strategy.dto.OrdStatus;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxNode;
import cms.tmx.manage.IUserService;
import cms.tmx.query.current.models.CcsAccountMap;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.Alert.AlertType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Interbank trading (X-Bond, X-Repo): an order sent from a trade panel is listed as unfinished until
 * it is canceled; imported start-of-day positions are listed for the CFETS securities accounts.
 */
class InterbankTradeTest extends BondTest {

	/**
	 * Runs once for the class, so every test sees these replacements in the context.
	 */
	@BeforeAll
	static void start() throws Exception {
		// Each map key equals the id set on its entry. The trades use XB0001 as their fund
		// account, and S001 is the only securities account whose positions should be listed.
		CfetsFundAccount account = new CfetsFundAccount();
		account.setNewCashAccntId("XB0001");
		SecAccount sec = new SecAccount();
		sec.setExtSecAccntId("S001");
		// Both overrides return one-entry immutable maps, so a lookup of any other account id,
		// such as S999 below, finds nothing.
		fx.ctxt.set(CcsAccountMap.class, new CcsAccountMap() {
			@Override
			public synchronized Map<String, CfetsFundAccount> getCfetsAccountMap() {
				return Collections.singletonMap("XB0001", account);
			}

			@Override
			public synchronized Map<String, SecAccount> getCfetsSecAccountMap() {
				return Collections.singletonMap("S001", sec);
			}
		});
		// The proxy answers every IUserService method with a new SimpleStringProperty holding
		// trader, whatever the method. A method whose return type cannot take that value would
		// fail when called through the proxy.
		fx.ctxt.set(IUserService.class, (IUserService) Proxy.newProxyInstance(IUserService.class.getClassLoader(),
				new Class<?>[] { IUserService.class }, (p, m, a) -> new SimpleStringProperty("trader")));
		// Any alert raised by the code under test throws an AssertionError carrying the alert
		// text, so an alert fails the test with that text.
		fx.ctxt.set(MxAlert.class, new MxAlert() {
			@Override
			public boolean alert(AlertType type, String info) {
				throw new AssertionError(info);
			}
		});
	}

	@Test
	void sentOrderIsUnfinishedUntilCanceledAndADoneOrderIsNotCanceledAgain() throws Throwable {
		// A buy of 0.5 lots at 100.1 on 210215 in XCFE, for fund account XB0001. The match and
		// settle types are codes loaded from the match_type and settl_type dictionaries.
		XBondTradeModel trade = fx.make(XBondTradeModel.class);
		trade.refItem = ref(new XBond(), "210215", "XCFE", "BOND");
		trade.setExtFundAccntId("XB0001");
		trade.setBuy(true);
		trade.setMatchTypeBuy(new MxNode().load("match_type", "9"));
		trade.setSettlTypeBuy(new MxNode().load("settl_type", "2"));
		trade.setPriceBuy(100.1);
		trade.setCountBuy(0.5);
		trade.submit();

		// The unfinished list is filled only by fullQuery. Exactly one order, the one just
		// submitted, must be in it.
		XBondUnfinishedOrderModel unfinished = fx.make(XBondUnfinishedOrderModel.class);
		unfinished.fullQuery();
		assertEquals(1, unfinished.getList().size());
		SingleOrder order = unfinished.getList().get(0);
		assertEquals("210215", order.getSecurityId());
		assertEquals(100.1, order.getPrice());
		// 0.5 lots of 10,000,000 face value, shown in units of 10,000
		assertEquals(500, order.getOrderQty());

		// The cancel goes out as an event carrying the order list. The handler writes its tallies
		// back into the same event, which is read here under MxDict.SUC_COUNT.
		MEvent cancel = new MEvent();
		cancel.setObj(Collections.singletonList(order));
		fx.es.sendEvent(MxTopic.XBOND_CANCEL_ORDER, cancel);
		assertEquals(1, cancel.get(MxDict.SUC_COUNT));
		// After a fresh query the canceled order is gone from the unfinished list, but the full
		// order list still holds it with a canceled status.
		unfinished.fullQuery();
		assertEquals(0, unfinished.getList().size());

		XBondOrderModel orders = fx.make(XBondOrderModel.class);
		orders.fullQuery();
		assertEquals(OrdStatus.ORD_STATUS_CANCELED, orders.getList().get(0).getOrdStatus());

		// Canceling the same order again must fail: zero successes, one failure, and a failure
		// message that begins with the order id.
		MEvent again = new MEvent();
		again.setObj(Collections.singletonList(order));
		fx.es.sendEvent(MxTopic.XBOND_CANCEL_ORDER, again);
		assertEquals(0, again.get(MxDict.SUC_COUNT));
		assertEquals(1, again.get(MxDict.FAIL_COUNT));
		assertTrue(again.get(MxDict.FAIL_MESSAGE).toString().startsWith(order.getOrderId()));
	}

	@Test
	void repoOrderIsListedUntilCanceledFromTheRepoList() throws Throwable {
		// A repo bid (offer false) of 2 on R007 at 1.85, with the settle code 1 taken from the
		// settl_type dictionary.
		XRepoTradeModel trade = fx.make(XRepoTradeModel.class);
		trade.refItem = ref(new RefItem(), "R007", "XCFE", "REPO");
		trade.setExtFundAccntId("XB0001");
		trade.setOffer(false);
		trade.setSettlType(new MxNode().load("settl_type", "1"));
		trade.setPrice(1.85);
		trade.setCount(2);
		trade.submit();

		XRepoUnfinishedOrderModel unfinished = fx.make(XRepoUnfinishedOrderModel.class);
		unfinished.fullQuery();
		assertEquals(1, unfinished.getList().size());
		Order order = unfinished.getList().get(0);
		assertEquals("R007", order.getSecurityId());
		// 2 lots of 100,000,000, shown in units of 100,000,000
		assertEquals(2, order.getOrderQty());

		// orderCancel returns a result whose getDesc builds the tally text around the given action
		// word. The exact text is asserted, including the full-width comma and the trailing space.
		assertEquals("撤单成功1笔，失败0笔 ", unfinished.orderCancel(Collections.singletonList(order)).getDesc("撤单"));
		unfinished.fullQuery();
		assertEquals(0, unfinished.getList().size());
	}

	@Test
	void anOlderInterestAnswerArrivingLastLeavesLaterCalculationsRunning() throws Throwable {
		FxTest.start();
		XRepoTradeModel trade = fx.make(XRepoTradeModel.class);
		List<Runnable> sent = new ArrayList<>(); // the calculations, run below in the order their answers come
		// The executor proxy records each submitted task without running it, and returns null for
		// every call. This lets the test decide when each calculation's answer arrives, and in
		// what order.
		trade.exe = (ExecutorService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ExecutorService.class },
				(p, m, a) -> {
					sent.add((Runnable) a[0]);
					return null;
				});
		RepoRefItem r007 = ref(new RepoRefItem(), "R007", "XCFE", "REPO");
		r007.setExpireDay(7);
		trade.refItem = r007;
		trade.setPrice(1.85);
		trade.setCount(2);
		ICallBack view = (ICallBack) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ICallBack.class }, (p, m, a) -> null);
		// The first of two requests, with a short pause before the second.
		trade.calcAccruedInterest(view);
		Thread.sleep(5);
		trade.calcAccruedInterest(view); // an edit before the first answer
		sent.get(1).run();
		sent.get(0).run(); // the older answer, after the newer one
		trade.calcAccruedInterest(view); // the next edit
		// Three captured tasks show that the third request was still sent after the older answer
		// came last. Only the count is checked.
		assertEquals(3, sent.size());
	}

	@Test
	void importedStartOfDayPositionsAreListedForTheCfetsSecuritiesAccountsOnly() throws Throwable {
		XBondPositionModel model = fx.make(XBondPositionModel.class);
		ResetPosReq req = new ResetPosReq();
		// Two identical start-of-day deltas of 1200 * 10000 = 12,000,000 on 210215: one for S001,
		// which the account map knows, and one for S999, which it does not.
		for (String accnt : new String[] { "S001", "S999" }) {
			PosDelta d = new PosDelta();
			Instrument i = new Instrument();
			i.setSecurityId("210215");
			i.setMarket("XCFE");
			d.setInstrument(i);
			PosAccnt a = new PosAccnt();
			a.setAccntType(AccntType.ACCNT_TYPE_SEC);
			a.setSecAccntId(accnt);
			d.setPosAccnt(a);
			d.setPosType(PosType.kPosTypeSod);
			d.setQty(1200 * 10000L);
			req.getDelta().add(d);
		}
		model.resetPosition(req);

		model.query();
		// The list fills asynchronously. The loop polls every 100 ms for at most 50 tries, about
		// five seconds, and stops as soon as a row appears.
		for (int i = 0; i < 50 && model.getList().isEmpty(); i++) {
			Thread.sleep(100);
		}
		// Only the S001 row is listed, and its start-of-day quantity is the full 12,000,000.
		assertEquals(1, model.getList().size());
		Position p = model.getList().get(0);
		assertEquals("S001", p.getPosAccnt().getSecAccntId());
		assertEquals(12000000, p.getSodQty());
	}
}
