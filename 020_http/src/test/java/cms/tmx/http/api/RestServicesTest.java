/*
 * Runs 020_http's HTTP service clients end to end against a local RestServer backed by a
 * MarketBook. Each test builds a client with make, calls it, and checks both the reply and the
 * state the server keeps afterwards. start brings the server up on a free port, writes
 * configuration under a temporary user.dir, and fills an Eclipse context with the event,
 * configuration and base API services that the clients are injected from. The server and book live
 * for the whole class, so whatever one test leaves on an account or list is still there for later
 * tests. stop restores user.dir and shuts the server down.
 */
package cms.tmx.http.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.imp.BaseApiImpl;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.imps.MConfServiceImp;
import cms.tmx.core.imps.MEventServiceImp;
import cms.tmx.define.IDictMap;
import cms.tmx.define.imp.DefineAddon;
import cms.tmx.http.accnt.AccntLoginReq;
import cms.tmx.http.accnt.AccntLogoutReq;
import cms.tmx.http.accnt.MarketServiceApi;
import cms.tmx.http.api.position.dto.Assets;
import cms.tmx.http.api.position.dto.GetAccntAssetReq;
import cms.tmx.http.api.pricingit.ListJobsReq;
import cms.tmx.http.api.pricingit.PricingItServiceApi;
import cms.tmx.http.api.pricingit.SecurityServiceApi;
import cms.tmx.http.api.strategy.api.CalculateServiceApi;
import cms.tmx.http.api.strategy.dto.CalcYieldReq;
import cms.tmx.http.base.AccountId;
import cms.tmx.http.futures.api.FutureYtmApi;
import cms.tmx.http.futures.dto.DoFutureYtmCalcSettingReq;
import cms.tmx.http.futures.dto.FutureYtmCalcSetting;
import cms.tmx.http.futures.dto.GetFutureYtmCalcSettingReq;
import cms.tmx.http.instruction.api.InstructionServiceApi;
import cms.tmx.http.instruction.dto.AccntSecInfo;
import cms.tmx.http.instruction.dto.ExecTask;
import cms.tmx.http.instruction.dto.ExecuteTaskReq;
import cms.tmx.http.instruction.dto.GetLegDetailsReq;
import cms.tmx.http.instruction.dto.Instruction;
import cms.tmx.http.instruction.dto.LegDetail;
import cms.tmx.http.instruction.dto.NewInstructionReq;
import cms.tmx.http.instruction.dto.SimpleDetail;
import cms.tmx.http.instruction.dto.TaskArgument;
import cms.tmx.http.data.GetStocksReq;
import cms.tmx.http.security.dto.StockInfo;
import cms.tmx.http.statement.api.UnderlyingSecurityApi;
import cms.tmx.http.update.api.UpdateApi;
import cms.tmx.http.update.dto.AddVersionReq;
import cms.tmx.http.update.dto.GetVersionInfosReq;
import cms.tmx.http.update.dto.VersionInfo;
import cms.tmx.query.history.models.ArbitrageServiceImpl;
import cms.tmx.http.api.strategy.api.AlgoOrderServiceApi;
import cms.tmx.http.api.strategy.dto.AlgoDetail;
import cms.tmx.http.api.strategy.dto.BaseAlgoOrderReq;
import cms.tmx.http.api.strategy.dto.CancelBaseAlgoReq;
import cms.tmx.http.api.strategy.dto.CancelReqInfo;
import cms.tmx.http.api.strategy.dto.Detail;
import cms.tmx.http.api.strategy.dto.QueryBaseAlgoReq;
import cms.tmx.http.api.strategy.dto.QueryReqInfo;
import cms.tmx.http.instruction.api.LightingInstructionApi;
import cms.tmx.http.instruction.dto.LightingInsStatus;
import cms.tmx.http.instruction.dto.LightingInstruction;
import cms.tmx.http.statement.api.OtcQueryProductReq;
import cms.tmx.http.statement.api.OtcSignProductReq;
import cms.tmx.http.statement.api.RouterServiceApi;
import cms.tmx.http.valuation.api.EvaluationServiceApi;
import cms.tmx.http.valuation.dto.GetValuationReq;
import cms.tmx.http.valuation.dto.PutValuationReq;
import cms.tmx.http.data.Valuation;
import cms.tmx.http.api.marketdata.api.MarketDataApi;
import cms.tmx.http.api.marketdata.dto.InstrmtMDReq;
import cms.tmx.http.api.marketdata.dto.MarketDataRequest;
import cms.tmx.http.api.marketdata.dto.MarketDataSnapshot;
import cms.tmx.http.api.strategy.api.OrderServiceApi;
import cms.tmx.http.api.strategy.api.OrderServiceNewApi;
import cms.tmx.http.api.strategy.api.TradeServiceNewApi;
import cms.tmx.http.api.strategy.dto.GetOrdersReq;
import cms.tmx.http.api.strategy.dto.NewOrdersSingle;
import cms.tmx.http.api.strategy.dto.OrderMassCancelRequest;
import cms.tmx.http.api.strategy.api.StrategyServiceApi;
import cms.tmx.http.api.strategy.api.TradeServiceApi;
import cms.tmx.http.api.strategy.dto.AlgoStatus;
import cms.tmx.http.api.strategy.dto.ContextSettings;
import cms.tmx.http.api.strategy.dto.DeleteCtxSettingsReq;
import cms.tmx.http.api.strategy.dto.GetCtxSettingsReq;
import cms.tmx.http.api.strategy.dto.GetHedgeTasksReq;
import cms.tmx.http.api.strategy.dto.GetSingleOrdersReq;
import cms.tmx.http.api.strategy.dto.HedgeTaskInfo;
import cms.tmx.http.api.strategy.dto.NewCtxSettingsReq;
import cms.tmx.http.api.strategy.dto.NewOrderSingle;
import cms.tmx.http.api.strategy.dto.OrdStatus;
import cms.tmx.http.api.strategy.dto.OrderCancelRequest;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.api.strategy.api.PositionNewServiceApi;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.http.api.strategy.dto.GetExecutionsReq;
import cms.tmx.http.api.strategy.dto.GetPositionsReq;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.PositionNew;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.api.strategy.dto.StartContextReq;
import cms.tmx.http.api.strategy.dto.StartHedgeTasksReq;
import cms.tmx.http.api.strategy.dto.UpdateHedgeTaskReq;
import cms.tmx.http.utils.RespResult;
import cms.tmx.http.workflow.api.WorkflowServiceApi;
import cms.tmx.http.workflow.dto.CompleteTaskNewReq;
import cms.tmx.entity.web.workflow.ComplateTaskResp;
import cms.tmx.javafx.MxNode;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.IInjector;
import org.eclipse.e4.core.di.InjectorFactory;
import org.eclipse.e4.core.internal.contexts.ContextObjectSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.http.RestServer;
import stubs.market.MarketBook;

