package cms.tmx.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.mng.IUserApi;
import cms.tmx.api.trade.INewOrderSingleApi;
import cms.tmx.api.trade.IQueryOrderApi;
import cms.tmx.api.trade.ITradePushApi;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.POrderService;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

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

		List<POrderService.SingleOrder> orders = uap.ctxt.get(IQueryOrderApi.class).queryOrders("CCS", "A0001", "", "", "");
		assertEquals(1, orders.size());
		assertEquals(id, orders.get(0).getOrderId());
		assertEquals(300, orders.get(0).getOrderQty());
		assertEquals(10.5, orders.get(0).getPrice());
	}

	@Test
	void subscriberGetsTheReportOfANewOrder() throws Throwable {
		ITradePushApi push = uap.ctxt.get(ITradePushApi.class);
		push.subscribe();
		CompletableFuture<Object> report = new CompletableFuture<>();
		uap.ctxt.get(MEventService.class).subscribe(push.getItemPushTopic(), e -> report.complete(e.getObj()));

		uap.ctxt.get(INewOrderSingleApi.class).submit(PMessage.NewOrderSingle.newBuilder().setOrderQty(100).build());
		assertTrue(report.get(10, TimeUnit.SECONDS) instanceof PMessage.ExecutionReport);
	}

	@Test
	void failedStatusThrowsTheConfiguredMessage() {
		MException e = assertThrows(MException.class, () -> uap.ctxt.get(IUserApi.class).getIdByName("nobody"));
		assertEquals(UapBook.REFUSED, e.getCode());
		assertEquals(UapFixture.REFUSED_MESSAGE, e.getDesc());
	}
}
