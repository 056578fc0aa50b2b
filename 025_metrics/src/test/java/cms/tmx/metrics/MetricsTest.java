/*
 * Drives 025_metrics' web screens end to end in one started workbench, seeded with one account. A
 * REST server from stubs.http listens on the port the settings name, and a client page is copied
 * into the working folder. Each test opens a part through the UI service and waits for its
 * WebView, then reads page elements or sends topics through the page's form with ask and parses
 * the JSON reply. UI work runs through fx, and slow steps are polled with waitFor. All tests share
 * the state that start builds and stop tears down.
 */
package cms.tmx.metrics;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static cms.tmx.instructions.WorkbenchFixture.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.IUIService;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.proto.account.PExtAccnt;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.instructions.WorkbenchFixture.Step;
import cms.tmx.jxb.WebBrowserService;
import cms.tmx.metrics.topic.handler.impl.DownloadHandlerDialog;
import cms.tmx.metrics.views.CorpviewPart;
import cms.tmx.metrics.views.CreditWebBrowserPart;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teamdev.jxbrowser.chromium.javafx.BrowserView;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.http.RestServer;

/**
 * 025_metrics' web screens in the started program, signed in against the gateway stand-in, with the
 * REST stand-in (web API and the credit system's sign-in and pages) and the web clients' stand-in
 * pages in the working folder (needs a display, e.g. xvfb-run). Each screen loads its client page on
 * its route; the page calls the topic handlers through MSG_SERVICE as the real pages do, and the
 * answers come from what the stand-ins keep or seed.
 */
class MetricsTest {
	private static WorkbenchFixture wb;
	private static RestServer rest;

	/**
	 * The order matters: the fixture comes first because the REST server's port is read from its
	 * settings, and the pages must be in the folder before the browsers are made again.
	 */
	@BeforeAll
	static void start() throws Throwable {
		// the account A0001 with its fund account F0001 and its Shanghai security account S0001
		wb = new WorkbenchFixture(
				record(PExtAccnt.ExtAccntDetails.newBuilder(), "party_id: 'D0001' product_id: 'PD1' ext_accnt {"
						+ " accnt_id: 'A0001' investor_id: 'I0001' broker_id: '99999' sec_exchange: 'XSHG' status: 1 }"),
				record(PAccount.ExtFundAccnt.newBuilder(), "ext_accnt_id: 'F0001' parent_accnt_id: 'A0001'"
						+ " market_grp: 'CCS' investor_id: 'I0001' broker_id: '99999' status: 1 risk_agreement: 1"),
				record(PAccount.ExtSecAccnt.newBuilder(), "ext_sec_accnt_id: 'S0001' investor_sec_id: 'S0001'"
						+ " ext_accnt_id: 'F0001' market_grp: 'CCS' market: 'XSHG' sub_market: 'A' investor_id: 'I0001'"));
		// the REST stand-in on the free port that the fixture's settings name for every web address
		// (the credit sign-in reads its address once, at the start)
		rest = RestServer.start(URI.create(wb.ctx.get(MConfService.class).getValue("credit.url")).getPort());
		// the web clients' pages in the working folder, as run.sh puts them there; the browsers made
		// at the start, before they were there, are put away
		Path base = Paths.get((String) wb.ctx.get("base.path"));
		// The same client.html is copied to six places, for example "cms-web/client" becomes
		// web/cms-web/client.html; the parent folder is created first. Files.copy throws if the
		// target already exists, so the base path must be free of these pages when start runs.
		for (String page : new String[] { "cms-web/client", "xuncetech-web/client", "cms-report/client", "quote/index",
				"algo-web/index", "credit-web/index" }) {
			try (InputStream in = MetricsTest.class.getResourceAsStream("/web/client.html")) {
				Files.createDirectories(base.resolve("web/" + page).getParent());
				Files.copy(in, base.resolve("web/" + page + ".html"));
			}
		}
		// Each pair makes a browser of one kind and destroys it at once; the quote kind goes
		// through the pair twice.
		WebBrowserService browsers = wb.ctx.get(WebBrowserService.class);
		browsers.destroyBrowser(browsers.createBrowser());
		browsers.destroyBrowser(browsers.createXunBrowser());
		browsers.destroyBrowser(browsers.createReportBrowser());
		browsers.destroyBrowser(browsers.createQuoteBrowser());
		browsers.destroyBrowser(browsers.createQuoteBrowser());
		browsers.destroyBrowser(browsers.createCreditBrowser());
	}

