package cms.tmx.portfolio.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.instruction.IInstructionApi;
import cms.tmx.api.instruction.impl.InstructionApiImpl;
import cms.tmx.control.FxTest;
import cms.tmx.core.MEvent;
import cms.tmx.data.impl.MarketDataMngImpl;
import cms.tmx.data.impl.RefDataMngImpl;
import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.ConvertibleBond;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IPortfolioService;
import cms.tmx.manage.IProductService;
import cms.tmx.manage.IRoleService;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.manage.IUserService;
import cms.tmx.manage.IWorkFlowService;
import cms.tmx.manage.ManageFixture;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.PortfolioMngServiceImpl;
import cms.tmx.manage.models.ProductMngServiceImpl;
import cms.tmx.manage.models.RoleMngServiceImpl;
import cms.tmx.manage.models.SecAccountMngServiceImpl;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.manage.models.WorkFlowMngServiceImpl;
import cms.tmx.notification.INotifyService;
import cms.tmx.notification.impl.INotifiyServiceImpl;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.web.api.addon.WebApiAddon;
import cms.tmx.web.service.IUserSettingsService;
import cms.tmx.web.service.impl.UserSettingsServiceImpl;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import com.google.protobuf.Message;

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
 * The portfolio trade panels' models against the gateway stand-in: orders and instructions from
 * the accounts selected in the portfolio tree, and orders executed for a loaded instruction.
 */
class PortfolioTradeModelTest {
	@TempDir
	static Path dir;
	static ManageFixture fx;

	@BeforeAll
	static void start() throws Throwable {
		// the orders are kept as sent, instruction id included
		fx = new ManageFixture(dir, "kept.message.NewOrderSingle=cms.tmx.datatype.message.PMessage$NewOrderSingle");
		FxTest.start();
		((MEvent) fx.ctxt.get("core_event")).putStr("user_id", "10000000001");
		// the services the account tree and the message prompts take, as the addons publish them
		fx.ctxt.set(ISecAccountService.class, fx.make(SecAccountMngServiceImpl.class));
		fx.ctxt.set(IFundAccountService.class, fx.make(FundAccountMngServiceImpl.class));
		fx.ctxt.set(IPortfolioService.class, fx.make(PortfolioMngServiceImpl.class));
		fx.ctxt.set(IWorkFlowService.class, fx.make(WorkFlowMngServiceImpl.class));
		fx.ctxt.set(IUserService.class, fx.make(UserMngServiceImpl.class));
		fx.ctxt.set(IRoleService.class, fx.make(RoleMngServiceImpl.class));
		fx.ctxt.set(IProductService.class, fx.make(ProductMngServiceImpl.class));
		fx.ctxt.set(IUserSettingsService.class, fx.make(UserSettingsServiceImpl.class));
		fx.ctxt.set(INotifyService.class, fx.make(INotifiyServiceImpl.class));
		fx.ctxt.set(IInstructionApi.class, fx.make(InstructionApiImpl.class));
		fx.ctxt.set(EPartService.class, (EPartService) Proxy.newProxyInstance(EPartService.class.getClassLoader(),
				new Class<?>[] { EPartService.class }, (p, m, a) -> null));
		fx.make(WebApiAddon.class);
		fx.ctxt.set(ScheduledExecutorService.class, Executors.newScheduledThreadPool(1));
		fx.ctxt.set(IRefDataMng.class, fx.make(RefDataMngImpl.class));
		fx.ctxt.set(IMarketDataMng.class, fx.make(MarketDataMngImpl.class));
		// the instruction query model (approval and execution) is not made here
		fx.ctxt.set(InstructionModel.class, null);
	}

	@AfterAll
	static void stop() {
		fx.stop();
	}

	/** A convertible-bond panel's model on a subscription bond, ten bonds chosen at 100. */
	private static PortfolioConvertibleBondTradeModel model(String panel) throws Exception {
		PortfolioConvertibleBondTradeModel model = fx.make(PortfolioConvertibleBondTradeModel.class);
		model.create(panel);
		ConvertibleBond bond = new ConvertibleBond();
		bond.setCode("754001");
		bond.setName("转债申购");
		bond.setMarket("XSHG");
		bond.setType("OIS");
		select(model, bond, 100);
		return model;
	}

