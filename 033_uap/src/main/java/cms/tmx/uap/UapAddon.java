/*
 * Runs one shared UapClient for the whole event bus. init must run first: it builds the client
 * from configuration, hooks the push and connection callbacks, and only then subscribes the three
 * handlers. No connection is made until the first handled event. Each handler runs call on the
 * publisher's thread, and the same handler instances are later unsubscribed by close.
 */
package cms.tmx.uap;

import cms.tmx.core.MAddon;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.uap.api.UapClientInfo;
import cms.tmx.uap.api.UapEvent;
import cms.tmx.uap.internal.UapClient;
import cms.tmx.uap.parser.UapParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

/**
 * The bridge between the event bus and the UAP gateway: answers the "uap.call", "uap.login" and
 * "uap.sub" topics that CallApi sends on (packing the event's payload, calling the gateway and
 * parsing the reply back into the event), posts each gateway push as "uap.push.<method code>"
 * and "uap.push.<message type>", and the connection state as "server.connected" /
 * "server.disconnected" with each configured server_type. The client is built from the
 * uap.server.* settings and connects on the first call.
 */
public class UapAddon extends MAddon {
	@Inject
	private MEventService es;
	@Inject
	private MConfService cs;
	@Inject
	private UapParser parser;

	private UapClient client;
	/** held while connecting (not the client, whose own methods lock it from the network thread) */
	private final Object connecting = new Object();
	/**
	 * The method reference is evaluated each time the handler runs, so it reads client as init
	 * left it; this is why the handlers can be fields built before init.
	 */
	private final MEventHandler onCall = e -> call(e, client::synCall);
	private final MEventHandler onLogin = e -> call(e, client::login);
	private final MEventHandler onSub = e -> call(e, client::subscribe);
	/** server_type name (what IServiceDefine.getServerType gives) to the gateway's server type */
	private final Map<String, Integer> types = new HashMap<>();

	@PostConstruct
	public void init() {
		// Names and type ids are paired by index, and any extra entries in the longer list are
		// ignored. For example, names [trade, quote] with types [3, 5] give trade→3 and quote→5. A
		// type id that is not an integer makes Integer.valueOf throw, failing init.
		List<String> names = cs.getValues("uap.server.name");
		List<String> ids = cs.getValues("uap.server.type");
		for (int i = 0; i < names.size() && i < ids.size(); i++) {
			types.put(names.get(i), Integer.valueOf(ids.get(i).trim()));
		}
		UapClientInfo info = new UapClientInfo(cs.getValue("uap.server.ip"), cs.getValue("uap.server.port"));
		info.setRsaKey(cs.getValue("uap.server.rsa_key"));
		info.setTimeOut(cs.getValueAsInt("uap.server.timeout", UapClientInfo.DEFAULT_TIME_OUT));
		info.setSessionCare(cs.getValueAsBool("uap.server.session.care", true));
		info.setValue(UapClientInfo.HEART_BEAT_INTERVAL, cs.getValueAsInt("server.hb.interval", 10));
		// The first configured pair names the client's own server; with none configured, the
		// client uses "default" and "0".
		info.setName(names.isEmpty() ? "default" : names.get(0));
		info.setServerType(ids.isEmpty() ? "0" : ids.get(0).trim());
		info.setFunction(cs.getValue("uap.server.function"));
		info.setMD5("");
		info.setProxyData("", "", "", "", "");
		client = new UapClient(info);
		// Both callbacks are set before any connect, so the first connection's state change and
		// pushes are not missed.
		client.setCallBack(this::onPush);
		client.subOnConnected(this::onConnected);

		es.subscribe(MxTopic.UAP_CALL, onCall);
		es.subscribe(MxTopic.UAP_LOGIN, onLogin);
		es.subscribe(MxTopic.UAP_SUB, onSub);
		loadDone();
	}

	@PreDestroy
	public void close() {
		es.unSubscribe(MxTopic.UAP_CALL, onCall);
		es.unSubscribe(MxTopic.UAP_LOGIN, onLogin);
		es.unSubscribe(MxTopic.UAP_SUB, onSub);
		// Close is skipped when no connection was ever made, since the client connects only on the
		// first call.
		if (client.isConnected()) {
			client.close();
		}
	}

	/**
	 * One remote call: the event's payload goes out, and the reply (or the failure's code and
	 * text) comes back on the same event.
	 */
	private void call(MEvent e, UnaryOperator<UapEvent> send) {
		try {
			// one connect at a time: calls that come in together share the first one's connection
			synchronized (connecting) {
				if (!client.isConnected()) {
					client.init();
				}
			}
			// The default is written onto the event itself, so pack here and parse on the reply
			// both see the same type.
			if (e.getStr("parse.type").isEmpty()) {
				e.put("parse.type", "pb");
			}
			parser.pack(e);
			UapEvent req = new UapEvent();
			String type = e.getStr("server_type");
			// A server_type missing from the configured names goes out as type 0, while the name
			// still carries the original string.
			req.setServerType(types.getOrDefault(type, 0));
			req.SetName(type);
			req.setFunction(e.getStr(MxDict.METHOD_CODE));
			req.setUserID(e.getStr(MxDict.USER_ID));
			req.setStream(e.getBytes(MxDict.EVENT_STREAM));
			// The request bytes are taken off the event, so a reply without a body leaves no stale
			// stream for callers to read.
			e.remove(MxDict.EVENT_STREAM);

			UapEvent res = send.apply(req);
			if (res == null) {
				res = new UapEvent(UapClient.ERROR_NOT_CONNECTED, UapClient.ERROR_DESC_NOT_CONNECTED);
			}
			// On a non-zero code only the code and message are copied, and the reply body is never
			// parsed.
			if (res.getCode() != 0) {
				e.setCode(res.getCode());
				e.setDesc(res.getMessage());
				return;
			}
			if (res.getStream() != null && res.getStream().length > 0) {
				e.put(MxDict.EVENT_STREAM, res.getStream());
				parser.parse(e);
			}
		} catch (MException ex) {
			e.putAll(ex.getEvent());
			e.setCode(ex.getCode());
			e.setDesc(ex.getDesc());
		}
	}

	private void onPush(UapEvent ue) {
		// Failed or bodiless pushes are logged and dropped, with nothing posted.
		if (ue.getCode() != 0 || ue.getStream() == null) {
			logger.error("[uap] push failed: " + ue);
			return;
		}
		MEvent e = new MEvent();
		e.put("parse.type", "pb");
		e.put(MxDict.EVENT_STREAM, ue.getStream());
		try {
			parser.parsePush(e);
		} catch (MException ex) {
			logger.error("[uap] push not parsed: " + ex.getDesc());
			return;
		}
		// The same event is posted twice: once under the method code and, if parsing produced an
		// object, under that object's simple class name.
		es.postEvent(MxTopic.UAP_PUSH + e.getStr(MxDict.METHOD_CODE), e);
		if (e.getObj() != null) {
			es.postEvent(MxTopic.UAP_PUSH + e.getObj().getClass().getSimpleName(), e);
		}
	}

	private void onConnected(UapEvent ue) {
		// Only code 1 counts as connected; any other code posts the disconnected topic. One event
		// goes out per configured name, so with no uap.server.name entries nothing is posted.
		String topic = ue.getCode() == 1 ? MxTopic.SERVER_CONNECTED : MxTopic.SERVER_DISCONNECTED;
		for (String name : types.keySet()) {
			MEvent e = new MEvent();
			e.put("server_type", name);
			e.put("ip", ue.getIp() == null ? "" : ue.getIp());
			e.put("port", ue.getPort());
			es.postEvent(topic, e);
		}
	}
}