	@AfterAll
	static void stop() {
		// The REST server is stopped before the workbench.
		rest.stop();
		wb.stop();
	}

	/** The menu's function opened: its part object. */
	private static Object open(String id) throws Throwable {
		// Navigation and the part lookup both run in one fx call, so the part exists by the time
		// findPart runs. The object returned is the part's object, which callers cast to the part
		// class they expect.
		return fx(() -> {
			MEvent open = new MEvent();
			open.put("id", id);
			open.put(MxDict.PART_NAME, id);
			wb.ctx.get(IUIService.class).navigate(open);
			return wb.ctx.get(EPartService.class).findPart(id).getObject();
		});
	}

	/** The page in the part's pane, once one is there. */
	private static WebEngine page(String id) throws Throwable {
		// The MPart is found once; the step below reads the BorderPane in its context on each run.
		// It returns null until the center holds a BrowserView whose first child is the WebView,
		// and only then returns that WebView's engine.
		MPart part = fx(() -> wb.ctx.get(EPartService.class).findPart(id));
		Step<WebEngine> engine = () -> {
			BrowserView view = (BrowserView) part.getContext().get(BorderPane.class).getCenter();
			return view == null || view.getChildren().isEmpty() ? null : ((WebView) view.getChildren().get(0)).getEngine();
		};
		// If waitFor gives up, the second run can still return null, and the caller fails on its
		// first use of the page.
		waitFor(() -> fx(engine) != null);
		return fx(engine);
	}

	/**
	 * Up to 300 checks, 100 ms apart (about 30 s). It returns quietly on timeout, which is why the
	 * tests check the same condition again with an assertion. An exception from done propagates.
	 */
	private static void waitFor(Step<Boolean> done) throws Throwable {
		for (int i = 0; i < 300 && !done.run(); i++) {
			Thread.sleep(100);
		}
	}

	/** The text of the page's element, "" while it is not there. */
	private static String text(WebEngine page, String id) throws Throwable {
		// executeScript returns an Object, so String.valueOf turns the answer into text. The id is
		// placed inside single quotes in the script, so it must contain no single quote.
		return fx(() -> String.valueOf(page.executeScript(
				"(function(e){return e ? e.textContent : ''})(document.getElementById('" + id + "'))")));
	}

	/** The topic sent from the page's form, as a user of the page does; the reply it shows. */
	private static JsonObject ask(WebEngine page, String topic, String json) throws Throwable {
		// The topic goes in raw between single quotes. The data is turned into a JavaScript string
		// literal by Gson, so {"a":1} is sent as "{\"a\":1}" and its quotes survive. The reply is
		// read in the same script, right after the click, so the page must have written it by
		// then. An empty or non-object reply makes the parse below throw.
		String reply = fx(() -> (String) page.executeScript("document.getElementById('topic').value='" + topic + "';"
				+ "document.getElementById('data').value=" + new Gson().toJson(json) + ";"
				+ "document.getElementById('send').click();document.getElementById('reply').textContent"));
		return JsonParser.parseString(reply).getAsJsonObject();
	}

