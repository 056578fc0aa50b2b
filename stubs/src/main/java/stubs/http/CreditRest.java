/*
 * Stand-in (see RestServer) for the credit management system's sign-in service and web server,
 * which can't be had (credit.url, credit.tk.url, xunce.url all point at the REST stand-in). It is a
 * plain sign-in: 025_metrics' GetCreditTokenHandler asks GET /Auth/GetAccessToken?secret=rsa&access=..
 * (the user name, RSA-encrypted for the real server; the stand-in has no private key and reads
 * nothing from it) and gets {"isOk":true,"token":..} with a new token it keeps; POST
 * /SSO/ApiSSO.ashx?token=.. answers a kept token with a new ASP.NET_SessionId cookie, an unknown one
 * with 401; GET /Auth/RedirectUri?token=..&uri=.. (the credit screens' address) redirects a kept
 * token to uri, an unknown one gets 401. The pages that the screens then load from the remote web
 * server (/CMSec/.., /ProjIndiv/.., /Flow/.., /Right/.., /Common/.., /system/cms/loginCms/.., every prefix in PAGES) are one plain page that
 * shows its address and session within the web clients' stand-in page (web/client.html), so it
 * reaches the same topic handlers as the real pages; no business data is served.
 */
package stubs.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CreditRest {

	/** the prefixes of the addresses that the 025 screens open (their PATH after credit.tk.url or xunce.url) */
	private static final String[] PAGES = { "/CMSec/", "/ProjIndiv/", "/Flow/", "/flow/", "/system/cms/loginCms/", "/Right/",
			"/Common/", "/common/", "/BasicConfig/", "/DataManage/", "/ReportManage/", "/ObjectPool/", "/RatingModel/",
			"/ComplianceWarning/" };

	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	/** session id to the token it was opened with */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();

	/** Answers the request if it is one of the credit system's; false leaves it to the REST stand-in. */
	boolean answer(HttpExchange ex, String path) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String token = param(query, "token");
		switch (path) {
		case "/Auth/GetAccessToken": {
			String access = param(query, "access");
			if (access == null || access.isEmpty()) {
				send(ex, 200, "application/json; charset=utf-8", "{\"isOk\":false,\"token\":\"\"}");
				return true;
			}
			String t = UUID.randomUUID().toString().replace("-", "");
			tokens.add(t);
			send(ex, 200, "application/json; charset=utf-8", "{\"isOk\":true,\"token\":\"" + t + "\"}");
			return true;
		}
		case "/SSO/ApiSSO.ashx":
			if (token == null || !tokens.contains(token)) {
				send(ex, 401, "text/plain; charset=utf-8", "unknown token");
				return true;
			}
			ex.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=" + session(token) + "; path=/; HttpOnly");
			send(ex, 200, "application/json; charset=utf-8", "{}");
			return true;
		case "/Auth/RedirectUri": {
			String uri = param(query, "uri");
			if (token == null || !tokens.contains(token) || uri == null) {
				send(ex, 401, "text/html; charset=utf-8", "<html><body><h3>401</h3>token 无效</body></html>");
				return true;
			}
			ex.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=" + session(token) + "; path=/");
			ex.getResponseHeaders().set("Location", uri);
			ex.sendResponseHeaders(302, -1);
			ex.close();
			return true;
		}
		default:
			for (String p : PAGES) {
				if (path.startsWith(p)) {
					send(ex, 200, "text/html; charset=utf-8", page(ex));
					return true;
				}
			}
			return false;
		}
	}

	private String session(String token) {
		String id = UUID.randomUUID().toString().replace("-", "");
		sessions.put(id, token);
		return id;
	}

	/** The plain page: its address, whether its session is one the stand-in opened, and the client page. */
	private String page(HttpExchange ex) throws IOException {
		String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
		String sid = cookie.replaceAll(".*ASP.NET_SessionId=([^;]*).*", "$1");
		String client;
		try (InputStream in = CreditRest.class.getResourceAsStream("/web/client.html")) {
			client = in == null ? "<body></body>" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		return client.replaceFirst("<body>", "<body><h3>信用管理系统</h3><div id=\"address\">"
				+ ex.getRequestURI().toString().replace("<", "&lt;").replace("$", "\\$") + "</div><div id=\"session\">"
				+ (sessions.containsKey(sid) ? "session " + sid : "no session") + "</div>");
	}

	private static String param(String query, String name) {
		for (String kv : query == null ? new String[0] : query.split("&")) {
			if (kv.startsWith(name + "=")) {
				return URLDecoder.decode(kv.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