/**
 * 020_http's services against the REST stand-in, whose address is bond.forward.url in a
 * user.properties of a temporary user.dir.
 */
class RestServicesTest {

	@TempDir
	static Path dir;

	private static RestServer server;
	/**
	 * The book the server answers from; tests read their expected prices, limits and quotes from
	 * it instead of hard-coding them.
	 */
	private static MarketBook market;
	/**
	 * Kept so that stop can put the JVM-wide property back after the tests.
	 */
	private static String oldUserDir;
	private static IEclipseContext ctxt;
	/** An injector of the tests' own: the default one keeps @Singleton services for the whole JVM. */
	private static final IInjector injector = InjectorFactory.makeInjector();

	@BeforeAll
	static void start() throws Exception {
		market = new MarketBook();
		// Port 0 takes any free port, and getPort returns it for the URLs written below.
		server = RestServer.start(0, market);
		oldUserDir = System.getProperty("user.dir");
		Path conf = Files.createDirectories(dir.resolve("conf"));
		// Copies the configuration resources from the classpath; if a resource is missing, the
		// stream is null and Files.copy throws, which fails setup.
		for (String name : new String[] { "client.properties", "log4j2.xml" }) {
			try (InputStream in = RestServicesTest.class.getResourceAsStream("/conf/" + name)) {
				Files.copy(in, conf.resolve(name));
			}
		}
		// Both service URLs point at the same server port, so bond-forward and lighting clients
		// reach the same book.
		Files.write(conf.resolve("user.properties"),
				("bond.forward.url=http://127.0.0.1:" + server.getPort() + "\nlighting.url=http://127.0.0.1:" + server.getPort() + "\n")
						.getBytes(StandardCharsets.UTF_8));
		// Set only after the conf files exist and before any service is made, so services that
		// read configuration under user.dir find these files.
		System.setProperty("user.dir", dir.toString());
		ctxt = EclipseContextFactory.create();
		// The event, configuration and base API services go into ctxt first, because make resolves
		// injected fields from ctxt, and DefineAddon and every later client depend on them.
		ctxt.set(MEventService.class, make(MEventServiceImp.class));
		ctxt.set(MConfService.class, make(MConfServiceImp.class));
		ctxt.set(IBaseApi.class, make(BaseApiImpl.class));
		make(DefineAddon.class);
		// Reads IDictMap from ctxt after DefineAddon has been made, and hands it to MxNode for the
		// dictionary lookups of the UI objects.
		MxNode.setDictMap(ctxt.get(IDictMap.class));
	}

