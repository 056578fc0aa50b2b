/*
 * Builds MarginBatchEntrust through the Eclipse injector and gives it a securities service that
 * records every batch it receives. That service answers according to the cash account of the
 * batch's first order. The tests submit basket items and check the success and failure counts and
 * ids in the result, and the order fields in the recorded batches. Dictionaries are set up once,
 * before any test, through DefineAddon and handed to MxNode. The single service instance is shared
 * by all tests, so its record is cleared each time a new entrust is made.
 */
package cms.tmx.margin.models.basket;

import static cms.tmx.margin.MarginFixture.account;
import static cms.tmx.margin.MarginFixture.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.core.MException;
import cms.tmx.define.IDictMap;
import cms.tmx.define.imp.DefineAddon;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.http.api.strategy.dto.MarketIndicator;
import cms.tmx.http.xt.XtNewOrderBatch;
import cms.tmx.http.xt.XtNewOrderBatchResp;
import cms.tmx.http.xt.XtNewOrderSingle;
import cms.tmx.http.xt.api.XtSecurityServiceApi;
import cms.tmx.javafx.MxNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A margin basket sent as one order batch per fund account, with the business type of the basket
 * screen on every order; a failed account is counted and the others still go.
 */
class MarginBatchEntrustTest {

	/** The credit securities service, answering each batch by its account. */
	static class Xt extends XtSecurityServiceApi {
		/**
		 * Every request passed to newBatEntrust, in call order; entrust() clears it, so an index
		 * such as sent.get(0) refers only to the current test's batches.
		 */
		final List<XtNewOrderBatch> sent = new ArrayList<>();

		@Override
		public XtNewOrderBatchResp newBatEntrust(XtNewOrderBatch req) throws MException {
			sent.add(req);
			// Only the first order's account is read, so each answer stands for one account's
			// batch; for example "C1" is answered with basket id "B-C1".
			String cash = req.getOrders().get(0).getAccount().getCashAccntId();
			// A "DOWN" prefix makes the call throw, and a "NONE" prefix makes it return null,
			// giving two different failures for one submit.
			if (cash.startsWith("DOWN")) {
				throw new MException(1, "柜台不可用");
			}
			if (cash.startsWith("NONE")) {
				return null;
			}
			XtNewOrderBatchResp resp = new XtNewOrderBatchResp();
			resp.setBasketID("B-" + cash);
			return resp;
		}
	}

	// MarginBatchEntrust is a singleton of the injector, so it keeps the first service it was given.
	private static final Xt xt = new Xt();

	/**
	 * Runs once for the class: DefineAddon is made in a context with a single-thread executor, and
	 * the IDictMap that context then holds is set statically on MxNode for every test.
	 */
	@BeforeAll
	static void dictionaries() {
		IEclipseContext ctxt = EclipseContextFactory.create();
		ctxt.set(ExecutorService.class, Executors.newSingleThreadExecutor());
		ContextInjectionFactory.make(DefineAddon.class, ctxt);
		MxNode.setDictMap(ctxt.get(IDictMap.class));
	}

	/**
	 * The new context holds only the recording service, so the injector supplies it to
	 * MarginBatchEntrust; clearing the record first keeps earlier tests' batches out of the
	 * assertions.
	 */
	private MarginBatchEntrust entrust() {
		xt.sent.clear();
		IEclipseContext ctxt = EclipseContextFactory.create();
		ctxt.set(XtSecurityServiceApi.class, xt);
		return ContextInjectionFactory.make(MarginBatchEntrust.class, ctxt);
	}

	/**
	 * Three items over two accounts should make two batches, one with C1's two items and one with
	 * C2's single item, giving ids B-C1 and B-C2. The C1 batch is looked up by cash account
	 * because the order of the batches is not asserted.
	 */
	@Test
	void eachAccountGoesAsOneBatchWithTheBusinessType() throws MException {
		CcsFundAccount a = account("C1");
		CcsFundAccount b = account("C2");
		BasketSubmitResult result = entrust().submit(Arrays.asList(item(a, "600000", "49", 200, 10.5),
				item(a, "600001", "50", 300, 8.2), item(b, "600002", "49", 100, 3.1)), new Basket(),
				MarketIndicator.getValue("3"));

		assertEquals(2, result.getSuccessedTimes().get());
		assertEquals(0, result.getFailedTimes().get());
		assertTrue(result.getSuccessedIds().containsAll(Arrays.asList("B-C1", "B-C2")));
		XtNewOrderBatch first = xt.sent.stream()
				.filter(r -> r.getOrders().get(0).getAccount().getCashAccntId().equals("C1")).findFirst().get();
		assertEquals(2, first.getOrders().size());
		XtNewOrderSingle sell = first.getOrders().stream()
				.filter(o -> o.getInstrument().getSecurityId().equals("600001")).findFirst().get();
		// The item's quantity and price are expected in the order's trade detail, e.g. 300 at 8.2
		// for security 600001.
		assertEquals(300, sell.getTradeDetai().getOrderQty());
		assertEquals(8.2, sell.getTradeDetai().getPrice());
		assertEquals("SC1", sell.getAccount().getSecAccntId());
		// The indicator passed to submit, MarketIndicator.getValue("3"), is expected on the order
		// as "CASH_BUY".
		assertEquals("CASH_BUY", sell.getInstrument().getMarketIndicator());
	}

	@Test
	void aSellItemGoesAsAPledgeSell() throws MException {
		CcsFundAccount a = account("C4");
		entrust().submit(Arrays.asList(item(a, "600000", "49", 200, 10.5), item(a, "600001", "50", 300, 8.2)),
				new Basket(), MarketIndicator.getValue("1"));

		// With getValue("1"), the two items, which differ only in their side code, are expected as
		// PLEDGE_BUY and PLEDGE_SELL in item order.
		assertEquals(Arrays.asList("PLEDGE_BUY", "PLEDGE_SELL"),
				xt.sent.get(0).getOrders().stream().map(XtNewOrderSingle::getTradeType).collect(Collectors.toList()));
	}

	/**
	 * Three single-item accounts: DOWN throws, NONE answers null and C3 succeeds. All three must
	 * still be sent, giving 1 success and 2 failures, and the description must hold both the
	 * thrown message and the text for a missing response.
	 */
	@Test
	void aFailedAccountIsCountedAndTheOthersStillGo() throws MException {
		BasketSubmitResult result = entrust().submit(Arrays.asList(item(account("DOWN"), "600000", "49", 100, 1),
				item(account("NONE"), "600000", "49", 100, 1), item(account("C3"), "600000", "49", 100, 1)),
				new Basket(), MarketIndicator.getValue("1"));

		assertEquals(3, xt.sent.size());
		assertEquals(1, result.getSuccessedTimes().get());
		assertEquals(2, result.getFailedTimes().get());
		assertTrue(result.getDesc().contains("柜台不可用"));
		assertTrue(result.getDesc().contains("响应信息获取失败"));
	}

	@Test
	void noItemsSendsNothing() throws MException {
		// Null items with an empty indicator must produce a result with nothing counted and must
		// send no batch.
		BasketSubmitResult result = entrust().submit(null, new Basket(), "");
		assertEquals(0, result.getSuccessedTimes().get() + result.getFailedTimes().get());
		assertTrue(xt.sent.isEmpty());
	}
}
