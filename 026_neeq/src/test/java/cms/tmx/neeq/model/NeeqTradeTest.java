package cms.tmx.neeq.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.instruction.IInstructionApi;
import cms.tmx.api.mng.IFundAccountApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.ITradePushApi;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.api.instruction.impl.InstructionApiImpl;
import cms.tmx.control.FxTest;
import cms.tmx.core.IUIService;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.data.impl.DataAddon;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.Result;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.web.workflow.Node;
import cms.tmx.entity.web.workflow.WorkflowTemplate;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.data.IssueInfo;
import cms.tmx.http.data.IssueParams;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.http.instruction.api.InstructionServiceApi;
import cms.tmx.http.instruction.dto.NewInstructionReq;
import cms.tmx.http.instruction.dto.SimpleDetail;
import cms.tmx.http.security.dto.Security;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IPartyService;
import cms.tmx.manage.IPortfolioService;
import cms.tmx.manage.IPostService;
import cms.tmx.manage.IProductService;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.manage.IUserService;
import cms.tmx.manage.IWorkFlowService;
import cms.tmx.manage.ManageFixture;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.PortfolioMngServiceImpl;
import cms.tmx.manage.models.PostMngServiceImpl;
import cms.tmx.manage.models.ProductMngServiceImpl;
import cms.tmx.manage.models.SecAccountMngServiceImpl;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.manage.models.WorkFlowMngServiceImpl;
import cms.tmx.neeq.addon.NeeqAddon;
import cms.tmx.neeq.model.distribution.business.NeeqApplicationOrderModel;
import cms.tmx.neeq.model.distribution.business.NeeqApplicationPurchaseTradeBaseModel;
import cms.tmx.neeq.model.distribution.business.NeeqInquiryOrderModel;
import cms.tmx.neeq.model.distribution.business.NeeqInquiryPurchaseTradeBaseModel;
import cms.tmx.neeq.model.distribution.business.NeeqIssueInfoInquiryModel;
import cms.tmx.neeq.model.distribution.business.NeeqIssueInfoPurchaseModel;
import cms.tmx.neeq.view.NeeqTradeAdvisePart;
import cms.tmx.neeq.view.NeeqTradeApprovePart;
import cms.tmx.neeq.view.NeeqTradeBasePart;
import cms.tmx.neeq.view.NeeqTradeExecutePart;
import cms.tmx.neeq.view.NeeqTradeInstructionPart;
import cms.tmx.neeq.view.NeeqTradePlacePart;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.trade.models.SubMng;
import cms.tmx.web.api.addon.WebApiAddon;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.http.RestBook;
import stubs.http.RestServer;
import stubs.uap.Fills;

/**
 * NEEQ trading against the REST stand-in (the order service at bond.forward.url): the trade
 * panels' model placing an order for the chosen security account and the rules its orders are
 * made by, the issue purchase panel's model applying for an issue, and the trade panels opening on
 * their view.
 */
class NeeqTradeTest {
	@TempDir
	static Path dir;

	private static ManageFixture fx;
	private static RestServer rest;
	private static HttpServer route;
	private NeeqTradeBaseModel model;

