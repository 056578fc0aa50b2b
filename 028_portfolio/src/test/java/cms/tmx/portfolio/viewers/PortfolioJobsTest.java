package cms.tmx.portfolio.viewers;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.trade.IQueryPositionsApi;
import cms.tmx.core.IUIService;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.datatype.proto.workflow.PWorkflow;
import cms.tmx.define.MxDict;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.entity.trade.Order;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.basket.BasketCcsOrder;
import cms.tmx.entity.trade.basket.BasketItem;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.entity.web.settings.CcsTradeSettings;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.instructions.WorkbenchFixture.Step;
import cms.tmx.javafx.MxPart;
import cms.tmx.portfolio.models.PortfolioBasketTradeModel;
import cms.tmx.portfolio.models.PortfolioConvertibleBondTradeModel;
import cms.tmx.portfolio.models.PortfolioTradeModel;
import cms.tmx.portfolio.viewers.convertible.InstructionConvertiblePortfAppPart;
import cms.tmx.portfolio.viewers.convertible.PortfolioConvertibleBondTradePart;
import cms.tmx.query.current.mng.InstructionMng;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.current.models.basket.PortfBasketCcsOrderModel;
import cms.tmx.query.current.models.portfolio.CcsPortfOrderModel;
import cms.tmx.web.service.IUserSettingsService;

import cmx.tmx.data.IRefDataMng;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.http.RestServer;

/**
 * The portfolio trade screens in the started program, signed in against the gateway stand-in
 * (needs a display, e.g. xvfb-run). The seeded portfolio P0001 of the user's post holds the sub fund
 * account SF0001 (of account A0001) with its Shanghai sub security account SS0001; the user's post
 * owns the first step of the portfolio's seeded workflow WF0028 (instruct, approve, execute).
 */
class PortfolioJobsTest {
	/** The messages the screens showed. */
	private static final List<String> shown = new CopyOnWriteArrayList<>();
	private static WorkbenchFixture wb;
	private static RestServer rest;

	@BeforeAll
	static void start() throws Throwable {
		wb = new WorkbenchFixture();
		// the web API (the user's settings) at the REST stand-in, where the user saved quick
		// quantities for the portfolio trade screen's menu
		rest = RestServer.start(0);
		wb.ctx.get(MConfService.class).setValue("web.domain", "http://127.0.0.1:" + rest.getPort() + "/");
		IUserSettingsService settings = wb.ctx.get(IUserSettingsService.class);
		CcsTradeSettings saved = (CcsTradeSettings) settings.getSettingsDetail("6", "200001"); // a menu's defaults
		saved.setMenuId("200052");
		saved.setCommonQuantity(List.of(3000, 2000, 1000, 500));
		settings.updateSettingsDetail(saved);
		wb.noteAlerts(shown);
	}

	@AfterAll
	static void stop() {
		rest.stop();
		wb.stop();
	}

	@BeforeEach
	void clear() {
		wb.asked.clear();
	}

