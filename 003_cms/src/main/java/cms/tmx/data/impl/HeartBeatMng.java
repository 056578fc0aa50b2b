/*
 * Tracks whether the market and future-market servers answer heartbeats and announces changes in
 * that state. After login it listens for server connect and disconnect events. Each relevant event
 * runs one heartBeat pass, which probes both servers through MarketDataMngImpl and updates two
 * JavaFX boolean properties. Events are posted only when a property changes, so listeners see
 * transitions rather than every probe.
 */
package cms.tmx.data.impl;

import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxTopic;
import cms.tmx.javafx.MxModel;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class HeartBeatMng extends MxModel {
	
	private static final int MIN_SERVER_HEART_BEAT_INTERVAL = 1000;
	private static final int DEFAULT_SERVER_HEART_BEAT_INTERVAL = 10000;

	
	/**
	 * Both start true, so a first failed probe posts a disconnected event while a first successful
	 * one posts nothing.
	 */
	private BooleanProperty connected = new SimpleBooleanProperty(true);
	private BooleanProperty futureConnected = new SimpleBooleanProperty(true);
	@Inject
	private MarketDataMngImpl marketMng;
	@Inject
	private MEventService es;
	@Inject
	private ScheduledExecutorService ses;
	@Inject
	private MConfService cs;

	private ScheduledFuture<?> futureHB;
	private int interval;

	@PostConstruct
	public void init() {
		// Values below 1000 ms are raised to 1000, so a configured 500 becomes 1000; a missing
		// setting gives 10000.
		interval = cs.getValueAsInt("server.hb.interval", DEFAULT_SERVER_HEART_BEAT_INTERVAL);
		if (interval < MIN_SERVER_HEART_BEAT_INTERVAL)
			interval = MIN_SERVER_HEART_BEAT_INTERVAL;
		// Connection listeners are added only after login, so connect events before then trigger
		// no probes.
		es.subscribe(MxTopic.STAGE_AFTER_LOGIN, event -> afterLogin(event));
	}

	@PreDestroy
	private void close() {
		// cancel(true) interrupts a running task; a null futureHB means nothing was scheduled.
		if (futureHB != null) {
			futureHB.cancel(true);
		}
	}

	private void afterLogin(MEvent event) {
		es.subscribe(MxTopic.SERVER_CONNECTED, eComm -> onServerConnected(eComm, true));
		es.subscribe(MxTopic.SERVER_DISCONNECTED, eComm -> onServerConnected(eComm, false));
	}

	private synchronized void onServerConnected(MEvent event, boolean connected) {
		String serverType = event.getStr("server_type");
		// Only the market and future server types lead to a probe; the outcome comes from the
		// probe itself, not from whether the event was a connect or a disconnect.
		if (!serverType.equals("market") && !serverType.equals("future")) {
			return;
		}
		heartBeat();
	}

	/**
	 * Synchronized together with onServerConnected, so two passes cannot interleave their
	 * check-then-set steps.
	 */
	public synchronized void heartBeat() {
		boolean bRet = doHeartBeat();
		// The old state is checked before the new one is set, so events fire once per transition;
		// for example, fail, fail, ok posts one disconnected event and then one reconnected event.
		if (bRet) {
			logger.debug("[HB Market] hb ok");
			if (!isConnected())
				es.postEvent(MxTopic.MARKET_HB_RECONNECTED, null);
			setConnected(true);
		}
		else {
			logger.error("[HB Market] hb fail");
			if (isConnected())
				es.postEvent(MxTopic.MARKET_HB_DISCONNECTED, null);
			setConnected(false);
		}
		
		// The future server is probed after the market one whatever that result was, and the two
		// states are tracked separately.
		bRet = doFutureHeartBeat();
		if (bRet) {
			logger.debug("[HB Future Market] hb ok");
			if (!isFutureConnected())
				es.postEvent(MxTopic.FUTURE_MARKET_HB_RECONNECTED, null);
			setFutureConnected(true);
		}
		else {
			logger.error("[HB Future Market] hb fail");
			if (isFutureConnected())
				es.postEvent(MxTopic.FUTURE_MARKET_HB_DISCONNECTED, null);
			setFutureConnected(false);
		}
	}

	private boolean doHeartBeat() {
		return marketMng.doHeartBeat();
	}
	
	private boolean doFutureHeartBeat() {
		return marketMng.doFutureHeartBeat();
	}

	public final BooleanProperty connectedProperty() {
		return connected;
	}

	public final boolean isConnected() {
		return connectedProperty().get();
	}

	public final void setConnected(boolean connected) {
		connectedProperty().set(connected);
	}
	
	public final BooleanProperty futureConnectedProperty() {
		return futureConnected;
	}

	public final boolean isFutureConnected() {
		return futureConnectedProperty().get();
	}

	public final void setFutureConnected(boolean futureConnected) {
		futureConnectedProperty().set(futureConnected);
	}
}
