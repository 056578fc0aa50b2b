package stubs.uap;

import cms.tmx.api.MngServiceDefines.CommissionDefine;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.PMarketService;
import cms.tmx.datatype.proto.PBase;

import com.google.protobuf.Any;
import com.google.protobuf.Message;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Stand-in for the fee service behind the UAP gateway (not the real server): the commissions of
 * the accounts (账户管理's commission tab). Adding, deleting and querying them travel as one
 * message, Commissions, told apart by the request number (CommissionDefine's server 205 and method: 410 add, 411 delete,
 * 412 query). An added commission is kept in place of the one of its account, market group and type,
 * with the time it was set (yyyyMMdd HH:mm:ss, also in its CcsCommissionExtra, by which the tab
 * sorts); a delete removes those of its account, market group and type; the query is answered with
 * the kept commissions of the market group of the accounts it lists.
 */
class Fees {
	private final UapBook book;

	Fees(UapBook book) {
		this.book = book;
	}

	/** The answer to a request of the fee service, else null. */
	Message answer(Message req, String number) throws Exception {
		if (!(req instanceof PMarketService.Commissions) || !number.startsWith(CommissionDefine.SERVER_CODE)) {
			return null;
		}
		String code = number.substring(CommissionDefine.SERVER_CODE.length());
		PMarketService.Commissions r = (PMarketService.Commissions) req;
		List<Message> kept = book.list(PMarketService.Commission.getDescriptor().getFullName());
		if (code.equals(CommissionDefine.QUERY_COMMISSION)) {
			PMarketService.Commissions.Builder answer = PMarketService.Commissions.newBuilder().setMarketGrp(r.getMarketGrp());
			for (Message m : kept) {
				PMarketService.Commission c = (PMarketService.Commission) m;
				if (c.getMarketGrp().equals(r.getMarketGrp()) && r.getCommissionList().stream().anyMatch(q -> q.getExtAccntId().equals(c.getExtAccntId()))) {
					answer.addCommission(c);
				}
			}
			return answer.build();
		}
		boolean add = code.equals(CommissionDefine.ADD_COMMISSION);
		if (!add && !code.equals(CommissionDefine.DELETE_COMMISSION)) {
			return null;
		}
		String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss"));
		for (PMarketService.Commission c : r.getCommissionList()) {
			kept.removeIf(m -> ((PMarketService.Commission) m).getExtAccntId().equals(c.getExtAccntId())
					&& ((PMarketService.Commission) m).getMarketGrp().equals(c.getMarketGrp()) && ((PMarketService.Commission) m).getType().equals(c.getType()));
			if (add) {
				PMarketService.Commission.Builder b = c.toBuilder().setLastModifyDatetime(now);
				if (c.getObject().is(PCcsExtra.CcsCommissionExtra.class)) {
					b.setObject(Any.pack(c.getObject().unpack(PCcsExtra.CcsCommissionExtra.class).toBuilder().setLastModifyDatetime(now).build()));
				}
				book.keep(b.build());
			}
		}
		return PBase.OpStatus.newBuilder().setStatus(UapBook.OK).build();
	}
}
