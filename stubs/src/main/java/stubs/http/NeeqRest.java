/*
 * Stand-in (see RestServer) for the account and NEEQ services that the NEEQ screens (026_neeq) ask
 * at bond.forward.url: the new-framework cash and securities accounts (AccountService
 * GetExtCashAccnts, GetExtSecAccnts), their balance sheets (StatementService GetBalanceSheet), the securities pools (SecPoolService GetSecPools), the NEEQ
 * securities and issues (SecurityService GetInstruments, GetIssues) and, under /accounts/<cash account>/, the NEEQ agreements,
 * purchase results (creations) and inquiry results (RFQResults) of an account. No call of the
 * program creates these: they are answered from the seed neeq-seed.json, the rows that match the
 * request's plain fields, in the reply shape each caller parses.
 */
package stubs.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

class NeeqRest {
	private final JsonObject seed;

	NeeqRest() {
		try (InputStream in = NeeqRest.class.getResourceAsStream("/neeq-seed.json")) {
			seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The reply to a request these services answer, else null. */
	JsonObject answer(String path, String op, JsonObject req) {
		if (path.endsWith("/aggreements")) {
			return coded(rows("aggreement", req));
		}
		if (path.endsWith("/creations")) {
			return coded(rows("creation", req));
		}
		if (path.endsWith("/RFQResults")) {
			return coded(rows("rfqResult", req));
		}
		switch (op) {
		case "GetExtCashAccnts":
			return paged("cashAccnt", rows("cashAccnt", req));
		case "GetExtSecAccnts":
			return paged("secAccnt", rows("secAccnt", req));
		case "GetSecPools":
			return paged("pool", rows("pool", req));
		case "GetBalanceSheet": {
			JsonArray rows = rows("sofp", req);
			JsonObject r = status();
			if (rows.size() > 0) {
				r.add("sofp", rows.get(0));
			}
			return r;
		}
		case "GetInstruments": {
			JsonObject r = status();
			r.add("item", rows("instrument", req));
			return r;
		}
		case "GetIssues": {
			JsonArray rows = rows("issue", req);
			JsonObject r = status();
			r.add("issue", rows);
			JsonObject fragment = new JsonObject();
			fragment.addProperty("offset", rows.size());
			fragment.addProperty("total", rows.size());
			r.add("fragment", fragment);
			return r;
		}
		default:
			return null;
		}
	}

	/** The seeded rows of the kind whose plain fields hold the request's values where both give one. */
	private JsonArray rows(String kind, JsonObject req) {
		JsonArray out = new JsonArray();
		JsonArray rows = seed.getAsJsonArray(kind);
		for (JsonElement e : rows == null ? new JsonArray() : rows) {
			boolean match = true;
			for (Map.Entry<String, JsonElement> p : req.entrySet()) {
				String want = RestServer.str(req, p.getKey()), have = RestServer.str(e.getAsJsonObject(), p.getKey());
				match &= want == null || want.isEmpty() || have == null || want.equals(have);
			}
			if (match) {
				out.add(e.deepCopy());
			}
		}
		return out;
	}

	/** {code: 1, data: rows, total} (the NEEQ account services) */
	private static JsonObject coded(JsonArray rows) {
		JsonObject r = new JsonObject();
		r.addProperty("code", 1);
		r.add("data", rows);
		r.addProperty("total", rows.size());
		return r;
	}

	/** {status: OpStatus, field: rows, page: one last page holding them} */
	private static JsonObject paged(String field, JsonArray rows) {
		JsonObject r = status();
		r.add(field, rows);
		JsonObject page = new JsonObject();
		page.addProperty("startRow", 1);
		page.addProperty("pageSize", rows.size());
		page.addProperty("totalRow", rows.size());
		page.addProperty("last", true);
		r.add("page", page);
		return r;
	}

	private static JsonObject status() {
		JsonObject r = new JsonObject();
		r.add("status", RestBook.ok(null));
		return r;
	}
}
