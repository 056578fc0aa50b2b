/*
 * Stand-in (see RestServer) for the margin-trading (credit) counter services under margin.url:
 * POST <margin.url>/trade/credit/<resource>/actions/<action> (020_http's Xt*ServiceApi, doPostXt).
 * The orders the program sends (securities/trade, securities/baskettrades, pledge/trade,
 * pledge/transfer) are kept in memory as XtSingleOrder JSON, status new; a trade (securities/trade, pledge/trade,
 * a basket's, a replacement of one) that crosses its quote fills as the REST stand-in's orders do (RestBook.fill), the
 * holding it moved pushed as the counter's PositionEvent; the
 * orders query answers them (by capital account, date and can-cancel flag, one page at a time),
 * orders/cancel cancels an open one and orders/redo replaces it by a new order at the new price.
 * The credit assets (debtInfos), underlying and collateral (pledge) securities queries answer the
 * rows web-seed.json holds under their path (/trade/credit/<resource>) that match the request; the
 * executions query answers the deals of its capital (cash) accounts and dates that the REST stand-in
 * keeps (RestBook's: a credit order that filled), the contracts query
 * its contracts, and the credit assets carry the debts of those and the margin they take (RestBook.owing); the positions query
 * answers the holdings of its securities accounts that the REST stand-in keeps.
 * Any other action gets OpStatus OK.
 * Beside it, the margin algorithm service (AlgoOrderServiceApi, POST <bond.forward.url>/v1/algo/account/
 * <account>/...): a new algo order is kept (status new, "0") with its parameters and stock basket, listed
 * ten rows a page by the account's query, canceled ("2") and modified while it is kept; it has no
 * child orders or fills, so the entrust and trade queries list none.
 */