	@AfterAll
	static void stop() {
		// Restores user.dir first, so the property is reset even if server.stop throws.
		System.setProperty("user.dir", oldUserDir);
		server.stop();
	}

	private static <T> T make(Class<T> c) {
		// Builds a new object through the tests' own injector; its injected fields are filled from
		// ctxt through the object supplier.
		return injector.make(c, ContextObjectSupplier.getObjectSupplier(ctxt, injector));
	}

	/**
	 * Lists the orders of one external cash account, so each test sees only the orders it placed
	 * on its own account.
	 */
	private static List<SingleOrder> orders(String account) throws MException {
		GetSingleOrdersReq q = new GetSingleOrdersReq();
		q.setExtCashAccntId(Collections.singletonList(account));
		return make(OrderServiceApi.class).getOrders(q).getOrder();
	}

	@Test
	void quoteQueryAnswersTheSecurityAskedFor() throws MException {
		MarketDataRequest req = new MarketDataRequest();
		InstrmtMDReq r = new InstrmtMDReq();
		Instrument i = new Instrument();
		i.setMarket("XSHG");
		i.setSecurityId("600000");
		r.setInstrument(i);
		req.getInstrmtMdReq().add(r);
		// Asks for one instrument, so exactly one snapshot is expected back.
		List<MarketDataSnapshot> snaps = make(MarketDataApi.class).queryMarketData(req).getSnapshot();
		assertEquals(1, snaps.size());
		assertEquals("600000", snaps.get(0).getInstrument().getSecurityId());
		// The expected last price is computed by the book itself at its current tick, so the test
		// holds however the book moves prices.
		assertEquals(market.last(market.find("XSHG", "600000"), market.tick()), snaps.get(0).getPriceUnit().getLastPx());
	}

	@Test
	void placedOrderIsQueriedAndCancelledOnce() throws MException {
		TradeServiceApi trade = make(TradeServiceApi.class);
		NewOrderSingle o = new NewOrderSingle();
		o.setExtCashAccntId("A0001");
		Instrument i = new Instrument();
		i.setSecurityId("600000");
		o.setInstrument(i);
		o.setSide(Side.SIDE_BUY);
		o.setOrderQty(100);
		o.setPrice(10.5);
		// getData carries the server-assigned order id, which is matched against the listed order
		// below.
		String orderId = trade.newOrderSingle(o).getData();

		List<SingleOrder> found = orders("A0001");
		assertEquals(1, found.size());
		assertEquals(orderId, found.get(0).getOrderId());
		assertEquals(Side.SIDE_BUY, found.get(0).getSide());
		assertEquals(OrdStatus.ORD_STATUS_NEW, found.get(0).getOrdStatus());
		// An order on A0001 must not show up under a different account.
		assertTrue(orders("A0002").isEmpty());

		OrderCancelRequest c = new OrderCancelRequest();
		c.setOrderId(orderId);
		trade.orderCancel(c);
		// After one cancel, the same order is listed as canceled.
		assertEquals(OrdStatus.ORD_STATUS_CANCELED, orders("A0001").get(0).getOrdStatus());
		// a done order, like an unknown one, is refused: the status reaches the caller as its code
		assertEquals(2, assertThrows(MException.class, () -> trade.orderCancel(c)).getCode());
		// An id the server has never issued fails with the same code 2 as the order that is
		// already done.
		c.setOrderId("nope");
		assertEquals(2, assertThrows(MException.class, () -> trade.orderCancel(c)).getCode());
	}

	/** The seeded NEEQ holding of 430001 on N0026, as 股转持仓 reads it. */
	private static PositionNew holding() throws Exception, MException {
		GetPositionsReq q = new GetPositionsReq();
		q.setAccntId(Collections.singletonList("N0026"));
		// get() throws NoSuchElementException if the seeded holding of 430001 is missing from
		// N0026.
		return make(PositionNewServiceApi.class).getPositions(q).getPosData().stream()
				.filter(p -> p.getInstrument().getSecurityId().equals("430001")).findFirst().get();
	}

