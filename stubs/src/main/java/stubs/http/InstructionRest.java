/*
 * Stand-in (see RestServer) for the REST instruction service that 020_http's InstructionServiceApi
 * calls under <base>/proto/instruction/InstructionService (the Hong Kong and overseas futures
 * instruction screens, the new instruction query): a new instruction is kept with a new id and
 * workflow (entry) id and an execution job (its target, ordered and available quantity), submitted,
 * listed by the instruction query from what was kept (by id, portfolio, type and cash account), and an execution task is kept on it (its
 * job's quantities follow), its arguments placed as orders of the trading service (RestBook, as
 * NewOrdersSingle places them, with their securities account's investor). The workflow of an instruction follows the template it names
 * (flowAttrId; WebApi asks flowAttrId). GetLegDetails answers the legs of the kept instructions
 * asked for: one an account of the detail (its accounts, instrument, side, order
 * type and price), the target quantity as ordered, its amount at the price and what is left to order (available), the
 * quantity less that of the execution tasks kept on it for the account, and what the instruction's orders on the
 * account filled (done quantity, average price, amount), as its job does for all its orders. The lighting instructions
 * (LightingInstructionApi, <lighting.url>/instructions...) are kept apart: a new one with a new id,
 * created, listed for its creator, executed (kExecuting) and asked for its legs (none: the stand-in
 * executes no order of them). An instruction's status is one that BsDict.NEW_INSTRUCTION_STATUS_MAP
 * names: created, in approval once submitted, approved or denied by its workflow's task (acted),
 * executing once a task is executed, executed (its workflow ended) once the tasks cover its quantity
 * or an execution of it is confirmed (a fund instruction's 簿记确认, which moves its portfolio's fund holding),
 * canceled when its workflow is.
 */
package stubs.http;

