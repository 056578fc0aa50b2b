/*
 * Stand-in (see RestServer): the records that the program creates through the REST services,
 * kept in memory as JSON by kind, and the changes the trading and strategy calls make to them.
 */
package stubs.http;

import cms.tmx.http.api.strategy.dto.ExecModeType;
import cms.tmx.http.api.strategy.dto.OrdStatus;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import cms.tmx.utils.MarketUtils;

import stubs.market.MarketBook;
import stubs.uap.Fills;

public class RestBook {
	public static final String STRATEGY = "strategy";
	public static final String HEDGE = "hedge";
	public static final String ORDER = "order";
	public static final String EXECUTION = "execution";
	public static final String POSITION = "position";
	public static final String SUMMARY = "summary";
	public static final String TRANSFER = "transfer";
	public static final String CONDITIONAL = "conditional";
	public static final String CONTRACT = "contract";

	/** OrdStatus wire values */
	static final String NEW = "48", FILLED = "50", CANCELED = "52", REJECTED = "56";

	private final Map<String, List<JsonObject>> records = new ConcurrentHashMap<>();
	private final AtomicLong ids = new AtomicLong(1);
	/** the market whose quotes the orders fill at (RestServer's) */
	MarketBook market;
	/** The new-framework securities account of an id (RestServer's seed), null where none is seeded. */
	Function<String, JsonObject> secAccnt = id -> null;
	/** The new-framework cash account of an id (RestServer's seed), null where none is seeded. */
	Function<String, JsonObject> cashAccnt = id -> null;
	/** the seeded counterparties of each party (web-seed.json's GetCounterParties rows: sysPartyId, counterParty) */
	JsonArray counterParties = new JsonArray();
	/** The trade websocket's push (key, data) to the connections that subscribed its meta (key, accntId): FrontServer's MarketServer.event. */
	public BiConsumer<JsonObject, JsonObject> pushed = (meta, push) -> {
	};
	/** A cash account's balance sheet rows with what it owes, as a credit push of the key carries them (RestServer's: GetBalanceSheet's for SOFPEvent, the XT debtInfos' for CreditAccountEvent). */
	BiFunction<String, String, JsonArray> sheets = (key, cashAccntId) -> new JsonArray();
	/** The loopback port of the gateway stand-in's cash route (stubs.uap.Fills.cashRoute; FrontServer's: next to uap.server.port), 0: none. */
	public int gateway;
	/** The gateway seed (uap-seed.txt) as the gateway stand-in keeps it, read on the first call of seeded. */
	private static stubs.uap.UapBook gatewaySeed;

	/** OpStatus OK (1) carrying data. */
	static JsonObject ok(String data) {
		JsonObject o = new JsonObject();
		o.addProperty("status", 1);
		if (data != null) {
			o.addProperty("data", data);
		}
		return o;
	}

	/** OpStatus refused (2) with the reason. */
	static JsonObject refused(String reason) {
		JsonObject o = new JsonObject();
		o.addProperty("status", 2);
		o.addProperty("reason", reason);
		return o;
	}

