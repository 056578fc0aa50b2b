package cms.tmx.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;
import cms.tmx.data.impl.MarketDataMngImpl;
import cms.tmx.data.impl.RefDataMngImpl;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IPartyService;
import cms.tmx.manage.IPortfolioService;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.manage.IUserService;
import cms.tmx.manage.IWorkFlowService;
import cms.tmx.control.FxTest;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.jxb.WebBrowserService;
import cms.tmx.jxb.WebBrowserServiceImp;
import cms.tmx.manage.ManageFixture;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.PortfolioMngServiceImpl;
import cms.tmx.manage.models.SecAccountMngServiceImpl;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.manage.models.WorkFlowMngServiceImpl;
import cms.tmx.metrics.service.impl.WebLoginServiceImpl;
import cms.tmx.metrics.service.impl.WebMsgServiceImpl;
import cms.tmx.metrics.topic.handler.impl.DownloadHandlerDialog;
import cms.tmx.metrics.views.CorpviewPart;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.rights.RightAddon;
import cms.tmx.web.api.addon.WebApiAddon;

import com.google.gson.JsonObject;
import com.teamdev.jxbrowser.chromium.javafx.BrowserView;
import com.google.gson.JsonParser;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.http.RestServer;

/**
 * 025_metrics' services, web topic handlers and views as the web pages and the host reach them,
 * against the REST and UAP stand-ins.
 */
class MetricsTest {

	@TempDir
	static Path dir;
	static ManageFixture fx;
	static RestServer rest;

