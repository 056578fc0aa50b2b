/*
 * Obtains and caches a token and session id for the credit management service. getToken encrypts
 * the user name plus a random UUID with RSA and exchanges it at baseUrl for a token. It then posts
 * the token to tokenUrl and takes the ASP.NET_SessionId value from the Set-Cookie header. It runs
 * on the pre-login and credit-login events, on the first handle call without a token, and from
 * getSessionId when no session id is held, and it is synchronized so these callers do not overlap.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.IUserApi;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.utils.CmsRsa;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.web.credit.CreditToken;
import cms.tmx.jxb.OpResult;
import cms.tmx.metrics.topic.handler.WebTopicHandler;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.core.HttpClientService;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class GetCreditTokenHandler implements WebTopicHandler {
	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;
	@Inject
	private IBaseApi iBaseApi;
	@Inject
	private IUserApi userApi;
	private static final Logger logger = LogManager.getLogger(GetCreditTokenHandler.class);
	private Gson gson = new Gson();
	private OpResult<Object> op;
	@Inject
	private MEventService es;
	@Inject private HttpClientService httpClient;
	private String creditToken;
	private String sessionId;
	private String baseUrl;
	private String tokenUrl;
	@Inject private MConfService ms;
	private String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCnRFfOSB1wrZ98eVXcOTYln55fz/zznxN/PV+hM4b/Q7PZeSECFAHo7On12fL1UBlMIZiercvbFb5LxktpwKtMmRUarq4l7KBCF+Xijfrler+s9elgT6OJvUGQ9oU0LFTXvo4s6EKiefXxKTnLge7cvcNUAo/0FsPmuwEyZmbsqQIDAQAB";

	/**
	 * Both URLs come from configuration. If either is empty, getToken returns "" without sending
	 * any request.
	 */
	@PostConstruct
	private void init() {
		es.subscribe(MxTopic.STAGE_PRE_LOGIN, event -> getToken());
		es.subscribe(MxTopic.CREDIT_LOGIN, event -> getToken());
		this.baseUrl = ms.getValue("credit.url");
		this.tokenUrl = ms.getValue("credit.tk.url");
	}
	
	@Override
	public String handle(String topic, String json) {
		op = new OpResult<Object>();
		// A cached token is returned as is, and a new one is fetched only when none is held.
		if(StringUtils.isEmpty(creditToken)) {
			creditToken = getToken();
			if("".equals(creditToken)) {
				op.setRes("");
				op.setSuccess(false);
				return gson.toJson(op);
			} 
		}
		op.setRes(creditToken);
		op.setSuccess(true);
		return gson.toJson(op);
	} 
	
	public synchronized String getToken() {
		if(StringUtils.isEmpty(baseUrl) || StringUtils.isEmpty(tokenUrl)) {
			return "";
		}
		try {
			UUID randomUUID = UUID.randomUUID();
			String userName = "";
			try {
				// If reading the active user fails, the error is logged and the name falls back to
				// the user_login value of the core event.
				userName = userApi.getActiveUser().getUserName();
			} catch (MException | Exception e) {
				logger.error("获取用户名出错", e);
			}
			if(StringUtils.isEmpty(userName)) {
				userName = eCore.getStr("user_login");
			}
			// The plain text is user@uuid, so each request encrypts a different value.
			String name = new StringBuilder().append(userName) 
					.append("@").append(randomUUID).toString();
			String password = CmsRsa.encrypt(name, publicKey);
			// encode the same way as JavaScript's encodeURIComponent
			 password = URLEncoder.encode(password, "UTF-8") 
					.replaceAll("\\+", "%20")
					.replaceAll("\\%21", "!") 
					.replaceAll("\\%27", "'") 
					.replaceAll("\\%28", "(") 
					.replaceAll("\\%29", ")") 
					.replaceAll("\\%7E", "~"); 
			// After the encoding above, a space becomes %20 and %21 turns back into '!', matching
			// encodeURIComponent. The result is sent as the access query parameter.
			String apiUrl = new StringBuilder().append(baseUrl).append("/Auth/GetAccessToken?secret=rsa&access=").append(password).toString();
			CreditToken token = httpClient.getCreditToken(apiUrl, false);
			
			// Only a non-null token whose isOk is true goes on to the session step. Anything else
			// is logged and returns "".
			if(token != null && token.isOk()) {
				String tokenUrl2 = new StringBuilder().append(this.tokenUrl).append("/SSO/ApiSSO.ashx?token=").append(token.getToken()).toString();
				Response resp = httpClient.doPostCredit(tokenUrl2);
				
				// The first cookie segment naming ASP.NET_SessionId is used, so
				// "ASP.NET_SessionId=abc; path=/" gives abc.
				String headers = resp.headers().get("Set-Cookie");
				if(!StringUtils.isEmpty(headers)) {
					for (String string : headers.split(";")) {
						if(string.contains("ASP.NET_SessionId") && string.contains("=")) {
							sessionId = string.split("=")[1];
							break;
						}
					}
				}
				// If no cookie segment matches, the field keeps its previous value. An empty
				// session id is only logged, and the token is still cached and returned.
				if(StringUtils.isEmpty(sessionId)) {
					logger.error(new StringBuilder().append("获取sessionId失败").append(headers).toString());
				}
				creditToken = token.getToken();
				return token.getToken();
			} else {
				logger.error("获取信用管理系统token失败");
				return "";
			}
		} catch (MException | Exception e) {
			logger.error("获取信用管理系统token失败", e);
			return "";
		}
	}

	/**
	 * Triggers a token fetch when no session id is held, and can still return null or empty if
	 * that fetch fails.
	 */
	public String getSessionId() {
		if(StringUtils.isEmpty(sessionId)) {
			this.getToken();
		}
		return sessionId;
	}

}