	private static void waitFor(Step<Boolean> done) throws Throwable {
		for (int i = 0; i < 100 && !done.run(); i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * P0001 ticked in the screen's tree with its accounts, as the user ticks it (the tree preselects a
	 * portfolio only when the post has one; the seed's post has several).
	 */
	private static void tickP0001(TreeItem<PortfolioAccountDistribution> root) throws Throwable {
		fx(() -> {
			root.getChildren().filtered(p -> "P0001".equals(p.getValue().getPortfolio().getId())).forEach(p -> {
				p.getValue().setSelected(true);
				p.getChildren().forEach(acc -> {
					acc.getValue().setSelected(true);
					acc.getChildren().forEach(sec -> sec.getValue().setSelected(true));
				});
			});
			return null;
		});
	}

	/** The panel's model on the security at the price, with the quantity on the chosen accounts. */
	private static <T extends PortfolioTradeModel> T panel(T model, RefItem ref, double price, long count)
			throws Throwable {
		tickP0001(model.getAccDisModel().getRoot());
		fx(() -> {
			model.getMI().setRefItem(ref);
			model.onSecChange();
			model.setPrice(price);
			model.setCount(count);
			return null;
		});
		// the count is spread over the chosen (P0001's) security account
		TreeItem<PortfolioAccountDistribution> sec = model.getAccDisModel().getRoot().getChildren().get(0)
				.getChildren().get(0).getChildren().get(0);
		waitFor(() -> fx(() -> sec.getValue().getCount()) == count);
		return model;
	}

	/** The orders the portfolio order screen lists for the sub fund account of the portfolio tree. */
	private static Set<Order> portfolioOrders(PortfolioTradeModel model) throws Throwable {
		CcsSubFundAccount fund = (CcsSubFundAccount) model.getAccDisModel().getRoot().getChildren().get(0)
				.getChildren().get(0).getValue().getAcc();
		return ContextInjectionFactory.make(CcsPortfOrderModel.class, wb.ctx).getQuery(fund).queryPortf(false);
	}

	@Test
	void aPortfolioOrderIsShownByThePortfolioOrderQuery() throws Throwable {
		RefItem stock = wb.ctx.get(IRefDataMng.class).getItem("XSHG", "600000");
		PortfolioTradeModel model = fx(() -> ContextInjectionFactory.make(PortfolioTradeModel.class, wb.ctx));
		// the tree offers the portfolio, its sub fund account and its sub security account
		TreeItem<PortfolioAccountDistribution> pf = model.getAccDisModel().getRoot().getChildren().get(0);
		assertEquals("P0001", pf.getValue().getPortfolio().getId());
		panel(model, stock, 7.5, 1000);

		assertEquals("下单提交成功1笔 失败0笔", fx(model::submit));

		PMessage.NewOrderSingle sent = wb.asked(PMessage.NewOrderSingle.class).get(0);
		assertEquals("P0001", sent.getPortfolioId());
		assertEquals("SS0001", sent.getSubSecAccntId());
		// (another test's basket leg of 300 may be listed too, in either order)
		assertTrue(portfolioOrders(model).stream().anyMatch(o -> o.getSecId().equals("600000") && o.getOrderQty() == 1000));
	}

	/** 组合一's 600000 on its Shanghai sub security account, as the portfolio position screens query it. */
	private static long subPosition() throws Throwable {
		long vol = 0;
		for (PPositionService.SubPosition p : wb.ctx.get(IQueryPositionsApi.class).portfQuery("SF0001", "SS0001", "CCS")) {
			vol += p.getInstrument().equals("600000") ? p.getObject().unpack(PCcsExtra.CcsSubPositionExtra.class).getPosition().getTotalVol() : 0;
		}
		return vol;
	}

	@Test
	void theBuyablePercentStrategyBecomesTheSellableOneWhenTheSideTurnsToSell() throws Throwable {
		PortfolioTradeModel model = fx(() -> ContextInjectionFactory.make(PortfolioTradeModel.class, wb.ctx));
		String stg = fx(() -> {
			model.setCountStg(model.getCountStg().getNode("3")); // 按可买百分比, chosen in the list
			model.setBuy(false);
			return model.getAccDisModel().getCountStg();
		});
		assertEquals("4", stg); // 可卖股票仓位 allocates the sell
	}

	@Test
	void aPortfolioBuyThatFillsMovesThePortfolioPosition() throws Throwable {
		RefItem stock = wb.ctx.get(IRefDataMng.class).getItem("XSHG", "600000");
		PortfolioTradeModel model = fx(() -> ContextInjectionFactory.make(PortfolioTradeModel.class, wb.ctx));
		long held = subPosition();
		panel(model, stock, 8.25, 1000); // the up limit (prev close 7.50): above any ask, it fills

		assertEquals("下单提交成功1笔 失败0笔", fx(model::submit));

		assertEquals(held + 1000, subPosition());
	}

	@Test
	void aSubscriptionOrderIsShownByThePortfolioOrderQuery() throws Throwable {
		RefItem bond = wb.ctx.get(IRefDataMng.class).getItem("OIS", "XSHG", "754001");
		PortfolioConvertibleBondTradeModel model = panel(model("0"), bond, 100, 10);

		assertEquals("下单提交成功1笔 失败0笔", fx(model::submitOrder));

		assertEquals(PortfolioConvertibleBondTradeModel.SIDE_SUBSCRIBE,
				wb.asked(PMessage.NewOrderSingle.class).get(0).getSideValue());
		Order order = portfolioOrders(model).stream().filter(o -> o.getSecId().equals("754001")).findFirst().get();
		assertEquals(10, order.getOrderQty());
	}

	@Test
	void aSubscriptionIsInstructedShownByTheQueryApprovedAndExecutedAsOrdersOfIt() throws Throwable {
		RefItem bond = wb.ctx.get(IRefDataMng.class).getItem("OIS", "XSHG", "754001");
		PortfolioConvertibleBondTradeModel instruct = panel(model("1"), bond, 100, 10);

		assertEquals("指令提交成功1笔 失败0笔", fx(instruct::submitInstruction));

		Instruction ins = ContextInjectionFactory.make(InstructionMng.class, wb.ctx).query().stream()
				.filter(i -> i.getOrderAdvice() != null && "754001".equals(i.getOrderAdvice().getSec())).findFirst().get();
		assertEquals("P0001", ins.getPortfolioId());
		// the subscription price is specified (2): the execute panel locks it
		assertEquals(2, ins.getOrderAdvice().getPriceLimit());
		AccntSecInfo acc = ins.getOrderAdvice().getAccSecInfoList().get(0);
		assertEquals("SS0001", acc.getSecAccntId());
		assertEquals(10, acc.getOrderQty());

		wb.asked.clear();
		assertEquals("审批提交成功1笔 失败0笔", model("3").submitApprove(ins));
		PWorkflow.DoActionReq approve = wb.asked(PWorkflow.DoActionReq.class).get(0);
		assertEquals(MxDict.WORKFLOW_APPROVE, approve.getActionId());
		assertEquals(ins.getEntryId(), approve.getEntryId());

		// the execute panel filled from the instruction, as the instruction list hands it on
		wb.asked.clear();
		PortfolioConvertibleBondTradeModel execute = model("4");
		fx(() -> {
			execute.setInstruction(ins);
			execute.getMI().setRefItem(bond);
			execute.onSecChange();
			execute.getAccDisModel().fillPorfolio(ins);
			execute.setPrice(100);
			execute.setCount(10);
			execute.execute(ins);
			return null;
		});
		waitFor(() -> fx(() -> execute.getEntrustList().size()) == 1);
		assertEquals("下单提交成功1笔 失败0笔", fx(execute::submitOrder));
		assertEquals(MxDict.WORKFLOW_EXECUTE, wb.asked(PWorkflow.DoActionReq.class).get(0).getActionId());
		Order order = portfolioOrders(execute).stream().filter(o -> o.getSecId().equals("754001")).findFirst().get();
		assertEquals(10, order.getOrderQty());
		assertEquals(ins.getId(), wb.asked(PMessage.NewOrderSingle.class).get(0).getInstructionId());
	}

	@Test
	void aPortfolioBasketIsShownByThePortfolioBasketOrderQuery() throws Throwable {
		RefItem stock = wb.ctx.get(IRefDataMng.class).getItem("XSHG", "600000");
		Portfolio pf = ContextInjectionFactory.make(PortfolioAccountModel.class, wb.ctx).getPortfolios().get(0);
		PortfolioBasketTradeModel model = fx(() -> ContextInjectionFactory.make(PortfolioBasketTradeModel.class, wb.ctx));
		ObservableList<Portfolio> checked = FXCollections.observableArrayList();
		fx(() -> {
			BasketItem line = new BasketItem(); // a basket line of 300 at 7.5
			line.setRefItem(stock);
			line.getMarket().setRaw("XSHG");
			line.setCount(300);
			line.setPrice(7.5);
			MarketItem mkt = new MarketItem(5);
			mkt.setRefItem(stock);
			line.setMktItem(mkt);
			model.getBi().setBasket(new Basket());
			model.getBi().getItemShowList().setAll(line);
			model.getGear().setRaw("11");
			model.setCountBsk(1);
			// the portfolio checked in the screen's portfolio box
			checked.addListener((ListChangeListener<Portfolio>) model::onPortfolioChange);
			checked.add(pf);
			return null;
		});
		waitFor(() -> fx(() -> !model.getItems().isEmpty() && model.getItems().get(0).getBuyCount() == 300));

		assertEquals("篮子提交成功", assertThrows(MException.class, model::entrust).getMessage());

		PortfBasketCcsOrderModel query = ContextInjectionFactory.make(PortfBasketCcsOrderModel.class, wb.ctx);
		BasketCcsOrder list = query.queryBatchOrders().get(0);
		assertEquals("P0001", list.getPortfolioId());
		BasketCcsOrder leg = query.queryLegOrders(list.getListId(), null).get(0);
		assertEquals("600000", leg.getInstrument().getSecId());
		assertEquals(300, leg.getOrderQty());
	}

	@Test
	void theBasketAccountDialogsCellReusedForAPortfolioIsEnabledAndLetsGoOfItsSecurityAccount() throws Throwable {
		Portfolio pf = ContextInjectionFactory.make(PortfolioAccountModel.class, wb.ctx).getPortfolios().stream()
				.filter(p -> "P0003".equals(p.getId())).findFirst().get();
		PortfolioBasketAccSetDialog obj = fx(() -> ContextInjectionFactory.make(PortfolioBasketAccSetDialog.class, wb.ctx));
		// 投组篮子交易's tree with 分发组合 checked: its account and Shanghai security account SS0013 picked (the tree
		// is the screen's: P0001, which the basket case orders on, stays as it is)
		assertEquals(List.of(true, false, true), wb.reuseAChosenSecurityAccountRow(obj, () -> {
			obj.setPortfolioList(List.of(pf));
			obj.create();
			return null;
		}));
	}

	@Test
	void theLoadedInstructionSetsTheLimitTypeThatLocksOrBoundsThePrice() throws Throwable {
		PortfolioConvertibleBondTradeModel model = model("4");
		assertTrue(model.isSpecify());
		Instruction ins = new Instruction();
		OrderAdvice advice = new OrderAdvice();
		advice.setPriceLimit(1);
		ins.setOrderAdvice(advice);

		model.setInstruction(ins);

		assertTrue(model.isUpLimit());
		assertFalse(model.isSpecify());
		// an instruction without advice (a cleared panel) keeps it
		model.setInstruction(new Instruction());
		assertTrue(model.isUpLimit());
	}

	private static PortfolioConvertibleBondTradeModel model(String panel) throws Throwable {
		return fx(() -> {
			PortfolioConvertibleBondTradeModel m = ContextInjectionFactory.make(PortfolioConvertibleBondTradeModel.class,
					wb.ctx);
			m.create(panel);
			return m;
		});
	}

	/** The menu's function opened, once its view is loaded. */
	@SuppressWarnings("unchecked")
	private static <T extends MxPart> T open(String id, String name) throws Throwable {
		T part = fx(() -> {
			MEvent open = new MEvent();
			open.put("id", id);
			open.put(MxDict.PART_NAME, name);
			wb.ctx.get(IUIService.class).navigate(open);
			return (T) wb.ctx.get(EPartService.class).findPart(id).getObject();
		});
		waitFor(() -> fx(part::getContent) != null);
		return part;
	}

	/** The order button pressed; the messages it showed. */
	private static List<String> order(PortfolioTradePart part) throws Throwable {
		shown.clear();
		fx(() -> {
			part.order();
			return null;
		});
		return List.copyOf(shown);
	}

	@Test
	void theSubscriptionScreenShowsTheLatestAndLimitPricesOfItsCode() throws Throwable {
		PortfolioConvertibleBondTradePart part = open("cms.tmx.portfolio.viewers.convertible.part.PortfolioConvertibleBondTradePart",
				"投组可转债申购");
		RefItem bond = wb.ctx.get(IRefDataMng.class).getItem("OIS", "XSHG", "754001");
		fx(() -> { // the code chosen, as its suggestion sets it
			part.getMarketItem().setRefItem(bond);
			return null;
		});
		Node view = ((ScrollPane) fx(part::getContent)).getContent(); // the view's pane, held by its scroll pane
		Label latest = (Label) view.lookup("#lbLatest");
		Label up = (Label) view.lookup("#lbUpLimit");
		Label down = (Label) view.lookup("#lbDownLimit");
		// the labels follow the code's quote (none here: no market data service beside the gateway)
		waitFor(() -> fx(() -> !latest.getText().isEmpty()));
		assertFalse(fx(latest::getText).isEmpty());
		assertFalse(fx(up::getText).isEmpty());
		assertFalse(fx(down::getText).isEmpty());
		assertTrue(fx(() -> up.isVisible() && down.isVisible()));
	}

	@Test
	void theTradeScreenOffersTheQuickQuantitiesTheUserSaved() throws Throwable {
		PortfolioTradePart trade = open("cms.tmx.portfolio.viewers.part.PortfolioTradePart", "投组交易");
		// the first quick quantity clicked: the quantity box shows it (3,000) and the order takes it
		fx(() -> {
			trade.getLbCountOne().getOnMouseClicked().handle(null);
			return null;
		});
		assertEquals(3000, fx(trade.model::getCount));
	}

	/**
	 * 投组交易 shows 建议组合 and 分发组合 each its own sub fund account's cash (SF0002, SF0003: 1,000,000 each), though
	 * each portfolio is assigned A0006 both as an account and by its sub account.
	 */
	@Test
	void theTradeScreenShowsEachPortfolioItsOwnAvailableCash() throws Throwable {
		PortfolioTradePart trade = open("cms.tmx.portfolio.viewers.part.PortfolioTradePart", "投组交易");
		Step<List<Double>> available = () -> fx(() -> Stream.of("P0002", "P0003").map(id -> trade.model.getAccDisModel()
				.getRoot().getChildren().stream().filter(p -> id.equals(p.getValue().getPortfolio().getId())).findFirst().get()
				.getValue().getPortfolio().getAvailable()).collect(Collectors.toList()));
		waitFor(() -> !available.run().contains(0.0));
		assertEquals(List.of(1_000_000.0, 1_000_000.0), available.run());
	}

	/**
	 * 投组交易 shows each portfolio its asset from the gateway's tick, as run.sh starts it: 组合一's the cash of its (CCS) accounts
	 * that the screen lists under it and its 600000's value.
	 */
	@Test
	void theTradeScreenShowsEachPortfolioItsAssetFromTheTick() throws Throwable {
		PortfolioTradePart trade = open("cms.tmx.portfolio.viewers.part.PortfolioTradePart", "投组交易");
		Step<List<TreeItem<PortfolioAccountDistribution>>> rows = () -> fx(() -> List.copyOf(trade.model.getAccDisModel().getRoot()
				.getChildren()));
		ScheduledExecutorService tick = wb.book.pushEvery(wb.gateway, 500);
		try {
			waitFor(() -> rows.run().stream().allMatch(p -> p.getValue().getPortfolio().getAssetAmt() > 0));
		} finally {
			tick.shutdownNow();
		}
		assertTrue(rows.run().stream().allMatch(p -> p.getValue().getPortfolio().getAssetAmt() > 0));
		TreeItem<PortfolioAccountDistribution> one = rows.run().stream().filter(p -> "组合一".equals(p.getValue().getPortfolio().getName()))
				.findFirst().get();
		assertEquals(one.getChildren().stream().mapToDouble(acc -> acc.getValue().getAcc().getAvailable()).sum(),
				one.getValue().getPortfolio().getAvailable());
		assertTrue(one.getValue().getPortfolio().getAssetAmt() > one.getValue().getPortfolio().getAvailable());
	}

	@Test
	void twoOrdersTypedOnTheTradeScreenGoOutWithTheQuantitiesTyped() throws Throwable {
		PortfolioTradePart trade = open("cms.tmx.portfolio.viewers.part.PortfolioTradePart", "投组交易");
		tickP0001(trade.model.getAccDisModel().getRoot());
		RefItem stock = wb.ctx.get(IRefDataMng.class).getItem("XSHG", "600000");
		for (long qty : new long[] { 1000, 500 }) {
			wb.asked.clear();
			fx(() -> { // the code chosen from the suggestions, the price typed
				TextField code = (TextField) trade.getContent().lookup("#txtCode");
				code.setUserData(stock);
				trade.onSecurityChange();
				trade.model.setPrice(7.5);
				return null;
			});
			// the quantity typed key by key and entered, the keys coming in before the work they queue
			fx(() -> {
				TextField editor = trade.getQuantitySpn().getEditor();
				editor.clear();
				for (char c : Long.toString(qty).toCharArray()) {
					String k = String.valueOf(c);
					editor.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, k, k, KeyCode.UNDEFINED, false, false, false, false));
				}
				editor.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
				return null;
			});
			PMessage.NewOrderSingle sent = wb.asked(PMessage.NewOrderSingle.class).get(0);
			assertEquals("P0001", sent.getPortfolioId());
			assertEquals(qty, sent.getOrderQty());
		}
		fx(() -> { // the code cleared again, as the screen opened
			trade.getContent().lookup("#txtCode").setUserData(null);
			trade.onSecurityChange();
			return null;
		});
	}

