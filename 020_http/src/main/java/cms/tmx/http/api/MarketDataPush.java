/*
 * Keeps a WebSocket to the market-data feed and republishes each pushed snapshot as an event.
 * TOKEN_DONE triggers connect and starts threadPush on the executor. onPush only enqueues raw
 * text, and threadPush drains the queue, decoding the data part as a MarketDataSnapshot and
 * posting it under UAP_PUSH plus the message topic. SUB_MARKET_DATA events are forwarded to the
 * server as JSON, and a heartbeat is sent every 20 seconds while connected.
 */
package cms.tmx.http.api;

import cms.tmx.core.MEvent;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxTopic;
import cms.tmx.http.api.marketdata.dto.MarketDataSnapshot;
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
public class MarketDataPush extends WebSocketService {
	private static final Logger logger = LogManager.getLogger(MarketDataPush.class);

	@Inject
	private MScheduler scheduler;

	@PostConstruct
	private void init() {
		// Every TOKEN_DONE event connects again and submits another consumer task, replacing the
		// handle held in future.
		this.es.subscribe(MxTopic.TOKEN_DONE, event -> {
			connect();
			future = exe.submit(() -> {
				threadPush();
			});
		});
		this.es.subscribe(MxTopic.SUB_MARKET_DATA, event -> subscribe(event));
		scheduler.setInterval(10000);
		// The first tick runs immediately, then every 20 seconds; if the socket is not open the
		// tick only logs.
		ses.scheduleAtFixedRate(() -> {
			if (this.socket != null && socket.isOpen()) {
				MEvent event = new MEvent();
				Message message = new Message();
				message.setTopic("heartbeat");
				event.setObj(message);
				subscribe(event);
			} else {
				logger.error("socket 尚未建立连接");
			}
		}, 0, 20, TimeUnit.SECONDS);
	}

	private void subscribe(MEvent event) {
		// A request made while the socket is down is logged and discarded.
		if (this.socket == null || !socket.isOpen()) {
			logger.error("socket尚未建立连接");
			return;
		}

		Object obj = event.getObj();
		// Payloads that are not a Message are ignored without logging.
		if (obj instanceof Message) {
			Message message = (Message) obj;
			String json = gson.toJson(message);
			socket.send(json);
			logger.error((message.getTopic().equals("heartbeat") ? "业务心跳" : "交易订阅：") + json);
		}
	}

	/**
	 * Text is only queued here, so the socket callback does no parsing; an interrupted put loses
	 * the message after logging.
	 */
	public void onPush(String ePush) {
		try {
			queue.put(ePush);
		} catch (InterruptedException e) {
			logger.error("push manager enqueue failed: queue size " + queue.size() + Thread.currentThread(), e);
		}
	}

	/**
	 * One message at a time, it takes the text, reads data as a MarketDataSnapshot and posts it
	 * under UAP_PUSH + topic. A message missing data or topic throws, is logged with its text and
	 * skipped. Interruption restores the flag and stops the loop.
	 */
	private void threadPush() {
		while (true) {
			String ePush = null;
			try {
				ePush = queue.take();
				System.err.println("行情：" + ePush);
				JsonObject jo = gson.fromJson(ePush, JsonObject.class);
				MarketDataSnapshot resp = gson.fromJson(jo.get("data").getAsJsonObject(), MarketDataSnapshot.class);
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
		// Listeners learn of the connection through WEB_SOCKET_CONNECTED, which is posted from a
		// task given to scheduler.
		scheduler.schedule(event -> {
			logger.error("marketdata web socket connected ");
			this.es.postEvent(MxTopic.WEB_SOCKET_CONNECTED, null);
		});
	}

	@Override
	protected String getUrl() {
		// The socket path is /ws/data on the configured forwarding URL, with the current token as
		// a query parameter.
		return cs.getValue("bond.forward.url", "") + "/ws/data?token=" + baseApi.getToken();
	}

	@Override
	protected void onDisConnected(int code, String reason) {
		logger.error("marketdata web socket disconnected "+code+"  "+reason);
	}

}
