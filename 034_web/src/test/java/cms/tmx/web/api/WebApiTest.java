/*
 * Runs the web API implementations against a local REST server on a free port, with configuration
 * read from a temporary user.dir. start must run first. It copies client.properties and log4j2.xml
 * from the test resources, writes user.properties with web.domain pointing at the server, and
 * switches user.dir before building the event, config and base API services. Every service under
 * test comes from make, which injects from ctxt through the tests' own injector. The tests share
 * IBaseApi and the server's data, so a user id set by one test stays for the next.
 */
package cms.tmx.web.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.imp.BaseApiImpl;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.imps.MConfServiceImp;
import cms.tmx.core.imps.MEventServiceImp;
import cms.tmx.define.IDictMap;
import cms.tmx.define.imp.DefineAddon;
import cms.tmx.entity.web.asset.GetPortfolioAssetReq;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.entity.web.settings.OrderTipsSettings;
import cms.tmx.entity.web.workflow.ComplateTaskReq;
import cms.tmx.entity.web.workflow.GetWorkflowLogReq;
import cms.tmx.entity.web.workflow.WorkflowAttachment;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.javafx.MxNode;
import cms.tmx.web.api.asset.AssetApiImpl;
import cms.tmx.web.api.core.HttpClientService;
import cms.tmx.web.api.interaction.WebInteraction;
import cms.tmx.web.api.settings.impl.UserSettingsApiImpl;
import cms.tmx.web.api.workflow.impl.WorkflowLogApiImpl;
import cms.tmx.web.api.workflow.impl.WorkflowTemplateApiImpl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import okhttp3.Response;

import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.IInjector;
import org.eclipse.e4.core.di.InjectorFactory;
import org.eclipse.e4.core.internal.contexts.ContextObjectSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.http.RestServer;

/**
 * 034_web's services against the REST stand-in, whose address is web.domain in a user.properties of
 * a temporary user.dir.
 */
class WebApiTest {

	@TempDir
	static Path dir;

