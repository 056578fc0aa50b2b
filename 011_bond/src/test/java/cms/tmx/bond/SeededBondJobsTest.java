package cms.tmx.bond;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.trade.IQueryOrderApi;
import cms.tmx.bond.models.BondForwardPricingModel;
import cms.tmx.bond.models.BondTradeModel;
import cms.tmx.bond.models.PledgeOutInTradeModel;
import cms.tmx.bond.models.PledgeRepoModel;
import cms.tmx.bond.models.StdBondForwardDealModel;
import cms.tmx.bond.models.StdBondForwardOrderModel;
import cms.tmx.bond.models.StdBondForwardPositionModel;
import cms.tmx.bond.models.StdBondForwardTradeModel;
import cms.tmx.bond.models.XBondOrderModel;
import cms.tmx.bond.models.XBondPositionModel;
import cms.tmx.bond.models.XBondQuoteMktModel;
import cms.tmx.bond.models.XBondTradeModel;
import cms.tmx.bond.models.XRepoOrderModel;
import cms.tmx.bond.models.XRepoTradeModel;
import cms.tmx.bond.models.XswapBondForwardOrderModel;
import cms.tmx.bond.models.XswapBondForwardPositionModel;
import cms.tmx.bond.models.XswapBondForwardTradeModel;
import cms.tmx.bond.views.ICallBack;
import cms.tmx.bond.views.PledgeRepoPart;
import cms.tmx.bond.views.StdBondForwardTradePart;
import cms.tmx.bond.views.XswapBondForwardUnfinishedOrderPart;
import cms.tmx.control.FxTest;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.define.MxDict;
import cms.tmx.entity.CfetsFundAccount;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.StdBondForward;
import cms.tmx.entity.data.StdBondForwardDeliver;
import cms.tmx.entity.strategy.BondStrategy;
import cms.tmx.entity.web.resp.BondClassify;
import cms.tmx.entity.trade.PledgeInfo;
import cms.tmx.entity.trade.ObExecutionXBond;
import cms.tmx.entity.trade.ObSingleOrderStdBond;
import cms.tmx.entity.trade.ObSingleOrderXBond;
import cms.tmx.entity.trade.ObSingleOrderXRepo;
import cms.tmx.entity.trade.ObSingleOrderXswapBond;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.OrdEvent;
import cms.tmx.http.api.strategy.dto.OrdStatus;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.http.api.strategy.dto.Party;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.utils.GsonFactory;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.PledgePositionModel;
import cms.tmx.web.api.core.HttpClientService;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The bond screens' models in the started program, signed in against the shipped seed (needs a
 * display, e.g. xvfb-run): an order on each kind of seeded instrument, from the seeded accounts
 * (the exchange bonds and repos on F0005, the interbank ones on the IB account A0036), is listed
 * by the query of its kind, named after its security (an X-Bond one with its side), and shown by its open order screen
 * without 刷新 (pushed); an X-Swap forward order is shown by X-Swap债券远期未完成订单 with its quantity and price, and cancelled there.
 */
class SeededBondJobsTest {
	private static WorkbenchFixture wb;

	/** The order screens' view, as the models' calculations call it back. */
	private static final ICallBack VIEW = new ICallBack() {
		@Override
		public void resetExtraInfo() {
		}

		@Override
		public String getSettlDate() {
			return "20261214";
		}
	};

	@BeforeAll
	static void start() throws Throwable {
		wb = new WorkbenchFixture(true);
	}

	@AfterAll
	static void stop() {
		wb.stop();
	}

	/** The seeded instrument of this reference-data type, once the reference data have loaded after sign-in. */
	@SuppressWarnings("unchecked")
	private static <T extends RefItem> T ref(String type, String market, String code) throws Exception {
		IRefDataMng refs = wb.ctx.get(IRefDataMng.class);
		for (int i = 0; i < 300 && refs.getItem(type, market, code) == null; i++) {
			Thread.sleep(100);
		}
		return (T) refs.getItem(type, market, code);
	}

	private static <T> T make(Class<T> c) throws Throwable {
		return fx(() -> ContextInjectionFactory.make(c, wb.ctx));
	}

	/** The cash account of the seeded IB fund account, which the interbank orders and queries name. */
	private static String cfetsCashAccount() throws Throwable {
		CfetsFundAccount acc = make(CcsAccountMap.class).getCfetsAccountMap().get("F0036");
		return acc.getNewCashAccntId();
	}

	/** The last order of today of the seeded account F0005 in the security, as the order query shows it. */
	private static POrderService.SingleOrder order(String code) throws Throwable {
		List<POrderService.SingleOrder> orders = wb.ctx.get(IQueryOrderApi.class).queryOrders("CCS", "880005_CNY", "", "", "");
		return orders.stream().filter(o -> o.getInstrument().getSecurityId().equals(code)).reduce((a, b) -> b).orElseThrow();
	}