	@BeforeAll
	static void start() throws Throwable {
		fx = new ManageFixture(dir);
		rest = RestServer.start(0);
		route = Fills.cashRoute(fx.book, 0); // the REST stand-in's fills move the gateway's cash, as FrontServer joins them
		rest.getBook().gateway = route.getAddress().getPort();
		fx.ctxt.get(MConfService.class).setValue("bond.forward.url", "http://127.0.0.1:" + rest.getPort());
		fx.ctxt.set(ScheduledExecutorService.class, Executors.newScheduledThreadPool(1));
		fx.make(DataAddon.class);
		fx.make(WebApiAddon.class);
		fx.ctxt.set(IPostService.class, fx.make(PostMngServiceImpl.class));
		fx.ctxt.set(IAccountService.class, fx.make(AccountMngServiceImpl.class));
		fx.ctxt.set(IFundAccountService.class, fx.make(FundAccountMngServiceImpl.class));
		fx.ctxt.set(ISecAccountService.class, fx.make(SecAccountMngServiceImpl.class));
		fx.ctxt.set(IPortfolioService.class, fx.make(PortfolioMngServiceImpl.class));
		fx.ctxt.set(IWorkFlowService.class, fx.make(WorkFlowMngServiceImpl.class));
		fx.ctxt.set(IPartyService.class, fx.make(PartyMngServiceImpl.class));
		fx.ctxt.set(IUserService.class, fx.make(UserMngServiceImpl.class));
		// no workbench here: no part is found
		fx.ctxt.set(EPartService.class, (EPartService) Proxy.newProxyInstance(EPartService.class.getClassLoader(),
				new Class<?>[] { EPartService.class }, (p, m, a) -> null));
		// what the panels take beside their model: the window, the instruction services
		FxTest.start();
		fx.ctxt.set(Scene.class, FxTest.onFx(() -> new Scene(new BorderPane())));
		fx.ctxt.set(Stage.class, FxTest.onFx(Stage::new));
		fx.ctxt.set(IUIService.class, null);
		fx.ctxt.set(InstructionModel.class, null);
		fx.ctxt.set(IProductService.class, fx.make(ProductMngServiceImpl.class));
		fx.ctxt.set(IInstructionApi.class, fx.make(InstructionApiImpl.class));
		// signed in on the seed's post (its NEEQ account A0026); the screens' messages are noted
		fx.ctxt.get(IBaseApi.class).setPostId("POST0001");
		((MEvent) fx.ctxt.get(MxDict.CORE_EVENT)).putStr(MxDict.USER_ID, "10000000001");
		fx.ctxt.set(MxAlert.class, new MxAlert() {
			@Override
			public boolean alert(AlertType type, String info, String title) {
				shown.add(info);
				return type == AlertType.CONFIRMATION;
			}
		});
		fx.make(NeeqAddon.class);
		// the trade pushes subscribed, as after sign-in (SubMng posts them as server.sub)
		fx.make(SubMng.class);
		fx.ctxt.get(ITradePushApi.class).subscribe();
	}

	/** The messages the screens showed. */
	private static final List<String> shown = new CopyOnWriteArrayList<>();

	/** The model on a NEEQ stock, with 1000 shares on one security account of one fund account. */
	@BeforeEach
	void panel() {
		rest.getBook().all(RestBook.ORDER).clear();
		model = fx.make(NeeqTradeBaseModel.class);

		RefItem ref = new RefItem();
		ref.setCode("430001");
		ref.setName("股转一号");
		ref.setMarket("NEEQ");
		ref.setType("STOCK");
		ref.setLevelInfo("基础层");
		ref.setTransferMethodCode("B");
		model.getMI().setRefItem(ref);

		accounts(model.getAccDisModel().getRoot());
	}

	/** One fund account with one NEEQ security account holding 1000 shares to order, all chosen. */
	private static void accounts(TreeItem<CcsAccountDistribution> root) {
		CcsFundAccount acc = new CcsFundAccount();
		acc.setNewCashAccntId("C1");
		acc.setInvestId("I1");
		acc.setCounterId("T1");
		SecAccount sec = new SecAccount();
		sec.setExtSecAccntId("N1");
		sec.setInverstorSecId("IS1");
		sec.setExchange(MxNodeFactory.create("market_code", "NEEQ"));
		TreeItem<CcsAccountDistribution> accItem = item(root, d -> d.setAcc(acc));
		item(accItem, d -> d.setSecAcc(sec)).getValue().setCount(1000L);
	}

	/** The model's tree built as the order panel builds it, from the signed-in post's NEEQ accounts. */
	private static TreeItem<CcsAccountDistribution> seeded(NeeqTradeBaseModel m, RefItem ref) throws Exception {
		return FxTest.onFx(() -> { // on the FX thread, as the panel builds it, where a position update's recount also runs
			m.create("4");
			m.setSecurity(ref.getCode()); // the code field, bound to it
			m.getMI().setRefItem(ref);
			m.onSecChange();
			return m.getAccDisModel().getRoot();
		});
	}

	private static RefItem neeq(String code, String level) {
		RefItem ref = new RefItem();
		ref.setCode(code);
		ref.setName(code);
		ref.setMarket("NEEQ");
		ref.setType("STOCK");
		ref.setLevelInfo(level);
		ref.setTransferMethodCode("B");
		return ref;
	}

	private static TreeItem<CcsAccountDistribution> item(TreeItem<CcsAccountDistribution> parent,
			java.util.function.Consumer<CcsAccountDistribution> set) {
		CcsAccountDistribution d = new CcsAccountDistribution();
		set.accept(d);
		d.setSelected(true);
		TreeItem<CcsAccountDistribution> item = new TreeItem<>(d);
		parent.getChildren().add(item);
		return item;
	}

