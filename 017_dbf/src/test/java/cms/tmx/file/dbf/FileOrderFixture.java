/*
 * Assembles the environment the DBF and text order tests run in: a ManageFixture on a
 * MarketUapBook, the FX toolkit, the management services under their interfaces, the web API
 * addon, a fixed account map, and dynamic proxies for reference data and the part service. The
 * constructor must run first; seedAccounts then swaps the fixed account map for the program's own
 * and signs in, and textOrderParts adds what the text order parts take. Every MESSAGE_LOG
 * description is kept in messages, which tests poll. open and atGateway poll with sleeps and
 * return whatever they hold at the limit, so callers assert the result.
 */
package cms.tmx.file.dbf;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.FxTest;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.file.order.addon.FileOrderAddon;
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
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.rights.IUiRightService;
import cms.tmx.trade.models.SubMng;
import cms.tmx.web.api.addon.WebApiAddon;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import com.google.protobuf.Message;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

import stubs.market.MarketUapBook;

/**
 * The file order parts against the gateway stand-in with the seeded market (ManageFixture on a
 * MarketUapBook: a crossing limit order fills) with the services they take;
 * the signed-in user holds fund account 1001 (A0001) with security account A123456789 (S1), and
 * the reference data knows every security. The "message.log" prompts are kept.
 */
public class FileOrderFixture {
	public final ManageFixture fx;
	/**
	 * Copy-on-write because the subscriber adds entries on event threads while tests read the
	 * list.
	 */
	public final List<String> messages = new CopyOnWriteArrayList<>();

	/**
	 * Knows one fund account and one holder and ignores the market; any other id gives null, which
	 * the parts report as a message, as with invest id 9999 in DbfGatewayTest.
	 */
	public static class Accounts extends CcsAccountMap {
		@Override
		public CcsFundAccount getFundAcc(String investId) {
			CcsFundAccount acc = new CcsFundAccount();
			acc.setExtAccntId("A0001");
			return "1001".equals(investId) ? acc : null;
		}

		@Override
		public SecAccount getSecAcc(String secAccId, String market) {
			SecAccount sec = new SecAccount();
			sec.setExtAccntId("A0001");
			sec.setExtSecAccntId("S1");
			return "A123456789".equals(secAccId) ? sec : null;
		}
	}

