/*
 * Embeds a JxBrowser page in an injected JavaFX BorderPane for the credit views that extend it. A
 * subclass builds an address with getPath (a token redirect through the credit server) or
 * getGAPath (a loginCms URL carrying the encrypted user id). It stores that address with setPath
 * and then calls initialize, which queues browser creation on the FX thread and loads the stored
 * path. Every new script context gets host objects set on window, and destroy clears the pane and
 * hands the browser back to WebBrowserService.
 */
package cms.tmx.metrics.views;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.utils.DirChooserUtil;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.utils.DesEncrypt;
import cms.tmx.define.MxDict;
import cms.tmx.javafx.LoggerInterface;
import cms.tmx.jxb.WebBrowserService;
import cms.tmx.metrics.topic.handler.impl.GetCreditTokenHandler;

import com.google.gson.Gson;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserType;
import com.teamdev.jxbrowser.chromium.JSValue;
import com.teamdev.jxbrowser.chromium.events.ScriptContextAdapter;
import com.teamdev.jxbrowser.chromium.events.ScriptContextEvent;
import com.teamdev.jxbrowser.chromium.javafx.BrowserView;

import java.awt.Desktop;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Date;

import javafx.application.Platform;
import javafx.scene.layout.BorderPane;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Optional;

public class CreditWebBrowserPart extends LoggerInterface {

	@Inject
	private GetCreditTokenHandler handler;
	/**
	 * Holds the address that initWebBrowser loads; it starts empty, so setPath must run before the
	 * queued FX task or loadURL receives "".
	 */
	protected String path = "";

	@Inject
	@Optional
	protected BorderPane pane;

	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;
	@Inject
	private WebBrowserService mis;
	@Inject
	protected MConfService cs;

	/**
	 * Only records the argument of initialize; loading reads path, not this field.
	 */
	protected String url;
	protected Browser browser;
	@Inject
	protected IBaseApi baseApi;

	protected final Date start = new Date();

	private static final Gson gson = new Gson();

	public void initialize(String path) {
		this.url = path;
		initWebBrowser();
	}

	/**
	 * Makes a string safe as a query value. URLEncoder writes "+" for spaces and escapes !'()~,
	 * and the replacements restore those characters. For example, "a b!" becomes "a+b%21" and then
	 * "a%20b!". If UTF-8 is reported unsupported, the error is logged and "" is returned.
	 */
	public String encode(String redirectUrl) {
		try {
			return URLEncoder.encode(redirectUrl, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!")
					.replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
		} catch (UnsupportedEncodingException e) {
			logger.error("encode url error", e);
		}
		return "";
	}

	/**
	 * Returns credit.url + "/Auth/RedirectUri?token=" + the handler's token + "&uri=" + the
	 * encoded (credit.tk.url + priPath). The whole target is encoded, so "#", "?", "&" and "="
	 * stay inside the uri value. For "/CMSec/cirp/#/corpview", the "#" is sent as %23 instead of
	 * starting a fragment of the redirect URL.
	 */
	protected String getPath(String priPath) {
		StringBuilder sb = new StringBuilder();
		sb.append(cs.getValue("credit.url")).append("/Auth/RedirectUri").append("?token=");
		sb.append(handler.getToken()).append("&uri=");
		sb.append(encode(new StringBuilder(String.valueOf(cs.getValue("credit.tk.url"))).append(priPath).toString()));
		return sb.toString();
	}
	
	/**
	 * Returns xunce.url + "/system/cms/loginCms" + priPath + "/" + DesEncrypt.encrypt(userId), so
	 * "/AA2" gives .../loginCms/AA2/<encrypted id>. Any exception is logged and the result becomes
	 * "".
	 */
	protected String getGAPath(String priPath) {
		try {
			return new StringBuilder(String.valueOf(cs.getValue("xunce.url"))).append("/system/cms/loginCms").append(priPath)
					.append("/").append(DesEncrypt.encrypt(baseApi.getUserId())).toString();
		} catch (Exception e) {
			logger.error("迅策userId 加密失败", e);
			return "";
		}
	}

	/**
	 * All browser and scene-graph work is posted with Platform.runLater onto the JavaFX
	 * application thread, so this returns before the page exists.
	 */
	public void initWebBrowser() {
		Platform.runLater(() -> {
			logger.info("=================>  web part");
			this.browser = new Browser(BrowserType.LIGHTWEIGHT);
			this.browser.setSize((int) pane.getWidth(), (int) pane.getHeight());
			BrowserView browserView = new BrowserView(browser);
			browserView.getStyleClass().add("browser-view");
			// The listener is attached before loadURL, so the first page's script context also
			// receives the window objects.
			addJsContextHandler();
			pane.setCenter(browserView);
			if (cs.getValueAsBool("web.cache.disable", false))
				browser.getCacheStorage().clearCache();
			browser.loadURL(path);

			if (cs.getValueAsBool("web.debug", false)) {
				setDebuggerConf();
			}

		});
	}

	protected void setDebuggerConf() {
		String remoteDebuggingURL = browser.getRemoteDebuggingURL();
		try {
			URI uri = new URI(remoteDebuggingURL);
			Desktop.getDesktop().browse(uri);
		} catch (URISyntaxException | IOException e) {
			logger.error(e, e);
		}
		logger.debug("remoteDebuggingURL: " + remoteDebuggingURL);
	}

	protected void addJsContextHandler() {
		// This fires for each new script context, so the window objects are set again on every
		// page that creates one.
		browser.addScriptContextListener(new ScriptContextAdapter() {

			@Override
			public void onScriptContextCreated(ScriptContextEvent event) {
				browser = event.getBrowser();
				JSValue window = browser.executeJavaScriptAndReturnValue("window");
				window.asObject().setProperty("LOGIN", mis.getWebLogin());
				window.asObject().setProperty("DIR_CHOOSER", new DirChooserUtil());
				window.asObject().setProperty("MSG_SERVICE", mis.getWebMsg());
				// OP_USER is a JSON string, not an object, so page scripts must parse it
				// themselves.
				String op_user = gson.toJson(eCore.get("op_user"));
				window.asObject().setProperty("OP_USER", op_user);

			}

			@Override
			public void onScriptContextDestroyed(ScriptContextEvent event) {
				logger.info("ScriptContext destroyed!");
			}
		});

	}

	public void setPath(String path) {
		this.path = path;
	}
	
	@PreDestroy
	private void destroy() {
		if(null!=this.pane)
			this.pane.getChildren().clear();
		mis.destroyBrowser(browser);
		logger.info("-------- WebBrowserPart: destroy called "+getClass().getSimpleName());
	}
}
