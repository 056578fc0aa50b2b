/*
 * Keeps small pools of pre-built lightweight JxBrowser instances, one pool per kind of page, so a
 * caller usually gets a browser that is already loading its page. Nothing is built until
 * APPLICATION_START. Then each kind gets its own BrowserContext with a cache folder under
 * basePath, and four pools are filled on the injected executor. Each createXxx method polls its
 * pool, builds a browser on the spot if the pool is empty, and schedules a refill. All pool and
 * factory methods share this object's monitor, so refills and on-the-spot builds run one at a
 * time.
 */
package cms.tmx.jxb;

import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxTopic;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserContext;
import com.teamdev.jxbrowser.chromium.BrowserContextParams;
import com.teamdev.jxbrowser.chromium.BrowserPreferences;
import com.teamdev.jxbrowser.chromium.BrowserType;
import com.teamdev.jxbrowser.chromium.JSValue;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 浏览器工厂
 *
 */
@Creatable
@Singleton
public class WebBrowserServiceImp implements WebBrowserService {
    private static final Logger logger = LogManager.getLogger(WebBrowserServiceImp.class);
    /**
     * Runs browser construction, pool refills and disposal; initBrowser also blocks its caller
     * until a task queued here finishes.
     */
    @Inject
    private ExecutorService exe;
    // 创建最大数量
    private static final int QUEUE_SIZE = 1;
    // 行情最大数量
    private static final int QUOTE_QUEUE_SIZE = 2;    
    // jxbrowser 缓存目录
    private static final String BROWSER_DIR = "jxbrowserCache";
    // jxbrowser迅投 缓存目录
    private static final String XUN_DIR = "xunCache";
    // jxbrowser报告 缓存目录
    private static final String REPORT_DIR = "reportCache";
    // jxbrowser行情 缓存目录
    private static final String QUOTE_DIR = "quoteCache";
    // jxbrowser策略 缓存目录
    private static final String ALGO_DIR = "algoCache";
    // chrome 用户数据 缓存目录
    private static final String USER_DATA_DIR = "chromeUserData";
    /**
     * Null until initBrowserContext runs on APPLICATION_START; any left null makes initBrowser use
     * the default context for that kind.
     */
    private BrowserContext browserContext, browserContextQuote, browserContextAlgo, browserContextXun, browserContextReport;
    @Inject
    private MConfService cs;
    @Inject
    @Named("base.path")
    private String basePath;
    @Inject
    private MEventService es;
    // browser服务对象
    private WebLoginInterface webLogin;
    /**
     * Set through injectServiceMsg; a browser gets window.MSG_SERVICE only if this is non-null
     * when the browser is built or when update() runs.
     */
    private WebMsgInterface webMsg;
    // 普通浏览器队列
    private BlockingQueue<Browser> browserQueue = new LinkedBlockingQueue<>(QUEUE_SIZE);
    // 行情浏览器队列
    private BlockingQueue<Browser> browserQuoteQueue = new LinkedBlockingQueue<>(QUOTE_QUEUE_SIZE);
    // 策略浏览器队列
    private BlockingQueue<Browser> browserAlgoQueue = new LinkedBlockingQueue<>(QUEUE_SIZE);
    // 迅投浏览器队列
    private BlockingQueue<Browser> browserXunQueue = new LinkedBlockingQueue<>(QUEUE_SIZE);
    // 报告浏览器队列
    private BlockingQueue<Browser> browserReportQueue = new LinkedBlockingQueue<>(QUEUE_SIZE);
    // 授信浏览器队列
    private BlockingQueue<Browser> browserCreditQueue = new LinkedBlockingQueue<>(QUEUE_SIZE);

