package cms.tmx.futures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static cms.tmx.instructions.WorkbenchFixture.waitFor;

import ObteNo.CallBackInit;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.CtpSecAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AlgoCtpOrder;
import cms.tmx.entity.trade.ConversionParam;
import cms.tmx.entity.trade.CtpDeal;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.CtpPosition;
import cms.tmx.entity.trade.FutureAlgo;
import cms.tmx.entity.trade.FutureStrategy;
import cms.tmx.entity.trade.HedgeTask;
import cms.tmx.entity.trade.ObSingleOrderNeeq;
import cms.tmx.entity.trade.Order;
import cms.tmx.futures.instructions.models.FuturesTradeMarketModel;
import cms.tmx.futures.instructions.models.PreciousMetalsBaseModel;
import cms.tmx.futures.models.CtpAccountDistribution;
import cms.tmx.futures.models.FutureAlgoModel;
import cms.tmx.futures.models.FutureManualModel;
import cms.tmx.futures.models.FutureMarketListModel;
import cms.tmx.futures.models.FutureMarketMakingModel;
import cms.tmx.futures.models.FutureTradeModel;
import cms.tmx.futures.models.HedgeTaskModel;
import cms.tmx.futures.models.StrategyCrossOrderModel;
import cms.tmx.futures.models.UserPreCtrlFuture;
import cms.tmx.futures.views.ConversionParamDialog;
import cms.tmx.futures.views.FuturesEntrustConfirmDialog;
import cms.tmx.futures.views.FutureTradePart;
import cms.tmx.futures.views.HedgeTaskPart;
import cms.tmx.http.futures.dto.ArbitrageContract;
import cms.tmx.http.query.sge.ObSgePosition;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.instructions.WorkbenchFixture.Step;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.CtpAccountMap;
import cms.tmx.query.current.models.CtpDealModel;
import cms.tmx.query.current.models.CtpOrderModel;
import cms.tmx.query.current.models.CtpPositionModel;
import cms.tmx.query.current.models.CtpUnfinishedOrderModel;
import cms.tmx.query.current.models.SgeOrderModel;
import cms.tmx.query.current.models.sge.SgeCashModel;
import cms.tmx.query.current.models.sge.SgePositionModel;
import cms.tmx.query.current.models.sge.SgeStorageModel;
import cms.tmx.query.current.views.SgeOrderPart;
import cms.tmx.trade.entrust.FutureSingleEntrust;

import cmx.tmx.data.IRefDataMng;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.FlowPane;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import futures.arbitrage.models.ArbitrageContractsModel;
import futures.arbitrage.models.FutureArbitrageOrderModel;
import futures.arbitrage.models.FutureArbitrageTradeModel;

/**
 * The futures screens' jobs on the seed as run.sh starts it, signed in on the seed's post: the futures
 * account of the post with its CFFEX trading code, orders of 期货交易 and 期货手工下单 on a seeded contract,
 * listed by the futures order query, the seeded hedge tasks of 对冲任务 started, and an order of 组合套利交易 on the
 * seeded pair placed through the arbitrage gateway's bridge and cancelled; an order without a code is refused;
 * a conversion parameter of a seeded bond future set in 期货行情列表's dialog is read back.
 */
class FuturesSeedJobsTest {
	private static WorkbenchFixture wb;
	private static CtpFundAccount fund;
	private static final List<String> shown = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void signIn() throws Throwable {
		wb = new WorkbenchFixture(true);
		// the account map fills itself after sign-in, as the screens' models find it
		CtpAccountMap accounts = make(CtpAccountMap.class);
		wb.ctx.get(MEventService.class).sendEvent(MxTopic.STAGE_AFTER_LOGIN, new MEvent());
		fund = accounts.getFundAcc("880371");
		wb.noteAlerts(shown);
	}

	@AfterAll
	static void stop() {
		wb.stop();
	}

	/** Made as the screens' objects are: in the window's context. */
	private static <T> T make(Class<T> type) {
		return ContextInjectionFactory.make(MObjFactory.class, wb.ctx).create(type);
	}

	private RefItem contract(String code) {
		return wb.ctx.get(IRefDataMng.class).getItem("CCFX", code);
	}

	private List<CtpOrder> orders(String... codes) throws Throwable {
		Set<Order> set = make(CtpOrderModel.class).getQuery(fund).query(false);
		return set.stream().map(CtpOrder.class::cast).filter(o -> List.of(codes).contains(o.getSecId()))
				.collect(Collectors.toList());
	}

	@Test
	void theFuturesAccountOfThePostTradesOnCffexAsASpeculator() throws Throwable {
		List<SecAccount> secs = make(CtpAccountMap.class).getAccountMap().get(fund);
		assertEquals("F0371", fund.getExtAccntId());
		assertEquals(1000000, fund.getPreBalance());
		assertEquals("CCFX", fund.getInvestmarkets());
		CtpSecAccount sec = (CtpSecAccount) secs.get(0);
		assertEquals("FC0371", sec.getExtSecAccntId());
		assertEquals(1, sec.getHedgeFlag());
	}

	/** 期货交易's model, as the screen makes it on the FX thread. */
	private static FutureTradeModel tradeModel() throws Throwable {
		FutureTradeModel model = fx(() -> make(FutureTradeModel.class));
		fx(() -> {
			model.setPreModel(make(UserPreCtrlFuture.class));
			model.getAccDis().create();
			return null;
		});
		return model;
	}

	/** Whether the row is the futures account's (the post's other one, 880373, advises: see uap-seed.txt). */
	private static boolean mine(CtpAccountDistribution row) {
		return row.getCtpAcc().getInvestId().equals("880371");
	}

	/** 开仓买入, as 期货交易 does on the FX thread: the contract typed, the account's row ticked, price and lots. */
	private List<Boolean> openBuy(FutureTradeModel model, String code, double price, long lots) throws Throwable {
		return order(model, "order_open_buy", code, price, lots);
	}

