/*
 * Quartz job that probes the web service on each trigger and tracks its reachability in a JavaFX
 * boolean property. Each run calls doHeartBeat, and heartBeat compares the result with the stored
 * state. It posts a reconnected or disconnected event only when the state changes, then stores the
 * new state.
 */
package cms.tmx.trade.crontab;

import cms.tmx.core.MConfService;
import cms.tmx.core.MCrontabService;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.web.api.core.HttpClientService;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * web心跳
 * 
 *
 */

@Creatable
@Singleton
public class WebHeartBeatJob implements Job {
	private Logger logger = LogManager.getLogger(WebHeartBeatJob.class);

	private static final int MIN_SERVER_HEART_BEAT_INTERVAL = 1000;
	private static final int DEFAULT_SERVER_HEART_BEAT_INTERVAL = 10000;
	/**
	 * Starts true, so a first failed probe posts SERVER_WEB_DISCONNECTED while a first successful
	 * probe posts nothing.
	 */
	private BooleanProperty connected = new SimpleBooleanProperty(true);

	@Inject
	private MEventService es;
	@Inject
	private ScheduledExecutorService ses;
	@Inject
	private HttpClientService service;
	@Inject
	private MCrontabService crontab;
	@Inject
	private MConfService cs;

	private ScheduledFuture<?> metricsHB;
	private int interval;

	@PostConstruct
	public void init() {
		// The configured interval has a floor of 1000 ms, so a setting of 500 becomes 1000, and a
		// missing key gives 10000.
		interval = cs.getValueAsInt("server.hb.interval", DEFAULT_SERVER_HEART_BEAT_INTERVAL);
		if (interval < MIN_SERVER_HEART_BEAT_INTERVAL) {
			interval = MIN_SERVER_HEART_BEAT_INTERVAL;
		}
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		heartBeat();
	}

	@PreDestroy
	private void close() {
		if (metricsHB != null) {
			metricsHB.cancel(true);
		}
	}

	/**
	 * Synchronized so that overlapping triggers cannot both read the old state and post the same
	 * transition event twice.
	 */
	private synchronized void heartBeat() {
		boolean bRet = doHeartBeat();
		if (bRet) {
			logger.info("[web service] hb ok");
			if (!isConnected()) {
				// 事件通知重新连接成功
				es.postEvent(MxTopic.SERVER_WEB_RECONNECTED, null);
			}
			setConnected(true);
		} else {
			logger.error("[web service] hb fail");
			if (isConnected()) {
				// 事件通知服务掉线
				es.postEvent(MxTopic.SERVER_WEB_DISCONNECTED, null);
			}
			setConnected(false);
		}
	}

	/**
	 * 服务器心跳，测试web服务是否正常
	 * 
	 * @return web服务是否正常
	 */
	private boolean doHeartBeat() {

		// Only MException marks a failure; any other exception from doGet escapes heartBeat and
		// leaves the connected state unchanged.
		try {
			service.doGet("/check/status", null, true, 3);
			return true;
		} catch (MException e) {
		}
		return false;
	}

	/**
	 * Exposes the live property so UI code can bind to it or listen for reachability changes.
	 */
	public final BooleanProperty connectedProperty() {
		return this.connected;
	}

	public final boolean isConnected() {
		return this.connectedProperty().get();
	}

	public final void setConnected(final boolean connected) {
		this.connectedProperty().set(connected);
	}

}