	/** A buy of the seeded bond from 880005_CNY, as 债券交易's order button sends it. */
	private static List<Boolean> buy(String market, String code, double price, long count) throws Throwable {
		BondTradeModel model = make(BondTradeModel.class);
		RefItem ref = ref("BOND", market, code);
		List<Boolean> sent = List.of();
		for (int i = 0; i < 50 && sent.isEmpty(); i++) { // the positions the model loads refilter its tree
			sent = fx(() -> {
				model.getMI().setRefItem(ref);
				model.onSecChange();
				model.setPrice(price);
				model.setCount(count);
				WorkbenchFixture.choose(model.getAccDisModel().getRoot(), "880005_CNY");
				return model.submit(model.getAccDisModel().getRoot()); // as the order button does
			});
		}
		return sent;
	}

	@Test
	void ordersOnTheTwoSeededExchangeBondsAreListedByTheOrderQuery() throws Throwable {
		// a Shanghai bond's 手 is 10 bonds: 20 手 at 101.2 is 20,240 (a Shenzhen one's 2,024)
		for (String[] bond : new String[][] { { "XSHG", "019666", "21国债18", "20240" }, { "XSHE", "101918", "19国债18", "2024" } }) {
			assertEquals(List.of(true), buy(bond[0], bond[1], 101.2, 20));
			POrderService.SingleOrder order = order(bond[1]);
			assertEquals(bond[0], order.getInstrument().getMarket());
			assertEquals(101.2, order.getPrice());
			assertEquals(bond[2], order.getInstrument().getSymbol()); // the name 债券委托 shows
			assertEquals(Double.parseDouble(bond[3]), order.getOrderAmount(), 1e-6); // its amount there
		}
	}

	@Test
	void aPledgeRepoSplitByDefaultIsListedByTheOrderQuery() throws Throwable {
		// a bond bought at its up limit fills: the account has less than its seeded 1,000,000 left
		assertEquals(List.of(true), buy("XSHG", "019666", 111.375, 10));
		PledgeRepoPart part = wb.open("cms.tmx.bond.views.part.PledgeRepoPart", "质押式回购");
		PledgeRepoModel model = (PledgeRepoModel) part.getModel();
		fx(() -> {
			// 逆回购 (lends the money), in the view that the part's scroll pane holds
			((RadioButton) ((ScrollPane) part.getContent()).getContent().lookup("#sellRadio")).fire();
			return null;
		});
		assertEquals("6", model.getAccDisModel().getDistStg()); // split 不平均按虚拟最大资金拟合 by default
		RefItem repo = ref("REPO", "XSHG", "204001");
		String desc = "";
		for (int i = 0; i < 150 && !desc.startsWith("成功1笔"); i++) { // once its tree holds the account with what is left
			desc = fx(() -> {
				model.getMI().setRefItem(repo);
				model.onSecChange();
				model.setPrice(1.85);
				WorkbenchFixture.choose(model.getAccDisModel().getRoot(), "880005_CNY");
				model.setCount(100); // 手, as typed
				boolean spent = model.getAccDisModel().getRoot().getChildren().stream()
						.anyMatch(a -> a.getValue().getAcc().getAvailable() < 1_000_000);
				return spent ? model.submit() : "";
			});
			Thread.sleep(100);
		}
		assertEquals("成功1笔 失败0笔", desc);
		POrderService.SingleOrder order = order("204001");
		assertEquals(70, order.getSideValue());
		assertEquals(100, order.getOrderQty());
		assertEquals("GC001", order.getInstrument().getSymbol());
	}

	@Test
	void anXBondOrderOnASeededBondIsListedByTheXBondOrders() throws Throwable {
		XBondTradeModel trade = make(XBondTradeModel.class);
		trade.refItem = ref("BONDXcfeXBond", "XCFE", "210215");
		assertTrue(trade.refItem.getTermToMaturityString().endsWith("Y"));
		trade.setExtFundAccntId(cfetsCashAccount());
		trade.setBuy(true);
		trade.setMatchTypeBuy(new MxNode().load("match_type", "9"));
		trade.setSettlTypeBuy(new MxNode().load("settl_type", "2"));
		trade.setPriceBuy(100.5);
		trade.setCountBuy(1);
		XBondOrderModel orders = make(XBondOrderModel.class); // X-Bond委托, open (queried) before the order
		orders.fullQuery();
		int before = orders.getList().size();
		trade.submit();

		WorkbenchFixture.waitFor(() -> orders.getList().size() > before);
		assertEquals(before + 1, orders.getList().size()); // shown without 刷新: its push
		orders.fullQuery();
		SingleOrder order = orders.getList().get(orders.getList().size() - 1);
		assertEquals("210215", order.getSecurityId());
		assertEquals(100.5, order.getPrice());
		ObSingleOrderXBond row = new ObSingleOrderXBond(); // as X-Bond委托 shows it
		row.update(order);
		assertEquals("21国开15 买入", row.getSecurityName() + " " + row.getSide().getValue());
	}