	private static RestServer server;
	private static String oldUserDir;
	private static IEclipseContext ctxt;
	/** An injector of the tests' own: the default one keeps @Singleton services for the whole JVM. */
	private static final IInjector injector = InjectorFactory.makeInjector();

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the server choose a free port, which getPort reads back for web.domain.
		server = RestServer.start(0);
		oldUserDir = System.getProperty("user.dir");
		Path conf = Files.createDirectories(dir.resolve("conf"));
		for (String name : new String[] { "client.properties", "log4j2.xml" }) {
			// A missing resource gives a null stream, and start then fails at Files.copy.
			try (InputStream in = WebApiTest.class.getResourceAsStream("/conf/" + name)) {
				Files.copy(in, conf.resolve(name));
			}
		}
		Files.write(conf.resolve("user.properties"),
				("web.domain=http://127.0.0.1:" + server.getPort() + "/\n").getBytes(StandardCharsets.UTF_8));
		// This is switched before any service is made, so services built afterwards read the
		// temporary configuration.
		System.setProperty("user.dir", dir.toString());
		ctxt = EclipseContextFactory.create();
		// Each service is put into ctxt once made, so services made later are injected with these
		// same instances.
		MEventServiceImp es = make(MEventServiceImp.class);
		ctxt.set(MEventService.class, es);
		ctxt.set(MConfService.class, make(MConfServiceImp.class));
		ctxt.set(IBaseApi.class, make(BaseApiImpl.class));
		// the dictionary that enums' toString reads when gson meets them, as the program's
		// DefineAddon and MxNodeFactory set it
		make(DefineAddon.class);
		MxNode.setDictMap(ctxt.get(IDictMap.class));
	}

	@AfterAll
	static void stop() {
		System.setProperty("user.dir", oldUserDir);
		server.stop();
	}

	private static <T> T make(Class<T> c) {
		// Fields and constructor arguments are resolved from ctxt. A class that is @Singleton,
		// such as HttpClientService, is made once per injector and then shared by all the tests.
		return injector.make(c, ContextObjectSupplier.getObjectSupplier(ctxt, injector));
	}

	@Test
	void savedSettingIsReadBack() throws MException {
		UserSettingsApiImpl api = make(UserSettingsApiImpl.class);
		OrderTipsSettings s = new OrderTipsSettings();
		s.setFuncPanelType("0");
		s.setMenuId("000001");
		s.setOrderTone("ding.wav");
		// The settings are saved and then read back by panel type and menu id, and getAllSettings
		// is keyed by menu id.
		api.updateSettingsDetail(s);

		BaseSettings back = api.getSettingsDetail("0", "000001");
		assertEquals("ding.wav", ((OrderTipsSettings) back).getOrderTone());
		Map<String, BaseSettings> all = api.getAllSettings();
		assertEquals("ding.wav", ((OrderTipsSettings) all.get("000001")).getOrderTone());
	}

	@Test
	void signInTakesTheSeedUserOnly() {
		HttpClientService http = make(HttpClientService.class);
		IBaseApi base = ctxt.get(IBaseApi.class);
		// The seed user id must sign in, and the second id must make loginAndSetToken return
		// false.
		base.setUserId("10000000001");
		assertTrue(http.loginAndSetToken());
		// A successful sign-in stores the client token that later token-bearing requests send as
		// Bearer.
		assertNotNull(base.getCmstmxToken());

		base.setUserId("10000000009");
		assertFalse(http.loginAndSetToken());
	}

	@Test
	void completedTaskIsLoggedAndCannotBeCompletedTwice() throws MException {
		// Setting the user here keeps this test independent of which test ran before.
		ctxt.get(IBaseApi.class).setUserId("10000000001");
		WorkflowTemplateApiImpl api = make(WorkflowTemplateApiImpl.class);
		assertEquals(8, api.getWorkflowTemplate(new cms.tmx.entity.web.workflow.GetWorkflowTemplateReq()).getList().size());

		WorkflowTask task = api.getWorkflowCurrentTasks(Collections.singletonList("WF1")).get("WF1").getTaskList().get(0);
		ComplateTaskReq req = new ComplateTaskReq();
		req.setWorkflowId("WF1");
		req.setTaskId(task.getTaskId());
		// The operate value 2 is what the workflow log reports back as opResult below.
		req.setOperate("2");
		assertNotNull(api.complateTask(req).getRes());

		GetWorkflowLogReq logReq = new GetWorkflowLogReq();
		logReq.setWorkflowId("WF1");
		assertEquals("2", make(WorkflowLogApiImpl.class).getWorkflowLog(logReq).getList().get(0).getOpResult());
		assertTrue(api.getWorkflowCurrentTasks(Collections.singletonList("WF1")).get("WF1").getTaskList().stream()
				.noneMatch(t -> t.getTaskId().equals(task.getTaskId()))); // the next node (簿记确认) may open its own task
		// Completing the same task again must fail, and the server's error code arrives as the
		// MException code.
		MException e = assertThrows(MException.class, () -> api.complateTask(req));
		assertEquals(999994, e.getCode());
	}

	@Test
	void uploadedAttachmentDownloads() throws Throwable {
		// The non-ASCII name and the 0xff byte check that the name survives the multipart upload
		// and that the bytes come back unchanged.
		Path f = Files.write(dir.resolve("合同.pdf"), new byte[] { 1, 2, 3, (byte) 0xff });
		WorkflowAttachment a = make(WorkflowTemplateApiImpl.class).uploadAttachment(f.toFile());
		assertEquals("合同.pdf", a.getFileName());
		// doGet(path) returns an open response, which this try block closes, and the file is
		// fetched by the attachment's id.
		try (Response r = make(HttpClientService.class).doGet("/workflow/file/download?fileName=" + a.getId())) {
			assertArrayEquals(Files.readAllBytes(f), r.body().bytes());
		}
	}

	@Test
	void portfolioAssetsAreThoseOfTheAskedPortfolio() throws MException {
		AssetApiImpl api = make(AssetApiImpl.class);
		GetPortfolioAssetReq req = new GetPortfolioAssetReq();
		req.getPortfolioId().add("P0001");
		assertEquals("投组一", api.getPortfolioAssets(req).getList().get(0).getPortfolioName());
		// The asked list is replaced by one unknown portfolio, which must give an empty list
		// rather than null or an error.
		req.setPortfolioId(Collections.singletonList("P0009"));
		assertTrue(api.getPortfolioAssets(req).getList().isEmpty());
	}

	@Test
	void cacheRefreshEventReachesTheWebServer() throws MException {
		// WebInteraction is made only for its subscription to refresh_web_cache, and the instance
		// is not kept.
		make(WebInteraction.class);
		MEvent e = new MEvent();
		e.put("type", "role");
		e.put("id", "R0001");
		ctxt.get(MEventService.class).sendEvent("refresh_web_cache", e);
		// Reading the first recorded refresh right after sendEvent relies on the event being
		// forwarded before sendEvent returns.
		assertEquals("R0001", server.getWeb().getCacheRefreshes().get(0).get("id").getAsString());
	}
}
