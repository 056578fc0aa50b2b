/*
 * Abstract base that creates a JxBrowser Chromium browser, wraps it in a JavaFX BrowserView and
 * puts it in the center of an injected or set BorderPane. initialize picks a factory method of
 * WebBrowserService by BrowserType, then initWebBrowser attaches the script-context, load, popup,
 * context-menu, console and download handlers. When the main frame finishes loading, or 300 ms
 * after setup if the page is idle by then, host objects are set on the JS window and the stored
 * url is written into window.location.hash. The load listener removes itself after the first
 * main-frame finish, and destroy clears the pane and hands the browser back to the service.
 */
package cms.tmx.jxb;

import cms.tmx.control.utils.DirChooserUtil;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;

import cn.hutool.core.io.FileUtil;

import com.google.gson.Gson;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.ContextMenuHandler;
import com.teamdev.jxbrowser.chromium.ContextMenuParams;
import com.teamdev.jxbrowser.chromium.DownloadHandler;
import com.teamdev.jxbrowser.chromium.DownloadItem;
import com.teamdev.jxbrowser.chromium.JSValue;
import com.teamdev.jxbrowser.chromium.PopupContainer;
import com.teamdev.jxbrowser.chromium.PopupHandler;
import com.teamdev.jxbrowser.chromium.PopupParams;
import com.teamdev.jxbrowser.chromium.events.DownloadEvent;
import com.teamdev.jxbrowser.chromium.events.DownloadListener;
import com.teamdev.jxbrowser.chromium.events.FailLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FinishLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FrameLoadEvent;
import com.teamdev.jxbrowser.chromium.events.LoadAdapter;
import com.teamdev.jxbrowser.chromium.events.LoadEvent;
import com.teamdev.jxbrowser.chromium.events.NetError;
import com.teamdev.jxbrowser.chromium.events.ProvisionalLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.ScriptContextAdapter;
import com.teamdev.jxbrowser.chromium.events.ScriptContextEvent;
import com.teamdev.jxbrowser.chromium.events.StartLoadingEvent;
import com.teamdev.jxbrowser.chromium.javafx.BrowserView;
import com.teamdev.jxbrowser.chromium.javafx.DefaultPopupHandler;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.scene.control.ContextMenu;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Optional;

/**
 * <pre>
 *
 * -------------------------------------------------
 *  用于browser绘制 销毁及其他基础操作
 * </pre>
 */
public abstract class WebBrowserPart {

    /**
     * Chooses which factory method of the service builds the browser; CMSWEB, and any value not
     * matched in initialize, falls through to createBrowser.
     */
    public static enum BrowserType { CMSWEB, QUOTE, ALGOWEB, XUN, REPORT, CREDIT }

    /**
     * Read only once, inside initialize, so setType must be called before initialize to take
     * effect.
     */
    protected BrowserType type = BrowserType.CMSWEB;

    final private static Logger logger = LogManager.getLogger(WebBrowserPart.class);

    /**
     * Set when the part is constructed; every timing log reports milliseconds since this instant,
     * so the times include the wait before initialize.
     */
    final private Date start = new Date();

    /**
     * Replaced by the browser carried in each script-context-created event, so later JS calls go
     * to that instance.
     */
    protected Browser browser;
    protected BrowserView browserView;

    /**
     * 网页路径
     */
    protected String url;
    /**
     * Exposed to page scripts as window.JAVA; a null argument to initialize leaves any earlier
     * object in place.
     */
    protected Object injectObj;

    private Gson gson = new Gson();

    /**
     * Optional so the part can be built without a pane; setCenter does nothing until one is
     * injected or passed to setBorderPane.
     */
    @Inject @Optional
    private BorderPane pane;

    @Inject @Named(MxDict.CORE_EVENT)
    private MEvent eCore;

    @Inject
    private WebBrowserService mis;

    @Inject
    private ExecutorService exe;

    @Inject
    private MConfService cs;

    @Inject @Named("base.path")
    private String basePath;

