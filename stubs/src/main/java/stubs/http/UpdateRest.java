/*
 * Stand-in (see RestServer) for the update service under <bond.forward.url>/updates that 020_http's
 * UpdateApi calls (更新管理): the versions the program adds (POST versionInfos) are kept under a new
 * id, read (GET versionInfos/<id>), changed (PUT) and deleted (DELETE), and listed by their release
 * date (GET versionInfos/<begin>/<end>, a bare array); the members (mac, party) that an update
 * leaves out (members/excludes) and those a version updates (members/includes/<version id>) are
 * kept as the program puts them; GET <version>/<mac> tells a client whether the newest kept
 * version, if other than its own and not excluding its mac, is its update.
 */
package stubs.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class UpdateRest {
	private final Map<String, JsonObject> versions = new ConcurrentHashMap<>();
	/** "excludes", or "includes/<version id>", to its members */
	private final Map<String, JsonArray> members = new ConcurrentHashMap<>();
	private final AtomicLong ids = new AtomicLong(1);

	/** The reply to a request: path is the part after /updates/. */
	JsonElement answer(String method, String path, JsonObject req) {
		String[] p = path.split("/");
		if (p[0].equals("members")) {
			if (method.equals("PUT")) {
				members.put(path.substring("members/".length()), req.has("member") ? req.getAsJsonArray("member") : new JsonArray());
				return RestBook.ok(null);
			}
			return members.getOrDefault(path.substring("members/".length()), new JsonArray());
		}
		if (!p[0].equals("versionInfos")) {
			// a client's check: the newest version kept
			JsonObject newest = versions.values().stream().max(Comparator.comparing(v -> String.valueOf(RestServer.str(v, "curVersion"))))
					.orElse(null);
			boolean excluded = members.getOrDefault("excludes", new JsonArray()).toString().contains("\"" + p[p.length - 1] + "\"");
			JsonObject r = new JsonObject();
			boolean update = newest != null && !excluded && !p[0].equals(RestServer.str(newest, "curVersion"));
			r.addProperty("updateFlag", update ? 1 : 0);
			r.addProperty("version", update ? RestServer.str(newest, "curVersion") : p[0]);
			return r;
		}
		if (p.length == 3) {
			JsonArray out = new JsonArray();
			versions.values().stream().filter(v -> between(RestServer.str(v, "releaseDate"), p[1], p[2])).forEach(out::add);
			return out;
		}
		JsonObject v = req.has("versionInfo") ? req.getAsJsonObject("versionInfo") : new JsonObject();
		if (method.equals("POST")) {
			v.addProperty("versionId", "V" + ids.getAndIncrement());
			versions.put(RestServer.str(v, "versionId"), v);
			return v;
		}
		if (p.length < 2 || !versions.containsKey(p[1])) {
			return RestBook.refused("no version " + (p.length < 2 ? "" : p[1]));
		}
		if (method.equals("DELETE")) {
			versions.remove(p[1]);
			return RestBook.ok(p[1]);
		}
		if (method.equals("PUT")) {
			v.addProperty("versionId", p[1]);
			versions.put(p[1], v);
		}
		JsonObject r = new JsonObject();
		r.add("versionInfo", versions.get(p[1]));
		return r;
	}

	/** Whether the date lies within begin and end, all compared by their digits (yyyyMMdd). */
	private static boolean between(String date, String begin, String end) {
		String d = String.valueOf(date).replaceAll("\\D", "");
		return d.compareTo(begin.replaceAll("\\D", "")) >= 0 && d.compareTo(end.replaceAll("\\D", "")) <= 0;
	}
}