	/** An order of 期货交易's button of the type (order_open_buy ...), as openBuy's. */
	private List<Boolean> order(FutureTradeModel model, String type, String code, double price, long lots) throws Throwable {
		return fx(() -> {
			model.setSecurity(code);
			model.getMI().setRefItem(contract(code));
			model.onSecChange();
			model.getAccDis().getAccList().forEach(each -> each.setSelected(mine(each)));
			model.setPrice(price);
			model.setCount(lots);
			return model.submit(type);
		});
	}

	@Test
	void twoFuturesOrdersAreListedByTheFuturesOrderQuery() throws Throwable {
		FutureTradeModel model = tradeModel();
		for (String code : new String[] { "IF2612", "T2703" }) {
			assertEquals(List.of(true), openBuy(model, code, code.startsWith("IF") ? 3900 : 108.5, 2));
		}

		List<CtpOrder> orders = orders("IF2612", "T2703");
		assertEquals(Set.of("IF2612", "T2703"), orders.stream().map(CtpOrder::getSecId).collect(Collectors.toSet()));
		assertTrue(orders.stream().allMatch(o -> o.getOrderQty() == 2));
		// 期货委托查询's name, 开平 and 投保: the contract's, an opening speculator's
		assertEquals(Set.of("沪深300指数2612 开仓 投机", "10年期国债2703 开仓 投机"), orders.stream().map(o -> o.getInstrument().getSymbol()
				+ " " + o.getOcFlag().getValue() + " " + o.getShFlag().getValue()).collect(Collectors.toSet()));
	}

	/** 开仓买入 at the up limit (above the ask) fills: 期货持仓 holds its lots more of the contract, long. */
	@Test
	void anOpeningBuyThatFillsIsALongPositionOfItsLots() throws Throwable {
		long before = longLots("IF2612");
		assertEquals(List.of(true), openBuy(tradeModel(), "IF2612", 4290, 2));
		assertEquals(before + 2, longLots("IF2612"));
	}

	/** 期货持仓's long lots of the contract on the account. */
	private long longLots(String code) throws Throwable {
		return lots(code, "1");
	}

	/** 期货持仓's lots of the contract and direction (1 long, 2 short) on the account. */
	private long lots(String code, String direction) throws Throwable {
		return make(CtpPositionModel.class).getQuery(fund).query().stream().map(CtpPosition.class::cast)
				.filter(p -> p.getSecId().equals(code) && direction.equals(p.getPosiDirection().getRaw())).mapToLong(CtpPosition::getPosition).sum();
	}

	/** 期货行情下单's buy or sell on the account (开平 先开先平, the screen's default), as its button places it. */
	private List<Boolean> marketOrder(boolean buy, String code, double price, long lots) throws Throwable {
		FuturesTradeMarketModel model = fx(() -> make(FuturesTradeMarketModel.class));
		return fx(() -> {
			model.getMI().setRefItem(contract(code));
			model.onSecChange();
			model.setFundAcct("880371");
			model.setPrice(price);
			model.setCount(lots);
			model.getMarketPreOrderList(buy, "", "880371");
			return model.submit();
		});
	}

	/**
	 * 期货行情下单's 先开先平 buy of IF2703 at the up limit closes the shorts held and opens a long of the rest; its sell at the
	 * down limit of one lot more than the long held closes that long and opens a short of one.
	 */
	@Test
	void aFirstInFirstOutOrderClosesWhatIsHeldAndOpensTheRest() throws Throwable {
		long longs = lots("IF2703", "1");
		assertEquals(List.of(true), marketOrder(true, "IF2703", 4312, lots("IF2703", "2") + 2));
		assertEquals(List.of(0L, longs + 2), List.of(lots("IF2703", "2"), lots("IF2703", "1")));
		assertEquals(List.of(true), marketOrder(false, "IF2703", 3528, longs + 3));
		assertEquals(List.of(1L, 0L), List.of(lots("IF2703", "2"), lots("IF2703", "1")));
	}

	/** 期货成交查询 lists 期货行情下单's fill with its 开平 and 投保: 先开先平, 投机. */
	@Test
	void aFuturesFillIsListedWithItsOpenCloseAndHedgeFlags() throws Throwable {
		int before = deals("IF2703").size();
		assertEquals(List.of(true), marketOrder(true, "IF2703", 4312, 1));
		List<CtpDeal> deals = deals("IF2703"); // IF2703's orders are all 先开先平 (期货行情下单's and 期货手工下单's)
		assertEquals(before + 1, deals.size());
		assertTrue(deals.stream().allMatch(d -> "先开先平 投机".equals(d.getOcFlag().getValue() + " " + d.getShFlag().getValue())));
	}

	/** 期货成交查询's fills of the contract on the account. */
	private List<CtpDeal> deals(String code) throws Throwable {
		return make(CtpDealModel.class).getQuery(fund).query().stream().map(CtpDeal.class::cast).filter(d -> d.getSecId().equals(code))
				.collect(Collectors.toList());
	}

	/**
	 * 期货账号查询 after 期货行情下单's fill: the account's margin and profit are those of its positions in 期货持仓, and its
	 * available moved by as much as they did.
	 */
	@Test
	void aFuturesFillMovesItsFundAccountsMarginAndAvailable() throws Throwable {
		IFundAccountService service = wb.ctx.get(IFundAccountService.class);
		CtpFundAccount acc = (CtpFundAccount) service.getFundAccountList("FUTURES").stream().filter(f -> f.getInvestId().equals("880371")).findFirst().get();
		double[] was = { acc.getAvailable(), acc.getCurrentMargin(), acc.getPositionProfit() + acc.getCloseProfit() };
		assertEquals(List.of(true), marketOrder(true, "IF2703", 4312, 1));
		List<CtpPosition> held = make(CtpPositionModel.class).getQuery(fund).query().stream().map(CtpPosition.class::cast).collect(Collectors.toList());
		double margin = held.stream().mapToDouble(CtpPosition::getUseMargin).sum();
		waitFor(() -> Math.abs(acc.getCurrentMargin() - margin) < 0.01);
		assertEquals(margin, acc.getCurrentMargin(), 0.01);
		assertTrue(margin != was[1]);
		assertEquals(held.stream().mapToDouble(CtpPosition::getPositionProfit).sum(), acc.getPositionProfit(), 0.01);
		assertEquals(was[0] - (margin - was[1]) + acc.getPositionProfit() + acc.getCloseProfit() - was[2], acc.getAvailable(), 0.01);
	}

