/*
 * Stand-in for the market-data websocket server (not the real one), on loopback, with
 * org.java-websocket. It speaks what 020_http's MarketDataPush sends and parses for 003_cms's
 * MarketDataModel: the client sends {"topic":"ficc.marketdata","data":<MarketDataRequest or a list
 * of InstrmtMDReq>} to subscribe, and {"topic":"heartbeat"}; the server answers each subscribed
 * seeded security at once and again on every tick with {"topic":"ficc.marketdata","data":<snapshot>},
 * the quote MarketBook computes from market-seed.txt; a subscription to X-Bond deals (mdType CBDeal, a code
 * or "*" for all) is answered likewise with the deals of the seeded X-Bonds (MarketBook.dealJson). Unknown
 * instruments get nothing. The trade websocket's subscriptions (020_http's HttpPushManager on /ws/event: a topic
 * with metas of key and account) are kept, and the REST stand-in's pushes (RestBook.pushed: {"key","data"}, as a gold
 * fill's PositionEvent) go to the connections that subscribed their meta.
 * Start: java -cp ... stubs.market.MarketServer [port] [tick ms] (default: the port of
 * bond.forward.url in conf/client.properties, which the client dials as ws://host:port/ws/data);
 * FrontServer starts it together with the REST stand-in behind that one port.
 */
package stubs.market;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Keeps three per-connection maps that onMessage fills and onClose clears. The timer that start
 * creates runs tick only after onStart, or a server-level error, releases the latch; each tick
 * advances MarketBook and resends every subscribed snapshot and deal set. event sends RestBook
 * pushes only to connections holding an equal meta. A message whose data has a meta array
 * registers its metas before the topic check, so a trade subscription need not carry the market
 * topic.
 */
public class MarketServer extends WebSocketServer {
	public static final String TOPIC = "ficc.marketdata";

	private final MarketBook book;
	private final Map<WebSocket, Set<MarketBook.Security>> subs = new ConcurrentHashMap<>();
	/** the X-Bonds whose deals (CBDeal) each connection subscribed to */
	private final Map<WebSocket, Set<MarketBook.Security>> deals = new ConcurrentHashMap<>();
	/** the trade pushes (HttpPushManager's subscriptions on /ws/event: each meta, key and account) each connection subscribed to */
	private final Map<WebSocket, Set<JsonElement>> events = new ConcurrentHashMap<>();
	private final CountDownLatch started = new CountDownLatch(1);
	private final Gson gson = new Gson();
	private ScheduledExecutorService timer;

	private MarketServer(MarketBook book, int port) {
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		this.book = book;
		setReuseAddr(true);
	}

	/** Starts a server on the loopback port (0: a free one) that moves the quotes on every tickMs. */
	public static MarketServer start(MarketBook book, int port, long tickMs) throws InterruptedException {
		MarketServer s = new MarketServer(book, port);
		s.start();
		if (!s.started.await(10, TimeUnit.SECONDS)) {
			throw new IllegalStateException("market stand-in did not start on port " + port);
		}
		s.timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "market-stand-in-tick");
			t.setDaemon(true);
			return t;
		});
		s.timer.scheduleAtFixedRate(s::tick, tickMs, tickMs, TimeUnit.MILLISECONDS);
		return s;
	}

	public MarketBook getBook() {
		return book;
	}

	public void shutdown() throws InterruptedException {
		timer.shutdownNow();
		stop(1000);
	}

	/** Moves the quotes on and pushes them to their subscribers. */
	public void tick() {
		book.advance();
		subs.forEach((conn, set) -> set.forEach(s -> push(conn, s)));
		deals.forEach((conn, set) -> set.forEach(s -> send(conn, book.dealJson(s))));
	}

	/** Sends a trade push ({"key", "data"}, RestBook.pushed) to the connections that subscribed its meta. */
	public void event(JsonObject meta, JsonObject push) {
		events.forEach((conn, metas) -> {
			// JsonObject compares by its members, so a push reaches a connection only if one of
			// its subscribed metas has the same key and account.
			if (metas.contains(meta) && conn.isOpen()) {
				conn.send(gson.toJson(push));
			}
		});
	}

	private void push(WebSocket conn, MarketBook.Security s) {
		for (JsonElement snap : book.snapshotsJson(s, MarketBook.LEVELS)) {
			send(conn, snap);
		}
	}

	private void send(WebSocket conn, JsonElement snap) {
		if (!conn.isOpen()) {
			return;
		}
		JsonObject m = new JsonObject();
		m.addProperty("topic", TOPIC);
		m.add("data", snap);
		conn.send(gson.toJson(m));
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		subs.put(conn, ConcurrentHashMap.newKeySet());
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		subs.remove(conn);
		deals.remove(conn);
		events.remove(conn);
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		JsonObject jo;
		try {
			jo = JsonParser.parseString(message).getAsJsonObject();
		} catch (RuntimeException e) {
			System.err.println("[market stand-in] not a message: " + message);
			return;
		}
		if (jo.has("data") && jo.get("data").isJsonObject() && jo.getAsJsonObject("data").has("meta")) { // a trade subscription: its metas
			jo.getAsJsonObject("data").getAsJsonArray("meta").forEach(m -> events.computeIfAbsent(conn, c -> ConcurrentHashMap.newKeySet()).add(m));
		}
		if (!jo.has("topic") || !TOPIC.equals(jo.get("topic").getAsString())) {
			return; // heartbeat: nothing to answer
		}
		Set<MarketBook.Security> set = subs.computeIfAbsent(conn, c -> ConcurrentHashMap.newKeySet());
		for (MarketBook.Security s : book.requested(jo.get("data"))) {
			set.add(s);
			push(conn, s);
		}
		// a subscription to X-Bond deals (X-Bond成交明细's CBDeal): answered at once and on every tick
		for (MarketBook.Security s : book.dealsRequested(jo.get("data"))) {
			deals.computeIfAbsent(conn, c -> ConcurrentHashMap.newKeySet()).add(s);
			send(conn, book.dealJson(s));
		}
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		System.err.println("[market stand-in] " + ex);
		if (conn == null) {
			// A null connection means the server itself failed, so start stops waiting at once
			// instead of after the ten-second timeout.
			started.countDown();
		}
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : settingsPort();
		long tickMs = args.length > 1 ? Long.parseLong(args[1]) : 3000;
		MarketServer s = start(new MarketBook(), port, tickMs);
		System.out.println("market-data websocket stand-in on 127.0.0.1:" + s.getPort());
	}

	/** The port of bond.forward.url in conf/client.properties (working dir, else classpath). */
	static int settingsPort() throws Exception {
		Properties p = new Properties();
		Path f = Paths.get("conf", "client.properties");
		try (InputStream in = Files.exists(f) ? Files.newInputStream(f)
				: MarketServer.class.getResourceAsStream("/conf/client.properties")) {
			p.load(in);
		}
		return URI.create(p.getProperty("bond.forward.url").trim()).getPort();
	}
}
