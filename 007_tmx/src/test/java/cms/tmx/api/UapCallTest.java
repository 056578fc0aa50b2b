/*
 * Each test gets a fresh UapFixture in its own temporary directory, takes api objects from the
 * fixture's context, and checks what the gateway book keeps or answers. The areas covered are
 * orders, instructions, sub accounts, quotes, baskets, account groups, users and pushed notices.
 * Tests that need other answers stop the default fixture and build a new one under a subdirectory
 * with an overridden UapBook. Because the field is replaced, stop() after each test closes the
 * fixture that was built last. The push tests register a bus listener before submitting, and a
 * future completes once the expected number of notices has arrived.
 */
package cms.tmx.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.basket.IBasketMngApi;
import cms.tmx.api.basket.IBasketStockApi;
import cms.tmx.api.basket.INewOrderListApi;
import cms.tmx.api.basket.imp.NewOrderListApiImpl;
import cms.tmx.api.instruction.IInstructionApi;
import cms.tmx.api.mng.IAccountGrpApi;
import cms.tmx.api.mng.ISubAccntApi;
import cms.tmx.api.mng.IUserApi;
import cms.tmx.api.trade.ICancelOrderApi;
import cms.tmx.api.trade.INewOrderSingleApi;
import cms.tmx.api.trade.IQueryQuoteApi;
import cms.tmx.api.trade.IQueryOrderApi;
import cms.tmx.api.trade.ITradePushApi;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.PBasketService;
import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.message.PQuote;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.account.PExtAccnt;
import cms.tmx.datatype.proto.account.PSubAccnt;
import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;

import com.google.protobuf.Message;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.uap.UapBook;

/**
 * Remote calls as the program joins them: the api classes bound by ApiAddon, sent on the event bus,
 * carried by UapAddon over the UAP client to the gateway stand-in, and its pushes back on the bus.
 */
class UapCallTest {
	@TempDir
	Path dir;
	/**
	 * The fixture in use, created before each test, possibly replaced by the test itself, and
	 * stopped after it.
	 */
	private UapFixture uap;

	@BeforeEach
	void start() throws Exception {
		uap = new UapFixture(dir);
	}

	@AfterEach
	void stop() {
		uap.stop();
	}

	@Test
	void newOrderIsReadBack() throws Throwable {
		PMessage.NewOrderSingle order = PMessage.NewOrderSingle.newBuilder().setExtAccntId("A0001")
				.setOrderQty(300).setPrice(10.5).build();
		String id = uap.ctxt.get(INewOrderSingleApi.class).submit(order);
		assertFalse(id.isEmpty());

		// The same account that was set at submit is queried, so exactly the one new order is
		// expected, carrying the returned id, quantity and price.
		List<POrderService.SingleOrder> orders = uap.ctxt.get(IQueryOrderApi.class).queryOrders("CCS", "A0001", "", "", "");
		assertEquals(1, orders.size());
		assertEquals(id, orders.get(0).getOrderId());
		assertEquals(300, orders.get(0).getOrderQty());
		assertEquals(10.5, orders.get(0).getPrice());
	}

	@Test
	void ordersAskedByAFullBatchOfIdsAreReadOnce() throws Throwable {
		String id = uap.ctxt.get(INewOrderSingleApi.class).submit(PMessage.NewOrderSingle.newBuilder().setExtAccntId("A0001")
				.setOrderQty(300).setPrice(10.5).build());
		List<String> ids = new ArrayList<>(List.of(id));
		// One real id is padded with unknown ids "X1" to "X149" to reach 150; only the real order
		// may come back, and only once.
		while (ids.size() < 150) {
			ids.add("X" + ids.size());
		}
		List<POrderService.SingleOrder> orders = uap.ctxt.get(IQueryOrderApi.class).queryOrders("CCS", "A0001", ids);
		assertEquals(List.of(id), orders.stream().map(POrderService.SingleOrder::getOrderId).collect(Collectors.toList()));
	}