	@AfterAll
	static void stop() {
		rest.stop();
		route.stop(0);
		fx.stop();
	}

	@Test
	void aLimitBuyReachesTheOrderServiceForTheChosenSecurityAccount() {
		model.setPrice(5.2);
		Result result = model.submit(model.getAccDisModel().getRoot());

		assertEquals(1, result.successd, result.getReason().toString());
		List<JsonObject> orders = rest.getBook().all(RestBook.ORDER);
		assertEquals(1, orders.size());
		JsonObject o = orders.get(0);
		assertEquals("430001", o.getAsJsonObject("instrument").get("securityId").getAsString());
		assertEquals("NEEQ", o.getAsJsonObject("instrument").get("market").getAsString());
		// the NEEQ order query asks for these
		assertEquals("COMMON_STOCK", o.getAsJsonObject("instrument").get("marketIndicator").getAsString());
		assertEquals("800", o.getAsJsonObject("instrument").get("applId").getAsString());
		assertEquals("N1", o.get("extSecAccntId").getAsString());
		assertEquals(1000, o.get("orderQty").getAsLong());
		assertEquals(5.2, o.get("price").getAsDouble());
	}

	@Test
	void aMarketOrderCarriesTheProtectedPriceAndTheNeeqMarketType() {
		model.setPriceStg(model.getPriceStg().getNode("49"));
		model.setPriceTypeMktStg(model.getPriceTypeMktStg().getNode("SH3"));
		model.setPriceProtected(4.8);
		Result result = model.submit(model.getAccDisModel().getRoot());

		assertEquals(1, result.successd, result.getReason().toString());
		JsonObject o = rest.getBook().all(RestBook.ORDER).get(0);
		assertEquals(4.8, o.get("stopPx").getAsDouble());
		assertEquals(1, o.get("maxPriceLevels").getAsInt());
	}

	@Test
	void byMoneyTheCountIsRoundedDownToTheTradingUnit() {
		model.setCountStg(model.getCountStg().getNode("5"));
		model.setPrice(3.3);
		model.setMoney(10000);
		assertEquals(3000, model.getCount());
	}

	@Test
	void anInstructionIsMadeOnlyForAccountsWithAChosenWorkflow() throws Throwable {
		model.setPriceStg(model.getPriceStg().getNode("0"));
		model.setPriceTypeBidAskStg(model.getPriceTypeBidAskStg().getNode("2"));
		assertEquals(0, model.getOrderAdvices().size());

		WorkflowTemplate flow = new WorkflowTemplate();
		flow.setInstanceId("W1");
		flow.setNode(new Node());
		model.getWorkFlowAccountMap().put("I1", flow);
		List<NewInstructionReq> reqs = model.getOrderAdvices();
		assertEquals(1, reqs.size());
		SimpleDetail detail = (SimpleDetail) reqs.get(0).getInstruction().getDetail();
		assertEquals(OrdType.ORD_TYPE_UNDEFINED, detail.getOrdType());
		assertEquals(2, detail.getPlateLevels());
		assertEquals(1000, detail.getAccntSecInfo().get(0).getOrderQty());

		assertEquals(1, model.submitAdvice().successd);
		assertEquals(0, model.getWorkFlowAccountMap().size());
	}

	@Test
	void aSecurityOutsideNeeqIsNotValidAndGetsNoOrders() {
		model.getMI().getRefItem().setMarket("XSHG");
		model.setCount(500);

		assertNull(model.getValidRef());
		assertTrue(model.getEntrustList(true).isEmpty());
	}

	@Test
	void aPurchaseIsSentWithTheIssueAndItsUnderlyingStock() {
		NeeqApplicationPurchaseTradeBaseModel purchase = fx.make(NeeqApplicationPurchaseTradeBaseModel.class);
		IssueInfo info = new IssueInfo();
		info.setSecurity(new Security());
		info.getSecurity().setInstrument(new Instrument());
		info.getSecurity().getInstrument().setSecurityType("STOCK");
		info.getSecurity().getInstrument().setSymbol("股转一号");
		info.setParams(new IssueParams());
		info.getParams().setUnderlying(new Instrument());
		info.getParams().getUnderlying().setSecurityId("430001");
		purchase.setInfo(info);
		purchase.setInsrumentId("889001");
		purchase.setPrice(3.5);
		accounts(purchase.getAccDisModel().getRoot());
		Result result = purchase.submit(purchase.getAccDisModel().getRoot());

		assertEquals(1, result.successd, result.getReason().toString());
		JsonObject o = rest.getBook().all(RestBook.ORDER).get(0);
		assertEquals("889001", o.getAsJsonObject("instrument").get("securityId").getAsString());
		assertEquals("430001", o.getAsJsonObject("underlying").get("securityId").getAsString());
		assertEquals(1000, o.get("orderQty").getAsLong());
	}

