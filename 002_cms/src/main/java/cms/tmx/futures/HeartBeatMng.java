/*
 * Tracks whether the strategy server answers heartbeats and announces changes on the event
 * service. A heartbeat request runs on every CTP_HEARTBEAT event and, once STAGE_AFTER_LOGIN has
 * arrived, on each connect or disconnect of a marketmaking server; the result sets the observable
 * connected property, and an event is posted only when that property flips.
 */
package cms.tmx.futures;

import cms.tmx.api.mng.ICommApi;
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

@SuppressWarnings("restriction")
@Creatable
@Singleton
public class HeartBeatMng  extends MxModel
{
	private static final int MIN_SERVER_HEART_BEAT_INTERVAL = 1000; 	// 服务器心跳间隔 最小1秒钟
	private static final int DEFAULT_SERVER_HEART_BEAT_INTERVAL = 10000;
	
	/**
	 * Starts true, so the first failed heartbeat posts STRATEGY_HB_DISCONNECTED while a first
	 * success posts nothing.
	 */
	private BooleanProperty connected = new SimpleBooleanProperty(true);
	@Inject
	private ICommApi apiComm;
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
		// Configured interval in milliseconds, defaulting to 10000 and raised to 1000 when
		// smaller; for example 500 becomes 1000.
		interval = cs.getValueAsInt("server.hb.interval", DEFAULT_SERVER_HEART_BEAT_INTERVAL);
		if(interval < MIN_SERVER_HEART_BEAT_INTERVAL) {
			interval = MIN_SERVER_HEART_BEAT_INTERVAL;
		}
		es.subscribe(MxTopic.STAGE_AFTER_LOGIN, event -> afterLogin(event));
		es.subscribe(MxTopic.CTP_HEARTBEAT, event -> heartBeat());
	}
	
	@PreDestroy
	private void close() {
		if(futureHB != null)
			futureHB.cancel(true);
	}
	
	private void afterLogin(MEvent event) {
		es.subscribe(MxTopic.SERVER_CONNECTED, eComm -> onServerConnected(eComm, true));
		es.subscribe(MxTopic.SERVER_DISCONNECTED, eComm -> onServerConnected(eComm, false));
	}
	
	private synchronized void onServerConnected(MEvent event, boolean connected) {
		String serverType = event.getStr("server_type");
		// Connect and disconnect both lead to the same heartbeat check; the request result, not
		// the event type, decides the new state.
		if(!serverType.equals("marketmaking"))
			return;
		
		heartBeat();
	}
	
	/**
	 * Synchronized so that reading the old state, posting and setting the new state happen as one
	 * step for event and connection triggers alike.
	 */
	private synchronized void heartBeat() {
		boolean bRet = doHeartBeat();
		if(bRet) {
			logger.debug("[HB Strategy] hb ok");
			if(!isConnected()) {
				es.postEvent(MxTopic.STRATEGY_HB_RECONNECTED, null);
			}
			setConnected(true);
		}
		else {
			logger.error("[HB Strategy] hb fail");
			if(isConnected()) {
				es.postEvent(MxTopic.STRATEGY_HB_DISCONNECTED, null);
			}
			setConnected(false);
		}
	}
	
	private boolean doHeartBeat() {
		return apiComm.strategyHeartbeatReq();
	}

	public final BooleanProperty connectedProperty(){ return connected; }
	public final boolean isConnected()				{ return connectedProperty().get(); }
	public final void setConnected(boolean connected)	{ this.connectedProperty().set(connected); }
	
}
