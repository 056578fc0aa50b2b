/*
 * Stand-in for the REST services that 020_http's service classes call (the real servers can't be
 * had). It listens on loopback at the port of bond.forward.url in conf/client.properties (all the
 * REST urls there point at it) and answers the JSON each caller parses, with status OK:
 *   proto style  POST <base>/proto/<svc>/<Service>?action=<Action>&token=..  (HttpService.doPost)
 *   v1 style     POST <base>/v1/trade/<resource>/actions/<action>?token=..  (doPostWithUrl)
 * What the program creates (strategies, hedge tasks, orders) is kept in memory (RestBook) and the
 * queries are answered from it (an order named after its security where the market seed has it);
 * a request that names something unknown is refused (status 2).
 * GetMarketDataSnapshots is answered from the market seed (stubs.market.MarketBook), and so is
 * GetInstruments of a market that seed holds (InstrumentRest). The reference and account lists
 * that no call creates (SEEDED: traders, counterparties, OTC funds, margin underlyings, arbitrage
 * contracts ...) are the rows of web-seed.json under the query's action that match the request;
 * the futures' yield settings are kept as set; CalcYield prices a bond of the market seed with its
 * terms, and ListQuoteSnapshots quotes the kept pricing jobs' bonds from that seed so; the update service's versions and members are kept (UpdateRest). A request that only
 * acts (a login, a confirmation) gets a plain OpStatus OK. The web API under /api/... (web.domain) and the
 * workflow service under <base>/workflow/api/workflows/... are served by WebApi, the credit system's
 * sign-in and pages by CreditRest; the root (stc.url) is the web clients' stand-in page (web/client.html). A request that
 * the stand-in cannot read gets status 500. Each request is logged on standard output, one line:
 * its method, route (path and action) and answer status. Start: main [port].
 */
package stubs.http;

import cms.tmx.http.api.strategy.dto.Side;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.Properties;

import stubs.market.MarketBook;

public class RestServer {

	private final HttpServer http;
	private final RestBook book = new RestBook();
	private final WebApi web = new WebApi();
	private final Map<String, JsonObject> jobs = new java.util.concurrent.ConcurrentHashMap<>();
	private final java.util.concurrent.atomic.AtomicLong jobIds = new java.util.concurrent.atomic.AtomicLong(1);
	private static final Pattern SECURITY_LIST = Pattern.compile(
			"/(?:stocks|bonds|funds|repos|pledges|Forwards|xbonds|futures|fixedIncomeBonds|issues/[A-Z]+|instruments/[^/]+|security/[a-z]+)(?:/([A-Z]+))?$");
	private static final Pattern RIGHTS_ISSUE = Pattern.compile("/accounts/([^/]+)/([^/]+)/rightissues/([^/]+)/([^/]+)$");
	private final MarginRest margin = new MarginRest(web, book);
	private final CreditRest credit = new CreditRest();
	private final NeeqRest neeq = new NeeqRest();
	private final InstructionRest instructions = new InstructionRest(book);
	private final UpdateRest updates = new UpdateRest();
	/** The queries answered from web-seed.json's rows under their action: the action to the list field its reply names. */
	private static final Map<String, String> SEEDED = Map.ofEntries(Map.entry("GetTraders", "userTrader"),
			Map.entry("GetCounterParties", "counterPartyAccount"), Map.entry("GetSecurityList", "security"),
			Map.entry("GetFunds", "fund"), Map.entry("GetFutures", "future"), Map.entry("GetUnderlyingSecurity", "underlyingSecurity"),
			Map.entry("GetPledgeSecurity", "pledgeSecurity"), Map.entry("GetExtAccnts", "extAccnt"),
			Map.entry("GetSubSecAccnts", "secAccnt"),
			Map.entry("GetQuotaValue", "quotaValue"), Map.entry("GetPositionDetails", "details"),
			Map.entry("GetXbondSubContracts", "setting"), Map.entry("GetArbitrageContracts", "contract"));
	private final Gson gson = new Gson();
	private final MarketBook market;
	private final InstrumentRest instruments;

