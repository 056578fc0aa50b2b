package stubs.uap;

import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.datatype.proto.quant.PAlgorithmTrade;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.Message;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the algorithm trading services behind the UAP gateway (not the real servers).
 * The algorithm service: an order (AlgoBaseOrderEntrust) is kept by UapBook as the order
 * information its query lists, completed here with its base id, type, side (49/50, 71/70 for
 * repo), date and running status; the query (AlgoBaseOrderInfos) lists the kept orders of the
 * asked accounts (by external account, or by portfolio sub-account) or the one asked by id; a
 * cancel (AlgoBaseOrderCancel) marks the kept order cancelled. The Mise algorithm service, whose
 * requests travel as JSON ({"PARA": {...}}, body type 3, target 'b'): 500 keeps an order (its extra fields with the
 * target volumes of its basket rows, in all and by side, and none executed) under a
 * new algo_order_id, 502 cancels a kept order, 503 lists the kept orders of a business account
 * (one by algo_order_id when not a summary) as DATA rows (a title row, then one row an order; its basket rows with what
 * their orders executed);
 * each answer carries ret_code "0", or another code with ret_msg.
 */
public class AlgoBook {
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");
	private static final String ORDERS = "proto.quant.BaseOrderInfomation";
	private static final String[] COLUMNS = { "algo_order_id", "algo_type", "algo_status", "biz_acct", "entrust_date",
			"entrust_time", "update_time", "trade_direction", "remark", "extra_fields" };
	/** the status codes of algo_status: running, cancelled */
	private static final int RUNNING = 1;
	private static final int CANCELLED = 2;

	private final UapBook book;
	/** the Mise orders, by the COLUMNS */
	private final List<JsonObject> mise = new CopyOnWriteArrayList<>();
	private final AtomicLong ids = new AtomicLong(1);

	public AlgoBook(UapBook book) {
		this.book = book;
	}

	/** A request's body is Mise JSON: body type 3 (JSON) and target 'b' in its 40-byte head. */
	public static boolean isMise(byte[] body) {
		return body.length > 40 && body[3] == 3 && body[32] == 'b';
	}

	/** The algorithm service's order as kept: the order information completed from the request. */
	Message kept(Message req, Message.Builder kept) {
		if (req instanceof PAlgorithmTrade.AlgoBaseOrderEntrust) {
			PAlgorithmTrade.AlgoBaseOrderEntrust e = (PAlgorithmTrade.AlgoBaseOrderEntrust) req;
			PAlgorithmTrade.BaseOrderInfomation.Builder o = (PAlgorithmTrade.BaseOrderInfomation.Builder) kept;
			LocalDateTime now = LocalDateTime.now();
			o.setAlgoBaseOrderId(o.getAlgoSysOrderId()).setAlgoTypeValue(e.getAlgorithmTypeValue())
					.setSideValue(new int[] { 0, 49, 50, 71, 70 }[e.getSideValue()]).setOrderDate(now.format(DAY))
					.setOrderStartTime(now.format(TIME)).setBaseOrderStatusValue(RUNNING);
		}
		return kept.build();
	}

