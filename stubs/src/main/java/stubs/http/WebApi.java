/*
 * Stand-in (see RestServer) for the web services under <web.domain>api/... that 034_web's
 * HttpClientService and its callers (034_web's *ApiImpl, 029_query, 025_metrics, 032_trade, 011_bond)
 * call. Answers are the envelope {"code":..,"message":"","res":..}: the code is ResponseData.SUCCESS
 * for the callers that parse a ResponseData, "200" for the 029_query report callers that compare
 * the code with "200". Settings, workflow logs, attachments, senders and sessions that the program
 * posts are kept in memory and the queries are answered from them; the rows that nothing in the
 * program creates (workflow templates, report rows) come from the seed file web-seed.json; a
 * workflow's task goes through its template's nodes in order, approval by approval. Sign-in
 * (/user/clientLogin) accepts only the user of the UAP seed (uap-seed.txt).
 */
package stubs.http;

import cms.tmx.entity.web.resp.ResponseData;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class WebApi {

	/** The 029_query callers that take "200" as success. */
	private static final List<String> REPORT_PATHS = Arrays.asList("/portfolio/getDetailContainZero",
			"/account/getAccountAssetList", "/accountStat/info", "/risk/secClassifyDetails",
			"/reportapi/assets/query-accnt", "/send/list", "/send/saveOrUpdate", "/mail/upload");

	/** One answer: HTTP status, content type, body. */
	public static class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private final String seedUser;
	private final JsonObject seed;
	private final Map<String, JsonObject> settings = new ConcurrentHashMap<>();
	private final Map<String, JsonArray> openTasks = new ConcurrentHashMap<>();
	private final List<JsonObject> logs = new CopyOnWriteArrayList<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Map<String, JsonObject> senders = new ConcurrentHashMap<>();
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final List<JsonObject> cacheRefreshes = new CopyOnWriteArrayList<>();
	private final AtomicLong ids = new AtomicLong(1);
	/** The template (instance id) that a workflow follows, where a stand-in knows it; null if not. */
	Function<String, String> flowOf = id -> null;
	/** The reject actions (WorkflowOptEnum 3, 7, 9). */
	static final List<String> REJECTS = Arrays.asList("3", "7", "9");
	/** Told of each task done (workflow id, operate; "cancel" when the workflow is canceled). */
	BiConsumer<String, String> acted = (id, operate) -> {
	};

	WebApi() {
		seedUser = uapSeedUser();
		seed = readSeed();
	}

	/** The cache refreshes asked for (type, id), in order. */
	public List<JsonObject> getCacheRefreshes() {
		return cacheRefreshes;
	}

	/**
	 * Answers a request to /api/...: path is the part after /api, params the query parameters,
	 * body the raw request body.
	 */
	Reply answer(String path, Map<String, String> params, byte[] body, String contentType) {
		if (path.equals("/workflow/file/upload")) {
			return json(upload(body, contentType));
		}
		if (path.equals("/workflow/file/download")) {
			byte[] f = files.get(String.valueOf(params.get("fileName")));
			return f == null ? new Reply(404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8))
					: new Reply(200, "application/octet-stream", f);
		}
		JsonObject req = parse(body);
		params.forEach((k, v) -> {
			if (!req.has(k)) {
				req.addProperty(k, v);
			}
		});
		if (path.equals("/db/gx/evaluation-flow/listAll")) {
			// 032_trade reads a bare list of flows
			return new Reply(200, "application/json; charset=utf-8",
					seedRows(path, req).toString().getBytes(StandardCharsets.UTF_8));
		}
		// the asset query of 029_query (GetNewAccountNetReq, always with accntId) wants "200"; that
		// of AssetApiImpl (GetPortfolioAssetReq) a ResponseData
		boolean report = REPORT_PATHS.contains(path) || path.equals("/reportapi/assets/query") && req.has("accntId");
		JsonElement res;
		switch (path) {
		case "/user/clientLogin":
			if (seedUser == null || !seedUser.equals(RestServer.str(req, "userId"))) {
				return json(envelope(1, "unknown user " + RestServer.str(req, "userId"), null));
			}
			JsonObject tokens = new JsonObject();
			for (String t : new String[] { "accessToken", "refreshToken", "cmstmxToken" }) {
				tokens.addProperty(t, UUID.randomUUID().toString());
			}
			sessions.put(tokens.get("accessToken").getAsString(), seedUser);
			res = tokens;
			break;
		case "/user/clientLogout":
			sessions.values().removeIf(u -> u.equals(RestServer.str(req, "userId")));
			res = null;
			break;
		case "/settings/updating":
			if (RestServer.str(req, "menuId") == null) {
				return json(envelope(1, "no menuId", null));
			}
			req.remove("cms_s_token");
			settings.put(RestServer.str(req, "menuId"), req);
			res = null;
			break;
		case "/settings/detail": {
			// a menu with nothing saved yet has its settings at their defaults
			JsonObject s = settings.get(String.valueOf(RestServer.str(req, "menuId")));
			if (s == null) {
				s = seed.has("settingsDefaults") ? seed.getAsJsonObject("settingsDefaults").deepCopy() : new JsonObject();
				s.addProperty("funcPanelType", RestServer.str(req, "funcPanelType"));
				s.addProperty("menuId", RestServer.str(req, "menuId"));
			}
			res = s;
			break;
		}
		case "/settings/all-detail": {
			JsonObject all = new JsonObject();
			settings.forEach(all::add);
			res = all;
			break;
		}
		case "/workflow/instance/model":
			res = list(seedRows("workflowTemplates", req));
			break;
		case "/workflow/inner/currenttasks": {
			JsonObject r = new JsonObject();
			JsonArray lists = currentTasks(Arrays.asList(RestServer.str(req, "workflowIds").split(",")));
			r.add("list", lists);
			r.addProperty("totalRow", lists.size());
			res = r;
			break;
		}
		case "/workflow/inner/completetask":
			res = complete(req);
			if (res == null) {
				return json(envelope(1, "no such task " + RestServer.str(req, "taskId"), null));
			}
			break;
		case "/workflow/inner/cancel":
			if (!cancel(req)) {
				return json(envelope(1, "workflow is done " + RestServer.str(req, "workflowId"), null));
			}
			res = null;
			break;
		case "/workflow/inner/tasklog":
			log(req, req);
			res = null;
			break;
		case "/workflow/inner/workflowlog": {
			JsonArray out = new JsonArray();
			for (JsonObject l : logs) {
				if (String.valueOf(RestServer.str(l, "workflowId")).equals(RestServer.str(req, "workflowId"))) {
					out.add(l.deepCopy());
				}
			}
			res = list(out);
			break;
		}
		case "/send/saveOrUpdate": {
			JsonArray list = req.getAsJsonArray("accntEmailList");
			for (JsonElement e : list == null ? new JsonArray() : list) {
				JsonObject o = e.getAsJsonObject().deepCopy();
				if (RestServer.str(o, "id") == null) {
					o.addProperty("id", ids.getAndIncrement());
				}
				senders.put(RestServer.str(o, "id"), o);
			}
			res = null;
			break;
		}
		case "/send/list": {
			JsonArray out = new JsonArray();
			senders.values().forEach(o -> out.add(o.deepCopy()));
			res = out;
			break;
		}
		case "/auth/refresh-cache":
			cacheRefreshes.add(req);
			res = null;
			break;
		case "/check/status":
			res = null;
			break;
		default:
			// the report and classification queries: the seeded rows of that path that match
			res = list(seedRows(path, req));
		}
		return json(report ? envelope(200, "", res) : envelope(ResponseData.SUCCESS, "", res));
	}

	/**
	 * The new workflow service (020_http's WorkflowServiceApi, under bond.forward.url/workflow/api):
	 * op is the path after /workflows/; the same workflows as the web API's.
	 */
	JsonElement answerWorkflow(String op, JsonElement body) {
		JsonObject status = RestBook.ok(null);
		switch (op) {
		case "tasks/actions/query": {
			List<String> ids = body.isJsonObject() ? values(body.getAsJsonObject().get("workflowIds")) : new ArrayList<>();
			return currentTasks(ids);
		}
		case "completeTasks": {
			JsonObject r = new JsonObject();
			r.addProperty("approved", body.isJsonArray() && body.getAsJsonArray().size() > 0);
			for (JsonElement e : body.isJsonArray() ? body.getAsJsonArray() : new JsonArray()) {
				JsonObject one = complete(e.getAsJsonObject());
				if (one == null || !one.get("approved").getAsBoolean()) {
					r.addProperty("approved", false);
				}
			}
			return r;
		}
		case "finishTasks":
			for (JsonElement e : body.isJsonArray() ? body.getAsJsonArray() : new JsonArray()) {
				if (!cancel(e.getAsJsonObject())) {
					status = RestBook.refused("workflow is done " + RestServer.str(e.getAsJsonObject(), "workflowId"));
				}
			}
			return status;
		case "tasks/logs":
			if (body.isJsonObject()) {
				log(body.getAsJsonObject(), body.getAsJsonObject());
			}
			return status;
		default:
			return status;
		}
	}

	/** One task list (open tasks, canCancel) for each workflow id. */
	private JsonArray currentTasks(List<String> workflowIds) {
		JsonArray lists = new JsonArray();
		for (String id : workflowIds) {
			JsonObject l = new JsonObject();
			l.addProperty("workflowId", id);
			JsonArray tasks = tasks(id);
			l.add("taskList", tasks.deepCopy());
			l.addProperty("canCancel", tasks.size() > 0);
			lists.add(l);
		}
		return lists;
	}

	/**
	 * Completes the request's task and logs it: {approved}, null for a task that is not open. An
	 * approval opens the task of the node that follows, if any.
	 */
	private JsonObject complete(JsonObject req) {
		String workflowId = RestServer.str(req, "workflowId");
		JsonObject task = take(workflowId, RestServer.str(req, "taskId"));
		if (task == null) {
			return null;
		}
		JsonObject node = task.getAsJsonObject("node");
		log(req, node);
		JsonObject r = new JsonObject();
		// the reject actions (WorkflowOptEnum 3, 7, 9) are not approvals: they end the workflow
		boolean approved = !REJECTS.contains(RestServer.str(req, "operate"));
		r.addProperty("approved", approved);
		acted.accept(workflowId, RestServer.str(req, "operate"));
		if (approved && node.has("next")) {
			tasks(workflowId).add(task(workflowId, node.getAsJsonObject("next")));
		}
		return r;
	}

	/** Ends the request's workflow and logs it; false if it has no open task. */
	private boolean cancel(JsonObject req) {
		JsonArray tasks = tasks(RestServer.str(req, "workflowId"));
		if (tasks.size() == 0) {
			return false;
		}
		log(req, tasks.get(0).getAsJsonObject().getAsJsonObject("node"));
		end(RestServer.str(req, "workflowId"));
		acted.accept(RestServer.str(req, "workflowId"), "cancel");
		return true;
	}

	/** Ends the workflow: no task is left open. */
	void end(String workflowId) {
		openTasks.put(String.valueOf(workflowId), new JsonArray());
	}

	/**
	 * The open tasks of a workflow; one the stand-in has not seen starts at the first node of the
	 * template it follows (flowOf), else of the first seeded template.
	 */
	private JsonArray tasks(String workflowId) {
		return openTasks.computeIfAbsent(String.valueOf(workflowId), id -> {
			JsonArray t = new JsonArray();
			JsonArray templates = seed.getAsJsonArray("workflowTemplates");
			JsonObject template = null;
			String flow = flowOf.apply(id);
			for (JsonElement e : templates == null ? new JsonArray() : templates) {
				String instanceId = RestServer.str(e.getAsJsonObject(), "instanceId");
				if (template == null || instanceId != null && instanceId.equals(flow)) {
					template = e.getAsJsonObject();
				}
			}
			if (template != null) {
				t.add(task(id, template.getAsJsonObject("node")));
			}
			return t;
		});
	}

	/** An open task of the workflow at the node (whose next, if any, is the node that follows it). */
	private JsonObject task(String workflowId, JsonObject node) {
		JsonObject task = new JsonObject();
		task.addProperty("taskId", "T" + ids.getAndIncrement());
		task.addProperty("workflowId", workflowId);
		task.add("node", node == null ? new JsonObject() : node.deepCopy());
		task.addProperty("taskName", node == null ? "" : RestServer.str(node, "nodeName"));
		task.addProperty("permissibleList", node == null ? "" : RestServer.str(node, "permissibleList"));
		return task;
	}

	private JsonObject take(String workflowId, String taskId) {
		JsonArray tasks = tasks(workflowId);
		for (int i = 0; i < tasks.size(); i++) {
			JsonObject t = tasks.get(i).getAsJsonObject();
			if (String.valueOf(taskId).equals(RestServer.str(t, "taskId"))) {
				tasks.remove(i);
				return t;
			}
		}
		return null;
	}

	/** Keeps a workflow log line of the request at the node. */
	private void log(JsonObject req, JsonObject node) {
		JsonObject l = new JsonObject();
		l.addProperty("workflowId", RestServer.str(req, "workflowId"));
		l.addProperty("nodeId", node == null ? null : RestServer.str(node, "nodeId"));
		l.addProperty("nodeName", node == null ? null : RestServer.str(node, "nodeName"));
		l.addProperty("opResult", RestServer.str(req, "operate"));
		JsonElement user = req.get("opUser");
		l.addProperty("opUser", user != null && user.isJsonObject() ? RestServer.str(user.getAsJsonObject(), "userId")
				: RestServer.str(req, "opUser"));
		l.addProperty("opTime", String.valueOf(System.currentTimeMillis()));
		logs.add(l);
	}

	/** Keeps the first file part of a multipart body; res is the attachment. */
	private JsonObject upload(byte[] body, String contentType) {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) {
			return envelope(1, "not multipart", null);
		}
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + contentType.substring(b + 9).replace("\"", "");
		int start = text.indexOf(boundary);
		int headEnd = start < 0 ? -1 : text.indexOf("\r\n\r\n", start);
		int end = headEnd < 0 ? -1 : text.indexOf("\r\n" + boundary, headEnd);
		if (end < 0) {
			return envelope(1, "no file", null);
		}
		String head = text.substring(start, headEnd);
		int f = head.indexOf("filename=\"");
		String name = f < 0 ? "file" : head.substring(f + 10, head.indexOf('"', f + 10));
		String id = "F" + ids.getAndIncrement();
		files.put(id, text.substring(headEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1));
		name = new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		JsonObject a = new JsonObject();
		a.addProperty("id", id);
		a.addProperty("fileName", name);
		a.addProperty("type", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
		a.addProperty("isNew", true);
		return envelope(ResponseData.SUCCESS, "", a);
	}

	/** The clearing steps, from the seed, as they run. */
	synchronized List<JsonObject> settleSteps() {
		if (steps == null) {
			steps = new ArrayList<>();
			seedRows("settleSteps", new JsonObject()).forEach(e -> steps.add(e.getAsJsonObject()));
		}
		return steps;
	}

	private List<JsonObject> steps;

	/**
	 * The seed rows under key that match the request: each request value (or list of values) whose
	 * name the row also has must equal the row's value (be one of the listed).
	 */
	JsonArray seedRows(String key, JsonObject req) {
		JsonArray out = new JsonArray();
		JsonArray rows = seed.getAsJsonArray(key);
		for (JsonElement e : rows == null ? new JsonArray() : rows) {
			JsonObject row = e.getAsJsonObject();
			boolean match = true;
			for (Map.Entry<String, JsonElement> p : req.entrySet()) {
				String have = RestServer.str(row, p.getKey());
				List<String> want = values(p.getValue());
				if (have != null && !want.isEmpty() && !want.contains(have)) {
					match = false;
				}
			}
			if (match) {
				out.add(row.deepCopy());
			}
		}
		return out;
	}

	private static List<String> values(JsonElement e) {
		List<String> out = new ArrayList<>();
		if (e != null && e.isJsonArray()) {
			e.getAsJsonArray().forEach(x -> {
				if (x.isJsonPrimitive()) {
					out.add(x.getAsString());
				}
			});
		} else if (e != null && e.isJsonPrimitive() && !e.getAsString().isEmpty()) {
			out.add(e.getAsString());
		}
		return out;
	}

	private static JsonObject list(JsonArray rows) {
		JsonObject o = new JsonObject();
		o.add("list", rows);
		o.addProperty("totalRow", rows.size());
		return o;
	}

	private static JsonObject envelope(int code, String message, JsonElement res) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		o.addProperty("message", message);
		o.add("res", res);
		return o;
	}

	private static Reply json(JsonObject o) {
		return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static JsonObject parse(byte[] body) {
		try {
			JsonElement e = body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
			return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}

	private static JsonObject readSeed() {
		try (InputStream in = WebApi.class.getResourceAsStream("/web-seed.json")) {
			return in == null ? new JsonObject()
					: JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			return new JsonObject();
		}
	}

	/** The sign-in user of the UAP gateway's seed. */
	private static String uapSeedUser() {
		try (InputStream in = WebApi.class.getResourceAsStream("/uap-seed.txt")) {
			if (in == null) {
				return null;
			}
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line; (line = r.readLine()) != null;) {
				if (line.startsWith("user=")) {
					return line.substring(5).trim();
				}
			}
			return null;
		} catch (IOException e) {
			return null;
		}
	}
}