	/** A limit sale of 430001 from the seeded NEEQ holding (N0026, 1,000), as 股转交易 sends it. */
	private static String sell(long qty, double price) throws MException {
		NewOrderSingle o = new NewOrderSingle();
		o.setExtCashAccntId("C0026");
		o.setExtSecAccntId("N0026");
		Instrument i = new Instrument();
		i.setSecurityId("430001");
		i.setMarket("NEEQ");
		o.setInstrument(i);
		o.setSide(Side.SIDE_SELL);
		o.setOrdType(OrdType.ORD_TYPE_LIMIT);
		o.setOrderQty(qty);
		o.setPrice(price);
		return make(TradeServiceApi.class).newOrderSingle(o).getData();
	}

	/**
	 * A sale above the bid stays open and takes its quantity from the holding's available (back when
	 * it is cancelled); one at the down limit crosses the bid and fills there: its deal is listed, the
	 * order is filled and the holding's balance is less the sale.
	 */
	@Test
	void crossingSaleFillsAtTheBidAndAnOpenOneTakesTheAvailable() throws Exception, MException {
		MarketBook.Security s = market.find("NEEQ", "430001");
		// Trace from the seeded 1,000: selling 100 at the up limit stays open and reserves 100, so
		// the available falls to 900 while the balance is unchanged.
		String open = sell(100, market.upLimit(s));
		assertEquals(900, holding().getAvail());
		// Selling 200 at the down limit crosses and fills, so the balance becomes 1,000 − 200 =
		// 800 and the available becomes 900 − 200 = 700.
		String filled = sell(200, market.downLimit(s));
		PositionNew held = holding();
		assertEquals(List.of(800.0, 700.0), List.of(held.getBalance(), held.getAvail()));

		GetExecutionsReq q = new GetExecutionsReq();
		q.setExtCashAccntId(Collections.singletonList("C0026"));
		List<Execution> deals = make(OrderServiceApi.class).getDeals(q).getExecution();
		assertEquals(1, deals.size());
		// The deal must belong to the filled order, be a sale of 200, and carry quote(s)[0] as its
		// price; the open order has no deal, which is why exactly one is listed.
		assertEquals(List.of(filled, Side.SIDE_SELL, 200.0, market.quote(s)[0]),
				List.of(deals.get(0).getOrderId(), deals.get(0).getSide(), deals.get(0).getLastQty(), deals.get(0).getLastPx()));
		// Expects the orders in the order they were placed: first the open one still new, then the
		// crossed one filled.
		assertEquals(List.of(OrdStatus.ORD_STATUS_NEW, OrdStatus.ORD_STATUS_FILLED), orders("C0026").stream().map(SingleOrder::getOrdStatus).collect(Collectors.toList()));

		OrderCancelRequest c = new OrderCancelRequest();
		c.setOrderId(open);
		make(TradeServiceApi.class).orderCancel(c);
		// Cancelling the open 100 gives back its reservation: 700 + 100 = 800, which again equals
		// the balance.
		assertEquals(800, holding().getAvail());
	}

	@Test
	void newFrameworkOrderIsQueriedAndMassCancelled() throws MException {
		NewOrdersSingle o = new NewOrdersSingle();
		o.setExtCashAccntId("A0009");
		Instrument i = new Instrument();
		i.setSecurityId("000001");
		o.setInstrument(i);
		o.setSide(49);
		o.setOrderQty(200);
		String orderId = make(TradeServiceNewApi.class).newOrdersSingle(o).getData();

		GetOrdersReq q = new GetOrdersReq();
		q.setExtCashAccntId(Collections.singletonList("A0009"));
		OrderServiceNewApi query = make(OrderServiceNewApi.class);
		// The new-framework query returns the order under the id that newOrdersSingle gave back.
		assertEquals(orderId, query.getOrders(q).getData().get(0).getOrderId());

		OrderMassCancelRequest all = new OrderMassCancelRequest();
		all.setInstrument(i);
		// The mass cancel names only the instrument, with no order id, and still reaches the order
		// placed on A0009.
		make(TradeServiceNewApi.class).orderMassCancel(all);
		assertEquals(OrdStatus.ORD_STATUS_CANCELED, query.getOrders(q).getData().get(0).getOrdStatus());
	}