	public List<JsonObject> all(String kind) {
		return records.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>());
	}

	private JsonObject byId(String kind, String idField, String id) {
		if (id == null) {
			return null;
		}
		for (JsonObject o : all(kind)) {
			if (id.equals(RestServer.str(o, idField))) {
				return o;
			}
		}
		return null;
	}

	private String nextId(String prefix) {
		// One counter serves every prefix, so ids never repeat across kinds. For example O1, E2,
		// X3 for one filled order.
		return prefix + ids.getAndIncrement();
	}

	/** Keeps new settings stopped, under the service type they were sent for. */
	JsonObject addStrategy(JsonObject settings, String serviceType) {
		if (settings == null) {
			return refused("no settings");
		}
		JsonObject s = settings.deepCopy();
		s.addProperty("serviceType", serviceType);
		if (RestServer.str(s, "algoId") == null || RestServer.str(s, "algoId").isEmpty()) {
			s.addProperty("algoId", nextId("S"));
		}
		s.addProperty("algoStatus", "ALGO_STATUS_STOPPED");
		all(STRATEGY).add(s);
		return ok(RestServer.str(s, "algoId"));
	}

	JsonObject updateStrategy(JsonObject settings) {
		JsonObject old = byId(STRATEGY, "algoId", RestServer.str(settings, "algoId"));
		if (old == null) {
			return refused("no such strategy");
		}
		JsonObject s = settings.deepCopy();
		s.add("algoStatus", old.get("algoStatus"));
		s.add("serviceType", old.get("serviceType"));
		all(STRATEGY).set(all(STRATEGY).indexOf(old), s);
		return ok(RestServer.str(settings, "algoId"));
	}

	JsonObject deleteStrategy(String algoId) {
		JsonObject old = byId(STRATEGY, "algoId", algoId);
		if (old == null) {
			return refused("no such strategy");
		}
		all(STRATEGY).remove(old);
		return ok(algoId);
	}

	/** Starts or stops the strategies: one CtxResp each, status 1, or 2 for an unknown id. */
	JsonArray runStrategies(JsonArray algoIds, boolean start) {
		JsonArray out = new JsonArray();
		for (String id : strings(algoIds)) {
			JsonObject s = byId(STRATEGY, "algoId", id);
			if (s != null) {
				s.addProperty("algoStatus", start ? "ALGO_STATUS_RUNNING" : "ALGO_STATUS_STOPPED");
			}
			JsonObject r = new JsonObject();
			r.addProperty("algoId", id);
			r.addProperty("contextId", id);
			r.addProperty("status", s == null ? 2 : 1);
			out.add(r);
		}
		return out;
	}

	JsonObject updateHedgeTask(JsonObject task) {
		if (task == null) {
			return refused("no task");
		}
		JsonObject t = task.deepCopy();
		JsonObject old = byId(HEDGE, "taskId", RestServer.str(t, "taskId"));
		if (old != null) {
			all(HEDGE).set(all(HEDGE).indexOf(old), t);
		} else {
			if (RestServer.str(t, "taskId") == null) {
				t.addProperty("taskId", nextId("H"));
			}
			all(HEDGE).add(t);
		}
		return ok(RestServer.str(t, "taskId"));
	}

	/** Starts or stops hedge tasks: one TaskStatus each, status 1, or 2 for an unknown id. */
	JsonArray runHedgeTasks(JsonArray taskIds, boolean start) {
		JsonArray out = new JsonArray();
		for (String id : strings(taskIds)) {
			JsonObject t = byId(HEDGE, "taskId", id);
			if (t != null) {
				t.addProperty("hedgeStatus", start ? "HEDGE_STATUS_RUNNING" : "HEDGE_STATUS_STOPPED");
			}
			JsonObject r = new JsonObject();
			r.addProperty("taskId", id);
			r.addProperty("status", t == null ? 2 : 1);
			if (t == null) {
				r.addProperty("reason", "no such task");
			}
			out.add(r);
		}
		return out;
	}

	/** Keeps an order as the program sent it, status new, nothing filled; data is its order id. */
	JsonObject newOrder(JsonObject req, String listId) {
		JsonObject o = req.deepCopy();
		o.remove("opUser");
		String id = nextId("O");
		o.addProperty("orderId", id);
		o.addProperty("extOrderId", nextId("E")); // the exchange's order number, which the cancel confirmations name
		if (listId != null) {
			o.addProperty("listId", listId);
		}
		if (o.has("listId")) { // an order of a list (a basket's, a batch's such as 担保品批量划转) has its list as its parent
			o.add("parentId", o.get("listId"));
		}
		o.addProperty("ordStatus", NEW);
		if (!o.has("execMode")) { // an order sent without one: exec mode undefined (0, 普通单), no strategy
			JsonObject mode = new JsonObject();
			mode.addProperty("emType", "0");
			mode.addProperty("emId", 0);
			mode.addProperty("emName", "");
			o.add("execMode", mode);
		}
		if (o.has("cfetsUserId") && !o.has("selfparty")) { // an interbank order's own party: its sending trader, as the order rows read it
			JsonArray sent = o.getAsJsonArray("party");
			JsonObject self = sent == null || sent.size() == 0 ? new JsonObject() : sent.get(0).getAsJsonObject().deepCopy();
			self.addProperty("traderId", RestServer.str(o, "cfetsUserId"));
			if (RestServer.str(self, "partyId") == null || RestServer.str(self, "partyId").isEmpty()) { // the sender's party, where the order names none
				self.addProperty("partyId", RestServer.str(req.getAsJsonObject("opUser"), "partyId"));
			}
			o.add("selfparty", self);
		}
		LocalDateTime now = LocalDateTime.now();
		o.addProperty("ordDate", now.format(DateTimeFormatter.BASIC_ISO_DATE));
		o.addProperty("ordTime", now.format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")));
		o.addProperty("cumQty", 0);
		o.addProperty("leavesQty", num(o, "orderQty"));
		if (num(o, "orderAmount") == 0) { // its amount, where it was sent without one, as the order rows read it (a gold one's counts its trade unit, see unit)
			o.addProperty("orderAmount", num(o, "orderQty") * num(o, "price") * unit(o, security(o)));
		}
		all(ORDER).add(o);
		if ("PLEDGE_IN".equals(instrument(o, "marketIndicator"))) { // a collateral transfer: no trade, it moves the holding
			pledge(o);
			return ok(id);
		}
		// An order is filled, if at all, only here when it is sent, and always whole, never in
		// part. Nothing in this class fills a resting order later when the quote moves.
		fill(o);
		return ok(id);
	}

	/** The order's security in the market book; null where none is. */
	private MarketBook.Security security(JsonObject o) {
		return market == null || securityId(o) == null ? null : market.find(instrument(o, "market"), securityId(o));
	}

	/** The trade unit an order's amounts count (s its security): a gold contract's (market group SGE) its multiple (grams a lot), 1 for any other. */
	private double unit(JsonObject o, MarketBook.Security s) {
		return "SGE".equals(marketGroup(o)) && s != null ? Double.parseDouble(s.terms.getOrDefault("multiple", "1")) : 1;
	}

	/** A kept order (also the XT credit counter's, MarginRest's) fills where it crosses (see fill); an open sale takes its quantity from the holding's available. */
	void fill(JsonObject o) {
		JsonObject held = holding(o);
		if (sale(o) && held != null) {
			add(held, "avail", -num(o, "orderQty"));
			add(held, "sellOutFrozen", num(o, "orderQty"));
		}
		fill(o, held);
	}

	/**
	 * A limit order that crosses its security's quote in the market book fills whole at that quote,
	 * as the gateway's fills do (stubs.uap.Fills.crossing); a sale no more than its holding's
	 * available where one is kept. The order is filled (its quantity, average price, amount and state), an
	 * execution is kept (the order's fields and the fill's: exec id, quantity, price, amount, date and
	 * time, the side by name as Execution reads it), and the holding changes: its balance, cost and
	 * market value, a buy's quantity available, a sale's proceeds less the cost of what it sold realized;
	 * a credit fill opens its contract (see contract), a short sale's leaving the holding as it is; an ordinary fill's cash
	 * moves at the gateway stand-in (told). The order's change is pushed (changed), and the holding it moved as a PosEvent;
	 * an order that does not fill rests, cancelable, and is pushed as it is kept (new).
	 */
	private void fill(JsonObject o, JsonObject held) {
		MarketBook.Security s = security(o);
		boolean buy = side(o) == Side.SIDE_BUY || side(o) == Side.SIDE_BID;
		double qty = num(o, "orderQty");
		// Anything that is not a limit order with a security, a buy or sale side and a positive
		// quantity rests unfilled. So does a sale that would take its holding's available below
		// zero.
		double px = s == null || !buy && !sale(o) || !List.of("50", "ORD_TYPE_LIMIT").contains(String.valueOf(RestServer.str(o, "ordType"))) || qty <= 0
				|| !buy && held != null && num(held, "avail") < 0 ? Double.NaN : Fills.crossing(buy, num(o, "price"), market.quote(s));
		if (Double.isNaN(px)) { // it rests, open (cancelable): pushed as kept, as its fill or cancel is
			o.addProperty("canCancelFlag", 1);
			changed(o);
			return;
		}
		LocalDateTime now = LocalDateTime.now();
		double unit = unit(o, s);
		o.addProperty("cumQty", qty);
		o.addProperty("leavesQty", 0);
		o.addProperty("avgPx", px);
		o.addProperty("totalValue", qty * px * unit); // its filled amount
		o.addProperty("ordStatus", FILLED);
		o.addProperty("canCancelFlag", 0);
		JsonObject exec = o.deepCopy();
		exec.addProperty("execId", nextId("X"));
		exec.addProperty("side", side(o).name());
		exec.addProperty("ordType", OrdType.ORD_TYPE_UNDEFINED.deserialize(RestServer.str(o, "ordType")).name()); // by name too (港股主动下单 sends its value)
		exec.addProperty("lastQty", qty);
		exec.addProperty("lastPx", px);
		exec.addProperty("lastAmount", qty * px * unit);
		exec.addProperty("execDate", now.format(DateTimeFormatter.BASIC_ISO_DATE));
		exec.addProperty("tradeDate", now.format(DateTimeFormatter.BASIC_ISO_DATE));
		exec.addProperty("execTime", now.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
		if (o.has("selfparty")) { // an interbank deal's own party (its trader), its counterparty and trade method (the default), as the deal rows read them
			exec.add("selfParty", o.get("selfparty"));
			exec.add("counterParty", counterParty(RestServer.str(o.getAsJsonObject("selfparty"), "partyId")));
			exec.addProperty("tradeMethod", "TRADE_METHOD_DEF");
		}
		all(EXECUTION).add(exec);
		changed(o);
		if ("SGE".equals(marketGroup(o))) { // a gold fill moves the gold books (see gold), not a holding
			gold(o, qty, px, unit, buy);
			return;
		}
		if (contract(o, qty, px)) {
			return;
		}
		told(RestServer.str(o, "extSecAccntId"), buy ? -qty * px : qty * px);
		if (held == null) { // the fill opens the holding of its securities account and that account's account (the seed's: secAccnt), with the day's, balance and available quantity rows the position rows read
			held = new JsonObject();
			JsonObject accnt = new JsonObject(), acc = secAccnt.apply(RestServer.str(o, "extSecAccntId"));
			accnt.addProperty("accntId", acc == null ? null : RestServer.str(acc, "accntId"));
			accnt.addProperty("secAccntId", RestServer.str(o, "extSecAccntId"));
			held.add("posAccnt", accnt);
			held.addProperty("accntType", "ACCNT_TYPE_SEC");
			held.add("instrument", o.get("instrument"));
			JsonObject stat = new JsonObject(); // its statistic, which the forward positions read: its direction, status (0, as its quantity rows), and (below) balance, available and cost
			stat.addProperty("direction", buy ? "PDT_Long" : "PDT_Short");
			stat.addProperty("status", 0);
			held.add("posStatistic", stat);
			held.add("posQty", new JsonArray());
			for (String type : List.of("kPosTypeIntraday", "kPosTypeBalance", "kPosTypeAvail")) {
				JsonObject q = new JsonObject();
				q.addProperty("type", type);
				held.getAsJsonArray("posQty").add(q);
			}
			if (!buy) { // as an open sale takes from a kept holding
				held.addProperty("avail", -qty);
				held.addProperty("sellOutFrozen", qty);
			}
			all(POSITION).add(held);
		}
		// The cost is worked out before the balance moves. For example, a holding of 100 at cost
		// 1000 that sells 40 keeps 1000 × 60 / 100 = 600, and realizes 40 × px − 400.
		double balance = num(held, "balance"), cost = costAfter(num(held, "holdCostAmt"), balance, qty, px, buy);
		if (buy) {
			add(held, "avail", qty);
			add(held, "buyIn", qty);
			add(held, "buyCostAmt", qty * px);
		} else {
			add(held, "sellOutFrozen", -qty);
			add(held, "sellOut", qty);
			add(held, "realizedPnl", qty * px - (num(held, "holdCostAmt") - cost));
		}
		balance += buy ? qty : -qty;
		held.addProperty("balance", balance);
		held.addProperty("holdCostAmt", cost);
		held.addProperty("cost", balance == 0 ? 0 : cost / balance);
		held.addProperty("lastPx", px);
		held.addProperty("marketValue", balance * px);
		JsonObject stat = held.getAsJsonObject("posStatistic");
		if (stat != null) { // a fill-opened holding's statistic follows it
			stat.addProperty("balance", balance);
			stat.addProperty("available", num(held, "avail"));
			stat.addProperty("cost", num(held, "cost"));
			stat.addProperty("holdCostAmt", cost);
		}
		for (JsonElement e : held.has("posQty") ? held.getAsJsonArray("posQty") : new JsonArray()) { // its quantity rows, the others kept: the day's (one the fills opened) and the balance are its balance, the available its available
			String type = String.valueOf(RestServer.str(e.getAsJsonObject(), "type"));
			if (List.of("kPosTypeIntraday", "kPosTypeBalance", "kPosTypeAvail").contains(type)) {
				e.getAsJsonObject().addProperty("longQty", type.equals("kPosTypeAvail") ? num(held, "avail") : balance);
			}
		}
		JsonObject pos = held.deepCopy(), event = new JsonObject(); // the trade websocket's PosEvent of the holding moved, as its position (Positions) reads it: its statistic a list
		if (stat != null) {
			pos.add("posStatistic", new JsonArray());
			pos.getAsJsonArray("posStatistic").add(stat.deepCopy());
		}
		event.add("position", new JsonArray());
		event.getAsJsonArray("position").add(pos);
		// The PosEvent goes to the account of the order's cash account. Where that account is not
		// seeded, the push carries a null accntId.
		push("PosEvent", event, accnt(o));
	}

	/** The account of the order's cash account (the seed's: cashAccnt; a gold one's its kept gold cash, see goldCash), to whose subscribers its changes are pushed; null where none is seeded. */
	String accnt(JsonObject o) {
		JsonObject cash = cashAccnt.apply(RestServer.str(o, "extCashAccntId"));
		return RestServer.str(cash == null ? goldCash(o) : cash, "accntId");
	}

	/** The kept gold cash row (sge/cash) of the order's cash account; an empty one where none is kept. */
	private JsonObject goldCash(JsonObject o) {
		return all("sge/cash").stream().filter(c -> String.valueOf(RestServer.str(o, "extCashAccntId")).equals(RestServer.str(c, "cashAccntId"))).findFirst().orElse(new JsonObject());
	}

	/**
	 * Pushes an order's change (a new one that rests, a fill, a cancel) as the trade websocket's OrdEvent, its order as OrdEvent (an XT counter's as
	 * XtOrdEvent) reads it: its side, order type, state and exec mode type by name, as the models' Gson reads a push, and its own party.
	 */
	private void changed(JsonObject o) {
		JsonObject x = o.deepCopy(), event = new JsonObject();
		x.addProperty("side", side(o).name());
		if (RestServer.str(o, "ordType") != null) { // where it has one (an instruction task's order may hold null)
			x.addProperty("ordType", OrdType.ORD_TYPE_UNDEFINED.deserialize(RestServer.str(o, "ordType")).name());
		}
		x.addProperty("ordStatus", OrdStatus.ORD_STATUS_UNDEFINED.deserialize(RestServer.str(o, "ordStatus")).name());
		if (o.has("selfparty")) { // an interbank order's own party, as SingleOrder names it (the deal's too)
			x.add("selfParty", o.get("selfparty"));
		}
		if (x.has("execMode")) {
			x.getAsJsonObject("execMode").addProperty("emType", ExecModeType.getEnumByValue(Integer.parseInt(RestServer.str(o.getAsJsonObject("execMode"), "emType"))).name());
		}
		event.add("order", new JsonArray());
		event.getAsJsonArray("order").add(x);
		push("OrdEvent", event, accnt(o));
	}

	/** A holding's cost after a fill of qty at px: an open (a buy) adds the fill's amount, a close the share of its balance left. */
	private static double costAfter(double cost, double balance, double qty, double px, boolean opens) {
		return opens ? cost + qty * px : balance == 0 ? 0 : cost * (balance - qty) / balance;
	}

	/**
	 * Tells the gateway stand-in the cash a fill moved (a buy's amount out, a sale's in): the fund account of its securities
	 * account there moves (one the gateway doesn't keep, none); not told where no gateway stand-in is there.
	 */
	private void told(String secAccnt, double amount) {
		if (gateway == 0) {
			return;
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), gateway, "/cash").openConnection();
			c.setDoOutput(true);
			// The body is the securities account and the signed amount separated by a space. For
			// example, a buy of 100 at 10 on account A sends "A -1000.0".
			c.getOutputStream().write((secAccnt + " " + amount).getBytes(StandardCharsets.UTF_8));
			c.getResponseCode();
		} catch (IOException e) {
			// no gateway stand-in
		}
	}

	/**
	 * A credit fill's contract (融资融券合约): a financing buy (CASH_BUY) owes its amount, a short sale (POS_SELL) its
	 * quantity, kept (not yet repaid) on the order's accounts and security with what the contract rows read (GetCreditContract's
	 * and its extra, the XT query's); true for a short sale, whose shares are lent, not the holding's.
	 */
	private boolean contract(JsonObject o, double qty, double px) {
		String kind = instrument(o, "marketIndicator"), day = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
		if (!"CASH_BUY".equals(kind) && !"POS_SELL".equals(kind)) {
			if (collateral(o)) { // a collateral fill opens none, but its cash moves the sheets (owing)
				owed(o);
			}
			return false;
		}
		boolean cash = "CASH_BUY".equals(kind);
		JsonObject c = new JsonObject(), extra = new JsonObject();
		for (String f : List.of("orderId", "extCashAccntId", "extSecAccntId", "investorId", "instrument")) {
			c.add(f, o.get(f));
		}
		c.addProperty("contractId", nextId("K"));
		c.addProperty("businessDate", day);
		c.addProperty("tradeDate", day);
		c.addProperty("marketGrp", "CCS");
		c.addProperty("orderQty", qty);
		c.addProperty("cumQty", qty);
		c.addProperty("lastQty", qty);
		c.addProperty("price", px);
		c.addProperty("orderAmount", qty * px);
		c.addProperty("tradeAmount", qty * px);
		c.addProperty("creditDirect", cash ? "0" : "1");
		c.addProperty("lifeStatus", "0");
		c.addProperty("fundRemainAmount", cash ? qty * px : 0);
		c.addProperty("stockRemainQty", cash ? 0 : qty);
		for (String f : List.of("creditDirect", "lifeStatus")) {
			extra.add(f, c.get(f));
		}
		extra.addProperty("fundRemain", num(c, "fundRemainAmount"));
		extra.addProperty("stkRemain", num(c, "stockRemainQty"));
		extra.addProperty("closeDate", day);
		c.add("object", extra);
		all(CONTRACT).add(c);
		owed(o);
		// A financing buy returns false, so its holding still moves like an ordinary fill's. A
		// short sale returns true and leaves the holding untouched, and neither tells the gateway
		// any cash.
		return !cash;
	}

	/**
	 * Pushes the credit account's balance sheets as its kept contracts now leave them, as a gold fill pushes its PositionEvent:
	 * SOFPEvent (sofps) and the XT counter's CreditAccountEvent (creditAccounts), each as JSON text as the account service reads
	 * them, to who subscribed them for the account of the order's securities account (the seed's: secAccnt).
	 */
	private void owed(JsonObject o) {
		JsonObject acc = secAccnt.apply(RestServer.str(o, "extSecAccntId"));
		for (String key : List.of("SOFPEvent", "CreditAccountEvent")) {
			JsonObject event = new JsonObject();
			event.addProperty("marketGrp", "CCS");
			event.add("SOFPEvent".equals(key) ? "sofps" : "creditAccounts", sheets.apply(key, RestServer.str(o, "extCashAccntId")));
			push(key, new JsonPrimitive(event.toString()), acc == null ? null : RestServer.str(acc, "accntId"));
		}
	}

	/** Pushes the event's data under its key, to who subscribed that key for the account (pushed: the key and accntId, the key and data). */
	void push(String key, JsonElement data, String accntId) {
		JsonObject push = new JsonObject(), meta = new JsonObject();
		push.addProperty("key", key);
		push.add("data", data);
		meta.addProperty("key", key);
		meta.addProperty("accntId", accntId);
		pushed.accept(meta, push);
	}

	/**
	 * A credit account's balance sheet row with what it owes on its kept contracts: the financed amounts (融资负债) and the
	 * short-sold shares at their sale price (融券负债) are its debts, taken off its credit lines and, as the shares bought and the
	 * sale's proceeds, added to its assets; each debt times its security's margin rate (rates: the underlying rows the program
	 * reads, marginRateFund, marginRateSec) is taken off its margin available; a collateral buy's amount (担保品买入, its kept
	 * execution's) leaves its available cash and a collateral sale's joins it. names: the row's fields of the financing and short
	 * debts, the total debt, the financing, short and total credit lines, the total assets, the margin available and the available cash (null where the row has none).
	 */
	JsonObject owing(JsonObject sheet, JsonArray rates, String... names) {
		double fund = 0, stock = 0, margin = 0, cash = 0;
		for (JsonObject c : all(CONTRACT)) {
			if (String.valueOf(RestServer.str(sheet, "cashAccntId")).equals(RestServer.str(c, "extCashAccntId"))) {
				fund += num(c, "fundRemainAmount");
				stock += num(c, "stockRemainQty") * num(c, "price");
				margin += num(c, "fundRemainAmount") * rate(rates, c, "marginRateFund") + num(c, "stockRemainQty") * num(c, "price") * rate(rates, c, "marginRateSec");
			}
		}
		for (JsonObject x : all(EXECUTION)) {
			if (String.valueOf(RestServer.str(sheet, "cashAccntId")).equals(RestServer.str(x, "extCashAccntId")) && collateral(x)) {
				cash += sale(x) ? num(x, "lastAmount") : -num(x, "lastAmount");
			}
		}
		// Each value is paired by index with the names argument. For example, the fourth name is
		// lowered by the financed amount, and the eighth by the margin, the sum of each debt times
		// its rate.
		double[] by = { fund, stock, fund + stock, -fund, -stock, -fund - stock, fund + stock, -margin, cash };
		for (int i = 0; i < names.length; i++) {
			if (names[i] != null) {
				add(sheet, names[i], by[i]);
			}
		}
		return sheet;
	}

	/** The margin rate (field) of the contract's security in the underlying rows, 0 where it is none of them. */
	private static double rate(JsonArray rates, JsonObject c, String field) {
		for (JsonElement r : rates) {
			if (String.valueOf(securityId(c)).equals(RestServer.str(r.getAsJsonObject(), "securityId")) && match(instrument(c, "market"), RestServer.str(r.getAsJsonObject(), "market"))) {
				return num(r.getAsJsonObject(), field);
			}
		}
		return 0;
	}

	/**
	 * A gold fill (market group SGE) moves what the gold queries list: the position of its securities account and
	 * contract in its direction (long for a buy to open or a sale to close; a spot order, sent without a position
	 * effect, opens on a buy and closes on a sale), an open adding to its balance, available and cost, a close taking
	 * them away; a spot fill's storage of the contract likewise; and the balance and available of its cash account
	 * (sge/cash), lowered by a buy's amount and raised by a sale's. An amount (the cost too) is quantity × price × the
	 * contract's trade unit (its multiple), the position's cost per unit a price, as its quote.
	 */
	private void gold(JsonObject o, double qty, double px, double unit, boolean buy) {
		String effect = RestServer.str(o, "positionEffect");
		// A position effect other than "79" is taken as a close, whatever its value.
		boolean open = effect == null || effect.isEmpty() ? buy : "79".equals(effect); // PE_OPEN 'O'
		JsonObject cash = goldCash(o);
		JsonObject pos = goldRow("sge/position", o, buy == open ? 1 : 2, RestServer.str(cash, "investorId"));
		// The cost counts the trade unit. For example, 2 lots at 400 with a multiple of 1000 add
		// 800,000 to holdCostAmount, and the cost per unit stays a price of 400 per gram.
		double cost = costAfter(num(pos, "holdCostAmount"), num(pos, "balance"), qty, px * unit, open);
		for (String f : List.of("balance", "available", "tdBalance", "tdAvailable")) {
			add(pos, f, open ? qty : -qty);
		}
		pos.addProperty("holdCostAmount", cost);
		pos.addProperty("cost", num(pos, "balance") == 0 ? 0 : cost / num(pos, "balance") / unit); // a price, as the quote's
		pos.addProperty("lastPx", px);
		JsonArray posItem = new JsonArray(), cashItem = new JsonArray();
		posItem.add(xt(pos));
		if (effect == null || effect.isEmpty()) {
			JsonObject storage = goldRow("sge/storage", o, null, RestServer.str(cash, "investorId"));
			add(storage, "balance", buy ? qty : -qty);
			add(storage, "available", buy ? qty : -qty);
			posItem.add(xt(storage));
		}
		add(cash, "balance", buy ? -qty * px * unit : qty * px * unit);
		add(cash, "available", buy ? -qty * px * unit : qty * px * unit);
		cashItem.add(xt(cash));
		// the trade websocket's PositionEvent of the gold rows moved, to who subscribed it for the cash account's account
		JsonObject event = new JsonObject();
		event.addProperty("marketGroup", "SGE");
		event.add("posItem", posItem);
		event.add("cashItem", cashItem);
		push("PositionEvent", event, RestServer.str(cash, "accntId"));
	}

	/** A kept gold row as a PositionEvent's item (XtPosition) reads it: its trading day, its direction by name, its available as avail. */
	private static JsonObject xt(JsonObject row) {
		JsonObject x = row.deepCopy();
		x.add("tradingDay", row.get("tradeDate"));
		if (row.has("direction")) {
			x.addProperty("direction", num(row, "direction") == 1 ? "PDT_Long" : "PDT_Short");
		}
		x.add("avail", row.get("available"));
		return x;
	}

	/** The gold row of a kind (sge/position of a direction, sge/storage) of the order's securities account and contract, opened (its investor the cash account's) where none is kept. */
	private JsonObject goldRow(String kind, JsonObject o, Integer direction, String investorId) {
		String sec = RestServer.str(o, "extSecAccntId");
		for (JsonObject r : all(kind)) {
			if (String.valueOf(sec).equals(RestServer.str(r, "secAccntId")) && String.valueOf(securityId(o)).equals(securityId(r))
					&& (direction == null || direction == num(r, "direction"))) {
				return r;
			}
		}
		JsonObject r = new JsonObject();
		r.addProperty("tradeDate", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
		r.addProperty("secAccntId", sec);
		r.addProperty("accntId", RestServer.str(o, "account"));
		r.addProperty("investorId", investorId);
		r.add("instrument", o.get("instrument"));
		if (direction != null) {
			r.addProperty("direction", direction);
		}
		all(kind).add(r);
		return r;
	}

	/** The other side of a deal: the seeded counterparty of the party, as a deal's party (id, name); an empty party where none is seeded. */
	private JsonObject counterParty(String partyId) {
		JsonObject party = new JsonObject();
		for (JsonElement e : counterParties) {
			JsonObject cp = e.getAsJsonObject().getAsJsonObject("counterParty");
			if (String.valueOf(partyId).equals(RestServer.str(e.getAsJsonObject(), "sysPartyId")) && cp != null) {
				party.addProperty("partyId", RestServer.str(cp, "id"));
				party.addProperty("chName", RestServer.str(cp, "name"));
				break;
			}
		}
		return party;
	}

	/**
	 * A collateral transfer into a credit account (担保品划入, PLEDGE_IN) is done at once: its quantity is added to the
	 * balance and available of the credit account's holding of the security (a position row as ResetPositions keeps
	 * them), kept under the securities account it names and that account's account (accntId, the seed's: secAccnt).
	 */
	private void pledge(JsonObject o) {
		double qty = num(o, "orderQty");
		o.addProperty("cumQty", qty);
		o.addProperty("leavesQty", 0);
		o.addProperty("ordStatus", FILLED);
		JsonObject acc = secAccnt.apply(RestServer.str(o, "extSecAccntId"));
		String sec = RestServer.str(o, "extSecAccntId");
		JsonObject pos = all(POSITION).stream().filter(p -> String.valueOf(sec).equals(secAccntId(p)) && String.valueOf(securityId(o)).equals(securityId(p)))
				.findFirst().orElse(null);
		if (pos == null) {
			pos = new JsonObject();
			JsonObject accnt = new JsonObject(), ins = o.getAsJsonObject("instrument").deepCopy();
			accnt.addProperty("accntId", acc == null ? null : RestServer.str(acc, "accntId"));
			accnt.addProperty("secAccntId", sec);
			ins.remove("marketIndicator");
			pos.addProperty("accntType", "ACCNT_TYPE_SEC");
			pos.add("posAccnt", accnt);
			pos.add("instrument", ins);
			pos.add("posQty", new JsonArray());
			all(POSITION).add(pos);
		}
		for (String type : List.of("kPosTypeBalance", "kPosTypeAvail")) {
			JsonObject q = null;
			for (JsonElement e : pos.getAsJsonArray("posQty")) {
				q = type.equals(RestServer.str(e.getAsJsonObject(), "type")) ? e.getAsJsonObject() : q;
			}
			if (q == null) {
				q = new JsonObject();
				q.addProperty("type", type);
				pos.getAsJsonArray("posQty").add(q);
			}
			add(q, "longQty", qty);
		}
		// A pledge moves the quantity rows and the balance and available only. It sets no cost,
		// market value or statistic, and pushes nothing.
		add(pos, "balance", qty); // and its balance and available, as a fill takes and keeps them
		add(pos, "avail", qty);
	}

	/**
	 * The order's side, sent by its code or its name; a credit order's, sent without one, by its
	 * credit market indicator (PLEDGE_BUY, CASH_BUY, POS_BUY_PAYOFF buy; PLEDGE_SELL, POS_SELL, CASH_SELL_PAYOFF sell).
	 */
	private static Side side(JsonObject o) {
		String side = String.valueOf(RestServer.str(o, "side"));
		for (Side s : Side.values()) {
			if (s.name().equals(side) || s.getValue().equals(side)) {
				return s;
			}
		}
		String credit = String.valueOf(instrument(o, "marketIndicator"));
		if (!cms.tmx.http.api.strategy.dto.MarketIndicator.getCode(credit).isEmpty() && (credit.contains("BUY") || credit.contains("SELL"))) {
			return credit.contains("BUY") ? Side.SIDE_BUY : Side.SIDE_SELL;
		}
		return Side.SIDE_UNDEFINED;
	}

	private static boolean sale(JsonObject o) {
		return side(o) == Side.SIDE_SELL || side(o) == Side.SIDE_OFFER;
	}

	/** A collateral trade (担保品买入, 担保品卖出: PLEDGE_BUY, PLEDGE_SELL), which opens no contract but moves the credit account's cash (owing). */
	private static boolean collateral(JsonObject o) {
		return List.of("PLEDGE_BUY", "PLEDGE_SELL").contains(String.valueOf(instrument(o, "marketIndicator")));
	}

	/** The holding (a position row with a balance) of the order's securities account and security, null where none is kept or for a short sale (融券卖出: lent shares). */
	private JsonObject holding(JsonObject o) {
		for (JsonObject p : all(POSITION)) {
			if (!"POS_SELL".equals(instrument(o, "marketIndicator")) && p.has("balance") && securityId(p) != null && securityId(p).equals(securityId(o)) && secAccntId(p) != null
					&& secAccntId(p).equals(RestServer.str(o, "extSecAccntId"))) {
				return p;
			}
		}
		return null;
	}

	private static void add(JsonObject o, String f, double d) {
		o.addProperty(f, num(o, f) + d);
	}

	/** The legs of a list become orders of that list; data is the list id. */
	JsonObject newOrderList(JsonObject req) {
		JsonObject orders = req.getAsJsonObject("orders");
		JsonArray legs = orders == null ? null : orders.getAsJsonArray("ordLeg");
		if (legs == null || legs.size() == 0) {
			return refused("empty list");
		}
		String listId = nextId("L");
		for (JsonElement leg : legs) {
			newOrder(leg.getAsJsonObject(), listId);
		}
		return ok(listId);
	}

	JsonObject cancelOrder(JsonObject req) {
		String id = RestServer.str(req, "orderId");
		// An order is found by orderId, or by origClOrdId when no orderId is sent. The second
		// looks for a record whose orderId equals that value, since byId reads only orderId.
		JsonObject o = byId(ORDER, "orderId", id != null && !id.isEmpty() ? id : RestServer.str(req, "origClOrdId"));
		if (o == null) {
			return refused("no such order");
		}
		if (!cancel(o)) {
			return refused("order is done");
		}
		return ok(RestServer.str(o, "orderId"));
	}

	/** Cancels an open order, what it left open cancelled (cxlQty, and wthQty; an open sale gives its holding back what it took), and pushes it (changed); a filled, canceled or rejected one stays as it is. */
	boolean cancel(JsonObject o) {
		if (done(o)) {
			return false;
		}
		JsonObject held = holding(o);
		if (sale(o) && held != null) {
			add(held, "avail", num(o, "leavesQty"));
			add(held, "sellOutFrozen", -num(o, "leavesQty"));
		}
		o.addProperty("ordStatus", CANCELED);
		o.addProperty("cxlQty", num(o, "leavesQty"));
		o.addProperty("wthQty", num(o, "leavesQty")); // the withdrawn quantity, as the NEEQ order rows read it
		o.addProperty("leavesQty", 0);
		o.addProperty("canCancelFlag", 0);
		changed(o);
		return true;
	}

	/** Filled, canceled or rejected. */
	private static boolean done(JsonObject o) {
		String st = RestServer.str(o, "ordStatus");
		return FILLED.equals(st) || CANCELED.equals(st) || REJECTED.equals(st);
	}

	JsonObject cancelList(String listId) {
		int n = 0;
		for (JsonObject o : all(ORDER)) {
			if (listId != null && listId.equals(RestServer.str(o, "listId")) && cancel(o)) {
				n++;
			}
		}
		// A list with no open order left is refused. For example, a list whose legs all filled
		// when sent gives "no open order in list L7".
		return n == 0 ? refused("no open order in list " + listId) : ok(String.valueOf(n));
	}

	/** Cancels every open order of the request's instrument (all open orders without one). */
	JsonObject massCancel(JsonObject req) {
		String sec = securityId(req);
		int n = 0;
		for (JsonObject o : all(ORDER)) {
			if ((sec == null || sec.equals(securityId(o))) && cancel(o)) {
				n++;
			}
		}
		return ok(String.valueOf(n));
	}

	/** Takes the new price, quantity and order type of an open order. */
	JsonObject replaceOrder(JsonObject req) {
		JsonObject o = byId(ORDER, "orderId", RestServer.str(req, "orderId"));
		if (o == null) {
			return refused("no such order");
		}
		if (done(o)) {
			return refused("order is done");
		}
		for (String f : new String[] { "price", "orderQty", "ordType", "yieldData" }) {
			if (req.has(f)) {
				o.add(f, req.get(f).deepCopy());
			}
		}
		// The order is not filled again after it is replaced. A new price that now crosses the
		// quote leaves it resting, and nothing is pushed.
		o.addProperty("leavesQty", num(o, "orderQty") - num(o, "cumQty"));
		return ok(RestServer.str(o, "orderId"));
	}

	/** Keeps a conditional order with its accounts, waiting (status undefined) under a new id; data is the id. */
	JsonObject newConditional(JsonObject req) {
		JsonObject o = req.deepCopy();
		o.remove("opUser");
		JsonObject order = o.getAsJsonObject("order");
		if (order == null) {
			return refused("no order");
		}
		String id = nextId("C");
		order.addProperty("condOrdId", id);
		order.addProperty("status", "kCondStatusUndefined");
		LocalDateTime now = LocalDateTime.now();
		order.addProperty("commitDate", now.format(DateTimeFormatter.ISO_LOCAL_DATE));
		order.addProperty("commitTime", now.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
		all(CONDITIONAL).add(o);
		return ok(id);
	}

	/** The conditional orders of the accounts asked for, only those of the ids asked for if any. */
	JsonArray findConditionals(JsonObject req) {
		List<String> ids = strings(req.get("condOrderId"));
		JsonArray out = new JsonArray();
		for (JsonElement e : find(CONDITIONAL, req)) {
			if (ids.isEmpty() || ids.contains(RestServer.str(e.getAsJsonObject().getAsJsonObject("order"), "condOrdId"))) {
				out.add(e);
			}
		}
		return out;
	}

	/** Cancels waiting conditional orders; an unknown or finished one is refused and none is cancelled. */
	JsonObject cancelConditionals(JsonElement ids) {
		List<JsonObject> orders = new ArrayList<>();
		for (String id : strings(ids)) {
			JsonObject order = null;
			for (JsonObject o : all(CONDITIONAL)) {
				if (id.equals(RestServer.str(o.getAsJsonObject("order"), "condOrdId"))) {
					order = o.getAsJsonObject("order");
				}
			}
			if (order == null || !"kCondStatusUndefined".equals(RestServer.str(order, "status"))) {
				return refused("no waiting conditional order " + id);
			}
			orders.add(order);
		}
		orders.forEach(o -> o.addProperty("status", "kCondStatusCanceled"));
		return ok(null);
	}

	/**
	 * The records of a kind that match the request: its account ids (extCashAccntId; accntId for
	 * a position's securities account), its service type, its side, its instrument's security id and
	 * market indicator and its market group (marketGrp where the request sends that, as the execution queries do; see marketGroup), where both the request and the record give them ("" is any,
	 * and a side of 0), and its instruction id (an order without one is of no instruction);
	 * with canCancelFlag 1 only the orders that are still open. Also its instrument's security type (see securityType)
	 * and a strategy query's exec mode type (0 is any); with template false no template.
	 */
	JsonArray find(String kind, JsonObject req) {
		List<String> accnts = new ArrayList<>(strings(req.get("extCashAccntId")));
		accnts.remove("");
		List<String> secAccnts = strings(req.get("accntId"));
		JsonArray out = new JsonArray();
		for (JsonObject o : all(kind)) {
			String acc = RestServer.str(o, "extCashAccntId");
			if (!accnts.isEmpty() && acc != null && !accnts.contains(acc)) {
				continue;
			}
			if (!match(RestServer.str(req, "serviceType"), RestServer.str(o, "serviceType"))
					|| !"0".equals(RestServer.str(req, "side")) && !match(RestServer.str(req, "side"), RestServer.str(o, "side")) // 0: no side (a deal query's)
					|| !match(instrument(req, "securityId"), instrument(o, "securityId"))
					|| !match(securityType(req), securityType(o))
					|| !"0".equals(RestServer.str(req, "execModeType")) && !match(RestServer.str(req, "execModeType"), RestServer.str(o, "execModeType")) // 0: any
					|| "false".equals(RestServer.str(req, "template")) && "true".equals(RestServer.str(o, "template")) // template true: templates too
					|| !match(instrument(req, "marketIndicator"), instrument(o, "marketIndicator"))
					|| !match(RestServer.str(req, req.has("marketGrp") ? "marketGrp" : "marketGroup"), marketGroup(o))
					|| !match(RestServer.str(req, "instructionId"), String.valueOf(RestServer.str(o, "instructionId")))) {
				continue;
			}
			if (!secAccnts.isEmpty() && secAccntId(o) != null && !secAccnts.contains(secAccntId(o))) {
				continue;
			}
			if (num(req, "canCancelFlag") == 1 && done(o)) {
				continue;
			}
			out.add(o.deepCopy());
		}
		return out;
	}

	/**
	 * TransferPosition (场外持仓划转): the delta's quantity leaves the balance and available of the holding of its instrument on the
	 * source securities account and joins those on the destination one, which is added (as the source's, on that account, with
	 * the sub fund account and portfolio that the gateway seed's sub securities account names) if it is new. The transfer is kept
	 * as 场外转账查询 lists it (OtcTransRecords): its portfolios and accounts, instrument, quantity, price, amount, day, time and user.
	 */
	void transferPosition(JsonObject req) {
		JsonObject d = req.getAsJsonObject("delta"), dst = req.getAsJsonObject("dstPosAccnt");
		String sec = securityId(d), from = RestServer.str(req.getAsJsonObject("srcPosAccnt"), "secAccntId"), to = RestServer.str(dst, "secAccntId");
		JsonObject src = holding(from, sec), pos = holding(to, sec);
		// An unknown source holding or a missing destination account makes the transfer do
		// nothing, with nothing kept. The quantity is not checked against the source's available,
		// so it can go negative.
		if (src == null || to == null) {
			return;
		}
		if (pos == null) {
			// Where the gateway seed names no such sub account, the default instance comes back,
			// and its sub account and portfolio ids are empty strings.
			cms.tmx.datatype.message.PAccount.SubSecAccnt acc = seeded(cms.tmx.datatype.message.PAccount.SubSecAccnt.getDefaultInstance(),
					a -> a.getSubSecAccntId().equals(to));
			pos = src.deepCopy();
			pos.getAsJsonObject("posAccnt").addProperty("secAccntId", to);
			pos.addProperty("secAccntId", to);
			pos.addProperty("subAccntId", acc.getSubAccntId());
			pos.addProperty("portfolioId", acc.getPortfolioId());
			pos.addProperty("portfolioName", seeded(cms.tmx.datatype.proto.portfolio.PPortfolio.PortfolioDetails.getDefaultInstance(),
					p -> p.getPortfolio().getPortfolioId().equals(acc.getPortfolioId())).getPortfolio().getPortfolioName());
			for (String f : List.of("preBalance", "balance", "avail", "holdCostAmt", "buyCostAmt", "marketValue")) {
				pos.addProperty(f, 0);
			}
			all(POSITION).add(pos);
		}
		for (String f : List.of("balance", "avail")) {
			add(src, f, -num(d, "qty"));
			add(pos, f, num(d, "qty"));
		}
		JsonObject t = new JsonObject();
		for (JsonObject held : List.of(src, pos)) {
			String side = held == src ? "src" : "dst";
			JsonObject ext = new JsonObject(), sub = new JsonObject();
			ext.add("accntId", held.get("accntId"));
			sub.add("accntId", held.get("subAccntId"));
			sub.add("secAccntId", held.get("secAccntId"));
			t.add(side + "ExtAccount", ext);
			t.add(side + "SubAccount", sub);
			t.addProperty(side + "PortfolioId", java.util.Objects.toString(RestServer.str(held, "portfolioId"), ""));
		}
		// 1: from the investor's account into a portfolio, 2: out of a portfolio to it, 3: from one portfolio into another (TransRecord)
		t.addProperty("transType", RestServer.str(t, "srcPortfolioId").isEmpty() ? 1 : RestServer.str(t, "dstPortfolioId").isEmpty() ? 2 : 3);
		t.add("accntType", dst.get("accntType"));
		t.add("instrument", d.get("instrument"));
		t.add("currencyId", d.getAsJsonObject("instrument").get("currencyId"));
		t.add("transQty", d.get("qty"));
		t.add("transPrice", d.get("cost"));
		t.add("transAmount", d.get("amt"));
		t.add("investorId", src.get("investorId"));
		t.add("investorSecId", src.get("investorSecId"));
		t.addProperty("userId", RestServer.str(req.getAsJsonObject("opUser"), "userId"));
		t.addProperty("transDate", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
		t.addProperty("transTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
		all(TRANSFER).add(t);
	}

	/** The kept holding (POSITION) of the security on the securities account, null where none. */
	JsonObject holding(String secAccntId, String securityId) {
		return all(POSITION).stream().filter(o -> securityId != null && securityId.equals(securityId(o)) && secAccntId != null
				&& secAccntId.equals(secAccntId(o))).findFirst().orElse(null);
	}

	/**
	 * The first record of the gateway seed (uap-seed.txt, as the gateway stand-in keeps it: UapBook) of the type's message
	 * class that passes the test (the accounts and portfolios that the gateway keeps), else the type. The seed is read once.
	 */
	@SuppressWarnings("unchecked")
	static synchronized <T extends com.google.protobuf.Message> T seeded(T type, java.util.function.Predicate<T> test) {
		try {
			// The seed is read on the first call only. Any failure, then or later, answers as if
			// nothing were seeded.
			gatewaySeed = gatewaySeed == null ? new stubs.uap.UapBook() : gatewaySeed;
			return gatewaySeed.list(type.getDescriptorForType().getFullName()).stream().map(m -> (T) m).filter(test).findFirst().orElse(type);
		} catch (Exception e) {
			return type; // as none seeded
		}
	}

	/**
	 * ResetPositions: each delta sets the quantity of its position type (start of day ...) on the
	 * position of its account and instrument, which is added if it is new.
	 */
	JsonObject resetPositions(JsonObject req) {
		JsonArray deltas = req.getAsJsonArray("delta");
		for (JsonElement e : deltas == null ? new JsonArray() : deltas) {
			JsonObject d = e.getAsJsonObject(), accnt = d.getAsJsonObject("posAccnt");
			String sec = securityId(d), acc = accnt == null ? null : RestServer.str(accnt, "secAccntId");
			JsonObject pos = null;
			for (JsonObject o : all(POSITION)) {
				if (sec != null && sec.equals(securityId(o)) && acc != null && acc.equals(secAccntId(o))) {
					pos = o;
				}
			}
			if (pos == null) {
				pos = new JsonObject();
				pos.add("accntType", accnt == null ? null : accnt.get("accntType"));
				pos.add("posAccnt", accnt);
				pos.add("instrument", d.get("instrument"));
				pos.add("posQty", new JsonArray());
				all(POSITION).add(pos);
			}
			JsonArray qty = pos.getAsJsonArray("posQty");
			// Walking backward lets rows of the same type be removed without skipping the one
			// after each removal.
			for (int i = qty.size() - 1; i >= 0; i--) {
				if (d.get("posType").equals(qty.get(i).getAsJsonObject().get("type"))) {
					qty.remove(i);
				}
			}
			JsonObject q = new JsonObject();
			q.add("type", d.get("posType"));
			q.addProperty("longQty", num(d, "qty"));
			qty.add(q);
		}
		JsonObject o = new JsonObject();
		o.add("status", ok(null));
		return o;
	}

	private static String secAccntId(JsonObject o) {
		JsonElement a = o.get("posAccnt");
		return a != null && a.isJsonObject() ? RestServer.str(a.getAsJsonObject(), "secAccntId") : null;
	}

	/**
	 * GetBusinessDate: the request's date (today without one) or the weekday before it, and the
	 * weekday after that, as yyyyMMdd.
	 */
	JsonObject businessDate(JsonObject req) {
		LocalDate day = day(req, "date");
		// Only Saturdays and Sundays are stepped over; no holiday calendar is read. For example, a
		// Sunday gives the Friday before it and the Monday after.
		while (day.getDayOfWeek().getValue() > 5) {
			day = day.minusDays(1);
		}
		LocalDate next = day.plusDays(day.getDayOfWeek() == DayOfWeek.FRIDAY ? 3 : 1);
		JsonObject o = new JsonObject();
		o.add("status", ok(null));
		o.addProperty("latestBusinessDate", day.format(DateTimeFormatter.BASIC_ISO_DATE));
		o.addProperty("latestNextBusinessDate", next.format(DateTimeFormatter.BASIC_ISO_DATE));
		return o;
	}

	/**
	 * CalcYield: prices the bond of the market seed with its terms (coupon in percent a year,
	 * frequency, maturity) at the settlement date (today without one): the yield to maturity of the
	 * clean price sent or, with no price, the clean price of the yield sent, with the accrued
	 * interest, dirty price and durations. Coupons fall every 12/frequency months back from
	 * maturity; the yield (a fraction) compounds at the coupon frequency, the next coupon discounted
	 * by the share of its period still to run. A security without terms, or past maturity, is refused.
	 */
	public static JsonObject calcYield(JsonObject req, MarketBook.Security bond) {
		LocalDate settl = day(req, "settlDate");
		JsonObject o = new JsonObject();
		if (bond == null || !bond.terms.containsKey("coupon") || !bond.terms.containsKey("maturity")
				|| !settl.isBefore(LocalDate.parse(bond.terms.get("maturity"), DateTimeFormatter.BASIC_ISO_DATE))) {
			o.add("status", refused("no bond terms in force for " + (bond == null ? "an unknown security" : bond.code)));
			return o;
		}
		int f = Integer.parseInt(bond.terms.getOrDefault("freq", "1"));
		double coupon = Double.parseDouble(bond.terms.get("coupon")) / f;
		LocalDate next = LocalDate.parse(bond.terms.get("maturity"), DateTimeFormatter.BASIC_ISO_DATE);
		int n = 0; // the coupons after the next one
		// Coupon dates step back from maturity by 12/f months. For example, with f = 2, maturity
		// 20300615 and settlement 20250101, next becomes 20250615 with n = 10. Then w = 165 / 182
		// ≈ 0.907, and the accrued interest is 0.093 of a coupon.
		while (next.minusMonths(12 / f).isAfter(settl)) {
			next = next.minusMonths(12 / f);
			n++;
		}
		double w = (double) ChronoUnit.DAYS.between(settl, next) / ChronoUnit.DAYS.between(next.minusMonths(12 / f), next);
		double accrued = coupon * (1 - w);
		double y = num(req, "yield");
		if (num(req, "cleanPx") > 0) {
			// the price falls as the yield rises: halve the bracket until it holds the price sent
			double lo = -0.5, hi = 2;
			// A hundred halvings of the range −0.5 to 2 leave the yield well inside double
			// precision. A price whose yield lies outside that range ends at one of its edges.
			for (int i = 0; i < 100; i++) {
				y = (lo + hi) / 2;
				if (dirty(y, coupon, f, n, w)[0] > num(req, "cleanPx") + accrued) {
					lo = y;
				} else {
					hi = y;
				}
			}
		}
		double[] pv = dirty(y, coupon, f, n, w);
		o.add("status", ok(null));
		o.addProperty("yield", y);
		o.addProperty("cleanPx", pv[0] - accrued);
		o.addProperty("dirtyPx", pv[0]);
		o.addProperty("couponRate", coupon * f / 100);
		o.addProperty("accruedAmount", accrued);
		o.addProperty("macaulayDuration", pv[1]);
		// The yield is treated as a fraction here, so a yield of 0.03 with f = 2 divides the
		// duration by 1.015.
		o.addProperty("modifiedDuration", pv[1] / (1 + y / f));
		return o;
	}

	/** The date (yyyyMMdd) of the request's field, today without one. */
	private static LocalDate day(JsonObject req, String field) {
		String d = RestServer.str(req, field);
		return d == null || d.isEmpty() ? LocalDate.now() : LocalDate.parse(d, DateTimeFormatter.BASIC_ISO_DATE);
	}

	/** The dirty price per 100 face at yield y, and the Macaulay duration in years. */
	private static double[] dirty(double y, double coupon, int f, int n, double w) {
		double price = 0, time = 0;
		for (int k = 0; k <= n; k++) {
			double pv = (coupon + (k == n ? 100 : 0)) / Math.pow(1 + y / f, w + k);
			price += pv;
			time += pv * (w + k) / f;
		}
		return new double[] { price, time / price };
	}

	/**
	 * CalcAccruedInterest of a repo: the interest of the quantity at the rate (percent a year) over
	 * its days (actual/365: those sent, else the repo's days= in the market seed), and its maturity,
	 * the settlement date (today without one) plus the days.
	 */
	JsonObject repoInterest(JsonObject req, MarketBook.Security repo) {
		LocalDate settl = day(req, "settlDate");
		// Where days are sent they win over the seed. Otherwise the repo's days term is used, and
		// 0 when it has none. For example, a quantity of 1,000,000 at rate 2 over 7 days gives
		// 1,000,000 × 2 / 100 × 7 / 365 ≈ 383.56.
		int days = num(req, "repoDays") > 0 || repo == null ? (int) num(req, "repoDays") : Integer.parseInt(repo.terms.getOrDefault("days", "0"));
		JsonObject o = new JsonObject();
		o.add("status", ok(null));
		o.addProperty("accruedInterest", num(req, "qty") * num(req, "rate") / 100 * days / 365);
		o.addProperty("maturityDate", settl.plusDays(days).format(DateTimeFormatter.BASIC_ISO_DATE));
		o.addProperty("actualDays", days);
		return o;
	}

	private static String securityId(JsonObject o) {
		return instrument(o, "securityId");
	}

	/** The instrument's security type, a forward's as FORWARD (the reference data's deprecated SBFWD too). */
	private static String securityType(JsonObject o) {
		String type = instrument(o, "securityType");
		return "SBFWD".equals(type) ? "FORWARD" : type;
	}

	private static String instrument(JsonObject o, String field) {
		JsonElement i = o.get("instrument");
		return i != null && i.isJsonObject() ? RestServer.str(i.getAsJsonObject(), field) : null;
	}

	/** A record's market group: its instrument's, else that of its instrument's market (MarketUtils); null where neither gives one. */
	private static String marketGroup(JsonObject o) {
		String group = instrument(o, "marketGroup"), market = instrument(o, "market");
		return group != null && !group.isEmpty() ? group : market == null || MarketUtils.getMarketGroup(market).isEmpty() ? null : MarketUtils.getMarketGroup(market);
	}

	/** False only where the request and the record both give a value, differently. */
	private static boolean match(String want, String have) {
		return want == null || want.isEmpty() || have == null || want.equals(have);
	}

	private static double num(JsonObject o, String f) {
		JsonElement e = o.get(f);
		// A missing, null, text or object field reads as 0, so a quantity sent as a string counts
		// as none.
		return e instanceof JsonPrimitive && ((JsonPrimitive) e).isNumber() ? e.getAsDouble() : 0;
	}

	static List<String> strings(JsonElement e) {
		List<String> out = new ArrayList<>();
		if (e == null || e.isJsonNull()) {
			return out;
		}
		if (e.isJsonArray()) {
			for (JsonElement x : e.getAsJsonArray()) {
				if (x.isJsonPrimitive()) {
					out.add(x.getAsString());
				}
			}
		} else if (e.isJsonPrimitive()) {
			out.add(e.getAsString());
		}
		return out;
	}
}
