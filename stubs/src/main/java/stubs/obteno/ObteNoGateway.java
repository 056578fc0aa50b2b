/*
 * Stand-in for the arbitrage algo gateway behind the ObteNo JNI library (not the real engine): the
 * real library can't be had. ObteNoJNI loads "ObteNo.dll" from the working directory with
 * System.load; stubs/src/main/native/ObteNo.c, built into that file (see its header), forwards every
 * native method of ObteNo.ObteNoJNI to the static method of the same name here. It keeps the algo
 * orders it is sent in memory, answers each request on its own thread through the registered
 * callback (as the native engine does) with the JSON the callers parse, and runs no algorithm.
 */
package stubs.obteno;

import ObteNo.ObteNoCallbackInterface;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class ObteNoGateway {

	private static final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
	private static final AtomicLong ids = new AtomicLong();
	private static ExecutorService replies;
	private static ObteNoCallbackInterface spi;
	private static boolean ready;
	private static int lastCode;
	private static String lastMessage = "";
	private static final String UNSUPPORTED = response(1, "not supported by the stand-in").toString();

	private ObteNoGateway() {
	}

	public static synchronized boolean CreateApi(String jniLogPath) {
		replies = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "ObteNo-spi");
			t.setDaemon(true);
			return t;
		});
		return true;
	}

	public static synchronized void ReleaseApi() {
		ready = false;
		if (replies != null) {
			replies.shutdown();
		}
	}

	public static synchronized void RegisterSpi(ObteNoCallbackInterface cb) {
		spi = cb;
	}

	public static synchronized int GetLastErrorCode() {
		return lastCode;
	}

	public static synchronized String GetLastErrorMessage() {
		return lastMessage;
	}

	public static synchronized int Init(int timeout) {
		if (replies == null) {
			return fail(-1, "api not created");
		}
		ready = true;
		reply(cb -> cb.OnConnectEvent(0, "connected"));
		return 0;
	}

	public static synchronized long Login(int systemType, String account, int accountType, String password) {
		return ready ? ids.incrementAndGet() : fail(-1, "api not initialised");
	}

	public static synchronized int Logout(long sessionId) {
		return 0;
	}

	/** Keeps the request as a new order in status 1 (running) and answers its id. */
	public static synchronized int InsertAlgoOrder(String engineName, String algoType, int reqId, String reqInfo) {
		if (!ready) {
			return fail(-1, "api not initialised");
		}
		JsonObject order = JsonParser.parseString(reqInfo).getAsJsonObject();
		String id = String.valueOf(ids.incrementAndGet());
		LocalDateTime now = LocalDateTime.now();
		order.addProperty("algo_order_id", id);
		order.addProperty("algo_name", algoType);
		order.addProperty("algo_status", "1");
		order.addProperty("entrust_date", now.format(DateTimeFormatter.BASIC_ISO_DATE));
		order.addProperty("entrust_time", now.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
		orders.put(id, order);
		JsonObject rsp = new JsonObject();
		rsp.addProperty("algoOrderId", id);
		rsp.addProperty("retCode", 0);
		rsp.addProperty("retMsg", "");
		reply(cb -> cb.OnInsertAlgoOrder(engineName, algoType, reqId, rsp.toString()));
		return 0;
	}

	/** Sets a cancellable order to status 2 (cancelled). */
	public static synchronized int CancelAlgoOrder(String engineName, String algoOrderId, int reqId, String reqInfo) {
		JsonObject order = orders.get(algoOrderId);
		boolean ok = order != null && "1".equals(order.get("algo_status").getAsString());
		if (ok) {
			order.addProperty("algo_status", "2");
		}
		JsonObject rsp = response(ok ? 0 : 1, ok ? "" : "母单不可撤: " + algoOrderId);
		rsp.addProperty("algo_order_id_index", algoOrderId);
		reply(cb -> cb.OnCancelAlgoOrder(engineName, algoOrderId, reqId, rsp.toString()));
		return 0;
	}

	/** Modify and pause are answered as refused: the stand-in runs no algorithm to change. */
	public static synchronized int ModifyAlgoOrder(String engineName, String algoOrderId, int reqId, String reqInfo) {
		reply(cb -> cb.OnModifyAlgoOrder(engineName, algoOrderId, reqId, UNSUPPORTED));
		return 0;
	}

	public static synchronized int PauseAlgoOrder(String engineName, String algoOrderId, int reqId, String reqInfo) {
		reply(cb -> cb.OnPauseAlgoOrder(engineName, algoOrderId, reqId, UNSUPPORTED));
		return 0;
	}

	/** Answers the orders of the requesting user, or the one named by algo_order_id_index. */
	public static synchronized int QueryAlgoOrder(String engineName, String algoOrderId, int reqId, String reqInfo) {
		JsonObject para = JsonParser.parseString(reqInfo).getAsJsonObject();
		String user = para.has("user_id") ? para.get("user_id").getAsString() : "";
		String index = para.has("algo_order_id_index") ? para.get("algo_order_id_index").getAsString() : "";
		JsonArray data = new JsonArray();
		orders.values().stream()
				.filter(o -> index.isEmpty() ? user.equals(userOf(o)) : index.equals(o.get("algo_order_id").getAsString()))
				.forEach(o -> data.add(o.deepCopy()));
		JsonObject rsp = response(0, "");
		rsp.add("data", data);
		reply(cb -> cb.OnQueryAlgoOrder(engineName, algoOrderId, reqId, rsp.toString()));
		return 0;
	}

	public static synchronized int QueryEntrust(String engineName, String algoOrderId, int reqId, String reqInfo) {
		reply(cb -> cb.OnQueryEntrust(engineName, algoOrderId, reqId, response(0, "").toString()));
		return 0;
	}

	public static synchronized int QueryRealdone(String engineName, String algoOrderId, int reqId, String reqInfo) {
		reply(cb -> cb.OnQueryRealdone(engineName, algoOrderId, reqId, response(0, "").toString()));
		return 0;
	}

	private static String userOf(JsonObject order) {
		JsonObject info = order.getAsJsonObject("algo_info");
		return info != null && info.has("user_id") ? info.get("user_id").getAsString() : "";
	}

	private static JsonObject response(int code, String msg) {
		JsonObject rsp = new JsonObject();
		rsp.addProperty("ret_code", code);
		rsp.addProperty("ret_msg", msg);
		return rsp;
	}

	private static int fail(int code, String message) {
		lastCode = code;
		lastMessage = message;
		return code;
	}

	private static void reply(Consumer<ObteNoCallbackInterface> answer) {
		ObteNoCallbackInterface cb = spi;
		if (cb != null && replies != null && !replies.isShutdown()) {
			replies.execute(() -> answer.accept(cb));
		}
	}
}