	@Test
	void addedStrategyIsListedStartedAndDeleted() throws MException {
		StrategyServiceApi api = make(StrategyServiceApi.class);
		NewCtxSettingsReq add = new NewCtxSettingsReq();
		add.setSettings(new ContextSettings());
		// getData carries the algo id the server assigned to the new strategy.
		String algoId = api.addStrategy(add).getData();

		StartContextReq start = new StartContextReq();
		start.setAlgoId(Collections.singletonList(algoId));
		// The start reply has one entry per requested algo id, and its status is 1 for this one.
		assertEquals(1, api.startStrategy(start).getCtxResp().get(0).getStatus());
		// Reads the first setting of an unfiltered list, so this assumes no other strategy is on
		// the server at that point.
		ContextSettings s = api.getStrategy(new GetCtxSettingsReq()).getSettings().get(0);
		assertEquals(algoId, s.getAlgoId());
		assertEquals(AlgoStatus.ALGO_STATUS_RUNNING, s.getAlgoStatus());

		DeleteCtxSettingsReq del = new DeleteCtxSettingsReq();
		del.setAlgoId(algoId);
		api.deleteStrategy(del);
		// After the delete, the unfiltered list is empty again.
		assertTrue(api.getStrategy(new GetCtxSettingsReq()).getSettings().isEmpty());
		// Deleting an id that is already gone throws.
		assertThrows(MException.class, () -> api.deleteStrategy(del));
	}

	@Test
	void approvedWorkflowTaskIsDoneAndARejectIsNotApproved() throws MException {
		WorkflowServiceApi api = make(WorkflowServiceApi.class);
		// Takes the first current task of workflow WF7 as seeded on the server.
		String taskId = api.getWorkflowCurrentTasksNew(Collections.singletonList("WF7")).get("WF7").getTaskList().get(0).getTaskId();
		CompleteTaskNewReq req = new CompleteTaskNewReq();
		req.setWorkflowId("WF7");
		req.setTaskId(taskId);
		req.setOperate("3");
		// complateTaskNew returns JSON, which is parsed into ComplateTaskResp; operate "3" must
		// not come back as approved.
		assertFalse(new Gson().fromJson(api.complateTaskNew(Collections.singletonList(req)), ComplateTaskResp.class).isApproved());
		// Completing the task removes it from WF7's current tasks whatever the outcome.
		assertTrue(api.getWorkflowCurrentTasksNew(Collections.singletonList("WF7")).get("WF7").getTaskList().isEmpty());
	}

	@Test
	void hedgeTaskStartCountsUnknownTasksAsFailed() throws MException {
		StrategyServiceApi api = make(StrategyServiceApi.class);
		UpdateHedgeTaskReq up = new UpdateHedgeTaskReq();
		HedgeTaskInfo t = new HedgeTaskInfo();
		t.setTaskId("H9");
		up.setTaskInfo(t);
		// updateStrategy with a task id the server does not hold yet adds it, so H9 is then
		// listed.
		api.updateStrategy(up);
		assertEquals("H9", api.getHedgeTasks(new GetHedgeTasksReq()).getTaskInfo().get(0).getTaskId());

		StartHedgeTasksReq start = new StartHedgeTasksReq();
		// H9 exists and H404 does not, so one start succeeds and one fails.
		start.setTaskId(Arrays.asList("H9", "H404"));
		RespResult r = api.startHedgeTasks(start);
		assertTrue(r.hasFailed());
		// hasFailed reports that at least one failed, and getDesc puts the given action word in
		// front of the success and failure counts, here 1 and 1.
		assertTrue(r.getDesc("启动").startsWith("启动成功1笔，失败1笔"));
	}

	@Test
	void accountAssetsAreTheBalanceSheetsOfTheirCashAccounts() throws Exception, MException {
		GetAccntAssetReq req = new GetAccntAssetReq();
		req.setAccntIds(Arrays.asList("A0026", "A0404"));
		// The fully qualified name picks the datahub PositionServiceApi, since another class of
		// that name is in scope.
		List<Assets> assets = make(cms.tmx.http.datahub.api.PositionServiceApi.class).getAccntAsset(req).getAssets();
		assertEquals(1000000.0, assets.get(0).getTotalAsset());
		assertEquals("A0404", assets.get(1).getAccntId());
		// Assets come back in request order, and an account with no balance sheet is still listed,
		// with a total asset of 0.
		assertEquals(0.0, assets.get(1).getTotalAsset());
	}