	/** A purchase panel's account tree answers the one-key account check and the NEEQ rights reload only until its panel is closed. */
	@Test
	void aClosedPanelsAccountTreeNoLongerAnswersTheOneKeyCheck() throws Exception {
		IEclipseContext panel = fx.ctxt.createChild();
		NeeqApplicationPurchaseTradeBaseModel purchase = ContextInjectionFactory.make(NeeqApplicationPurchaseTradeBaseModel.class, panel);
		FxTest.onFx(() -> {
			purchase.create("4");
			return null;
		});
		purchase.getAccDisModel().setIssueType("closed");
		CcsAccountDistribution secAcc = purchase.getAccDisModel().getRoot().getChildren().get(0).getChildren().get(0).getValue();
		panel.dispose();
		MEvent check = new MEvent();
		check.put("type", "closed");
		fx.ctxt.get(MEventService.class).sendEvent(MxTopic.NEEQ_ONE_KEY_CHECK_ACCNT, check);
		assertNull(check.get("data"));
		secAcc.setAgreements(null); // nor does it reload the NEEQ rights of its accounts
		fx.ctxt.get(MEventService.class).sendEvent(MxTopic.RELOAD_NEEQ_RIGHTS, new MEvent());
		assertNull(secAcc.getAgreements());
	}

	@Test
	void theTradePanelsOpenOnTheirViewAndModel() throws Exception {
		for (Class<?> c : Arrays.asList(NeeqTradePlacePart.class, NeeqTradeInstructionPart.class,
				NeeqTradeAdvisePart.class, NeeqTradeApprovePart.class, NeeqTradeExecutePart.class)) {
			BorderPane pane = FxTest.onFx(BorderPane::new);
			fx.ctxt.set(BorderPane.class, pane);
			FxTest.onFx(() -> fx.make(c));
			for (int i = 0; i < 100 && FxTest.onFx(pane::getCenter) == null; i++) {
				Thread.sleep(100);
			}
			assertNotNull(FxTest.onFx(pane::getCenter), c.getSimpleName());
		}
	}

	@Test
	void theNeeqAccountOfThePostIsInTheTreeForTheStocksItMayTrade() throws Throwable {
		TreeItem<CcsAccountDistribution> root = seeded(fx.make(NeeqTradeBaseModel.class), neeq("430001", "基础层"));
		assertEquals(1, root.getChildren().size());
		TreeItem<CcsAccountDistribution> acc = root.getChildren().get(0);
		assertEquals("C0026", acc.getValue().getAcc().getNewCashAccntId());
		CcsAccountDistribution sec = acc.getChildren().get(0).getValue();
		assertEquals("N0026", sec.getSecAcc().getExtSecAccntId());
		assertTrue(sec.isShow());
		// a sale hides the security accounts with nothing to sell (N0026 holds 430001 and 830002, not this one)
		NeeqTradeBaseModel sell = fx.make(NeeqTradeBaseModel.class);
		TreeItem<CcsAccountDistribution> other = seeded(sell, neeq("430009", "基础层"));
		sell.setBuy(false);
		assertTrue(other.getChildren().stream().allMatch(a -> a.getChildren().isEmpty()));
	}

	@Test
	void aSaleOfAHeldStockIsSentFromTheAccountHoldingIt() throws Throwable {
		NeeqTradeBaseModel m = fx.make(NeeqTradeBaseModel.class);
		TreeItem<CcsAccountDistribution> root = seeded(m, neeq("430001", "基础层"));
		m.setBuy(false);
		// once its positions are in: N0026 with the 1000 shares of 430001 it holds
		assertTrue(FxTest.await(() -> root.getChildren().size() == 1 && root.getChildren().get(0).getChildren().size() == 1
				&& root.getChildren().get(0).getChildren().get(0).getValue().getCanSell() == 1000, 10000));
		// above the ask (the seed's 3.50 ± 3%): it stays open, and no push of its fill's cash comes with the next test's buy
		assertTrue(sent(m, root, 3.8, 500).stream().anyMatch(o -> o.getSide() == Side.SIDE_SELL && o.getOrderQty() == 500
				&& "430001".equals(o.getInstrument().getSecurityId()) && "N0026".equals(o.getExtSecAccntId())));
	}