package stubs.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class MarginRest {

	/** OrdStatus wire values that XtSingleOrder counts as cancelable. */
	private static final List<String> OPEN = List.of("90", "87", "65", "48", "49", "54");

	private final List<JsonObject> orders = new CopyOnWriteArrayList<>();
	private final List<JsonObject> algos = new CopyOnWriteArrayList<>();
	private final AtomicLong ids = new AtomicLong(1);
	private final WebApi seed;
	/** the REST stand-in's book, whose deals the executions query lists */
	private final RestBook book;

	MarginRest(WebApi seed, RestBook book) {
		this.seed = seed;
		this.book = book;
	}

	/** The reply to POST /trade/credit/<resource>/actions/<op>. */
	JsonObject answer(String path, String op, JsonObject req) {
		String rest = path.substring("/trade/credit/".length());
		String resource = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
		switch (resource + "/" + op) {
		case "securities/trade":
		case "pledge/trade":
		case "pledge/transfer": {
			JsonObject o = new JsonObject();
			o.addProperty("id", newOrder(req, null, !"transfer".equals(op))); // a trade (securities, pledge: 担保品买卖) fills where it crosses, a transfer (担保品划转) stays
			return o;
		}
		case "securities/baskettrades":
			return basket(req);
		case "orders/query":
			return page(queryOrders(req), "orders", req);
		case "orders/cancel":
		case "orders/redo":
			return cancel(req, "redo".equals(op));
		case "executions/query":
			return page(deals(req), "execution", req);
		case "positions/query": { // the holdings of its securities accounts that the REST stand-in keeps (RestBook's: filled, pledged)
			JsonObject o = page(held(strings(req.get("accntId"))), "posData", req);
			o.add("cashData", new JsonArray());
			return o;
		}
		case "contracts/query": // the contracts of its cash accounts that the REST stand-in keeps (RestBook's: a filled financing buy or short sale)
			return page(book.all(RestBook.CONTRACT).stream().filter(c -> strings(req.get("cashAccntId")).isEmpty()
					|| strings(req.get("cashAccntId")).contains(RestServer.str(c, "extCashAccntId"))).map(JsonObject::deepCopy).collect(Collectors.toList()), "creditContracts", req);
		case "debtInfos/query": { // each with what its account owes on them
			List<JsonObject> rows = seeded("/trade/credit/debtInfos", req);
			rows.forEach(r -> book.owing(r, seed.seedRows("/trade/credit/underlyings", new JsonObject()), "creditFundDebt", "creditStockDebt", "totalDebt", "creditFundAvailQuota",
					"creditStockAvailQuota", "availQuota", "totalAsset", "marginAvail", "fundAvail"));
			return page(rows, "sofps", req);
		}
		case "underlyings/query":
			return page(seeded("/trade/credit/underlyings", req), "underlyings", req);
		case "pledgeSecurities/query":
			return page(seeded("/trade/credit/pledgeSecurities", req), "pledgeSecurities", req);
		default:
			return RestBook.ok(null);
		}
	}

	/** The reply of the margin algorithm service: path is the part after /v1/algo/account/. */
	JsonObject algo(String path, JsonObject req) {
		JsonObject r = new JsonObject(), info = obj(req, "reqInfo");
		r.addProperty("retCode", 0);
		if (path.endsWith("/algo_order/new")) {
			JsonObject detail = obj(req, "detail"), o = new JsonObject(), algoInfo = new JsonObject();
			JsonObject margin = obj(detail, "stockMargin").deepCopy();
			String id = "MA" + ids.getAndIncrement();
			o.addProperty("algoOrderId", id);
			o.addProperty("account", path.substring(0, path.indexOf('/')));
			o.addProperty("algoName", RestServer.str(req, "algoName"));
			o.addProperty("algoStatus", "0");
			LocalDateTime now = LocalDateTime.now();
			o.addProperty("entrustDate", now.format(DateTimeFormatter.BASIC_ISO_DATE));
			o.addProperty("entrustTime", now.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
			o.addProperty("userData", RestServer.str(detail, "userData"));
			algoInfo.add("algoParams", detail.get("algoParams"));
			o.add("algoInfo", algoInfo);
			// the basket's sides as the query answers them (01 buy, 02 sell)
			(margin.has("basket") ? margin.getAsJsonArray("basket") : new JsonArray()).forEach(b -> b.getAsJsonObject()
					.addProperty("side", "02".equals(RestServer.str(b.getAsJsonObject(), "side")) ? "SIDE_SELL" : "SIDE_BUY"));
			margin.addProperty("userId", RestServer.str(detail, "userId"));
			o.add("stockMargin", margin);
			algos.add(o);
			r.addProperty("algoOrderId", id);
		} else if (path.endsWith("/algo_order/query")) {
			List<JsonObject> mine = new ArrayList<>();
			algos.stream().filter(a -> path.startsWith(RestServer.str(a, "account") + "/")).forEach(mine::add);
			List<String> range = strings(info.get("rowRange"));
			int from = Math.min(mine.size(), range.isEmpty() ? 0 : Integer.parseInt(range.get(0)));
			int to = Math.min(mine.size(), range.size() < 2 ? mine.size() : Integer.parseInt(range.get(1)) + 1);
			JsonArray data = new JsonArray();
			mine.subList(from, to).forEach(data::add);
			r.add("data", data);
			// the index of a next page, "" after the last
			r.addProperty("algoOrderIdIndex", to < mine.size() ? RestServer.str(mine.get(to - 1), "algoOrderId") : "");
		} else if (path.endsWith("/algo_order/cancel") || path.endsWith("/algo_order/modify")) {
			JsonObject a = algos.stream().filter(x -> x.get("algoOrderId").getAsString().equals(RestServer.str(req, "algoOrderId")))
					.findFirst().orElse(null);
			if (a == null || "2".equals(RestServer.str(a, "algoStatus"))) {
				r.addProperty("retCode", 2);
				r.addProperty("retMsg", "no open algo order " + RestServer.str(req, "algoOrderId"));
			} else if (path.endsWith("/cancel")) {
				a.addProperty("algoStatus", "2");
			}
		} else if (path.endsWith("/trade/query")) {
			JsonObject rsp = new JsonObject();
			rsp.addProperty("retCode", 0);
			rsp.add("data", new JsonArray());
			r.add("rspInfo", rsp);
		} else {
			r.add("data", new JsonArray()); // entrust/query: no child orders
		}
		return r;
	}

	/** Keeps one XtNewOrderSingle as an open order, a trade (securities/trade, a basket's) filled where it crosses; returns its order id. */
	private String newOrder(JsonObject req, String basketId, boolean trade) {
		JsonObject acc = obj(req, "account");
		JsonObject detail = obj(req, "tradeDetail");
		JsonObject inst = obj(req, "instrument");
		JsonObject o = new JsonObject();
		String id = "M" + ids.getAndIncrement();
		o.addProperty("orderId", id);
		o.add("instrument", inst.deepCopy());
		String type = RestServer.str(req, "tradeType");
		String indicator = RestServer.str(inst, "marketIndicator");
		String kind = indicator != null && !indicator.isEmpty() ? indicator : String.valueOf(type);
		o.addProperty("side", kind.contains("SELL") || kind.endsWith("_OUT") ? "SIDE_SELL" : "SIDE_BUY");
		o.addProperty("tradeType", type);
		o.addProperty("ordType", String.valueOf(detail.has("orderType") ? detail.get("orderType").getAsInt() : 50));
		o.addProperty("orderQty", num(detail, "orderQty"));
		o.addProperty("price", num(detail, "price"));
		o.addProperty("orderAmount", num(detail, "orderQty") * num(detail, "price"));
		o.addProperty("ordStatus", RestBook.NEW);
		o.addProperty("cumQty", 0);
		LocalDateTime now = LocalDateTime.now();
		o.addProperty("ordDate", now.format(DateTimeFormatter.BASIC_ISO_DATE));
		o.addProperty("ordTime", now.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
		o.addProperty("investorId", RestServer.str(acc, "investorId"));
		o.addProperty("investorSecId", RestServer.str(acc, "investorSecId"));
		o.addProperty("extCashAccntId", RestServer.str(acc, "cashAccntId"));
		o.addProperty("extSecAccntId", RestServer.str(acc, "secAccntId"));
		o.addProperty("brokerId", RestServer.str(acc, "brokerId"));
		o.addProperty("canCancelFlag", 1);
		o.addProperty("reference", basketId);
		orders.add(o);
		if (trade) {
			trade(o);
		}
		return id;
	}

	/**
	 * A trade (securities/trade, a basket's, their replacements) fills where it crosses, as the REST stand-in's orders do
	 * (RestBook.fill: its deal, contract or holding, cash; an open sale takes from its holding what a cancel gives back);
	 * once filled it is no longer cancelable.
	 */
	private void trade(JsonObject o) {
		o.addProperty("leavesQty", num(o, "orderQty"));
		book.fill(o);
		o.addProperty("canCancelFlag", OPEN.contains(RestServer.str(o, "ordStatus")) ? 1 : 0);
		if (RestBook.FILLED.equals(RestServer.str(o, "ordStatus"))) { // the counter's PositionEvent of the holding filled (XtPosition, as the positions query answers it, its instrument under the counter's application and market group, the order's), to who subscribed it for the order's account
			JsonObject event = new JsonObject(), inst = obj(o, "instrument");
			event.addProperty("marketGroup", "CCS");
			event.add("posItem", new JsonArray());
			for (JsonObject p : held(List.of(RestServer.str(o, "extSecAccntId")))) {
				if (String.valueOf(RestServer.str(inst, "securityId")).equals(RestServer.str(obj(p, "instrument"), "securityId"))) {
					obj(p, "instrument").add("applId", inst.get("applId"));
					obj(p, "instrument").add("marketGroup", inst.get("marketGroup"));
					event.getAsJsonArray("posItem").add(p);
				}
			}
			book.push("PositionEvent", event, book.accnt(o));
		}
	}

	/** The orders of an XtNewOrderBatch become one basket; basketID is its id. */
	private JsonObject basket(JsonObject req) {
		JsonElement list = req.get("orders");
		if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0) {
			return RestBook.refused("empty basket");
		}
		String basketId = "MB" + ids.getAndIncrement();
		for (JsonElement e : list.getAsJsonArray()) {
			newOrder(e.getAsJsonObject(), basketId, true);
		}
		JsonObject o = new JsonObject();
		o.addProperty("basketID", basketId);
		return o;
	}

	/** XtGetOrdersReq: the orders of its capital accounts, of its dates, only open ones if asked. */
	private List<JsonObject> queryOrders(JsonObject req) {
		List<String> accnts = strings(req.get("capitalAccountIds"));
		String begin = RestServer.str(req, "beginDate");
		String end = RestServer.str(req, "endDate");
		boolean open = num(req, "canCancelFlag") == 1;
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject o : orders) {
			String date = RestServer.str(o, "ordDate");
			if ((accnts.isEmpty() || accnts.contains(RestServer.str(o, "extCashAccntId")))
					&& (begin == null || begin.isEmpty() || date.compareTo(begin) >= 0)
					&& (end == null || end.isEmpty() || date.compareTo(end) <= 0)
					&& (!open || OPEN.contains(RestServer.str(o, "ordStatus")))) {
				out.add(o.deepCopy());
			}
		}
		return out;
	}

	/** XtGetExecutionsReq: the kept deals of its capital accounts, of its dates. */
	private List<JsonObject> deals(JsonObject req) {
		List<String> accnts = strings(req.get("capitalAccountIds"));
		String begin = RestServer.str(req, "beginDate");
		String end = RestServer.str(req, "endDate");
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject e : book.all(RestBook.EXECUTION)) {
			String date = String.valueOf(RestServer.str(e, "execDate"));
			if ((accnts.isEmpty() || accnts.contains(RestServer.str(e, "extCashAccntId"))) && (begin == null || begin.isEmpty() || date.compareTo(begin) >= 0)
					&& (end == null || end.isEmpty() || date.compareTo(end) <= 0)) {
				out.add(e.deepCopy());
			}
		}
		return out;
	}

	/** The kept holdings of the securities accounts, as XtPosition reads them: their accounts, investor (the seed's securities account), trading day and available. */
	private List<JsonObject> held(List<String> secAccnts) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject p : book.all(RestBook.POSITION)) {
			String sec = RestServer.str(obj(p, "posAccnt"), "secAccntId");
			JsonObject acc = book.secAccnt.apply(sec), x = p.deepCopy();
			if (p.has("balance") && secAccnts.contains(sec) && acc != null) {
				x.addProperty("secAccntId", sec);
				x.addProperty("accntId", RestServer.str(acc, "accntId"));
				x.addProperty("investorId", RestServer.str(acc, "investorId"));
				x.addProperty("investorSecId", RestServer.str(acc, "investorSecId"));
				x.addProperty("investorSecurityId", RestServer.str(acc, "investorSecId"));
				x.addProperty("tradingDay", LocalDateTime.now().format(DateTimeFormatter.BASIC_ISO_DATE));
				x.add("available", p.get("avail"));
				out.add(x);
			}
		}
		return out;
	}

	/**
	 * orders/cancel, and orders/redo (OrderCancelReplaceRequest) when replace: the open order is
	 * canceled, a replacement sends its rest again at the new price; OK with the order id (the
	 * new one for a replacement), refused for an order that is not open.
	 */
	private JsonObject cancel(JsonObject req, boolean replace) {
		JsonObject old = open(RestServer.str(req, "orderId"));
		if (old == null) {
			return RestBook.refused("no open order " + RestServer.str(req, "orderId"));
		}
		book.cancel(old); // canceled, no longer cancelable, what it left open cancelled (an open sale's given back to its holding), pushed
		if (!replace) {
			return RestBook.ok(RestServer.str(old, "orderId"));
		}
		JsonObject o = old.deepCopy();
		String id = "M" + ids.getAndIncrement();
		o.addProperty("orderId", id);
		o.addProperty("ordStatus", RestBook.NEW);
		o.addProperty("canCancelFlag", 1);
		o.addProperty("price", num(req, "price"));
		o.addProperty("orderQty", num(old, "orderQty") - num(old, "cumQty"));
		o.remove("cxlQty"); // what the old one withdrew
		o.remove("wthQty");
		orders.add(o);
		if (old.has("leavesQty")) { // a trade's
			trade(o);
		}
		return RestBook.ok(id);
	}

	private JsonObject open(String orderId) {
		for (JsonObject o : orders) {
			if (o.get("orderId").getAsString().equals(orderId)) {
				return OPEN.contains(RestServer.str(o, "ordStatus")) ? o : null;
			}
		}
		return null;
	}

	/** The rows of web-seed.json under key that match the request (WebApi.seedRows), less its page fields. */
	private List<JsonObject> seeded(String key, JsonObject req) {
		JsonObject q = req.deepCopy();
		q.remove("pageNum");
		q.remove("pageSize");
		List<JsonObject> out = new ArrayList<>();
		seed.seedRows(key, q).forEach(e -> out.add(e.getAsJsonObject()));
		return out;
	}

	/** {status: OK, field: the rows of the requested page, page} (pageSize 0: all rows) */
	private static JsonObject page(List<JsonObject> rows, String field, JsonObject req) {
		int size = (int) num(req, "pageSize");
		int pageNum = Math.max(1, (int) num(req, "pageNum"));
		int from = size > 0 ? Math.min(rows.size(), (pageNum - 1) * size) : 0;
		int to = size > 0 ? Math.min(rows.size(), from + size) : rows.size();
		JsonArray arr = new JsonArray();
		rows.subList(from, to).forEach(arr::add);
		JsonObject o = new JsonObject();
		o.add("status", RestBook.ok(null));
		o.add(field, arr);
		JsonObject page = new JsonObject();
		page.addProperty("startRow", from + 1);
		page.addProperty("pageNum", pageNum);
		page.addProperty("pageSize", size);
		page.addProperty("totalRow", rows.size());
		page.addProperty("last", to == rows.size());
		o.add("page", page);
		return o;
	}

	private static JsonObject obj(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	private static double num(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : 0;
	}

	private static List<String> strings(JsonElement e) {
		List<String> out = new ArrayList<>();
		if (e != null && e.isJsonArray()) {
			e.getAsJsonArray().forEach(x -> out.add(x.isJsonPrimitive() ? x.getAsString() : ""));
		}
		return out;
	}
}