	@Test
	void futureYieldSettingsAreKeptOneAnInstrument() throws Exception, MException {
		FutureYtmApi api = make(FutureYtmApi.class);
		// Two settings for the same instrument, with capital costs 2.5 and then 3.0.
		for (double cost : new double[] { 2.5, 3.0 }) {
			FutureYtmCalcSetting s = new FutureYtmCalcSetting();
			Instrument i = new Instrument();
			i.setSecurityId("T2603");
			s.setInstrument(i);
			s.setCapitalCost(cost);
			DoFutureYtmCalcSettingReq set = new DoFutureYtmCalcSettingReq();
			set.setFutureYtmSetting(Collections.singletonList(s));
			api.setFutureYmts(set);
		}
		List<FutureYtmCalcSetting> kept = api.getFutureYmts(new GetFutureYtmCalcSettingReq()).getFutureYtmSetting();
		// The second set replaces the first instead of being added, so one setting remains and it
		// holds 3.0.
		assertEquals(1, kept.size());
		assertEquals(3.0, kept.get(0).getCapitalCost());
	}

	@Test
	void bondYieldFollowsTheCleanPriceAndGivesThePriceBack() throws Exception, MException {
		CalculateServiceApi api = make(CalculateServiceApi.class);
		CalcYieldReq req = new CalcYieldReq();
		Instrument bond = new Instrument();
		bond.setMarket("XSHG");
		bond.setSecurityId("019666");
		req.setInstrument(bond);
		req.setSettlDate("20261214");
		req.setCleanPx(101);
		// The same bond is priced at clean prices 101 and 99; the yield moves against the price,
		// so the low yield comes from 101 and the high one from 99.
		double high = api.getYield(req).getYield();
		req.setCleanPx(99);
		double low = api.getYield(req).getYield();
		// a 3.02% coupon bought below par yields more than the coupon, above par less
		assertTrue(low > 0.0302 && high < 0.0302 && high > 0.02);
		// A clean price of 0 with a yield set asks for the inverse calculation, which must give
		// back 99 for the yield that 99 produced.
		req.setCleanPx(0);
		req.setYield(low);
		assertEquals(99, api.getYield(req).getCleanPx(), 1e-6);
		// a security without bond terms is refused
		bond.setSecurityId("600000");
		// The same request, now naming a stock, fails because that security has no bond terms.
		assertThrows(MException.class, () -> api.getYield(req));
	}

	@Test
	void legDetailsTellWhatIsLeftToOrderOfAnInstruction() throws MException {
		InstructionServiceApi api = make(InstructionServiceApi.class);
		SimpleDetail detail = new SimpleDetail();
		AccntSecInfo acc = new AccntSecInfo();
		AccountId id = new AccountId();
		id.setAccntId("A0007");
		id.setCashAccntId("C0007");
		id.setSecAccntId("H0007");
		acc.setAccountId(id);
		// The instruction targets 1,000 on this account.
		acc.setOrderQty(1000);
		detail.getAccntSecInfo().add(acc);
		Instruction<SimpleDetail> ins = new Instruction<>();
		ins.setDetail(detail);
		NewInstructionReq add = new NewInstructionReq();
		add.setInstruction(ins);
		String insId = api.newInstruction(add).getData();

		TaskArgument arg = new TaskArgument();
		arg.setAccountId(id);
		// A task executes 400 of it on the same account.
		arg.setOrderQty(400);
		ExecTask task = new ExecTask();
		task.setArgument(Collections.singletonList(arg));
		ExecuteTaskReq exec = new ExecuteTaskReq();
		exec.setInstructionId(insId);
		exec.getTask().add(task);
		api.execInstructionTask(exec);

		GetLegDetailsReq q = new GetLegDetailsReq();
		q.setInstructionId(Collections.singletonList(insId));
		// The leg keeps the target of 1,000 and leaves 1,000 − 400 = 600 still available to order.
		LegDetail leg = api.getLegDetails(q).get(0);
		assertEquals("C0007", leg.getExtCashAccntId());
		assertEquals(1000, leg.getTargetQty());
		assertEquals(600, leg.getAvailOrderQty());
	}