import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class InstructionRest {
	private final List<JsonObject> instructions = new CopyOnWriteArrayList<>();
	private final AtomicLong ids = new AtomicLong(1);
	private final List<JsonObject> lighting = new CopyOnWriteArrayList<>();
	private final RestBook book;
	/** Ends the open tasks of a workflow (WebApi.end). */
	Consumer<String> ended = id -> {
	};

	InstructionRest(RestBook book) {
		this.book = book;
	}

	/** The reply to an action of the instruction service; null for an action it does not serve. */
	JsonObject answer(String op, JsonObject req) {
		switch (op) {
		case "NewInstruction": {
			if (!req.has("instruction") || !req.get("instruction").isJsonObject()) {
				return RestBook.refused("no instruction");
			}
			JsonObject ins = req.getAsJsonObject("instruction").deepCopy();
			JsonElement detail = ins.get("detail");
			if (detail != null && detail.isJsonObject() && RestServer.str(detail.getAsJsonObject(), "ordType") != null) {
				// kept as the service's JSON prints it: the enum by its name (the client sends OrdType's value)
				detail.getAsJsonObject().addProperty("ordType",
						OrdType.ORD_TYPE_UNDEFINED.deserialize(RestServer.str(detail.getAsJsonObject(), "ordType")).name());
			}
			if (detail != null && detail.isJsonObject() && Side.get(RestServer.str(detail.getAsJsonObject(), "side")) != Side.SIDE_UNDEFINED) {
				// and so its side (the fund screens send Side's value, e.g. 72 for SIDE_CREATION)
				detail.getAsJsonObject().addProperty("side", Side.get(RestServer.str(detail.getAsJsonObject(), "side")).name());
			}
			if (detail != null && detail.isJsonObject() && detail.getAsJsonObject().has("accntSecInfo")
					&& detail.getAsJsonObject().has("orderAmount") && detail.getAsJsonObject().get("orderAmount").getAsDouble() == 0) {
				// a fund instruction's amount (OtcOrderDetail.orderAmount, that 簿记确认 checks against) is its accounts' amounts
				double amount = 0;
				for (JsonElement a : detail.getAsJsonObject().getAsJsonArray("accntSecInfo")) {
					amount += a.getAsJsonObject().has("orderAmount") ? a.getAsJsonObject().get("orderAmount").getAsDouble() : 0;
				}
				detail.getAsJsonObject().addProperty("orderAmount", amount);
			}
			long n = ids.getAndIncrement();
			ins.addProperty("id", "HI" + n);
			ins.addProperty("entryId", String.valueOf(n));
			ins.addProperty("status", "kStatusCreated");
			// its execution job (what the execute screens fill their quantity from); its tasks kept apart
			JsonObject job = new JsonObject();
			job.addProperty("instructionId", "HI" + n);
			job.addProperty("jobId", "HJ" + n);
			ins.add("job", new JsonArray());
			ins.getAsJsonArray("job").add(job);
			ins.add("task", new JsonArray());
			left(ins);
			instructions.add(ins);
			return RestBook.ok("HI" + n);
		}
		case "SubmitInstruction": {
			JsonObject ins = find(RestServer.str(req, "instructionId"));
			if (ins == null) {
				return RestBook.refused("no instruction " + RestServer.str(req, "instructionId"));
			}
			ins.addProperty("status", "kStatusInApproval");
			return RestBook.ok(RestServer.str(ins, "id"));
		}
		case "ExecuteTask": {
			JsonObject ins = find(RestServer.str(req, "instructionId"));
			if (ins == null) {
				return RestBook.refused("no instruction " + RestServer.str(req, "instructionId"));
			}
			if (req.has("task")) {
				req.getAsJsonArray("task").forEach(t -> ins.getAsJsonArray("task").add(t));
				// each task argument goes out as an order of the trading service (listed by its order query)
				for (JsonElement t : req.getAsJsonArray("task")) {
					JsonObject task = t.getAsJsonObject();
					for (JsonElement a : task.has("argument") ? task.getAsJsonArray("argument") : new JsonArray()) {
						JsonObject arg = a.getAsJsonObject(), acc = arg.getAsJsonObject("accountId"), order = new JsonObject();
						order.addProperty("extCashAccntId", RestServer.str(acc, "cashAccntId"));
						order.addProperty("extSecAccntId", RestServer.str(acc, "secAccntId"));
						JsonObject sec = book.secAccnt.apply(RestServer.str(acc, "secAccntId")); // and its account's investor, as an order sent directly carries it
						if (sec != null) {
							order.add("investorId", sec.get("investorId"));
						}
						for (String f : new String[] { "instrument", "side", "orderQty", "price" }) {
							order.add(f, arg.get(f));
						}
						order.add("ordType", ins.getAsJsonObject("detail").get("ordType"));
						order.addProperty("instructionId", RestServer.str(ins, "id"));
						book.newOrder(order, null);
					}
				}
			}
			boolean all = left(ins) <= 0;
			ins.addProperty("status", all ? "kStatusExecuted" : "kStatusExecuting");
			if (all) {
				ended.accept(RestServer.str(ins, "entryId"));
			}
			return RestBook.ok(RestServer.str(ins, "id"));
		}
		case "GetInstructions": {
			JsonArray items = new JsonArray();
			for (JsonObject ins : instructions) {
				if (in(req, "instructionId", ins, "id") && in(req, "portfolioId", ins, "portfolioId") && onAccounts(req, ins)
						&& (RestServer.str(req, "instructionType") == null
								|| RestServer.str(req, "instructionType").equals(RestServer.str(ins, "type")))) {
					JsonObject job = ins.getAsJsonArray("job").get(0).getAsJsonObject();
					done(ins, null, job);
					job.addProperty("progress", (int) (100 * job.get("cumQty").getAsDouble() / job.get("targetQty").getAsDouble())); // 指令执行进度: its done quantity over its target, in percent
					JsonObject item = new JsonObject();
					item.add("instruction", ins);
					item.add("job", ins.get("job"));
					items.add(item);
				}
			}
			return NeeqRest.paged("item", items);
		}
		case "GetLegDetails": {
			JsonArray legs = new JsonArray();
			for (JsonObject ins : instructions) {
				JsonObject detail = ins.getAsJsonObject("detail");
				if (!in(req, "instructionId", ins, "id") || detail == null || !detail.has("accntSecInfo")) {
					continue;
				}
				for (JsonElement e : detail.getAsJsonArray("accntSecInfo")) {
					JsonObject acc = e.getAsJsonObject().getAsJsonObject("accountId"), leg = new JsonObject();
					leg.addProperty("legId", RestServer.str(ins, "id") + "-" + legs.size());
					leg.addProperty("instructionId", RestServer.str(ins, "id"));
					leg.addProperty("instructionType", RestServer.str(ins, "type"));
					leg.addProperty("instructionName", RestServer.str(ins, "name"));
					leg.addProperty("extAccntId", RestServer.str(acc, "accntId"));
					leg.addProperty("extCashAccntId", RestServer.str(acc, "cashAccntId"));
					leg.addProperty("extSecAccntId", RestServer.str(acc, "secAccntId"));
					for (String f : new String[] { "instrument", "side", "ordType", "price" }) {
						leg.add(f, detail.get(f));
					}
					double qty = e.getAsJsonObject().get("orderQty").getAsDouble(), tasked = 0;
					for (JsonElement t : ins.getAsJsonArray("task")) {
						for (JsonElement a : t.getAsJsonObject().has("argument") ? t.getAsJsonObject().getAsJsonArray("argument") : new JsonArray()) {
							JsonObject arg = a.getAsJsonObject(), id = arg.getAsJsonObject("accountId");
							if (id != null && String.valueOf(RestServer.str(id, "cashAccntId")).equals(RestServer.str(acc, "cashAccntId"))) {
								tasked += arg.get("orderQty").getAsDouble();
							}
						}
					}
					leg.addProperty("targetQty", qty);
					leg.addProperty("targetAmount", qty * (detail.has("price") ? detail.get("price").getAsDouble() : 0)); // its estimated amount (预估委托金额)
					leg.addProperty("availOrderQty", Math.max(0, qty - tasked));
					leg.addProperty("orderQty", tasked);
					done(ins, RestServer.str(acc, "cashAccntId"), leg);
					legs.add(leg);
				}
			}
			return NeeqRest.paged("leg", legs);
		}
		default:
			return null;
		}
	}

	/** The reply to a request of the lighting instructions: path is the part after /instructions. */
	JsonObject lighting(String path, String user, JsonObject req) {
		JsonObject r = new JsonObject(), code = new JsonObject();
		code.addProperty("ok", true);
		if (path.equals("/actions/new")) {
			JsonObject ins = req.deepCopy();
			ins.addProperty("id", "LI" + ids.getAndIncrement());
			ins.addProperty("status", "kCreated");
			ins.add("items", new JsonArray());
			lighting.add(ins);
			r.addProperty("refId", RestServer.str(ins, "id"));
			r.addProperty("accountId", RestServer.str(ins, "accountId"));
			r.add("opCode", code);
			return r;
		}
		String id = path.equals("/actions/execute") ? RestServer.str(req, "instructionId") : path.replaceAll("^/([^/]+)/legs$", "$1");
		JsonObject ins = lighting.stream().filter(i -> i.get("id").getAsString().equals(id)).findFirst().orElse(null);
		if (path.isEmpty()) {
			JsonArray items = new JsonArray();
			lighting.stream().filter(i -> String.valueOf(user).equals(RestServer.str(i, "creator"))).forEach(items::add);
			r.add("items", items);
		} else if (ins == null) {
			code.addProperty("ok", false);
			code.addProperty("reason", "no instruction " + id);
			r.add("opCode", code);
		} else if (path.equals("/actions/execute")) {
			ins.addProperty("status", "kExecuting");
			r.add("opCode", code);
		} else {
			return ins;
		}
		return r;
	}

	/**
	 * The status after a workflow task of the instruction of the workflow (entry) id is done: approved
	 * (WorkflowOptEnum 2, 6), denied (3, 7, 9) or, for "cancel", canceled; other actions leave it.
	 */
	void acted(String entryId, String operate) {
		String status = List.of("2", "6").contains(operate) ? "kStatusApproved" : WebApi.REJECTS.contains(operate)
				? "kStatusDenied" : "cancel".equals(operate) ? "kStatusCanceled" : null;
		instructions.stream().filter(i -> String.valueOf(RestServer.str(i, "entryId")).equals(entryId) && status != null)
				.forEach(i -> i.addProperty("status", status));
	}

	/**
	 * A confirmed execution (场外基金簿记确认, ExecutionService's ConfirmExecution) executes the kept instruction it names,
	 * and is booked on that instruction's instrument and (first) accounts: it opens or moves the portfolio's holding of
	 * the fund on that account (RestBook.holding: the one GetPositionDetails lists and 场外持仓划转 moves), a redemption (赎回, 业绩计提) taking its confirmed
	 * quantity away at its cost, the others adding it at its amount.
	 */
	void confirmed(JsonObject execution) {
		JsonObject ins = find(RestServer.str(execution, "instructionId"));
		if (ins != null) {
			ins.addProperty("status", "kStatusExecuted");
			JsonObject detail = ins.getAsJsonObject("detail");
			execution.add("instrument", detail.get("instrument"));
			JsonArray accounts = detail.getAsJsonArray("accntSecInfo");
			JsonObject acc = accounts == null || accounts.size() == 0 ? null : accounts.get(0).getAsJsonObject().getAsJsonObject("accountId");
			execution.addProperty("extCashAccntId", RestServer.str(acc, "cashAccntId"));
			execution.addProperty("extSecAccntId", RestServer.str(acc, "secAccntId"));
			JsonObject held = book.holding(RestServer.str(execution, "extSecAccntId"), RestServer.str(detail.getAsJsonObject("instrument"), "securityId"));
			if (held == null) {
				held = new JsonObject();
				for (String f : new String[] { "portfolioId", "portfolioName" }) {
					held.add(f, ins.get(f));
				}
				held.add("instrument", detail.get("instrument").deepCopy());
				held.getAsJsonObject("instrument").addProperty("marketGroup", "CCS"); // the group the position service keeps XOTC in, as 场外持仓划转 asks
				held.add("posAccnt", new JsonObject());
				held.getAsJsonObject("posAccnt").add("secAccntId", execution.get("extSecAccntId"));
				held.add("secAccntId", execution.get("extSecAccntId"));
				held.add("subAccntId", execution.get("extCashAccntId"));
				held.addProperty("balance", 0);
				held.addProperty("buyCostAmt", 0);
				book.all(RestBook.POSITION).add(held);
			}
			double was = held.get("balance").getAsDouble(), qty = execution.has("lastQty") ? execution.get("lastQty").getAsDouble() : 0;
			double balance = List.of("SIDE_REDEEM", "SIDE_PROVISTON").contains(RestServer.str(execution, "side")) ? was - qty : was + qty;
			double cost = balance < was ? (was == 0 ? 0 : held.get("buyCostAmt").getAsDouble() * balance / was)
					: held.get("buyCostAmt").getAsDouble() + (execution.has("lastAmount") ? execution.get("lastAmount").getAsDouble() : 0);
			held.addProperty("balance", balance);
			held.addProperty("avail", balance);
			held.addProperty("buyCostAmt", cost);
			held.addProperty("buyCost", balance == 0 ? 0 : cost / balance);
			held.add("lastPx", execution.get("lastPx"));
		}
	}

	/**
	 * What the instruction's orders (those on the cash account; null: all) have filled, on the job or leg: its done
	 * quantity, average price and amount.
	 */
	private void done(JsonObject ins, String cashAccntId, JsonObject into) {
		double qty = 0, amount = 0;
		for (JsonObject o : book.all(RestBook.ORDER)) {
			if (RestServer.str(ins, "id").equals(RestServer.str(o, "instructionId")) && o.has("avgPx")
					&& (cashAccntId == null || cashAccntId.equals(RestServer.str(o, "extCashAccntId")))) {
				qty += o.get("cumQty").getAsDouble();
				amount += o.get("cumQty").getAsDouble() * o.get("avgPx").getAsDouble();
			}
		}
		into.addProperty("cumQty", qty);
		into.addProperty("avgPx", qty == 0 ? 0 : amount / qty);
		into.addProperty("tradeAmount", amount);
	}

	/**
	 * What is left to execute of the instruction: its accounts' quantities less those of its tasks;
	 * its job keeps them (target, ordered and available quantity).
	 */
	private static double left(JsonObject ins) {
		double target = 0, ordered = 0;
		JsonObject detail = ins.getAsJsonObject("detail");
		for (JsonElement e : detail != null && detail.has("accntSecInfo") ? detail.getAsJsonArray("accntSecInfo") : new JsonArray()) {
			target += e.getAsJsonObject().get("orderQty").getAsDouble();
		}
		for (JsonElement t : ins.getAsJsonArray("task")) {
			for (JsonElement a : t.getAsJsonObject().has("argument") ? t.getAsJsonObject().getAsJsonArray("argument") : new JsonArray()) {
				ordered += a.getAsJsonObject().get("orderQty").getAsDouble();
			}
		}
		JsonObject job = ins.getAsJsonArray("job").get(0).getAsJsonObject();
		job.addProperty("targetQty", target);
		job.addProperty("orderQty", ordered);
		job.addProperty("availOrderQty", Math.max(0, target - ordered));
		return target - ordered;
	}

	/** The workflow template (flowAttrId) that the kept instruction of the workflow (entry) id names. */
	String flowAttrId(String entryId) {
		return instructions.stream().filter(i -> String.valueOf(RestServer.str(i, "entryId")).equals(entryId))
				.map(i -> RestServer.str(i, "flowAttrId")).filter(f -> f != null).findFirst().orElse(null);
	}

	private JsonObject find(String id) {
		return instructions.stream().filter(i -> RestServer.str(i, "id").equals(id)).findFirst().orElse(null);
	}

	/**
	 * True when the request lists no cash accounts (extCashAccntId, as the HK, NEEQ and margin queries
	 * ask for their accounts' instructions), or one of the instruction's accounts.
	 */
	private static boolean onAccounts(JsonObject req, JsonObject ins) {
		List<String> ids = RestBook.strings(req.get("extCashAccntId"));
		JsonObject detail = ins.getAsJsonObject("detail");
		for (JsonElement e : detail != null && detail.has("accntSecInfo") ? detail.getAsJsonArray("accntSecInfo") : new JsonArray()) {
			if (ids.contains(RestServer.str(e.getAsJsonObject().getAsJsonObject("accountId"), "cashAccntId"))) {
				return true;
			}
		}
		return ids.isEmpty();
	}

	/** True when the request does not list the field, or lists the instruction's value. */
	private static boolean in(JsonObject req, String field, JsonObject ins, String own) {
		JsonElement e = req.get(field);
		if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() == 0) {
			return true;
		}
		for (JsonElement v : e.getAsJsonArray()) {
			if (v.getAsString().equals(RestServer.str(ins, own))) {
				return true;
			}
		}
		return false;
	}
}
