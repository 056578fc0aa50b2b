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

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
	private static MarketBook market;
	private static String oldUserDir;
	private static IEclipseContext ctxt;
	/** An injector of the tests' own: the default one keeps @Singleton services for the whole JVM. */
	private static final IInjector injector = InjectorFactory.makeInjector();

	@BeforeAll
	static void start() throws Exception {
		market = new MarketBook();
		server = RestServer.start(0, market);
		oldUserDir = System.getProperty("user.dir");
		Path conf = Files.createDirectories(dir.resolve("conf"));
		for (String name : new String[] { "client.properties", "log4j2.xml" }) {
			try (InputStream in = RestServicesTest.class.getResourceAsStream("/conf/" + name)) {
				Files.copy(in, conf.resolve(name));
			}
		}
		Files.write(conf.resolve("user.properties"),
				("bond.forward.url=http://127.0.0.1:" + server.getPort() + "\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("user.dir", dir.toString());
		ctxt = EclipseContextFactory.create();
		ctxt.set(MEventService.class, make(MEventServiceImp.class));
		ctxt.set(MConfService.class, make(MConfServiceImp.class));
		ctxt.set(IBaseApi.class, make(BaseApiImpl.class));
		make(DefineAddon.class);
		MxNode.setDictMap(ctxt.get(IDictMap.class));
	}

	@AfterAll
	static void stop() {
		System.setProperty("user.dir", oldUserDir);
		server.stop();
	}

	private static <T> T make(Class<T> c) {
		return injector.make(c, ContextObjectSupplier.getObjectSupplier(ctxt, injector));
	}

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
		List<MarketDataSnapshot> snaps = make(MarketDataApi.class).queryMarketData(req).getSnapshot();
		assertEquals(1, snaps.size());
		assertEquals("600000", snaps.get(0).getInstrument().getSecurityId());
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
		String orderId = trade.newOrderSingle(o).getData();

		List<SingleOrder> found = orders("A0001");
		assertEquals(1, found.size());
		assertEquals(orderId, found.get(0).getOrderId());
		assertEquals(Side.SIDE_BUY, found.get(0).getSide());
		assertEquals(OrdStatus.ORD_STATUS_NEW, found.get(0).getOrdStatus());
		assertTrue(orders("A0002").isEmpty());

		OrderCancelRequest c = new OrderCancelRequest();
		c.setOrderId(orderId);
		trade.orderCancel(c);
		assertEquals(OrdStatus.ORD_STATUS_CANCELED, orders("A0001").get(0).getOrdStatus());
		// a done order, like an unknown one, is refused: the status reaches the caller as its code
		assertEquals(2, assertThrows(MException.class, () -> trade.orderCancel(c)).getCode());
		c.setOrderId("nope");
		assertEquals(2, assertThrows(MException.class, () -> trade.orderCancel(c)).getCode());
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
		assertEquals(orderId, query.getOrders(q).getData().get(0).getOrderId());

		OrderMassCancelRequest all = new OrderMassCancelRequest();
		all.setInstrument(i);
		make(TradeServiceNewApi.class).orderMassCancel(all);
		assertEquals(OrdStatus.ORD_STATUS_CANCELED, query.getOrders(q).getData().get(0).getOrdStatus());
	}

	@Test
	void addedStrategyIsListedStartedAndDeleted() throws MException {
		StrategyServiceApi api = make(StrategyServiceApi.class);
		NewCtxSettingsReq add = new NewCtxSettingsReq();
		add.setSettings(new ContextSettings());
		String algoId = api.addStrategy(add).getData();

		StartContextReq start = new StartContextReq();
		start.setAlgoId(Collections.singletonList(algoId));
		assertEquals(1, api.startStrategy(start).getCtxResp().get(0).getStatus());
		ContextSettings s = api.getStrategy(new GetCtxSettingsReq()).getSettings().get(0);
		assertEquals(algoId, s.getAlgoId());
		assertEquals(AlgoStatus.ALGO_STATUS_RUNNING, s.getAlgoStatus());

		DeleteCtxSettingsReq del = new DeleteCtxSettingsReq();
		del.setAlgoId(algoId);
		api.deleteStrategy(del);
		assertTrue(api.getStrategy(new GetCtxSettingsReq()).getSettings().isEmpty());
		assertThrows(MException.class, () -> api.deleteStrategy(del));
	}

	@Test
	void approvedWorkflowTaskIsDoneAndARejectIsNotApproved() throws MException {
		WorkflowServiceApi api = make(WorkflowServiceApi.class);
		String taskId = api.getWorkflowCurrentTasksNew(Collections.singletonList("WF7")).get("WF7").getTaskList().get(0).getTaskId();
		CompleteTaskNewReq req = new CompleteTaskNewReq();
		req.setWorkflowId("WF7");
		req.setTaskId(taskId);
		req.setOperate("3");
		assertFalse(new Gson().fromJson(api.complateTaskNew(Collections.singletonList(req)), ComplateTaskResp.class).isApproved());
		assertTrue(api.getWorkflowCurrentTasksNew(Collections.singletonList("WF7")).get("WF7").getTaskList().isEmpty());
	}

	@Test
	void hedgeTaskStartCountsUnknownTasksAsFailed() throws MException {
		StrategyServiceApi api = make(StrategyServiceApi.class);
		UpdateHedgeTaskReq up = new UpdateHedgeTaskReq();
		HedgeTaskInfo t = new HedgeTaskInfo();
		t.setTaskId("H9");
		up.setTaskInfo(t);
		api.updateStrategy(up);
		assertEquals("H9", api.getHedgeTasks(new GetHedgeTasksReq()).getTaskInfo().get(0).getTaskId());

		StartHedgeTasksReq start = new StartHedgeTasksReq();
		start.setTaskId(Arrays.asList("H9", "H404"));
		RespResult r = api.startHedgeTasks(start);
		assertTrue(r.hasFailed());
		assertTrue(r.getDesc("启动").startsWith("启动成功1笔，失败1笔"));
	}
}