    /**
     * Runs when the container disposes the part: the view is removed from the pane, then the
     * browser goes back to the service.
     */
    @PreDestroy
    private void destroy() {
        if (pane != null) {
            pane.getChildren().clear();
        }
        mis.destroyBrowser(browser);
        logger.info("-------- WebBrowserPart: destroy called " + this.getClass().getSimpleName());
    }

    @Override
    public void finalize() {
        logger.info("-------- WebBrowserPart: finalize called " + this.getClass().getSimpleName());
    }

    public BrowserView getBrowserView() {
        return browserView;
    }

    /**
     * 初始化浏览器，不注入对象
     * @param path
     */
    public void initialize(String path) {
        this.initialize(path, null);
    }

    /**
     * 设置 BorderPane
     */
    public void setBorderPane(BorderPane borderPane) {
        this.pane = borderPane;
    }

    /**
     * 预留了一个初始化接口
     */
    public void initialize() { }

    /**
     * @param path
     * @param injectObj 注入 JS 的对像，在 JS 中以 JAVA 调用
     */
    public void initialize(String path, Object injectObj) {
        this.url = path;
        logger.info(this.url);
        if (injectObj != null)
            this.injectObj = injectObj;

        if (BrowserType.QUOTE.equals(type)) {
            browser = mis.createQuoteBrowser();
        } else if (BrowserType.ALGOWEB.equals(type)) {
            browser = mis.createAlgoBrowser();
        } else if (BrowserType.XUN.equals(type)) {
            browser = mis.createXunBrowser();
        } else if (BrowserType.REPORT.equals(type)) {
            browser = mis.createReportBrowser();
        } else if (BrowserType.CREDIT.equals(type)) {
            browser = mis.createCreditBrowser();
        } else
            browser = mis.createBrowser();

        // If the service returned null, initWebBrowser returns at once and browserView stays null.
        initWebBrowser();
    }

    /**
     * 初始化 Web Browser
     */
    public void initWebBrowser() {
        if (browser == null)
             return;

        logger.info("=================>  web part");
        // The view is built before the handlers because addEventHandler passes browserView to the
        // context-menu handler.
        browserView = new BrowserView(browser);
        // 添加样式类
        browserView.getStyleClass().add("browser-view");

        addJsContextHandler();
        addLoadHandler();
        addPopupHandler();
        addEventHandler();

        setDownloadHandler();

        // "web.debug" defaults to false; when true, the remote debugging URL is opened in the
        // desktop browser.
        if (cs.getValueAsBool("web.debug", false))
            setDebuggerConf();

        this.setCenter();

        // 等待 300ms，若页面已不在加载中则注入接口对像并重设页面地址
        exe.execute(() ->  {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                logger.error("WebBrowserPart InterruptedException" + Thread.currentThread(), e);
                // Restores the interrupt flag; the loading check below still runs after an
                // interruption.
                Thread.currentThread().interrupt();
            }

            // On a pool thread after the 300 ms wait: if the browser is idle, injection and the
            // hash change happen here; if it is still loading, this only logs and leaves both to
            // onFinishLoadingFrame.
            if (!browser.isLoading()) {
                logger.info("change hash after sleep : window.location.hash='" + url + "'");
                injectWebInterFace();
                changeHash();
            } else {
                logger.info("loading================================》" + url);
            }
        });