	@Test
	void anXRepoOrderOnASeededRepoIsListedByTheXRepoOrders() throws Throwable {
		XRepoTradeModel trade = make(XRepoTradeModel.class);
		trade.refItem = ref("REPOXCFE", "XCFE", "R007");
		trade.setExtFundAccntId(cfetsCashAccount());
		trade.setOffer(false);
		trade.setSettlType(new MxNode().load("settl_type", "1"));
		trade.setPrice(1.8); // under R007's quote (1.95 ± 3%): it stays open, so no push of its fill comes while the query below runs
		trade.setCount(1);
		trade.calcAccruedInterest(VIEW); // as the price and quantity edits ask it
		WorkbenchFixture.waitFor(() -> trade.getResp() != null);
		assertEquals(7, trade.getResp().getActualDays()); // R007's term
		assertEquals(1e8 * 1.8 / 100 * 7 / 365, trade.getResp().getAccruedInterest(), 0.01); // one lot: 100,000,000
		XRepoOrderModel orders = make(XRepoOrderModel.class); // X-Repo委托, open before the order
		trade.submit();

		// shown without 刷新 (its push), before the query (which divides a quantity that a push lands in while it runs again)
		Predicate<Order> ours = o -> "R007".equals(o.getSecurityId()) && o.getPrice() == 1.8 && o.getOrderQty() == 1;
		WorkbenchFixture.waitFor(() -> orders.getList().stream().anyMatch(ours));
		assertTrue(orders.getList().stream().anyMatch(ours));
		orders.fullQuery();
		Order order = orders.getList().get(orders.getList().size() - 1);
		assertEquals("R007", order.getSecurityId());
		assertEquals(1, order.getOrderQty());
		ObSingleOrderXRepo row = new ObSingleOrderXRepo(); // as X-Repo委托 shows it
		row.update(order);
		assertEquals("普通单", row.getOrdCategory()); // filled to its last column
	}

	@Test
	void aForwardOrderOnASeededStandardForwardIsListedByTheForwardOrders() throws Throwable {
		StdBondForwardTradeModel trade = make(StdBondForwardTradeModel.class);
		StdBondForward fwd = ref("SBFWD", "XCFE", "CDB2703");
		assertEquals("B", fwd.getStatus()); // offered by the order screen
		trade.refItem = fwd;
		trade.setBuy(true);
		trade.setPrice(99.5);
		trade.setCount(1);
		trade.setTime("16:30");
		trade.submit();

		StdBondForwardOrderModel orders = make(StdBondForwardOrderModel.class);
		orders.query();
		SingleOrder listed = orders.getList().get(orders.getList().size() - 1);
		assertEquals("CDB2703", listed.getInstrument().getSecurityId());
		ObSingleOrderStdBond row = new ObSingleOrderStdBond(); // as 标准债券远期委托 shows it
		row.update(listed);
		assertEquals("CDB2703", row.getSecurityId());
		assertEquals("已报", row.getStatus().getValue());
	}

	@Test
	@SuppressWarnings("unchecked")
	void anXSwapForwardOrderIsShownWithItsQuantityAndPriceAndItsCancelIsSent() throws Throwable {
		List<String> shown = new CopyOnWriteArrayList<>();
		wb.noteAlerts(shown);
		XswapBondForwardTradeModel trade = make(XswapBondForwardTradeModel.class);
		trade.refItem = ref("SBFWD", "XCFE", "CDB2703");
		trade.setPrice(96.84);
		trade.setCount(3);
		trade.setTime("23:59:00.000");
		XswapBondForwardOrderModel open = make(XswapBondForwardOrderModel.class); // X-Swap债券远期未完成订单's, open before the order
		open.setUnfinishedOrder(true);
		trade.submit(); // as X-Swap债券远期交易's 买入 sends it
		// shown without 刷新: its push, in units of ten million as entered
		Predicate<ObSingleOrderXswapBond> ours = r -> "CDB2703".equals(r.getSecurityId()) && r.getPrice() == 96.84;
		WorkbenchFixture.waitFor(() -> open.getObList().getList().stream().anyMatch(ours));
		assertEquals(3, open.getObList().getList().stream().filter(ours).findFirst().get().getOrderQty());
		trade.setPrice(96.8);
		trade.setCount(1);
		trade.submit(); // a second resting order, beside it on 未完成订单

		XswapBondForwardUnfinishedOrderPart part = wb.open("cms.tmx.bond.views.part.XswapBondForwardUnfinishedOrderPart",
				"X-Swap债券远期未完成订单");
		Node root = fx(part::getContent);
		TableView<ObSingleOrderXswapBond> rows = (TableView<ObSingleOrderXswapBond>) root.lookup("#tableView");
		// its row (beside the standard forward orders of the same code) at its price
		WorkbenchFixture.waitFor(() -> fx(() -> rows.getItems().stream().anyMatch(ours)));
		ObSingleOrderXswapBond row = fx(() -> rows.getItems().stream().filter(ours).findFirst().get());
		assertEquals(3, row.getOrderQty()); // in units of ten million, as entered
		assertEquals("已报", row.getOrdStatus().getValue()); // its ordStatus column
		WorkbenchFixture.waitFor(() -> fx(() -> rows.getItems().size() >= 2));
		ObSingleOrderXswapBond first = fx(() -> rows.getItems().get(0));
		String ticked = first.getOrderId();
		WorkbenchFixture.Step<Object> cancel = () -> {
			root.lookupAll(".button").stream().map(b -> (Button) b).filter(b -> "orderCancel".equals(b.getText())).findFirst().get().fire();
			return null;
		};
		fx(() -> {
			first.setSelected(true);
			return cancel.run();
		});
		assertEquals(List.of("共撤1笔委托", "撤单成功"), shown);
		// once it has left, the order that takes its row is not ticked, so a second 撤单 cancels nothing
		WorkbenchFixture.waitFor(() -> fx(() -> rows.getItems().stream().noneMatch(r -> ticked.equals(r.getOrderId()))));
		fx(cancel);
		assertEquals(List.of("共撤1笔委托", "撤单成功", "请选择订单！"), shown);
	}