	/**
	 * A strategy added in 期货算法 and one added in 期货做市策略 (on IF2703, as their dialogs make them): each screen lists its
	 * own only, and 期货算法's list shows its strategy's name, code and account.
	 */
	@Test
	void theAlgoAndMarketMakingScreensListOnlyTheirOwnStrategies() throws Throwable {
		FutureAlgo algo = make(FutureAlgo.class);
		algo.setName("算法一");
		algo.setTacticsType(make(MxNode.class).load("future_algo_type", "1"));
		algo.setSecurity("IF2703");
		algo.setMarket("CCFX");
		algo.setSecurityType("FUT");
		algo.setExtFundAccntId("F0371");
		algo.setExtSecAccntId("FC0371");
		algo.setShFlag("1");
		algo.setOcFlag("70");
		algo.setBidRefPriceCustom("[IF2703].LAST");
		algo.setOfferRefPriceCustom("[IF2703].LAST");
		algo.setInExe(true);
		FutureStrategy mm = make(FutureStrategy.class);
		mm.setName("做市一");
		mm.setTacticsType(make(MxNode.class).load("future_strategy_type", "1"));
		mm.setSecurity("IF2703");
		mm.setMarket("CCFX");
		mm.setSecurityType("FUT");
		mm.setExtFundAccntId("F0371");
		mm.setExtSecAccntId("FC0371");
		mm.setShFlag("1");
		mm.setOcFlag("70");
		mm.setRefPriceCustom("LFP");
		mm.setInExe(true);
		FutureAlgoModel algos = make(FutureAlgoModel.class);
		FutureMarketMakingModel makers = make(FutureMarketMakingModel.class);
		algos.addStrategy(algo);
		makers.addStrategy(mm);

		algos.query(FutureAlgoModel.STRATEGY_EXE);
		makers.query(FutureMarketMakingModel.STRATEGY_EXE);
		assertEquals(List.of("算法一"), algos.getList().stream().map(FutureAlgo::getName).collect(Collectors.toList()));
		assertEquals(List.of("做市一"), makers.getList().stream().map(FutureStrategy::getName).collect(Collectors.toList()));

		MxPart part = wb.open("cms.tmx.futures.views.part.FutureAlgoPart", "期货算法");
		TableView<?> table = (TableView<?>) fx(part::getContent).lookup("#tableStrategy");
		waitFor(() -> fx(() -> table.getItems().size()) == 1);
		assertEquals(List.of("算法一", "IF2703", "880371"), fx(() -> List.of("#name", "#security", "#investorId").stream()
				.map(id -> String.valueOf(table.getColumns().stream().filter(c -> id.equals("#" + c.getId())).findFirst().get().getCellData(0)))
				.collect(Collectors.toList())));
	}

	/** 期货持仓's row of the contract and direction (1 long) once the screen's model lists it with the lots. */
	private CtpPosition row(String code, String direction, long lots) throws Throwable {
		CtpPositionModel model = make(CtpPositionModel.class);
		CtpPosition[] row = new CtpPosition[1];
		waitFor(() -> {
			model.query();
			synchronized (model.getList()) { // under the lock that the model's updates take, as its own readers scan it
				row[0] = model.getList().stream().filter(p -> p.getSecId().equals(code) && direction.equals(p.getPosiDirection().getRaw())
						&& p.getPosition() == lots).findFirst().orElse(null);
			}
			return row[0] != null;
		});
		assertTrue(row[0] != null, code + " " + lots);
		return row[0];
	}

	/** The average prices of the contract's filled opening buys on the account, oldest first. */
	private List<Double> fills(String code) throws Throwable {
		return orders(code).stream().filter(o -> o.getCumQty() > 0 && "49 79".equals(o.getSide().getRaw() + " " + o.getOcFlag().getRaw())).sorted((a, b) -> Long.compare(Long.parseLong(a.getOrderId()),
				Long.parseLong(b.getOrderId()))).map(CtpOrder::getAvgPx).collect(Collectors.toList());
	}

	/**
	 * Two buys of TF2703 that fill: 期货持仓's long of 2 has the margin of their cost by the seeded contract (multiple 10000,
	 * margin ratio 0.012), its profit at the last fill's price, and its market value.
	 */
	@Test
	void aFuturesFillKeepsTheMarginAndProfitOfItsContract() throws Throwable {
		FutureTradeModel model = tradeModel();
		assertEquals(List.of(true), openBuy(model, "TF2703", 116.3, 1));
		assertEquals(List.of(true), openBuy(model, "TF2703", 116.3, 1));
		waitFor(() -> fills("TF2703").size() == 2); // the second fill may be reported after its order is sent
		List<Double> px = fills("TF2703");
		assertEquals(2, px.size());
		CtpPosition pos = row("TF2703", "1", 2);
		assertEquals((px.get(0) + px.get(1)) * 10000 * 0.012, pos.getUseMargin(), 0.001);
		assertEquals((px.get(1) - px.get(0)) * 10000, pos.getPositionProfit(), 0.001);
		assertTrue(pos.getSecValue() > 0);
	}

	/** 期货交易's 可开 at 4000 on IF2703: the account's available over a lot's margin (4000 x 300 x 0.12), as the seeded contract sets it. */
	@Test
	void theOpenableLotsAreTheAvailableOverTheSeededContractsMargin() throws Throwable {
		FutureTradeModel model = tradeModel();
		fx(() -> {
			model.setSecurity("IF2703");
			model.getMI().setRefItem(contract("IF2703"));
			model.onSecChange();
			model.setPrice(4000);
			return null;
		});
		CtpAccountDistribution acc = model.getAccDis().getAccList().filtered(FuturesSeedJobsTest::mine).get(0);
		waitFor(() -> acc.getLongCount() > 0);
		assertEquals((long) (acc.getCtpAcc().getAvailable() / (4000 * 300 * 0.12)), acc.getLongCount());
	}