	@Test
	@SuppressWarnings("unchecked")
	void theConvertibleBondScreenOpensWithNoException() throws Throwable {
		// what its listeners throw goes to the uncaught-exception handler (the program logs it)
		List<Throwable> thrown = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		MxPart part;
		try {
			part = open("cms.tmx.portfolio.viewers.convertible.part.PortfolioConvertibleBondTradePart", "投组可转债申购");
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(List.of(), thrown);
		TreeItem<PortfolioAccountDistribution> root = fx(() -> {
			part.getContent().applyCss(); // the view's ScrollPane holds its column once its skin is made
			return ((TreeTableView<PortfolioAccountDistribution>) part.getContent().lookup("#portfolioTreeTable")).getRoot();
		});
		assertEquals("P0001", root.getChildren().get(0).getValue().getPortfolio().getId());
	}

	@Test
	void theOrderButtonsNameWhatIsMissing() throws Throwable {
		PortfolioTradePart trade = open("cms.tmx.portfolio.viewers.part.PortfolioTradePart", "投组交易");
		tickP0001(trade.model.getAccDisModel().getRoot());
		assertEquals(List.of("请输入有效代码"), order(trade));
		RefItem stock = wb.ctx.get(IRefDataMng.class).getItem("XSHG", "600000");
		fx(() -> { // the code chosen from the suggestions
			TextField code = (TextField) trade.getContent().lookup("#txtCode");
			code.setUserData(stock);
			trade.onSecurityChange();
			trade.model.setPrice(7.5);
			trade.model.setCount(0);
			return null;
		});
		// P0001's account is chosen already; no quantity is given
		assertEquals(List.of("交易数量不合法"), order(trade));

		// the approve panel approves only an instruction filled from the instruction list
		InstructionConvertiblePortfAppPart approve = open("cms.tmx.instructions.cp.portfolio.convertible.pass",
				"投组可转债指令审批");
		assertEquals(List.of("请从指令列表中填入指令"), order(approve));
	}
}
