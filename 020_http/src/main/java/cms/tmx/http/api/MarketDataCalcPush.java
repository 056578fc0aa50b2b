/*
 * Keeps a WebSocket to the calculation feed and turns each pushed message into an event. On
 * TOKEN_DONE it connects and starts threadPush on the executor. Text handed to onPush goes onto
 * the shared queue, and threadPush decodes it and posts it under UAP_PUSH plus the message topic.
 * SUB_MARKET_DATA_CALC events are sent to the server as JSON, and a heartbeat Message goes out
 * every 30 seconds while the socket is open.
 */
package cms.tmx.http.api;

import cms.tmx.core.MEvent;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxTopic;
import cms.tmx.http.api.marketdata.dto.CalcResult;
import cms.tmx.http.api.marketdata.dto.Message;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class MarketDataCalcPush extends WebSocketService {
	private static final Logger logger = LogManager.getLogger(MarketDataCalcPush.class);
	
	@Inject
	private MScheduler scheduler;

	@PostConstruct
	private void init() {
		scheduler.setInterval(10000);
		// This runs on every TOKEN_DONE event, so each one connects again and submits a new
		// consumer task whose handle replaces future.
		this.es.subscribe(MxTopic.TOKEN_DONE, event -> {
			connect();
			future = exe.submit(() -> {
				threadPush();
			});
		});
		this.es.subscribe(MxTopic.SUB_MARKET_DATA_CALC, event -> subscribe(event));
		// The first heartbeat tick runs at once, then every 30 seconds; a tick does nothing while
		// the socket is closed.
		ses.scheduleAtFixedRate(() -> {
			if (this.socket != null && socket.isOpen()) {
				MEvent event = new MEvent();
				Message message = new Message();
				message.setTopic("heartbeat");
				event.setObj(message);
				subscribe(event);
			}
		}, 0, 30, TimeUnit.SECONDS);
		
	}

	private void subscribe(MEvent event) {
		// Events that arrive while the socket is down are dropped, not kept for later.
		if (this.socket == null || !socket.isOpen()) {
			return;
		}

		Object obj = event.getObj();
		if (obj instanceof Message) {
			Message message = (Message) obj;
			String json = gson.toJson(message);
			socket.send(json);
			logger.error((message.getTopic().equals("heartbeat")?"业务心跳":"交易订阅：") + json);
		}
	}

	/**
	 * If put is interrupted, the message is lost and only logged.
	 */
	public void onPush(String ePush) {
		try {
			queue.put(ePush);
		} catch (InterruptedException e) {
			logger.error("push manager enqueue failed: queue size " + queue.size() + Thread.currentThread(), e);
		}
	}

	/**
	 * Each message must be a JSON object with an object under data and a string under topic; topic
	 * X is posted as UAP_PUSH + X. A message that fails to parse is logged and skipped. An
	 * interrupt restores the flag and ends the loop by throwing.
	 */
	private void threadPush() {
		while (true) {
			String ePush = null;
			try {
				ePush = queue.take();
				System.err.println("行情：" + ePush);
				JsonObject jo = gson.fromJson(ePush, JsonObject.class);
				CalcResult resp = gson.fromJson(jo.get("data").getAsJsonObject(), CalcResult.class);
				MEvent event = new MEvent();
				event.setObj(resp);
				es.postEvent(MxTopic.UAP_PUSH + jo.get("topic").getAsString(), event);
			} catch (InterruptedException e) {
				logger.error("[push manager] dequeue failed: " + Thread.currentThread(), e);
				Thread.currentThread().interrupt();
				throw new RuntimeException();
			} catch (Exception e) {
				logger.error("single push failed: " + Thread.currentThread() + ePush, e);
			}
		}
	}

	@Override
	protected void onConnected() {
		// The connected notice is passed to scheduler rather than posted directly from this
		// callback.
		scheduler.schedule(event -> {
			logger.error("marketdatacalc web socket connected ");
			this.es.postEvent(MxTopic.WEB_SOCKET_CONNECTED, null);
		});
	}

	@Override
	protected String getUrl() {
		// The token is read on each call, so a later connect uses the current token.
		return cs.getValue("bond.forward.url", "") + "/ws/mdcalc?token=" + baseApi.getToken();
	}

	@Override
	protected void onDisConnected(int code, String reason) {
		logger.error("marketdatacalc web socket disconnected "+code+"  "+reason);
	}

}