    /**
     * Chromium switches are set here, before the first browser is built in initQueue.
     */
    @PostConstruct
    private void init() {
        // The logged time covers only this setup; building the browsers happens later, on the
        // start event.
        long begin = System.currentTimeMillis();
        checkChromeUserDataDir();
        // 设置Chromium启动参数(包含JxBrowser参数)
        // remote-debugging-port=XXXX 调试端口
        if (cs.getValueAsBool("web.debug", false)) {
            // With web.debug true, Chromium also opens a remote debugging port;
            // file-access-from-files is passed in both cases.
            BrowserPreferences.setChromiumSwitches("--remote-debugging-port=9222", "--allow-file-access-from-files");
        } else {
            BrowserPreferences.setChromiumSwitches("--allow-file-access-from-files");
        }
        // 程序启动后初始化队列
        es.subscribe(MxTopic.APPLICATION_START, event -> {
            // Contexts and browsers are built only after the application has started, not while
            // this service is being injected.
            initQueue();
        });
        logger.info(new StringBuilder("WebBrowserService init takes: ").append(System.currentTimeMillis() - begin).append(" ms").toString());
        // 订阅样式变更
        es.subscribe(MxTopic.CHANGE_STYLE, event -> {
            updateBrowserStyle(event);
        });
    }

    /**
     * 初始化队列
     * 
     */
    private void initQueue() {
        try {
            // A failure here is only logged and the fills below still run; contexts not yet
            // assigned stay null, so those pools fall back to the default context.
            initBrowserContext();
        } catch (Exception e) {
            logger.error("初始化jxBrowser上下文失败", e);
        }
        // 填充普通浏览器队列
        exe.execute(() -> fillQueue());
        // 填充行情浏览器队列
        exe.execute(() -> fillQuoteQueue());
        // 填充报告浏览器队列
        exe.execute(() -> fillReportQueue());
        // 填充授信浏览器队列
        exe.execute(() -> fillCreditQueue());
    }

    /**
     * 初始化浏览器上下文
     * 
     */
    private void initBrowserContext() {
        // The user agent and cache folders must be in place before the contexts below are created
        // on them.
        BrowserPreferences.setUserAgent("JxBrowser");
        checkJxBrowserDir();
        // Each kind gets a separate context and cache folder, so their cookies and storage are
        // kept apart; credit browsers get no context of their own.
        BrowserContextParams params = new BrowserContextParams(getJxBrowserDir(BROWSER_DIR));
        browserContext = new BrowserContext(params);
        BrowserContextParams paramsQuote = new BrowserContextParams(getJxBrowserDir(QUOTE_DIR));
        browserContextQuote = new BrowserContext(paramsQuote);
        BrowserContextParams algo = new BrowserContextParams(getJxBrowserDir(ALGO_DIR));
        browserContextAlgo = new BrowserContext(algo);
        BrowserContextParams xun = new BrowserContextParams(getJxBrowserDir(XUN_DIR));
        browserContextXun = new BrowserContext(xun);
        BrowserContextParams report = new BrowserContextParams(getJxBrowserDir(REPORT_DIR));
        browserContextReport = new BrowserContext(report);
    }

    /**
     * 填满行情队列
     * 
     */
    private synchronized void fillQuoteQueue() {
        // Repeats until the pool is full, for example twice for the empty quote pool of capacity
        // 2. It stops early and leaves the pool short if a build fails and returns null.
        while (true) {
            if (browserQuoteQueue.remainingCapacity() <= 0) {
                return;
            }
            Browser browser = newQuoteBrowser();
            if (browser == null) {
                return;
            }
            // If the pool is already full, offer returns false and the surplus browser is disposed
            // instead of leaked.
            if (!browserQuoteQueue.offer(browser)) {
                destroyBrowser(browser);
                return;
            }
        }
    }

    /**
     * 填满队列
     * 
     */
    private synchronized void fillQueue() {
        // Same loop as fillQuoteQueue, with capacity 1.
        while (true) {
            if (browserQueue.remainingCapacity() <= 0) {
                return;
            }
            Browser browser = newBrowser();
            if (browser == null) {
                return;
            }
            if (!browserQueue.offer(browser)) {
                destroyBrowser(browser);
                return;
            }
        }
    }

