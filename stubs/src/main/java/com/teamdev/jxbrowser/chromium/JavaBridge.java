/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A Java object handed to a page. The engine calls such objects from page scripts off the UI
 * thread (the project's objects wait for the FX thread, e.g. to show a save dialog), while WebView
 * calls them on the FX thread; so the page gets a script object with the Java object's public
 * method names, and each call runs on its own thread while the FX thread keeps serving events in a
 * nested loop until the result is there.
 */
public class JavaBridge {
	private static final Logger logger = LogManager.getLogger(JavaBridge.class);
	private final Object target;

	JavaBridge(Object target) {
		this.target = target;
	}

	/** The script that sets name on the object of script to a wrapper of the bridge at window[key]. */
	String wrapper(String script, String name, String key) {
		String names = Arrays.stream(target.getClass().getMethods()).filter(m -> m.getDeclaringClass() != Object.class)
				.map(m -> "'" + m.getName() + "'").distinct().collect(Collectors.joining(","));
		return "(function(b){var o={};[" + names + "].forEach(function(m){o[m]=function(){return b.call(m,"
				+ "Array.prototype.slice.call(arguments));};});(" + script + ")['" + name + "']=o;})(window['" + key + "'])";
	}

	/** Called from the page: the target's public method of that name and argument count. */
	public Object call(String method, netscape.javascript.JSObject args) throws Exception {
		int n = ((Number) args.getMember("length")).intValue();
		Object[] values = new Object[n];
		for (int i = 0; i < n; i++) {
			values[i] = args.getSlot(i);
		}
		Method m = Arrays.stream(target.getClass().getMethods())
				.filter(x -> x.getName().equals(method) && x.getParameterCount() == n).findFirst()
				.orElseThrow(() -> new NoSuchMethodException(method + "/" + n));
		Object[] params = new Object[n];
		for (int i = 0; i < n; i++) {
			params[i] = convert(values[i], m.getParameterTypes()[i]);
		}
		Object self = Modifier.isStatic(m.getModifiers()) ? null : target;
		if (!Platform.isFxApplicationThread() || !Platform.canStartNestedEventLoop()) {
			return m.invoke(self, params);
		}
		CompletableFuture<Object> result = CompletableFuture.supplyAsync(() -> {
			try {
				return m.invoke(self, params);
			} catch (InvocationTargetException e) {
				throw new IllegalStateException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
		Object key = new Object();
		result.whenComplete((r, e) -> Platform.runLater(() -> Platform.exitNestedEventLoop(key, null)));
		Platform.enterNestedEventLoop(key);
		try {
			return result.join();
		} catch (RuntimeException e) {
			logger.error("page call failed: " + method, e);
			throw e;
		}
	}

	private static Object convert(Object v, Class<?> type) {
		if (v == null || "undefined".equals(v)) {
			return type == boolean.class ? Boolean.FALSE : type.isPrimitive() ? convert(0, type) : null;
		}
		if (type == String.class) {
			return String.valueOf(v);
		}
		if (v instanceof Number) {
			Number x = (Number) v;
			if (type == int.class || type == Integer.class) {
				return x.intValue();
			}
			if (type == long.class || type == Long.class) {
				return x.longValue();
			}
			if (type == double.class || type == Double.class) {
				return x.doubleValue();
			}
		}
		return v;
	}
}