	/** The orders that the NEEQ order query lists once the panel's order is sent at the price and count. */
	private static List<SingleOrder> sent(NeeqTradeBaseModel m, TreeItem<CcsAccountDistribution> root, double price, long count)
			throws Throwable {
		// on the FX thread, as the panel takes them: there a position update's recount can't clear the counts mid-submit
		Result result = FxTest.onFx(() -> {
			m.setPrice(price);
			m.setCount(count);
			return m.submit(root);
		});
		assertEquals(1, result.successd, result.getReason().toString());
		NeeqOrderModel orders = fx.make(NeeqOrderModel.class);
		orders.query();
		return orders.getList();
	}

	@Test
	void theNeeqAccountsFundShowsItsAvailableCashAndWhatItBuys() throws Throwable {
		NeeqTradeBaseModel m = fx.make(NeeqTradeBaseModel.class);
		TreeItem<CcsAccountDistribution> acc = seeded(m, neeq("430001", "基础层")).getChildren().get(0);
		m.setPrice(5.0);
		FxTest.onFx(() -> null); // the recount the price queued is done first
		// the seeded 1,000,000 of I0026_CNY: what the confirm dialog checks the buys against
		assertEquals(1000000, acc.getValue().getAcc().getAvailable());
		assertEquals(200000, acc.getValue().getCanBuy());
	}

	/**
	 * A buy of 430001 above the ask fills at the REST stand-in: 股转资金账户, the gateway's I0026_CNY, pays its amount, and 资金查询's
	 * 可取 of it (the fund account service's) is no more than the available left, without a refresh.
	 */
	@Test
	void aFilledBuyLowersTheNeeqCashAccountsAvailableByItsAmount() throws Throwable {
		NeeqTradeBaseModel m = fx.make(NeeqTradeBaseModel.class);
		TreeItem<CcsAccountDistribution> root = seeded(m, neeq("430001", "基础层"));
		double before = available(), withdrawable = withdrawable();
		SingleOrder o = sent(m, root, 3.8, 1000).get(0);
		assertEquals(1000, o.getCumQty());
		assertEquals(before - o.getTotalValue(), available(), 1e-6);
		double left = Math.min(withdrawable, available());
		for (int i = 0; i < 300 && withdrawable() != left; i++) { // the gateway's push of the account, applied on the FX thread
			Thread.sleep(100);
		}
		assertEquals(left, withdrawable(), 1e-6);
	}

	/** I0026_CNY's 可取 as 资金查询 lists it. */
	private static double withdrawable() {
		return fx.ctxt.get(IFundAccountService.class).getFundAccount("I0026_CNY", "CCS").getWithdrawQuota();
	}

	/** I0026_CNY's available cash, as the program queries the fund account. */
	private static double available() throws Throwable {
		return fx.ctxt.get(IFundAccountApi.class).getFundAccount(PAccount.ExtFundAccnt.newBuilder().setExtAccntId("I0026_CNY").build())
				.getObject().unpack(PCcsExtra.CcsFundAccnt.class).getAvailable();
	}

	@Test
	void anOrderOfTheNeeqAccountShowsInTheOrderQueriesAndIsCancelled() throws Throwable {
		NeeqTradeBaseModel m = fx.make(NeeqTradeBaseModel.class);
		TreeItem<CcsAccountDistribution> root = seeded(m, neeq("430001", "基础层"));
		SingleOrder o = sent(m, root, 3.2, 1000).get(0); // below the bid (the seed's 3.50 ± 3%): it stays open
		assertEquals(List.of("430001", "N0026"), List.of(o.getInstrument().getSecurityId(), o.getExtSecAccntId()));
		NeeqUnfinishedOrderModel open = fx.make(NeeqUnfinishedOrderModel.class);
		assertEquals(1, open.getList().size());

		// the unfinished-order panel's cancel, twice: the second finds the order done
		for (int i = 1; i <= 2; i++) {
			MEvent e = new MEvent();
			e.setObj(List.of(o));
			fx.ctxt.get(MEventService.class).sendEvent(MxTopic.NEEQ_CANCEL_ORDER, e);
			assertEquals(i == 1 ? 1 : 0, e.getInt(MxDict.SUC_COUNT));
		}
		open.query();
		assertTrue(open.getList().isEmpty());
		// 股转当日委托 shows what the cancel withdrew
		NeeqOrderModel day = fx.make(NeeqOrderModel.class);
		day.query();
		assertEquals(1000, day.getList().stream().filter(x -> x.getOrderId().equals(o.getOrderId())).findFirst().get().getWthQty());
	}