    /**
     * 填满授信队列
     * 
     */
    private synchronized void fillCreditQueue() {
        while (true) {
            if (browserCreditQueue.remainingCapacity() <= 0) {
                return;
            }
            Browser browser = newCreditBrowser();
            if (browser == null) {
                return;
            }
            if (!browserCreditQueue.offer(browser)) {
                destroyBrowser(browser);
                return;
            }
        }
    }

    /**
     * 填满迅投队列
     * 
     */
    private synchronized void fillXunQueue() {
        // Not called by initQueue, so this pool is first filled after the first createXunBrowser
        // call.
        while (true) {
            if (browserXunQueue.remainingCapacity() <= 0) {
                return;
            }
            Browser browser = newXunBrowser();
            if (browser == null) {
                return;
            }
            if (!browserXunQueue.offer(browser)) {
                destroyBrowser(browser);
                return;
            }
        }
    }

    /**
     * 填满报告队列
     * 
     */
    private synchronized void fillReportQueue() {
        while (true) {
            if (browserReportQueue.remainingCapacity() <= 0) {
                return;
            }
            Browser browser = newReportBrowser();
            if (browser == null) {
                return;
            }
            if (!browserReportQueue.offer(browser)) {
                destroyBrowser(browser);
                return;
            }
        }
    }

    /**
     * 填满策略队列
     * 
     */
    private synchronized void fillAlgoQueue() {
        // Not called by initQueue, so this pool is first filled after the first createAlgoBrowser
        // call.
        while (true) {
            if (browserAlgoQueue.remainingCapacity() <= 0) {
                return;
            }
            Browser browser = newAlgoBrowser();
            if (browser == null) {
                return;
            }
            if (!browserAlgoQueue.offer(browser)) {
                destroyBrowser(browser);
                return;
            }
        }
    }

    /**
     * 创建浏览器
     * 
     * @return
     */
    private synchronized Browser newBrowser() {
        // Returns null if initBrowser failed or timed out, and then nothing is loaded.
        Browser browser = null;
        browser = initBrowser(browserContext);
        if (browser != null) {
            // An empty web.base.url falls back to the built-in page; any other value is appended
            // to basePath as is. With basePath B and an empty setting, the URL is
            // B/web/cms-web/client.html#/blank. A null basePath becomes the text "null".
            browser.loadURL(new StringBuilder(String.valueOf(basePath))
                    .append("".equals(cs.getValue("web.base.url")) ? "/web/cms-web/client.html#/blank" : cs.getValue("web.base.url")).toString());
        }
        return browser;
    }

    /**
     * 创建迅投浏览器
     * 
     * @return
     */
    private synchronized Browser newXunBrowser() {
        Browser browser = null;
        browser = initBrowser(browserContextXun);
        if (browser != null) {
            browser.loadURL(new StringBuilder(String.valueOf(basePath)).append("/web/xuncetech-web/client.html#/blank").toString());
        }
        return browser;
    }

    /**
     * 创建报告浏览器
     * 
     * @return
     */
    private synchronized Browser newReportBrowser() {
        Browser browser = null;
        browser = initBrowser(browserContextReport);
        if (browser != null) {
            browser.loadURL(new StringBuilder(String.valueOf(basePath)).append("/web/cms-report/client.html#/blank").toString());
        }
        return browser;
    }

    /**
     * 创建行情浏览器
     * 
     * @return
     */
    private synchronized Browser newQuoteBrowser() {
        Browser browser = null;
        browser = initBrowser(browserContextQuote);
        if (browser != null) {
            // The fragment #/blank is appended after either the configured or the default quote
            // page.
            browser.loadURL(new StringBuilder(String.valueOf(basePath))
                    .append("".equals(cs.getValue("quote.base.url")) ? "/web/quote/index.html" : cs.getValue("quote.base.url"))
                    .append("#/blank").toString());
        }
        return browser;
    }

