/*
 * Sends a portfolio TWAP through PortfolioAlgoModel.submit, one entrust request per selected sub
 * security account. start builds the context the model needs in a set order: account, portfolio,
 * workflow and user services, a part service that finds nothing, the instruction API, executors,
 * and reference and market data. It then waits for the gateway connection and gives the model its
 * security and a TWAP parameter. Each test builds the model's account tree with select and reads
 * the outgoing requests from the sent queue. A selection that mixes in a non-sub security account
 * must throw before any request leaves.
 */
package cms.tmx.algorithm.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.instruction.IInstructionApi;
import cms.tmx.api.instruction.impl.InstructionApiImpl;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.data.impl.MarketDataMngImpl;
import cms.tmx.data.impl.RefDataMngImpl;
import cms.tmx.datatype.proto.quant.PAlgorithmTrade;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IPortfolioService;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.manage.IUserService;
import cms.tmx.manage.IWorkFlowService;
import cms.tmx.manage.ManageFixture;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.PortfolioMngServiceImpl;
import cms.tmx.manage.models.SecAccountMngServiceImpl;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.manage.models.WorkFlowMngServiceImpl;
import cms.tmx.web.api.addon.WebApiAddon;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.TreeItem;

import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A portfolio algorithm order: the shared parameters go out once for each selected sub-account
 * with its share, through the part's trade model to the algorithm service of the gateway stand-in.
 */
class PortfolioAlgoModelTest {
	@TempDir
	Path dir;

	private ManageFixture fx;
	private PortfolioAlgoModel model;
	/**
	 * Filled by the notification subscriber in start; shared by both tests, and a new instance is
	 * made per test because JUnit creates a new test object for each one.
	 */
	private final BlockingQueue<Object> sent = new ArrayBlockingQueue<>(8);

	@BeforeEach
	void start() throws Exception {
		// Starts with no preset replies, unlike the single order test.
		fx = new ManageFixture(dir);
		fx.ctxt.set(ISecAccountService.class, fx.make(SecAccountMngServiceImpl.class));
		fx.ctxt.set(IFundAccountService.class, fx.make(FundAccountMngServiceImpl.class));
		fx.ctxt.set(IPortfolioService.class, fx.make(PortfolioMngServiceImpl.class));
		fx.ctxt.set(IWorkFlowService.class, fx.make(WorkFlowMngServiceImpl.class));
		fx.ctxt.set(IUserService.class, fx.make(UserMngServiceImpl.class));
		// no workbench here: no part is found
		fx.ctxt.set(EPartService.class, (EPartService) Proxy.newProxyInstance(EPartService.class.getClassLoader(),
				new Class<?>[] { EPartService.class }, (p, m, a) -> null));
		// The instruction API is made after the services it may draw on are already in the
		// context.
		fx.ctxt.set(IInstructionApi.class, fx.make(InstructionApiImpl.class));
		// Made only for what making it does to the context; the instance itself is not kept.
		fx.make(WebApiAddon.class);
		// what the event and settings services publish in the context that first made them
		fx.ctxt.set("base.path", dir.toString());
		// Two pooled threads under the key FIXED_MISE_POOL and one scheduler, put where the event
		// and settings services would otherwise have published them.
		fx.ctxt.set(MxDict.FIXED_MISE_POOL, Executors.newFixedThreadPool(2));
		fx.ctxt.set(ScheduledExecutorService.class, Executors.newScheduledThreadPool(1));
		fx.ctxt.set(IRefDataMng.class, fx.make(RefDataMngImpl.class));
		fx.ctxt.set(IMarketDataMng.class, fx.make(MarketDataMngImpl.class));
		// The subscription is made before the model, so nothing the model sends during its start
		// is missed.
		MEventService es = fx.ctxt.get(MEventService.class);
		es.subscribe(MxTopic.MESSAGE_NOTIFICATION, e -> {
			if (e.get("saved_object") instanceof PAlgorithmTrade.AlgoBaseOrderEntrust) {
				sent.add(e.get("saved_object"));
			}
		});
		model = fx.make(PortfolioAlgoModel.class);
		// the model's own start queries open the gateway connection (or a call of the fixture's start already did)
		assertTrue(fx.up.await(10, TimeUnit.SECONDS));
		// Runs after the connection is up; the model's market item gets the security 600000 on
		// XSHG that every order of the batch is for.
		RefItem ref = new RefItem();
		ref.setMarket("XSHG");
		ref.setType("STOCK");
		ref.setCode("600000");
		model.getMI().setRefItem(ref);
		AlgoParam algo = new AlgoParam();
		algo.setAlgorithm(new Algorithm(5, "TWAP"));
		algo.setBuy(true);
		// Only the algorithm and the side are set; accounts and quantities come from the tree that
		// select builds.
		model.setParam(algo);
	}

