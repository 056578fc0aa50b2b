/*
 * Stand-in (see RestServer) for the account and NEEQ services that the NEEQ screens (026_neeq) ask
 * at bond.forward.url: the new-framework cash and securities accounts (AccountService
 * GetExtCashAccnts, GetExtSecAccnts), their balance sheets (StatementService GetBalanceSheet), the securities pools (SecPoolService GetSecPools), the NEEQ
 * securities and issues (SecurityService GetInstruments, GetIssues) and, under /accounts/<cash account>/, the NEEQ agreements,
 * purchase results (creations) and inquiry results (RFQResults) of an account. No call of the
 * program creates these: they are answered from the seed neeq-seed.json, the rows that match the
 * request's plain fields, in the reply shape each caller parses. Beside them: the assets of the
 * accounts (PositionService GetAccntAssets: their cash accounts' balance sheets summed), the NEEQ
 * security details (SecurityService GetStocks: the seed's stock rows of the securities asked for)
 * and the accounts' trading sessions (MarketService GetAccntSession, and /router/xotc/accnt_session of the OTC accounts: a seeded cash account of status
 * 1 is logged in until the program logs it out with AccntLogout, AccntLogin logs it in again).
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

/**
 * Every answer is built from the seed file or the sessions map alone, so the same request always
 * gets the same rows, whatever was sent or filled elsewhere in the program.
 */
class NeeqRest {
	private final JsonObject seed;
	/** account id to its session state, where the program logged it in or out */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	/** A balance sheet row with what its account owes (RestServer's: RestBook.owing) */
	UnaryOperator<JsonObject> owing = s -> s;

	NeeqRest() {
		try (InputStream in = NeeqRest.class.getResourceAsStream("/neeq-seed.json")) {
			seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The reply to a request these services answer, else null. */
	JsonObject answer(String path, String op, JsonObject req) {
		// Only the end of the path is matched, so the account between /accounts/ and the suffix is
		// not read. The request's fields alone pick the rows, and the reply's total is always the
		// number of rows returned.
		if (path.endsWith("/aggreements")) {
			return coded(rows("aggreement", req));
		}
		if (path.endsWith("/creations")) {
			return coded(rows("creation", req));
		}
		if (path.endsWith("/RFQResults")) {
			return coded(rows("rfqResult", req));
		}
		if (path.startsWith("/accounts/") && path.endsWith("/orders")) {
			return coded(rows("order", req)); // the NEEQ orders of an account: none seeded, none kept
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
			if (rows.size() > 0) { // a credit account's with the debts of its kept contracts
				r.add("sofp", owing.apply(rows.get(0).getAsJsonObject()));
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
			// The offset and the total are both the row count, so the issues always come back as
			// one whole fragment, whatever offset the request sends.
			fragment.addProperty("offset", rows.size());
			fragment.addProperty("total", rows.size());
			r.add("fragment", fragment);
			return r;
		}
		case "GetAccntAssets": {
			JsonArray assets = new JsonArray();
			for (String accnt : RestBook.strings(req.get("accntIds"))) {
				JsonObject a = new JsonObject();
				a.addProperty("accntId", accnt);
				double cash = 0, total = 0;
				for (JsonElement c : rows("cashAccnt", filter("accntId", accnt))) {
					for (JsonElement b : rows("sofp", filter("cashAccntId", RestServer.str(c.getAsJsonObject(), "cashAccntId")))) {
						cash += b.getAsJsonObject().get("balance").getAsDouble();
						total += b.getAsJsonObject().get("totalAsset").getAsDouble();
					}
				}
				a.addProperty("cashAsset", cash);
				a.addProperty("totalAsset", total);
				assets.add(a);
			}
			return paged("assets", assets);
		}
		case "GetStocks": {
			JsonArray stocks = new JsonArray();
			for (JsonElement i : req.has("instrument") ? req.getAsJsonArray("instrument") : new JsonArray()) {
				rows("stock", filter("securityId", RestServer.str(i.getAsJsonObject(), "securityId"))).forEach(stocks::add);
			}
			return paged("stock", stocks);
		}
		case "AccntLogin":
		case "AccntLogout":
		case "accnt_login": // the OTC accounts' (/router/xotc/...)
		case "accnt_logout":
			// Any account id is accepted and answered OK, seeded or not. A request without accntId
			// is kept under the text "null".
			sessions.put(String.valueOf(RestServer.str(req, "accntId")), op.endsWith("ogin") ? "kLoggedIn" : "kLoggedOut");
			return RestBook.ok(null);
		case "GetAccntSession":
		case "accnt_session": {
			JsonArray out = new JsonArray();
			for (String accnt : RestBook.strings(req.get("accntId"))) {
				JsonArray cash = rows("cashAccnt", filter("accntId", accnt));
				JsonObject s = new JsonObject();
				s.addProperty("accntId", accnt);
				s.addProperty("investorId", cash.size() > 0 ? RestServer.str(cash.get(0).getAsJsonObject(), "investorId") : null);
				s.addProperty("state", sessions.getOrDefault(accnt, cash.size() > 0
						&& "1".equals(RestServer.str(cash.get(0).getAsJsonObject(), "status")) ? "kLoggedIn" : "kInit"));
				out.add(s);
			}
			JsonObject r = new JsonObject();
			r.add("opStatus", RestBook.ok(null));
			r.add("accntSession", out);
			return r;
		}
		default:
			return null;
		}
	}

	static JsonObject filter(String field, String value) {
		JsonObject f = new JsonObject();
		f.addProperty(field, value);
		return f;
	}

	/** The seeded rows of the kind whose plain fields hold the request's values where both give one. */
	JsonArray rows(String kind, JsonObject req) {
		JsonArray out = new JsonArray();
		JsonArray rows = seed.getAsJsonArray(kind);
		for (JsonElement e : rows == null ? new JsonArray() : rows) {
			boolean match = true;
			for (Map.Entry<String, JsonElement> p : req.entrySet()) {
				String want = RestServer.str(req, p.getKey()), have = RestServer.str(e.getAsJsonObject(), p.getKey());
				// A field that is empty in the request, or absent from the row, never excludes the
				// row. So a filter the seed does not carry is ignored rather than matching
				// nothing.
				match &= want == null || want.isEmpty() || have == null || want.equals(have);
			}
			if (match) {
				out.add(e.deepCopy());
			}
		}
		return out;
	}

	/** The first seeded row of the kind whose field holds the id, null where none is seeded. */
	JsonObject first(String kind, String field, String id) {
		JsonArray rows = rows(kind, filter(field, id));
		return rows.size() == 0 ? null : rows.get(0).getAsJsonObject();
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
	static JsonObject paged(String field, JsonArray rows) {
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
