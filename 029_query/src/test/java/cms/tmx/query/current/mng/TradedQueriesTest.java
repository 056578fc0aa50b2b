package cms.tmx.query.current.mng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.news.ExecutionsQueryParam;
import cms.tmx.api.news.IHomeQueryApi;
import cms.tmx.api.trade.ITradePushApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MEventService;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.CcsDealSum;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.Deal;
import cms.tmx.entity.trade.Order;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.ManageFixture;
import cms.tmx.query.current.models.CcsOrderModel;
import cms.tmx.query.current.models.CcsPositionModel;
import cms.tmx.query.current.models.CcsUnfinishedOrderModel;
import cms.tmx.query.history.models.CcsDealHisServiceImpl;
import cms.tmx.query.history.models.CcsOrderHisServiceImpl;
import cms.tmx.query.history.models.CtpOrderHisServiceImpl;
import cms.tmx.trade.entrust.CcsCancelOrder;
import cms.tmx.trade.entrust.CcsEntrustFactory;
import cms.tmx.trade.models.SubMng;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import com.google.protobuf.Any;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.market.MarketUapBook;
import stubs.uap.Assets;

/**
 * The query screens after a day's trading on the seeded market, as 普通交易's entrust places the
 * orders on A0005 (880005_CNY, 10,000 seeded shares of 600000 at prev close 7.50): a buy at the up
 * limit and a sell at the down limit cross the quote and fill, a buy at the down limit stays open.
 */
class TradedQueriesTest {
	@TempDir
	static Path dir;

	private static ManageFixture fx;
	private static FundAccount fund;

	@BeforeAll
	static void start() throws Throwable {
		fx = QueryJobsTest.wired(new ManageFixture(dir, new MarketUapBook()));
		// as sign-in does: the user's accounts are those of the post, the orders are the user's, the
		// securities and accounts are loaded and the trade pushes (fills, asset reports) subscribed
		fx.ctxt.get(IBaseApi.class).setPostId("POST0001");
		fx.ctxt.get(IBaseApi.class).setUserId(fx.book.get("user"));
		assertTrue(fx.ctxt.get(IRefDataMng.class).loadRefData(IRefDataMng.REQ_TYPE_ALL, "CCS", "", ""));
		fx.ctxt.get(IFundAccountService.class).getFundAccountList("CCS");
		fx.make(SubMng.class);
		fx.ctxt.get(ITradePushApi.class).subscribe();
		place(49, 8.25, 1000);
		place(50, 6.75, 500);
		place(49, 6.75, 500);
		fund = new FundAccount();
		fund.setExtAccntId("880005_CNY");
		fund.setMarketGrp("CCS");
	}

	private static void place(int side, double price, long qty) throws Throwable {
		QueryJobsTest.place(fx.make(CcsEntrustFactory.class), "880005_CNY", QueryJobsTest.shanghaiAccount(fx.book, "880005_CNY"), "600000", side, price, qty);
	}

	@AfterAll
	static void stop() {
		fx.stop();
	}

	private static List<String> dayOrders() throws Throwable {
		OrderMng mng = fx.make(OrderMng.class);
		mng.setFund(fund);
		return mng.query(false).stream().sorted((a, b) -> a.getOrderId().compareTo(b.getOrderId()))
				.map(o -> o.getInstrument().getSymbol() + " " + o.getSide().getValue() + " " + o.getPrice() + " " + o.getCumQty()
						+ " " + o.getOrdStatus().getValue() + " " + o.getOrderAmt() + " " + !o.getOrdTime().isEmpty())
				.collect(Collectors.toList());
	}

	/**
	 * 当日委托: the three with their fills and states, and the name of the user who placed them; the
	 * open one, cancelled as 未完成委托 does, shows cancelled.
	 */
	@Test
	void theDayOrdersShowTheirFillsAndTheCancel() throws Throwable {
		assertEquals(List.of("浦发银行 买入 8.25 1000 全成 8250.0 true", "浦发银行 卖出 6.75 500 全成 3375.0 true",
				"浦发银行 买入 6.75 0 已报 3375.0 true"), dayOrders());
		OrderMng mng = fx.make(OrderMng.class);
		mng.setFund(fund);
		assertEquals(List.of("admin", "admin", "admin"), fx.make(CcsOrderModel.class).updateOrder(new ArrayList<>(mng.query(false)))
				.stream().map(CcsOrder::getUserName).collect(Collectors.toList()));

		fx.make(CcsCancelOrder.class).subscribe(); // as TradeAddon does
		List<CcsOrder> open = mng.query(false).stream().filter(o -> o.getCumQty() == 0).map(CcsOrder.class::cast)
				.collect(Collectors.toList());
		fx.make(CcsUnfinishedOrderModel.class).cancel(open);
		assertEquals("浦发银行 买入 6.75 0 撤单 3375.0 true", dayOrders().get(2));
	}

