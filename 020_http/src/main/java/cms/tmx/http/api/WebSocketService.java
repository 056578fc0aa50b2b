/*
 * Runs a WebSocket client whose events are passed to abstract hooks that subclasses implement, and
 * which reconnects itself after a close. connect discards any previous socket, reads the URL from
 * getUrl, turns an http or https scheme into ws or wss, and opens the new socket, using a TLS
 * factory for secure URLs. When the socket closes, the handler calls onDisConnected and then
 * delayConnect, which schedules another connect three seconds later.
 */
package cms.tmx.http.api;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEventService;

import com.google.gson.Gson;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public abstract class WebSocketService {

	protected transient Logger logger      = LogManager.getLogger(this.getClass());

	@Inject
	protected MEventService es;
	
	protected Gson gson = new Gson();
	
	@Inject
	protected IBaseApi baseApi;
	
	@Inject
	protected ExecutorService exe;
	
	@Inject
	protected ScheduledExecutorService ses;
	
	@Inject
	protected MConfService cs;
	
	protected Future<?> future;
	
	protected String url = "";
	
	protected WebSocketClient socket = null;
	protected LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

	/**
	 * Inner class so its callbacks can reach the outer logger and hooks; messages are logged and
	 * then passed to onPush.
	 */
	class WebSocket extends WebSocketClient {

		public WebSocket(URI serverUri) {
			super(serverUri);
		}

		@Override
		public void onMessage(String message) {
			logger.info("收到推送：" + message);
			onPush(message);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			onConnected();
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			onDisConnected(code, reason);
			delayConnect();
		}

		@Override
		public void onError(Exception ex) {
			logger.info("trade web socket onError " + ex);
		}
	}
	
	protected abstract void onConnected();
	
	protected abstract void onDisConnected(int code, String reason);
	
	protected abstract void onPush(String message);
	
	protected abstract String getUrl();
	
	public void delayConnect() {
		// Reconnection happens only when the "newframe" setting is true, otherwise a closed socket
		// stays closed.
		if(! cs.getValueAsBool("newframe", false)) return;

		// A socket that is still null or already open is not rescheduled, so this does nothing
		// before the first connect.
		if (socket != null && !socket.isOpen()) {
			ses.schedule(this::connect, 3000, TimeUnit.MILLISECONDS);
		}
	}

	protected void connect() {
		try {
			// Closes the old client first so two connections never stay open at once.
			if (socket != null) {
				socket.close();
			}
			this.url = getUrl();
			logger.error("websocket 连接URL:" + this.url);
			
			// Tests https before http because every https URL also starts with http.
			if(this.url.startsWith("https")){
				this.url = this.url.replace("https", "wss");
			}else if(this.url.startsWith("http")){
				this.url = this.url.replace("http", "ws");
			}
			URI uri = new URI(this.url);
			socket = new WebSocket(uri);

			// After the rewrite, a secure URL starts with wss, and that is what selects the TLS
			// factory.
			if (this.url.startsWith("https") || this.url.startsWith("wss")) {
				socket.setSocketFactory(createSSLSocketFactory());
			}
			socket.connect();
			// In the Java-WebSocket library, a timeout of 0 turns off the ping-based
			// lost-connection check.
			socket.setConnectionLostTimeout(0);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			logger.error(e, e);
		}
	}
	
	@PreDestroy
	protected void close() {
		if (future != null) future.cancel(true);
	}

	/**
	 * Returns null if the TLS context cannot be created or initialised, after logging the error.
	 */
	protected SSLSocketFactory createSSLSocketFactory() {
		SSLSocketFactory ssfFactory = null;
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			// default trust managers verify the server certificate
			sc.init(null, null, new SecureRandom());
			ssfFactory = sc.getSocketFactory();
		} catch (Exception e) {
			logger.error("ssl socket factory create error", e);
		}
		return ssfFactory;
	}

}