	/**
	 * 期货交易 with IF2612 held long: 平仓卖出 of 1 is confirmed without 可平多不足, and 卖出 x1 is confirmed as a close
	 * (卖出平仓), as the account's closable lots in 持仓信息 allow.
	 */
	@Test
	void aSellWithinTheLongHeldIsConfirmedAsAClose() throws Throwable {
		assertEquals(List.of(true), openBuy(tradeModel(), "IF2612", 4290, 2));
		FutureTradeModel model = tradeModel();
		fx(() -> {
			model.setSecurity("IF2612");
			model.getMI().setRefItem(contract("IF2612"));
			model.onSecChange();
			model.getAccDis().getAccList().forEach(each -> each.setSelected(mine(each)));
			model.setPrice(3800);
			return null;
		});
		CtpAccountDistribution acc = model.getAccDis().getAccList().filtered(FuturesSeedJobsTest::mine).get(0);
		waitFor(() -> acc.getCanCloseLong() >= 2); // the buy's trade report brings its position
		fx(() -> {
			model.setCount(1);
			return null;
		});
		FuturesEntrustConfirmDialog confirm = make(FuturesEntrustConfirmDialog.class);
		// The row's closable lots are recounted from the positions that the position model updates on its own thread, and for a
		// moment after a position update the row may show none held: orders built at that moment see none held (CI caught
		// 可平多不足 once, 0.07 s into the test). They are built again, as the user presses again, until they see the lots held
		// (up to 30 s)
		List<FutureSingleEntrust> built = new CopyOnWriteArrayList<>();
		waitFor(() -> {
			built.clear();
			built.addAll(fx(() -> {
				confirm.setList(model.getPreOrderList("order_close_sell"));
				make(DialogFactory.class).create(confirm, "下单确认").close(); // as 期货交易's confirm shows it
				return List.of(confirm.getList().get(0), model.getPreOrderList("order_sell").get(0));
			}));
			return "".equals(built.get(0).getTip()) && built.get(1).getOffsetFlag().getRaw().equals("67");
		});
		assertEquals("", built.get(0).getTip());
		assertEquals("50 67", built.get(1).getSide() + " " + built.get(1).getOffsetFlag().getRaw()); // 卖出平仓
	}

	/** 期货交易's row on T2703: a filled 开仓买入 of 2 (at the up limit) adds its lots to 可平多 with no refresh after it (its trade report carries the position). */
	@Test
	void aFilledBuysLotsAreClosableOnTheRowWithoutARefresh() throws Throwable {
		long held = longLots("T2703");
		CtpPositionModel positions = make(CtpPositionModel.class);
		int asked = futuresPositionQueries();
		FutureTradeModel model = tradeModel();
		fx(() -> {
			model.setSecurity("T2703");
			model.getMI().setRefItem(contract("T2703"));
			model.onSecChange();
			return null;
		});
		CtpAccountDistribution acc = model.getAccDis().getAccList().filtered(FuturesSeedJobsTest::mine).get(0);
		// the row's own query when the screen opens, answered before the buy
		waitFor(() -> futuresPositionQueries() > asked && !positions.isQuerying() && acc.getCanCloseLong() == held);
		assertEquals(List.of(true), openBuy(model, "T2703", 119.35, 2));
		waitFor(() -> acc.getCanCloseLong() == held + 2);
		assertEquals(held + 2, acc.getCanCloseLong());
	}

	private static int futuresPositionQueries() {
		return (int) wb.asked(PPositionService.GetExtPositionsReq.class).stream().filter(r -> r.getMarketGrp().equals("FUTURES")).count();
	}

	/** 期货持仓's ▾ 平仓 on a short of TF2703 (opened at the down limit): a buy closing its lots at the ask, which fills, and the short is gone. */
	@Test
	void aPositionsCloseBuysBackItsLots() throws Throwable {
		assertEquals(List.of(true), order(tradeModel(), "order_open_sell", "TF2703", 95.22, 1));
		CtpPositionModel model = make(CtpPositionModel.class);
		CtpPosition[] held = new CtpPosition[1];
		waitFor(() -> {
			model.query();
			synchronized (model.getList()) {
				held[0] = model.getList().stream().filter(p -> p.getSecId().equals("TF2703") && "2".equals(p.getPosiDirection().getRaw())
						&& p.getCanClose() > 0).findFirst().orElse(null);
			}
			return held[0] != null;
		});
		model.queryMarketItem(List.of(held[0])); // as the part's confirm prices it
		held[0].setNewPrice(model.getNewPrice(held[0]));
		assertEquals(1, model.close(held[0]).getInt(MxDict.SUC_COUNT));
		row("TF2703", "2", 0);
	}

	/** 期货未完成委托's 撤单重下 of a resting T2703 buy at the up limit: the order takes the new price and fills; another of it, done, is refused. */
	@Test
	void aRestingBuyReOrderedAtACrossingPriceFills() throws Throwable {
		Set<String> before = orders("T2703").stream().map(CtpOrder::getOrderId).collect(Collectors.toSet());
		assertEquals(List.of(true), openBuy(tradeModel(), "T2703", 108.5, 2));
		CtpOrder open = orders("T2703").stream().filter(o -> !before.contains(o.getOrderId())).findFirst().get();
		open.setNewPrice(119.35); // as the confirm dialog prices it
		CtpUnfinishedOrderModel model = make(CtpUnfinishedOrderModel.class);
		assertEquals(1, model.cancelAndOrder(List.of(open)).getInt(MxDict.SUC_COUNT));
		CtpOrder now = orders("T2703").stream().filter(o -> o.getOrderId().equals(open.getOrderId())).findFirst().get();
		assertEquals("119.35 2", now.getPrice() + " " + now.getCumQty());
		assertEquals(1, model.cancelAndOrder(List.of(open)).getInt(MxDict.FAIL_COUNT));
	}