	@Test
	void addedVersionIsListedByReleaseDateChangedAndDeleted() throws MException {
		UpdateApi api = make(UpdateApi.class);
		VersionInfo v = new VersionInfo();
		v.setCurVersion("2.0.0");
		v.setReleaseDate("20261213");
		AddVersionReq add = new AddVersionReq();
		add.setVersionInfo(v);
		// The id assigned on add is stored in v, which is also the object that add carries.
		v.setVersionId(api.addVersionInfos(add).getVersionId());
		GetVersionInfosReq range = new GetVersionInfosReq();
		range.setBeginDate("20261201");
		range.setEndDate("20261231");
		assertEquals("2.0.0", api.getVersionInfos(range).get(0).getCurVersion());
		// checkVersion gives an update flag of 1 for this client version while the new version is
		// listed.
		assertEquals(1, api.checkVersion("1.0.0", "mac1").getUpdateFlag());

		v.setDescription("修正");
		// Reuses add because it holds v, which now carries both the id and the new description.
		api.updateVersionInfos(add);
		assertEquals("修正", api.getVersionInfosById(v.getVersionId()).getDescription());
		api.deleteVersionInfos(v.getVersionId());
		// After the delete, nothing is left in the date range.
		assertTrue(api.getVersionInfos(range).isEmpty());
	}

	@Test
	void accountSessionFollowsTheLogoutAndLogin() throws MException {
		MarketServiceApi api = make(MarketServiceApi.class);
		List<String> ids = Collections.singletonList("A0026");
		// A0026 starts logged in, as seeded.
		assertEquals("kLoggedIn", api.getAccountLoginStatus(ids).getAccntSession().get(0).getState());
		AccntLogoutReq out = new AccntLogoutReq();
		out.setAccntId("A0026");
		api.logoutAccnt(out);
		// The logout shows up in the next status query.
		assertEquals("kLoggedOut", api.getAccountLoginStatus(ids).getAccntSession().get(0).getState());
		AccntLoginReq in = new AccntLoginReq();
		in.setAccntId("A0026");
		api.loginAccnt(in);
		// After the new login, the session also carries the account's investor id.
		assertEquals("I0026", api.getAccountLoginStatus(ids).getAccntSession().get(0).getInvestorId());
		assertEquals("kLoggedIn", api.getAccountLoginStatus(ids).getAccntSession().get(0).getState());
	}

	@Test
	void seededListsAnswerWhatTheRequestAsksFor() throws MException {
		// Only 600000 is listed as an underlying security of XSHG.
		assertEquals(Collections.singletonList("600000"), make(UnderlyingSecurityApi.class).getUnderlyingSecurityList("XSHG")
				.stream().map(u -> u.getSecurityId()).collect(java.util.stream.Collectors.toList()));
		GetStocksReq req = new GetStocksReq();
		Instrument i = new Instrument();
		i.setSecurityId("830002");
		req.setInstrument(Collections.singletonList(i));
		// getStocksReq returns one row for the requested security, and its stop flag is set.
		List<StockInfo> stocks = make(SecurityServiceApi.class).getStocksReq(req);
		assertEquals(1, stocks.size());
		assertTrue(stocks.get(0).getStockStat().getStopFlag());
		// The first arbitrage contract's id joins the two futures codes with "&".
		assertEquals("T2603&T2606", make(ArbitrageServiceImpl.class).getArbitrageContracts("10000000001", "1", "200").get(0)
				.getContractId());
	}

	/** getStocks, the paged stock query, collects the reply's stock rows. */
	@Test
	void pagedStockQueryCollectsTheStockRows() throws MException {
		GetStocksReq req = new GetStocksReq();
		Instrument i = new Instrument();
		i.setSecurityId("430001");
		req.setInstrument(Collections.singletonList(i));
		// getStocks collects the stock rows of the reply, which here hold one security with its
		// short name.
		var stocks = make(SecurityServiceApi.class).getStocks(req);
		assertEquals(1, stocks.size());
		assertEquals("股转一号", stocks.get(0).getSecurity().getShortName());
	}

