/*
 * Drives one futures sell through the split model and into the order book of the manage fixture.
 * Setup builds a ten-lot sell of rb2410 at 3500 that can close ten lots long, and a split model
 * bound to that contract. Each test then sets the account's closable yesterday position and reads
 * the pieces that split returns. Pieces must be submitted in list order, because the book keeps
 * orders in arrival order and the first test reads them by index. Any change to the contract
 * service has to happen before the split model is made.
 */
package cms.tmx.futures.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.data.impl.ContractServiceImpl;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.entity.data.CtpContract;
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
		// The split model takes its contract data from this service when it is made, so the
		// service must be in the context before newSplit runs.
		fx.ctxt.set(IContractService.class, fx.make(ContractServiceImpl.class));
		fx.ctxt.set(CtpPositionModel.class, null); // injected into the split model, not used by it
		split = newSplit();
		en = fx.make(EntrustFactory.class).createSingle("F0001", "A0001");
		en.setSec("rb2410");
		en.setMarket("XSGE");
		en.setSecType("FUT");
		en.setOrderType(50);
		en.setPrice(3500);
		en.setQuantity(10);
		// Ten closable long lots cover the whole quantity, so unless a test lowers this value the
		// sell is turned into a close and not an open.
		en.setCanCloseLong(10);
	}

	/** A split model for rb2410 in XSGE, with the contract service that the context holds now. */
	private CtpEntrustSplitModel newSplit() throws Exception {
		CtpEntrustSplitModel split = fx.make(CtpEntrustSplitModel.class);
		CtpRefItem ref = new CtpRefItem();
		ref.setCode("rb2410");
		ref.setType("FUT");
		ref.setMarket("XSGE");
		split.setRefItem(ref);
		split.setInstructionType("0");
		return split;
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
		// With 6 lots closable from yesterday and 10 to sell, the split yields 10 − 6 = 4 lots
		// closing today and 6 lots closing yesterday's position.
		List<FutureSingleEntrust> list = split.split(en, "order_sell", null);
		// the remainder closes today, the part that fits yesterday's long is appended as a close
		assertEquals(List.of("84", "67"), List.of(list.get(0).getOffsetFlag().getRaw(), list.get(1).getOffsetFlag().getRaw()));
		for (FutureSingleEntrust each : list) {
			each.submit();
		}

		// The book lists submitted orders in submission order, so index 0 is the close-today piece
		// of 4 lots and index 1 is the close of 6.
		List<Message> orders = fx.book.list(POrderService.SingleOrder.getDescriptor().getFullName());
		assertEquals(2, orders.size());
		POrderService.SingleOrder today = (POrderService.SingleOrder) orders.get(0);
		POrderService.SingleOrder close = (POrderService.SingleOrder) orders.get(1);
		assertEquals(List.of(50, 4L, 50, 6L), List.of(today.getSideValue(), today.getOrderQty(), close.getSideValue(), close.getOrderQty()));
	}

	@Test
	void aSellBeyondWhatCanBeClosedOpensAShort() throws Throwable {
		// Only 5 of the 10 lots can be closed, so the whole order opens a short instead of being
		// cut into 5 closed and 5 opened; the single piece asserted below shows that.
		en.setCanCloseLong(5);
		split.setAccDis(new CtpAccountDistribution());
		List<FutureSingleEntrust> list = split.split(en, "order_sell", null);
		assertEquals(1, list.size());
		assertEquals("79", list.get(0).getOffsetFlag().getRaw());
	}

	@Test
	void aSellThatOpensAShortIsPricedWithTheShortMarginRatio() throws Throwable {
		CtpContract rb = new CtpContract();
		rb.setUnderlyingMultiple(1d);
		rb.setVolumeMultiple(10d);
		rb.setLongMarginRatio(0.1);
		rb.setShortMarginRatio(0.2);
		// The same contract is returned for every exchange, asset and type, so the margin figure
		// depends only on rb's multiples and ratios.
		fx.ctxt.set(IContractService.class, new IContractService() {
			public void query(String exchangeId, String assetId, String type, String expireDate, String contractType) {
			}

			public List<CtpContract> query(String exchange, String assetId, String type) {
				return List.of(rb);
			}

			public CtpContract getContract(String exchange, String assetType, String type, String expiry, String exType) {
				return rb;
			}
		});
		// The split made in setup already holds the implementation service, so a new one is needed
		// to pick up this contract.
		CtpEntrustSplitModel split = newSplit();
		en.setCanCloseLong(5);
		split.setAccDis(new CtpAccountDistribution());
		// The long ratio of 0.1 would give 3500 × 10 × 1 × 0.1 × 10 = 35000, so an amount of 70000
		// shows that the short ratio was used for an opening sell.
		List<FutureSingleEntrust> list = split.split(en, "order_sell", null);
		// 10 lots opened short at 3500: 3500 × 10 × 1 × 0.2 × 10
		assertEquals(70000, list.get(0).getAmt(), 0.01);
	}
}
