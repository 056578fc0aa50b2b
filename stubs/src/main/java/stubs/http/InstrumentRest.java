/*
 * Stand-in (see RestServer) for the SecurityService GetInstruments of the new framework
 * (020_http SecurityServiceApi.getInstruments, asked by 003_cms NewRefMngImpl) for a market that
 * the market book holds (stubs.market.MarketBook, market-seed.txt): its securities of the
 * requested type, as the SecItem rows the caller parses (market and type as the codes of
 * SecItem's maps, price unit, trade unit and the day's limit prices). A market the book does
 * not hold, and NEEQ (whose layers and transfer methods the NEEQ seed holds), is left to NeeqRest.
 */
package stubs.http;

import cms.tmx.http.data.SecItem;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import stubs.market.MarketBook;

class InstrumentRest {
	private final MarketBook market;

	InstrumentRest(MarketBook market) {
		this.market = market;
	}

	/** The reply to GetInstruments of a market the book holds, else null. */
	JsonObject answer(String op, JsonObject req) {
		String mkt = RestServer.str(req, "market"), type = RestServer.str(req, "securityType");
		if (!"GetInstruments".equals(op) || "NEEQ".equals(mkt) || market.securities().stream().noneMatch(s -> s.market.equals(mkt))) {
			return null;
		}
		JsonArray items = new JsonArray();
		for (MarketBook.Security s : market.securities()) {
			// the CCS reference data names a Hong Kong stock HKSTOCK; the new framework files it as STOCK of XHKG
			String own = s.type.startsWith("HK") ? s.type.substring(2) : s.type;
			if (!s.market.equals(mkt) || type != null && !type.isEmpty() && !type.equals(own)) {
				continue;
			}
			JsonObject item = new JsonObject();
			item.addProperty("mic", code(SecItem.MARKET_MAP, s.market));
			item.addProperty("secType", code(SecItem.SEC_TYPE_MAP, own));
			item.addProperty("securityId", s.code);
			item.addProperty("securityName", s.name);
			JsonObject px = new JsonObject(), qty = new JsonObject(), limits = new JsonObject();
			px.addProperty("unit", s.unit);
			qty.addProperty("unit", s.buyUnit);
			limits.addProperty("highLimitPx", market.upLimit(s));
			limits.addProperty("lowLimitPx", market.downLimit(s));
			limits.addProperty("tradingRefPx", s.prevClose);
			item.add("pxDefs", px);
			item.add("qtyDefs", qty);
			item.add("pxLimits", limits);
			items.add(item);
		}
		JsonObject r = new JsonObject();
		r.add("status", RestBook.ok(null));
		r.add("item", items);
		return r;
	}

	/** The numeric code under which SecItem's map holds the name (0, UNDEFINED, where none). */
	private static int code(Map<String, String> map, String name) {
		return map.entrySet().stream().filter(e -> e.getValue().equals(name)).mapToInt(e -> Integer.parseInt(e.getKey()))
				.findFirst().orElse(0);
	}
}