	/**
	 * A JDK dynamic proxy that implements only type, with h answering every call.
	 */
	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler h) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, h);
	}

	public FileOrderFixture(Path dir) throws Throwable {
		fx = new ManageFixture(dir, new MarketUapBook());
		// Starts the FX toolkit before any part is opened or any onFx call is made.
		FxTest.start();
		IEclipseContext c = fx.ctxt;
		((MEvent) c.get(MxDict.CORE_EVENT)).putStr(MxDict.USER_ID, "10000000001");
		c.set("base.path", dir.toString());
		// Each service is made by fx.make, so its injection runs, and is bound under its interface
		// for the parts to find.
		c.set(ISecAccountService.class, fx.make(SecAccountMngServiceImpl.class));
		c.set(IFundAccountService.class, fx.make(FundAccountMngServiceImpl.class));
		c.set(IAccountService.class, fx.make(AccountMngServiceImpl.class));
		c.set(IPortfolioService.class, fx.make(PortfolioMngServiceImpl.class));
		c.set(IPostService.class, fx.make(PostMngServiceImpl.class));
		c.set(IRoleService.class, fx.make(RoleMngServiceImpl.class));
		c.set(IUserService.class, fx.make(UserMngServiceImpl.class));
		c.set(IProductService.class, fx.make(ProductMngServiceImpl.class));
		c.set(IWorkFlowService.class, fx.make(WorkFlowMngServiceImpl.class));
		fx.make(WebApiAddon.class);
		c.set(CcsAccountMap.class, fx.make(Accounts.class));
		// getItem returns a STOCK item for any market and code, doneProperty returns a true
		// property, methods whose return type takes an ArrayList return an empty list, and all
		// other methods return null.
		c.set(IRefDataMng.class, proxy(IRefDataMng.class, (p, m, a) -> m.getName().equals("getItem") ? ref((String) a[0], (String) a[1])
				: m.getName().equals("doneProperty") ? new SimpleBooleanProperty(true)
				: m.getReturnType().isAssignableFrom(java.util.ArrayList.class) ? new java.util.ArrayList<>() : null));
		// no workbench here: no part is found
		c.set(EPartService.class, proxy(EPartService.class, (p, m, a) -> null));
		// A single thread runs the scheduled work.
		c.set(ScheduledExecutorService.class, Executors.newScheduledThreadPool(1));
		c.set(MObjFactory.class, fx.make(MObjFactory.class));
		c.get(MEventService.class).subscribe(MxTopic.MESSAGE_LOG, e -> messages.add(e.getDesc()));
	}

	/**
	 * Signs in as the program does for the seeded user: the accounts are those of the post POST0001
	 * (A0005: fund account 880005, holders A000000005 and 0000000005), in the account map the program
	 * fills after sign-in, and the trade pushes are subscribed (SubMng posts them as server.sub).
	 */
	public void seedAccounts() throws Exception {
		// The post id is set before the sign-in event. The program's CcsAccountMap replaces
		// Accounts, and SubMng is made before STAGE_AFTER_LOGIN is sent so that it is there to
		// receive it.
		fx.ctxt.get(IBaseApi.class).setPostId("POST0001");
		fx.ctxt.set(CcsAccountMap.class, fx.make(CcsAccountMap.class));
		fx.make(SubMng.class);
		fx.ctxt.get(MEventService.class).sendEvent(MxTopic.STAGE_AFTER_LOGIN, new MEvent());
	}

	/**
	 * What the text file order parts (018) take beside: the user's rights (those in the set, which the
	 * test may change), no market data, no instructions, and the parts' addon.
	 */
	public void textOrderParts(Set<String> rights) {
		// registerCheck is true when the first string of its last argument, a String array, is in
		// rights. rights is read at each call, so later changes count. Every other method gets
		// false.
		fx.ctxt.set(IUiRightService.class, proxy(IUiRightService.class, (p, m, a) -> m.getName().equals("registerCheck")
				&& rights.contains(((String[]) a[a.length - 1])[0])));
		fx.ctxt.set(IMarketDataMng.class, proxy(IMarketDataMng.class, (p, m, a) -> null));
		// Bound to null rather than left unset.
		fx.ctxt.set(InstructionModel.class, null);
		fx.make(FileOrderAddon.class);
	}

	private static RefItem ref(String market, String code) {
		RefItem item = new RefItem();
		item.setMarket(market);
		item.setCode(code);
		item.setType("STOCK");
		return item;
	}

	/** Makes the part as the host does: in the context of its window, which holds the window's scene. */
	public BorderPane open(Class<?> part) throws Exception {
		// Each part gets its own child context, and the pane, Stage and Scene are made on the FX
		// thread as JavaFX requires. The pane is polled up to 100 times at 100 ms, 10 s in all,
		// for a center, and is returned even if still empty.
		IEclipseContext win = fx.ctxt.createChild();
		BorderPane pane = FxTest.onFx(BorderPane::new);
		win.set(BorderPane.class, pane);
		win.set(Stage.class, FxTest.onFx(Stage::new));
		win.set(Scene.class, FxTest.onFx(() -> new Scene(new BorderPane())));
		FxTest.onFx(() -> ContextInjectionFactory.make(part, win));
		for (int i = 0; i < 100 && FxTest.onFx(pane::getCenter) == null; i++) {
			Thread.sleep(100);
		}
		return pane;
	}

	/** The kept records of the type once there are at least count of them (or after 5 s). */
	public List<Message> atGateway(String type, int count) throws Exception {
		// Polls up to 100 times at 50 ms, 5 s in all, and returns the list whatever its size.
		for (int i = 0; i < 100 && fx.book.list(type).size() < count; i++) {
			Thread.sleep(50);
		}
		return fx.book.list(type);
	}
}