	/** Instructions asked by more ids than one page holds, of a gateway answering two rows a page of the ids asked. */
	@Test
	void instructionsAskedByIdsAreAllReadPageByPage() throws Throwable {
		uap.stop();
		uap = new UapFixture(dir.resolve("paged"), new UapBook() {
			@Override
			public Message answer(Message req) throws Exception {
				if (!(req instanceof PInstructionManagement.GetInstructionsReq)) {
					return super.answer(req);
				}
				PInstructionManagement.GetInstructionsReq r = (PInstructionManagement.GetInstructionsReq) req;
				List<String> ids = r.getInstructionIdList();
				// startRow is 1-based, so it is shifted down by one and capped at the id count, so
				// that a row past the end yields an empty sublist rather than an exception. For
				// example, with three ids and startRow 3, from is 2 and the answer is I3.
				int from = Math.min(r.getPage().getStartRow() - 1, ids.size());
				PInstructionManagement.GetInstructionsResp.Builder resp = PInstructionManagement.GetInstructionsResp.newBuilder()
						.setStatus(PBase.OpStatus.newBuilder().setStatus(UapBook.OK)).setPage(PBase.Page.newBuilder().setTotalRow(ids.size()));
				// Each answer holds at most two instructions while the total row is the number of
				// ids, so all three come back only if the api keeps asking for pages: I1 and I2
				// first, then I3.
				ids.subList(from, Math.min(from + 2, ids.size())).forEach(id -> resp.addInstruction(PInstruction.Instruction.newBuilder().setInstructionId(id)));
				return resp.build();
			}
		});
		List<PInstruction.Instruction> list = uap.ctxt.get(IInstructionApi.class).getInstructions(1, Arrays.asList("I1", "I2", "I3"), null);
		assertEquals(List.of("I1", "I2", "I3"), list.stream().map(PInstruction.Instruction::getInstructionId).collect(Collectors.toList()));
	}

	/** A sub account looked up by its external account, of a gateway whose code 131 creates a sub account (answers OpStatus). */
	@Test
	void subAccountIsLookedUpByItsExternalAccount() throws Throwable {
		uap.stop();
		UapBook book = new UapBook() {
			@Override
			public synchronized Message answer(Message req, String number) throws Exception {
				// Only the request number built from SERVER_CODE and ADD_SUB_ACCNT gets a bare OK
				// status; every other number goes to the book's usual answer.
				return number.equals(MngServiceDefines.SubAccntServiceDefine.SERVER_CODE + MngServiceDefines.SubAccntServiceDefine.ADD_SUB_ACCNT)
						? PBase.OpStatus.newBuilder().setStatus(UapBook.OK).build() : super.answer(req, number);
			}
		};
		// The sub account is put into the book before the fixture starts, so that the lookup by
		// "A0001" can find it.
		book.keep(PSubAccnt.SubAccnt.newBuilder().setExtAccntId("A0001").build());
		uap = new UapFixture(dir.resolve("sub"), book);
		assertEquals("A0001", uap.ctxt.get(ISubAccntApi.class).GetSubAccntIdsViaExtAccnt(0, "A0001").getExtAccntId());
	}

	/** Quotes, more than the default page of 150 holds, of a gateway answering each page asked. */
	@Test
	void quotesPastTheFirstPageAreAllRead() throws Throwable {
		uap.stop();
		uap = new UapFixture(dir.resolve("quotes"), new UapBook() {
			@Override
			public Message answer(Message req) throws Exception {
				if (!(req instanceof POrderService.GetQuotesReq)) {
					return super.answer(req);
				}
				PBase.Page page = ((POrderService.GetQuotesReq) req).getPage();
				POrderService.GetQuotesResp.Builder resp = POrderService.GetQuotesResp.newBuilder()
						.setStatus(PBase.OpStatus.newBuilder().setStatus(UapBook.OK)).setPage(PBase.Page.newBuilder().setTotalRow(151));
				// Answers rows startRow through startRow plus pageSize minus 1, capped at 151.
				// With a page of 150, the first call gives Q1 to Q150 and the call at row 151
				// gives only Q151.
				for (int row = page.getStartRow(); row <= Math.min(151, page.getStartRow() + page.getPageSize() - 1); row++) {
					resp.addQuote(PQuote.Quote.newBuilder().setQuoteId("Q" + row));
				}
				return resp.build();
			}
		});
		List<PQuote.Quote> quotes = uap.ctxt.get(IQueryQuoteApi.class).queryQuote();
		assertEquals(151, quotes.size());
		assertEquals("Q151", quotes.get(150).getQuoteId());
	}

	/** Subscribes to the trade pushes (twice, as a reconnect does) and collects them until the count has come. */
	private CompletableFuture<List<PMisc.Notice>> notices(int count) throws Throwable {
		// Subscribing twice, as a reconnect does, must not double the pushes; the callers rely on
		// each report arriving once.
		ITradePushApi push = uap.ctxt.get(ITradePushApi.class);
		push.subscribe();
		push.subscribe();
		// A CopyOnWriteArrayList is used because the bus listener adds from its own thread while
		// the test reads the list after the future completes.
		List<PMisc.Notice> notices = new CopyOnWriteArrayList<>();
		CompletableFuture<List<PMisc.Notice>> all = new CompletableFuture<>();
		// The listener is registered before the caller submits anything, so no report can arrive
		// unseen.
		uap.ctxt.get(MEventService.class).subscribe(push.getItemPushTopic(), e -> {
			notices.add((PMisc.Notice) e.getObj());
			if (notices.size() == count) {
				all.complete(notices);
			}
		});
		return all;
	}

