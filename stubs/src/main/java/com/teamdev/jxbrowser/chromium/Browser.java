/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium;

import com.teamdev.jxbrowser.chromium.events.ConsoleEvent;
import com.teamdev.jxbrowser.chromium.events.ConsoleListener;
import com.teamdev.jxbrowser.chromium.events.DownloadEvent;
import com.teamdev.jxbrowser.chromium.events.FailLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FinishLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FrameLoadEvent;
import com.teamdev.jxbrowser.chromium.events.LoadEvent;
import com.teamdev.jxbrowser.chromium.events.LoadListener;
import com.teamdev.jxbrowser.chromium.events.NetError;
import com.teamdev.jxbrowser.chromium.events.ProvisionalLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.ScriptContextEvent;
import com.teamdev.jxbrowser.chromium.events.ScriptContextListener;
import com.teamdev.jxbrowser.chromium.events.StartLoadingEvent;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One page in a JavaFX WebView. The view is made on the FX thread; calls that come before it
 * exists, or from other threads, are queued and run there in call order, so no caller blocks.
 * WebView reports the main frame only, so every load event is a main-frame event.
 */
public class Browser {
	private static final Logger logger = LogManager.getLogger(Browser.class);

	private final BrowserContext context;
	private WebView view;
	private final List<Consumer<WebView>> pending = new ArrayList<>();
	private final List<LoadListener> loadListeners = new CopyOnWriteArrayList<>();
	private final List<ScriptContextListener> scriptListeners = new CopyOnWriteArrayList<>();
	private final List<ConsoleListener> consoleListeners = new CopyOnWriteArrayList<>();
	/** Java objects handed to pages; WebView itself keeps only weak references to them. */
	private final Map<String, Object> members = new ConcurrentHashMap<>();
	private volatile boolean loading;
	private volatile boolean disposed;
	private volatile boolean scriptContext;
	private volatile String location = "";
	private BrowserPreferences preferences = new BrowserPreferences();
	private volatile ContextMenuHandler contextMenuHandler;
	private volatile PopupHandler popupHandler;
	private volatile DownloadHandler downloadHandler;

	public Browser() {
		this(BrowserType.LIGHTWEIGHT);
	}

	public Browser(BrowserType type) {
		this(type, null);
	}

	/**
	 * The type is ignored here; in JxBrowser it chooses between lightweight off-screen rendering
	 * and a heavyweight native window.
	 */
	public Browser(BrowserType type, BrowserContext context) {
		this.context = context;
		if (Platform.isFxApplicationThread()) {
			createView();
		} else {
			Platform.runLater(this::createView);
		}
	}

	private void createView() {
		WebView v = new WebView();
		WebEngine engine = v.getEngine();
		if (context != null) {
			engine.setUserDataDirectory(context.getDirectory());
		}
		if (BrowserPreferences.getUserAgent() != null) {
			engine.setUserAgent(BrowserPreferences.getUserAgent());
		}
		engine.locationProperty().addListener((ob, old, now) -> location = now == null ? "" : now);
		engine.getLoadWorker().stateProperty().addListener((ob, old, now) -> {
			try {
				onState(now);
			} catch (RuntimeException e) {
				logger.error("browser listener failed", e);
			}
		});
		engine.setCreatePopupHandler(features -> createPopup());
		v.setOnContextMenuRequested(e -> {
			ContextMenuHandler handler = contextMenuHandler;
			if (handler != null) {
				handler.showContextMenu(new ContextMenuParams(new java.awt.Point((int) e.getX(), (int) e.getY())));
				e.consume();
			}
		});
		List<Consumer<WebView>> queued;
		synchronized (pending) {
			view = v;
			queued = new ArrayList<>(pending);
			pending.clear();
		}
		queued.forEach(op -> op.accept(v));
	}