	/** A pricing job list answered with a failed status (as the stand-in never does) is that failure, not an empty list. */
	@Test
	void pricingJobListAnsweredWithAFailedStatusIsRefused() throws Exception {
		// A separate server on a free loopback port answers any path with HTTP 200 and a body
		// whose status is 2.
		HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		refusing.createContext("/", ex -> {
			byte[] body = "{\"status\":{\"status\":2,\"reason\":\"busy\"}}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		refusing.start();
		PricingItServiceApi api = make(PricingItServiceApi.class);
		// The client's url is swapped for the refusing server and put back in the finally block,
		// so another test that gets the same instance from the injector is not left pointing at a
		// stopped server.
		String url = api.url;
		try {
			api.url = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/proto/pricingit/PricingItService";
			// A failed status in a 200 reply becomes an MException that carries that status as its
			// code.
			assertEquals(2, assertThrows(MException.class, () -> api.listJobs(new ListJobsReq())).getCode());
		} finally {
			api.url = url;
			refusing.stop(0);
		}
	}

	@Test
	void marginAlgoOrderIsListedAndCancelledOnce() throws Exception, MException {
		AlgoOrderServiceApi api = make(AlgoOrderServiceApi.class);
		BaseAlgoOrderReq add = new BaseAlgoOrderReq();
		add.setAlgoName("MARSTAG");
		add.setDetail(new Detail());
		// algoNew takes the account separately from the request and returns the new algo order id.
		String algoId = api.algoNew(add, "A0005").getAlgoOrderId();

		QueryBaseAlgoReq q = new QueryBaseAlgoReq();
		q.setReqInfo(new QueryReqInfo());
		q.getReqInfo().setAccount("A0005");
		AlgoDetail kept = api.algoQuery(q).get(0);
		assertEquals(algoId, kept.getAlgoOrderId());
		// A new algo is listed with status "0".
		assertEquals("0", kept.getAlgoStatus());

		CancelBaseAlgoReq cancel = new CancelBaseAlgoReq();
		cancel.setAlgoOrderId(algoId);
		cancel.setReqInfo(new CancelReqInfo());
		cancel.getReqInfo().setAccount("A0005");
		// The first cancel returns 0, and the algo is then listed with status "2".
		assertEquals(0, api.algoModify(cancel).getRetCode());
		assertEquals("2", api.algoQuery(q).get(0).getAlgoStatus());
		// A second cancel of the same algo returns 2.
		assertEquals(2, api.algoModify(cancel).getRetCode());
	}

	@Test
	void lightingInstructionIsListedForItsCreatorAndExecuted() throws MException {
		LightingInstructionApi api = make(LightingInstructionApi.class);
		LightingInstruction ins = new LightingInstruction();
		ins.setAccountId("A0005");
		// The refId of the reply becomes the instruction's id, which the execute call below needs.
		ins.setId(api.newLightingInstruction(ins).getRefId());
		assertEquals(ins.getId(), api.getInstructions().get(0).getId());
		api.executeLightingInstruction(ins);
		// Executing moves the instruction to kExecuting, and it has no details yet.
		assertEquals(LightingInsStatus.kExecuting, api.getInstructions().get(0).getStatus());
		assertTrue(api.getInstructionDetails(ins.getId()).isEmpty());
	}

	@Test
	void valuationIsKeptOneADayAndListedByDate() throws MException {
		EvaluationServiceApi api = make(EvaluationServiceApi.class);
		// Two valuations for the same security and trading date, with net values 1.01 and then
		// 1.02.
		for (double nav : new double[] { 1.01, 1.02 }) {
			Valuation v = new Valuation();
			v.setSecurityId("000001");
			v.setTradingDate("20261211");
			v.setNetValue(nav);
			PutValuationReq put = new PutValuationReq();
			put.setValuation(v);
			api.updateValuation(put);
		}
		GetValuationReq q = new GetValuationReq();
		q.setBeginDate("20261201");
		q.setEndDate("20261211");
		List<Valuation> found = api.getValuation(q);
		// Only one valuation is kept for that day, and it is the later one.
		assertEquals(1, found.size());
		assertEquals(1.02, found.get(0).getNetValue());
		q.setBeginDate("20261212");
		// A range that starts after the trading date finds nothing.
		assertTrue(api.getValuation(q).isEmpty());
	}

	@Test
	void productNeedsSigningUntilItIsSigned() throws Exception, MException {
		RouterServiceApi api = make(RouterServiceApi.class);
		OtcQueryProductReq q = new OtcQueryProductReq();
		q.setInvestorId("I0005");
		q.setSecuCode("000001");
		// queryProduct returns true while the investor has not signed the product.
		assertTrue(api.queryProduct(q));
		OtcSignProductReq sign = new OtcSignProductReq();
		sign.setInvestorId("I0005");
		sign.setSecCode("000001");
		// Signing returns a non-empty reply, and after that queryProduct returns false.
		assertFalse(api.signProduct(sign).isEmpty());
		assertFalse(api.queryProduct(q));
	}
}
