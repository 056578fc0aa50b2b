/*
 * Drives the stock screens' models against a gateway fixture shared by all tests, with the
 * management, web, reference and market data services made in the order the add-ons would publish
 * them. Each test fills a model's account tree through choose, submits on the FX thread as the
 * order button does, and reads the sent order back through the order query. The over-limit test
 * checks only the confirmation list, and the last test also cancels its order. Orders from earlier
 * tests stay in the fixture, so lookups take the latest match per account and code.
 */
package cms.tmx.stock.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.instruction.IInstructionApi;
import cms.tmx.api.instruction.impl.InstructionApiImpl;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IQueryOrderApi;
import cms.tmx.control.FxTest;
import cms.tmx.core.MEvent;
import cms.tmx.data.impl.MarketDataMngImpl;
import cms.tmx.data.impl.RefDataMngImpl;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.define.MxDict;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.ConvertibleBond;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.entity.trade.instruction.Resource;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IPortfolioService;
import cms.tmx.manage.IPostService;
import cms.tmx.manage.IProductService;
import cms.tmx.manage.IRoleService;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.manage.IUserService;
import cms.tmx.manage.IWorkFlowService;
import cms.tmx.manage.ManageFixture;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.PortfolioMngServiceImpl;
import cms.tmx.manage.models.PostMngServiceImpl;
import cms.tmx.manage.models.ProductMngServiceImpl;
import cms.tmx.manage.models.RoleMngServiceImpl;
import cms.tmx.manage.models.SecAccountMngServiceImpl;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.manage.models.WorkFlowMngServiceImpl;
import cms.tmx.notification.INotifyService;
import cms.tmx.notification.impl.INotifiyServiceImpl;
import cms.tmx.query.current.models.CcsUnfinishedOrderModel;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.trade.entrust.CcsCancelOrder;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.web.api.addon.WebApiAddon;
import cms.tmx.web.service.IUserSettingsService;
import cms.tmx.web.service.impl.UserSettingsServiceImpl;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.scene.control.TreeItem;

import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stock screens' models against the gateway stand-in: a stock order of the stock panel, a
 * new-stock and a rationed subscription of the instruction panels, each shown by the order query
 * of its account; then the rules those orders rest on.
 */
class StockTradeJobsTest {
	@TempDir
	static Path dir;
	static ManageFixture fx;

	@BeforeAll
	static void start() throws Throwable {
		fx = new ManageFixture(dir);
		FxTest.start();
		((MEvent) fx.ctxt.get(MxDict.CORE_EVENT)).putStr(MxDict.USER_ID, "10000000001");
		// the services the account trees and the message prompts take, as the addons publish them
		fx.ctxt.set(ISecAccountService.class, fx.make(SecAccountMngServiceImpl.class));
		fx.ctxt.set(IFundAccountService.class, fx.make(FundAccountMngServiceImpl.class));
		fx.ctxt.set(IPortfolioService.class, fx.make(PortfolioMngServiceImpl.class));
		fx.ctxt.set(IPostService.class, fx.make(PostMngServiceImpl.class));
		fx.ctxt.set(IAccountService.class, fx.make(AccountMngServiceImpl.class));
		fx.ctxt.set(IWorkFlowService.class, fx.make(WorkFlowMngServiceImpl.class));
		fx.ctxt.set(IUserService.class, fx.make(UserMngServiceImpl.class));
		fx.ctxt.set(IRoleService.class, fx.make(RoleMngServiceImpl.class));
		fx.ctxt.set(IProductService.class, fx.make(ProductMngServiceImpl.class));
		fx.ctxt.set(IUserSettingsService.class, fx.make(UserSettingsServiceImpl.class));
		fx.ctxt.set(INotifyService.class, fx.make(INotifiyServiceImpl.class));
		fx.ctxt.set(IInstructionApi.class, fx.make(InstructionApiImpl.class));
		// A proxy that answers every call with null, so part lookups do nothing when no workbench
		// is running.
		fx.ctxt.set(EPartService.class, (EPartService) Proxy.newProxyInstance(EPartService.class.getClassLoader(),
				new Class<?>[] { EPartService.class }, (p, m, a) -> null));
		fx.make(WebApiAddon.class);
		// One scheduled thread for the services that schedule background work.
		fx.ctxt.set(ScheduledExecutorService.class, Executors.newScheduledThreadPool(1));
		fx.ctxt.set(IRefDataMng.class, fx.make(RefDataMngImpl.class));
		fx.ctxt.set(IMarketDataMng.class, fx.make(MarketDataMngImpl.class));
		// The key is set to null so that injection finds a value for the instruction model.
		fx.ctxt.set(InstructionModel.class, null);
	}

	@AfterAll
	static void stop() {
		fx.stop();
	}

