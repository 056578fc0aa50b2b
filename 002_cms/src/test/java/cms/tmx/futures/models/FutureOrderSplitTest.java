package cms.tmx.futures.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.data.impl.ContractServiceImpl;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.futures.entrust.EntrustFactory;
import cms.tmx.manage.ManageFixture;
import cms.tmx.query.current.models.CtpPositionModel;
import cms.tmx.trade.entrust.FutureSingleEntrust;

import cmx.tmx.data.IContractService;

import com.google.protobuf.Message;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A futures order as the trade screens build it: the entrust factory makes it, the split model
 * turns a sell into a close and, on the Shanghai futures exchange, splits a close beyond
 * yesterday's position into close and close-today; each piece goes to the order service.
 */
class FutureOrderSplitTest {
	@TempDir
	Path dir;

	private ManageFixture fx;
	private CtpEntrustSplitModel split;
	private FutureSingleEntrust en;

	@BeforeEach
	void make() throws Exception {
		fx = new ManageFixture(dir);
		fx.ctxt.set(IContractService.class, fx.make(ContractServiceImpl.class));
		fx.ctxt.set(CtpPositionModel.class, null); // injected into the split model, not used by it
		split = fx.make(CtpEntrustSplitModel.class);
		CtpRefItem ref = new CtpRefItem();
		ref.setCode("rb2410");
		ref.setType("FUT");
		ref.setMarket("XSGE");
		split.setRefItem(ref);
		split.setInstructionType("0");
		en = fx.make(EntrustFactory.class).createSingle("F0001", "A0001");
		en.setSec("rb2410");
		en.setMarket("XSGE");
		en.setSecType("FUT");
		en.setOrderType(50);
		en.setPrice(3500);
		en.setQuantity(10);
		en.setCanCloseLong(10);
	}

	@AfterEach
	void stop() {
		fx.stop();
	}

	@Test
	void aSellBeyondYesterdaysLongIsSentAsCloseAndCloseToday() throws Throwable {
		CtpAccountDistribution acc = new CtpAccountDistribution();
		acc.setCanCloseYdLong(6);
		split.setAccDis(acc);
		List<FutureSingleEntrust> list = split.split(en, "order_sell", null);
		// the remainder closes today, the part that fits yesterday's long is appended as a close
		assertEquals(List.of("84", "67"), List.of(list.get(0).getOffsetFlag().getRaw(), list.get(1).getOffsetFlag().getRaw()));
		for (FutureSingleEntrust each : list) {
			each.submit();
		}

		List<Message> orders = fx.book.list(POrderService.SingleOrder.getDescriptor().getFullName());
		assertEquals(2, orders.size());
		POrderService.SingleOrder today = (POrderService.SingleOrder) orders.get(0);
		POrderService.SingleOrder close = (POrderService.SingleOrder) orders.get(1);
		assertEquals(List.of(50, 4L, 50, 6L), List.of(today.getSideValue(), today.getOrderQty(), close.getSideValue(), close.getOrderQty()));
	}

	@Test
	void aSellBeyondWhatCanBeClosedOpensAShort() throws Throwable {
		en.setCanCloseLong(5);
		split.setAccDis(new CtpAccountDistribution());
		List<FutureSingleEntrust> list = split.split(en, "order_sell", null);
		assertEquals(1, list.size());
		assertEquals("79", list.get(0).getOffsetFlag().getRaw());
	}
}