	@Test
	void anOrderWithoutACodeIsRefusedWithTheScreensMessage() throws Throwable {
		FutureTradePart part = wb.open("cms.tmx.futures.views.part.FutureTradePart", "期货交易");
		int before = wb.asked(PMessage.NewOrderSingle.class).size();
		shown.clear();
		fx(() -> {
			part.getContent().applyCss(); // the scroll pane's skin holds the buttons
			((Button) part.getContent().lookup("#openBuy")).fire(); // 开仓买入
			return null;
		});
		assertEquals(List.of("请输入代码"), shown);
		assertEquals(before, wb.asked(PMessage.NewOrderSingle.class).size());
	}

	@Test
	void enterOnTheActiveOrdersBuyAndSellSendsTheirOwnOrders() throws Throwable {
		// 期货主动下单 as the user works it: the contract typed (its price follows), the account ticked, one lot,
		// then Enter on 买入 and on 卖出 (each focused, as after its click)
		MxPart part = wb.open("cms.tmx.futures.instructions.viewers.part.InstructionFuturesPlacePart", "期货主动下单");
		Parent view = (Parent) ((ScrollPane) part.getContent()).getContent();
		TextField code = (TextField) view.lookup("#txtCode");
		Label name = (Label) view.lookup("#lbName");
		for (int i = 0; i < 6 && fx(name::getText).isEmpty(); i++) { // once the part is shown
			fx(() -> {
				code.getScene().getWindow().requestFocus(); // as the user's click does: another test's window may hold the focus
				code.requestFocus(); // the suggestions follow the focused code field
				code.setText("");
				code.setText("IF2612");
				return null;
			});
			// typed again only after 5 s: a new text cancels the suggestions still on their way
			for (int j = 0; j < 50 && fx(name::getText).isEmpty(); j++) {
				Thread.sleep(100);
			}
		}
		// the price follows the contract's quote, and the accounts list, before the user presses
		waitFor(() -> fx(() -> !((Spinner<?>) view.lookup("#priceSpn")).getEditor().getText().isEmpty()
				&& !((TableView<?>) view.lookup("#tableAcct")).getItems().isEmpty()));
		int before = wb.asked(PMessage.NewOrderSingle.class).size();
		for (String button : new String[] { "#buyIn2Sty", "#sellIn2Sty" }) {
			fx(() -> {
				((TableView<?>) view.lookup("#tableAcct")).getItems().forEach(a -> ((CtpAccountDistribution) a).setSelected(mine((CtpAccountDistribution) a)));
				((Spinner<?>) view.lookup("#countSpn")).getEditor().setText("1");
				view.lookup(button).requestFocus();
				view.lookup(button).fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
				return null;
			});
		}
		waitFor(() -> wb.asked(PMessage.NewOrderSingle.class).size() == before + 2);
		List<PMessage.NewOrderSingle> sent = wb.asked(PMessage.NewOrderSingle.class);
		// 买入开仓, then 卖出开仓
		assertEquals(List.of("SIDE_BUY PE_OPEN", "SIDE_SELL PE_OPEN"), sent.subList(before, sent.size()).stream()
				.map(o -> o.getSide() + " " + o.getPositionEffect()).collect(Collectors.toList()));
	}

	@Test
	void aManualOrderGoesOnTheAccountsTradingCodeOfItsHedgeFlag() throws Throwable {
		FutureManualModel model = make(FutureManualModel.class);
		model.getMI().setRefItem(contract("IF2703"));
		model.onSecChange();
		model.setFundAcct("880371");
		model.setOcFlag(make(MxNode.class).load("position_effect", "70")); // the screen's 开平, 先开先平
		model.setBuy(true);
		model.setPriceBuy(3920);
		model.setCountBuy(1);
		model.submitSingle();

		List<CtpOrder> orders = orders("IF2703").stream().filter(o -> o.getPrice() == 3920).collect(Collectors.toList());
		assertEquals(1, orders.size());
		// 期货委托查询's code and 开平
		assertEquals("IF2703 先开先平", orders.get(0).getSecId() + " " + orders.get(0).getOcFlag().getValue());
	}

	@Test
	void theSeededHedgeTasksAreListedAndStarted() throws Throwable {
		HedgeTaskModel model = make(HedgeTaskModel.class);
		model.query();
		List<String> ids = model.getList().stream().map(HedgeTask::getTaskId).collect(Collectors.toList());
		assertEquals(List.of("HT0001", "HT0002"), ids);

		Map<String, String> failed = model.start(List.of("HT0001"));
		assertTrue(failed.isEmpty(), failed.toString());
		// the gateway's report of the started task shows it running
		waitFor(() -> "运行中".equals(model.getList().get(0).getHedgeStatus().getValue()));
		assertEquals("运行中", model.getList().get(0).getHedgeStatus().getValue());
	}

	/** 策略交叉委托's requery, run on the scheduler thread: the seeded cross orders are listed, on the JavaFX thread. */
	@Test
	void theCrossOrdersRequeriedOffTheFxThreadAreListedOnIt() throws Throwable {
		StrategyCrossOrderModel model = make(StrategyCrossOrderModel.class);
		List<Boolean> onFx = new CopyOnWriteArrayList<>();
		model.getList().addListener((Observable o) -> onFx.add(Platform.isFxApplicationThread()));
		model.query(); // on this thread, as the scheduler runs it
		waitFor(() -> fx(() -> model.getList().size() == 2));
		assertEquals(List.of("IF2612", "T2703"), fx(() -> model.getList().stream().map(o -> o.getInstrument().getSecId()).toList()));
		assertTrue(onFx.stream().allMatch(b -> b), onFx.toString());
	}

