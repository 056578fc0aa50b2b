package stubs.uap;

import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.PBase;

import com.google.protobuf.Any;
import com.google.protobuf.Message;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the order service's basket (list) orders, beside UapBook (not the real service): a
 * kept NewOrderList is also kept as the ListOrder that GetListOrdersReq lists (its new id the list
 * id, its order group's legs the list's legs), and the answer for one list holds its legs from the
 * request's start row, a page of them, as the leg queries read them page by page.
 */
final class ListOrders {
	private ListOrders() {
	}

	/** The list order of a new order list, kept under the id the gateway gave it. */
	static POrderService.ListOrder of(PMessage.NewOrderList req, String id) {
		LocalDateTime now = LocalDateTime.now();
		String date = now.format(DateTimeFormatter.BASIC_ISO_DATE);
		String time = now.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
		POrderService.ListOrder.Builder b = POrderService.ListOrder.newBuilder().setListId(id).setTotalCumQty("0")
				.setClListId(req.getClListId()).setExtAccntId(req.getExtAccntId()).setPortfolioId(req.getPortfolioId())
				.setSubAccntId(req.getSubAccntId()).setBasketName(req.getBasketName()).setReference(req.getReference())
				.setResourceId(req.getResourceId()).setUserId(req.getOpUser().getUserId()).setOrdDate(date).setOrdTime(time);
		for (PMessage.ListOrdGrpLeg leg : req.getOrders().getOrdLegList()) {
			b.addLegs(POrderService.ListOrderLeg.newBuilder().setLegId(id + "." + (b.getLegsCount() + 1)).setListId(id)
					.setInstrument(leg.getInstrument()).setSide(leg.getSide()).setOrderQty(leg.getOrderQty())
					.setPrice(leg.getPrice()).setOrderAmount(leg.getOrderQty() * leg.getPrice())
					.setExtAccntId(leg.getExtAccntId()).setExtSecAccntId(leg.getExtSecAccntId())
					.setSubAccntId(leg.getSubAccntId()).setSubSecAccntId(leg.getSubSecAccntId()).setClOrdId(leg.getClOrdId())
					.setUserId(b.getUserId()).setOrdDate(date).setOrdTime(time));
			b.setTotalOrderQty(b.getTotalOrderQty() + leg.getOrderQty()).setOrderAmount(b.getOrderAmount() + leg.getOrderQty() * leg.getPrice());
		}
		return b.build();
	}

	/**
	 * A list's legs as the single orders that the order query (当日委托) reads: each leg with the
	 * list's user, account and ids, and the CCS extra (the list's market group) by which the kept
	 * order's extra carries its account.
	 */
	static List<PMessage.NewOrderSingle> singles(PMessage.NewOrderList req) {
		List<PMessage.NewOrderSingle> orders = new ArrayList<>();
		for (PMessage.ListOrdGrpLeg leg : req.getOrders().getOrdLegList()) {
			PMessage.NewOrderSingle.Builder b = PMessage.NewOrderSingle.newBuilder();
			UapBook.copy(req, b);
			UapBook.copy(leg, b);
			orders.add(b.setObject(Any.pack(PCcsExtra.CcsNewOrderSingleExtra.getDefaultInstance())).build());
		}
		return orders;
	}

	/** For one list (the request names it), its legs from the start row, at most a page of them. */
	static Message page(POrderService.GetListOrdersReq req, POrderService.GetListOrdersResp resp) {
		if (req.getListId().isEmpty() || resp.getOrdersCount() == 0) {
			return resp;
		}
		POrderService.ListOrder order = resp.getOrders(0);
		List<POrderService.ListOrderLeg> legs = order.getLegsList();
		return resp.toBuilder().setOrders(0, order.toBuilder().clearLegs().addAllLegs(slice(legs, req.getPage())))
				.setPage(resp.getPage().toBuilder().setTotalRow(legs.size())).build();
	}

	/** The rows of the asked page: from its start row (the first for none), at most its size (all for none). */
	static <T> List<T> slice(List<T> rows, PBase.Page asked) {
		int from = Math.min(Math.max(asked.getStartRow(), 1) - 1, rows.size());
		return rows.subList(from, asked.getPageSize() > 0 ? Math.min(from + asked.getPageSize(), rows.size()) : rows.size());
	}

	/** The page that answers the asked one with its slice of the total rows (see slice). */
	static PBase.Page answered(PBase.Page asked, int shown, int total) {
		return PBase.Page.newBuilder().setStartRow(Math.min(Math.max(asked.getStartRow(), 1), total + 1)).setPageSize(shown)
				.setTotalRow(total).build();
	}
}
