/*
 * Stand-in (see RestServer) for the REST instruction service that 020_http's InstructionServiceApi
 * calls under <base>/proto/instruction/InstructionService (the Hong Kong and overseas futures
 * instruction screens, the new instruction query): a new instruction is kept with a new id and
 * workflow (entry) id, submitted, listed by the instruction query from what was kept, and an
 * execution task is kept on its instruction's jobs. The workflow of an instruction follows the
 * template it names (flowAttrId; WebApi asks flowAttrId).
 */
package stubs.http;

import cms.tmx.http.api.strategy.dto.OrdType;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class InstructionRest {
	private final List<JsonObject> instructions = new CopyOnWriteArrayList<>();
	private final AtomicLong ids = new AtomicLong(1);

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
			long n = ids.getAndIncrement();
			ins.addProperty("id", "HI" + n);
			ins.addProperty("entryId", String.valueOf(n));
			ins.addProperty("status", "NEW");
			ins.add("job", new JsonArray());
			instructions.add(ins);
			return RestBook.ok("HI" + n);
		}
		case "SubmitInstruction": {
			JsonObject ins = find(RestServer.str(req, "instructionId"));
			if (ins == null) {
				return RestBook.refused("no instruction " + RestServer.str(req, "instructionId"));
			}
			ins.addProperty("status", "SUBMITTED");
			return RestBook.ok(RestServer.str(ins, "id"));
		}
		case "ExecuteTask": {
			JsonObject ins = find(RestServer.str(req, "instructionId"));
			if (ins == null) {
				return RestBook.refused("no instruction " + RestServer.str(req, "instructionId"));
			}
			if (req.has("task")) {
				req.getAsJsonArray("task").forEach(t -> ins.getAsJsonArray("job").add(t));
			}
			return RestBook.ok(RestServer.str(ins, "id"));
		}
		case "GetInstructions": {
			JsonArray items = new JsonArray();
			for (JsonObject ins : instructions) {
				if (in(req, "instructionId", ins, "id") && in(req, "portfolioId", ins, "portfolioId")
						&& (RestServer.str(req, "instructionType") == null
								|| RestServer.str(req, "instructionType").equals(RestServer.str(ins, "type")))) {
					JsonObject item = new JsonObject();
					item.add("instruction", ins);
					item.add("job", ins.get("job"));
					items.add(item);
				}
			}
			JsonObject page = new JsonObject();
			page.addProperty("startRow", 1);
			page.addProperty("pageSize", items.size());
			page.addProperty("totalRow", items.size());
			page.addProperty("last", true);
			JsonObject r = new JsonObject();
			r.add("status", RestBook.ok(null));
			r.add("page", page);
			r.add("item", items);
			return r;
		}
		default:
			return null;
		}
	}

	/** The workflow template (flowAttrId) that the kept instruction of the workflow (entry) id names. */
	String flowAttrId(String entryId) {
		return instructions.stream().filter(i -> String.valueOf(RestServer.str(i, "entryId")).equals(entryId))
				.map(i -> RestServer.str(i, "flowAttrId")).filter(f -> f != null).findFirst().orElse(null);
	}

	private JsonObject find(String id) {
		return instructions.stream().filter(i -> RestServer.str(i, "id").equals(id)).findFirst().orElse(null);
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