	/**
	 * X-Swap债券远期未完成订单: an order pushed partly filled by 15 (150,000,000 face value), then pushed
	 * filled, leaves the unfinished orders (the fill is not taken for an older push).
	 */
	@Test
	void anXSwapOrderFilledAfterALargePartFillLeavesTheUnfinishedOrders() throws Throwable {
		XswapBondForwardOrderModel unfinished = make(XswapBondForwardOrderModel.class);
		unfinished.setUnfinishedOrder(true);
		Predicate<Order> ours = o -> "XS-PART-FILL".equals(o.getOrderId());
		for (OrdStatus status : new OrdStatus[] { OrdStatus.ORD_STATUS_PARTIALLY_FILLED, OrdStatus.ORD_STATUS_FILLED }) {
			SingleOrder o = new SingleOrder();
			o.setOrderId("XS-PART-FILL");
			Instrument i = new Instrument();
			i.setSecurityId("CDB2703");
			i.setMarket("XCFE");
			i.setMarketIndicator("SBFWD");
			i.setSecurityType("FORWARD");
			o.setInstrument(i);
			o.setSide(Side.SIDE_BUY);
			o.setPrice(99.5);
			o.setSelfParty(new Party());
			o.setOrdTime("20261215-10:00:00.000");
			o.setOrderQty(200000000);
			boolean filled = status == OrdStatus.ORD_STATUS_FILLED;
			o.setCumQty(filled ? 200000000 : 150000000);
			o.setLeavesQty(filled ? 0 : 50000000);
			o.setOrdStatus(status);
			o.setCanCancel(!filled);
			OrdEvent push = new OrdEvent();
			push.setOrder(List.of(o));
			MEvent e = new MEvent();
			e.setObj(GsonFactory.getInstance().toJsonTree(push).getAsJsonObject());
			wb.ctx.get(MEventService.class).sendEvent("uap.push.OrdEvent", e);
			assertEquals(!filled, unfinished.getOrdList().getList().stream().anyMatch(ours)); // the rows the screen shows
		}
	}

	/**
	 * An X-Swap buy of CDB2703 over the offer fills: X-Swap债券远期持仓, left open, shows the long (买入) holding 10,000,000
	 * (face value) more without 刷新 (the holding it moved is pushed: PosEvent), and its query lists the same.
	 */
	@Test
	void anXSwapBuyThatFillsIsListedByTheXSwapPositions() throws Throwable {
		XswapBondForwardPositionModel positions = make(XswapBondForwardPositionModel.class);
		Predicate<cms.tmx.http.api.strategy.dto.ObPosition> ours = p -> "CDB2703".equals(p.getInstrument().getSecurityId()) && "买入".equals(p.getSide());
		positions.query();
		double before = positions.getObList().stream().filter(ours).mapToDouble(p -> p.getSecBalance()).sum();
		XswapBondForwardTradeModel trade = make(XswapBondForwardTradeModel.class);
		trade.refItem = ref("SBFWD", "XCFE", "CDB2703");
		trade.setPrice(109);
		trade.setCount(1);
		trade.setTime("23:59:00.000");
		trade.submit();
		WorkbenchFixture.waitFor(() -> positions.getObList().stream().filter(ours).mapToDouble(p -> p.getSecBalance()).sum() == before + 1e7);
		assertEquals(before + 1e7, positions.getObList().stream().filter(ours).mapToDouble(p -> p.getSecBalance()).sum());
		positions.query();
		assertEquals(before + 1e7, positions.getObList().stream().filter(ours).mapToDouble(p -> p.getSecBalance()).sum());
	}

	@Test
	void anXSwapForwardOrderIsListedByTheForwardOrdersWithItsSide() throws Throwable {
		XswapBondForwardTradeModel trade = make(XswapBondForwardTradeModel.class);
		trade.refItem = ref("SBFWD", "XCFE", "CDB2703");
		trade.setPrice(96.5);
		trade.setCount(2);
		trade.setTime("23:59:00.000");
		trade.submit(); // a buy, sent with its side's code (80)

		StdBondForwardOrderModel orders = make(StdBondForwardOrderModel.class);
		orders.query();
		SingleOrder listed = orders.getList().get(orders.getList().size() - 1);
		assertEquals(Side.SIDE_BID, listed.getSide());
		ObSingleOrderStdBond row = new ObSingleOrderStdBond(); // as 标准债券远期委托 shows it
		row.update(listed);
		assertEquals("BID", row.getSide().getValue());
	}