	@Test
	void subscriberGetsEachOrderReportOnceAsANotice() throws Throwable {
		CompletableFuture<List<PMisc.Notice>> notices = notices(2);
		String first = uap.ctxt.get(INewOrderSingleApi.class).submit(PMessage.NewOrderSingle.newBuilder().setOrderQty(100).build());
		String second = uap.ctxt.get(INewOrderSingleApi.class).submit(PMessage.NewOrderSingle.newBuilder().setOrderQty(200).build());
		Set<String> reported = new HashSet<>();
		// Waits at most 10 seconds for the two notices. Each must carry event code 48 and an
		// ExecutionReport, whose order id is collected.
		for (PMisc.Notice n : notices.get(10, TimeUnit.SECONDS)) {
			assertEquals(48, n.getEventCode());
			reported.add(n.getObject().unpack(PMessage.ExecutionReport.class).getOrderId());
		}
		assertEquals(Set.of(first, second), reported); // a copy of the first report would leave the second out
	}

	@Test
	void theOrdersOfABatchAreEachReported() throws Throwable {
		CompletableFuture<List<PMisc.Notice>> notices = notices(2);
		uap.ctxt.get(INewOrderSingleApi.class).batchSubmit(PMessage.NewOrderBatchRequest.newBuilder()
				.addOrders(PMessage.NewOrderSingle.newBuilder().setOrderQty(100)).addOrders(PMessage.NewOrderSingle.newBuilder().setOrderQty(300)).build());
		List<Long> qty = new ArrayList<>();
		for (PMisc.Notice n : notices.get(10, TimeUnit.SECONDS)) {
			qty.add(n.getObject().unpack(PMessage.ExecutionReport.class).getOrderQty());
		}
		// The list is sorted because the two reports of the batch may arrive in either order.
		Collections.sort(qty);
		assertEquals(List.of(100L, 300L), qty);
	}

	@Test
	void aCancelledOrderIsListedCancelledAndCannotBeCancelledAgain() throws Throwable {
		String id = uap.ctxt.get(INewOrderSingleApi.class).submit(PMessage.NewOrderSingle.newBuilder().setExtAccntId("A0001")
				.setOrderQty(300).setPrice(10.5).build());
		PMessage.OrderCancelRequest cancel = PMessage.OrderCancelRequest.newBuilder().setOrderId(id).build();
		uap.ctxt.get(ICancelOrderApi.class).submit(cancel);

		List<POrderService.SingleOrder> orders = uap.ctxt.get(IQueryOrderApi.class).queryOrders("CCS", "A0001", "", "", "");
		// After the cancel, the order listed for A0001 must show status value 52, and cancelling
		// the same id again must throw.
		assertEquals(52, orders.get(0).getOrdStatusValue());
		assertThrows(MException.class, () -> uap.ctxt.get(ICancelOrderApi.class).submit(cancel));
	}

	@Test
	void aBasketIsRenamedGetsItsSecuritiesAndIsDeleted() throws Throwable {
		IBasketMngApi baskets = uap.ctxt.get(IBasketMngApi.class);
		String id = baskets.addBasket("CCS", "篮子一").getBasketId();
		baskets.updateBasket("CCS", id, "篮子二");
		List<PBasketService.BasketSecurity> secs = List.of(PBasketService.BasketSecurity.newBuilder().setSecurityId("600000").build(),
				PBasketService.BasketSecurity.newBuilder().setSecurityId("000001").build());
		// The fragment is marked as index 1 of 1 fragment holding 2 records, matching the two
		// securities sent in this single call.
		uap.ctxt.get(IBasketStockApi.class).updateStock("CCS", id, secs,
				PBase.Fragment.newBuilder().setIndex(1).setTotalFragNum(1).setTotalDataNum(2).build(), 1, "b1");
		assertEquals(List.of("篮子二"), baskets.queryBaskets("CCS").stream().map(PBasketService.Basket::getBasketName).collect(Collectors.toList()));
		// The securities must come back in the order they were sent; protobuf messages are
		// compared by value.
		assertEquals(secs, uap.ctxt.get(IBasketStockApi.class).queryStocks("CCS", id, "q1"));

		baskets.deleteBasket("CCS", id);
		assertTrue(baskets.queryBaskets("CCS").isEmpty());
	}