	/** 对冲任务's 全部停止 stops the tasks ticked when it is pressed, though a search update redraws the table at once. */
	@Test
	@SuppressWarnings("unchecked")
	void stopAllStopsTheTasksTickedWhenPressed() throws Throwable {
		HedgeTaskModel model = make(HedgeTaskModel.class);
		model.query();
		assertTrue(model.start(List.of("HT0002")).isEmpty());
		HedgeTaskPart part = wb.open("cms.tmx.futures.views.part.HedgeTaskPart", "对冲任务");
		TableView<HedgeTask> table = fx(() -> (TableView<HedgeTask>) part.getContent().lookup("#tableHedge"));
		waitFor(() -> fx(() -> table.getItems().stream().anyMatch(t -> t.getTaskId().equals("HT0002") && t.getHedgeStatus().getRaw().equals("1"))));
		fx(() -> {
			table.getItems().stream().filter(t -> t.getTaskId().equals("HT0002")).forEach(t -> t.setSelected(true));
			part.stopAll();
			table.getItems().clear();
			return null;
		});
		Step<String> status = () -> model.getList().stream().filter(t -> t.getTaskId().equals("HT0002")).findFirst().get().getHedgeStatus().getValue();
		waitFor(() -> "已终止".equals(status.run()));
		assertEquals("已终止", status.run());
	}

	@Test
	void theMonitorScreensAddShowsANewMonitorBeforeItsAddButton() throws Throwable {
		MxPart part = wb.open("cms.tmx.futures.views.part.FutureMonitorPartAll", "期货监控");
		FlowPane monitors = fx(() -> {
			part.getContent().applyCss(); // the scroll pane's skin holds the monitors
			return (FlowPane) part.getContent().lookup("#flowPane");
		});
		int before = fx(() -> monitors.getChildren().size());
		Node add = fx(() -> monitors.getChildren().get(before - 1));
		fx(() -> {
			((Button) add.lookup(".button")).fire(); // its add
			return null;
		});
		assertEquals(before + 1, fx(() -> monitors.getChildren().size()));
		assertEquals(add, fx(() -> monitors.getChildren().get(before)));
	}

	@Test
	void anArbitrageOrderGoesThroughTheBridgeAndIsCancelled() throws Throwable {
		// the bridge as run.sh builds it into the working folder, loaded as ObteNoJNI loads it (at the start, the
		// folder had none); CtpAddon's CallBackInit connects again
		File lib = new File(System.getProperty("user.dir"), "ObteNo.dll");
		String jdk = System.getProperty("java.home");
		assertEquals(0, new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + jdk + "/include", "-I" + jdk + "/include/linux",
				"-o", lib.getPath(), "stubs/src/main/native/ObteNo.c").inheritIO().start().waitFor());
		System.load(lib.getAbsolutePath());
		make(CallBackInit.class).init();

		// 组合套利交易 on the seeded pair: each leg on the account's cash and CFFEX trading code, as the leg table picks them
		ArbitrageContract contract = make(ArbitrageContractsModel.class).getList().stream()
				.filter(c -> c.getContractId().equals("IF2612&IF2703")).findFirst().get();
		SecAccount sec = make(CtpAccountMap.class).getAccountMap().get(fund).get(0);
		contract.getTbfContractSettingObject().getLeg().forEach(leg -> {
			leg.setExtCashAccntId(fund.getExtAccntId());
			leg.setExtSecAccntId(sec.getExtSecAccntId());
		});
		FutureArbitrageTradeModel trade = fx(() -> make(FutureArbitrageTradeModel.class));
		trade.setContract(contract);
		trade.setPrice(20);
		trade.setCount(1);
		trade.submit(true);

		// 套利母单 lists it (running) and cancels it
		FutureArbitrageOrderModel orders = make(FutureArbitrageOrderModel.class);
		String user = wb.ctx.get(IBaseApi.class).getUserId();
		orders.query("", user);
		waitFor(() -> orders.getRootNode().getChildren().size() == 1);
		AlgoCtpOrder order = orders.getRootNode().getChildren().get(0).getValue();
		assertEquals("1", order.getAlgoStatus().getRaw());