	@Test
	void theForwardDealsAndOrdersListNoXBondOne() throws Throwable {
		// an X-Bond buy and a forward buy, each above its market, fill
		XBondTradeModel xbond = make(XBondTradeModel.class);
		xbond.refItem = ref("BONDXcfeXBond", "XCFE", "210215");
		xbond.setExtFundAccntId(cfetsCashAccount());
		xbond.setBuy(true);
		xbond.setMatchTypeBuy(new MxNode().load("match_type", "9"));
		xbond.setSettlTypeBuy(new MxNode().load("settl_type", "2"));
		xbond.setPriceBuy(150);
		xbond.setCountBuy(1);
		xbond.submit();
		StdBondForwardTradeModel fwd = make(StdBondForwardTradeModel.class);
		fwd.refItem = ref("SBFWD", "XCFE", "CDB2706");
		fwd.setBuy(true);
		fwd.setPrice(150);
		fwd.setCount(1);
		fwd.setTime("16:30");
		fwd.submit();

		StdBondForwardDealModel deals = make(StdBondForwardDealModel.class); // 标准债券远期成交
		deals.query();
		List<String> dealt = deals.getList().stream().map(e -> e.getInstrument().getSecurityId()).collect(Collectors.toList());
		assertTrue(dealt.contains("CDB2706") && !dealt.contains("210215"), dealt.toString());
		StdBondForwardOrderModel orders = make(StdBondForwardOrderModel.class); // 标准债券远期委托
		orders.query();
		assertTrue(orders.getList().stream().noneMatch(o -> "210215".equals(o.getInstrument().getSecurityId())));
	}

	@Test
	void theForwardOrderScreensBuyButtonPlacesTheOrder() throws Throwable {
		List<String> shown = new CopyOnWriteArrayList<>();
		wb.noteAlerts(shown);
		StdBondForwardTradePart part = wb.open("cms.tmx.bond.views.part.StdBondForwardTradePart", "国债远期下单");
		Node root = fx(part::getContent);
		TextField code = (TextField) root.lookup("#txtCode");
		// the one forward of the code, chosen as it is typed; typed again where the completion missed it (under load it
		// once chose nothing in 30 s), as the user types it again
		for (int i = 0; i < 3 && !FxTest.await(() -> code.getUserData() != null, i == 0 ? 0 : 10000); i++) {
			fx(() -> {
				code.requestFocus();
				code.setText("");
				code.setText("CDB2703");
				return null;
			});
		}
		WorkbenchFixture.waitFor(() -> fx(code::getUserData) != null);
		fx(() -> {
			((TextField) root.lookup("#txtPrice")).setText("99.25");
			((TextField) root.lookup("#txtQty")).setText("2");
			return null;
		});
		Button order = (Button) root.lookup("#btnOrder");
		assertEquals("买入", order.getText());
		WorkbenchFixture.pressAndConfirm(() -> {
			order.fire();
			return null;
		});
		WorkbenchFixture.waitFor(() -> !shown.isEmpty());
		assertEquals(List.of("下单成功"), shown);

		StdBondForwardOrderModel orders = make(StdBondForwardOrderModel.class);
		orders.query();
		SingleOrder listed = orders.getList().get(orders.getList().size() - 1);
		assertEquals("CDB2703", listed.getInstrument().getSecurityId());
		assertEquals(99.25, listed.getPrice());
	}

	@Test
	void aYieldIsComputedFromAPriceTypedForASeededBond() throws Throwable {
		XBondTradeModel trade = make(XBondTradeModel.class);
		trade.refItem = ref("BONDXcfeXBond", "XCFE", "210215");
		trade.setBuy(true);
		trade.setPriceBuy(99);
		trade.calcYieldResp("PRICE", VIEW); // as the price field's edit asks it
		for (int i = 0; i < 100 && fx(trade::getYieldBuy) == 0; i++) {
			Thread.sleep(100);
		}
		// its 3.48% coupon bought below par yields more than the coupon, in percent
		double yield = fx(trade::getYieldBuy);
		assertTrue(yield > 3.48 && yield < 4.5, String.valueOf(yield));
	}

	/** 债券远期's pricing of the seeded forward CDB2703 from its two deliverables, as its dialog fills it. */
	private static BondStrategy pricing(StdBondForwardDeliver active, StdBondForwardDeliver inactive) throws Throwable {
		BondStrategy s = make(MObjFactory.class).create(BondStrategy.class);
		s.setInstSecId("CDB2703");
		s.setMarket("XCFE");
		s.setIrr(2.5);
		s.setActiveSecId(active.getSecurityId());
		s.setActiveMarket(active.getMarket());
		s.setInactiveSecId(inactive.getSecurityId());
		s.setInactiveMarket(inactive.getMarket());
		s.setSpread(1);
		return s;
	}

	@Test
	void twoPricingsAddedAfterADeleteAreListedWithIdsOfTheirOwn() throws Throwable {
		StdBondForwardDeliver active = ref("SBFWDDELIVER", "XCFE", "CDB2703.210215");
		StdBondForwardDeliver inactive = ref("SBFWDDELIVER", "XCFE", "CDB2703.200215");
		BondForwardPricingModel model = make(BondForwardPricingModel.class);
		BondStrategy deleted = make(MObjFactory.class).create(BondStrategy.class);
		deleted.setContextId(model.add(pricing(active, inactive)).getData());
		assertEquals(1, model.delete(deleted).getStatus()); // its row's 删除
		String one = model.add(pricing(active, inactive)).getData();
		String two = model.add(pricing(active, inactive)).getData();
		model.query();
		List<String> listed = model.getList().stream().map(BondStrategy::getContextId).collect(Collectors.toList());
		assertTrue(listed.contains(one) && listed.contains(two), listed.toString());
		assertTrue(!one.equals(two) && !one.equals(deleted.getContextId()) && !two.equals(deleted.getContextId()));
	}

