/*
 * Runs orders end to end through the api objects of UapFixture's context, against a gateway built
 * on MarketUapBook with seeded quotes, holdings and cash for account 880005_CNY. Each test gets
 * its own temp directory and fixture and stops it afterwards. Orders are priced at a limit so that
 * they certainly cross or certainly don't. Results are then read back through the order, deal,
 * position and fund account queries, and the bookkeeping is checked in numbers.
 */
package cms.tmx.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.api.mng.IFundAccountApi;
import cms.tmx.api.trade.ICancelOrderApi;
import cms.tmx.api.trade.INewOrderSingleApi;
import cms.tmx.api.trade.IQueryDealApi;
import cms.tmx.api.trade.IQueryOrderApi;
import cms.tmx.api.trade.IQueryPositionsApi;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.entity.PageInTurn;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.market.MarketUapBook;

/**
 * Orders placed through the program's api against the gateway stand-in with the seeded market: a
 * limit order that crosses the quote fills at once (deal, order state, position, fund account); one
 * that doesn't stays open, the one the unfinished order query lists, and can be cancelled.
 */
class OrderFillTest {
	@TempDir
	Path dir;
	private UapFixture uap;

	@BeforeEach
	void start() throws Exception {
		// A fresh fixture and book per test, so one test's orders and deals never show up in
		// another's queries.
		uap = new UapFixture(dir, new MarketUapBook());
	}

	@AfterEach
	void stop() {
		// Closes the client and gateway and restores the working directory that the fixture
		// changed.
		uap.stop();
	}

	/**
	 * A limit buy of 600000 on XSHG for the account's Shanghai securities account; it returns the
	 * order id that submit gives back.
	 */
	private String buy(double price, long qty) throws Throwable {
		return uap.ctxt.get(INewOrderSingleApi.class).submit(PMessage.NewOrderSingle.newBuilder().setExtAccntId("880005_CNY")
				.setExtSecAccntId("A000000005_CNY").setInstrument(PComponent.Instrument.newBuilder().setSecurityId("600000").setMarket("XSHG"))
				.setSide(PField.Side.SIDE_BUY).setOrdType(PField.OrdType.ORD_TYPE_LIMIT).setPrice(price).setOrderQty(qty).build());
	}

	@Test
	void aCrossingBuyFillsAndAnotherStaysOpen() throws Throwable {
		String filled = buy(8.25, 1000); // the up limit of 600000 (prev close 7.50): above any ask
		String open = buy(6.75, 500); // the down limit: below any ask

		List<POrderService.SingleOrder> orders = uap.ctxt.get(IQueryOrderApi.class).queryOrders("CCS", "880005_CNY", "", "", "");
		// Orders come back in submit order, each with its status value and cumulative quantity:
		// the crossing order fully done at 1000, the other at 0.
		assertEquals(List.of(filled + " 50 1000.0", open + " 48 0.0"), orders.stream()
				.map(o -> o.getOrderId() + " " + o.getOrdStatusValue() + " " + o.getCumQty()).collect(Collectors.toList()));
		List<POrderService.Execution> deals = uap.ctxt.get(IQueryDealApi.class).queryDeals("CCS", "880005_CNY");
		assertEquals(1, deals.size());
		POrderService.Execution deal = deals.get(0);
		assertEquals(filled + " 1000.0", deal.getOrderId() + " " + deal.getLastQty());

		PPositionService.ExtPosition position = uap.ctxt.get(IQueryPositionsApi.class).query("880005_CNY", "CCS").get(0);
		assertEquals(10000 + 1000, position.getObject().unpack(PCcsExtra.CcsExtPositionExtra.class).getPosition().getTotalVol()); // the seeded 10,000 and the fill
		PAccount.ExtFundAccnt fund = uap.ctxt.get(IFundAccountApi.class)
				.getFundAccount(PAccount.ExtFundAccnt.newBuilder().setExtAccntId("880005_CNY").build());
		// Available cash is the seeded 1,000,000 less exactly the deal amount (an amount of 8,000
		// leaves 992,000), and the 1e-6 tolerance leaves no room for any fee.
		assertEquals(1_000_000 - deal.getLastAmount(), fund.getObject().unpack(PCcsExtra.CcsFundAccnt.class).getAvailable(), 1e-6);
	}