	/** The alerts the screens show are closed, as the user does, while the test runs. */
	private static Thread closeAlerts() {
		// Every 200 ms, every Stage with a modality other than NONE is closed. The windows are
		// collected into a list first, because closing them changes Window.getWindows() while it
		// is being walked.
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(200);
					fx(() -> {
						Window.getWindows().stream().filter(w -> w instanceof Stage && ((Stage) w).getModality() != Modality.NONE)
								.collect(Collectors.toList()).forEach(w -> ((Stage) w).close());
						return null;
					});
				} catch (Throwable e) {
					// Any Throwable ends the loop. That includes the InterruptedException from
					// sleep, so interrupt() is how a test stops the thread.
					return;
				}
			}
		});
		// A daemon thread, so it never keeps the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** The cms-web page of the account asset screen, on its route. */
	private static WebEngine assetPage() throws Throwable {
		open("cms.tmx.metrics.part.AccountAssetPart");
		WebEngine page = page("cms.tmx.metrics.part.AccountAssetPart");
		// Both conditions are needed: the route shows that the page has reached /manage-account,
		// and a non-empty user shows that the page has received the signed-in user.
		waitFor(() -> "/manage-account".equals(text(page, "route")) && !text(page, "user").isEmpty());
		return page;
	}

	@Test
	void aWebScreenOpensItsClientPageOnItsRouteWithTheSignedInUser() throws Throwable {
		WebEngine page = assetPage();
		assertEquals("/manage-account", text(page, "route"));
		// matches takes a regular expression, so the dots in the pattern match any character.
		assertTrue(fx(() -> page.getLocation()).matches("file:.*/web/cms-web/client.html#/manage-account"));
		String userId = wb.ctx.get(IBaseApi.class).getUserId();
		assertEquals(userId, JsonParser.parseString(text(page, "user")).getAsJsonObject().get("userId").getAsString());

		// the page signs in to the web services: the session with the tokens the web API handed out
		fx(() -> page.executeScript("document.getElementById('signIn').click()"));
		JsonObject session = JsonParser.parseString(text(page, "session")).getAsJsonObject();
		assertEquals(userId, session.get("userId").getAsString());
		assertFalse(session.get("accessToken").getAsString().isEmpty());
	}

	@Test
	void thePageQueriesTheAccountsAndTheSecuritiesTheServersHold() throws Throwable {
		WebEngine page = assetPage();
		JsonObject accounts = ask(page, "getFundAccounts", "");
		assertTrue(accounts.get("success").getAsBoolean());
		// The loop keeps the last account whose id is F0001. If none matches, fund stays null and
		// the next line throws.
		JsonObject fund = null; // the test's own account among the seeded ones
		for (JsonElement e : accounts.getAsJsonArray("res")) {
			fund = "F0001".equals(e.getAsJsonObject().get("extAccntId").getAsString()) ? e.getAsJsonObject() : fund;
		}
		assertEquals("F0001", fund.get("extAccntId").getAsString());
		assertEquals("S0001", fund.getAsJsonArray("secAccnts").get(0).getAsJsonObject().get("secAccntId").getAsString());

		JsonArray items = ask(page, "getStarRefitems", "").getAsJsonArray("res");
		// The array's text is passed as the message, so a failure shows what was returned.
		assertTrue(items.toString().contains("\"code\":\"600000\""), items.toString());
	}

	@Test
	void unknownTopicIsRefused() throws Throwable {
		JsonObject r = ask(assetPage(), "noSuchTopic", "{}");
		assertFalse(r.get("success").getAsBoolean());
		assertEquals("无效主题", r.get("message").getAsString());
	}

	@Test
	void creditScreenSignsInAndOpensThePageOfTheCreditServer() throws Throwable {
		CorpviewPart part = (CorpviewPart) open("cms.tmx.metrics.part.CorpviewPart");
		WebEngine page = page("cms.tmx.metrics.part.CorpviewPart");
		String server = wb.ctx.get(MConfService.class).getValue("credit.tk.url");
		waitFor(() -> text(page, "address").startsWith("/CMSec/cirp/"));
		assertEquals(server + "/CMSec/cirp/#/corpview", fx(() -> page.getLocation()));
		assertTrue(text(page, "session").startsWith("session "));
		// A space becomes %20, while "!", "(" and ")" are left as they are.
		assertEquals("a%20b!(x)", part.encode("a b!(x)"));
	}

	@Test
	void downloadDialogLoadsItsViewAndCancelsThroughTheDialog() throws Throwable {
		// Both objects are built by injection from the workbench context, on the FX thread.
		DownloadHandlerDialog obj = fx(() -> ContextInjectionFactory.make(DownloadHandlerDialog.class, wb.ctx));
		MxDialog dlg = fx(() -> ContextInjectionFactory.make(DialogFactory.class, wb.ctx).create(obj, "文件"));
		// The dialog's own cancel button is handed to the view, so firing the view's #cancelBtn
		// below ends with the dialog's result set to CANCEL.
		obj.setCancel(dlg.getButton(ButtonType.CANCEL));

		fx(() -> {
			((Button) dlg.getDialogPane().lookup("#cancelBtn")).fire();
			return null;
		});
		assertEquals(ButtonType.CANCEL, dlg.getResult());
		assertNotNull(dlg.getDialogPane().lookup("#openFileBtn"));
	}

	@Test
	void aPaneSavedByThePageIsListedOpenedOnItsRouteAndDeleted() throws Throwable {
		WebEngine page = assetPage();
		// The pane is saved under its menu id cp1.
		String pane = "{\"menu\":{\"id\":\"cp1\",\"name\":\"我的面板\"},\"layout\":[1,2]}";
		assertTrue(ask(page, "saveCustomPane", pane).get("success").getAsBoolean());
		JsonObject all = ask(page, "getAllCustomPane", "");
		// Each entry of res is itself a JSON text, so it is parsed a second time to read its id.
		assertEquals("cp1", JsonParser.parseString(all.getAsJsonArray("res").get(0).getAsString()).getAsJsonObject()
				.get("id").getAsString());
		// The saved and returned panes are compared as parsed trees, not as text.
		assertEquals(JsonParser.parseString(pane), JsonParser.parseString(ask(page, "getPaneDetailById", "cp1").get("res").getAsString()));

		// chosen from the menu, the pane opens in a quote page on its route
		MEvent choose = new MEvent();
		choose.put("id", "cp1");
		choose.put(MxDict.PART_NAME, "我的面板");
		wb.ctx.get(MEventService.class).sendEvent(MxTopic.UI_NAVIGATE_CUSTOM_PANE, choose);
		// The opened part's id joins the custom pane part's id and the pane id with "&_&".
		WebEngine opened = page("cms.tmx.metrics.part.customizePane&_&cp1");
		waitFor(() -> "/quotes/customizePage/cp1".equals(text(opened, "route")));
		assertEquals("/quotes/customizePage/cp1", text(opened, "route"));
		assertTrue(fx(() -> opened.getLocation()).contains("/web/quote/index.html#"));

		assertTrue(ask(page, "delCustomPane", "cp1").get("success").getAsBoolean());
		// With cp1, the only pane saved here, deleted, listing the panes reports failure instead
		// of an empty list.
		assertFalse(ask(page, "getAllCustomPane", "").get("success").getAsBoolean());
		// a pane without a menu id is not saved
		assertFalse(ask(page, "saveCustomPane", "{\"layout\":[]}").get("success").getAsBoolean());
	}

	@Test
	void aCreditPageOpensAnotherInATabAndAnUnknownTokenIsRefused() throws Throwable {
		open("cms.tmx.metrics.part.CorpviewPart");
		WebEngine page = page("cms.tmx.metrics.part.CorpviewPart");
		waitFor(() -> text(page, "address").startsWith("/CMSec/"));
		// The page asks for the credit token through its topic; success with a non-empty token is
		// required before the tab checks.
		JsonObject token = ask(page, "getCreditToken", "");
		assertTrue(token.get("success").getAsBoolean());
		assertFalse(token.get("res").getAsString().isEmpty());

		// a page of the credit server (HTML) opens in the credit tab
		String server = wb.ctx.get(MConfService.class).getValue("credit.tk.url");
		// The pool page's address is built on the credit server's address from the settings.
		String pool = server + "/ProjIndiv/CMSec/cirp/poolManage/bondPoolList.html";
		// An HTML page of the credit server is opened in the credit server tab, not downloaded.
		assertTrue(ask(page, "opentabOrDownload", "{\"url\":\"" + pool + "\",\"tabName\":\"债券池\"}").get("success").getAsBoolean());
		WebEngine tab = page("cms.tmx.metrics.part.CreditNewServerTabPane");
		waitFor(() -> "/ProjIndiv/CMSec/cirp/poolManage/bondPoolList.html".equals(text(tab, "address")));
		assertEquals("/ProjIndiv/CMSec/cirp/poolManage/bondPoolList.html", text(tab, "address"));
		assertEquals(pool, fx(() -> tab.getLocation()));

		// the sign-in service refuses a token it did not hand out
		CreditWebBrowserPart part = (CreditWebBrowserPart) fx(
				() -> wb.ctx.get(EPartService.class).findPart("cms.tmx.metrics.part.CreditNewServerTabPane").getObject());
		// The path sends the token x through the sign-in redirect, with the pool address encoded
		// as the uri parameter; initWebBrowser then loads that path.
		part.setPath(wb.ctx.get(MConfService.class).getValue("credit.url") + "/Auth/RedirectUri?token=x&uri=" + part.encode(pool));
		part.initWebBrowser();
		// The page is looked up again on each run instead of reusing tab, so the engine the pane
		// holds after initWebBrowser is the one read.
		Step<String> shown = () -> {
			WebEngine now = page("cms.tmx.metrics.part.CreditNewServerTabPane");
			return fx(() -> now.getDocument() == null ? "" : now.getDocument().getDocumentElement().getTextContent());
		};
		waitFor(() -> shown.run().contains("token 无效"));
		assertTrue(shown.run().contains("token 无效"));
	}

	@Test
	void aPageOpensARouteOfTheCreditClientInATab() throws Throwable {
		JsonObject r = ask(assetPage(), "openTab", "{\"type\":\"credit\",\"url\":\"/bondview\",\"tabName\":\"债券视图\"}");
		assertTrue(r.get("success").getAsBoolean());
		WebEngine tab = page("cms.tmx.metrics.part.CreditNewTabPane");
		waitFor(() -> "/bondview".equals(text(tab, "route")));
		assertEquals("/bondview", text(tab, "route"));
		assertTrue(fx(() -> tab.getLocation()).contains("/web/credit-web/index.html#"));
	}

	@Test
	void aDownloadOfWhatTheServersDoNotGiveFails() throws Throwable {
		WebEngine page = assetPage();
		// The failed downloads below show alerts; this thread closes them so the test is not left
		// waiting on a modal window.
		Thread closing = closeAlerts();
		JsonObject r = ask(page, "downloadFile", "{\"url\":\"/workflow/file/download?fileName=none\",\"fileName\":\"a.txt\"}");
		assertFalse(r.get("success").getAsBoolean());
		// Only the start of the message is checked; the whole reply is shown if it differs.
		assertTrue(r.get("message").getAsString().startsWith("下载异常：请求失败 404"), r.toString());
		// bytes handed over by the page: none, no file
		r = ask(page, "downloadBinaryFile", "{\"name\":\"a.txt\"}");
		assertFalse(r.get("success").getAsBoolean());
		assertEquals("下载异常", r.get("message").getAsString());
		// a page behind a token the credit server refuses: neither opened nor downloaded
		String refused = wb.ctx.get(MConfService.class).getValue("credit.url") + "/Auth/RedirectUri?token=x&uri=y";
		// The address carries the token x, which the sign-in service refuses with 401.
		r = ask(page, "opentabOrDownload", "{\"url\":\"" + refused + "\"}");
		assertFalse(r.get("success").getAsBoolean());
		assertTrue(r.get("message").getAsString().startsWith("请求异常：请求失败 401"), r.toString());
		// Interrupting the thread makes its sleep throw, which ends the loop in closeAlerts.
		closing.interrupt();
	}

	@Test
	void theCreditUserListShowsItsPageWithTheSignedInUser() throws Throwable {
		open("cms.tmx.metrics.part.RedirectUserListPart");
		WebEngine page = page("cms.tmx.metrics.part.RedirectUserListPart");
		// Both the address under /Right/ and a non-empty user are waited for, as the next two
		// asserts read both.
		waitFor(() -> text(page, "address").startsWith("/Right/") && !text(page, "user").isEmpty());
		assertEquals("/Right/UserList.aspx", text(page, "address"));
		assertEquals(wb.ctx.get(IBaseApi.class).getUserId(),
				JsonParser.parseString(text(page, "user")).getAsJsonObject().get("userId").getAsString());
	}

	@Test
	void theMarketMakerScreenShowsTheClientPageWithTheSignedInUser() throws Throwable {
		open("cms.tmx.metrics.part.StcMarketMakerPart");
		WebEngine page = page("cms.tmx.metrics.part.StcMarketMakerPart"); // stc.url: the REST stand-in's root
		waitFor(() -> !text(page, "user").isEmpty());
		assertEquals(wb.ctx.get(IBaseApi.class).getUserId(),
				JsonParser.parseString(text(page, "user")).getAsJsonObject().get("userId").getAsString());
	}

	@Test
	void theReportPageReachesItsJavaObjectInAPooledBrowser() throws Throwable {
		open("cms.tmx.metrics.part.ReportWeb");
		WebEngine page = page("cms.tmx.metrics.part.ReportWeb");
		waitFor(() -> "/report-web".equals(text(page, "route")));
		// !! turns window.JAVA into a boolean, true only once the Java object has been set on the
		// page.
		waitFor(() -> fx(() -> (Boolean) page.executeScript("!!window.JAVA")));
		assertEquals(Boolean.TRUE, fx(() -> page.executeScript("!!window.JAVA")));
	}
}