	/** 成交查询, 持仓查询 and 资金查询: the two deals, the position they change, the available amount they change. */
	@Test
	void theDealsPositionAndFundFollowTheFills() throws Throwable {
		DealMng deals = fx.make(DealMng.class);
		deals.setAccount(fund);
		List<Deal> list = deals.query().stream().sorted((a, b) -> a.getOrderId().compareTo(b.getOrderId()))
				.collect(Collectors.toList());
		assertEquals(List.of("买入 1000.0", "卖出 500.0"),
				list.stream().map(d -> d.getSide().getValue() + " " + d.getLastQty()).collect(Collectors.toList()));

		PositionMng positions = fx.make(PositionMng.class);
		positions.setFund(fund);
		CcsPosition position = (CcsPosition) positions.query().stream().filter(p -> "600000".equals(p.getSecId())).findFirst().get();
		assertEquals(10000 + 1000 - 500, position.getTotalVol());

		double spent = list.get(0).getLastQty() * list.get(0).getLastPx() - list.get(1).getLastQty() * list.get(1).getLastPx();
		CcsFundAccount cash = (CcsFundAccount) fx.ctxt.get(IFundAccountService.class).getFundAccountList("CCS").stream()
				.filter(f -> "880005_CNY".equals(f.getExtAccntId())).findFirst().get();
		assertEquals(1_000_000 - spent, cash.getAvailable(), 1e-6);
	}

	/**
	 * 持仓查询 and 资金查询: each position's market value is its quantity at the last price (the seeded Shanghai
	 * bond 019666's quantity in 手 of 10 bonds); the
	 * account's total assets are its cash and those values, and its withdrawable cash is the day's
	 * opening cash less the buy (a sell's cash is withdrawable the next day).
	 */
	@Test
	void thePositionsMarketValueAndTheAccountsAssetsFollowTheFills() throws Throwable {
		PositionMng positions = fx.make(PositionMng.class);
		positions.setFund(fund);
		List<CcsPosition> list = positions.query().stream().map(CcsPosition.class::cast).collect(Collectors.toList());
		fx.make(CcsPositionModel.class).queryAndGetNewPrice(list);
		double values = 0;
		for (CcsPosition p : list) {
			assertTrue(p.getNowPrice() > 0, p.getSecId());
			assertEquals(p.getTotalVol() * p.getNowPrice() * ("019666".equals(p.getSecId()) ? 10 : 1), p.getCapitalization(), 1e-4, p.getSecId());
			values += p.getCapitalization();
		}
		assertEquals(4, list.size());

		// the asset service's next report (the market stand-in sends one on every tick), once the
		// account's own updates after the fills (at most every 500 ms) are done
		Thread.sleep(1000);
		Assets.report(fx.book, "880005_CNY");
		DealMng deals = fx.make(DealMng.class);
		deals.setAccount(fund);
		Deal buy = deals.query().stream().filter(d -> "买入".equals(d.getSide().getValue())).findFirst().get();
		FundAccount cash = fx.ctxt.get(IFundAccountService.class).getFundAccountList("CCS").stream()
				.filter(f -> "880005_CNY".equals(f.getExtAccntId())).findFirst().get();
		assertEquals(1_000_000 - buy.getLastQty() * buy.getLastPx(), cash.getWithdrawQuota(), 1e-6);
		double total = cash.getAvailable() + values;
		WorkbenchFixture.waitFor(() -> Math.abs(cash.getAssetAmt() - total) < 0.01); // as the asset report comes
		assertEquals(total, cash.getAssetAmt(), 0.01);
	}

