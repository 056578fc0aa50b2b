/*
 * Tracks whether the web server is reachable by polling a status endpoint and exposing the result
 * as a JavaFX boolean property. init reads the poll interval from configuration, afterLogin
 * schedules heartBeat on the injected executor, and close cancels that schedule. heartBeat turns
 * each poll result into the connected flag and posts a disconnect or reconnect event only when the
 * flag changes, so listeners see one event per transition rather than one per poll.
 */
package cms.tmx.metrics.addons;

import cms.tmx.core.MConfService;
import cms.tmx.core.MCrontabService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.javafx.MxModel;
import cms.tmx.web.api.core.HttpClientService;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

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

	private static final int MIN_SERVER_HEART_BEAT_INTERVAL = 1000; // 1s
	private static final int DEFAULT_SERVER_HEART_BEAT_INTERVAL = 10 * 1000; // 10s

	/**
	 * Starts true, so a first successful poll posts nothing while a first failing poll posts
	 * SERVER_WEB_DISCONNECTED.
	 */
	private BooleanProperty connected = new SimpleBooleanProperty(true);
	
	@Inject private MEventService es;
	@Inject private ScheduledExecutorService ses;
	@Inject private HttpClientService service;
	@Inject private MCrontabService crontab;
	@Inject private MConfService cs;

	private ScheduledFuture<?> metricsHB;
	private int interval;

	@PostConstruct
	public void init() {
		this.interval = this.cs.getValueAsInt("server.hb.interval", DEFAULT_SERVER_HEART_BEAT_INTERVAL);
		// Values below 1000 ms, including zero or negative settings, are raised to 1000; the
		// default of 10000 ms is passed for when the key is absent.
		if (this.interval < MIN_SERVER_HEART_BEAT_INTERVAL) {
			this.interval = MIN_SERVER_HEART_BEAT_INTERVAL;
		}
	}

	@PreDestroy
	private void close() {
		if (this.metricsHB != null) {
			// Passing true interrupts a heartbeat request that is in flight.
			this.metricsHB.cancel(true);
		}
	}

	/**
	 * Initial delay and period are both the interval, so the first poll comes one interval after
	 * scheduling; with fixed delay, a slow request pushes the next poll back instead of
	 * overlapping it.
	 */
	private void afterLogin(MEvent event) {
		// start heart beat
		this.metricsHB = this.ses.scheduleWithFixedDelay(() -> {
			this.heartBeat();
		}, this.interval, this.interval, TimeUnit.MILLISECONDS);
	}

	/**
	 * The old flag is read before the new one is set, which is what limits events to transitions:
	 * fail, fail, ok posts DISCONNECTED once, then RECONNECTED once.
	 */
	private synchronized void heartBeat() {
		boolean bRet = this.doHeartBeat();
		if (bRet) {
			this.logger.debug("[web service] hb ok");
			if (!this.isConnected()) {
				this.es.postEvent(MxTopic.SERVER_WEB_RECONNECTED, null);
			}
			this.setConnected(true);
		} else {
			this.logger.error("[web service] hb fail");
			if (this.isConnected()) {
				this.es.postEvent(MxTopic.SERVER_WEB_DISCONNECTED, null);
			}
			this.setConnected(false);
		}
	}

	private boolean doHeartBeat() {
		try {
			// Only MException counts as a failed beat; any other exception escapes heartBeat, and
			// a scheduleWithFixedDelay task that throws gets no further runs.
			this.service.doGet("/check/status", null, true, 3);
			return true;
		} catch (MException e) {
			return false;
		}
	}

	public final BooleanProperty connectedProperty() {
		return this.connected;
	}

	public final boolean isConnected() {
		return this.connectedProperty().get();
	}

	public final void setConnected(boolean connected) {
		this.connectedProperty().set(connected);
	}
}
