/*
 * Stand-in for the reference-data and market-data servers (not the real ones): the securities of
 * market-seed.txt and the quotes computed from them, tick by tick, as the answers that 003_cms's
 * callers parse: the UAP reference-data list (PRefData.SecurityList) and market-data reply
 * (PMarketData.MarketDataResponse), and the JSON snapshots of the REST query and the websocket push.
 * Used by MarketServer (websocket) and MarketUapBook (UAP gateway).
 */
package stubs.market;

import cms.tmx.datatype.message.PCcsRefdata;
import cms.tmx.datatype.message.PCfetsRefdata;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PCtpRefdata;
import cms.tmx.datatype.message.PMarketData;
import cms.tmx.datatype.message.PRefData;
import cms.tmx.datatype.proto.PBase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.protobuf.Any;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import stubs.http.RestBook;

public class MarketBook {
	public static final int BUY = 0;
	public static final int SELL = 1;
	/** depth levels sent when the request names none */
	public static final int LEVELS = 5;

	/** One seeded security. */
	public static class Security {
		public final String market, code, type, name, spell;
		/** an issue's (OIS) or bond's sub-type, the optional ninth column: e.g. 可转债申购, XcfeXBond ("-": none); a future's (FUT) product, e.g. IF */
		public final String subType;
		/** a bond's, repo's or forward's terms, the name=value columns after the sub-type: coupon, freq, maturity, days …; a future's multiple */
		public final Map<String, String> terms = new HashMap<>();
		public final double unit, prevClose;
		public final int buyUnit;
		final int phase;

		Security(String[] f) {
			market = f[0];
			code = f[1];
			type = f[2];
			name = f[3];
			spell = f[4];
			unit = Double.parseDouble(f[5]);
			buyUnit = Integer.parseInt(f[6]);
			prevClose = Double.parseDouble(f[7]);
			subType = f.length > 8 && !f[8].equals("-") ? f[8] : "";
			for (int i = 9; i < f.length; i++) {
				terms.put(f[i].substring(0, f[i].indexOf('=')), f[i].substring(f[i].indexOf('=') + 1));
			}
			phase = Math.floorMod(code.hashCode(), 17);
		}
	}

	private final List<Security> securities = new ArrayList<>();
	/** the seeded securities' industries (the seed's "industry market code name" lines), by market and code */
	private final Map<String, String> industries = new HashMap<>();
	private final AtomicLong tick = new AtomicLong();

	public MarketBook() throws IOException {
		this(MarketBook.class.getResourceAsStream("/market-seed.txt"));
	}

