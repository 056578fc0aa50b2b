/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Cookies go to the JVM's cookie handler, which WebView uses for its requests. */
public class CookieStorage {

	/**
	 * One JVM-wide store serves every browser and URL connection, whereas JxBrowser keeps cookies
	 * per browser context.
	 */
	public void setSessionCookie(String url, String name, String value, String domain, String path, boolean secure,
			boolean httpOnly) {
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager());
		}
		String cookie = name + "=" + value + "; Domain=" + domain + "; Path=" + path + (secure ? "; Secure" : "")
				+ (httpOnly ? "; HttpOnly" : "");
		Map<String, List<String>> headers = Collections.singletonMap("Set-Cookie", Collections.singletonList(cookie));
		try {
			CookieHandler.getDefault().put(URI.create(url), headers);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
