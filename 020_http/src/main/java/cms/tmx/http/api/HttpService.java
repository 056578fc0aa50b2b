/*
 * Sends JSON requests to a configured forwarding endpoint over OkHttp and returns the reply text.
 * Any non-2xx status or I/O failure becomes an MException with code 999. Each public do* method
 * pairs a private build*Request, which sets the URL, the token query parameter and the optional
 * Bearer header from baseApi, with an execute step that times the call, logs it without the token
 * and closes the body. The base URL is read only in init, after injection. Subclasses use
 * checkOpCode, checkStatus and getPage to validate decoded replies and build paging arguments.
 */
package cms.tmx.http.api;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MConfService;
import cms.tmx.core.MException;
import cms.tmx.define.IErrorMsg;
import cms.tmx.http.utils.GsonFactory;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpService {

	protected static final Logger logger = LogManager.getLogger(HttpService.class);

	/**
	 * Base address for buildRequest and buildRequestXt; it stays empty until init reads
	 * bond.forward.url.
	 */
	protected String url = "";
	/**
	 * Filled from the same key as url; no method in this class reads it.
	 */
	protected String baseUrl = "";

	/**
	 * Used by every call except doPostLong, with 10-second connect and read timeouts.
	 */
	private OkHttpClient client = null;
	/**
	 * Used only by doPostLong, with 60-second timeouts.
	 */
	private OkHttpClient clientLong=null;

	@Inject
	private IErrorMsg msg;

	@Inject
	protected MConfService cs;

	@Inject
	protected IBaseApi baseApi;

	@Inject
	protected HttpBaseApi httpBaseApi;

	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	protected Gson gson = GsonFactory.getInstance();
	
	/**
	 * Both clients are built here, before injection, so they do not depend on configuration.
	 */
	public HttpService(){
		client=buildClient();
		clientLong=buildClientLong();
	}

	@PostConstruct
	protected void init() {
		// This has to run after injection because cs is still unset while the constructor runs.
		this.url=cs.getValue("bond.forward.url", "");
		this.baseUrl=cs.getValue("bond.forward.url", "");
	}

	/**
	 * Posts to url with action and token as query parameters, for example url?action=a&token=t,
	 * using the 10-second client.
	 */
	public String doPost(String method, String body) throws MException {
		Request request = buildRequest(method, body);
		return doRequest(request);
	}
	
	/**
	 * Appends actions directly to url and adds neither the token parameter nor the Bearer header;
	 * the Footprint header is sent instead.
	 */
	public String doPostXt(String actions, String body) throws MException {
		return doRequestXt(buildRequestXt(actions, body));
	}
	
	/**
	 * Builds the same request as doPost but runs it on the 60-second client.
	 */
	public String doPostLong(String method, String body) throws MException {
		Request request = buildRequest(method, body);
		return doRequestLong(request);
	}
	
	// get
	public String doGet(String url) throws MException {
		// The caller's URL is used as given; only the Bearer header is added, and no token
		// parameter.
		Request request = buildGetRequest(url);
		return doRequest(request);
	}

	private Request buildGetRequest( String url) {
		Request.Builder builder = new Request.Builder();
		// The header is sent only when the token is non-empty; getCmstmxToken is called once to
		// test it and once to read it.
		if(!StringUtils.isEmpty(baseApi.getCmstmxToken())) {
			builder.addHeader("Authorization", "Bearer " + baseApi.getCmstmxToken());
		}
		builder.url(url);
		builder.get();
		return builder.build();
	}

	/**
	 * Catches every Exception, so the MException thrown for a non-2xx reply is also logged and
	 * rethrown as a new MException with its message.
	 */
	private String doRequestXt(Request request) throws MException {
		Response response = null;
		try {
			long start=System.currentTimeMillis();
			response = client.newCall(request).execute();
			if (!response.isSuccessful()) {
				throw new MException(999, "请求失败 "+response.body().string());
			}
			logger.info("调用迅投服务接口成功,url:{}, 耗时:{}",request.url().toString(),System.currentTimeMillis()-start);
			return response.body().string();
		} catch (Exception e) {
			logger.error("http request error 异常 " + request.url(), e);
			throw new MException(999, e.getMessage());
		} finally {
			// Closing the body in finally releases the connection whether the call returned or
			// threw.
			if (response != null && response.body() != null) {
				response.body().close();
			}
		}
	}

	private String doRequest(Request request) throws MException {
		// Request.toString prints the URL before the headers, so cutting at token= also drops the
		// headers. For example, ...x?action=a&token=t, headers=... is logged as ...x?action=a&.
		String reqStr = request.toString();
		if (reqStr.contains("token=")) {
			reqStr = reqStr.substring(0, reqStr.indexOf("token="));
		}
		logger.info(reqStr);
		Response response = null;
		try {
			long start=System.currentTimeMillis();
			 response = client.newCall(request).execute();
			 logger.info(maskUrl(request)+"耗时："+(System.currentTimeMillis()-start));
			 if (!response.isSuccessful()) {
				 throw new MException(999, "请求失败 "+response.body().string());
			}
			 String respStr = response.body().string();
			 // Replies longer than 1000 characters are logged as their first 1000 only; the full
			 // text is still returned.
			 if(null!=respStr && respStr.length()>1000) {
				 logger.info(maskUrl(request)+"response："+respStr.substring(0, 1000));
			 }else {
				 logger.info(maskUrl(request)+"response："+respStr);
			 }
			return respStr;
		} catch (IOException e) {
			logger.error("http request error 异常 " + maskUrl(request), e);
			throw new MException(999, e.getMessage());
		} finally {
			if (response != null && response.body() != null) {
				response.body().close();
			}
		}
	}
	/**
	 * Same steps as doRequest but on clientLong, and the reply body is not logged.
	 */
	private String doRequestLong(Request request) throws MException {
		String reqStr = request.toString();
		if (reqStr.contains("token=")) {
			reqStr = reqStr.substring(0, reqStr.indexOf("token="));
		}
		logger.info(reqStr);
		Response response = null;
		try {
			long start=System.currentTimeMillis();
			response = clientLong.newCall(request).execute();
			logger.info(maskUrl(request)+"耗时："+(System.currentTimeMillis()-start));
			if (!response.isSuccessful()) {
				throw new MException(999, "请求失败 "+response.body().string());
			}
			return response.body().string();
		} catch (IOException e) {
			logger.error("http request error 异常 " + maskUrl(request), e);
			throw new MException(999, e.getMessage());
		} finally {
			if (response != null && response.body() != null) {
				response.body().close();
			}
		}
	}
	
	/**
	 * method serves only as the label on the timing line printed to standard error. The target is
	 * u with ?token= appended.
	 */
	public String doPostWithUrl(String method, String body, String u) throws MException {
		Request request = buildRequestWithUrl(body, u); 
		String reqStr = request.toString();
		if (reqStr.contains("token=")) {
			reqStr = reqStr.substring(0, reqStr.indexOf("token="));
		}
		logger.info(reqStr);
		Response response = null;
		try {
			long start=System.currentTimeMillis();
			 response = client.newCall(request).execute();
			 System.err.println(method+"耗时："+(System.currentTimeMillis()-start));
			if (!response.isSuccessful()) {
				throw new MException(999, "请求失败  "+response.body().string());
			}
			return response.body().string();
		} catch (IOException e) {
			logger.error("http request error 异常 " + maskUrl(request), e);
			throw new MException(999,e.getMessage());
		} finally {
			if (response != null && response.body() != null) {
				response.body().close();
			}
		}
	}

	/**
	 * Sends the JSON body with a DELETE; otherwise the flow matches doPostWithUrl.
	 */
	public String doDeleteWithUrl(String method, String body, String u) throws MException {
		Request request = buildDeleteRequestWithUrl(body, u);
		String reqStr = request.toString();
		if (reqStr.contains("token=")) {
			reqStr = reqStr.substring(0, reqStr.indexOf("token="));
		}
		logger.info(reqStr);
		Response response = null;
		try {
			long start=System.currentTimeMillis();
			 response = client.newCall(request).execute();
			 System.err.println(method+"耗时："+(System.currentTimeMillis()-start));
			if (!response.isSuccessful()) {
				throw new MException(999, "请求失败 "+ response.body().string());
			}
			return response.body().string();
		} catch (IOException e) {
			logger.error("http request error 异常 " + maskUrl(request), e);
			throw new MException(999,e.getMessage());
		} finally {
			if (response != null && response.body() != null) {
				response.body().close();
			}
		}
	}
	/**
	 * Sends the JSON body with a PUT; otherwise the flow matches doPostWithUrl.
	 */
	public String doPutWithUrl(String method, String body, String u) throws MException {
		Request request = buildPutRequestWithUrl(body, u);
		String reqStr = request.toString();
		if (reqStr.contains("token=")) {
			reqStr = reqStr.substring(0, reqStr.indexOf("token="));
		}
		logger.info(reqStr);
		Response response = null;
		try {
			long start=System.currentTimeMillis();
			 response = client.newCall(request).execute();
			 System.err.println(method+"耗时："+(System.currentTimeMillis()-start));
			if (!response.isSuccessful()) {
				throw new MException(999, "请求失败 "+ response.body().string());
			}
			return response.body().string();
		} catch (IOException e) {
			logger.error("http request error 异常 " + maskUrl(request), e);
			throw new MException(999,e.getMessage());
		} finally {
			if (response != null && response.body() != null) {
				response.body().close();
			}
		}
	}

	private OkHttpClient buildClient() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.connectTimeout(10, TimeUnit.SECONDS)
				.readTimeout(10, TimeUnit.SECONDS);
		return builder.build();
	}
	
	private OkHttpClient buildClientLong() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.connectTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS);
		return builder.build();
	}

	private Request buildRequest(String method, String body) {
		Request.Builder builder = new Request.Builder();
		// The action name goes out both as a query parameter and as the action header.
		builder.url(this.url + "?action=" + method + "&token=" + baseApi.getToken());
		builder.addHeader("action", method);
		if(!StringUtils.isEmpty(baseApi.getCmstmxToken())) {
			builder.addHeader("Authorization", "Bearer " + baseApi.getCmstmxToken());
		}
		// FormBody.create is the inherited RequestBody factory, so the body is sent as raw JSON,
		// not form-encoded.
		builder.post(FormBody.create(JSON, body));
		return builder.build();
	}
	
	private Request buildRequestXt(String actions, String body) {
		Request.Builder builder = new Request.Builder();
		builder.url(this.url + actions);
		// Footprint carries the operator object from httpBaseApi, serialized with the shared Gson.
		builder.addHeader("Footprint", gson.toJson(httpBaseApi.getXtOpUser()));
		builder.post(FormBody.create(JSON, body));
		return builder.build();
	}
	

	private Request buildRequestWithUrl(String body, String u) {
		Request.Builder builder = new Request.Builder();
		builder.url(u + "?token=" + baseApi.getToken());
		if(!StringUtils.isEmpty(baseApi.getCmstmxToken())) {
			builder.addHeader("Authorization", "Bearer " + baseApi.getCmstmxToken());
		}
		builder.post(FormBody.create(JSON, body));
		return builder.build();
	}
	private Request buildDeleteRequestWithUrl(String body, String u) {
		Request.Builder builder = new Request.Builder();
		builder.url(u + "?token=" + baseApi.getToken());
		if(!StringUtils.isEmpty(baseApi.getCmstmxToken())) {
			builder.addHeader("Authorization", "Bearer " + baseApi.getCmstmxToken());
		}
		builder.delete(FormBody.create(JSON, body));
		return builder.build();
	}
	private Request buildPutRequestWithUrl(String body, String u) {
		Request.Builder builder = new Request.Builder();
		builder.url(u + "?token=" + baseApi.getToken());
		if(!StringUtils.isEmpty(baseApi.getCmstmxToken())) {
			builder.addHeader("Authorization", "Bearer " + baseApi.getCmstmxToken());
		}
		builder.put(FormBody.create(JSON, body));
		return builder.build();
	}

	private String maskUrl(Request request) {
		// Rebuilds the URL without any token parameter, so x?action=a&token=t is logged as
		// x?action=a.
		return request.url().newBuilder().removeAllQueryParameters("token").build().toString();
	}

	/**
	 * A null code and a not-ok code both raise MException code 1; the not-ok case carries the
	 * server's reason.
	 */
	protected void checkOpCode(OpCode opCode) throws MException {
		if (opCode == null) {
			throw new MException(1, "无响应码");
		}
		if (!opCode.isOk()) {
			throw new MException(1, opCode.getReason());
		}
	}

	/**
	 * Statuses 1 and 11 count as success and return normally. Any other status throws with that
	 * same code. Anything that is not an OpStatus, including null, throws code 999996.
	 */
	protected void checkStatus(Object obj) throws MException {
		if (obj instanceof OpStatus) {
			OpStatus status = OpStatus.class.cast(obj);
			int code = status.getStatus();
			if (code != 1 && code != 11) {
				// Say msg maps the code to X and the server reason is Y: the message is X(Y). With
				// no mapping it is Y alone, and with neither it is 错误码： followed by the code.
				String reason = msg.getMsg(code);
				if (StringUtils.isEmpty(reason)) {
					reason = status.getReason();
				} else if (!StringUtils.isEmpty(status.getReason())) {
					reason = reason + "(" + status.getReason() + ")";
				}
				if (StringUtils.isEmpty(reason)) {
					reason = "错误码：" + code;
				}
				MException e = new MException(code, reason);
				// The status payload is attached to the exception's event so callers can still
				// read it.
				e.getEvent().setObj(status.getData());
				throw e;
			}
		} else if (obj instanceof OpStatus) {
			OpStatus status = OpStatus.class.cast(obj);

			int code = status.getStatus();
			if (code != 1 && code != 11) {
				String reason = msg.getMsg(code);
				if (StringUtils.isEmpty(reason)) {
					reason = status.getReason();
				}
				if (StringUtils.isEmpty(reason)) {
					reason = "错误码：" + code;
				}
				MException e = new MException(code, reason);
				e.getEvent().setObj(status.getData());
				throw e;
			}
		} else {
			throw new MException(999996, "no server response");
		}
	}

	/**
	 * Wraps the offset and page size in a Page for requests that take paging arguments.
	 */
	protected Page getPage(int startRow, int pageSize) {
		Page page = new Page();
		page.setStartRow(startRow);
		page.setPageSize(pageSize);
		return page;
	}
}
