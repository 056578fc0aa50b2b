/*
 * Builds single orders through the injected CcsEntrustFactory for fund F0001 and account A0001,
 * submits them, and reads back from the fixture's book the SingleOrder messages that the submit
 * produced. Each test builds its own ManageFixture over the temporary directory, and the AfterEach
 * stops it.
 */
package cms.tmx.trade.entrust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.datatype.message.POrderService;
import cms.tmx.manage.ManageFixture;

import com.google.protobuf.Message;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An order made by the entrust factory, as the trade panel makes it, and sent through the gateway
 * stand-in to the order service.
 */
class CcsEntrustTest {
	@TempDir
	Path dir;

	private ManageFixture fx;

	@AfterEach
	void stop() {
		// The null check covers a test that failed before its fixture was assigned, so teardown
		// does not add a NullPointerException on top of the real failure.
		if (fx != null) {
			fx.stop();
		}
	}

	@Test
	void aLimitBuyReachesTheOrderServiceWithItsAccountsPriceAndQuantity() throws Throwable {
		fx = new ManageFixture(dir);
		CcsSingleEntrust en = fx.make(CcsEntrustFactory.class).createCcsSingle("F0001", "A0001");
		en.setSec("600000");
		en.setMarket("XSHG");
		en.setSecType("STOCK");
		en.setSide(49);
		en.setOrderType(50);
		en.setPrice(10.5);
		en.setQuantity(1000);
		en.submit();

		// The book lists messages by their protobuf full name, so a size of exactly one means the
		// submit sent one SingleOrder and no other order of that type.
		List<Message> orders = fx.book.list(POrderService.SingleOrder.getDescriptor().getFullName());
		assertEquals(1, orders.size());
		POrderService.SingleOrder order = (POrderService.SingleOrder) orders.get(0);
		assertEquals("600000", order.getInstrument().getSecurityId());
		assertEquals("A0001", order.getExtSecAccntId());
		assertEquals(10.5, order.getPrice());
		assertEquals(1000, order.getOrderQty());
	}

	@Test
	void aMarketOrderIsSentWithoutPrice() throws Throwable {
		fx = new ManageFixture(dir);
		CcsSingleEntrust en = fx.make(CcsEntrustFactory.class).createCcsSingle("F0001", "A0001");
		en.setSec("600000");
		en.setMarket("XSHG");
		en.setSecType("STOCK");
		en.setSide(49);
		// Only the order type differs from the test above (49 instead of 50), and the price is
		// still set to 10.5.
		en.setOrderType(49);
		en.setPrice(10.5);
		en.setQuantity(100);
		en.submit();

		POrderService.SingleOrder order = (POrderService.SingleOrder) fx.book
				.list(POrderService.SingleOrder.getDescriptor().getFullName()).get(0);
		// Although 10.5 was set, the sent order carries 0, so the price is dropped for this order
		// type.
		assertEquals(0d, order.getPrice());
	}
}
