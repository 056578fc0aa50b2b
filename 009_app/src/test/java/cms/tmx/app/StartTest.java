/*
 * Starts the whole program in a prepared folder and works its windows the way a user does, with
 * tests run in @Order order against one shared application. start launches a gateway with market
 * data and a REST server on free ports, writes a settings folder for both and points user.dir
 * there. It then starts the JavaFX toolkit and the workbench, and stop restores user.dir. The
 * tests sign in, read the user's functions from the core event, and open them through UI_NAVIGATE
 * as the search box does. They then check the main window's parts, menu marks and tab context
 * menu. Each later test relies on the signed-in state and open tabs left by the earlier ones.
 */
package cms.tmx.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWidget;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.host.Launcher;
import stubs.uap.UapGateway;

/**
 * The start as a user meets it (needs a display, e.g. xvfb-run): the program starts in a folder
 * with its settings, pointing at the UAP gateway stand-in with its seeded user; the sign-in window
 * refuses a wrong password with the program's message, then the right one opens the main window
 * with the user's layout and function modules, and a function opens its part.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

	private static UapGateway gateway;
	private static stubs.http.RestServer rest;
	private static MApplication app;
	private static EModelService ms;
	/**
	 * user.dir as it was before start, put back in stop.
	 */
	private static String userDir;
	private static Path dir;

	@BeforeAll
	static void start() throws Exception {
		// the stand-ins as run.sh starts them: the gateway with reference and market data, the REST server
		stubs.market.MarketBook market = new stubs.market.MarketBook();
		// The gateway serves reference and market data from the same market book the REST server
		// gets.
		gateway = new UapGateway(new stubs.market.MarketUapBook(market));
		// Port 0 lets the system pick a free port; the port actually used is returned and written
		// into the settings.
		int port = gateway.start(0);
		rest = stubs.http.RestServer.start(0, market);
		// Writes a settings folder pointing at both ports, where the program then runs.
		dir = cms.tmx.instructions.WorkbenchFixture.conf(port, rest.getPort());
		userDir = System.getProperty("user.dir");
		// The program reads its settings and makes its folders relative to user.dir, so the switch
		// must happen before the workbench starts.
		System.setProperty("user.dir", dir.toString());
		try {
			// Platform.startup throws IllegalStateException when the toolkit already runs in this
			// JVM; that case is let through.
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		// Without this, closing the last window, such as the sign-in window, would stop the
		// toolkit for the remaining tests.
		Platform.setImplicitExit(false);
		// Started on the JavaFX thread; the application model it returns is what the tests search.
		app = fx(Launcher::startWorkbench);
		ms = app.getContext().get(EModelService.class);
	}

	@AfterAll
	static void stop() {
		gateway.stop();
		rest.stop();
		System.setProperty("user.dir", userDir);
	}

	/**
	 * Runs the call on the JavaFX thread and waits up to 60 s. A call's exception comes back as
	 * ExecutionException, and a call that returns null is used to wait for earlier queued work.
	 */
	private static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> t = new FutureTask<>(c);
		Platform.runLater(t);
		return t.get(60, TimeUnit.SECONDS);
	}

	/** The signed-in user's functions, as the rights service gave them to the menu and the search box. */
	private static List<cms.tmx.app.func.SearchSuggest> functions() {
		// The rights service leaves the function list as JSON text in the core event; Gson reads
		// it into this package's SearchSuggest.
		MEvent core = (MEvent) app.getContext().get(MxDict.CORE_EVENT);
		return new Gson().fromJson(core.getStr("user_func_list"), new TypeToken<List<cms.tmx.app.func.SearchSuggest>>() {
		}.getType());
	}

	/** The function opened as the search box does it. */
	private static void navigate(cms.tmx.app.func.SearchSuggest func) {
		MEvent open = new MEvent();
		// The event carries the part id, the type and the display name, the same keys the search
		// box fills.
		open.put("id", func.getPartId());
		open.put("type", func.getType());
		open.put(MxDict.PART_NAME, func.getName());
		app.getContext().get(MEventService.class).sendEvent(MxTopic.UI_NAVIGATE, open);
	}

	private static MWindow window(String id) {
		// Looks the window up by its element id anywhere in the application model.
		return (MWindow) ms.find(id, app);
	}

	private static Stage stage(String id) {
		return window(id).getContext().get(Stage.class);
	}

	/** Types the user and password into the sign-in window and presses the sign-in button. */
	private static void signIn(String user, String password) throws Exception {
		// Fills the user box's editor and the password field, then fires the sign-in button.
		fx(() -> {
			Stage s = stage("cms.tmx.twin.login");
			((ComboBox<?>) s.getScene().lookup("#combUserID")).getEditor().setText(user);
			((PasswordField) s.getScene().lookup("#txtPwd")).setText(password);
			((Button) s.getScene().lookup("#btnLogin")).fire();
			return null;
		});
		// A second round lets the work queued by the sign-in run before the caller checks
		// anything.
		fx(() -> null);
	}

	/** The start is handled (MonitorAddon's application.start): the web screens' browser folders are made in the working folder. */
	@Test
	@Order(0)
	void theStartMakesTheWebScreensBrowserFolders() throws Exception {
		// Polls up to 10 s, until reportCache exists, before checking all five folders.
		for (int i = 0; i < 100 && !Files.isDirectory(dir.resolve("reportCache")); i++) {
			Thread.sleep(100);
		}
		for (String f : new String[] { "jxbrowserCache", "quoteCache", "algoCache", "xunCache", "reportCache" }) {
			assertTrue(Files.isDirectory(dir.resolve(f)), f);
		}
	}

	@Test
	@Order(1)
	void wrongPasswordIsRefusedWithTheProgramsMessage() throws Exception {
		assertTrue(fx(() -> stage("cms.tmx.twin.login").isShowing()));
		// Before sign-in the main window is not rendered at all.
		assertFalse(window("cms.tmx.twin.main").isToBeRendered());

		signIn("admin", "wrong-password");

		String msg = fx(() -> ((Label) stage("cms.tmx.twin.login").getScene().lookup("#lbMsg")).getText());
		// Any text in the message label counts; the wording itself is not checked.
		assertFalse(msg.isEmpty());
		assertFalse(window("cms.tmx.twin.main").isToBeRendered());
	}

	@Test
	@Order(2)
	void signInOpensTheMainWindowWithTheUsersMenuAndAFunctionOpensItsPart() throws Exception {
		// A failed sign-in does not close the window, so the same window takes the right password.
		signIn("admin", "admin123");

		MEvent core = (MEvent) app.getContext().get(MxDict.CORE_EVENT);
		String user = core.getStr(MxDict.USER_ID);
		assertFalse(user.isEmpty());
		assertTrue(fx(() -> stage("cms.tmx.twin.main").isShowing()));
		assertFalse(window("cms.tmx.twin.login").isToBeRendered());
		// the rights service loaded the user's function modules for the menu and the search box
		List<cms.tmx.app.func.SearchSuggest> funcs = functions();
		assertFalse(funcs.isEmpty());
		// the user's own copy of the layout is the one shown
		MPerspectiveStack stack = ms.findElements(app, "cms.tmx.perstack.main", MPerspectiveStack.class, null).get(0);
		MPerspective shown = stack.getSelectedElement();
		// The selected perspective's id is built as cms.tmx.per.init., then the user id, a dot and
		// the post id, which is the user's own copy of the layout.
		assertEquals("cms.tmx.per.init." + user + "." + core.getStr("post_id"), shown.getElementId());

		// a function chosen (as the search box does it) opens its part as the selected tab
		cms.tmx.app.func.SearchSuggest func = funcs.get(0);
		navigate(func);
		// Two rounds on the JavaFX thread let the navigation and the part's creation it queues
		// both finish.
		fx(() -> null);
		fx(() -> null);

		MPart part = fx(() -> app.getContext().get(EPartService.class).findPart(func.getPartId()));
		assertTrue(part.isToBeRendered());
		assertNotNull(part.getContext());
		// The part stack's widget wraps a JavaFX TabPane; the opened part's tab must be the
		// selected one.
		TabPane tabs = (TabPane) ((WWidget<?>) part.getParent().getWidget()).getWidget();
		assertEquals(func.getName(), fx(() -> tabs.getSelectionModel().getSelectedItem().getText()));
	}
	/** The menu follows the screen opened from the search: its function's cell carries the list's focus mark. */
	@Test
	@Order(3)
	void aScreenOpenedFromTheSearchIsMarkedInTheMenu() throws Exception {
		Scene main = fx(() -> stage("cms.tmx.twin.main").getScene());
		// the user shows the management module, then opens its 系统管理 pane
		fx(() -> {
			// A single primary click on the management module's box, delivered straight to the
			// node.
			Event.fireEvent(main.lookup("#vboxMng"), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, true, false, true, null));
			return null;
		});
		ListView<?> list = fx(() -> {
			TitledPane pane = (TitledPane) main.lookup("#functionVBox").lookupAll(".titled-pane").stream()
					.filter(p -> "系统管理".equals(((TitledPane) p).getText())).findFirst().get();
			// Expands the 系统管理 (system management) pane and returns the list it shows.
			pane.setExpanded(true);
			return (ListView<?>) pane.getContent();
		});
		// the pane opens in an animation, laying its cells out anew: a cell laid out after the
		// screen is activated takes the list's own focus, so the test waits for the cells
		Callable<List<String>> shown = () -> list.lookupAll(".list-cell").stream().filter(c -> c.isVisible())
				.map(c -> ((ListCell<?>) c).getText()).collect(Collectors.toList());
		// Waits up to 10 s until the list has grown to its preferred height and both cells are
		// visible.
		for (int i = 0; i < 100 && (fx(() -> list.getHeight() < list.getPrefHeight())
				|| !fx(shown).containsAll(List.of("用户管理", "更新管理"))); i++) {
			Thread.sleep(100);
		}
		// One more round lets any layout still queued finish before the first screen is opened.
		fx(() -> null);
		List<cms.tmx.app.func.SearchSuggest> funcs = functions();
		for (String name : new String[] { "用户管理", "更新管理" }) {
			cms.tmx.app.func.SearchSuggest func = funcs.stream()
					.filter(f -> f.getName().equals(name) && f.getParentName().isEmpty()).findFirst().get();
			// Opens the function, then waits for exactly its cell to be the only focused visible
			// cell.
			navigate(func);
			Callable<List<String>> marked = () -> list.lookupAll(".list-cell").stream()
					.filter(c -> c.isVisible() && c.isFocused()).map(c -> ((ListCell<?>) c).getText()).collect(Collectors.toList());
			// the mark the user sees once the opening's layout has settled: the same on two looks apart
			for (int i = 0; i < 100 && !(fx(marked).equals(List.of(name)) && fx(() -> null) == null
					&& fx(() -> null) == null && fx(marked).equals(List.of(name))); i++) {
				Thread.sleep(100);
			}
			// Asserts only after the loop saw the same single mark on two reads separated by two
			// rounds, or after 10 s, so a mark that moves during layout does not pass.
			assertEquals(List.of(name), fx(marked));
		}
	}

	@Test
	@Order(5)
	void everyFunctionOfTheMenuOpensItsScreen() throws Exception {
		List<cms.tmx.app.func.SearchSuggest> funcs = functions();
		// Collects every part id that fails, so one run reports them all instead of stopping at
		// the first.
		List<String> failed = new java.util.ArrayList<>();
		// Views still loading after the first wait; the insertion order keeps the failure list in
		// menu order.
		java.util.Map<String, javafx.scene.layout.BorderPane> loading = new java.util.LinkedHashMap<>();
		for (cms.tmx.app.func.SearchSuggest func : funcs) {
			// Entries with a parent name are controls inside a screen, not screens of their own.
			if (!func.getParentName().isEmpty()) {
				// a control of a screen (a right) opens its screen, which is tried as its own entry
				continue;
			}
			navigate(func);
			fx(() -> null);
			fx(() -> null);
			MPart part = fx(() -> app.getContext().get(EPartService.class).findPart(func.getPartId()));
			// A part that cannot be found or has no object failed to open.
			if (part == null || part.getObject() == null) {
				failed.add(func.getPartId());
			} else {
				// its view, loaded in the background, comes into the part's pane
				javafx.scene.layout.BorderPane pane = part.getContext().get(javafx.scene.layout.BorderPane.class);
				// Waits up to 10 s for the view; a part without a pane skips the wait and counts
				// as opened.
				for (int i = 0; pane != null && i < 200 && fx(pane::getCenter) == null; i++) {
					Thread.sleep(50);
				}
				if (pane != null && fx(pane::getCenter) == null) {
					// still loading: it stays open (its view reads where it sits) until the end
					loading.put(func.getPartId(), pane);
					continue;
				}
				try {
					fx(() -> {
						// The true argument removes the part, not only hides it, so opened screens
						// do not pile up in the window.
						app.getContext().get(EPartService.class).hidePart(part, true);
						return null;
					});
				} catch (java.util.concurrent.ExecutionException e) {
					// closed only to keep the window light; how a part closes is not checked here
				}
			}
		}
		// the views still loading get more time before they count as failed
		for (int i = 0; i < 300 && !loading.isEmpty(); i++) {
			Thread.sleep(50);
			for (java.util.Iterator<javafx.scene.layout.BorderPane> it = loading.values().iterator(); it.hasNext();) {
				if (fx(it.next()::getCenter) != null) {
					it.remove();
				}
			}
		}
		// Whatever is still loading is reported with " (no view)" after its part id.
		loading.keySet().forEach(id -> failed.add(id + " (no view)"));
		assertEquals(List.of(), failed);
	}

	/** The tab menu of the right stack: 关闭其他 keeps only the tab it was opened on, then 全部关闭 closes that one too. */
	@Test
	@Order(4)
	void theTabMenuClosesTheOtherTabsThenAll() throws Exception {
		List<cms.tmx.app.func.SearchSuggest> funcs = functions();
		// Opens three screens; the last, 质押出入库, ends up as the selected tab.
		for (String name : new String[] { "用户管理", "更新管理", "质押出入库" }) {
			cms.tmx.app.func.SearchSuggest func = funcs.stream()
					.filter(f -> f.getName().equals(name) && f.getParentName().isEmpty()).findFirst().get();
			navigate(func);
		}
		// the right stack's tabs, where the last one comes in as its opening is done
		Scene main = fx(() -> stage("cms.tmx.twin.main").getScene());
		// Finds the tab pane that holds the 质押出入库 tab, which is the stack that received the three
		// screens.
		Callable<TabPane> stack = () -> main.getRoot().lookupAll(".tab-pane").stream().map(TabPane.class::cast)
				.filter(t -> t.getTabs().stream().anyMatch(tab -> "质押出入库".equals(tab.getText()))).findFirst().orElse(null);
		for (int i = 0; i < 100 && fx(stack) == null; i++) {
			Thread.sleep(100);
		}
		TabPane tabs = fx(stack);
		Callable<List<String>> shown = () -> tabs.getTabs().stream().map(javafx.scene.control.Tab::getText).collect(Collectors.toList());
		// More than two tabs must be open, or 关闭其他 (close others) would have nothing to close.
		assertTrue(fx(shown).size() > 2);
		for (String item : new String[] { "关闭其他", "全部关闭" }) {
			fx(() -> {
				javafx.scene.control.ContextMenu menu = tabs.getSelectionModel().getSelectedItem().getContextMenu();
				// The menu is shown before its item fires, as a right click would show it, and
				// hidden afterwards.
				menu.show(tabs, 0, 0); // as the right click on the tab shows it
				menu.getItems().stream().filter(i -> item.equals(i.getText())).findFirst().get().fire();
				menu.hide();
				return null;
			});
			fx(() -> null);
			// After 关闭其他 only the selected tab, the last one opened, remains; after 全部关闭 (close
			// all) none does.
			assertEquals("关闭其他".equals(item) ? List.of("质押出入库") : List.of(), fx(shown));
		}
	}

	/**
	 * The tab menu's 浮出 moves the screen into a window of its own, at the bounds the handler gives, where the screen shows;
	 * closing the screen's tab there takes the window away.
	 */
	@Test
	@Order(5)
	void theTabMenuDetachesTheScreenIntoAWindowOfItsOwn() throws Exception {
		List<cms.tmx.app.func.SearchSuggest> funcs = functions();
		cms.tmx.app.func.SearchSuggest func = funcs.stream().filter(f -> f.getName().equals("转账查询")).findFirst().get();
		navigate(func);
		// The part is read on the JavaFX thread; the loop below waits up to 10 s for its object
		// and content.
		MPart part = fx(() -> app.getContext().get(EPartService.class).findPart(func.getPartId())); // the model as the JavaFX thread leaves it
		for (int i = 0; i < 100 && fx(() -> part.getObject() == null || ((cms.tmx.javafx.MxPart) part.getObject()).getContent() == null); i++) {
			Thread.sleep(100);
		}
		TabPane tabs = (TabPane) ((WWidget<?>) part.getParent().getWidget()).getWidget();
		// The stack the part started in, kept so the part can be put back at the end.
		MPartStack home = (MPartStack) (Object) part.getParent();
		fx(() -> {
			javafx.scene.control.ContextMenu menu = tabs.getSelectionModel().getSelectedItem().getContextMenu();
			menu.show(tabs, 0, 0);
			// 浮出 (float out) moves the part into a window of its own.
			menu.getItems().stream().filter(i -> "浮出".equals(i.getText())).findFirst().get().fire();
			menu.hide();
			return null;
		});
		fx(() -> null);
		// After floating, the part's parent's parent is the new window, not the main one.
		MWindow win = (MWindow) (Object) part.getParent().getParent();
		assertTrue(win != window("cms.tmx.twin.main") && win.getContext() != null);
		Stage own = win.getContext().get(Stage.class);
		// The handler places the new window at 100, 100, and the screen's content is in that
		// window's scene.
		assertTrue(fx(() -> own.isShowing() && own.getX() == 100 && own.getY() == 100));
		assertEquals(own.getScene(), fx(() -> ((cms.tmx.javafx.MxPart) part.getObject()).getContent().getScene()));
		// The tab is gone from the main stack.
		assertFalse(fx(() -> tabs.getTabs().stream().anyMatch(t -> "转账查询".equals(t.getText()))));
		fx(() -> { // the user closes the floated screen's tab: no window is left over the main one
			// Finds the tab header in the floating window by the Tab object stored in the header
			// node's properties.
			Node header = own.getScene().getRoot().lookupAll(".tab").stream().filter(h -> h.getProperties().get(Tab.class) instanceof Tab
					&& "转账查询".equals(((Tab) h.getProperties().get(Tab.class)).getText())).findFirst().get(); // the tab's header
			// A primary mouse press on the header's close button closes the tab as a user would;
			// the window must close with it.
			Event.fireEvent(header.lookup(".tab-close-button"), new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0,
					MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, true, null));
			return null;
		});
		assertFalse(fx(own::isShowing));
		assertTrue(fx(stage("cms.tmx.twin.main")::isShowing));
		fx(() -> { // the screen goes back to the main stack for the tests after this one: UIServiceImpl.navigate opens none from elsewhere
			// Put back into the main stack because the later tests open this function again, and
			// navigate does not bring a screen back from another window.
			home.getChildren().add(part);
			return null;
		});
	}

	/** The tab menu's 收藏 lists the screen in the home page's 我的收藏 (empty with nothing collected); 取消收藏 takes it off. */
	@Test
	@Order(3)
	void theTabMenuCollectsAScreenIntoMyCollectionAndUncollectsIt() throws Exception {
		List<cms.tmx.app.func.SearchSuggest> funcs = functions();
		cms.tmx.app.func.SearchSuggest func = funcs.stream()
				.filter(f -> f.getName().equals("用户管理") && f.getParentName().isEmpty()).findFirst().get();
		navigate(func);
		Scene main = fx(() -> stage("cms.tmx.twin.main").getScene());
		fx(() -> { // the user shows the home page's panes
			Event.fireEvent(main.lookup("#vboxHome"), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, true, false, true, null));
			return null;
		});
		// Reads the names in the home page's 我的收藏 (my collection) list.
		Callable<List<String>> collected = () -> ((ListView<?>) ((TitledPane) main.lookup("#functionVBox").lookupAll(".titled-pane")
				.stream().filter(p -> "我的收藏".equals(((TitledPane) p).getText())).findFirst().get()).getContent()).getItems().stream()
				.map(f -> ((cms.tmx.entity.FuncModule) f).getName()).collect(Collectors.toList());
		// Nothing is collected before the first 收藏 (collect).
		assertEquals(List.of(), fx(collected));
		fx(() -> null);
		MPart part = fx(() -> app.getContext().get(EPartService.class).findPart(func.getPartId()));
		TabPane tabs = (TabPane) ((WWidget<?>) part.getParent().getWidget()).getWidget();
		// 收藏 adds the screen to the list and 取消收藏 (uncollect) removes it again, so the list ends
		// empty.
		for (String item : new String[] { "收藏", "取消收藏" }) {
			fx(() -> {
				// The menu is taken from the 用户管理 tab itself, not from the selected tab.
				javafx.scene.control.ContextMenu menu = tabs.getTabs().stream().filter(tab -> "用户管理".equals(tab.getText()))
						.findFirst().get().getContextMenu();
				menu.show(tabs, 0, 0);
				menu.getItems().stream().filter(i -> item.equals(i.getText())).findFirst().get().fire();
				menu.hide();
				return null;
			});
			fx(() -> null);
			assertEquals("收藏".equals(item) ? List.of("用户管理") : List.of(), fx(collected));
		}
	}
}