	@Test
	void theStandardForwardPositionsListNoNeeqHolding() throws Throwable {
		StdBondForwardPositionModel positions = make(StdBondForwardPositionModel.class); // 标准债券远期持仓: market group IB
		positions.query();
		assertTrue(positions.getList().stream().noneMatch(p -> "NEEQ".equals(p.getInstrument().getMarket())));
	}

	@Test
	void aPricingOfASeededForwardFromItsDeliverablesIsListedAndRuns() throws Throwable {
		StdBondForwardDeliver active = ref("SBFWDDELIVER", "XCFE", "CDB2703.210215");
		StdBondForwardDeliver inactive = ref("SBFWDDELIVER", "XCFE", "CDB2703.200215");
		assertEquals(1, active.getActive()); // as 债券远期's dialog takes them for the forward's legs
		assertEquals(0, inactive.getActive());
		BondForwardPricingModel model = make(BondForwardPricingModel.class);
		assertEquals(1, model.add(pricing(active, inactive)).getStatus());

		model.query();
		BondStrategy listed = model.getList().get(model.getList().size() - 1);
		assertEquals("CDB2703", listed.getInstSecId());
		assertEquals("210215", listed.getActiveSecId());
		assertEquals("200215", listed.getInactiveSecId());
		assertEquals("就绪", listed.getStatus().getValue()); // the status column's name of kReady
		// its quote (ListQuoteSnapshots): the forward's and its bonds' best bids near the market seed's
		// closes (99.50, 100.50, 99.80), each bond's yield (percent) from its terms
		assertEquals(99.5, listed.getRefBidPx(), 3.5);
		assertEquals(100.5, listed.getActiveBidCleanPx(), 3.5);
		assertEquals(99.8, listed.getInactiveBidCleanPxA(), 3.5);
		assertEquals(3.4, listed.getActiveBidYieldCalc(), 0.9);
		assertEquals(3.1, listed.getInactiveBidYieldCalc(), 1.3); // the inactive bond's, from its 3.07% coupon
		assertEquals(1, model.start(listed.getContextId()).getStatus());
		model.query();
		assertEquals("2", model.getList().get(model.getList().size() - 1).getStatus().getRaw()); // running: 停止 offered
		assertEquals("运行中", model.getList().get(model.getList().size() - 1).getStatus().getValue());
	}

	/**
	 * 质押出入库: 019666 as the seed holds it (880005's 100 手) goes in by its seeded pledge code
	 * 090666, which the screen's code box offers; the gateway gets the order on the pledge code with
	 * 019666 as its underlying. A pledge is done at once: after 入库 10 and 出库 5 (the account listed
	 * once it has 可出), 质押持仓 shows 5 pledged.
	 */
	@Test
	void aHeldBondIsPledgedInByItsSeededPledgeCode() throws Throwable {
		PledgeInfo pledge = ref("PLEDGE", "XSHG", "090666");
		assertEquals("019666", pledge.getSecCode());
		PledgeOutInTradeModel model = make(PledgeOutInTradeModel.class);
		assertEquals("成功1笔 失败0笔", pledge(model, pledge, false, 10));
		PMessage.NewOrderSingle sent = wb.asked(PMessage.NewOrderSingle.class).stream()
				.filter(o -> o.getInstrument().getSecurityId().equals("090666")).reduce((a, b) -> b).orElseThrow();
		assertEquals("019666", sent.getUnderlying().getSecurityId());
		assertEquals(10, sent.getOrderQty());
		assertEquals("成功1笔 失败0笔", pledge(model, pledge, true, 5));
		PledgePositionModel held = make(PledgePositionModel.class);
		WorkbenchFixture.waitFor(() -> fx(() -> held.getList().stream().anyMatch(p -> p.getSecId().equals("019666") && p.getImpawnIn() == 5)));
		assertEquals(List.of(5.0), fx(() -> held.getList().stream().filter(p -> p.getSecId().equals("019666")).map(p -> p.getImpawnIn()).toList()));
	}

	/** 质押出入库's order of the count (手, as typed) from 880005, in or out, once the positions let the account be ticked. */
	private static String pledge(PledgeOutInTradeModel model, PledgeInfo pledge, boolean out, long count) throws Throwable {
		String desc = "";
		for (int i = 0; i < 150 && !desc.startsWith("成功1笔"); i++) { // once the positions are in
			desc = fx(() -> {
				model.setOut(out);
				model.setPledge(pledge);
				model.onSecChange();
				model.getAccDisModel().getRoot().getChildren().filtered(a -> a.getValue().getAcc().getExtAccntId().equals("880005_CNY"))
						.forEach(a -> {
							a.getValue().setSelected(true);
							a.getChildren().forEach(sec -> sec.getValue().setSelected(true));
						});
				model.setCount(count);
				return model.getEntrustList().isEmpty() ? "" : model.submit();
			});
			Thread.sleep(100);
		}
		return desc;
	}