    /**
     * 创建Algo策略浏览器
     * 
     * @return
     */
    private synchronized Browser newAlgoBrowser() {
        Browser browser = null;
        browser = initBrowser(browserContextAlgo);
        if (browser != null) {
            browser.loadURL(new StringBuilder(String.valueOf(basePath))
                    .append("".equals(cs.getValue("algo.base.url")) ? "/web/algo-web/index.html" : cs.getValue("algo.base.url")).toString());
        }
        return browser;
    }

    /**
     * 创建授信浏览器
     * 
     * @return
     */
    private synchronized Browser newCreditBrowser() {
        Browser browser = null;
        // A null context makes initBrowser build the browser on the default context.
        browser = initBrowser(null);
        if (browser != null) {
            browser.loadURL(new StringBuilder(String.valueOf(basePath)).append("/web/credit-web/index.html#/blank").toString());
        }
        return browser;
    }

    /*****************************************************************************************
     * 新授信
     * 
     ****************************************************************************************/
    private Browser newCreditBrowser(Browser browser) {
        if (browser == null) {
            browser = new Browser();
        }
        MEvent event = new MEvent();
        es.sendEvent("getToken", event);
        // 写入sessionid; the credit server's host comes from the settings
        String host = cs.getValue("credit.host", "127.0.0.1");
        browser.loadURL(new StringBuilder("http://" + host + ":82/Auth/RedirectUri?token=").append(event.getStr("token"))
                .append("&uri=http://" + host + ":81/Flow/Instance/ProjectQuery.html").toString());
        browser.getCookieStorage().setSessionCookie("http://" + host, "ASP.NET_SessionId", event.getStr("sessionId"), host,
                "/", false, false);
        return browser;
    }

    /*****************************************************************************************
     * 新授信结束
     * 
     ****************************************************************************************/