	private RestServer(int port, MarketBook market) throws IOException {
		this.market = market;
		book.market = market; // the quotes its orders fill at
		book.counterParties = web.seedRows("GetCounterParties", new JsonObject()); // the other sides of its deals
		instruments = new InstrumentRest(market);
		web.flowOf = instructions::flowAttrId;
		web.acted = instructions::acted;
		instructions.ended = web::end;
		// the seeded holdings (the NEEQ account's, the OTC fund account's), which the position query lists beside those ResetPositions sets
		neeq.rows("position", new JsonObject()).forEach(p -> book.all(RestBook.POSITION).add(p.getAsJsonObject()));
		neeq.owing = s -> book.owing(s, web.seedRows("GetUnderlyingSecurity", new JsonObject()), "ftotalDebts", "dtotalDebts", null, "fcreditAvl", "dcreditAvl", null, "totalAsset",
				"marginAvl", "available"); // the debts of its contracts, and the margin they take at the rates the program reads (its collateral service's underlyings), and its collateral fills' cash
		book.secAccnt = id -> neeq.first("secAccnt", "secAccntId", id);
		book.cashAccnt = id -> neeq.first("cashAccnt", "cashAccntId", id);
		book.sheets = (key, cash) -> { // what a credit fill's pushes carry: the balance sheet GetBalanceSheet answers, the XT debtInfos query's
			JsonObject r = "SOFPEvent".equals(key) ? neeq.answer("", "GetBalanceSheet", NeeqRest.filter("cashAccntId", cash))
					: margin.answer("/trade/credit/debtInfos", "query", NeeqRest.filter("cashAccntId", cash));
			JsonArray rows = r.has("sofps") ? r.getAsJsonArray("sofps") : new JsonArray();
			if (r.has("sofp")) {
				rows.add(r.get("sofp"));
			}
			return rows;
		};
		// and the gold accounts' cash (web-seed.json), which the gold cash query lists
		web.seedRows("sge/cash", new JsonObject()).forEach(c -> book.all("sge/cash").add(c.getAsJsonObject()));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (RuntimeException e) {
				reply(ex, 500, RestBook.refused(String.valueOf(e)).toString());
			}
			String action = param(ex.getRequestURI().getRawQuery(), "action");
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (action == null ? "" : "?action=" + action)
					+ " " + ex.getResponseCode());
		});
		http.start();
	}

	/** Starts a server on the loopback port (0: a free one). */
	public static RestServer start(int port) throws IOException {
		return start(port, new MarketBook());
	}

	/** As start(port), quoting from the given market book. */
	public static RestServer start(int port, MarketBook market) throws IOException {
		return new RestServer(port, market);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public RestBook getBook() {
		return book;
	}

	public WebApi getWeb() {
		return web;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : settingsPort();
		RestServer s = start(port);
		System.out.println("REST stand-in on 127.0.0.1:" + s.getPort());
	}

	/** The port of bond.forward.url in conf/client.properties (working dir, else classpath), 18080 if none. */
	static int settingsPort() throws IOException {
		Properties p = new Properties();
		Path f = Paths.get("conf", "client.properties");
		try (InputStream in = Files.exists(f) ? Files.newInputStream(f)
				: RestServer.class.getResourceAsStream("/conf/client.properties")) {
			if (in != null) {
				p.load(in);
			}
		}
		String url = p.getProperty("bond.forward.url", "");
		int port = url.isEmpty() ? -1 : URI.create(url).getPort();
		return port > 0 ? port : 18080;
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] raw;
		try (InputStream in = ex.getRequestBody()) {
			raw = in.readAllBytes();
		}
		String path = ex.getRequestURI().getPath();
		if (credit.answer(ex, path)) {
			return;
		}
		if (path.equals("/")) {
			// the page that stc.url (做市商) opens at the stand-in's root: the web clients' stand-in page
			byte[] page;
			try (InputStream in = RestServer.class.getResourceAsStream("/web/client.html")) {
				page = in.readAllBytes();
			}
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			ex.sendResponseHeaders(200, page.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(page);
			}
			return;
		}
		Map<String, String> params = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		for (String kv : q == null ? new String[0] : q.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				params.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		if (path.startsWith("/api/")) {
			WebApi.Reply r = web.answer(path.substring(4), params, raw,
					ex.getRequestHeaders().getFirst("Content-Type"));
			ex.getResponseHeaders().set("Content-Type", r.type);
			ex.sendResponseHeaders(r.status, r.body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(r.body);
			}
			return;
		}
		String body = new String(raw, StandardCharsets.UTF_8);
		int wf = path.indexOf("/workflow/api/workflows/");
		if (wf >= 0) {
			JsonElement e;
			try {
				e = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body);
			} catch (RuntimeException x) {
				e = new JsonObject();
			}
			reply(ex, 200, gson.toJson(web.answerWorkflow(path.substring(wf + "/workflow/api/workflows/".length()), e)));
			return;
		}
		JsonObject req;
		try {
			JsonElement e = body.isEmpty() ? null : JsonParser.parseString(body);
			req = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
		} catch (RuntimeException e) {
			reply(ex, 400, "{\"reason\":\"bad json\"}");
			return;
		}
		if (ex.getRequestMethod().equals("GET")) {
			// a query's values travel in its address
			params.forEach((k, v) -> req.addProperty(k, v));
		}
		if (path.equals("/instructions") || path.startsWith("/instructions/")) {
			reply(ex, 200, gson.toJson(instructions.lighting(path.substring("/instructions".length()), params.get("userId"), req)));
			return;
		}
		if (path.startsWith("/updates/")) {
			reply(ex, 200, gson.toJson(updates.answer(ex.getRequestMethod(), path.substring("/updates/".length()), req)));
			return;
		}
		String action = param(ex.getRequestURI().getRawQuery(), "action");
		JsonObject resp = answer(path, action != null ? action : path.substring(path.lastIndexOf('/') + 1), req);
		reply(ex, 200, gson.toJson(resp));
	}

	/** {"status":{"status":1}}: the reply of the calls that read their status as an object. */
	private static JsonObject statusOk() {
		JsonObject r = new JsonObject();
		r.add("status", RestBook.ok(null));
		return r;
	}

	private static String param(String query, String name) {
		if (query == null) {
			return null;
		}
		for (String kv : query.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0 && kv.substring(0, i).equals(name)) {
				return URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static void reply(HttpExchange ex, int code, String json) throws IOException {
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	/** The reply to one request: op is the action parameter, else the last path segment. */
	JsonObject answer(String path, String op, JsonObject req) {
		if (path.startsWith("/v1/trade/")) {
			return answerV1(path, op, req);
		}
		if (path.startsWith("/trade/credit/")) {
			return margin.answer(path, op, req);
		}
		JsonObject held = instruments.answer(op, req);
		if (held != null) {
			return held;
		}
		JsonObject accounts = neeq.answer(path, op, req);
		if (accounts != null) {
			return accounts;
		}
		JsonObject ins = path.endsWith("/instruction/InstructionService") ? instructions.answer(op, req) : null;
		if (ins != null) {
			return ins;
		}
		// the security lists of a market (SecurityServiceImpl and the futures lists): the market
		// book's securities, in one page, under each list name the callers read
		Matcher sl = SECURITY_LIST.matcher(path);
		if (sl.find()) {
			String mkt = sl.group(1);
			JsonArray items = new JsonArray();
			for (MarketBook.Security sec : market.securities()) {
				if (mkt == null || sec.market.equals(mkt)) {
					JsonObject inst = new JsonObject();
					inst.addProperty("securityId", sec.code);
					inst.addProperty("symbol", sec.name);
					inst.addProperty("market", sec.market);
					inst.addProperty("securityType", sec.type);
					JsonObject info = new JsonObject();
					info.add("instrument", inst);
					info.addProperty("shortName", sec.name);
					JsonObject item = new JsonObject();
					item.add("security", info);
					if (sec.type.equals("FUT")) { // a contract's tick, trade unit (its multiple), whether it is deferred (T+D) and its listing price, as FutureInfo reads them
						JsonObject params = new JsonObject();
						params.addProperty("priceTick", sec.unit);
						params.addProperty("tradeUnit", sec.terms.getOrDefault("multiple", "1"));
						params.addProperty("isDeferred", Integer.parseInt(sec.terms.getOrDefault("deferred", "0")));
						item.add("params", params);
						JsonObject stat = new JsonObject();
						stat.addProperty("listedBasePrice", sec.prevClose);
						item.add("futureStat", stat);
					}
					items.add(item);
				}
			}
			JsonObject r = new JsonObject();
			r.addProperty("total", items.size());
			r.addProperty("offset", items.size());
			for (String list : new String[] { "stock", "bond", "fund", "issue", "pledge", "repo", "xbond", "forward", "future" }) {
				r.add(list, items);
			}
			return r;
		}
		// rights issues open to the accounts (RightsIssuesApi): the seeded ones, by account, or one
		// account's issue of one security
		Matcher ri = RIGHTS_ISSUE.matcher(path);
		if (path.endsWith("/accounts/rightissues/actions/query") || ri.find()) {
			JsonObject q = req;
			if (ri.find(0)) {
				q = new JsonObject();
				q.addProperty("accntId", ri.group(1));
				q.addProperty("secAccntId", ri.group(2));
				q.addProperty("securityId", ri.group(4));
			}
			JsonObject r = RestBook.ok(null);
			r.add("data", web.seedRows("/accounts/rightissues/actions/query", q));
			return r;
		}
		if (path.endsWith("/settleSteps")) {
			// the clearing steps (seeded in web-seed.json) with their state
			JsonObject r = statusOk();
			JsonArray steps = new JsonArray();
			web.settleSteps().forEach(steps::add);
			r.add("step", steps);
			return r;
		}
		if (path.endsWith("/execute")) {
			// a step runs when the one before it is done (2); else status 11 (last step not finish)
			JsonObject step = web.settleSteps().stream().filter(x -> x.get("stepNo").getAsString().equals(str(req, "stepNo")))
					.findFirst().orElse(null);
			if (step == null) {
				return RestBook.refused("no step " + str(req, "stepNo"));
			}
			String front = str(step, "frontStepNo");
			boolean ready = front == null || front.isEmpty() || web.settleSteps().stream()
					.anyMatch(x -> x.get("stepNo").getAsString().equals(front) && "2".equals(str(x, "currStatus")));
			if (!ready) {
				JsonObject r = new JsonObject();
				r.addProperty("status", 11);
				return r;
			}
			String now = java.time.LocalTime.now().withNano(0).toString();
			step.addProperty("beginTime", now);
			step.addProperty("endTime", now);
			step.addProperty("currStatus", "2");
			return RestBook.ok(null);
		}
		if (path.startsWith("/v1/algo/account/")) {
			return margin.algo(path.substring("/v1/algo/account/".length()), req);
		}
		if (path.startsWith("/mgmt/api/v1/accounts/")) {
			// the SGE cash and securities accounts (SgeAccountServiceApi): the seeded ones of the address
			JsonObject r = new JsonObject();
			r.add("records", web.seedRows(path, new JsonObject()));
			return r;
		}
		if (path.startsWith("/risk/quota/") && !path.startsWith("/risk/quota/value/")) {
			// the quota thresholds of the ids asked for, a quota by its id (QuotaSettingsServiceApi): seeded
			if (op.equals("thresholds")) {
				JsonObject ids = new JsonObject();
				ids.add("quotaId", gson.toJsonTree(String.valueOf(str(req, "quota_ids")).split(",")));
				return NeeqRest.paged("threshold", web.seedRows("quotaThresholds", ids));
			}
			JsonObject id = new JsonObject();
			id.addProperty("quotaId", op);
			JsonArray quota = web.seedRows("quotas", id);
			JsonObject r = quota.size() == 0 ? new JsonObject() : quota.get(0).getAsJsonObject();
			r.add("status", quota.size() == 0 ? RestBook.refused("no quota " + op) : RestBook.ok(null));
			return r;
		}
		if (path.matches("/accounts/[^/]+/Credit(Fund|Securities)")) {
			// a margin account's fund or securities transfer (RouterTransServiceApi): kept, with a serial number
			JsonObject t = req.deepCopy();
			t.addProperty("serialNo", "CT" + (book.all("creditTransfer").size() + 1));
			book.all("creditTransfer").add(t);
			JsonObject r = new JsonObject();
			r.add("opStatus", RestBook.ok(null));
			r.addProperty("code", 1);
			r.addProperty("serialNo", str(t, "serialNo"));
			r.addProperty("accntId", str(t, "accntId"));
			return r;
		}
		if (path.matches("/accounts/[^/]+/CreditTransferPos")) {
			// the positions a margin account can transfer: those the margin stand-in holds, none
			JsonObject r = withStatus("position", new JsonArray());
			r.addProperty("totalCount", 0);
			r.addProperty("isLast", true);
			return r;
		}
		if (path.equals("/router/sign_product") || path.equals("/router/query_product")) {
			// an OTC product's agreement (RouterServiceApi): kept when signed, to sign while not
			String key = str(req, "investorId") + "/" + str(req, "secuCode");
			JsonObject r = new JsonObject();
			r.add("opStatus", RestBook.ok(null));
			if (op.equals("sign_product")) {
				book.all("productSign").removeIf(o -> key.equals(str(o, "key")));
				JsonObject sign = new JsonObject();
				sign.addProperty("key", key);
				sign.addProperty("signId", "SG" + (book.all("productSign").size() + 1));
				book.all("productSign").add(sign);
				r.addProperty("signId", str(sign, "signId"));
				r.addProperty("contractNo", key);
			} else {
				r.addProperty("needSign", book.all("productSign").stream().noneMatch(o -> key.equals(str(o, "key"))));
			}
			return r;
		}
		if (path.equals("/mdcalc/futureytm/set")) {
			// the futures' yield settings (FutureYtmApi): kept, one an instrument
			for (JsonElement e : req.has("futureYtmSetting") ? req.getAsJsonArray("futureYtmSetting") : new JsonArray()) {
				String id = str(e.getAsJsonObject().getAsJsonObject("instrument"), "securityId");
				book.all("futureYtm").removeIf(o -> String.valueOf(id).equals(str(o.getAsJsonObject("instrument"), "securityId")));
				book.all("futureYtm").add(e.getAsJsonObject());
			}
			return RestBook.ok(null);
		}
		if (path.equals("/mdcalc/futureytm/query")) {
			return withStatus("futureYtmSetting", book.find("futureYtm", new JsonObject()));
		}
		if (path.equals("/v1/strategy/arbitrage/list")) {
			// the arbitrage contracts of 组合套利交易 (029_query ArbitrageServiceImpl): code "200", res.list
			JsonObject r = new JsonObject();
			r.addProperty("code", "200");
			JsonObject res = new JsonObject();
			res.add("list", web.seedRows("GetArbitrageContracts", new JsonObject()));
			r.add("res", res);
			return r;
		}
		if (path.endsWith("/settleStatus")) {
			// the clearing system's status: the business dates around the request's day
			JsonObject days = book.businessDate(req);
			JsonObject sys = new JsonObject();
			sys.addProperty("market", str(req, "market"));
			sys.addProperty("curBusinessDate", str(days, "latestBusinessDate"));
			sys.addProperty("nextBusinessDate", str(days, "latestNextBusinessDate"));
			sys.addProperty("systemStatus", "0");
			JsonObject r = statusOk();
			r.add("systemStatus", sys);
			return r;
		}
		switch (op) {
		// pricing jobs (PricingItServiceApi): kept, listed, updated, deleted; the create, update and
		// run requests name their fields job_name, job_params and job_id, the listed Job jobId, jobName,
		// params and status (kReady, kRunning once run)
		case "CreateJob":
			return RestBook.ok(createJob(str(req, "job_name"), req.get("job_params")));
		case "UpdateJob":
			if (jobs.containsKey(String.valueOf(str(req, "job_id"))) && req.has("job_params")) {
				jobs.get(str(req, "job_id")).add("params", req.get("job_params"));
			}
			return RestBook.ok(null);
		case "DeleteJob":
			jobs.remove(String.valueOf(str(req, "jobId")));
			return RestBook.ok(null);
		case "RunJob":
		case "StopJob": {
			JsonObject job = jobs.get(String.valueOf(str(req, op.equals("RunJob") ? "job_id" : "jobId")));
			if (job == null) {
				return RestBook.refused("no job " + str(req, op.equals("RunJob") ? "job_id" : "jobId"));
			}
			job.addProperty("status", op.equals("RunJob") ? "kRunning" : "kReady");
			return RestBook.ok(null);
		}
		case "ListJobs": {
			JsonObject r = statusOk();
			JsonArray list = new JsonArray();
			// those CreateJob added (债券远期's), not those made for a strategy (their params name it)
			jobs.values().stream().filter(j -> !j.has("params") || !j.getAsJsonObject("params").has("strategyId")).forEach(list::add);
			r.add("job", list);
			return r;
		}
		case "ListQuoteSnapshots": {
			// the quotes of the kept pricing jobs (FeederServiceApi, 债券远期 pricing): one a job (its id
			// the quote's), its forward and each leg's bond at the market seed's best bid and offer
			JsonArray snapshots = new JsonArray();
			for (JsonObject job : jobs.values()) {
				JsonObject params = job.getAsJsonObject("params"), snap = new JsonObject();
				if (params == null || !params.has("instrument")) {
					continue;
				}
				JsonObject quote = quote(params.getAsJsonObject("instrument"));
				quote.addProperty("quoteId", str(job, "jobId"));
				quote.addProperty("quoteType", "A");
				snap.add("quote", quote);
				JsonArray legs = new JsonArray();
				for (JsonElement leg : params.has("leg") ? params.getAsJsonArray("leg") : new JsonArray()) {
					legs.add(quote(leg.getAsJsonObject().getAsJsonObject("instrument")));
				}
				snap.add("underlyings", legs);
				snapshots.add(snap);
			}
			return withStatus("snapshot", snapshots);
		}
		// strategies (StrategyServiceApi, NewStrategyServiceApi)
		case "NewCtxSettings": {
			// as the strategy server, a new SDF arbitrage strategy (标准债券远期) sent without a pricing
			// job gets one of its own, pricing its forward and legs, which ListQuoteSnapshots quotes
			JsonObject details = req.has("settings") ? req.getAsJsonObject("settings").getAsJsonObject("details") : null;
			JsonObject params = new JsonObject();
			if (details != null && "".equals(str(details, "pricingJobId"))) {
				params.add("instrument", details.get("instrument"));
				params.add("leg", details.get("leg"));
				details.addProperty("pricingJobId", createJob(null, params));
			}
			JsonObject added = book.addStrategy(req.getAsJsonObject("settings"), str(req, "serviceType"));
			params.addProperty("strategyId", str(added, "data"));
			return added;
		}
		case "UpdateCtxSettings":
			return book.updateStrategy(req.getAsJsonObject("settings"));
		case "DeleteCtxSettings":
			return book.deleteStrategy(str(req, "algoId"));
		case "GetCtxSettings":
			return list(RestBook.STRATEGY, "settings", req);
		case "StartContext":
		case "StopContext":
			return withStatus("ctxResp", book.runStrategies(req.getAsJsonArray("algoId"), "StartContext".equals(op)));
		case "GetHedgeTasks":
			return list(RestBook.HEDGE, "taskInfo", req);
		case "UpdateHedgeTask":
			return book.updateHedgeTask(req.getAsJsonObject("taskInfo"));
		case "StartHedgeTasks":
		case "StopHedgeTasks":
			return withStatus("taskStatus", book.runHedgeTasks(req.getAsJsonArray("taskId"), "StartHedgeTasks".equals(op)));
		// trading (TradeServiceApi)
		case "NewOrderSingle":
		case "NewOrdersSingle":
		case "newOrder": // the overseas futures' (AbroadFutServiceApi, /v1/trades/actions/)
			return book.newOrder(named(req), null);
		case "OrderCancelRequest":
		case "cancelOrder":
			return book.cancelOrder(req);
		case "OrderCancelReplaceRequest":
			return book.replaceOrder(req);
		case "DoNewOrderList":
			return book.newOrderList(req);
		case "DoListCancel":
			return book.cancelList(str(req, "origListId"));
		// queries (OrderServiceApi, PositionServiceApi)
		case "GetSingleOrders":
		case "GetOrders":
			return sidesByName(list(RestBook.ORDER, "order", req), "order");
		case "GetExecutions":
			return list(RestBook.EXECUTION, "execution", req);
		case "ConfirmExecution": // 簿记确认 (ExecutionServiceApi): the confirmed execution executes its instruction, moves its portfolio's fund holding and is kept on its instrument and accounts, as the execution queries list it
			instructions.confirmed(req.getAsJsonObject("execution"));
			book.all(RestBook.EXECUTION).add(req.getAsJsonObject("execution"));
			return RestBook.ok(null);
		case "GetPositionDetails": { // the seeded rows and the kept OTC fund holdings (seeded, booked by 簿记确认, moved by 场外持仓划转), of the portfolios asked
			JsonArray rows = web.seedRows(op, req);
			List<String> ids = RestBook.strings(req.get("portfolioIds"));
			book.all(RestBook.POSITION).stream().filter(h -> "XOTC".equals(str(h.getAsJsonObject("instrument"), "market")) && (ids.isEmpty() || ids.contains(str(h, "portfolioId"))))
					.forEach(h -> {
						JsonObject row = h.deepCopy(); // as a position detail names its fields
						row.add("available", h.get("avail"));
						row.add("lastPrice", h.get("lastPx"));
						row.add("extSecAccntId", h.get("secAccntId")); // which tells the rows of one fund apart (ObPosDetailItem.equals)
						row.add("extCashAccntId", h.get("subAccntId"));
						row.add("object", new JsonObject()); // the fund's extras (net value date, size ...), which the summary rows read
						rows.add(row);
					});
			return NeeqRest.paged(SEEDED.get(op), rows);
		}
		case "TransferPosition": // 场外持仓划转: the delta moves from the source securities account's holding to the destination's
			book.transferPosition(req);
			return list(RestBook.POSITION, "realPosition", req);
		case "GetPositions":
		case "GetExtPositions":
			return list(RestBook.POSITION, "realPosition", req);
		case "ResetPositions":
			return book.resetPositions(req);
		case "GetCreditContract": // the credit contracts the fills opened (StatementServiceApi, 融资融券合约)
			return NeeqRest.paged("orderRecords", book.find(RestBook.CONTRACT, req));
		// conditional orders (CondOrderServiceApi)
		case "DoNewOrderConditional":
			return book.newConditional(req);
		case "GetConditionalOrders": {
			JsonObject o = new JsonObject();
			o.add("opStatus", RestBook.ok(null));
			o.add("accntOrder", book.findConditionals(req));
			return o;
		}
		case "DoConditionalOrderCancelRequest":
			return book.cancelConditionals(req.get("condOrdId"));
		// quotes (MarketDataApi)
		case "GetMarketDataSnapshots":
			return market.marketDataResponse(req);
		// calendar and calculation (CalendarServiceApi, CalculateServiceApi)
		case "GetBusinessDate":
			return book.businessDate(req);
		case "CalcYield":
			return book.calcYield(req, market.find(str(req.getAsJsonObject("instrument"), "market"),
					str(req.getAsJsonObject("instrument"), "securityId")));
		// fund valuations (EvaluationServiceApi): kept one a security and day, listed by security and days
		case "PutValuation": {
			JsonObject v = req.getAsJsonObject("valuation");
			book.all("valuation").removeIf(o -> str(o, "securityId").equals(str(v, "securityId"))
					&& String.valueOf(str(o, "tradingDate")).equals(str(v, "tradingDate")));
			book.all("valuation").add(v);
			JsonArray one = new JsonArray();
			one.add(v);
			return withStatus("valuation", one);
		}
		case "GetValuation": {
			List<String> ids = RestBook.strings(req.get("securityId"));
			String begin = String.valueOf(str(req, "beginDate")), end = String.valueOf(str(req, "endDate"));
			JsonArray out = new JsonArray();
			book.all("valuation").stream().filter(v -> (ids.isEmpty() || ids.contains(str(v, "securityId")))
					&& (begin.equals("null") || begin.isEmpty() || begin.compareTo(String.valueOf(str(v, "tradingDate"))) <= 0)
					&& (end.equals("null") || end.isEmpty() || end.compareTo(String.valueOf(str(v, "tradingDate"))) >= 0))
					.forEach(out::add);
			return withStatus("valuation", out);
		}
		case "CalcAccruedInterest":
			return book.repoInterest(req, market.find(str(req.getAsJsonObject("instrument"), "market"),
					str(req.getAsJsonObject("instrument"), "securityId")));
		default:
			return SEEDED.containsKey(op) ? NeeqRest.paged(SEEDED.get(op), web.seedRows(op, req)) : RestBook.ok(null);
		}
	}

	private JsonObject answerV1(String path, String op, JsonObject req) {
		String resource = path.substring("/v1/trade/".length(), path.indexOf("/actions/") < 0 ? path.length() : path.indexOf("/actions/"));
		switch (resource + "/" + op) {
		case "orders/new":
		case "sge/orders/new":
			return book.newOrder(req, null);
		case "orders/cancel":
		case "sge/orders/cancel":
			return book.cancelOrder(req);
		case "orders/massCancel":
			return book.massCancel(req);
		case "orders/query":
			return sidesByName(data(RestBook.ORDER, req), "data");
		case "executions/query":
			return data(RestBook.EXECUTION, req);
		case "summaries/query":
			return data(RestBook.SUMMARY, req);
		case "transrecords/query": { // 场外转账查询: the kept 场外持仓划转s (RestBook.transferPosition) out of or into the portfolios asked, on the days asked
			List<String> ids = RestBook.strings(req.get("portfolioId"));
			JsonObject o = data(RestBook.TRANSFER, req);
			o.getAsJsonArray("data").asList().removeIf(e -> !ids.isEmpty() && !ids.contains(str(e.getAsJsonObject(), "srcPortfolioId")) && !ids.contains(str(e.getAsJsonObject(), "dstPortfolioId"))
					|| str(e.getAsJsonObject(), "transDate").compareTo(str(req, "beginDate")) < 0 || str(e.getAsJsonObject(), "transDate").compareTo(str(req, "endDate")) > 0);
			o.addProperty("total", o.getAsJsonArray("data").size());
			return o;
		}
		case "sge/position/query":
		case "sge/cash/query":
		case "sge/storage/query": {
			// the Shanghai Gold Exchange's positions, funds (the seeded cash) and storage, as the gold fills keep them (RestBook.gold)
			JsonObject o = data(resource, req);
			o.addProperty("size", 0);
			o.addProperty("last", true);
			return o;
		}
		case "positions/query":
		case "positions/queryHis": {
			JsonArray rows = book.find(RestBook.POSITION, req);
			// the kept holdings are today's positions: each carries today's trading day
			String day = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
			rows.forEach(r -> r.getAsJsonObject().addProperty("tradingDay", day));
			JsonObject o = new JsonObject();
			o.add("posData", rows);
			o.addProperty("total", rows.size());
			o.addProperty("size", rows.size());
			o.addProperty("last", true);
			return o;
		}
		default:
			return RestBook.ok(null);
		}
	}

	/** A security's quote now: the market seed's best bid and offer as clean prices, and (CalcYield) the yield, dirty price and accrued interest of each from the bond's terms. */
	private JsonObject quote(JsonObject instrument) {
		JsonObject q = new JsonObject();
		q.add("instrument", instrument);
		MarketBook.Security sec = market.find(str(instrument, "market"), str(instrument, "securityId"));
		for (int side = MarketBook.BUY; sec != null && side <= MarketBook.SELL; side++) {
			String name = side == MarketBook.BUY ? "bid" : "offer";
			JsonObject px = new JsonObject();
			px.addProperty("cleanPx", market.depthPx(sec, market.tick(), side, 0));
			JsonObject calc = book.calcYield(px, sec);
			q.add(name + "CleanPx", px.get("cleanPx"));
			if (calc.has("yield")) {
				q.add(name + "Yield", calc.get("yield"));
				q.add(name + "DirtyPx", calc.get("dirtyPx"));
				q.add("accruedAmt", calc.get("accruedAmount"));
			}
		}
		return q;
	}

	/** Each order row's side as Order and SingleOrder read it, by its Side's name (an order is sent with its code or name). */
	private static JsonObject sidesByName(JsonObject o, String field) {
		for (JsonElement e : o.getAsJsonArray(field)) {
			Side side = Side.get(str(e.getAsJsonObject(), "side"));
			if (side != Side.SIDE_UNDEFINED) {
				e.getAsJsonObject().addProperty("side", side.name());
			}
		}
		return o;
	}

	/** Keeps a new pricing job (kReady) with its parameters; its id. */
	private String createJob(String name, JsonElement params) {
		JsonObject job = new JsonObject();
		String id = String.valueOf(jobIds.getAndIncrement()); // never one in use, nor one deleted
		job.addProperty("jobId", id);
		job.addProperty("jobName", name);
		job.addProperty("status", "kReady");
		if (params != null) {
			job.add("params", params);
		}
		jobs.put(id, job);
		return id;
	}

	/** {status: OpStatus, field: rows} */
	private static JsonObject withStatus(String field, JsonArray rows) {
		JsonObject o = new JsonObject();
		o.add("status", RestBook.ok(null));
		o.add(field, rows);
		return o;
	}

	/** {status: OpStatus, field: matching rows, page: one page holding them all} */
	private JsonObject list(String kind, String field, JsonObject req) {
		JsonArray rows = book.find(kind, req);
		JsonObject o = withStatus(field, rows);
		JsonObject page = new JsonObject();
		page.addProperty("startRow", 1);
		page.addProperty("pageNum", 1);
		page.addProperty("pageSize", rows.size());
		page.addProperty("totalRow", rows.size());
		page.addProperty("last", true);
		o.add("page", page);
		return o;
	}

	/** {data: matching rows, total, offset} (the v1 replies) */
	private JsonObject data(String kind, JsonObject req) {
		JsonArray rows = book.find(kind, req);
		JsonObject o = new JsonObject();
		o.add("data", rows);
		o.addProperty("total", rows.size());
		o.addProperty("offset", 0);
		return o;
	}

	/** The order with the name of its security (the market book's) where it was sent without one, as the order lists show it. */
	private JsonObject named(JsonObject order) {
		JsonObject ins = order.has("instrument") && order.get("instrument").isJsonObject() ? order.getAsJsonObject("instrument") : null;
		MarketBook.Security sec = ins == null ? null : market.find(str(ins, "market"), str(ins, "securityId"));
		if (sec != null && (str(ins, "symbol") == null || str(ins, "symbol").isEmpty())) {
			ins.addProperty("symbol", sec.name);
		}
		return order;
	}

	static String str(JsonObject o, String name) {
		JsonElement e = o == null ? null : o.get(name);
		return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
	}
}
