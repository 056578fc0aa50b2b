/*
 * Tracks whether the management server answers heartbeats and posts an event for each beat and one
 * more when the answer flips between success and failure. The connected property starts true, so
 * the first failed beat counts as a disconnection while a first successful beat posts no change.
 * heartBeat is synchronized, so beats from more than one thread cannot interleave their check and
 * update of the flag.
 */
package cms.tmx.manage.heartbeat;

import cms.tmx.api.mng.ICommApi;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxTopic;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The heartbeat with the management server (run every 10 s after sign-in by the trade part's
 * ManageHeartBeatJob): each beat posts "server.hb.ok" or "server.hb.fail", and a change of state
 * "server.hb.reconnected" or "server.hb.disconnected".
 */
@Creatable
@Singleton
public class HeartBeatMng {

	@Inject
	private ICommApi commApi;
	@Inject
	private MEventService es;

	private final BooleanProperty connected = new SimpleBooleanProperty(true);

	/**
	 * For answers ok, fail, fail, ok the posts are: OK; FAIL and DISCONNECTED; FAIL; OK and
	 * RECONNECTED.
	 */
	public synchronized void heartBeat() {
		boolean ok = commApi.heartbeatReq();
		es.postEvent(ok ? MxTopic.SERVER_HB_OK : MxTopic.SERVER_HB_FAIL, null);
		if (ok != isConnected()) {
			es.postEvent(ok ? MxTopic.SERVER_HB_RECONNECTED : MxTopic.SERVER_HB_DISCONNECTED, null);
		}
		// Updated after the events are posted, so a handler that reads isConnected while the
		// change event is being posted may still see the old state.
		setConnected(ok);
	}

	public final BooleanProperty connectedProperty() {
		return connected;
	}

	public final boolean isConnected() {
		return connected.get();
	}

	public final void setConnected(boolean connected) {
		this.connected.set(connected);
	}
}
