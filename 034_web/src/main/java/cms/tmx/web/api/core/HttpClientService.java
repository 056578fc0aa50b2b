/*
 * Sends HTTP requests with OkHttp. Every request is built in builder, which parses the URL, sets
 * the query parameters and, when token is true, adds cms_s_token and the Bearer header from
 * IBaseApi. String-returning calls go through execute, which closes the response and turns a bad
 * URL, an I/O error or a non-2xx status into MException 999. Response-returning calls go through
 * fetch, which closes only failed responses. loginAndSetToken stores the client token that later
 * token-bearing calls send as Bearer. apiUrl reads web.domain on every call.
 */
package cms.tmx.web.api.core;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MConfService;
import cms.tmx.core.MException;
import cms.tmx.entity.web.credit.CreditToken;
import cms.tmx.entity.web.resp.ResponseData;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Client of the web services (JSON over HTTP). A path such as "/settings/detail" is sent to the web
 * API base, the configured web.domain followed by "api" (as the callers that build full URLs do);
 * the *WithUrl, download and credit calls take full URLs. With token set, the request carries the
 * session token as cms_s_token and the client token as a Bearer header.
 */
@Creatable
@Singleton
public class HttpClientService {

	private static final Logger logger = LogManager.getLogger(HttpClientService.class);

	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	@Inject
	private MConfService cs;

	@Inject
	private IBaseApi baseApi;

	/**
	 * All calls share this client, with 10 s connect and 30 s read timeouts. Retrying GETs derive
	 * from it with newBuilder, so they keep these timeouts and the connection pool.
	 */
	private OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(10, TimeUnit.SECONDS)
			.readTimeout(30, TimeUnit.SECONDS)
			.build();

	private Gson gson = new Gson();

	public String doGet(String path, Map<String, String> params, boolean token) throws MException {
		return doGet(path, params, token, 0);
	}

	/**
	 * GET with up to retry more tries (at most RetryIntercepter.MAX) while the answer is not 2xx.
	 */
	public String doGet(String path, Map<String, String> params, boolean token, int retry) throws MException {
		// A derived client is built only when retries are asked for, so the shared client never
		// gains the retry interceptor.
		OkHttpClient c = retry > 0 ? client.newBuilder().addInterceptor(new RetryIntercepter(retry)).build() : client;
		return execute(c, apiUrl(path), params, token, null);
	}

	public String doPostJson(String path, String json, boolean token) throws MException {
		// The body is sent as JSON to the API base, and a true token still puts cms_s_token in the
		// query string.
		return execute(client, apiUrl(path), null, token, RequestBody.create(json, JSON));
	}

	/**
	 * Uploads the file to the full url as the multipart form field name.
	 */
	public String doPostJson(String url, String name, File file) throws MException {
		RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart(name, file.getName(), RequestBody.create(file, MediaType.parse("application/octet-stream")))
				.build();
		// Always sends the tokens, and the local file name becomes the part's filename.
		return execute(client, url, null, true, body);
	}

	/**
	 * POST to a full url; null when the request fails.
	 */
	public String doPostJsonWithUrl(String url, String json) {
		try {
			// Returning null drops the MException's code and message, which execute has already
			// logged.
			return execute(client, url, null, true, RequestBody.create(json, JSON));
		} catch (MException e) {
			return null;
		}
	}

	/**
	 * GET from a full url; null when the request fails.
	 */
	public String doGetWithUrl(String url, Map<String, String> params) {
		try {
			return execute(client, url, params, true, null);
		} catch (MException e) {
			return null;
		}
	}

	/**
	 * GET of a web API path (it may carry its own query); the caller reads and closes the body.
	 */
	public Response doGet(String path) throws IOException, MException {
		// builder keeps any query already in the path and adds cms_s_token to it.
		return fetch(builder(apiUrl(path), null, true).get().build());
	}

	/**
	 * As doGet(path), sending the cookie (e.g. "ASP.NET_SessionId=...").
	 */
	public Response doGet(String path, String cookie) throws IOException, MException {
		return fetch(builder(apiUrl(path), null, true).header("Cookie", cookie).get().build());
	}

	/**
	 * GET of a full url; the caller reads and closes the body.
	 */
	public Response download(String url) throws IOException {
		return fetch(builder(url, null, true).get().build());
	}

	public Response download(String url, String cookie) throws IOException {
		return fetch(builder(url, null, true).header("Cookie", cookie).get().build());
	}