	/** The algorithm service's answer to a query or a cancel; null for the other requests. */
	Message answer(Message req) {
		List<Message> orders = book.list(ORDERS);
		if (req instanceof PAlgorithmTrade.AlgoBaseOrderInfos) {
			PAlgorithmTrade.AlgoBaseOrderInfos q = (PAlgorithmTrade.AlgoBaseOrderInfos) req;
			PAlgorithmTrade.AlgoBaseOrderInfosResp.Builder resp = PAlgorithmTrade.AlgoBaseOrderInfosResp.newBuilder()
					.setOpStatus(PBase.OpStatus.newBuilder().setStatus(UapBook.OK));
			for (Message m : orders) {
				PAlgorithmTrade.BaseOrderInfomation o = (PAlgorithmTrade.BaseOrderInfomation) m;
				boolean asked = !q.getAlgoSysOrderId().isEmpty() ? q.getAlgoSysOrderId().equals(o.getAlgoSysOrderId())
						: q.getQueryDimensions() == PAlgorithmTrade.QueryDimensions.QD_PORTFOLIO
								? q.getSubAccntIdList().contains(o.getSubAccntId())
								: o.getPortfolioId().isEmpty() && q.getExtAccntIdList().contains(o.getExtAccntId());
				if (asked && (q.getStartDate().isEmpty() || q.getStartDate().compareTo(o.getOrderDate()) <= 0)
						&& (q.getEndDate().isEmpty() || q.getEndDate().compareTo(o.getOrderDate()) >= 0)) {
					resp.addBaseOrde(o);
				}
			}
			return resp.setPagination(PPortfolio.Pagination.newBuilder().setHasMore(false)
					.setTotalRows(resp.getBaseOrdeCount())).build();
		}
		if (req instanceof PAlgorithmTrade.AlgoBaseOrderCancel) {
			String id = ((PAlgorithmTrade.AlgoBaseOrderCancel) req).getAlgoSysOrderId();
			PBase.OpStatus.Builder status = PBase.OpStatus.newBuilder().setStatus(UapBook.REFUSED).setReason("传入的订单编号无效");
			for (int i = 0; i < orders.size(); i++) {
				PAlgorithmTrade.BaseOrderInfomation o = (PAlgorithmTrade.BaseOrderInfomation) orders.get(i);
				if (o.getAlgoSysOrderId().equals(id) && o.getBaseOrderStatusValue() == RUNNING) {
					orders.set(i, o.toBuilder().setBaseOrderStatusValue(CANCELLED)
							.setOrderEndTime(LocalDateTime.now().format(TIME)).build());
					status.setStatus(UapBook.OK).clearReason();
				}
			}
			return PAlgorithmTrade.AlgoBaseOrderCancleResp.newBuilder().setOpStatus(status).build();
		}
		return null;
	}

