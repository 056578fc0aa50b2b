package stubs.uap;

import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.PFundAccntService;
import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.proto.PBase;

import com.google.protobuf.Any;
import com.google.protobuf.Message;

import java.util.List;

/**
 * Stand-in for the counters' fund transfers behind the UAP gateway (not the real servers). An
 * investor's available amount on the trading system is the CcsFundAccnt of its kept ExtFundAccnt
 * (by investor_id and market_grp); its amount on the central counter (集中交易) is the kept
 * GetTransferFundReport of its investor_id (none: 0). SyncAccountReportReq answers the former;
 * GetTransferFundRequest pushes the latter (push type 407, with the request's seq, as the transfer
 * screens match it); TransferFundRequest moves its amount from the central counter to the account
 * (a negative amount the other way; the account's available and withdrawable amounts), keeps both amounts, pushes the account's new amount (a
 * CashPush, push type 117: 资产) and its result (403: an OpStatus whose data is the request's seq),
 * refused where the giving side holds less.
 */
class Transfers {
	private static final String CENTRAL = "message.GetTransferFundReport";

	private final UapBook book;

	Transfers(UapBook book) {
		this.book = book;
	}

	/** The answer to a request of the transfers, else null. */
	Message answer(Message req) throws Exception {
		if (req instanceof PFundAccntService.SyncAccountReportReq) {
			PFundAccntService.SyncAccountReportReq r = (PFundAccntService.SyncAccountReportReq) req;
			PAccount.ExtFundAccnt acc = account(r.getAccount(), r.getMarketGrp());
			return PFundAccntService.SyncAccountReportResp.newBuilder().setStatus(PBase.OpStatus.newBuilder().setStatus(UapBook.OK))
					.setAvailable(acc == null ? 0 : extra(acc).getAvailable()).build();
		}
		if (req instanceof PMainTenance.GetTransferFundRequest) {
			PMainTenance.GetTransferFundRequest r = (PMainTenance.GetTransferFundRequest) req;
			book.notice(central(r.getInvestorId()).toBuilder().setStatus(UapBook.OK).setSeq(r.getSeq()), "407", req);
		} else if (req instanceof PMainTenance.TransferFundRequest) {
			PMainTenance.TransferFundRequest r = (PMainTenance.TransferFundRequest) req;
			PAccount.ExtFundAccnt acc = account(r.getInvestorId(), r.getMarketGrp());
			PMainTenance.GetTransferFundReport central = central(r.getInvestorId());
			PBase.OpStatus.Builder result = PBase.OpStatus.newBuilder().setStatus(UapBook.OK).setData(String.valueOf(r.getSeq()));
			if (acc == null) {
				result.setStatus(UapBook.REFUSED).setReason("无此资金账户");
			} else if (r.getAmount() > central.getAvailable() || -r.getAmount() > extra(acc).getAvailable()) {
				result.setStatus(UapBook.REFUSED).setReason("可用资金不足");
			} else {
				PAccount.ExtFundAccnt moved = acc.toBuilder().setObject(Any.pack(extra(acc).toBuilder()
						.setAvailable(extra(acc).getAvailable() + r.getAmount()).setWithdrawQuota(extra(acc).getWithdrawQuota() + r.getAmount()).build())).build();
				List<Message> accounts = book.list(acc.getDescriptorForType().getFullName());
				accounts.set(accounts.indexOf(acc), moved);
				book.list(CENTRAL).remove(central);
				book.keep(central.toBuilder().setInvestorId(r.getInvestorId()).setAvailable(central.getAvailable() - r.getAmount()).build());
				book.notice(PMainTenance.CashPush.newBuilder().setExtFundAccnt(moved), "117", req);
			}
			book.notice(result, "403", req);
		} else {
			return null;
		}
		return PBase.OpStatus.newBuilder().setStatus(UapBook.OK).build();
	}

	/** The kept fund account of the investor in the market group, or null. */
	private PAccount.ExtFundAccnt account(String investor, String marketGrp) {
		for (Message m : book.list("message.ExtFundAccnt")) {
			PAccount.ExtFundAccnt acc = (PAccount.ExtFundAccnt) m;
			if (acc.getInvestorId().equals(investor) && acc.getMarketGrp().equals(marketGrp)) {
				return acc;
			}
		}
		return null;
	}

	/** The account's amounts on the trading system (its CcsFundAccnt; none: 0). */
	private static PCcsExtra.CcsFundAccnt extra(PAccount.ExtFundAccnt acc) throws Exception {
		return acc.getObject().is(PCcsExtra.CcsFundAccnt.class) ? acc.getObject().unpack(PCcsExtra.CcsFundAccnt.class)
				: PCcsExtra.CcsFundAccnt.getDefaultInstance();
	}

	/** The investor's amount on the central counter as kept (none: an empty report, 0). */
	private PMainTenance.GetTransferFundReport central(String investor) {
		for (Message m : book.list(CENTRAL)) {
			if (((PMainTenance.GetTransferFundReport) m).getInvestorId().equals(investor)) {
				return (PMainTenance.GetTransferFundReport) m;
			}
		}
		return PMainTenance.GetTransferFundReport.newBuilder().setInvestorId(investor).build();
	}
}