	/**
	 * 质押出入库, with 入库 ticked, given a pledge code with the buy side (side_sell false) as another
	 * screen sends it: 出库 is ticked, so the order goes out, not in.
	 */
	@Test
	void aPledgeCodeGivenWithTheBuySideTicksOut() throws Throwable {
		MxPart part = wb.open("cms.tmx.bond.views.part.PledgeOutInTradePart", "质押出入库");
		Node root = fx(part::getContent);
		RadioButton out = (RadioButton) root.lookup("#buyRadio"), in = (RadioButton) root.lookup("#sellRadio");
		MEvent given = new MEvent();
		given.put("sec_code", "090666");
		given.put("count", 5);
		given.put("side_sell", false);
		given.put(MxDict.SEC_ACCOUNT, "");
		given.put(MxDict.T_MARKET, "XSHG");
		fx(() -> {
			in.setSelected(true);
			((TextField) root.lookup("#txtCode")).setText("090666");
			wb.ctx.get(MEventService.class).sendEvent("trade.panel.set.code.pledge", given);
			return null;
		});
		assertTrue(fx(out::isSelected));
	}

	/**
	 * X-Bond报价行情 lists the seeded X-Bond sub contracts of the user: 210215, at T+0 and T+1, each
	 * with its best bid and offer (the feed's level 0): price near the seed's close, quantity, yield.
	 */
	@Test
	void theXBondQuotesListTheSeededSubContract() throws Throwable {
		ref("BONDXcfeXBond", "XCFE", "210215");
		XBondQuoteMktModel model = make(XBondQuoteMktModel.class);
		model.querySubscribedContract(); // as the screen does when it opens
		WorkbenchFixture.waitFor(() -> model.getContinueList().size() == 2);
		assertEquals(List.of("210215", "210215"), fx(() -> model.getContinueList().stream().map(m -> m.getRefItem().getCode()).toList()));
		WorkbenchFixture.waitFor(() -> fx(() -> model.getContinueList().stream().allMatch(m -> m.getSellHandicap().getPrice() > 0)));
		for (HandicapInfo best : fx(() -> List.of(model.getContinueList().get(0).getBuyHandicap(), model.getContinueList().get(0).getSellHandicap()))) {
			assertEquals(100.5, best.getPrice(), 10.06); // within the close's +-10%
			assertTrue(best.getCount() > 0 && best.getYield() > 0 && best.getYield() < 10, best.getCount() + " " + best.getYield());
		}
	}

	/** X-Bond报价行情's refresh runs on the executor: the lists its tables show are filled on the JavaFX thread. */
	@Test
	void theXBondQuoteListsAreFilledOnTheFxThread() throws Throwable {
		ref("BONDXcfeXBond", "XCFE", "210215");
		XBondQuoteMktModel model = make(XBondQuoteMktModel.class);
		List<Boolean> onFx = new CopyOnWriteArrayList<>();
		model.getContinueList().addListener((Observable o) -> onFx.add(Platform.isFxApplicationThread()));
		model.getCentralList().addListener((Observable o) -> onFx.add(Platform.isFxApplicationThread()));
		model.querySubscribedContract();
		WorkbenchFixture.waitFor(() -> fx(() -> model.getContinueList().size() == 2));
		assertTrue(!onFx.isEmpty() && onFx.stream().allMatch(b -> b), onFx.toString());
	}