	/**
	 * 股转指令执行 on an instruction of N0026's account: its order, above the ask, fills, and 股转当日成交 lists the
	 * deal under the account's investor and name.
	 */
	@Test
	void theFillOfAnExecutedInstructionIsADealOfItsAccount() throws Throwable {
		NeeqTradeBaseModel m = fx.make(NeeqTradeBaseModel.class);
		TreeItem<CcsAccountDistribution> root = seeded(m, neeq("430001", "基础层"));
		FxTest.onFx(() -> { // on the FX thread, as the panel does, where a position update's recount also runs
			m.setPrice(3.8);
			m.setCount(1000);
			return null;
		});
		WorkflowTemplate flow = new WorkflowTemplate();
		flow.setInstanceId("W1");
		flow.setNode(new Node());
		m.getWorkFlowAccountMap().put("I0026", flow);
		NewInstructionReq req = FxTest.onFx(() -> m.getOrderAdvices().get(0)); // the instruction 股转指令下达 sends
		ObSimpleInstruction ins = new ObSimpleInstruction();
		ins.setId(fx.make(InstructionServiceApi.class).newInstruction(req).getData());
		ins.setOrderDetail((SimpleDetail) req.getInstruction().getDetail());

		assertEquals(1, FxTest.onFx(() -> m.submit(root, ins)).successd);
		NeeqDealModel deals = fx.make(NeeqDealModel.class);
		deals.query();
		assertTrue(deals.getList().stream().map(d -> d.getInvestorId() + " " + d.getAccountName() + " " + (long) d.getLastQty())
				.collect(Collectors.toList()).contains("I0026 股转账户 1000"));
	}

	@Test
	void anOpenOrderIsCancelledAndPlacedAgainAtItsNewPrice() throws Throwable {
		NeeqTradeBaseModel m = fx.make(NeeqTradeBaseModel.class);
		TreeItem<CcsAccountDistribution> root = seeded(m, neeq("430001", "基础层"));
		assertEquals(1, FxTest.onFx(() -> {
			m.setPrice(3.3); // below the bid: it stays open
			m.setCount(2000);
			return m.submit(root);
		}).successd);
		NeeqUnfinishedOrderModel open = fx.make(NeeqUnfinishedOrderModel.class);
		open.query();
		SingleOrder o = open.getList().stream().filter(x -> x.getPrice() == 3.3).findFirst().get();

		// the unfinished-order panel's cancel-and-reorder: only the orders it marks replaceable go
		o.setNewPrice(3.35);
		o.setCanCancelReplace(true);
		MEvent e = new MEvent();
		e.setObj(List.of(o));
		fx.ctxt.get(MEventService.class).sendEvent(MxTopic.NEEQ_CANCEL_AND_ORDER, e);
		assertEquals(List.of(1, 0), List.of(e.getInt(MxDict.SUC_COUNT), e.getInt(MxDict.FAIL_COUNT)));
		open.query();
		assertTrue(open.getList().stream().anyMatch(x -> x.getOrderId().equals(o.getOrderId()) && x.getPrice() == 3.35));
	}

