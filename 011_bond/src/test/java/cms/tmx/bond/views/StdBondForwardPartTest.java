/*
 * Opens the 标准债券远期 part in a started workbench and, once before all tests, adds one strategy
 * through its dialog as a user would. The tests then check what the part's tree lists, what the
 * bond forward pricing model leaves out, and how start and stop change the strategy's algoStatus
 * held in the REST book. Every test shares the one part and the one added strategy, so each test
 * sees the state left by the setup and by the tests run before it. Waits poll with
 * WorkbenchFixture.waitFor until their condition holds.
 */
package cms.tmx.bond.views;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.bond.models.BondForwardPricingModel;
import cms.tmx.bond.models.StdBondForwardModel;
import cms.tmx.bond.models.XBondStrategyModel;
import cms.tmx.entity.strategy.StdBondForward;
import cms.tmx.entity.trade.XBondStrategy;
import cms.tmx.instructions.WorkbenchFixture;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.stage.Window;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.http.RestBook;

/**
 * 标准债券远期 (做市策略) in the started program with the REST stand-in (needs a display, e.g.
 * xvfb-run): a strategy on the seeded forward CDB2703 added from its dialog as the user fills it in.
 */
class StdBondForwardPartTest {
	/**
	 * Shared by all tests, and stopped only after the last one.
	 */
	private static WorkbenchFixture wb;
	private static StdBondForwardPart part;
	/**
	 * A thread-safe list, so the fixture can add alert texts while a test reads them. It collects
	 * the alerts for the whole class.
	 */
	private static final List<String> shown = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Throwable {
		wb = new WorkbenchFixture(true);
		wb.noteAlerts(shown);
		part = wb.open("cms.tmx.bond.views.part.StdBondForwardPart", "标准债券远期");
		Platform.runLater(part::add); // its 新增 opens the dialog and waits
		// The one-element array lets the lambda store the dialog it finds. The wait retries until
		// some open window's scene root contains a #txtSecurity field.
		Parent[] dialog = new Parent[1];
		WorkbenchFixture.waitFor(() -> (dialog[0] = fx(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot())
				.filter(r -> r.lookup("#txtSecurity") != null).findFirst().orElse(null))) != null);
		// All input happens in one call: the security code first, then each spinner's editor text
		// looked up by id, then OK fired from the dialog pane.
		fx(() -> {
			((TextField) dialog[0].lookup("#txtSecurity")).setText("CDB2703"); // its deliverable bonds fill the legs
			String[][] typed = { { "spnIrr", "2.5" }, { "spnDiff", "1" }, { "spnQtyBid", "1" }, { "spnQtyOfr", "1" }, { "spnMove", "0.01" } };
			for (String[] t : typed) {
				((Spinner<?>) dialog[0].lookup("#" + t[0])).getEditor().setText(t[1]);
			}
			((Button) ((DialogPane) dialog[0].lookup(".dialog-pane")).lookupButton(ButtonType.OK)).fire();
			return null;
		});
		// Setup ends only once the strategy appears in the tree, so every test starts with it
		// listed.
		WorkbenchFixture.waitFor(() -> strategy() != null);
	}

	@AfterAll
	static void stop() {
		wb.stop();
	}

	/** The strategy's row in the screen's tree (under its 自动 group), null while it is not listed. */
	private static StdBondForward strategy() throws Throwable {
		// Takes the first item under any group below the tree root. It returns null while the root
		// is not built or while no group has children.
		return fx(() -> {
			TreeTableView<?> tree = (TreeTableView<?>) part.getContent().lookup("#treetableBond");
			return tree.getRoot() == null ? null : tree.getRoot().getChildren().stream().flatMap(g -> g.getChildren().stream())
					.map(i -> (StdBondForward) ((TreeItem<?>) i).getValue()).findFirst().orElse(null);
		});
	}

	private static String kept() {
		// Reads the algoStatus of the first strategy saved in the REST book, the value that start
		// and stop are checked against. At least one strategy must be saved.
		return wb.rest.getBook().all(RestBook.STRATEGY).get(0).get("algoStatus").getAsString();
	}

	@Test
	void theAddedStrategyShowsThePricesAndYieldsOfItsQuote() throws Throwable {
		StdBondForward s = strategy();
		assertEquals("CDB2703", s.getInstSecId());
		// its quote (its pricing job's): the forward's best bid near the market seed's close (99.50), and
		// its active bond's (210215, 3.48% coupon) yield in percent
		assertEquals(99.5, s.getRefBidPx(), 3.5);
		assertEquals(3.4, s.getActiveBidYieldCalc(), 0.9);
	}

	@Test
	void itsOwnPricingJobIsNotListedAsAJobOfBondForwardPricing() throws Throwable {
		// The added strategy must carry a non-empty pricing job id. The pricing model made from
		// the same context must still list nothing, and the id is used as the failure message.
		String job = strategy().getPricingJobId();
		assertFalse(job.isEmpty());
		// 债券远期 lists the jobs added there: none
		BondForwardPricingModel pricing = fx(() -> ContextInjectionFactory.make(BondForwardPricingModel.class, wb.ctx));
		pricing.query();
		assertTrue(pricing.getList().isEmpty(), job);
	}

	@Test
	void theQuotePollThatRunsAtOnceFindsTheGroupsBuilt() throws Throwable {
		// A child context overrides the scheduled executor for this one model only, and leaves the
		// workbench context as it was.
		IEclipseContext ctx = wb.ctx.createChild();
		// the poll's first run starts as it is scheduled
		ctx.set(ScheduledExecutorService.class, (ScheduledExecutorService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ScheduledExecutorService.class }, (p, m, a) -> {
					((Runnable) a[0]).run();
					return null;
				}));
		// System.err is captured while the model is made and restored in finally. A
		// NullPointerException that is only printed, not thrown, still fails the assertion below,
		// which shows the captured text.
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			fx(() -> ContextInjectionFactory.make(StdBondForwardModel.class, ctx));
		} finally {
			System.setErr(err);
		}
		assertFalse(printed.toString().contains("NullPointerException"), printed.toString());
	}

	@Test
	void startAndStopRunAndStopTheStrategyOnTheServer() throws Throwable {
		StdBondForward stopped = strategy();
		// Start and stop are checked against the status saved on the server, not against the row.
		// The row is read again after start because the list is rebuilt.
		fx(() -> {
			stopped.setSelected(true);
			part.start(); // its 启动
			return null;
		});
		assertEquals("ALGO_STATUS_RUNNING", kept());
		StdBondForward running = strategy(); // listed again
		fx(() -> {
			running.setSelected(true);
			part.stop(); // its 停止
			return null;
		});
		assertEquals("ALGO_STATUS_STOPPED", kept());
		// Alerts noted across the whole class must include the add, start and stop success texts.
		// containsAll ignores their order and any extra alerts.
		assertTrue(shown.containsAll(List.of("新增成功", "执行成功", "停止成功")), shown.toString());
	}

	@Test
	void anXBondStrategyKeptBesideItIsNotListed() throws Throwable {
		// a 主动成交 strategy added in X-Bond策略
		XBondStrategyModel xbond = fx(() -> ContextInjectionFactory.make(XBondStrategyModel.class, wb.ctx));
		// An X-Bond type 11 strategy saved through XBondStrategyModel to the same server.
		XBondStrategy s = new XBondStrategy();
		s.setName("做市一");
		s.setSecurityId("210215");
		s.setMarket("XCFE");
		s.getType().setRaw("11");
		s.getBasePrice().setRaw("BID_1");
		s.getBasePriceHedge().setRaw("BID_1");
		s.setQty(2);
		xbond.addStrategy(s);
		fx(() -> {
			// Fires the part's button whose text is refresh, then collects the security id of each
			// item under every group. Only the forward CDB2703 may appear.
			part.getContent().lookupAll(".button").stream().map(b -> (Button) b).filter(b -> "refresh".equals(b.getText())).findFirst().get().fire();
			return null;
		});
		List<String> listed = fx(() -> ((TreeTableView<?>) part.getContent().lookup("#treetableBond")).getRoot().getChildren().stream()
				.flatMap(g -> g.getChildren().stream()).map(i -> ((StdBondForward) ((TreeItem<?>) i).getValue()).getInstSecId())
				.collect(Collectors.toList()));
		assertEquals(List.of("CDB2703"), listed);
	}
}
