package stubs.uap;

import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PAssetService;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PContractService;
import cms.tmx.datatype.message.PCtpExtra;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.define.BsDict;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.utils.MarketUtils;

import com.google.protobuf.Any;
import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the exchange's matching, beside UapBook (not a real matching engine): a kept limit
 * order that crosses the quote (a buy at or above the ask, a sell at or below the bid, of no more
 * than the available position) fills whole at once at that quote: the order's filled quantity,
 * average price and state change, an Execution (what the deal query lists) is kept, the position
 * of its account and security (an ExtPosition with its CcsExtPositionExtra, a sell's realized profit in
 * it; a futures order's a CTPExtPosition of its direction with its open cost, margin and profit, see fill; a held one keeps its
 * trading day, which is part of a position's identity on the screens; a portfolio order's also its sub position and sub fund account's cash) and the available
 * amount of its fund account (an ExtFundAccnt's CcsFundAccnt, a Stock Connect fill's Stock Connect available too; a futures one's CTP extra: its margin, profits and available) change, and the report (with the moved position) is pushed, then the
 * account's asset report (Assets); the REST stand-in's fills move the cash here too (cashRoute).
 * An order that doesn't cross stays open; a pledge (质押出入库) is done at once (pledge). The kept fills are summed for the executions summary (collect).
 */
public final class Fills {
	private Fills() {
	}

	/** The price at which a limit order crosses the quote (bid, ask): a buy's at or above the ask, a sell's at or below the bid; NaN where it doesn't. */
	public static double crossing(boolean buy, double price, double[] quote) {
		double px = buy ? quote[1] : quote[0];
		return (buy ? price >= px : price <= px) ? px : Double.NaN;
	}

	static void fill(UapBook book, POrderService.SingleOrder order, double[] quote, Message item, Message req, String execId) throws Exception {
		if (order.getSide() == PField.Side.SIDE_IMPAWN_IN || order.getSide() == PField.Side.SIDE_IMPAWN_OUT) {
			pledge(book, order, item, req, execId);
			return;
		}
		fill(book, order, quote, item, req, execId, 0);
	}

	/**
	 * 质押出入库: an order on a pledge code is done at once: an 入库 (SIDE_IMPAWN_IN) moves its quantity of the bond's available into
	 * the bond's pledged quantities (impawn_in, avail_impawn_out) and adds the standard bond (标准券) it is pledged into, the quantity
	 * times the pledge code's multiple (UapBook.pledge); an 出库 (SIDE_IMPAWN_OUT) moves them back. One past what is held stays open.
	 */
	private static void pledge(UapBook book, POrderService.SingleOrder order, Message item, Message req, String execId) throws Exception {
		String[] terms = book.pledge(order.getInstrument()); // the bond, its standard bond, the multiple
		String accnt = UapBook.str(item, "ext_accnt_id");
		String date = LocalDateTime.now().format(DateTimeFormatter.BASIC_ISO_DATE);
		String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
		List<Message> positions = book.list(PPositionService.ExtPosition.getDescriptor().getFullName());
		PPositionService.ExtPosition bond = null, std = null;
		for (Message m : terms == null ? List.<Message>of() : positions) {
			PPositionService.ExtPosition p = (PPositionService.ExtPosition) m;
			boolean ours = p.getExtAccntId().equals(accnt) && p.getExtSecAccntId().equals(order.getExtSecAccntId());
			bond = ours && p.getSecurityId().equals(terms[0]) ? p : bond;
			std = ours && p.getSecurityId().equals(terms[1]) ? p : std;
		}
		long qty = order.getSide() == PField.Side.SIDE_IMPAWN_IN ? order.getOrderQty() : -order.getOrderQty();
		PCcsExtra.CcsPosition b = bond == null ? null : bond.getObject().unpack(PCcsExtra.CcsExtPositionExtra.class).getPosition();
		PCcsExtra.CcsPosition s = std == null ? PCcsExtra.CcsPosition.newBuilder().setTradingDay(date).build()
				: std.getObject().unpack(PCcsExtra.CcsExtPositionExtra.class).getPosition();
		long units = b == null ? 0 : Math.round(qty * Double.parseDouble(terms[2]));
		if (b == null || qty == 0 || b.getAvail() < qty || b.getAvailImpawnOut() < -qty || s.getAvail() < -units) {
			return;
		}
		PPositionService.ExtPosition pledged = bond.toBuilder().setObject(Any.pack(PCcsExtra.CcsExtPositionExtra.newBuilder().setPosition(b.toBuilder()
				.setAvail(b.getAvail() - qty).setImpawnIn(b.getImpawnIn() + qty).setAvailImpawnOut(b.getAvailImpawnOut() + qty)).build())).build();
		positions.set(positions.indexOf(bond), pledged);
		PPositionService.ExtPosition moved = (std != null ? std.toBuilder() : bond.toBuilder().setSecurityId(terms[1]).setSecurityName("标准券")
				.setSecurityType("STD_BOND")).setObject(Any.pack(PCcsExtra.CcsExtPositionExtra.newBuilder().setPosition(s.toBuilder()
						.setTotalVol(s.getTotalVol() + units).setAvail(s.getAvail() + units)).build())).build();
		if (std != null) {
			positions.set(positions.indexOf(std), moved);
		} else {
			book.keep(moved);
		}
		POrderService.SingleOrder done = order.toBuilder().setCumQty(order.getOrderQty()).setAvgPx(order.getPrice())
				.setOrdStatusValue(Integer.parseInt(BsDict.ORD_STATUS_FILLED)).build();
		List<Message> orders = book.list(POrderService.SingleOrder.getDescriptor().getFullName());
		orders.set(orders.indexOf(order), done);
		POrderService.Execution exec = execution(order, accnt, execId, order.getOrderQty(), order.getPrice(), date, time)
				.setObject(Any.pack(PCcsExtra.CcsExecutionExtra.newBuilder().setOrdTime(order.getOrdTime()).setOrderQty(order.getOrderQty())
						.setOrderPrice(order.getPrice()).build())).build();
		book.keep(exec);
		reported(book, done, exec, pledged, item, req, date, time);
	}

	/** The execution of an order's fill of qty at px on the date and time (its amount, exec mode and extra the caller's). */
	private static POrderService.Execution.Builder execution(POrderService.SingleOrder order, String accnt, String execId, long qty, double px, String date,
			String time) {
		return POrderService.Execution.newBuilder().setInstrument(order.getInstrument()).setSide(order.getSide())
				.setLastQty(qty).setLastPx(px).setExecDate(date).setExecTime(time).setExecDatetime(date + " " + time)
				.setOrdDatetime(order.getOrdDatetime()).setOrderId(order.getOrderId()).setSysOrderId(order.getSysOrderId()).setExecId(execId)
				.setExtAccntId(accnt).setExtSecAccntId(order.getExtSecAccntId()).setUserId(order.getUserId()).setClOrdId(order.getClOrdId());
	}

	/** Pushes the trade report of the filled order's execution, with the position that the fill moved. */
	private static void reported(UapBook book, POrderService.SingleOrder filled, POrderService.Execution exec, PPositionService.ExtPosition position,
			Message item, Message req, String date, String time) throws Exception {
		Message.Builder report = UapBook.report(PMessage.ExecutionReport.newBuilder(), filled, item);
		UapBook.copy(exec, report);
		book.notice(((PMessage.ExecutionReport.Builder) report).setExecution(exec).setPosition(position).setTradeDate(date).setTransactTime(time),
				BsDict.EXEC_TYPE_TRADE, req);
	}

	/** rest: the lots that a 先开先平 order opens beyond what its close took (that position only), else 0 (the order's fill). */
	private static void fill(UapBook book, POrderService.SingleOrder order, double[] quote, Message item, Message req, String execId, long rest) throws Exception {
		boolean buy = order.getSide() == PField.Side.SIDE_BUY;
		double px = crossing(buy, order.getPrice(), quote);
		String accnt = UapBook.str(item, "ext_accnt_id");
		long qty = order.getOrderQty();
		// a futures order (its CTP extra) opens or closes a CTP position: a long one (1) for a buy to open or a sell to close, else a short one (2)
		boolean futures = order.getObject().is(PCtpExtra.CTPSingleOrderExtra.class);
		PCtpExtra.CTPSingleOrderExtra flags = futures ? order.getObject().unpack(PCtpExtra.CTPSingleOrderExtra.class) : null;
		// a 先开先平 one (PE_FIFO) closes what is held of the other direction, and opens the rest (rest)
		boolean fifo = futures && flags.getOcFlag().equals(String.valueOf(PField.PositionEffect.PE_FIFO_VALUE));
		boolean open = futures && (rest > 0 || flags.getOcFlag().equals(String.valueOf(PField.PositionEffect.PE_OPEN_VALUE)));
		int direction = buy == open ? 1 : 2;
		List<Message> positions = book.list(PPositionService.ExtPosition.getDescriptor().getFullName());
		PPositionService.ExtPosition held = null;
		for (Message m : positions) {
			PPositionService.ExtPosition p = (PPositionService.ExtPosition) m;
			held = p.getExtAccntId().equals(accnt) && p.getExtSecAccntId().equals(order.getExtSecAccntId())
					&& p.getSecurityId().equals(order.getInstrument().getSecurityId()) && (!futures || p.getObject().is(PCtpExtra.CTPExtPosition.class)
					&& p.getObject().unpack(PCtpExtra.CTPExtPosition.class).getPosiDirection() == direction) ? p : held;
		}
		PCcsExtra.CcsPosition pos = held == null || futures ? PCcsExtra.CcsPosition.getDefaultInstance()
				: held.getObject().unpack(PCcsExtra.CcsExtPositionExtra.class).getPosition();
		PCtpExtra.CTPExtPosition ctp = held == null || !futures ? PCtpExtra.CTPExtPosition.getDefaultInstance()
				: held.getObject().unpack(PCtpExtra.CTPExtPosition.class);
		// the lots of the futures position: a 先开先平 order's close takes what is held, at most its quantity
		long leg = rest > 0 ? rest : fifo ? Math.min(qty, ctp.getPosition()) : qty;
		// a sell (a futures close) takes no more than is held
		if (order.getOrdType() != PField.OrdType.ORD_TYPE_LIMIT || qty <= 0 || Double.isNaN(px)
				|| !buy && order.getSide() != PField.Side.SIDE_SELL || (futures ? !open && !fifo : !buy) && (futures ? ctp.getPosition() : pos.getAvail()) < qty) {
			return;
		}
		// what the fill paid, by the program's rule (CcsOrder): a Shanghai bond's quantity is in 手 of 10 bonds (units), its price and costs a bond's
		double amount = CcsOrder.calAmountByMarketAndSecType(order.getInstrument().getMarket(), order.getInstrument().getSecurityType(), qty, px);
		double units = CcsOrder.calAmountByMarketAndSecType(order.getInstrument().getMarket(), order.getInstrument().getSecurityType(), 1, 1);
		LocalDateTime now = LocalDateTime.now();
		String date = now.format(DateTimeFormatter.BASIC_ISO_DATE);
		String time = now.format(DateTimeFormatter.ofPattern("HH:mm:ss"));

		POrderService.SingleOrder filled = order.toBuilder().setCumQty(qty).setAvgPx(px).setTradeAmount(amount)
				.setOrdStatusValue(Integer.parseInt(BsDict.ORD_STATUS_FILLED)).build();
		List<Message> orders = book.list(POrderService.SingleOrder.getDescriptor().getFullName());
		if (rest == 0) {
			orders.set(orders.indexOf(order), filled);
		}

		POrderService.Execution exec = execution(order, accnt, execId, qty, px, date, time).setLastAmount(amount).setExecMode(order.getExecMode()).setObject(futures ? Any.pack(PCtpExtra.CTPExecution.newBuilder().setOcFlag(flags.getOcFlag())
						.setShFlag(flags.getShFlag()).setPortfolioId(UapBook.str(item, "portfolio_id")).setOrdDate(date).setOrdTime(order.getOrdTime()).build())
						: Any.pack(PCcsExtra.CcsExecutionExtra.newBuilder()
						.setPortfolioId(UapBook.str(item, "portfolio_id")).setOrdTime(order.getOrdTime()).setOrderQty(qty)
						.setOrderPrice(order.getPrice()).setOrderAmount(order.getOrderAmount()).build())).build();
		if (rest == 0) {
			book.keep(exec);
		}

		PCcsExtra.CcsPosition.Builder p = moved(pos, buy, qty, px, amount, units, held == null ? date : pos.getTradingDay());
		// a futures position: an open adds to today's lots, a close takes from yesterday's first (平今 from today's)
		long lots = ctp.getPosition() + (open ? leg : -leg);
		// its open cost (a close takes its lots' share), its margin by the contract's margin ratio of its direction, its profit at the fill
		// price (a close's realized, its close profit)
		PCtpExtra.CTPContract con = futures ? contract(book, order.getInstrument()) : null;
		double mult = futures && con.getVolumeMultiple() != 0 ? con.getVolumeMultiple() : 1;
		double openCost = open ? ctp.getOpenCost() + leg * px * mult : ctp.getPosition() == 0 ? 0 : ctp.getOpenCost() * lots / ctp.getPosition();
		Any extra = !futures ? Any.pack(PCcsExtra.CcsExtPositionExtra.newBuilder().setPosition(p).build())
				: Any.pack(ctp.toBuilder().setPosiDirection(direction).setPosition(lots).setTradingDay(held == null ? date : ctp.getTradingDay())
						.setOpenCost(openCost).setUseMargin(openCost * (direction == 1 ? con.getLongMarginRatio() : con.getShortMarginRatio()))
						.setPositionProfit((lots * px * mult - openCost) * (direction == 1 ? 1 : -1))
						.setCloseProfit(ctp.getCloseProfit() + (open ? 0 : (leg * px * mult - ctp.getOpenCost() + openCost) * (direction == 1 ? 1 : -1)))
						.setHedgeFlag(held != null || !flags.getShFlag().matches("\\d+") ? ctp.getHedgeFlag() : Integer.parseInt(flags.getShFlag()))
						.setTdPosition(open ? ctp.getTdPosition() + leg : flags.getOcFlag().equals(String.valueOf(PField.PositionEffect.PE_CLOSE_TODAY_VALUE))
								? ctp.getTdPosition() - leg : Math.min(ctp.getTdPosition(), lots)).build());
		PPositionService.ExtPosition position = (held != null ? held.toBuilder() : PPositionService.ExtPosition.newBuilder()
				.setSecurityId(order.getInstrument().getSecurityId()).setExtAccntId(accnt).setExtSecAccntId(order.getExtSecAccntId())
				.setSecurityName(order.getInstrument().getSymbol()).setSecurityType(order.getInstrument().getSecurityType())
				.setMarket(order.getInstrument().getMarket()).setMarketGrp(MarketUtils.getMarketGroup(order.getInstrument().getMarket())))
				.setTradingDay(held == null ? date : held.getTradingDay()).setObject(extra).build();
		if (held != null) {
			positions.set(positions.indexOf(held), position);
		} else if (leg > 0) {
			book.keep(position);
		}
		if (!futures && !UapBook.str(item, "portfolio_id").isEmpty()) {
			sub(book, order, item, buy, qty, px, amount, units, date, hk(order));
		}
		if (fifo && rest == 0 && leg < qty) {
			fill(book, order, quote, item, req, execId, qty - leg);
		}
		if (rest > 0) {
			return;
		}

		cash(book, accnt, buy ? -amount : amount, hk(order));
		List<Message> funds = book.list(PAccount.ExtFundAccnt.getDescriptor().getFullName());
		for (Message m : funds) {
			PAccount.ExtFundAccnt f = (PAccount.ExtFundAccnt) m;
			if (f.getExtAccntId().equals(accnt) && f.getObject().is(PCtpExtra.CTPExtFundAccnt.class)) {
				// a futures one: the margin and profits of its CTP positions, its available moved by as much as they moved
				PCtpExtra.CTPFundAccntExtra was = f.getObject().unpack(PCtpExtra.CTPExtFundAccnt.class).getExtra();
				PCtpExtra.CTPFundAccntExtra.Builder sum = was.toBuilder().setCurrentMargin(0).setPositionProfit(0).setCloseProfit(0);
				for (Message m2 : book.list(PPositionService.ExtPosition.getDescriptor().getFullName())) {
					PPositionService.ExtPosition p2 = (PPositionService.ExtPosition) m2;
					PCtpExtra.CTPExtPosition c = p2.getExtAccntId().equals(accnt) && p2.getObject().is(PCtpExtra.CTPExtPosition.class)
							? p2.getObject().unpack(PCtpExtra.CTPExtPosition.class) : PCtpExtra.CTPExtPosition.getDefaultInstance();
					sum.setCurrentMargin(sum.getCurrentMargin() + c.getUseMargin()).setPositionProfit(sum.getPositionProfit() + c.getPositionProfit())
							.setCloseProfit(sum.getCloseProfit() + c.getCloseProfit());
				}
				sum.setAvailable(was.getAvailable() - sum.getCurrentMargin() + was.getCurrentMargin() + sum.getPositionProfit() - was.getPositionProfit()
						+ sum.getCloseProfit() - was.getCloseProfit());
				funds.set(funds.indexOf(f), f.toBuilder().setObject(Any.pack(PCtpExtra.CTPExtFundAccnt.newBuilder().setExtra(sum).build())).build());
			}
		}

		reported(book, filled, exec, position, item, req, date, time);
		Assets.report(book, accnt);
	}

	/** Whether the order is a Stock Connect one (港股通: SHSC, SZSC), whose fill moves the Stock Connect available (hk_available) too. */
	private static boolean hk(POrderService.SingleOrder order) {
		return List.of(BsDict.SHSC, BsDict.SZSC).contains(order.getInstrument().getMarket());
	}

	/**
	 * Moves the available cash of the CCS fund account by the amount (a buy's is negative), a Stock Connect fill's (hk) Stock Connect
	 * available too; the moved fund account, null where none is kept.
	 */
	private static PAccount.ExtFundAccnt cash(UapBook book, String accnt, double amount, boolean hk) throws Exception {
		List<Message> funds = book.list(PAccount.ExtFundAccnt.getDescriptor().getFullName());
		PAccount.ExtFundAccnt moved = null;
		for (Message m : funds) {
			PAccount.ExtFundAccnt f = (PAccount.ExtFundAccnt) m;
			if (f.getExtAccntId().equals(accnt) && f.getObject().is(PCcsExtra.CcsFundAccnt.class)) {
				moved = f.toBuilder().setObject(Any.pack(cash(f.getObject().unpack(PCcsExtra.CcsFundAccnt.class), amount, hk))).build();
				funds.set(funds.indexOf(f), moved);
			}
		}
		return moved;
	}

	/** The cash moved by the amount: its available (and a Stock Connect fill's Stock Connect available), its withdrawable cash no more than that. */
	private static PCcsExtra.CcsFundAccnt cash(PCcsExtra.CcsFundAccnt cash, double amount, boolean hk) {
		double available = cash.getAvailable() + amount;
		return cash.toBuilder().setAvailable(available).setHkAvailable(cash.getHkAvailable() + (hk ? amount : 0))
				.setWithdrawQuota(Math.min(cash.getWithdrawQuota(), available)).build();
	}

	/**
	 * The REST stand-in's fills (stubs.http.RestBook), told on the loopback port (0: a free one) of the route answered: a POST
	 * to /cash of "securities account amount" moves the cash of that kept securities account's fund account by the amount (a
	 * buy's is negative), as a fill here does, and pushes the moved fund account (a CashPush, as a transfer does: its available and
	 * withdrawable) and its assets (pushed with the gateway's next answer or tick).
	 */
	public static HttpServer cashRoute(UapBook book, int port) throws IOException {
		HttpServer route = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		route.createContext("/cash", x -> {
			String[] told = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split(" ");
			try {
				synchronized (book) { // as the gateway's answers (UapBook.answer)
					for (Message m : book.list(PAccount.ExtSecAccnt.getDescriptor().getFullName())) {
						PAccount.ExtSecAccnt sec = (PAccount.ExtSecAccnt) m;
						if (sec.getExtSecAccntId().equals(told[0])) {
							PAccount.ExtFundAccnt moved = cash(book, sec.getExtAccntId(), Double.parseDouble(told[1]), false);
							if (moved != null) { // as a transfer pushes it
								book.notice(PMainTenance.CashPush.newBuilder().setExtFundAccnt(moved), "117", moved);
							}
							Assets.report(book, sec.getExtAccntId());
						}
					}
				}
				x.sendResponseHeaders(204, -1);
			} catch (Exception e) {
				x.sendResponseHeaders(500, -1);
			}
			x.close();
		});
		route.start();
		return route;
	}

	/** A CCS position after the fill: its quantity, cost and value, and a buy's cost or a sell's realized profit. */
	private static PCcsExtra.CcsPosition.Builder moved(PCcsExtra.CcsPosition pos, boolean buy, long qty, double px, double amount, double units, String day) {
		long vol = pos.getTotalVol() + (buy ? qty : -qty);
		double cost = buy ? pos.getHoldCostAmt() + amount : pos.getTotalVol() == 0 ? 0 : pos.getHoldCostAmt() * vol / pos.getTotalVol();
		PCcsExtra.CcsPosition.Builder p = pos.toBuilder().setTotalVol(vol).setAvail(pos.getAvail() + (buy ? qty : -qty)).setLastPx(px)
				.setCapitalization(vol * px * units).setHoldCostAmt(cost).setCarryBuyCostAmt(cost).setCost(vol == 0 ? 0 : cost / vol / units)
				.setCarryBuyCost(vol == 0 ? 0 : cost / vol / units).setTradingDay(day);
		if (buy) {
			p.setBuyIn(pos.getBuyIn() + qty).setBuyInAmount(pos.getBuyInAmount() + amount).setBuyCostAmt(pos.getBuyCostAmt() + amount)
					.setBuyCost((pos.getBuyCostAmt() + amount) / (pos.getBuyIn() + qty) / units);
		} else {
			// realized: the proceeds less the cost of the shares sold
			p.setSellOut(pos.getSellOut() + qty).setSellOutAmount(pos.getSellOutAmount() + amount)
					.setCarryRealizedPl(pos.getCarryRealizedPl() + amount - (pos.getHoldCostAmt() - cost));
		}
		return p;
	}

	/** A portfolio order's fill moves the sub position (SubPosition) of its sub security account in the security, and its sub fund account's cash, as the account's. */
	private static void sub(UapBook book, POrderService.SingleOrder order, Message item, boolean buy, long qty, double px, double amount, double units,
			String date, boolean hk) throws Exception {
		List<Message> funds = book.list(PAccount.SubFundAccnt.getDescriptor().getFullName());
		for (Message m : funds) {
			PAccount.SubFundAccnt f = (PAccount.SubFundAccnt) m;
			if (f.getSubAccntId().equals(UapBook.str(item, "sub_accnt_id")) && f.getObject().is(PCcsExtra.CcsSubFundAccntExtra.class)) {
				funds.set(funds.indexOf(f), f.toBuilder().setObject(Any.pack(PCcsExtra.CcsSubFundAccntExtra.newBuilder()
						.setFundAccnt(cash(f.getObject().unpack(PCcsExtra.CcsSubFundAccntExtra.class).getFundAccnt(), buy ? -amount : amount, hk)).build())).build());
			}
		}
		PComponent.Instrument i = order.getInstrument();
		List<Message> subs = book.list(PPositionService.SubPosition.getDescriptor().getFullName());
		PPositionService.SubPosition held = null;
		for (Message m : subs) {
			PPositionService.SubPosition s = (PPositionService.SubPosition) m;
			held = s.getSubSecAccntId().equals(UapBook.str(item, "sub_sec_accnt_id")) && s.getInstrument().equals(i.getSecurityId())
					&& s.getMarket().equals(i.getMarket()) ? s : held;
		}
		PCcsExtra.CcsPosition pos = held == null ? PCcsExtra.CcsPosition.getDefaultInstance()
				: held.getObject().unpack(PCcsExtra.CcsSubPositionExtra.class).getPosition();
		PPositionService.SubPosition position = (held != null ? held.toBuilder() : PPositionService.SubPosition.newBuilder()
				.setInstrument(i.getSecurityId()).setSecurityName(i.getSymbol()).setSecurityType(i.getSecurityType()).setMarket(i.getMarket())
				.setMarketGrp(MarketUtils.getMarketGroup(i.getMarket())).setExtAccntId(UapBook.str(item, "ext_accnt_id"))
				.setExtSecAccntId(order.getExtSecAccntId()).setPortfolioId(UapBook.str(item, "portfolio_id"))
				.setSubAccntId(UapBook.str(item, "sub_accnt_id")).setSubSecAccntId(UapBook.str(item, "sub_sec_accnt_id")))
				.setObject(Any.pack(PCcsExtra.CcsSubPositionExtra.newBuilder()
						.setPosition(moved(pos, buy, qty, px, amount, units, held == null ? date : pos.getTradingDay())).build())).build();
		if (held != null) {
			subs.set(subs.indexOf(held), position);
		} else {
			book.keep(position);
		}
	}

	/** The CTP extra of the seeded contract of the instrument (its multiple and margin ratios), or none. */
	private static PCtpExtra.CTPContract contract(UapBook book, PComponent.Instrument i) throws Exception {
		for (Message m : book.list(PContractService.Contract.getDescriptor().getFullName())) {
			PContractService.Contract c = (PContractService.Contract) m;
			if (c.getMarket().equals(i.getMarket()) && c.getContractId().equals(i.getSecurityId())) {
				return c.getObject().unpack(PCtpExtra.CTPContract.class);
			}
		}
		return PCtpExtra.CTPContract.getDefaultInstance();
	}

	/**
	 * The executions summary (GetExecutionsCollectReq: 历史成交汇总, the home page's executions): the kept
	 * fills of the request's days (begin_date to end_date), accounts, market group and security, summed
	 * a row for each day, account, portfolio, security and side (its quantity, amount and average
	 * price).
	 */
	static PAssetService.GetExecutionsCollectResp collect(UapBook book, PAssetService.GetExecutionsCollectReq req) throws Exception {
		String begin = day(req.getBeginDate());
		String end = day(req.getEndDate());
		Map<List<String>, PAssetService.ExecutionsCollect.Builder> sums = new LinkedHashMap<>();
		for (Message m : book.list(POrderService.Execution.getDescriptor().getFullName())) {
			POrderService.Execution e = (POrderService.Execution) m;
			PComponent.Instrument i = e.getInstrument();
			if (e.getExecDate().compareTo(begin) < 0 || !end.isEmpty() && e.getExecDate().compareTo(end) > 0
					|| !req.getExtAccntIdList().isEmpty() && !req.getExtAccntIdList().contains(e.getExtAccntId())
					|| !req.getSecurityId().isEmpty() && !req.getSecurityId().equals(i.getSecurityId())
					|| !req.getMarketGrp().isEmpty() && !req.getMarketGrp().equals(MarketUtils.getMarketGroup(i.getMarket()))) {
				continue;
			}
			String portfolio = e.getObject().is(PCcsExtra.CcsExecutionExtra.class) ? e.getObject().unpack(PCcsExtra.CcsExecutionExtra.class).getPortfolioId() : "";
			PAssetService.ExecutionsCollect.Builder sum = sums.computeIfAbsent(List.of(e.getExecDate(), e.getExtAccntId(), portfolio, i.getMarket(),
					i.getSecurityId(), String.valueOf(e.getSideValue())), k -> PAssetService.ExecutionsCollect.newBuilder().setInstrument(i)
					.setSide(e.getSide()).setExtAccntId(e.getExtAccntId()).setPortfolioId(portfolio).setOrdDate(e.getExecDate()));
			double qty = sum.getMatchQty() + e.getLastQty();
			double amount = sum.getTradeAmount() + e.getLastAmount();
			sum.setMatchQty(qty).setTradeAmount(amount).setDoneAmount(amount).setMatchPx(amount / qty).setMatchFee(sum.getMatchFee() + e.getExecFee());
		}
		PAssetService.GetExecutionsCollectResp.Builder resp = PAssetService.GetExecutionsCollectResp.newBuilder()
				.setStatus(PBase.OpStatus.newBuilder().setStatus(UapBook.OK));
		sums.values().forEach(resp::addExecutionsCollect);
		// every row in this one answer, as UapBook's queries answer
		return resp.setPage(PBase.Page.newBuilder().setStartRow(1).setPageSize(sums.size()).setTotalRow(sums.size())).build();
	}

	/**
	 * 历史持仓查询's totals (GetExtPositionsHisResp's and GetSubPositionsHisResp's collect): the sums over
	 * the CCS positions answered (each row's extra) of their quantity, available quantity, market value and
	 * yesterday's market value.
	 */
	static PPositionService.PositionCollect totals(List<Any> extras) throws Exception {
		PPositionService.PositionCollect.Builder sum = PPositionService.PositionCollect.newBuilder();
		for (Any extra : extras) {
			PCcsExtra.CcsPosition p = extra.is(PCcsExtra.CcsExtPositionExtra.class) ? extra.unpack(PCcsExtra.CcsExtPositionExtra.class).getPosition()
					: extra.is(PCcsExtra.CcsSubPositionExtra.class) ? extra.unpack(PCcsExtra.CcsSubPositionExtra.class).getPosition() : null;
			if (p != null) {
				sum.setSumTotal(sum.getSumTotal() + p.getTotalVol()).setSumAvail(sum.getSumAvail() + p.getAvail())
						.setSumCapitalization(sum.getSumCapitalization() + p.getCapitalization())
						.setSumPreCapitalization(sum.getSumPreCapitalization() + p.getPreCapitalization());
			}
		}
		return sum.build();
	}

	/** A date as the fills carry it (yyyyMMdd): its first eight digits (2024-01-05 -> 20240105). */
	private static String day(String date) {
		String digits = date.replaceAll("\\D", "");
		return digits.substring(0, Math.min(8, digits.length()));
	}
}