	@Test
	void aPurchaseAndAnInquiryShowEachInItsOwnOrderQuery() throws Throwable {
		NeeqIssueInfoPurchaseModel issues = fx.make(NeeqIssueInfoPurchaseModel.class);
		NeeqIssueInfoInquiryModel inquiries = fx.make(NeeqIssueInfoInquiryModel.class);
		assertEquals(List.of("889001"), issues.getList().stream().map(i -> i.getIssueId()).collect(Collectors.toList()));
		assertEquals(List.of("889002"), inquiries.getList().stream().map(i -> i.getIssueId()).collect(Collectors.toList()));

		// each panel's steps on the FX thread, as the panel takes them: the recount that a position update queues there
		// rebuilds the account tree and its counts
		NeeqApplicationPurchaseTradeBaseModel purchase = fx.make(NeeqApplicationPurchaseTradeBaseModel.class);
		FxTest.onFx(() -> {
			purchase.create("4");
			purchase.setInfo(issues.getList().get(0));
			purchase.onSecChange();
			purchase.setInsrumentId("889001");
			purchase.setPrice(3.5);
			return null;
		}); // the can-buy that the price queues on the FX thread runs before the next step splits the count
		Result purchased = FxTest.onFx(() -> {
			purchase.setCount(1000);
			return purchase.submit(purchase.getAccDisModel().getRoot());
		});
		assertEquals(1, purchased.successd, purchased.getReason().toString());

		NeeqInquiryPurchaseTradeBaseModel inquiry = fx.make(NeeqInquiryPurchaseTradeBaseModel.class);
		FxTest.onFx(() -> {
			inquiry.create("4");
			inquiry.setInfo(inquiries.getList().get(0));
			inquiry.onSecChange();
			inquiry.setInsrumentId("889002");
			inquiry.setPrice(5.5);
			return null;
		}); // the can-buy that the price queues on the FX thread runs before the next step splits the count
		Result inquired = FxTest.onFx(() -> {
			inquiry.setCount(2000);
			return inquiry.submit(inquiry.getEntrustList());
		});
		assertEquals(1, inquired.successd, inquired.getReason().toString());

		NeeqApplicationOrderModel applied = fx.make(NeeqApplicationOrderModel.class);
		applied.query();
		assertEquals(List.of(1000.0), applied.getList().stream().map(SingleOrder::getOrderQty).collect(Collectors.toList()));
		NeeqInquiryOrderModel asked = fx.make(NeeqInquiryOrderModel.class);
		asked.query();
		assertEquals(List.of(2000.0), asked.getList().stream().map(SingleOrder::getOrderQty).collect(Collectors.toList()));
	}

	@Test
	void theAccountsAgreementsAndInquiryResultsAreListed() throws Throwable {
		NeeqAccntAggreementQueryModel rights = fx.make(NeeqAccntAggreementQueryModel.class);
		assertEquals("1", rights.getAccntAggreement("C0026", "N0026").get(0).getAggreementId());
		assertTrue(rights.getAccntAggreement("C0026", "N9999").isEmpty());

		NeeqRfqResultModel results = fx.make(NeeqRfqResultModel.class);
		results.query();
		assertEquals(1, results.getSuccessList("889002", "I0026", "N0026").size());
	}

	/** 股转当日委托's reloads ask for each NEEQ cash account of the post once, not once more a reload. */
	@Test
	void aReloadedOrderQueryAsksForEachCashAccountOnce() throws Throwable {
		NeeqOrderModel orders = fx.make(NeeqOrderModel.class);
		orders.query();
		orders.query();
		assertEquals(List.of("C0026"), orders.ids);
	}

	@Test
	void theOrderButtonNamesWhatIsMissing() throws Exception {
		BorderPane pane = FxTest.onFx(BorderPane::new);
		fx.ctxt.set(BorderPane.class, pane);
		NeeqTradePlacePart part = FxTest.onFx(() -> fx.make(NeeqTradePlacePart.class));
		for (int i = 0; i < 100 && FxTest.onFx(pane::getCenter) == null; i++) {
			Thread.sleep(100);
		}
		Field f = NeeqTradeBasePart.class.getDeclaredField("neeqModel");
		f.setAccessible(true);
		NeeqTradeBaseModel m = (NeeqTradeBaseModel) f.get(part);
		shown.clear();
		assertFalse(FxTest.onFx(part::valid));
		// the code as the screen's search sets it, no price, then no account chosen
		m.getMI().setRefItem(neeq("430001", "基础层"));
		m.setPrice(0);
		assertFalse(FxTest.onFx(part::valid));
		m.setPrice(5.2);
		// deselected on the FX thread, after the account refiltering it has queued
		assertFalse(FxTest.onFx(() -> {
			m.getAccDisModel().getRoot().getChildren().forEach(a -> a.getChildren().forEach(b -> b.getValue().setSelected(false)));
			return part.valid();
		}));
		assertEquals(List.of("请输入有效代码", "未输入价格", "未选择证券账号"), shown);
	}
}