	/** One fund account with one security account holding the count, both chosen. */
	private static void choose(TreeItem<CcsAccountDistribution> root, String acc, String secAcc, long count,
			long canSell) throws Exception {
		// A no-op task queued on the FX thread returns only after the tasks queued before it have
		// run.
		FxTest.onFx(() -> null); // the recount that the price and security queued is done first
		CcsFundAccount fund = new CcsFundAccount();
		fund.setExtAccntId(acc);
		fund.setInvestId("I" + acc);
		SecAccount sec = new SecAccount();
		sec.setExtSecAccntId(secAcc);
		CcsAccountDistribution f = new CcsAccountDistribution();
		f.setAcc(fund);
		// Both the fund row and its security row are selected, so the whole branch counts as
		// chosen.
		f.setSelected(true);
		CcsAccountDistribution s = new CcsAccountDistribution();
		s.setSecAcc(sec);
		s.setCount(count);
		s.setCanSell(canSell);
		s.setSelected(true);
		TreeItem<CcsAccountDistribution> item = new TreeItem<>(f);
		item.getChildren().add(new TreeItem<>(s));
		// The root's children are replaced on the FX thread like the other model calls, so only
		// this one branch remains.
		FxTest.onFx(() -> root.getChildren().setAll(List.of(item)));
	}

	private static ConvertibleBond issue(String code) {
		ConvertibleBond bond = new ConvertibleBond();
		bond.setCode(code);
		bond.setName("新股");
		bond.setMarket("XSHG");
		// Every issue made here is a Shanghai OIS item, whatever its code.
		bond.setType("OIS");
		return bond;
	}

	/** The last order of today of the account in the security, as the order query shows it. */
	private static POrderService.SingleOrder order(String acc, String code) throws Throwable {
		// All of today's orders of the account, with the other filters empty. Reduce keeps the
		// last match, and orElseThrow fails the test when none was sent.
		List<POrderService.SingleOrder> orders = fx.ctxt.get(IQueryOrderApi.class).queryOrders("CCS", acc, "", "", "");
		return orders.stream().filter(o -> o.getInstrument().getSecurityId().equals(code)).reduce((a, b) -> b)
				.orElseThrow();
	}

	@Test
	void aStockOrderOfTheStockPanelIsShownByTheOrderQuery() throws Throwable {
		StockTradeModel model = fx.make(StockTradeModel.class);
		RefItem stock = new RefItem();
		stock.setCode("600000");
		stock.setMarket("XSHG");
		stock.setType("STOCK");
		model.getMI().setRefItem(stock);
		model.setPrice(10.5);
		// submit returns an empty list while nothing was sent, so the loop tries up to 50 times.
		List<Boolean> sent = List.of();
		// the positions the model loads refilter its tree from its own accounts: chosen again until the order goes
		for (int i = 0; i < 50 && sent.isEmpty(); i++) {
			choose(model.getAccDisModel().getRoot(), "A0001", "SH0001", 1000, 0);
			sent = FxTest.onFx(() -> model.submit(model.getAccDisModel().getRoot())); // as the order button does
		}
		// Exactly one order was sent, and it was accepted.
		assertEquals(List.of(true), sent);

		// The expected values below are exactly what the model was given: security account, count
		// 1000 and price 10.5.
		POrderService.SingleOrder order = order("A0001", "600000");
		assertEquals("STOCK", model.getTradeType());
		assertEquals("SH0001", order.getExtSecAccntId());
		assertEquals(49, order.getSideValue());
		assertEquals(1000, order.getOrderQty());
		assertEquals(10.5, order.getPrice());
	}

	@Test
	void aNewStockSubscriptionGoesOutAtTheIssuePriceUnderTheSubscriptionSide() throws Throwable {
		InstructionNewStockModel model = fx.make(InstructionNewStockModel.class);
		model.create("0");
		model.setRefItem(issue("732001"));
		model.setPrice(12.3);
		// The count of 1500 equals the can-sell amount of 1500, so it stays within the quota.
		choose(model.getAccDisModel().getRoot(), "A0002", "SH0002", 1500, 1500);

		assertEquals(List.of(true), FxTest.onFx(() -> model.submit(model.getAccDisModel().getRoot()))); // as the order button does

		POrderService.SingleOrder order = order("A0002", "732001");
		// The issue's application id, side, count and price are read back from the sent order.
		assertEquals("130", order.getInstrument().getApplId());
		assertEquals(201, order.getSideValue());
		assertEquals(1500, order.getOrderQty());
		assertEquals(12.3, order.getPrice());
	}

	@Test
	void aMoneyAmountForAShanghaiIssueGivesItsShareCount() throws Throwable {
		InstructionNewStockModel model = fx.make(InstructionNewStockModel.class);
		model.create("0");
		ConvertibleBond issue = issue("732003");
		// A buy unit of 1000 shares is set on the issue before the model sees it.
		issue.setBuyUnit(1000);
		// The steps run in one FX task in field order: security, price, then amount.
		FxTest.onFx(() -> { // as the code field and the amount field do
			model.setRefItem(issue);
			model.onSecChange();
			model.setPrice(10);
			model.setMoney(100000);
			return null;
		});
		// 100000 at 10 is 10000 shares: a Shanghai issue is no bond, its count is not divided by 10
		assertEquals(10000, model.getCount());
	}