		orders.orderCancel(order.getAlgoId());
		waitFor(() -> orders.getCancelNum() == 1);
		orders.query("", user);
		waitFor(() -> "2".equals(order.getAlgoStatus().getRaw()));
		assertEquals("2", order.getAlgoStatus().getRaw());
	}

	@Test
	void aConversionParameterIsSetInItsDialogAndReadBack() throws Throwable {
		FutureMarketListModel market = make(FutureMarketListModel.class);
		waitFor(() -> market.getList().size() == 2); // the seeded bond futures T2703 and TF2703
		List<ConversionParam> params = market.getYtmPrarms(); // as 换算参数维护 opens
		ConversionParamDialog dialog = make(ConversionParamDialog.class);
		fx(() -> {
			MxDialog shown = make(DialogFactory.class).create(dialog, "换算参数维护");
			dialog.setList(params);
			DialogPane pane = shown.getDialogPane();
			pane.applyCss(); // as it is shown: each row with its choice of deliverable bonds
			pane.layout();
			((ComboBox<?>) pane.lookup(".combo-box")).getSelectionModel().select(0);
			params.get(0).setCostCapital(2.5); // typed into the row's cost
			shown.setResult(ButtonType.OK); // OK saves them
			shown.close();
			return null;
		});
		ConversionParam set = market.getYtmPrarms().get(0);
		assertEquals("T2703 220010 2.5", set.getContract() + " " + set.getCtdSec().getSecurityId() + " " + set.getCostCapital());
	}

	/** 组合套利交易's 开仓 buy of 3 lots of IF2703 at 4000, split by 1 lot: each order's margin is its own lot's, 4000 x 300 x 0.12. */
	@Test
	void eachOrderOfASplitArbitrageOpenCarriesTheMarginOfItsOwnLots() throws Throwable {
		FutureArbitrageTradeModel trade = fx(() -> make(FutureArbitrageTradeModel.class));
		List<FutureSingleEntrust> built = fx(() -> {
			trade.getMI().setRefItem(contract("IF2703"));
			trade.setFundAcct("880371");
			trade.setOcFlag(trade.getOcFlag().getNode("79"));
			trade.setPrice(4000);
			trade.setCount(3);
			trade.setEnableSplit(true);
			trade.setSplitCount(1);
			return trade.getMarketPreOrderList(true, "0", "880371");
		});
		assertEquals(List.of(1L, 1L, 1L), built.stream().map(FutureSingleEntrust::getQuantity).collect(Collectors.toList()));
		for (FutureSingleEntrust each : built) {
			assertEquals(4000 * 300 * 0.12, each.getAmt(), 0.001);
		}
	}

	@Test
	void theArbitrageTreeWaitsForItsFirstOrders() {
		// refreshed every 2 s while the arbitrage list is empty: no tree yet, and no failure
		make(FutureArbitrageOrderModel.class).refreshTree();
	}

	/**
	 * 贵金属交易's 开买, as its button does it: the gold account of the post (the settings let the post
	 * and its investor trade gold) is listed and ticked, the deferred contract AUTD (of the REST futures
	 * list of SGEX) chosen, price (below the quote: it rests) and count entered; the order is sent and 黄金委托
	 * lists it, its amount quantity × price × the contract's trade unit (1000 g); cancelled by 黄金委托's
	 * cancelOrd, its row shows the quantity cancelled (wthQty).
	 */
	@Test
	void aGoldOrderOfThePreciousMetalsScreenIsListedByTheGoldOrders() throws Throwable {
		cms.tmx.data.http.RefDataMng refs = make(cms.tmx.data.http.RefDataMng.class);
		refs.getFutures(); // as the screen does when it opens
		RefItem autd = refs.getItem("FUTSGEX", "SGEX", "AUTD");
		assertTrue(autd.isDelayedDelivery());
		PreciousMetalsBaseModel model = make(PreciousMetalsBaseModel.class);
		List<Boolean> sent = fx(() -> {
			model.create("0");
			assertEquals(List.of("886107"), model.getAccDis().getAccList().stream().map(a -> a.getCtpAcc().getInvestId())
					.collect(Collectors.toList()));
			model.getMI().setRefItem(autd);
			model.onSecChange();
			model.setPrice(600);
			model.getAccDis().getAccList().forEach(a -> a.setSelected(true));
			model.setCount(2);
			model.getPreOrderList(null, "order_open_buy");
			return model.submit();
		});
		assertEquals(List.of(true), sent);

		SgeOrderModel orders = make(SgeOrderModel.class);
		orders.query();
		cms.tmx.http.api.strategy.dto.Order listed = orders.getList().stream()
				.filter(o -> o.getInstrument().getSecurityId().equals("AUTD")).findFirst().orElseThrow();
		assertEquals(2, listed.getOrderQty());
		assertEquals(600, listed.getPrice());
		assertEquals(2 * 600 * 1000, listed.getOrderAmount(), 0.01);

		SgeOrderPart part = wb.open("cms.tmx.query.part.SgeOrderPart", "黄金委托");
		@SuppressWarnings("unchecked")
		TableView<ObSingleOrderNeeq> table = (TableView<ObSingleOrderNeeq>) fx(() -> part.getContent().lookup("#tableView"));
		waitFor(() -> fx(() -> table.getItems().stream().anyMatch(r -> "AUTD".equals(r.getSecurityId()))));
		fx(() -> {
			table.getSelectionModel().select(table.getItems().stream().filter(r -> "AUTD".equals(r.getSecurityId())).findFirst().orElseThrow());
			((javafx.scene.control.MenuButton) part.getContent().lookup(".menu-button")).getItems().get(0).fire(); // ▾ cancelOrd
			return null;
		});
		waitFor(() -> fx(() -> table.getItems().stream().anyMatch(r -> "AUTD".equals(r.getSecurityId()) && r.getWthQty() == 2)));
		int row = fx(() -> table.getItems().indexOf(table.getItems().stream().filter(r -> "AUTD".equals(r.getSecurityId())).findFirst().orElseThrow()));
		assertEquals(List.of(2.0, 2.0, 1_200_000.0), fx(() -> Stream.of("orderQty", "wthQty", "orderAmount")
				.map(id -> table.getColumns().stream().filter(c -> id.equals(c.getId())).findFirst().orElseThrow().getCellData(row)).toList()));
	}

	/**
	 * 黄金委托's check box of a resting gold order's row, clicked to tick it and clicked again, leaves the row
	 * unticked, so the screen's 撤单 (cancel, which takes the ticked rows) leaves that order alone.
	 */
	@Test
	void aGoldOrderTickedAndUntickedAgainInTheGoldOrdersIsNotSelected() throws Throwable {
		cms.tmx.data.http.RefDataMng refs = make(cms.tmx.data.http.RefDataMng.class);
		refs.getFutures(); // as the screen does when it opens
		RefItem au = refs.getItem("FUTSGEX", "SGEX", "AU9999");
		PreciousMetalsBaseModel model = make(PreciousMetalsBaseModel.class);
		fx(() -> {
			model.create("0");
			model.getMI().setRefItem(au);
			model.onSecChange();
			model.setPrice(580); // below the quote: it rests
			model.getAccDis().getAccList().forEach(a -> a.setSelected(true));
			model.setCount(1);
			model.getPreOrderList(null, "order_open_buy");
			return model.submit();
		});
		make(SgeOrderModel.class).query();
		SgeOrderPart part = wb.open("cms.tmx.query.part.SgeOrderPart", "黄金委托");
		@SuppressWarnings("unchecked")
		TableView<ObSingleOrderNeeq> table = (TableView<ObSingleOrderNeeq>) fx(() -> part.getContent().lookup("#tableView"));
		java.util.function.Predicate<ObSingleOrderNeeq> resting = r -> "AU9999".equals(r.getSecurityId()) && r.getPrice() == 580 && r.isCanCancel();
		waitFor(() -> fx(() -> table.getItems().stream().anyMatch(resting)));
		ObSingleOrderNeeq row = fx(() -> table.getItems().stream().filter(resting).findFirst().orElseThrow());
		fx(() -> {
			table.scrollTo(row);
			table.layout();
			return null;
		});
		javafx.scene.control.CheckBox box = fx(() -> table.lookupAll(".check-box-table-cell").stream().map(n -> (javafx.scene.control.TableCell<?, ?>) n)
				.filter(c -> c.getTableRow() != null && c.getTableRow().getItem() == row && c.getGraphic() instanceof javafx.scene.control.CheckBox)
				.map(c -> (javafx.scene.control.CheckBox) c.getGraphic()).findFirst().orElseThrow());
		for (int click = 0; click < 2; click++) { // as the mouse does: the box toggles, then the click reaches its handlers
			fx(() -> {
				box.fire();
				javafx.event.Event.fireEvent(box, new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
						javafx.scene.input.MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, true, null));
				return null;
			});
		}
		assertEquals(false, fx(row::isSelected));
	}

	/**
	 * 贵金属交易's 开买 of the spot contract AU9999 above its quote fills at the quote, and the gold books move with it:
	 * 黄金持仓 lists a long position of its quantity and cost, 黄金库存 its storage, and the position push of the trade
	 * websocket brings the screen's account row the gold cash's available (黄金资金's) lower by its amount. The amount
	 * is quantity × price × the contract's trade unit (1000 g, from the contract list), by which 黄金持仓 counts the profit.
	 */
	@Test
	void aGoldBuyIsHeldStoredAndPaidFor() throws Throwable {
		cms.tmx.data.http.RefDataMng refs = make(cms.tmx.data.http.RefDataMng.class);
		refs.getFutures(); // as the screen does when it opens
		RefItem au = refs.getItem("FUTSGEX", "SGEX", "AU9999");
		assertEquals(1000, au.getTradeUnit());
		SgeCashModel cash = make(SgeCashModel.class);
		cash.query(); // 黄金资金
		waitFor(() -> cash.getMapList().containsKey("C6107"));
		double before = cash.getMapList().get("C6107").getAvailable();
		PreciousMetalsBaseModel model = make(PreciousMetalsBaseModel.class);
		CtpFundAccount row = fx(() -> {
			model.create("0");
			model.getMI().setRefItem(au);
			model.onSecChange();
			model.setPrice(700);
			model.getAccDis().getAccList().forEach(a -> a.setSelected(true));
			model.setCount(2);
			model.getPreOrderList(null, "order_open_buy");
			model.submit();
			return model.getAccDis().getAccList().get(0).getCtpAcc();
		});

		SgePositionModel positions = make(SgePositionModel.class);
		SgeStorageModel storage = make(SgeStorageModel.class);
		positions.query();
		storage.query();
		waitFor(() -> positions.getList().stream().anyMatch(p -> p.getInstrument().getSecId().equals("AU9999"))
				&& storage.getList().stream().anyMatch(s -> s.getInstrument().getSecId().equals("AU9999")) && row.getAvailable() < before);
		ObSgePosition held = positions.getList().stream().filter(p -> p.getInstrument().getSecId().equals("AU9999")).findFirst().orElseThrow();
		assertEquals("2.0 1 886107", held.getBalance() + " " + held.getDirection() + " " + held.getInvestorId());
		assertTrue(held.getCost() > 500 && held.getCost() <= 700, String.valueOf(held.getCost()));
		assertEquals(2 * held.getCost() * 1000, held.getHoldCostAmount(), 0.01);
		assertEquals((held.getLastPx() - held.getCost()) * 1000 * 2, held.getProfit(), 0.01);
		assertEquals(2, storage.getList().stream().filter(s -> s.getInstrument().getSecId().equals("AU9999")).findFirst().orElseThrow().getBalance());
		assertEquals(before - held.getHoldCostAmount(), row.getAvailable(), 0.01);
		assertEquals(row.getAvailable(), cash.getMapList().get("C6107").getAvailable(), 0.01);
	}

	/**
	 * 期货监控: a monitor added (add) takes a bond future's code and the futures account in its fields, which are
	 * at its top, within the screen's 1000 px.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void anAddedMonitorTakesACodeAndAnAccount() throws Throwable {
		MxPart all = wb.open("cms.tmx.futures.views.part.FutureMonitorPartAll", "期货监控");
		FlowPane monitors = fx(() -> {
			all.getContent().applyCss(); // the scroll pane's skin holds the monitors
			FlowPane flow = (FlowPane) all.getContent().lookup("#flowPane");
			((Button) flow.getChildren().get(flow.getChildren().size() - 1).lookup(".button")).fire(); // its add
			return flow;
		});
		Node added = fx(() -> monitors.getChildren().get(monitors.getChildren().size() - 2));
		javafx.scene.control.TextField code = fx(() -> (javafx.scene.control.TextField) added.lookup("#txtCode"));
		javafx.scene.control.ComboBox<String> acct = fx(() -> (javafx.scene.control.ComboBox<String>) added.lookup("#cmbAcct"));
		fx(() -> {
			code.setText("T2703");
			acct.getEditor().setText("880371");
			return null;
		});
		// the code field takes the contract (its formatter lets it through), the account's editor selects the account
		assertEquals("T2703 880371", fx(() -> code.getText() + " " + acct.getValue()));
		assertTrue(fx(() -> code.localToScene(0, code.getHeight()).getY() < 1000));
		assertTrue(fx(() -> acct.localToScene(0, acct.getHeight()).getY() < 1000));
		// closed (a middle click on its box), so that it stops asking
		Node box = fx(() -> added.lookup("#hboxMonitor"));
		fx(() -> {
			box.fireEvent(new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
					javafx.scene.input.MouseButton.MIDDLE, 1, false, false, false, false, false, true, false, false, false, false, null));
			return null;
		});
	}
}