	/** The Mise service's answer (JSON) to the request of the given method code (server 700, e.g. 700500). */
	public String mise(int code, String request) {
		int method = code % 1000;
		JsonObject json = JsonParser.parseString(request).getAsJsonObject();
		// orders and cancels carry their fields in PARA, the query at the top
		JsonObject para = json.has("PARA") ? json.getAsJsonObject("PARA") : json;
		JsonObject ret = new JsonObject();
		ret.addProperty("ret_code", "0");
		ret.addProperty("ret_msg", "");
		JsonObject answer = new JsonObject();
		answer.add("PARA", ret);
		String now = LocalDateTime.now().format(TIME);
		if (method == 500) {
			JsonObject extra = str(para, "extra_fields").isEmpty() ? new JsonObject()
					: JsonParser.parseString(str(para, "extra_fields")).getAsJsonObject();
			long target = 0;
			long buy = 0;
			String side = "";
			for (JsonElement row : extra.has("basket") ? extra.getAsJsonArray("basket") : new JsonArray()) {
				target += row.getAsJsonArray().get(3).getAsLong();
				side = row.getAsJsonArray().get(4).getAsString();
				buy += "01".equals(side) ? row.getAsJsonArray().get(3).getAsLong() : 0; // side 01 buys, 02 sells
			}
			extra.addProperty("target_vol", target);
			extra.addProperty("buy_target_vol", buy);
			extra.addProperty("sale_target_vol", target - buy);
			// what its orders executed, in all and of each side (as the algorithm and adjust queries read it): none yet
			for (String executed : new String[] { "executed_qty", "executed_qty_percent", "buy_executed_qty", "buy_executed_percent", "sale_executed_qty", "sale_executed_percent" }) {
				extra.addProperty(executed, 0);
			}
			JsonObject order = new JsonObject();
			String id = "M" + ids.getAndIncrement();
			String[] values = { id, str(para, "algo_type"), String.valueOf(RUNNING), str(para, "biz_acct"),
					LocalDateTime.now().format(DAY), now, now, side, "", extra.toString() };
			for (int i = 0; i < COLUMNS.length; i++) {
				order.addProperty(COLUMNS[i], values[i]);
			}
			mise.add(order);
			ret.addProperty("algo_order_id", id);
		} else if (method == 502) {
			JsonObject order = find(str(para, "biz_acct"), str(para, "algo_order_id"));
			if (order == null || !String.valueOf(RUNNING).equals(order.get("algo_status").getAsString())) {
				ret.addProperty("ret_code", "-1");
				ret.addProperty("ret_msg", "传入的订单编号无效");
			} else {
				order.addProperty("algo_status", String.valueOf(CANCELLED));
				order.addProperty("update_time", now);
			}
		} else if (method == 503) {
			JsonArray data = new JsonArray();
			JsonArray titles = new JsonArray();
			for (String c : COLUMNS) {
				titles.add(c);
			}
			data.add(titles);
			String one = "0".equals(str(para, "is_summary")) ? str(para, "algo_order_id") : "";
			String from = str(para, "start_date");
			String to = str(para, "end_date");
			boolean after = str(para, "algo_order_id_index").isEmpty();
			for (JsonObject order : mise) {
				String day = order.get("entrust_date").getAsString();
				if (after && order.get("biz_acct").getAsString().equals(str(para, "biz_acct"))
						&& (one.isEmpty() || one.equals(order.get("algo_order_id").getAsString()))
						&& (from.isEmpty() || from.compareTo(day) <= 0) && (to.isEmpty() || to.compareTo(day) >= 0)) {
					JsonArray row = new JsonArray();
					for (String c : COLUMNS) {
						row.add(c.equals("extra_fields") ? executed(order).toString() : order.get(c).getAsString());
					}
					data.add(row);
				}
				after = after || order.get("algo_order_id").getAsString().equals(str(para, "algo_order_id_index"));
			}
			ret.addProperty("has_remain", "0");
			answer.add("DATA", data);
		} else {
			ret.addProperty("ret_code", "-1");
			ret.addProperty("ret_msg", "unknown function " + method);
		}
		return answer.toString();
	}

	/**
	 * The order's extra fields, each basket row with what its orders executed after its 9 fields: 9 the quantity, 10 its share of
	 * the row's target, 11 the amount, 12 the average price; its orders are the kept orders of the algorithm (their exec_mode's
	 * em_name, before any '_', is its algo_order_id) in the row's security.
	 */
	private JsonObject executed(JsonObject order) {
		JsonObject extra = JsonParser.parseString(order.get("extra_fields").getAsString()).getAsJsonObject();
		for (JsonElement r : extra.has("basket") ? extra.getAsJsonArray("basket") : new JsonArray()) {
			JsonArray row = r.getAsJsonArray();
			double qty = 0;
			double amount = 0;
			double value = 0;
			for (Message m : book.list(POrderService.SingleOrder.getDescriptor().getFullName())) {
				POrderService.SingleOrder o = (POrderService.SingleOrder) m;
				if (o.getExecMode().getEmName().split("_")[0].equals(order.get("algo_order_id").getAsString())
						&& o.getInstrument().getSecurityId().equals(row.get(1).getAsString())) {
					qty += o.getCumQty();
					amount += o.getTradeAmount();
					value += o.getCumQty() * o.getAvgPx();
				}
			}
			row.add(qty);
			row.add(qty / row.get(3).getAsDouble());
			row.add(amount);
			row.add(qty == 0 ? 0 : value / qty);
		}
		return extra;
	}

	/** A field of the request, "" where it is missing. */
	private static String str(JsonObject para, String name) {
		return para.has(name) ? para.get(name).getAsString() : "";
	}

	private JsonObject find(String account, String id) {
		for (JsonObject order : mise) {
			if (order.get("algo_order_id").getAsString().equals(id) && order.get("biz_acct").getAsString().equals(account)) {
				return order;
			}
		}
		return null;
	}
}
