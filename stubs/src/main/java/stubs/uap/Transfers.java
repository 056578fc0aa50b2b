package stubs.uap;

import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.PFundAccntService;
import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.trade.PCashService;

import com.google.protobuf.Any;
import com.google.protobuf.Message;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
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
 * refused where the giving side holds less. TransferPositionReq (持仓划转) moves its element's quantity of
 * a security on a securities account from the source portfolio's sub position to the destination's
 * (kept on the destination's sub securities account of that account where it holds none), refused
 * where the source has less available, and keeps it as a PosTransRecord. TransferCashReq (投组资金划转) moves its
 * amount from the source sub fund account's available cash to the destination's, refused where the source has
 * less, keeps it as a CashTransRecord and pushes both portfolios' asset reports (Assets).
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
		} else if (req instanceof PCashService.TransferPositionReq) {
			return PCashService.TransferPositionResp.newBuilder().setStatus(position((PCashService.TransferPositionReq) req)).build();
		} else if (req instanceof PCashService.TransferCashReq) {
			return PCashService.TransferCashResp.newBuilder().setStatus(cash((PCashService.TransferCashReq) req)).build();
		} else {
			return null;
		}
		return PBase.OpStatus.newBuilder().setStatus(UapBook.OK).build();
	}

	/** 持仓划转: the quantity moved from the source portfolio's sub position to the destination's. */
	private PBase.OpStatus position(PCashService.TransferPositionReq r) throws Exception {
		PCashService.TransPositionElem e = r.getElem();
		PPositionService.SubPosition from = subPosition(r.getSrcPortfolioId(), e);
		PCcsExtra.CcsPosition src = from == null ? PCcsExtra.CcsPosition.getDefaultInstance()
				: from.getObject().unpack(PCcsExtra.CcsSubPositionExtra.class).getPosition();
		PAccount.SubSecAccnt dstAccnt = null;
		for (Message m : book.list("message.SubSecAccnt")) {
			PAccount.SubSecAccnt a = (PAccount.SubSecAccnt) m;
			dstAccnt = a.getPortfolioId().equals(r.getDstPortfolioId()) && a.getExtSecAccntId().equals(e.getSecAccntId()) ? a : dstAccnt;
		}
		if (e.getQuantity() <= 0 || src.getAvail() < e.getQuantity()) {
			return PBase.OpStatus.newBuilder().setStatus(UapBook.REFUSED).setReason("可划转数量不足").build();
		}
		if (dstAccnt == null) {
			return PBase.OpStatus.newBuilder().setStatus(UapBook.REFUSED).setReason("目标投组无此证券账户").build();
		}
		long qty = (long) e.getQuantity();
		double share = qty / (double) src.getTotalVol();
		PPositionService.SubPosition to = subPosition(r.getDstPortfolioId(), e);
		PCcsExtra.CcsPosition dst = to == null ? src.toBuilder().setTotalVol(0).setAvail(0).setHoldCostAmt(0).setCapitalization(0).build()
				: to.getObject().unpack(PCcsExtra.CcsSubPositionExtra.class).getPosition();
		List<Message> positions = book.list(from.getDescriptorForType().getFullName());
		positions.set(positions.indexOf(from), with(from, src.toBuilder().setTotalVol(src.getTotalVol() - qty).setAvail(src.getAvail() - qty)
				.setHoldCostAmt(src.getHoldCostAmt() * (1 - share)).setCapitalization(src.getCapitalization() * (1 - share)).build()));
		PCcsExtra.CcsPosition moved = dst.toBuilder().setTotalVol(dst.getTotalVol() + qty).setAvail(dst.getAvail() + qty)
				.setHoldCostAmt(dst.getHoldCostAmt() + src.getHoldCostAmt() * share)
				.setCapitalization(dst.getCapitalization() + src.getCapitalization() * share).build();
		if (to == null) {
			book.keep(with(from.toBuilder().setPortfolioId(dstAccnt.getPortfolioId()).setSubAccntId(dstAccnt.getSubAccntId())
					.setSubSecAccntId(dstAccnt.getSubSecAccntId()).build(), moved));
		} else {
			positions.set(positions.indexOf(to), with(to, moved));
		}
		// as 转账查询's 证券划转 lists it
		LocalDateTime now = LocalDateTime.now();
		List<Message> records = book.list(PCashService.PosTransRecord.getDescriptor().getFullName());
		book.keep(PCashService.PosTransRecord.newBuilder().setSrcPortfolioId(r.getSrcPortfolioId()).setDstPortfolioId(r.getDstPortfolioId())
				.setExtAccntId(r.getExtAccntId()).setSrcPartyId(r.getSrcPartyId()).setUserId(r.getOpUser().getUserId())
				.setUserPartyId(r.getOpUser().getPartyId()).setTransBatchId("TP" + (records.size() + 1)).setElem(e)
				.setOperDate(now.format(DateTimeFormatter.BASIC_ISO_DATE)).setOperTime(now.format(DateTimeFormatter.ofPattern("HH:mm:ss"))).build());
		return PBase.OpStatus.newBuilder().setStatus(UapBook.OK).build();
	}

	/** 投组资金划转: the amount moved from the source sub fund account's available cash to the destination's. */
	private PBase.OpStatus cash(PCashService.TransferCashReq r) throws Exception {
		PAccount.SubFundAccnt from = subFund(r.getSrcSubAccntId());
		double amt = r.getTransAmount();
		if (from == null || subFund(r.getDstSubAccntId()) == null) {
			return PBase.OpStatus.newBuilder().setStatus(UapBook.REFUSED).setReason("无此子资金账户").build();
		}
		double srcPre = cashOf(from).getAvailable();
		if (amt <= 0 || srcPre < amt) {
			return PBase.OpStatus.newBuilder().setStatus(UapBook.REFUSED).setReason("可用资金不足").build();
		}
		List<Message> subs = book.list(from.getDescriptorForType().getFullName());
		subs.set(subs.indexOf(from), with(from, cashOf(from).toBuilder().setAvailable(srcPre - amt).build()));
		PAccount.SubFundAccnt to = subFund(r.getDstSubAccntId());
		double dstPre = cashOf(to).getAvailable();
		subs.set(subs.indexOf(to), with(to, cashOf(to).toBuilder().setAvailable(dstPre + amt).build()));
		// as 转账查询's 资金划转 lists it
		LocalDateTime now = LocalDateTime.now();
		List<Message> records = book.list(PCashService.CashTransRecord.getDescriptor().getFullName());
		book.keep(PCashService.CashTransRecord.newBuilder().setSrcPortfolioId(from.getPortfolioId()).setDstPortfolioId(to.getPortfolioId())
				.setExtAccntId(from.getExtAccntId()).setSrcPartyId(r.getSrcPartyId()).setUserId(r.getOpUser().getUserId())
				.setUserPartyId(r.getOpUser().getPartyId()).setTransBatchId("TC" + (records.size() + 1)).setTransAmt(amt)
				.setSrcPreAmt(srcPre).setSrcPostAmt(srcPre - amt).setDstPreAmt(dstPre).setDstPostAmt(dstPre + amt).setCurrency(from.getCurrencyId())
				.setOperDate(now.format(DateTimeFormatter.BASIC_ISO_DATE)).setOperTime(now.format(DateTimeFormatter.ofPattern("HH:mm:ss"))).build());
		Assets.portfolio(book, from.getPortfolioId());
		Assets.portfolio(book, to.getPortfolioId());
		return PBase.OpStatus.newBuilder().setStatus(UapBook.OK).build();
	}

	/** The kept sub fund account of the id, or null. */
	private PAccount.SubFundAccnt subFund(String id) {
		for (Message m : book.list("message.SubFundAccnt")) {
			if (((PAccount.SubFundAccnt) m).getSubAccntId().equals(id)) {
				return (PAccount.SubFundAccnt) m;
			}
		}
		return null;
	}

	/** The sub fund account's cash (its CcsSubFundAccntExtra's; none: 0). */
	private static PCcsExtra.CcsFundAccnt cashOf(PAccount.SubFundAccnt s) throws Exception {
		return s.getObject().is(PCcsExtra.CcsSubFundAccntExtra.class) ? s.getObject().unpack(PCcsExtra.CcsSubFundAccntExtra.class).getFundAccnt()
				: PCcsExtra.CcsFundAccnt.getDefaultInstance();
	}

	private static PAccount.SubFundAccnt with(PAccount.SubFundAccnt s, PCcsExtra.CcsFundAccnt cash) {
		return s.toBuilder().setObject(Any.pack(PCcsExtra.CcsSubFundAccntExtra.newBuilder().setFundAccnt(cash).build())).build();
	}

	/** The kept CCS sub position of the portfolio in the element's security on its securities account, or null. */
	private PPositionService.SubPosition subPosition(String portfolio, PCashService.TransPositionElem e) {
		for (Message m : book.list("message.SubPosition")) {
			PPositionService.SubPosition p = (PPositionService.SubPosition) m;
			if (p.getPortfolioId().equals(portfolio) && p.getExtSecAccntId().equals(e.getSecAccntId())
					&& p.getInstrument().equals(e.getSecurityId()) && p.getObject().is(PCcsExtra.CcsSubPositionExtra.class)) {
				return p;
			}
		}
		return null;
	}

	private static PPositionService.SubPosition with(PPositionService.SubPosition p, PCcsExtra.CcsPosition pos) {
		return p.toBuilder().setObject(Any.pack(PCcsExtra.CcsSubPositionExtra.newBuilder().setPosition(pos).build())).build();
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