	public MarketBook(InputStream in) throws IOException {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("industry ")) {
					String[] f = line.split("\\s+");
					industries.put(f[1] + "," + f[2], f[3]);
				} else if (!line.isEmpty() && !line.startsWith("#")) {
					securities.add(new Security(line.split("\\s+")));
				}
			}
		}
	}

	public List<Security> securities() {
		return securities;
	}

	/** The security with this code, in this market when one is given. */
	public Security find(String market, String code) {
		for (Security s : securities) {
			if (s.code.equals(code) && (market == null || market.isEmpty() || s.market.equals(market))) {
				return s;
			}
		}
		return null;
	}

	public long tick() {
		return tick.get();
	}

	/** Moves the quotes one tick on. */
	public long advance() {
		return tick.incrementAndGet();
	}

	// ---- the quote of a security at tick n

	private static double round(double px, double unit) {
		BigDecimal u = BigDecimal.valueOf(unit);
		return BigDecimal.valueOf(px).divide(u, 0, RoundingMode.HALF_UP).multiply(u).doubleValue();
	}

	public double upLimit(Security s) {
		return round(s.prevClose * 1.1, s.unit);
	}

	public double downLimit(Security s) {
		return round(s.prevClose * 0.9, s.unit);
	}

	/** The last price: within 3% around the previous close, on a wave that each code starts at its own phase. */
	public double last(Security s, long n) {
		double px = round(s.prevClose * (1 + 0.03 * Math.sin((n + s.phase) / 4.0)), s.unit);
		return Math.max(downLimit(s), Math.min(upLimit(s), px));
	}

	/** Shares dealt in tick k. */
	private static long dealt(Security s, long k) {
		return (long) s.buyUnit * (10 + (k * 7 + s.phase) % 13);
	}

	public long volume(Security s, long n) {
		long v = 0;
		for (long k = 0; k <= n; k++) {
			v += dealt(s, k);
		}
		return v;
	}

	/** The price of a depth level (0 = best): bids step down from the last price, offers up from one unit above it. */
	public double depthPx(Security s, long n, int side, int level) {
		double last = last(s, n);
		return round(side == BUY ? last - level * s.unit : last + (level + 1) * s.unit, s.unit);
	}

	/** The best bid and ask now, at which a crossing order fills (stubs.uap.Fills), and the last price. */
	public double[] quote(Security s) {
		long n = tick();
		return new double[] { depthPx(s, n, BUY, 0), depthPx(s, n, SELL, 0), last(s, n) };
	}

	public long depthSize(Security s, long n, int level) {
		return (long) s.buyUnit * (5L * (level + 1) + (n + level) % 4);
	}

	private double[] range(Security s, long n) {
		double hi = last(s, 0), lo = hi, amt = 0;
		long vol = 0;
		for (long k = 0; k <= n; k++) {
			double px = last(s, k);
			hi = Math.max(hi, px);
			lo = Math.min(lo, px);
			amt += px * dealt(s, k);
			vol += dealt(s, k);
		}
		return new double[] { hi, lo, amt / vol, amt };
	}

	// ---- UAP answers

	/** Market groups of the reference-data request (market_id). */
	static String group(String market) {
		switch (market) {
		case "XSHG":
		case "XSHE":
		case "SHSC":
		case "SZSC":
		case "XHKG":
		case "NEEQ":
			return "CCS";
		case "CCFX":
			return "FUTURES";
		case "SGEX":
			return "GOLD";
		case "XCFE":
			return "IB";
		default:
			return market;
		}
	}

	/** The seeded securities of the requested market group (and security type, where it names one), in one page. */
	public PRefData.SecurityList securityList(PRefData.SecurityListRequest req) {
		if (req.getSecurityListRequestType() == 12) {
			return staticData(req);
		}
		String type = req.getInstrumentCount() > 0 ? req.getInstrument(0).getSecurityType() : "";
		PRefData.SecurityList.Builder b = PRefData.SecurityList.newBuilder();
		for (Security s : securities) {
			if (!req.getMarketId().equals(group(s.market)) && !req.getMarketId().equals(s.market)
					|| !type.isEmpty() && !type.equals(s.type)) {
				continue;
			}
			PComponent.Instrument.Builder inst = PComponent.Instrument.newBuilder().setMarket(s.market).setSecurityId(s.code)
					.setSymbol(s.name).setSecurityType(s.type);
			PCcsRefdata.RefDataExtraStock.Builder extra = PCcsRefdata.RefDataExtraStock.newBuilder();
			put(extra, "price_unit", s.unit);
			put(extra, "buy_unit", s.buyUnit);
			put(extra, "sell_unit", 1);
			put(extra, "spell_code", s.spell);
			put(extra, "limit_up_rate", 0.1);
			put(extra, "limit_down_rate", 0.1);
			PRefData.SecListItem.Builder item = PRefData.SecListItem.newBuilder().setObject(Any.pack(extra.build()));
			if (s.type.equals("OIS")) { // an issue subscribed at its price (prev_close), in its buy unit
				item.setObject(Any.pack(PCcsRefdata.IssueInfo.newBuilder().setSecurityId(s.code).setSecurityName(s.name)
						.setMarket(s.market).setSecurityType(s.type).setSecuritySubType(s.subType)
						.setSubscriptionPrice(s.prevClose).setTradeUnit(s.buyUnit).build()));
			} else if (group(s.market).equals("FUTURES")) { // a futures contract: its tick, product and multiple
				item.setObject(Any.pack(PCtpRefdata.RefDataExtraCTP.newBuilder().setPriceTick(s.unit).setProductId(s.subType)
						.setVolumeMultiple(Integer.parseInt(s.terms.getOrDefault("multiple", "1")))
						.setMinMarketOrderVolume(1).setMaxMarketOrderVolume(100).build()));
			} else if (s.type.equals("PLEDGE")) { // a bond's pledge code: the bond it pledges, its face value, multiple and standard bond
				Security bond = find(s.market, s.subType);
				item.setObject(Any.pack(PCcsRefdata.PledgeStyleRepoBond.newBuilder().setSecurityId(s.code).setSecurityName(s.name)
						.setMarket(s.market).setSecurityType(s.type).setProductSecId(s.subType).setProductSecName(bond == null ? "" : bond.name)
						.setFaceValue(Integer.parseInt(s.terms.get("face"))).setContractMultiplier(Double.parseDouble(s.terms.get("multiple")))
						.setStdSecCode(s.terms.get("std")).build()));
			} else if (!s.terms.isEmpty()) { // a bond, repo or forward: the extra of its kind
				item.setObject(Any.pack(bondExtra(s)));
				inst.setSecuritySubType(s.subType);
			}
			put(item, "instrument", inst.build());
			b.addSecListItem(item.build());
		}
		put(b, "op_status", PBase.OpStatus.newBuilder().setStatus(1).build());
		put(b, "pagination", PBase.Pager.newBuilder().setPageSize(b.getSecListItemCount()).setHasMore(false).build());
		return b.build();
	}

	/**
	 * The static data of the asked securities (request type 12: the industry each belongs to, which the
	 * position queries sum by), of those seeded with an industry.
	 */
	private PRefData.SecurityList staticData(PRefData.SecurityListRequest req) {
		PRefData.SecurityList.Builder b = PRefData.SecurityList.newBuilder();
		for (PComponent.Instrument i : req.getInstrumentList()) {
			String industry = industries.get(i.getMarket() + "," + i.getSecurityId());
			if (industry != null) {
				PRefData.SecListItem.Builder item = PRefData.SecListItem.newBuilder()
						.setObject(Any.pack(PCcsRefdata.SecStaticData.newBuilder().setIndustryClass(industry).build()));
				put(item, "instrument", i);
				b.addSecListItem(item.build());
			}
		}
		put(b, "op_status", PBase.OpStatus.newBuilder().setStatus(1).build());
		put(b, "pagination", PBase.Pager.newBuilder().setPageSize(b.getSecListItemCount()).setHasMore(false).build());
		return b.build();
	}

	/**
	 * The reference-data extra of a bond, repo or forward, as the client's RefItemFactory tells them
	 * apart: an X-Bond's valuation (net price at prev_close) and its term to maturity in years, a
	 * standard bond forward's status (B: open for trading), a forward's deliverable bond (the forward
	 * it is delivered into, active or not), a repo's or an exchange bond's units.
	 */
	private static Message bondExtra(Security s) {
		if (s.subType.equals("XcfeXBond")) {
			long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(s.terms.get("maturity"), DateTimeFormatter.BASIC_ISO_DATE));
			return PCfetsRefdata.XBONDExchangeBond.newBuilder().setSymbol(s.name).setSecurityDesc(s.name)
					.setTermToMaturityString(String.format("%.2fY", days / 365.0)).setNetVal(s.prevClose).build();
		}
		if (s.type.equals("SBFWD")) {
			return PCfetsRefdata.StdBondForward.newBuilder().setStatus("B").setMarket(s.market).build();
		}
		if (s.type.equals("SBFWDDELIVER")) {
			return PCfetsRefdata.StdBondForwardDeliver.newBuilder().setSecurityId(s.code).setSecurityClass(s.terms.get("class"))
					.setActiveFlag(Integer.parseInt(s.terms.get("active"))).setMarket(s.market).build();
		}
		Message.Builder b = s.type.equals("REPO") ? PCcsRefdata.RefDataExtraRepo.newBuilder() : PCcsRefdata.RefDataExtraBond.newBuilder();
		put(b, "price_unit", s.unit);
		put(b, "buy_unit", s.buyUnit);
		put(b, "sell_unit", s.buyUnit);
		put(b, "spell_code", s.spell);
		return b.build();
	}

	/** The snapshots of the requested seeded securities, with as many levels as the request asks for. */
	public PMarketData.MarketDataResponse snapshots(PMarketData.MarketDataRequest req) {
		int levels = LEVELS;
		if (req.getMdBidLevelCount() > 0) {
			levels = 0;
			for (int l : req.getMdBidLevelList()) {
				levels = Math.max(levels, l + 1);
			}
		}
		PMarketData.MarketDataResponse.Builder b = PMarketData.MarketDataResponse.newBuilder();
		for (PMarketData.InstrmtMDReq r : req.getInstrmtMdReqGrp().getReqList()) {
			Security s = find(r.getInstrument().getMarket(), r.getInstrument().getSecurityId());
			if (s != null) {
				b.addMdSnapshot(snapshot(s, levels));
			}
		}
		return b.setStatus(PBase.OpStatus.newBuilder().setStatus(1)).build();
	}

	/** Prices as the protobuf feed carries them: PriceUnit in plain prices, depth as px * 10000, levels from 0; an index's snapshot is marked as one. */
	public PMarketData.MarketDataSnapshot snapshot(Security s, int levels) {
		long n = tick();
		double[] r = range(s, n);
		PMarketData.PriceUnit.Builder pu = PMarketData.PriceUnit.newBuilder();
		pu.setRisePx(upLimit(s));
		pu.setFallPx(downLimit(s));
		pu.setOpenPx(last(s, 0));
		pu.setClosePx(s.prevClose);
		pu.setHighestPx(r[0]);
		pu.setLowestPx(r[1]);
		pu.setLastPx(last(s, n));
		pu.setAvgPx(r[2]);
		pu.setVolume((int) volume(s, n));
		PMarketData.MDFullGrp.Builder grp = PMarketData.MDFullGrp.newBuilder();
		for (int i = 0; i < levels; i++) {
			for (int side : new int[] { BUY, SELL }) {
				PMarketData.MDEntry.Builder e = PMarketData.MDEntry.newBuilder();
				e.setMdPriceLevel(i);
				e.setMdEntryType(side);
				e.setMdEntryPx((int) Math.round(depthPx(s, n, side, i) * 10000));
				e.setMdEntrySize((int) depthSize(s, n, i));
				grp.addMdEntry(e.build());
			}
		}
		PComponent.Instrument.Builder inst = PComponent.Instrument.newBuilder();
		inst.setMarket(s.market);
		inst.setSecurityId(s.code);
		PMarketData.MarketDataSnapshot.Builder snap = PMarketData.MarketDataSnapshot.newBuilder();
		snap.setInstrument(inst.build());
		snap.setPriceUnit(pu.build());
		snap.setMdFullGrp(grp.build());
		put(snap, "trade_phase_code", "T");
		if (s.type.equals("INDEX")) { // an index's level as the index snapshot carries it: x 10000
			snap.setIsIndexData(1).addIndexSnap(PMarketData.MarketIndexSnapshot.newBuilder().setLastIndex(pu.getLastPx() * 10000)
					.setPreCloseIndex(s.prevClose * 10000).setTurnOver(r[3]));
		}
		return snap.build();
	}

	/** Sets a field by name where the message has it, in the field's own type. */
	static void put(Message.Builder b, String name, Object v) {
		FieldDescriptor f = b.getDescriptorForType().findFieldByName(name);
		if (f == null) {
			return;
		}
		switch (f.getJavaType()) {
		case STRING:
			b.setField(f, String.valueOf(v));
			break;
		case INT:
			b.setField(f, ((Number) v).intValue());
			break;
		case LONG:
			b.setField(f, ((Number) v).longValue());
			break;
		case DOUBLE:
			b.setField(f, ((Number) v).doubleValue());
			break;
		case FLOAT:
			b.setField(f, ((Number) v).floatValue());
			break;
		case MESSAGE:
			if (v instanceof Message && ((Message) v).getDescriptorForType() == f.getMessageType()) {
				b.setField(f, v);
			}
			break;
		default:
			break;
		}
	}

	// ---- JSON answers (REST query and websocket push)

	/** The seeded securities named by a MarketDataRequest's instrmtMdReq (or a bare list of them). */
	public List<Security> requested(JsonElement data) {
		List<Security> list = new ArrayList<>();
		JsonArray reqs = data == null ? null : data.isJsonArray() ? data.getAsJsonArray()
				: data.isJsonObject() && data.getAsJsonObject().has("instrmtMdReq") ? data.getAsJsonObject().getAsJsonArray("instrmtMdReq") : null;
		if (reqs == null) {
			return list;
		}
		for (JsonElement e : reqs) {
			JsonObject inst = e.isJsonObject() ? e.getAsJsonObject().getAsJsonObject("instrument") : null;
			if (inst == null || !inst.has("securityId")) {
				continue;
			}
			Security s = find(inst.has("market") ? inst.get("market").getAsString() : null, inst.get("securityId").getAsString());
			if (s != null && !list.contains(s)) {
				list.add(s);
			}
		}
		return list;
	}

	/** The seeded X-Bonds whose deals (mdType CBDeal) a MarketDataRequest's instrmtMdReq asks for: the one named, or each of its market with "*". */
	public List<Security> dealsRequested(JsonElement data) {
		List<Security> list = new ArrayList<>();
		JsonElement reqs = data != null && data.isJsonObject() ? data.getAsJsonObject().get("instrmtMdReq") : data;
		for (JsonElement e : reqs != null && reqs.isJsonArray() ? reqs.getAsJsonArray() : new JsonArray()) {
			JsonObject r = e.getAsJsonObject(), inst = r.getAsJsonObject("instrument");
			if (inst == null || !r.has("mdType") || !"CBDeal".equals(r.get("mdType").getAsString())) {
				continue;
			}
			String market = inst.has("market") ? inst.get("market").getAsString() : "", code = inst.has("securityId") ? inst.get("securityId").getAsString() : "";
			for (Security s : securities) {
				if (s.subType.equals("XcfeXBond") && (code.equals("*") ? market.isEmpty() || s.market.equals(market) : s == find(market, code)) && !list.contains(s)) {
					list.add(s);
				}
			}
		}
		return list;
	}

	/**
	 * An X-Bond's deals of the day as the CBDeal feed carries them (X-Bond成交明细): the last deal's
	 * price (entry type 2), the open (4), yesterday's close (5), the day's high and low (7 and 8: the
	 * high price is the low yield), its average (9) and yesterday's (10), each with its yield (a
	 * fraction, priced from the bond's terms as CalcYield does), the volume in face value (a unit of
	 * the book is 10,000,000, as X-Bond交易 counts) and the time of the last deal.
	 */
	public JsonObject dealJson(Security s) {
		long n = tick();
		double[] r = range(s, n);
		JsonObject snap = snapshotJson(s, 0);
		JsonArray entries = new JsonArray();
		int[] types = { 2, 4, 5, 7, 8, 9, 10 };
		double[] prices = { last(s, n), last(s, 0), s.prevClose, r[0], r[1], r[2], s.prevClose };
		for (int i = 0; i < types.length; i++) {
			JsonObject e = new JsonObject(), px = new JsonObject();
			e.addProperty("mdEntryType", types[i]);
			e.addProperty("mdEntryPx", prices[i]);
			px.addProperty("cleanPx", prices[i]);
			JsonObject calc = RestBook.calcYield(px, s);
			if (calc.has("yield")) {
				JsonObject yield = new JsonObject();
				yield.add("yield", calc.get("yield"));
				e.add("yieldData", yield);
			}
			entries.add(e);
		}
		snap.add("entry", entries);
		snap.getAsJsonObject("priceUnit").addProperty("volume", volume(s, n) * 10_000_000L);
		snap.addProperty("mdType", "CBDeal");
		snap.addProperty("transactTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HH:mm:ss")));
		return snap;
	}

	/**
	 * Prices as the JSON feed carries them: plain prices, depth levels from 1, and the best bid and
	 * offer again as level 0 with its yield where the bond's terms give one (the client keeps level 0
	 * apart as the best quote); an X-Bond's sizes in face value (a unit of the book is 10,000,000).
	 */
	public JsonObject snapshotJson(Security s, int levels) {
		long n = tick();
		double[] r = range(s, n);
		JsonObject pu = new JsonObject();
		pu.addProperty("risePx", upLimit(s));
		pu.addProperty("fallPx", downLimit(s));
		pu.addProperty("openPx", last(s, 0));
		pu.addProperty("closePx", s.prevClose);
		pu.addProperty("highestPx", r[0]);
		pu.addProperty("lowestPx", r[1]);
		pu.addProperty("lastPx", last(s, n));
		pu.addProperty("avgPx", r[2]);
		pu.addProperty("volume", volume(s, n));
		pu.addProperty("turnOver", r[3]);
		JsonArray entries = new JsonArray();
		for (int i = 0; i < levels; i++) {
			for (int side : new int[] { BUY, SELL }) {
				JsonObject e = new JsonObject();
				e.addProperty("mdEntryType", side);
				e.addProperty("mdPriceLevel", i + 1);
				e.addProperty("mdEntryPx", depthPx(s, n, side, i));
				e.addProperty("mdEntrySize", depthSize(s, n, i) * (s.subType.equals("XcfeXBond") ? 10_000_000L : 1));
				entries.add(e);
				if (i == 0) {
					JsonObject best = e.deepCopy(), px = new JsonObject(), yield = new JsonObject();
					best.addProperty("mdPriceLevel", 0);
					px.addProperty("cleanPx", depthPx(s, n, side, 0));
					JsonObject calc = RestBook.calcYield(px, s);
					if (calc.has("yield")) {
						yield.add("yield", calc.get("yield"));
						best.add("yieldData", yield);
					}
					entries.add(best);
				}
			}
		}
		JsonObject inst = new JsonObject();
		inst.addProperty("market", s.market);
		inst.addProperty("securityId", s.code);
		inst.addProperty("symbol", s.name);
		inst.addProperty("securityType", s.type);
		if (!s.subType.isEmpty()) {
			inst.addProperty("securitySubType", s.subType);
		}
		JsonObject snap = new JsonObject();
		snap.add("instrument", inst);
		snap.add("priceUnit", pu);
		snap.add("entry", entries);
		snap.addProperty("timestamp", String.valueOf(n));
		return snap;
	}

	/**
	 * A security's snapshots as the JSON feed carries them: an X-Bond's one in each of the books the
	 * client keeps apart (T+0 and T+1 settlement, book types 2 and 107), any other's the one.
	 */
	public JsonArray snapshotsJson(Security s, int levels) {
		JsonArray snaps = new JsonArray();
		if (!s.subType.equals("XcfeXBond")) {
			snaps.add(snapshotJson(s, levels));
			return snaps;
		}
		for (String settl : new String[] { "CASH_OR_TOD_OR_T_PLUS_0_SETTLTYPE", "NEXT_DAY_OR_TOM_OR_T_PLUS_1" }) {
			for (int book : new int[] { 2, 107 }) {
				JsonObject snap = snapshotJson(s, levels);
				snap.addProperty("settlType", settl);
				snap.addProperty("mdBookType", book);
				snaps.add(snap);
			}
		}
		return snaps;
	}

	/** The reply to the REST GetMarketDataSnapshots: {status, snapshot: [...]}. */
	public JsonObject marketDataResponse(JsonObject req) {
		JsonArray snaps = new JsonArray();
		for (Security s : requested(req)) {
			snaps.addAll(snapshotsJson(s, LEVELS));
		}
		JsonObject status = new JsonObject();
		status.addProperty("status", 1);
		JsonObject o = new JsonObject();
		o.add("status", status);
		o.add("snapshot", snaps);
		return o;
	}
}