    /**
     * 初始化浏览器
     * 
     * @param browserCtxt
     * @return
     */
    private Browser initBrowser(BrowserContext browserCtxt) {
        // The browser is built on an executor thread, and the caller waits on the FutureTask for
        // the result.
        FutureTask<Browser> getBrowser = new FutureTask<>(() -> {
            logger.info("browser init begin");
            long b = System.currentTimeMillis();
            Browser browser = null;
            if (browserCtxt == null) {
                browser = new Browser(BrowserType.LIGHTWEIGHT);
            } else {
                browser = new Browser(BrowserType.LIGHTWEIGHT, browserCtxt);
            }
            // Services are injected into window right after construction, before the caller loads
            // a URL. An unset service is skipped and can be added later through update().
            injectWebLogin(browser);
            injectWebMsg(browser);
            BrowserPreferences preferences = browser.getPreferences();
            // Preferences are read, changed and written back, because changes to the copy alone do
            // not reach the browser.
            preferences.setTransparentBackground(true);
            browser.setPreferences(preferences);
            logger.info(new StringBuilder("browser init takes:").append(System.currentTimeMillis() - b).toString());
            return browser;
        });
        exe.execute(getBrowser);
        try {
            // Waits up to 600 seconds. A timeout, interruption or construction error is logged and
            // the method returns null, which every caller checks.
            return getBrowser.get(600, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.error("jxbrowser 初始化失败：", e);
        }
        return null;
    }

    /**
     * 清理浏览器
     * 
     */
    @PreDestroy
    private void destroy() {
        // Only the general pool is drained here. Each browser is disposed on its own daemon
        // thread, so disposal does not block this method and does not keep the JVM alive.
        Browser br = browserQueue.poll();
        while (br != null) {
            final Browser browser = br;
            Thread t = new Thread(() -> {
                if (!browser.isDisposed()) {
                    browser.dispose();
                }
            });
            t.setDaemon(true);
            t.start();
            br = browserQueue.poll();
        }
    }

    /**
     * 清理缓存的浏览器
     * 
     * @param browser
     */
    @Override
    public void destroyBrowser(Browser browser) {
        // Disposal runs on the executor; null and already disposed browsers are ignored, so
        // calling this twice is harmless.
        exe.execute(() -> {
            if (browser != null && !browser.isDisposed()) {
                logger.info("browser dispose =============>");
                browser.dispose();
                logger.info("browser dispose =============> seccess");
            }
        });
    }

    /**
     * 获取浏览器
     * 
     */
    @Override
    public Browser createBrowser() {
        Browser browser = null;
        // poll does not block. When the pool is empty, the browser is built on the caller's
        // thread, which waits up to the initBrowser timeout. The result can be null.
        browser = browserQueue.poll();
        if (browser == null) {
            browser = newBrowser();
        }
        if (browser != null) {
            // Registered updaters see the browser before it is returned.
            updateBrowser(browser);
        }
        // The refill is always scheduled, even when the build failed, so the pool is topped up
        // again.
        exe.execute(() -> {
            fillQueue();
        });
        return browser;
    }

    /**
     * 获取行情浏览器
     * 
     */
    @Override
    public Browser createQuoteBrowser() {
        Browser browser = null;
        // Unlike createBrowser, this method does not pass the browser to the registered updaters.
        browser = browserQuoteQueue.poll();
        if (browser == null) {
            browser = newQuoteBrowser();
        }
        exe.execute(() -> {
            fillQuoteQueue();
        });
        return browser;
    }

    /**
     * 获取Algo策略浏览器
     * 
     */
    @Override
    public Browser createAlgoBrowser() {
        Browser browser = null;
        // This pool is empty until this method first schedules fillAlgoQueue, so the first call
        // always builds a browser on the spot.
        browser = browserAlgoQueue.poll();
        if (browser == null) {
            browser = newAlgoBrowser();
        }
        exe.execute(() -> {
            fillAlgoQueue();
        });
        return browser;
    }

    /**
     * 获取迅投浏览器
     * 
     */
    @Override
    public Browser createXunBrowser() {
        Browser browser = null;
        // The first call always builds on the spot, because only this method schedules
        // fillXunQueue.
        browser = browserXunQueue.poll();
        if (browser == null) {
            browser = newXunBrowser();
        }
        if (browser != null) {
            updateBrowser(browser);
        }
        exe.execute(() -> {
            fillXunQueue();
        });
        return browser;
    }

    /**
     * 获取报告浏览器
     * 
     */
    @Override
    public Browser createReportBrowser() {
        Browser browser = null;
        browser = browserReportQueue.poll();
        if (browser == null) {
            browser = newReportBrowser();
        }
        if (browser != null) {
            updateBrowser(browser);
        }
        exe.execute(() -> {
            fillReportQueue();
        });
        return browser;
    }

    /**
     * 获取授信浏览器
     * 
     */
    @Override
    public Browser createCreditBrowser() {
        Browser browser = null;
        browser = browserCreditQueue.poll();
        if (browser == null) {
            browser = newCreditBrowser();
        }
        if (browser != null) {
            updateBrowser(browser);
        }
        exe.execute(() -> {
            fillCreditQueue();
        });
        return browser;
    }

    private void updateBrowser(Browser browser) {
        // Updaters are held weakly; ones that were garbage-collected are skipped, but their
        // entries stay in the list.
        for (WeakReference<IBrowserUpdater> refUpdater : listUpdater) {
            IBrowserUpdater updater = refUpdater.get();
            if (updater != null) {
                updater.update(browser);
            }
        }
    }

    /**
     * 检查Chrome用户数据目录(跨域用户信息)
     * 
     */
    private void checkChromeUserDataDir() {
        try {
            // The folder sits directly under basePath. mkdir creates a single level, so basePath
            // must already exist. A false result from mkdir is ignored.
            File file = new File(getJxBrowserDir(USER_DATA_DIR));
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception e) {
            logger.error("删除jxBrowser跨域用户信息文件夹出错", e);
        }
    }

    /**
     * 检查缓存文件夹
     * 
     */
    private void checkJxBrowserDir() {
        try {
            // Creates the general, quote, xun and report cache folders, one level under basePath.
            // Any exception is only logged, and context creation then goes ahead.
            File file = new File(getJxBrowserDir(BROWSER_DIR));
            if (!file.exists()) {
                file.mkdir();
            }
            File fileQuote = new File(getJxBrowserDir(QUOTE_DIR));
            if (!fileQuote.exists()) {
                fileQuote.mkdir();
            }
            File xunFile = new File(getJxBrowserDir(XUN_DIR));
            if (!xunFile.exists()) {
                xunFile.mkdir();
            }
            File reportFile = new File(getJxBrowserDir(REPORT_DIR));
            if (!reportFile.exists()) {
                reportFile.mkdir();
            }
        } catch (Exception e) {
            logger.error("删除jxBrowser缓存文件夹出错（已有程序运行）", e);
        }
    }

    /**
     * 获取缓存文件夹路径
     * 
     * @return
     */
    private String getJxBrowserDir(String dir) {
        // Joins with the platform separator, so basePath B and quoteCache give B/quoteCache on
        // Unix.
        return Paths.get(basePath, dir).toString();
    }

    /*****************************************************************************************
     * 观察者模式管理,更新运行中的browser
     * 
     ****************************************************************************************/
    // 观察者
    private List<WeakReference<IBrowserUpdater>> listUpdater = new LinkedList<>();

    @Override
    public void addBrowserUpdater(IBrowserUpdater updater) {
        // Only a weak reference is kept, so the caller must hold the updater itself for it to keep
        // being called.
        listUpdater.add(new WeakReference<>(updater));
    }

    /**
     * 更新服务
     * 
     */
    public synchronized void update() {
        // Only idle browsers in the general pool are covered. Browsers already handed out, or
        // sitting in other pools, are not re-injected or passed to updaters.
        Iterator<Browser> it = browserQueue.iterator();
        while (it.hasNext()) {
            Browser browser = it.next();
            // 注入服务
            injectWebLogin(browser);
            injectWebMsg(browser);
            updateBrowser(browser);
        }
    }

    /**
     * 更新浏览器样式
     * 
     * @param event
     */
    private void updateBrowserStyle(MEvent event) {
        Iterator<Browser> it = browserQueue.iterator();
        while (it.hasNext()) {
            Browser browser = it.next();
            // event.getObj() is written in its string form into the single-quoted argument of the
            // page's changeThemeStyle. Only idle general-pool browsers are restyled.
            browser.executeJavaScript(new StringBuilder("window.changeThemeStyle('").append(event.getObj()).append("')").toString());
        }
    }

    private void injectWebLogin(Browser browser) {
        // Evaluates the page's window object and adds the Java service as window.LOGIN, so page
        // scripts can reach it. The property is replaced each time this runs.
        if (getWebLogin() != null) {
            // 注入服务
            JSValue window = browser.executeJavaScriptAndReturnValue("window");
            window.asObject().setProperty("LOGIN", getWebLogin());
        }
    }

    private void injectWebMsg(Browser browser) {
        if (getWebMsg() != null) {
            // 注入服务
            JSValue window = browser.executeJavaScriptAndReturnValue("window");
            window.asObject().setProperty("MSG_SERVICE", getWebMsg());
        }
    }

    public void injectServiceLogin(WebLoginInterface login) {
        // Browsers built before this call do not get the service unless update() runs afterwards.
        webLogin = login;
    }

    public void injectServiceMsg(WebMsgInterface msg) {
        webMsg = msg;
    }

    @Override
    public WebLoginInterface getWebLogin() {
        return webLogin;
    }

    @Override
    public WebMsgInterface getWebMsg() {
        return webMsg;
    }
}
