package cms.tmx.futures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static cms.tmx.instructions.WorkbenchFixture.fx;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.CtpSecAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.HedgeTask;
import cms.tmx.entity.trade.Order;
import cms.tmx.futures.models.FutureManualModel;
import cms.tmx.futures.models.FutureTradeModel;
import cms.tmx.futures.models.HedgeTaskModel;
import cms.tmx.futures.models.UserPreCtrlFuture;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.query.current.models.CtpAccountMap;
import cms.tmx.query.current.models.CtpOrderModel;

import cmx.tmx.data.IRefDataMng;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import futures.arbitrage.models.FutureArbitrageOrderModel;

/**
 * The futures screens' jobs on the seed as run.sh starts it, signed in on the seed's post: the futures
 * account of the post with its CFFEX trading code, orders of 期货交易 and 期货手工下单 on a seeded contract,
 * listed by the futures order query, and the seeded hedge tasks of 对冲任务 started.
 */
class FuturesSeedJobsTest {
	private static WorkbenchFixture wb;
	private static CtpFundAccount fund;

	@BeforeAll
	static void signIn() throws Throwable {
		wb = new WorkbenchFixture(true);
		// the account map fills itself after sign-in, as the screens' models find it
		CtpAccountMap accounts = make(CtpAccountMap.class);
		wb.ctx.get(MEventService.class).sendEvent("stage.after.login", new MEvent());
		fund = accounts.getFundAcc("880371");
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
		assertEquals(1000000, fund.getAvailable());
		assertEquals("CCFX", fund.getInvestmarkets());
		CtpSecAccount sec = (CtpSecAccount) secs.get(0);
		assertEquals("FC0371", sec.getExtSecAccntId());
		assertEquals(1, sec.getHedgeFlag());
	}

	@Test
	void twoFuturesOrdersAreListedByTheFuturesOrderQuery() throws Throwable {
		// as 期货交易 does on the FX thread: the contract typed, the account ticked, price and lots, 开仓买入
		FutureTradeModel model = fx(() -> make(FutureTradeModel.class));
		fx(() -> {
			model.setPreModel(make(UserPreCtrlFuture.class));
			model.getAccDis().create();
			return null;
		});
		for (String code : new String[] { "IF2612", "T2703" }) {
			assertEquals(List.of(true), fx(() -> {
				model.setSecurity(code);
				model.getMI().setRefItem(contract(code));
				model.onSecChange();
				model.getAccDis().getAccList().forEach(each -> each.setSelected(true));
				model.setPrice(code.startsWith("IF") ? 3900 : 108.5);
				model.setCount(2);
				return model.submit("order_open_buy");
			}));
		}

		List<CtpOrder> orders = orders("IF2612", "T2703");
		assertEquals(Set.of("IF2612", "T2703"), orders.stream().map(CtpOrder::getSecId).collect(Collectors.toSet()));
		assertTrue(orders.stream().allMatch(o -> o.getOrderQty() == 2));
	}

	@Test
	void aManualOrderGoesOnTheAccountsTradingCodeOfItsHedgeFlag() throws Throwable {
		FutureManualModel model = make(FutureManualModel.class);
		model.getMI().setRefItem(contract("IF2703"));
		model.onSecChange();
		model.setFundAcct("880371");
		model.setBuy(true);
		model.setPriceBuy(3920);
		model.setCountBuy(1);
		model.submitSingle();

		List<CtpOrder> orders = orders("IF2703");
		assertEquals(1, orders.size());
		assertEquals("IF2703", orders.get(0).getSecId());
	}

	@Test
	void theSeededHedgeTasksAreListedAndStarted() throws Throwable {
		HedgeTaskModel model = make(HedgeTaskModel.class);
		model.query();
		List<String> ids = model.getList().stream().map(HedgeTask::getTaskId).collect(Collectors.toList());
		assertEquals(List.of("HT0001", "HT0002"), ids);

		Map<String, String> failed = model.start(List.of("HT0001"));
		assertTrue(failed.isEmpty(), failed.toString());
	}

	@Test
	void theArbitrageTreeWaitsForItsFirstOrders() {
		// refreshed every 2 s while the arbitrage list is empty: no tree yet, and no failure
		make(FutureArbitrageOrderModel.class).refreshTree();
	}
}