	/**
	 * A basket whose submit timed out (its wait shortened to 5 s, below the call's own 10 s) while the
	 * gateway had not yet answered it, then another basket: the first one's late answer is not counted
	 * for the second, which returns its own batch once its own order is answered.
	 */
	@Test
	void aTimedOutBasketsLateAnswerIsNotCountedForTheNextBasket() throws Throwable {
		// One latch per basket name holds the book's answer until the test releases it, and
		// secondArrived signals that the second basket's request has reached the book.
		Map<String, CountDownLatch> held = Map.of("篮子一", new CountDownLatch(1), "篮子二", new CountDownLatch(1));
		CountDownLatch secondArrived = new CountDownLatch(1);
		Map<String, String> batches = new ConcurrentHashMap<>();
		uap.stop();
		uap = new UapFixture(dir.resolve("held"), new UapBook() {
			@Override
			public Message answer(Message req, String number) throws Exception {
				// Only NewOrderList requests carry a basket name; any other request gets an empty
				// name and is answered at once.
				String name = req instanceof PMessage.NewOrderList ? ((PMessage.NewOrderList) req).getBasketName() : "";
				if (held.containsKey(name)) {
					if (name.equals("篮子二")) {
						secondArrived.countDown();
					}
					held.get(name).await();
				}
				Message answer = super.answer(req, number);
				if (held.containsKey(name)) {
					// Keeps the batch id the book actually gave each held basket, to compare with
					// what submit returned.
					batches.put(name, ((PMessage.NewOrderListResp) answer).getBatchId());
				}
				return answer;
			}
		});
		INewOrderListApi api = uap.ctxt.get(INewOrderListApi.class);
		List<PMessage.ListOrdGrpLeg> legs = List.of(PMessage.ListOrdGrpLeg.newBuilder().setExtAccntId("A0001").setOrderQty(100).setPrice(10.5).build());
		// maxWaitTime is a static field changed by reflection; its old value is kept and restored
		// in finally, so later tests use the normal wait.
		Field wait = NewOrderListApiImpl.class.getDeclaredField("maxWaitTime");
		wait.setAccessible(true);
		Object waited = wait.get(null);
		String batch;
		try {
			// At 5000 ms the first submit gives up and throws while its request is still held by
			// the book.
			wait.set(null, 5000L);
			assertThrows(MException.class, () -> api.submit(legs, "B1", "篮子一", "", "r1", "", "L1"));
			// The second submit runs on another thread because it blocks until its own answer is
			// released; its checked MException is wrapped so that the future fails with it.
			CompletableFuture<String> second = CompletableFuture.supplyAsync(() -> {
				try {
					return api.submit(legs, "B2", "篮子二", "", "r2", "", "L2");
				} catch (MException e) {
					throw new CompletionException(e);
				}
			});
			// Releasing the first basket lets its late answer reach the api while the second
			// submit is still waiting for its own.
			held.get("篮子一").countDown();
			assertTrue(secondArrived.await(5, TimeUnit.SECONDS)); // the first basket answered before it
			Thread.sleep(1000); // the first basket's late answer taken in
			held.get("篮子二").countDown();
			// Waits at most 10 seconds for the second submit's batch id.
			batch = second.get(10, TimeUnit.SECONDS);
		} finally {
			wait.set(null, waited);
			// Counting down every latch in finally frees any book thread still waiting, even when
			// an assertion has failed.
			held.values().forEach(CountDownLatch::countDown);
		}
		// The second submit must return the batch id the book gave the second basket, not the late
		// one of the first basket.
		assertEquals(batches.get("篮子二"), batch);
	}

	@Test
	void anAccountGroupHasItsIdFormAndIsRenamedAndDeleted() throws Throwable {
		IAccountGrpApi groups = uap.ctxt.get(IAccountGrpApi.class);
		String id = groups.addAccountGrp(PExtAccnt.AccountGroup.newBuilder().setName("组一").build(), "D0001");
		// The new id must be "AG" followed by digits; the id itself is the failure message.
		assertTrue(id.matches("AG\\d+"), id);
		groups.updateAccountGrp(PExtAccnt.AccountGroup.newBuilder().setId(id).setName("组二").build());
		assertEquals("组二", groups.getAccountGrpList(List.of(id)).get(0).getGroup().getName());

		groups.deleteAccountGrp(id);
		// After the delete, the party id "D0001" used at add must have no groups left.
		assertTrue(groups.getAccountGrpByPartyId("D0001").isEmpty());
	}

	@Test
	void failedStatusThrowsTheConfiguredMessage() {
		// Looking up an unknown user must throw with the book's refused code and the message the
		// fixture configures for it.
		MException e = assertThrows(MException.class, () -> uap.ctxt.get(IUserApi.class).getIdByName("nobody"));
		assertEquals(UapBook.REFUSED, e.getCode());
		assertEquals(UapFixture.REFUSED_MESSAGE, e.getDesc());
	}
}