	/**
	 * The seeded 10,000 of 000001 sold whole (at the down limit, below any bid): the position's realized
	 * profit (持仓查询's 已实现盈亏, carry_realized_pl) is the sale's proceeds less what the shares cost.
	 */
	@Test
	void aWholeSaleRealizesItsProceedsLessItsCost() throws Throwable {
		// Read before the sale, so its hold cost is the cost of exactly the shares being sold.
		PCcsExtra.CcsPosition held = position("000001");
		uap.ctxt.get(INewOrderSingleApi.class).submit(PMessage.NewOrderSingle.newBuilder().setExtAccntId("880005_CNY")
				.setExtSecAccntId("0000000005_CNY").setInstrument(PComponent.Instrument.newBuilder().setSecurityId("000001").setMarket("XSHE"))
				.setSide(PField.Side.SIDE_SELL).setOrdType(PField.OrdType.ORD_TYPE_LIMIT).setPrice(10.08).setOrderQty(held.getTotalVol()).build());
		POrderService.Execution deal = uap.ctxt.get(IQueryDealApi.class).queryDeals("CCS", "880005_CNY").get(0);
		PCcsExtra.CcsPosition sold = position("000001");
		assertEquals(0, sold.getTotalVol());
		// Volume goes to zero, and realized profit is proceeds less the whole hold cost. For
		// example, a fill at 10.08 gives 100,800, and against a cost of 90,000 that leaves 10,800.
		assertEquals(deal.getLastAmount() - held.getHoldCostAmt(), sold.getCarryRealizedPl(), 1e-6);
	}

	/**
	 * 10 手 of the Shanghai bond 019666 (a 手 is 10 bonds, as 债券交易 sends it with its type) bought at
	 * its up limit: the fill paid 100 bonds at the fill price, which the position's cost adds to the seed's
	 * 100 手 at 100 (a bond's cost: per bond) and what the account's cash lost.
	 */
	@Test
	void aShanghaiBondFillCostsTenBondsAHand() throws Throwable {
		uap.ctxt.get(INewOrderSingleApi.class).submit(PMessage.NewOrderSingle.newBuilder().setExtAccntId("880005_CNY")
				.setExtSecAccntId("A000000005_CNY").setInstrument(PComponent.Instrument.newBuilder().setSecurityId("019666").setMarket("XSHG")
						.setSecurityType("BOND")).setSide(PField.Side.SIDE_BUY).setOrdType(PField.OrdType.ORD_TYPE_LIMIT).setPrice(111.375)
				.setOrderQty(10).build());
		POrderService.Execution deal = uap.ctxt.get(IQueryDealApi.class).queryDeals("CCS", "880005_CNY").get(0);
		PCcsExtra.CcsPosition held = position("019666");
		// The seed's 100 hands at 100 a bond are 1,000 bonds costing 100,000; the fill adds 10
		// hands × 10 = 100 bonds at the fill price, e.g. 100,000 + 11,137.5 at 111.375.
		assertEquals(100_000 + 100 * deal.getLastPx(), held.getHoldCostAmt(), 1e-6);
		assertEquals(held.getHoldCostAmt() / 1_100, held.getCost(), 1e-6); // a bond's (110 手 of 10), as 债券持仓's market value and yield take it
		PAccount.ExtFundAccnt fund = uap.ctxt.get(IFundAccountApi.class)
				.getFundAccount(PAccount.ExtFundAccnt.newBuilder().setExtAccntId("880005_CNY").build());
		// Cash falls by the same 100 bonds times the fill price, so the hand-to-bond factor of 10
		// applies on the fund side as well as the position side.
		assertEquals(1_000_000 - 100 * deal.getLastPx(), fund.getObject().unpack(PCcsExtra.CcsFundAccnt.class).getAvailable(), 1e-6);
	}

	/** The account's position of the security, as the position query reads it. */
	private PCcsExtra.CcsPosition position(String security) throws Throwable {
		// findFirst().get() throws NoSuchElementException when the account holds nothing of the
		// security, which fails the test at this point.
		return uap.ctxt.get(IQueryPositionsApi.class).query("880005_CNY", "CCS").stream().filter(p -> p.getSecurityId().equals(security))
				.findFirst().get().getObject().unpack(PCcsExtra.CcsExtPositionExtra.class).getPosition();
	}

	/** The ids of the unfinished orders of the account, as the unfinished order query asks for them. */
	private List<String> unfinished() throws Throwable {
		PageInTurn<String, String, POrderService.SingleOrder> page = new PageInTurn<>();
		// One page of 100 covers every order these tests place, so a single call lists them all.
		page.setPageSize(100);
		uap.ctxt.get(IQueryOrderApi.class).queryOrdersInTurn(page, "CCS", "880005_CNY", "", "", "", true);
		return page.getResList().stream().map(POrderService.SingleOrder::getOrderId).collect(Collectors.toList());
	}

	@Test
	void theOpenOrderIsTheUnfinishedOneAndIsCancelled() throws Throwable {
		buy(8.25, 1000);
		String open = buy(6.75, 500);
		// The order that crossed is absent; only the one priced below every ask is still
		// unfinished.
		assertEquals(List.of(open), unfinished());

		uap.ctxt.get(ICancelOrderApi.class).submit(PMessage.OrderCancelRequest.newBuilder().setOrderId(open).build());
		// After the cancel the list is empty, so a cancelled order no longer counts as unfinished.
		assertEquals(List.of(), unfinished());
	}
}