	/** The security and price set, then ten chosen on one portfolio's sub-account. */
	private static void select(PortfolioTradeModel model, RefItem ref, double price) throws Exception {
		model.getMI().setRefItem(ref);
		model.setSecurity(ref.getCode());
		model.setPrice(price);
		FxTest.onFx(() -> null); // the price's recount is done

		Portfolio pf = new Portfolio();
		pf.setId("PF1");
		pf.setName("组合一");
		CcsSubFundAccount fund = new CcsSubFundAccount();
		fund.setExtAccntId("A0001");
		fund.setSubAccntId("S0001");
		fund.setInvestId("I0001");
		CcsSubSecAccount sec = new CcsSubSecAccount();
		sec.setExtSecAccntId("SH0001");
		sec.setSubSecAccntId("SS0001");
		TreeItem<PortfolioAccountDistribution> root = model.getAccDisModel().getRoot();
		root.getChildren().clear();
		TreeItem<PortfolioAccountDistribution> pfItem = item(root, d -> d.setPortfolio(pf));
		TreeItem<PortfolioAccountDistribution> accItem = item(pfItem, d -> d.setAcc(fund));
		item(accItem, d -> d.setSecAcc(sec)).getValue().setCount(10L);
	}

	private static PMessage.NewOrderSingle lastOrder() {
		List<Message> orders = fx.book.list(PMessage.NewOrderSingle.getDescriptor().getFullName());
		return (PMessage.NewOrderSingle) orders.get(orders.size() - 1);
	}

	private static TreeItem<PortfolioAccountDistribution> item(TreeItem<PortfolioAccountDistribution> parent,
			java.util.function.Consumer<PortfolioAccountDistribution> set) {
		PortfolioAccountDistribution d = new PortfolioAccountDistribution();
		set.accept(d);
		d.setSelected(true);
		TreeItem<PortfolioAccountDistribution> item = new TreeItem<>(d);
		parent.getChildren().add(item);
		return item;
	}

	@Test
	void aPortfolioOrderGoesOutForEachChosenSecurityAccount() throws Throwable {
		PortfolioTradeModel model = fx.make(PortfolioTradeModel.class);
		RefItem stock = new RefItem();
		stock.setCode("600000");
		stock.setMarket("XSHG");
		stock.setType("STOCK");
		select(model, stock, 10.5);

		assertEquals("下单提交成功1笔 失败0笔", model.submit());

		PMessage.NewOrderSingle order = lastOrder();
		assertEquals("SH0001", order.getExtSecAccntId());
		assertEquals('1', order.getSideValue());
		assertEquals(10.5, order.getPrice());
		assertEquals(10, order.getOrderQty());
	}

	@Test
	void anInstructionSubscribesForTheChosenAccountsAtTheSpecifiedPrice() throws Throwable {
		PortfolioConvertibleBondTradeModel model = model("1");

		assertEquals("指令提交成功1笔 失败0笔", model.submitInstruction());

		List<Message> kept = fx.book.list(PInstruction.Instruction.getDescriptor().getFullName());
		PInstruction.Instruction ins = (PInstruction.Instruction) kept.get(kept.size() - 1);
		assertEquals("PF1", ins.getPortfolioId());
		PInstruction.SingleOrderAdvice advice = ins.getDetails().unpack(PInstruction.SingleOrderAdvice.class);
		assertEquals(PortfolioConvertibleBondTradeModel.SIDE_SUBSCRIBE, advice.getSide());
		assertEquals("754001", advice.getSecurityId());
		assertEquals(10, advice.getAccntSecInfo(0).getOrderQty());
		assertEquals("SS0001", advice.getAccntSecInfo(0).getSecAccntId());
		assertEquals(PInstruction.FixedPriceLimit.forNumber(2), advice.getFixedPriceLimit());
	}

	@Test
	void executedOrdersCarryTheInstruction() throws Throwable {
		PortfolioConvertibleBondTradeModel model = model("4");
		Instruction ins = new Instruction();
		ins.setId("INS9");
		ins.getType().setRaw("3");
		ins.setOrderAdvice(new OrderAdvice());
		model.setInstruction(ins);

		assertEquals("下单提交成功1笔 失败0笔", model.submitOrder());

		PMessage.NewOrderSingle order = lastOrder();
		assertEquals("INS9", order.getInstructionId());
		assertEquals(PortfolioConvertibleBondTradeModel.SIDE_SUBSCRIBE, order.getSideValue());
		assertEquals(10, order.getOrderQty());
	}

	@Test
	void theLoadedInstructionSetsTheLimitTypeThatLocksOrBoundsThePrice() throws Throwable {
		PortfolioConvertibleBondTradeModel model = fx.make(PortfolioConvertibleBondTradeModel.class);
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
}
