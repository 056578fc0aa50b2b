/*
 * Embeds a Chromium browser in a BorderPane and exposes Java objects to the page's JavaScript.
 * initWebBrowser builds the browser on the JavaFX application thread. It registers the
 * script-context listener before loading the path field, so each new page context gets its window
 * properties. It then opens the remote debugging page when configured and puts the view in the
 * pane. On disposal the pane is emptied and the browser is passed to WebBrowserService.
 */
package cms.tmx.jxb;

import cms.tmx.control.utils.DirChooserUtil;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.javafx.LoggerInterface;

import com.google.gson.Gson;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserType;
import com.teamdev.jxbrowser.chromium.JSValue;
import com.teamdev.jxbrowser.chromium.events.ScriptContextAdapter;
import com.teamdev.jxbrowser.chromium.events.ScriptContextEvent;
import com.teamdev.jxbrowser.chromium.javafx.BrowserView;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import javafx.application.Platform;
import javafx.scene.layout.BorderPane;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Optional;

public class FastWebBrowserPart extends LoggerInterface {

	/** 路径 */
	protected String path = "";

	/**
	 * Optional injection can leave this null, and then setPane must supply it before
	 * initWebBrowser's runnable calls setCenter.
	 */
	@Inject @Optional
	protected BorderPane pane;

	/** 前台窗口交互接口 */
	@Inject @Named(MxDict.CORE_EVENT)
	private MEvent eCore;

	@Inject
	private WebBrowserService mis;

	@Inject
	protected MConfService cs;
	
	/** 地址 */
	protected String url;
	
	/** 浏览器 */
	protected Browser browser;
	
	protected final Date start = new Date();
	/**
	 * One shared Gson instance serializes the operator object for every page context.
	 */
	private static final Gson gson = new Gson();

	/**
	 * Discription:
	 * @param path
	 */
	public void initialize(String path) {
		url = path;
		initWebBrowser();
	}

	public BorderPane getPane() {
		return pane;
	}

	public void setPane(BorderPane pane) {
		this.pane = pane;
	}

	/**
	 * Discription:获取路径
	 * @return
	 */
	protected String getPath(String priPath){
		return "";
	}
	/**
	 * Discription:初始化浏览器,界面加载
	 * 
	 */
	public void initWebBrowser() {
		// The work is queued with runLater, so browser stays unset until the runnable runs, and
		// getBrowser called right after initialize may return null.
		Platform.runLater(() -> {
			logger.info("=================>  web part");
			// 创建一个轻量级的browser
			browser = new Browser(BrowserType.LIGHTWEIGHT);
			BrowserView browserView = new BrowserView(browser);
			browserView.getStyleClass().add("browser-view");

			// 添加监听
			addJsContextHandler();

			// 加载地址栏
			 browser.loadURL(path);
			
			// 配置开启时，设置浏览器调试模式
			if(cs.getValueAsBool("web.debug", false)){
				// Controlled by the "web.debug" setting, which defaults to false.
				setDebuggerConf();
			}
			

			// 加载界面
			pane.setCenter(browserView);
		});
	}

	/**
	 * Description: 浏览器调试模式
	 * 
	 */
	protected void setDebuggerConf() {
        // Opens the remote debugging URL in the desktop's default browser; a malformed URI or an
        // I/O failure is logged and not rethrown.
        String remoteDebuggingURL = browser.getRemoteDebuggingURL();
        try {
        	URI uri = new URI(remoteDebuggingURL);
			Desktop.getDesktop().browse(uri);
		} catch (URISyntaxException|IOException e) {
			logger.error(e, e);
		}
        logger.debug("remoteDebuggingURL: " + remoteDebuggingURL);
        
	}

	/**
	 * Description: JS 交互处理
	 * 
	 */
	protected void addJsContextHandler() {

		// The callback fires for every script context created, so each page load gets the window
		// properties again.
		browser.addScriptContextListener(new ScriptContextAdapter() {
			@Override
			public void onScriptContextCreated(ScriptContextEvent event) {
				// Save reference to main browser instance
				browser = event.getBrowser();

				// Get main JavaScript window object
				JSValue window = browser.executeJavaScriptAndReturnValue("window");

				// LOGIN, DIR_CHOOSER and MSG_SERVICE are Java objects that page scripts can call;
				// OP_USER is a JSON string of the "op_user" entry from the core event.
				window.asObject().setProperty("LOGIN", mis.getWebLogin());
				window.asObject().setProperty("DIR_CHOOSER", new DirChooserUtil());
				window.asObject().setProperty("MSG_SERVICE", mis.getWebMsg());
				window.asObject().setProperty("OP_USER", gson.toJson(eCore.get("op_user")));

			}

			@Override
			public void onScriptContextDestroyed(ScriptContextEvent event) {
				logger.info("ScriptContext destroyed!");
			}
		});
	}
	/**
	 * @param path
	 *            要设置的 path
	 */
	public void setPath(String path) {
		this.path = path;
	}

	@PreDestroy
	private void destroy() {
		// pane is checked for null because its injection is optional.
		if (pane != null) {
			pane.getChildren().clear();
		}
		mis.destroyBrowser(browser);
		logger.info("-------- WebBrowserPart: destroy called " +getClass().getSimpleName());
	}
	public Browser getBrowser() {
		return browser;
	}

	public void setBrowser(Browser browser) {
		this.browser = browser;
	}

}