	/**
	 * 清仓 of a security whose quote has no bid, no last and no close price: the price lookup refuses it
	 * (the confirmation then says 行情获取失败，不下单) instead of pricing the sale at 0.
	 */
	@Test
	void aSecurityWithoutAnyPriceGetsNoPriceToCloseAt() throws Throwable {
		PositionMng positions = fx.make(PositionMng.class);
		positions.setFund(fund);
		CcsPosition p = (CcsPosition) positions.query().stream().filter(e -> "600000".equals(e.getSecId())).findFirst().get();
		assertTrue(fx.make(CcsPositionModel.class).getNewPrice(p.getSecType(), p.getMarket().getRaw(), p.getSecId()) > 0);
		IMarketDataMng market = fx.ctxt.get(IMarketDataMng.class);
		IEclipseContext noQuote = fx.ctxt.createChild();
		noQuote.set(IMarketDataMng.class, (IMarketDataMng) Proxy.newProxyInstance(IMarketDataMng.class.getClassLoader(),
				new Class<?>[] { IMarketDataMng.class }, (o, m, a) -> "getInfo".equals(m.getName()) ? new MarketItem(5) : m.invoke(market, a)));
		CcsPositionModel model = ContextInjectionFactory.make(UnsharedPositionModel.class, noQuote);
		assertThrows(MException.class, () -> model.getNewPrice(p.getSecType(), p.getMarket().getRaw(), p.getSecId()));
	}

	/** The position model made afresh in the given context (the model itself is one per injector). */
	static class UnsharedPositionModel extends CcsPositionModel {
	}