	/**
	 * Asks the credit system at the full url for its access token.
	 */
	public CreditToken getCreditToken(String url, boolean token) throws MException {
		// Gson gives null for an empty body, so the caller gets a null token rather than an
		// exception.
		return gson.fromJson(execute(client, url, null, token, null), CreditToken.class);
	}

	/**
	 * Signs in to the credit system with the token url; the session comes back in the Set-Cookie
	 * header.
	 */
	public Response doPostCredit(String url) throws IOException {
		// Because token is false, neither cms_s_token nor an Authorization header is sent. The
		// empty JSON body exists because an OkHttp POST needs a body, and a non-2xx answer throws
		// IOException from fetch.
		return fetch(builder(url, null, false).post(RequestBody.create("", JSON)).build());
	}

	/**
	 * Signs the current user in to the web services with the session token and keeps the tokens
	 * they hand back (access, refresh and client token).
	 */
	public boolean loginAndSetToken() {
		Map<String, String> user = new HashMap<>();
		user.put("userId", baseApi.getUserId());
		// The current session token is sent as oldToken, while the request itself carries no
		// tokens.
		user.put("oldToken", baseApi.getToken());
		try {
			String resp = doPostJson("/user/clientLogin", gson.toJson(user), false);
			ResponseData<Map<String, String>> data = gson.fromJson(resp,
					new TypeToken<ResponseData<Map<String, String>>>() {
					}.getType());
			// An empty reply parsed to null, a failed status or a missing res all count as a
			// failed sign-in, and the stored tokens are left as they were.
			if (data == null || !data.reqSuccess() || data.getRes() == null) {
				logger.error("web login failed " + (data == null ? null : data.getMessage()));
				return false;
			}
			// Each token is taken from the reply map, so a key the reply lacks stores null.
			baseApi.setAccessToken(data.getRes().get("accessToken"));
			baseApi.setRefreshToken(data.getRes().get("refreshToken"));
			baseApi.setCmstmxToken(data.getRes().get("cmstmxToken"));
			return true;
		} catch (MException e) {
			logger.error("web login failed", e);
			return false;
		}
	}

	private String apiUrl(String path) {
		// No separator is added, so web.domain must end in a slash and the path must start with
		// one; for example, domain plus /settings/detail gives domain + "api/settings/detail".
		return cs.getValue("web.domain", "") + "api" + path;
	}

	private Request.Builder builder(String url, Map<String, String> params, boolean token) {
		// HttpUrl.get throws IllegalArgumentException on a malformed URL. execute catches it as a
		// RuntimeException, while fetch and download let it propagate.
		HttpUrl.Builder u = HttpUrl.get(url).newBuilder();
		if (params != null) {
			// setQueryParameter replaces any value the URL already has for that name.
			params.forEach((k, v) -> u.setQueryParameter(k, v));
		}
		Request.Builder builder = new Request.Builder();
		if (token) {
			// This is set after params, so it overrides any cms_s_token passed in params.
			u.setQueryParameter("cms_s_token", baseApi.getToken());
			// An empty client token leaves the header out instead of sending a bare Bearer.
			if (!StringUtils.isEmpty(baseApi.getCmstmxToken())) {
				builder.addHeader("Authorization", "Bearer " + baseApi.getCmstmxToken());
			}
		}
		return builder.url(u.build());
	}

	private Response fetch(Request request) throws IOException {
		Response response = client.newCall(request).execute();
		// Only a failed response is closed here; a successful one is returned open, and the caller
		// must close its body.
		if (!response.isSuccessful()) {
			response.close();
			throw new IOException("请求失败 " + response.code() + " " + request.url());
		}
		return response;
	}

	/**
	 * GET when body is null, else POST; a bad url, a transport failure or a non-2xx answer is
	 * MException 999.
	 */
	private String execute(OkHttpClient c, String url, Map<String, String> params, boolean token, RequestBody body)
			throws MException {
		// Whether body is null alone picks GET or POST, and try-with-resources closes the response
		// on every path.
		try (Response response = c.newCall(builder(url, params, token).method(body == null ? "GET" : "POST", body).build())
				.execute()) {
			// The body is read before the status check so that the server's error text reaches the
			// MException message.
			String text = response.body() == null ? null : response.body().string();
			if (!response.isSuccessful()) {
				throw new MException(999, "请求失败 " + text);
			}
			return text;
		} catch (IOException | RuntimeException e) {
			logger.error("http request error 异常 " + url, e);
			// Only the message is kept; the cause is logged above but not attached.
			throw new MException(999, e.getMessage());
		}
	}
}