	@BeforeAll
	static void start() throws Exception {
		rest = RestServer.start(0);
		fx = new ManageFixture(dir);
		MConfService cs = fx.ctxt.get(MConfService.class);
		String base = "http://127.0.0.1:" + rest.getPort();
		cs.setValue("web.domain", base + "/");
		cs.setValue("credit.url", base);
		cs.setValue("credit.tk.url", base + "/tk");
		fx.ctxt.set("base.path", dir.toString());
		MEvent core = (MEvent) fx.ctxt.get("core_event");
		core.putStr("user_id", "10000000001");
		core.putStr("post_id", "P1");
		// no workbench here: no part is found
		fx.ctxt.set(EPartService.class, (EPartService) Proxy.newProxyInstance(EPartService.class.getClassLoader(),
				new Class<?>[] { EPartService.class }, (p, m, a) -> null));
		fx.ctxt.set(EModelService.class, null);
		fx.ctxt.set(MApplication.class, null);
		// the services that the handlers' models take, as ManageAddon and DataAddon publish them
		fx.ctxt.set(ISecAccountService.class, fx.make(SecAccountMngServiceImpl.class));
		fx.ctxt.set(IFundAccountService.class, fx.make(FundAccountMngServiceImpl.class));
		fx.ctxt.set(IPartyService.class, fx.make(PartyMngServiceImpl.class));
		fx.ctxt.set(IPortfolioService.class, fx.make(PortfolioMngServiceImpl.class));
		fx.ctxt.set(IAccountService.class, fx.make(AccountMngServiceImpl.class));
		fx.ctxt.set(IWorkFlowService.class, fx.make(WorkFlowMngServiceImpl.class));
		fx.ctxt.set(IUserService.class, fx.make(UserMngServiceImpl.class));
		fx.make(RightAddon.class);
		fx.make(WebApiAddon.class);
		fx.ctxt.set(ScheduledExecutorService.class, Executors.newScheduledThreadPool(1));
		fx.ctxt.set(IRefDataMng.class, fx.make(RefDataMngImpl.class));
		fx.ctxt.set(IMarketDataMng.class, fx.make(MarketDataMngImpl.class));
		fx.ctxt.set(InstructionModel.class, null);
		FxTest.start();
		fx.ctxt.set(Stage.class, FxTest.onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(new BorderPane()));
			return stage;
		}));
	}

	@AfterAll
	static void stop() {
		fx.stop();
		rest.stop();
	}

	private static JsonObject ask(WebMsgServiceImpl msg, String topic, String json) {
		return JsonParser.parseString(msg.getMsgFromClient(topic, json)).getAsJsonObject();
	}

	@Test
	void webSignInKeepsTheTokensAndRefusesAnUnknownUser() throws Exception {
		IBaseApi base = fx.ctxt.get(IBaseApi.class);
		WebLoginServiceImpl login = fx.make(WebLoginServiceImpl.class);
		CountDownLatch done = new CountDownLatch(1);
		fx.ctxt.get(MEventService.class).subscribe("token.done", e -> done.countDown());

		base.setUserId("10000000001");
		assertTrue(login.login());
		assertTrue(done.await(5, TimeUnit.SECONDS));
		JsonObject session = JsonParser.parseString(login.loginWithUserInfoReturn()).getAsJsonObject();
		assertEquals("10000000001", session.get("userId").getAsString());
		assertEquals(base.getAccessToken(), session.get("accessToken").getAsString());
		assertEquals("blue", session.get("theme").getAsString());

		base.setUserId("10000000009");
		assertFalse(login.login());
		assertNull(login.loginWithUserInfoReturn());
		base.setUserId("10000000001");
	}

	@Test
	void customPaneIsSavedListedReadAndDeleted() {
		WebMsgServiceImpl msg = fx.make(WebMsgServiceImpl.class);
		MEvent added = new MEvent();
		fx.ctxt.get(MEventService.class).subscribe("ADD_CUSTOM_PANE", e -> added.putAll(e));
		String pane = "{\"menu\":{\"id\":\"cp1\",\"name\":\"我的面板\"},\"layout\":[1,2]}";

		assertTrue(ask(msg, "saveCustomPane", pane).get("success").getAsBoolean());
		assertEquals("我的面板", added.getStr("part_name"));
		JsonObject all = ask(msg, "getAllCustomPane", "");
		assertEquals("cp1", JsonParser.parseString(all.getAsJsonArray("res").get(0).getAsString())
				.getAsJsonObject().get("id").getAsString());
		assertEquals(JsonParser.parseString(pane),
				JsonParser.parseString(ask(msg, "getPaneDetailById", "cp1").get("res").getAsString()));

		assertTrue(ask(msg, "delCustomPane", "cp1").get("success").getAsBoolean());
		assertFalse(ask(msg, "getAllCustomPane", "").get("success").getAsBoolean());
		// a pane without a menu id is not saved
		assertFalse(ask(msg, "saveCustomPane", "{\"layout\":[]}").get("success").getAsBoolean());
	}

	@Test
	void unknownTopicAndUnopenablePartAreRefused() {
		WebMsgServiceImpl msg = fx.make(WebMsgServiceImpl.class);
		JsonObject r = ask(msg, "noSuchTopic", "{}");
		assertFalse(r.get("success").getAsBoolean());
		assertEquals("无效主题", r.get("message").getAsString());
		assertFalse(ask(msg, "openTab", "{\"type\":\"credit\",\"url\":\"/x\"}").get("success").getAsBoolean());
		assertTrue(ask(msg, "logMsg", "{\"level\":2,\"message\":\"page up\"}").get("success").getAsBoolean());
	}

	@Test
	void creditPageOpensTheAddressOfTheSettings() throws Exception {
		fx.ctxt.set(WebBrowserService.class, fx.make(WebBrowserServiceImp.class));
		fx.ctxt.set(BorderPane.class, FxTest.onFx(BorderPane::new));
		CorpviewPart part = fx.make(CorpviewPart.class);
		String base = fx.ctxt.get(MConfService.class).getValue("credit.url");

		// the credit server's token redirect, carrying the page on the token server (or that page,
		// once a server redirects to it)
		String page = base + "/tk/CMSec/cirp/#/corpview";
		assertTrue(FxTest.await(() -> location().startsWith(base + "/Auth/RedirectUri?token=")
				&& location().endsWith("&uri=" + part.encode(page)) || location().equals(page), 10000));
		assertEquals("a%20b!(x)", part.encode("a b!(x)"));
	}

	/** The address of the page in the part's pane (called on the FX thread). */
	private static String location() {
		BrowserView view = (BrowserView) fx.ctxt.get(BorderPane.class).getCenter();
		return view == null || view.getChildren().isEmpty() ? ""
				: ((WebView) view.getChildren().get(0)).getEngine().getLocation();
	}

	@Test
	void downloadDialogLoadsItsViewAndCancelsThroughTheDialog() throws Exception {
		DownloadHandlerDialog obj = fx.make(DownloadHandlerDialog.class);
		MxDialog dlg = FxTest.onFx(() -> fx.make(DialogFactory.class).create(obj, "文件"));
		obj.setCancel(dlg.getButton(ButtonType.CANCEL));

		FxTest.onFx(() -> {
			((Button) dlg.getDialogPane().lookup("#cancelBtn")).fire();
			return null;
		});
		assertEquals(ButtonType.CANCEL, dlg.getResult());
		assertNotNull(dlg.getDialogPane().lookup("#openFileBtn"));
	}
}