        System.err.println("================== load done" );
    }

    /**
     * May run on the pool thread, the load-event thread or both. OP_USER is the Gson JSON text of
     * the core event's "op_user" value, so a missing value becomes the string "null".
     */
    private void injectWebInterFace() {
        JSValue window = browser.executeJavaScriptAndReturnValue("window");
        window.asObject().setProperty("LOGIN", mis.getWebLogin());
        window.asObject().setProperty("DIR_CHOOSER", new DirChooserUtil());

        window.asObject().setProperty("MSG_SERVICE", mis.getWebMsg());

        window.asObject().setProperty("OP_USER", gson.toJson(eCore.get("op_user")));
        // a pooled page that only changes its hash makes no new script context, so JAVA is set here too
        if (injectObj != null)
            window.asObject().setProperty("JAVA", injectObj);
    }

    /**
     * Elapsed time is measured from construction; for example, a finish 1500 ms after the part was
     * built logs [1500] ms.
     */
    private void loadDone() {
        Date end = new Date();
        logger.info(String.format("%s load done, takes [%d] ms", this.getClass().getSimpleName(), (end.getTime() - start.getTime())));
    }

    public void setCenter() {
        // Posted to the JavaFX thread, where the scene graph must be changed; skipped if either
        // the view or the pane is still null.
        Platform.runLater(() -> {
            if (browserView != null && pane != null)
                pane.setCenter(browserView);
        });
    }

    /**
     * 添加注入的依赖对像
     */
    protected void addJsContextHandler() {
        // Each page navigation gets a fresh window object, so JAVA is set again on every new
        // script context and not only once.
        browser.addScriptContextListener(new ScriptContextAdapter() {
            @Override
            public void onScriptContextCreated(ScriptContextEvent event) {
                Browser browser = event.getBrowser();
                WebBrowserPart.this.browser = browser;
                JSValue window = browser.executeJavaScriptAndReturnValue("window");
                //注入对象 JAVA
                if (injectObj != null)
                    window.asObject().setProperty("JAVA", injectObj);
            }

            @Override
            public void onScriptContextDestroyed(ScriptContextEvent event) {
                logger.info("ScriptContext destroyed!");
            }
        });
    }

    /**
     * Kept in a field so that the same instance can be removed later by itself or by
     * removeLoadHandler.
     */
    private LoadAdapter loadLis = new LoadAdapter() {

        @Override
        public void onStartLoadingFrame(StartLoadingEvent event) {
            if (event.isMainFrame()) {
                Date end = new Date();
                logger.info(url + " Main frame has started loading" + "|" + (end.getTime() - start.getTime()));
            }
        }

        @Override
        public void onProvisionalLoadingFrame(ProvisionalLoadingEvent event) {
            if (event.isMainFrame()) {
                Date end = new Date();
                logger.info(url + " Provisional load was committed for a frame" + "|" + (end.getTime() - start.getTime()));
            }
        }

        @Override
        public void onFinishLoadingFrame(FinishLoadingEvent event) {
            // Finishes of subframes are ignored; only the main frame triggers injection and the
            // hash change.
            if (event.isMainFrame()) {
                Date end = new Date();
                logger.info("change hash after loading : window.location.hash='" + url + "'");

                injectWebInterFace();
                changeHash();

                //定时器
                Timer timer = new Timer(true);
                TimerTask task = new TimerTask() {
                    public void run() {
                        timer.cancel();
                        changeHash();
                    }
                };
                timer.schedule(task, 1000);

                // 注入完后不再接收加载事件
                browser.removeLoadListener(loadLis);
                setCenter();

                loadDone();
                logger.info(url + " Main frame has finished loading" + "|" + (end.getTime() - start.getTime()));
            }
        }

        @Override
        public void onFailLoadingFrame(FailLoadingEvent event) {
            // The error code is read for every frame but logged only for the main frame.
            NetError errorCode = event.getErrorCode();

            if (event.isMainFrame()) {
                logger.info(url + " Main frame has failed loading: " + errorCode);
            }
        }

        @Override
        public void onDocumentLoadedInFrame(FrameLoadEvent event) {
            Date end = new Date();
            logger.info("" + url + "Frame document is loaded." + "|" + (end.getTime() - start.getTime()));
        }

        @Override
        public void onDocumentLoadedInMainFrame(LoadEvent event) {
            Date end = new Date();
            logger.info(url + " Main frame document is loaded." + "|" + (end.getTime() - start.getTime()));
        }
    };

    /**
     * 添加 load 事件处理器
     */
    protected void addLoadHandler() {
        browser.addLoadListener(loadLis);
    }

    public void removeLoadHandler() {
        browser.removeLoadListener(loadLis);
    }

    /**
     * 添加浏览器事件处理器
     */
    protected void addEventHandler() {
        // browserView becomes the menu's parent pane, so this must run after the view is created.
        browser.setContextMenuHandler(new MyContextMenuHandler(browserView));
        // 添加Console事件事件监听器，接收JS；
        browser.addConsoleListener(event -> logger.debug("--Message From HTML--" + event.getLevel() + ": " + event.getMessage()));
    }

    // 添加浏览器远程调试
    protected void setDebuggerConf() {
        // A malformed URL or a failed desktop launch is only logged; the URL is logged at debug
        // level either way.
        String remoteDebuggingURL = browser.getRemoteDebuggingURL();

        try {
            URI uri = new URI(remoteDebuggingURL);
            Desktop.getDesktop().browse(uri);
        } catch (URISyntaxException | IOException e) {
            logger.error(e, e);
        }

        logger.debug("remoteDebuggingURL: " + remoteDebuggingURL);
    }

    /**
     * 设置网页新窗口事件处理器，最终使用 DefaultPopupHandler
     */
    protected void addPopupHandler() {

        browser.setPopupHandler(new PopupHandler() {


            @Override
            public PopupContainer handlePopup(PopupParams popupParams) {
                String url = popupParams.getURL();
                logger.info("新窗口 URL地址：" + url);
                PopupContainer container = null;
                return container;
            }
        });

        browser.setPopupHandler(new DefaultPopupHandler());
    }


    /**
     * Shows a JavaFX ContextMenu at the right-click position; no items are added to it here.
     */
    protected static class MyContextMenuHandler implements ContextMenuHandler {

        private final Pane pane;

        private MyContextMenuHandler(Pane paren) {
            this.pane = paren;
        }

        @Override
        public void showContextMenu(final ContextMenuParams params) {
            // Building and showing the menu is posted to the JavaFX thread, where JavaFX controls
            // must be created and shown.
            Platform.runLater(() -> createAndDisplayContextMenu(params));
        }

        final void createAndDisplayContextMenu(ContextMenuParams params) {
            // Needs the pane to have at least one child; that child's mouse-pressed handler is
            // replaced on each menu, so a press hides the newest menu.
            ContextMenu contextMenu = new ContextMenu();
            // 鼠标按下时隐藏右键菜单
            pane.getChildren().get(0).setOnMousePressed(event -> contextMenu.hide());
            // The click comes in view-local coordinates and localToScreen converts it; with no
            // scaling, a click at (10, 20) in a pane whose top-left is at screen (100, 200) shows
            // the menu at (110, 220).
            java.awt.Point location = params.getLocation();
            javafx.geometry.Point2D screenLocation = pane.localToScreen(location.x, location.y);
            contextMenu.show(pane, screenLocation.getX(), screenLocation.getY());
        }
    }


    private void setDownloadHandler() {
        // Every download is allowed. When one completes, its bytes go to ExcelUtils.saveFile under
        // the same file name on the JavaFX thread, and the downloaded file is deleted afterwards
        // whether or not the save worked.
        browser.setDownloadHandler(new DownloadHandler() {
            @Override
            public boolean allowDownload(DownloadItem download) {
                download.addDownloadListener(new DownloadListener() {
                    @Override
                    public void onDownloadUpdated(DownloadEvent event) {
                        final DownloadItem download = event.getDownloadItem();
                        if (download.isCompleted()) {
                            Platform.runLater(() -> {
                                File destinationFile = download.getDestinationFile();

                                try {
                                    ExcelUtils.saveFile(FileUtil.readBytes(destinationFile), destinationFile.getName());
                                } catch (Exception | MException e) {
                                    logger.info(e, e);
                                } finally {
                                    destinationFile.delete();
                                }
                            });
                        }
                    }
                });
                // Logs the path at the moment the download is allowed, before any data has
                // arrived.
                logger.info("Destination file: " + download.getDestinationFile().getAbsolutePath());
                return true;
            }
        });
    }

    public Browser getBrowser() {
        return this.browser;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Runs a script that sets the page hash to the stored url; for url "a/b" the script is
     * window.location.hash='a/b'.
     */
    public void changeHash() {
        browser.executeJavaScript("window.location.hash='" + url + "'");
    }

    public BrowserType getType() {
        return type;
    }

    /**
     * Takes effect only if called before initialize, which uses the type to pick the factory
     * method.
     */
    public void setType(BrowserType type) {
        this.type = type;
    }

}