	@AfterEach
	void stop() {
		fx.stop();
	}

	/** Selects one portfolio with the given fund account and its security accounts of the given counts. */
	private void select(CcsFundAccount fund, SecAccount... secs) {
		// The tree has three levels: a portfolio row P1, one fund row under it and one child per
		// security account; only the leaves carry a count.
		Portfolio p = new Portfolio();
		p.setId("P1");
		p.setName("组合一");
		TreeItem<PortfolioAccountDistribution> portItem = item(null, null, 0);
		portItem.getValue().setPortfolio(p);
		TreeItem<PortfolioAccountDistribution> fundItem = item(fund, null, 0);
		for (SecAccount sec : secs) {
			// Each share is 100 times the length of the security id, so the orders can be told
			// apart by quantity: A01 gives 300 and A0002 gives 500.
			fundItem.getChildren().add(item(fund, sec, 100 * sec.getExtSecAccntId().length()));
		}
		portItem.getChildren().add(fundItem);
		// setAll replaces the whole selection, so a test never sees rows left over from another
		// one.
		model.getAccDisModel().getRoot().getChildren().setAll(List.of(portItem));
	}

	/**
	 * Every row is marked selected, so submit takes all of them.
	 */
	private static TreeItem<PortfolioAccountDistribution> item(CcsFundAccount fund, SecAccount sec, long count) {
		PortfolioAccountDistribution d = new PortfolioAccountDistribution();
		d.setAcc(fund);
		d.setSecAcc(sec);
		d.setCount(count);
		d.setSelected(true);
		return new TreeItem<>(d);
	}

	/**
	 * Gives each sub-account a sub id of "S-" plus the external id, so A01 maps to S-A01 and each
	 * order can be traced to its account.
	 */
	private static CcsSubSecAccount subSec(String id) {
		CcsSubSecAccount sec = new CcsSubSecAccount();
		sec.setExtSecAccntId(id);
		sec.setSubSecAccntId("S-" + id);
		return sec;
	}

	@Test
	void eachSelectedSubAccountGetsItsOwnOrderWithItsShare() throws Throwable {
		CcsSubFundAccount fund = new CcsSubFundAccount();
		fund.setExtAccntId("F0001");
		fund.setSubAccntId("SF1");
		// Two sub security accounts under the sub fund account SF1, worth 300 and 500.
		select(fund, subSec("A01"), subSec("A0002"));

		// The summary string counts two orders submitted and none failed.
		assertEquals("下单提交成功2笔 失败0笔", model.submit());

		List<PAlgorithmTrade.AlgoBaseOrderEntrust> orders = new ArrayList<>();
		// Polls once per expected order, waiting up to 5 s each; a missing order leaves null in
		// the list and the sort below fails on it.
		for (int i = 0; i < 2; i++) {
			orders.add((PAlgorithmTrade.AlgoBaseOrderEntrust) sent.poll(5, TimeUnit.SECONDS));
		}
		// The requests may arrive in any order; sorting by quantity puts the 300 share (S-A01)
		// first and the 500 share second.
		orders.sort((a, b) -> a.getOrderQty() - b.getOrderQty());
		// Each request carries the portfolio id and both sub ids from its own tree rows, and the
		// security from the model's market item.
		assertEquals("P1", orders.get(0).getPortfolioId());
		assertEquals("SF1", orders.get(0).getSubAccntId());
		assertEquals("S-A01", orders.get(0).getSubSecAccntId());
		assertEquals(300, orders.get(0).getOrderQty());
		assertEquals("S-A0002", orders.get(1).getSubSecAccntId());
		assertEquals(500, orders.get(1).getOrderQty());
		assertEquals("600000", orders.get(1).getInstrument().getSecurityId());
	}

	@Test
	void anAccountOutsideThePortfolioStopsTheWholeBatchBeforeAnythingIsSent() throws Throwable {
		CcsSubFundAccount fund = new CcsSubFundAccount();
		fund.setExtAccntId("F0001");
		SecAccount plain = new SecAccount();
		plain.setExtSecAccntId("A0003");
		// A01 is a sub security account but the plain SecAccount A0003 is not, so the selection is
		// mixed.
		select(fund, subSec("A01"), plain);

		// The whole submit fails; the valid A01 row is not sent on its own.
		assertThrows(MException.class, () -> model.submit());
		// No request reaches the queue within 500 ms, so the check runs over the full selection
		// before anything is sent.
		assertTrue(sent.poll(500, TimeUnit.MILLISECONDS) == null);
	}
}