	/**
	 * Runs the action on the FX thread once the view exists: at once when called there and the
	 * view is ready, otherwise queued. (Stand-in helper for BrowserView.)
	 */
	public void withView(Consumer<WebView> action) {
		Consumer<WebView> safe = v -> {
			try {
				action.accept(v);
			} catch (RuntimeException e) {
				logger.error("browser call failed", e);
			}
		};
		synchronized (pending) {
			if (view == null) {
				pending.add(safe);
				return;
			}
		}
		if (Platform.isFxApplicationThread()) {
			safe.accept(view);
		} else {
			Platform.runLater(() -> safe.accept(view));
		}
	}

	void withEngine(Consumer<WebEngine> action) {
		withView(v -> action.accept(v.getEngine()));
	}

	private void onState(Worker.State state) {
		switch (state) {
		case SCHEDULED:
			loading = true;
			if (scriptContext) {
				scriptContext = false;
				scriptListeners.forEach(l -> l.onScriptContextDestroyed(new ScriptContextEvent(this)));
			}
			loadListeners.forEach(l -> l.onStartLoadingFrame(new StartLoadingEvent(this, location)));
			break;
		case RUNNING:
			loadListeners.forEach(l -> l.onProvisionalLoadingFrame(new ProvisionalLoadingEvent(this, location)));
			break;
		case SUCCEEDED:
			loading = false;
			scriptContext = true;
			// Console listeners added after a load has finished hear nothing until the next load,
			// whereas JxBrowser delivers console messages to listeners added at any time.
			installConsole();
			scriptListeners.forEach(l -> l.onScriptContextCreated(new ScriptContextEvent(this)));
			loadListeners.forEach(l -> l.onDocumentLoadedInFrame(new FrameLoadEvent(this, location)));
			loadListeners.forEach(l -> l.onDocumentLoadedInMainFrame(new LoadEvent(this)));
			loadListeners.forEach(l -> l.onFinishLoadingFrame(new FinishLoadingEvent(this, location)));
			break;
		case FAILED:
		case CANCELLED:
			loading = false;
			// Only FAILED or ABORTED is given here, whereas JxBrowser passes on the engine's
			// actual network error.
			NetError error = state == Worker.State.FAILED ? NetError.FAILED : NetError.ABORTED;
			loadListeners.forEach(l -> l.onFailLoadingFrame(new FailLoadingEvent(this, location, error)));
			if (state == Worker.State.CANCELLED && !disposed) {
				download(location);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * WebView cancels the load of a file it cannot show (the stand-in itself cancels none but on
	 * dispose); with a download handler set the address is then fetched into the temp directory.
	 */
	private void download(String url) {
		// The address is fetched again in one go and listeners get a single update at the end,
		// whereas JxBrowser downloads through the engine and reports progress as it goes.
		DownloadHandler handler = downloadHandler;
		if (handler == null || url == null || !url.matches("(?i)(https?|file):.*")) {
			return;
		}
		String name = url.replaceAll("[?#].*$", "").replaceAll("^.*/", "");
		File dest = new File(System.getProperty("java.io.tmpdir"), name.isEmpty() ? "download" : name);
		DownloadItem item = new DownloadItem(url, dest);
		if (!handler.allowDownload(item)) {
			return;
		}
		Thread t = new Thread(() -> {
			try (InputStream in = new URL(url).openStream()) {
				Files.copy(in, item.getDestinationFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
				item.complete();
			} catch (Exception e) {
				logger.error("download failed: " + url, e);
				item.cancel();
			}
			item.getListeners().forEach(l -> l.onDownloadUpdated(new DownloadEvent(item)));
		}, "browser-download");
		t.setDaemon(true);
		t.start();
	}

	private WebEngine createPopup() {
		PopupHandler handler = popupHandler;
		if (handler == null) {
			return null;
		}
		Browser popup = new Browser(BrowserType.LIGHTWEIGHT, context);
		WebEngine engine = popup.view.getEngine();
		engine.locationProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(javafx.beans.value.ObservableValue<? extends String> ob, String old, String now) {
				if (now == null || now.isEmpty()) {
					return;
				}
				engine.locationProperty().removeListener(this);
				PopupContainer container = handler.handlePopup(new PopupParams(now));
				if (container == null) {
					popup.dispose();
				} else {
					container.insertBrowser(popup);
				}
			}
		});
		return engine;
	}

	/** Lets page scripts' console output reach the console listeners. */
	private void installConsole() {
		if (consoleListeners.isEmpty()) {
			return;
		}
		withEngine(e -> {
			ConsoleBridge bridge = new ConsoleBridge();
			members.put("__console", bridge);
			((netscape.javascript.JSObject) e.executeScript("window")).setMember("__console", bridge);
			e.executeScript("['log','info','warn','error','debug'].forEach(function(m){var o=console[m];"
					+ "console[m]=function(){window.__console.message(m,Array.prototype.join.call(arguments,' '));"
					+ "if(o){o.apply(console,arguments);}};});");
		});
	}

	/** Called from page scripts; public so that WebView lets scripts reach it. */
	public class ConsoleBridge {
		public void message(String level, String text) {
			ConsoleEvent event = new ConsoleEvent(Browser.this, level, text);
			consoleListeners.forEach(l -> l.onMessage(event));
		}
	}

	void keepMember(String name, Object value) {
		if (value == null) {
			members.remove(name);
		} else {
			members.put(name, value);
		}
	}

	/**
	 * A plain file path (the project passes its install folder plus a page) is loaded as a file:
	 * address, its "#..." part kept.
	 */
	public void loadURL(String url) {
		loading = true;
		String address = url;
		if (url != null && !url.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
			int hash = url.indexOf('#');
			String path = hash < 0 ? url : url.substring(0, hash);
			address = new File(path).toURI().toString() + (hash < 0 ? "" : url.substring(hash));
		}
		String target = address;
		withEngine(e -> e.load(target));
	}

	public boolean isLoading() {
		return loading;
	}

	public void executeJavaScript(String script) {
		withEngine(e -> e.executeScript(script));
	}

	/**
	 * The value is the script's result at the time it is used, read on the FX thread.
	 */
	public JSValue executeJavaScriptAndReturnValue(String script) {
		// No script runs here; JxBrowser runs it at once and blocks until its value is back.
		return new JSValue(this, script);
	}

	public void addLoadListener(LoadListener listener) {
		loadListeners.add(listener);
	}

	public void removeLoadListener(LoadListener listener) {
		loadListeners.remove(listener);
	}

	public void addScriptContextListener(ScriptContextListener listener) {
		scriptListeners.add(listener);
	}

	public void addConsoleListener(ConsoleListener listener) {
		consoleListeners.add(listener);
	}

	public void setContextMenuHandler(ContextMenuHandler handler) {
		contextMenuHandler = handler;
		withView(v -> v.setContextMenuEnabled(handler == null));
	}

	public void setPopupHandler(PopupHandler handler) {
		popupHandler = handler;
	}

	public void setDownloadHandler(DownloadHandler handler) {
		downloadHandler = handler;
	}

	/**
	 * WebView has no remote debugging port; the address of the page itself is given, so that
	 * opening it in a desktop browser shows the same page.
	 */
	public String getRemoteDebuggingURL() {
		// JxBrowser gives the DevTools address here when a remote debugging port is set.
		return location;
	}

	public BrowserPreferences getPreferences() {
		return preferences;
	}

	public void setPreferences(BrowserPreferences preferences) {
		this.preferences = preferences;
		boolean transparent = preferences.isTransparentBackground();
		withView(v -> v.setPageFill(transparent ? Color.TRANSPARENT : Color.WHITE));
	}

	public void setSize(int width, int height) {
		withView(v -> v.setPrefSize(width, height));
	}

	public CookieStorage getCookieStorage() {
		return new CookieStorage();
	}

	public CacheStorage getCacheStorage() {
		return new CacheStorage();
	}

	public WebStorage getLocalWebStorage() {
		return new WebStorage(this);
	}

	public boolean isDisposed() {
		return disposed;
	}

	public void dispose() {
		disposed = true;
		loadListeners.clear();
		scriptListeners.clear();
		consoleListeners.clear();
		members.clear();
		withEngine(e -> e.load(null));
	}
}