	/**
	 * X-Bond报价行情's classification picked twice in quick succession (分类 1, then 分类 2, whose answer
	 * comes later): the prefer list holds the bonds of 分类 2 only.
	 */
	@Test
	void aClassificationPickedRightAfterAnotherListsOnlyItsOwnBonds() throws Throwable {
		CountDownLatch picked = new CountDownLatch(1);
		IEclipseContext ctx = wb.ctx.createChild();
		ctx.set(HttpClientService.class, new HttpClientService() {
			@Override
			public String doGet(String path, Map<String, String> params, boolean token) {
				try {
					picked.await();
					Thread.sleep("2".equals(params.get("id")) ? 300 : 0);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return "{\"res\":{\"id\":\"" + params.get("id") + "\",\"bondList\":[{\"securityId\":\"21021" + params.get("id") + "\"}]}}";
			}
		});
		XBondQuoteMktModel model = fx(() -> ContextInjectionFactory.make(XBondQuoteMktModel.class, ctx));
		List<Boolean> told = new CopyOnWriteArrayList<>();
		model.changedProperty().addListener((Observable o) -> told.add(true));
		fx(() -> {
			for (String id : List.of("1", "2")) {
				BondClassify classify = new BondClassify();
				classify.setId(id);
				model.resetPreferList(classify);
			}
			return null;
		});
		picked.countDown();
		WorkbenchFixture.waitFor(() -> told.size() == 2);
		assertEquals(List.of("210212"), fx(() -> new ArrayList<>(model.getPreferList())));
	}

	/** The first row of a deal screen's table whose columns show the code (securityId) and quantity (lastQty), once listed. */
	@SuppressWarnings("unchecked")
	private static Object dealRow(MxPart part, String code, double qty) throws Throwable {
		TableView<Object> rows = (TableView<Object>) fx(part::getContent).lookup("#tableView");
		Predicate<Object> ours = r -> code.equals(shown(rows, "securityId", r)) && Double.valueOf(qty).equals(shown(rows, "lastQty", r));
		WorkbenchFixture.waitFor(() -> fx(() -> rows.getItems().stream().anyMatch(ours)));
		return fx(() -> rows.getItems().stream().filter(ours).findFirst().get());
	}

	/** What the table shows in the column for the row. */
	@SuppressWarnings("unchecked")
	private static Object shown(TableView<?> rows, String column, Object row) {
		return ((TableColumn<Object, ?>) rows.getColumns().stream().filter(c -> column.equals(c.getId())).findFirst().orElseThrow()).getCellData(row);
	}

	/** What the deal screen shows in the column for the row. */
	private static Object shown(MxPart part, String column, Object row) throws Throwable {
		return fx(() -> shown((TableView<?>) part.getContent().lookup("#tableView"), column, row));
	}

	/**
	 * An X-Bond buy at 110 crosses the offer and fills there: X-Bond成交 shows its deal (code, price,
	 * quantity in units of 10,000), which keeps the counterparty (the seeded counterparty of the user's
	 * party), and X-Bond持仓 lists the holding it opens on the securities account.
	 */
	@Test
	void anXBondBuyCrossingTheOfferIsADealAndAHolding() throws Throwable {
		XBondTradeModel trade = make(XBondTradeModel.class);
		trade.refItem = ref("BONDXcfeXBond", "XCFE", "210215");
		trade.setExtFundAccntId(cfetsCashAccount());
		trade.setExtSecAccntId("B0036");
		trade.setBuy(true);
		trade.setMatchTypeBuy(new MxNode().load("match_type", "9"));
		trade.setSettlTypeBuy(new MxNode().load("settl_type", "2"));
		trade.setPriceBuy(110);
		trade.setCountBuy(3);
		trade.submit();

		MxPart deals = wb.open("cms.tmx.bond.views.part.XBondDealPart", "X-Bond成交");
		ObExecutionXBond deal = (ObExecutionXBond) dealRow(deals, "210215", 3000);
		double px = (double) shown(deals, "lastPx", deal);
		assertTrue(px > 90 && px <= 110, String.valueOf(px));
		assertEquals("招商银行", deal.getChName()); // its column hidden by the screen
		assertTrue(((String) shown(deals, "orderId", deal)).startsWith("O"), deal.getOrderId()); // filled past the trade method
		XBondPositionModel positions = make(XBondPositionModel.class);
		positions.query();
		WorkbenchFixture.waitFor(() -> fx(() -> positions.getList().stream().anyMatch(p -> p.getInstrument().getSecurityId().equals("210215")
				&& "B0036".equals(p.getPosAccnt().getSecAccntId()) && p.getIntraDayQty() == 3e7)));
	}

	/** An X-Repo bid at 2.10 crosses the offer (near R007's 1.95): X-Repo成交 shows its deal, in lots of 100,000,000. */
	@Test
	void anXRepoBidCrossingTheOfferIsListedAsADeal() throws Throwable {
		XRepoTradeModel trade = make(XRepoTradeModel.class);
		trade.refItem = ref("REPOXCFE", "XCFE", "R007");
		trade.setExtFundAccntId(cfetsCashAccount());
		trade.setOffer(false);
		trade.setSettlType(new MxNode().load("settl_type", "1"));
		trade.setPrice(2.1);
		trade.setCount(2);
		trade.submit();

		MxPart deals = wb.open("cms.tmx.bond.views.part.XRepoDealPart", "X-Repo成交");
		double px = (double) shown(deals, "lastPx", dealRow(deals, "R007", 2));
		assertTrue(px > 1.7 && px <= 2.1, String.valueOf(px));
	}

	/** A standard forward buy at 109 fills at the offer: 标准债券远期成交 shows its deal, 标准债券远期持仓 its holding 20,000,000 (face value) more. */
	@Test
	void aForwardBuyCrossingTheOfferIsADealAndAHolding() throws Throwable {
		StdBondForwardPositionModel positions = make(StdBondForwardPositionModel.class);
		positions.query();
		double before = positions.getList().stream().filter(p -> p.getInstrument().getSecurityId().equals("CDB2703")).mapToDouble(p -> p.getIntraDayQty()).sum();
		StdBondForwardTradeModel trade = make(StdBondForwardTradeModel.class);
		trade.refItem = ref("SBFWD", "XCFE", "CDB2703");
		trade.setBuy(true);
		trade.setPrice(109);
		trade.setCount(2);
		trade.setTime("16:30");
		trade.submit();

		MxPart deals = wb.open("cms.tmx.bond.views.part.StdBondForwardDealPart", "标准债券远期成交");
		double px = (double) shown(deals, "lastPx", dealRow(deals, "CDB2703", 2000));
		assertTrue(px > 89 && px <= 109, String.valueOf(px));
		positions.query();
		assertEquals(before + 2e7, positions.getList().stream().filter(p -> p.getInstrument().getSecurityId().equals("CDB2703")).mapToDouble(p -> p.getIntraDayQty()).sum());
	}
}