	@Test
	void aRationedSubscriptionForAnInstructionCarriesItsResourceAndQuantity() throws Throwable {
		InstructionRationedStockModel model = fx.make(InstructionRationedStockModel.class);
		model.create("4");
		RefItem right = issue("700001");
		model.setRefItem(right);
		model.setPrice(5.2);
		// The count of 300 equals the can-sell amount and the instruction's advised quantity.
		choose(model.getAccDisModel().getRoot(), "A0003", "SH0003", 300, 300);
		// The instruction's id and its resource's id must come back as the order's reference and
		// resource id.
		Instruction ins = new Instruction();
		ins.setId("INS7");
		ins.getType().setRaw("2");
		OrderAdvice advice = new OrderAdvice();
		advice.setOrderQty(300);
		ins.setOrderAdvice(advice);
		Resource res = new Resource();
		res.setId("RES7");
		ins.setResource(res);
		model.setInstruction(ins);

		assertEquals(List.of(true), FxTest.onFx(() -> model.submit(model.getAccDisModel().getRoot()))); // as the order button does

		POrderService.SingleOrder order = order("A0003", "700001");
		assertEquals("RATIONED", order.getInstrument().getSecuritySubType());
		assertEquals("131", order.getInstrument().getApplId());
		assertEquals(84, order.getSideValue());
		assertEquals("INS7", order.getReference());
		assertEquals("RES7", order.getResourceId());
		assertEquals(300, order.getOrderQty());
	}

	@Test
	void aCountOverTheQuotaIsFlaggedOnTheConfirmationList() throws Throwable {
		InstructionNewStockModel model = fx.make(InstructionNewStockModel.class);
		model.create("0");
		model.setRefItem(issue("732002"));
		// A count of 2000 against a can-sell amount of 1000 exceeds the quota.
		choose(model.getAccDisModel().getRoot(), "A0004", "SH0004", 2000, 1000);

		// Building the confirmation list also sets overLimit, so it must be called before each
		// check of the flag.
		List<CcsSingleEntrust> list = model.getEntrustList();

		assertTrue(model.overLimit);
		assertEquals("超过可申购额度", list.get(0).getTip());
		// A count equal to the quota clears the flag, so the limit itself is allowed.
		choose(model.getAccDisModel().getRoot(), "A0004", "SH0004", 1000, 1000);
		model.getEntrustList();
		assertFalse(model.overLimit);
	}

	/**
	 * A sell of 000001 from A0005's seeded position, its 可卖 as the screen's position model loads
	 * it, is listed by the order query; cancelled through the unfinished orders' model (the
	 * screen's 撤单), the query shows it cancelled.
	 */
	@Test
	void aSellFromTheSeededPositionIsListedAndItsCancelShown() throws Throwable {
		StockTradeModel model = fx.make(StockTradeModel.class);
		RefItem stock = new RefItem();
		stock.setCode("000001");
		stock.setMarket("XSHE");
		stock.setType("STOCK");
		model.getMI().setRefItem(stock);
		model.setPrice(12.5);
		model.setBuy(false);
		fx.ctxt.get(IBaseApi.class).setPostId("POST0001"); // as sign-in does: the user's accounts are those of the post
		SecAccount sz = new SecAccount();
		// The Shenzhen security account whose position is seeded for 000001.
		sz.setExtSecAccntId("0000000005_CNY");
		// initQuery loads positions in the background, so await polls for up to 10000 ms until the
		// seeded can-sell of 10000 appears.
		model.getAccDisModel().getPosModel().initQuery();
		assertTrue(FxTest.await(() -> model.getAccDisModel().getPosModel().getCanSell(sz, "000001") == 10000, 10000));
		List<Boolean> sent = List.of();
		for (int i = 0; i < 50 && sent.isEmpty(); i++) {
			// 500 shares of the 10000 that can be sold are chosen under the seeded fund account.
			choose(model.getAccDisModel().getRoot(), "880005_CNY", "0000000005_CNY", 500, 10000);
			sent = FxTest.onFx(() -> model.submit(model.getAccDisModel().getRoot())); // as the order button does
		}
		assertEquals(List.of(true), sent);
		POrderService.SingleOrder sold = order("880005_CNY", "000001");
		assertEquals(50, sold.getSideValue());
		assertEquals(500, sold.getOrderQty());

		// The cancel handler is subscribed before the cancel is sent, so the request has a
		// receiver.
		fx.make(CcsCancelOrder.class).subscribe();
		CcsOrder row = new CcsOrder();
		// The row is filled from the order just sent, so the cancel targets that order.
		row.update(sold);
		fx.make(CcsUnfinishedOrderModel.class).cancel(List.of(row));
		assertEquals(52, order("880005_CNY", "000001").getOrdStatusValue()); // cancelled
	}
}