	/**
	 * 未完成委托's 撤单重下 at 买10档 or 卖10档 of a quote with fewer levels than that (five, all empty, as before
	 * the open): the price steps past the missing levels down to level 1 and takes the last price, where the
	 * walk stood still at level 10 and never ended.
	 */
	@Test
	void aLevelBeyondTheQuotesBookFallsBackToTheLastPrice() throws Throwable {
		IMarketDataMng market = fx.ctxt.get(IMarketDataMng.class);
		IEclipseContext fiveLevels = fx.ctxt.createChild();
		fiveLevels.set(IMarketDataMng.class, (IMarketDataMng) Proxy.newProxyInstance(IMarketDataMng.class.getClassLoader(),
				new Class<?>[] { IMarketDataMng.class }, (o, m, a) -> {
					if (!"getInfo".equals(m.getName())) {
						return m.invoke(market, a);
					}
					MarketItem item = new MarketItem(5);
					item.setRefItem((RefItem) a[0]); // the order's security
					item.setNowPrice(7.5);
					return item;
				}));
		CcsUnfinishedOrderModel model = ContextInjectionFactory.make(UnsharedUnfinishedOrderModel.class, fiveLevels);
		OrderMng mng = fx.make(OrderMng.class);
		mng.setFund(fund);
		Order order = mng.query(false).iterator().next();
		for (int level : new int[] { 10, -10 }) {
			assertEquals(7.5, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> model.getNewPrice(order, level, "", "")), "" + level);
		}
	}

	/** The unfinished order model made afresh in the given context. */
	static class UnsharedUnfinishedOrderModel extends CcsUnfinishedOrderModel {
	}

	/**
	 * 持仓查询 and 篮子交易 (whose rows are bound once to the position they find) keep 600000's position when its
	 * order's report comes while the query that 000001's report started is under way: that query's answer (000001's)
	 * lacks 600000, so the position was dropped as marked at its report and the next query put a new one in its place.
	 */
	@Test
	void aPositionReportedWhileAnotherIsQueriedKeepsItsPosition() throws Throwable {
		CcsPositionModel model = fx.make(CcsPositionModel.class);
		model.query();
		WorkbenchFixture.waitFor(() -> model.getPosition("A000000005_CNY", "600000") != null);
		CcsPosition held = model.getPosition("A000000005_CNY", "600000");
		Thread.sleep(1500); // no query of reports under way
		synchronized (fx.book) { // the gateway answers one request at a time: the query of 000001 waits
			reported("000001", "XSHE", "0000000005_CNY", held.getTradingDay());
			Thread.sleep(300);
			reported("600000", "XSHG", "A000000005_CNY", held.getTradingDay());
			Thread.sleep(300);
		}
		Thread.sleep(2500); // both queries answered
		assertSame(held, model.getPosition("A000000005_CNY", "600000"));
	}

	/** A new order's report on 880005_CNY as the gateway pushes it, posted as the program posts a pushed report. */
	private static void reported(String code, String market, String secAccnt, String day) throws Exception {
		PMessage.ExecutionReport report = PMessage.ExecutionReport.newBuilder().setExtAccntId("880005_CNY").setExtSecAccntId(secAccnt)
				.setInstrument(PComponent.Instrument.newBuilder().setSecurityId(code).setMarket(market).setSecurityType("STOCK"))
				.setExecType(PField.ExecType.EXEC_TYPE_NEW).setTradeDate(day).build();
		ExecutionReport notice = new ExecutionReport();
		notice.update(PMisc.Notice.newBuilder().setObject(Any.pack(report)).build());
		MEvent e = new MEvent();
		e.setObj(notice);
		fx.ctxt.get(MEventService.class).sendEvent(MxTopic.TOPIC_SERVER_SUB, e);
	}

	/** 历史委托查询: today's orders are the spot account's; the futures account's query lists none of them. */
	@Test
	void theHistoryOrderQueryListsEachKindOfAccountsOrders() throws Throwable {
		LocalDate today = LocalDate.now();
		assertEquals(3, fx.make(CcsOrderHisServiceImpl.class).getAllCcsData(QueryJobsTest.range("880005_CNY", today, today))
				.getDataList().size());
		HisQueryPage<CtpOrder> futures = QueryJobsTest.range("F0371", today, today);
		futures.setMarketGrp("FUTURES");
		fx.make(CtpOrderHisServiceImpl.class).query(futures);
		assertEquals(List.of(0, 0), List.of(futures.getTotalCount(), futures.getDataList().size()));
	}

	/** 历史成交查询: today's range lists today's two deals, last year's range none. */
	@Test
	void theHistoryDealQueryListsTodaysDealsForTodaysRangeOnly() throws Throwable {
		LocalDate today = LocalDate.now();
		List<CcsDeal> todays = fx.make(CcsDealHisServiceImpl.class).getAllCcsData(QueryJobsTest.range("880005_CNY", today, today))
				.getDataList();
		assertEquals(Arrays.asList("买入 1000.0", "卖出 500.0"), todays.stream().map(d -> d.getSide().getValue() + " " + d.getLastQty())
				.sorted().collect(Collectors.toList()));

		LocalDate lastYear = today.minusYears(1);
		assertEquals(List.of(), fx.make(CcsDealHisServiceImpl.class).getAllCcsData(
				QueryJobsTest.range("880005_CNY", lastYear.withDayOfYear(1), lastYear.withMonth(12).withDayOfMonth(31))).getDataList());
	}

	/**
	 * 历史成交汇总 over its default week up to today: two buys of 600000 on 880071_CNY that fill are one row
	 * of their quantity and amount, at their average price.
	 */
	@Test
	void theHistoryDealSumAddsUpTodaysFills() throws Throwable {
		QueryJobsTest.place(fx.make(CcsEntrustFactory.class), "880071_CNY", "A000000071", "600000", 49, 8.25, 300);
		QueryJobsTest.place(fx.make(CcsEntrustFactory.class), "880071_CNY", "A000000071", "600000", 49, 8.25, 200);
		HisQueryPage<CcsDealSum> page = QueryJobsTest.range("880071_CNY", LocalDate.now().minusDays(7), LocalDate.now());
		fx.make(CcsDealHisServiceImpl.class).queryDealSum(page);

		assertEquals(List.of("600000 买入 500.0"), page.getDataList().stream()
				.map(d -> d.getSecId() + " " + d.getSide().getValue() + " " + d.getLastQty()).collect(Collectors.toList()));
		FundAccount f0071 = new FundAccount();
		f0071.setExtAccntId("880071_CNY");
		f0071.setMarketGrp("CCS");
		DealMng deals = fx.make(DealMng.class);
		deals.setAccount(f0071);
		double amount = deals.query().stream().mapToDouble(d -> d.getLastQty() * d.getLastPx()).sum();
		assertEquals(amount, page.getDataList().get(0).getTradeAmt(), 1e-6);
		assertEquals(amount / 500, page.getDataList().get(0).getLastPx(), 1e-4);
	}

	/** The home page's executions summary of today: 880005_CNY's buy and sell. */
	@Test
	void theHomePagesExecutionsSummaryListsTodaysFills() throws Throwable {
		ExecutionsQueryParam today = new ExecutionsQueryParam();
		today.setPageSize(20);
		today.setStartTime(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
		today.setEndTime(today.getStartTime());
		assertEquals(List.of("49 1000.0", "50 500.0"), fx.ctxt.get(IHomeQueryApi.class).getExecutions(today, List.of("880005_CNY"))
				.getExecutionsCollectList().stream().map(e -> e.getSideValue() + " " + e.getMatchQty()).sorted().collect(Collectors.toList()));
	}
}
