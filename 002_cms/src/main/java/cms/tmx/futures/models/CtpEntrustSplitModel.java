/*
 * Turns one futures order entry into one or more entrusts, each with a side, an open/close flag
 * and a margin amount. split runs two passes chosen by instructionType. For "0" to "2" it takes
 * side and flag from the order type string, then on XSGE or XINE breaks a close order into
 * close-yesterday and close-today parts sized from the account distribution. For "3" and "4" it
 * copies side and flag from the instruction and only prices the entrust. Callers set
 * instructionType, refItem, today and accDis before split, and con and buySide are set for each
 * entrust before getAmt reads them.
 */
package cms.tmx.futures.models;

import cms.tmx.define.BsDict;
import cms.tmx.entity.data.CtpContract;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.futures.entrust.EntrustFactory;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.CtpPositionModel;
import cms.tmx.trade.entrust.FutureSingleEntrust;

import cmx.tmx.data.IContractService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Instances keep the settings from the setters between calls, so every value a split depends on
 * must be set again, or still hold, before the next call.
 */
@Creatable()
public class CtpEntrustSplitModel {
	/*
	 * 申报拆单流程：1.先判定委托的开平标识。如果是上期所的平仓，做平仓拆单，不是就只计算金额。
	 * 2.是上期所的平仓拆单，进入第二步，将平仓单拆成 平昨 和 平今
	 * 3.将第二步分出来的平昨，平今分别按数量乘价格乘乘数乘保证金率，求出金额
	 */
	private boolean today;
	/**
	 * Its market decides whether close splitting applies, and its scale sets the rounding of every
	 * amount.
	 */
	private CtpRefItem refItem;
	/**
	 * Selects both passes of split; only "0" to "4" produce entrusts.
	 */
	private String instructionType;
	/**
	 * Read only in do4To6Split, so it must be set before splitting for types "0" to "2".
	 */
	private CtpAccountDistribution accDis;
	private MxNode ocFlag;
	/**
	 * Shared flag nodes, handed by reference to every entrust they mark, with raw codes "67"
	 * (close), "79" (open) and "84" (close today), the codes getAmt and do4To6Split compare.
	 */
	private MxNode close = MxNodeFactory.create("position_effect", "67");
	private MxNode open = MxNodeFactory.create("position_effect", "79");
	private MxNode closeToday = MxNodeFactory.create("position_effect", "84");
	@Inject
	CtpPositionModel pstModel;
	@Inject
	private IContractService contractService;

	/**
	 * Scratch state for getAmt: the contract and buy/sell side of the entrust currently being
	 * priced.
	 */
	private CtpContract con;
	private boolean buySide;
	@Inject
	private EntrustFactory ef;

	public void setRefItem(CtpRefItem item) {
		this.refItem = item;
	}

	/**
	 * Returns the entrusts to submit, with en itself always first when any are returned.
	 */
	public List<FutureSingleEntrust> split(FutureSingleEntrust en,
			String type, Instruction instruction) throws Exception {
		List<FutureSingleEntrust> list = new LinkedList<FutureSingleEntrust>();
		// An empty type returns an empty list and leaves en untouched.
		if (type.isEmpty())
			return list;

		// A null instructionType makes this string switch throw NullPointerException, and any
		// value outside "0" to "4" leaves the list empty.
		switch (instructionType) {
		case "0":
		case "1":
		case "2":
			do2To4Split(en, list, type);
			break;
		case "3":
		case "4":
			en.setSide(instruction.getOrderAdvice().getSide());
			// The integer flag becomes its decimal string so it can match the raw codes that
			// getAmt compares.
			this.ocFlag = MxNodeFactory.create("position_effect",
					Integer.toString(instruction.getOrderAdvice().getOcFlag()));
			en.setOffsetFlag(ocFlag);
			list.add(en);
			break;
		}
		switch (instructionType) {
		case "0":
		case "1":
		case "2":
			do4To6Split(list);
			break;
		case "3":
		case "4":
			// No splitting here; each entrust's contract and side are set first because getAmt
			// reads them from the fields.
			for (FutureSingleEntrust future : list) {
				this.con = this.contractService.getContract("FUTURES",
						future.getMarket(), future.getSec(),
						future.getBrokerId(), future.getInvestorId());
				this.buySide = future.getSide() == BsDict.BUY;
				future.setAmt(getAmt(future.getOffsetFlag(), future.getPrice(),
						future.getQuantity()));
			}
			break;
		}
		return list;
	}

	/**
	 * 2-4单拆不同条件下的单
	 * 
	 * @param en
	 * @param list
	 * @param type
	 */
	private void do2To4Split(FutureSingleEntrust en,
			List<FutureSingleEntrust> list, String type) {
		switch (type) {
		case "order_open_buy":
			en.setSide(BsDict.BUY);
			en.setOffsetFlag(open);
			break;
		case "order_close_sell":
			en.setSide(BsDict.SELL);
			en.setOffsetFlag(close);
			break;
		case "order_close_buy":
			en.setSide(BsDict.BUY);
			en.setOffsetFlag(close);
			break;
		case "order_open_sell":
			en.setSide(BsDict.SELL);
			en.setOffsetFlag(open);
			break;
		case "order_buy":
			en.setSide(BsDict.BUY);
			// Buying first closes short positions: with quantity 5 and canCloseShort 3 the order
			// opens, and with quantity 3 it closes.
			long canCloseVol = en.getCanCloseShort();
			if (en.getQuantity() > canCloseVol)
				en.setOffsetFlag(open);
			else
				en.setOffsetFlag(close);
			break;
		case "order_sell":
			en.setSide(BsDict.SELL);
			canCloseVol = en.getCanCloseLong();
			if (en.getQuantity() > canCloseVol)
				en.setOffsetFlag(open);
			else
				en.setOffsetFlag(close);
		}
		// en is added even when type matches no case, keeping whatever side and flag it already
		// had.
		list.add(en);
	}

	/**
	 * 4-6拆分平仓情况
	 * 
	 * @param list
	 * @throws Exception
	 */
	public List<FutureSingleEntrust> do4To6Split(List<FutureSingleEntrust> list)
			throws Exception {
		/*
		 * 1.判定是平多，平空 2.判定平今平昨 3.对可平数量做判定是大于平仓量还是小于，是就不拆，不是就按逻辑拆
		 */
		List<FutureSingleEntrust> forList = new LinkedList<FutureSingleEntrust>();
		// Iterates over a snapshot because new parts are appended to list inside the loop, which
		// would break a live iterator; the appended parts are not visited again.
		forList.addAll(list);
		for (FutureSingleEntrust en : forList) {
			this.con = this.contractService.getContract("FUTURES",
					en.getMarket(), en.getSec(), en.getBrokerId(),
					en.getInvestorId());
			this.buySide = en.getSide() == BsDict.BUY;
			// Only a plain close ("67") on XSGE or XINE with a FUT reference item is split, and
			// every other entrust goes to the else branch and is only priced.
			if ("67".equals(en.getOffsetFlag().getRaw()) && isXSGE()) {// 拆单
				// A sell closes longs; the today flag picks which bucket is used first.
				if (en.getSide() == BsDict.SELL) {// 说明是平多拆单
					if (!isToday()) {// 是平多，且是平昨
						// If yesterday's long quantity covers the order, it stays one close
						// entrust.
						if (this.accDis.getCanCloseYdLong() >= en.getQuantity()) {
							en.setOffsetFlag(close);
							en.setAmt(getAmt(en.getOffsetFlag(), en.getPrice(),
									en.getQuantity()));
							continue;
						} else {
							// Otherwise the order splits, for example quantity 10 with 4 closable
							// yesterday gives a new close entrust of 4 and turns en into
							// close-today 6.
							FutureSingleEntrust enFirst = this.ef.createSingle(
									en.getAcc(), en.getSecAcc());
							if (this.accDis.getCanCloseYdLong() > 0) {
								copyEn(en, enFirst);
								enFirst.setOffsetFlag(close);
								// The available count is truncated to a whole number of lots.
								enFirst.setQuantity(new Double(this.accDis
										.getCanCloseYdLong()).longValue());
								enFirst.setAmt(getAmt(
										enFirst.getOffsetFlag(),
										enFirst.getPrice(),
										enFirst.getQuantity()));
								// Appended after the original, so en keeps its position in the
								// list.
								list.add(enFirst);

							}
							en.setOffsetFlag(closeToday);
							en.setQuantity(en.getQuantity()
									- enFirst.getQuantity());
							en.setAmt(getAmt(en.getOffsetFlag(), en.getPrice(),
									en.getQuantity()));
						}

					} else if (isToday()) {// 平多，且是平今
						if (this.accDis.getCanCloseTdLong() >= en.getQuantity()) {
							en.setOffsetFlag(closeToday);
							en.setAmt(getAmt(en.getOffsetFlag(), en.getPrice(),
									en.getQuantity()));
							continue;
						} else {
							FutureSingleEntrust enFirst = this.ef.createSingle(
									en.getAcc(), en.getSecAcc());
							if (this.accDis.getCanCloseTdLong() > 0) {
								copyEn(en, enFirst);
								enFirst.setOffsetFlag(closeToday);
								enFirst.setQuantity(new Double(this.accDis
										.getCanCloseTdLong()).longValue());

								enFirst.setAmt(getAmt(
										enFirst.getOffsetFlag(),
										enFirst.getPrice(),
										enFirst.getQuantity()));
								list.add(enFirst);

							}
							en.setOffsetFlag(close);
							en.setQuantity(en.getQuantity()
									- enFirst.getQuantity());
							en.setAmt(getAmt(en.getOffsetFlag(), en.getPrice(),
									en.getQuantity()));
						}
					}
				}
				// A buy closes shorts and mirrors the sell logic using the short-side counts.
				if (en.getSide() == BsDict.BUY) {
					if (!isToday()) {// 是平空，且是平昨
						if (this.accDis.getCanCloseYdShort() >= en
								.getQuantity()) {
							en.setOffsetFlag(close);
							en.setAmt(getAmt(en.getOffsetFlag(), en.getPrice(),
									en.getQuantity()));
							continue;
						} else {
							FutureSingleEntrust enFirst = this.ef.createSingle(
									en.getAcc(), en.getSecAcc());
							if (this.accDis.getCanCloseYdShort() > 0) {
								copyEn(en, enFirst);
								enFirst.setOffsetFlag(close);
								enFirst.setQuantity(new Double(this.accDis
										.getCanCloseYdShort()).longValue());
								enFirst.setAmt(getAmt(
										enFirst.getOffsetFlag(),
										enFirst.getPrice(),
										enFirst.getQuantity()));
								list.add(enFirst);
							}
							en.setOffsetFlag(closeToday);
							en.setQuantity(en.getQuantity()
									- enFirst.getQuantity());
							en.setAmt(getAmt(en.getOffsetFlag(), en.getPrice(),
									en.getQuantity()));
						}

					} else if (isToday()) {// 是平空，且是平今
						if (this.accDis.getCanCloseTdShort() >= en.getQuantity()) {
							en.setOffsetFlag(closeToday);
							en.setAmt(getAmt(en.getOffsetFlag(), en.getPrice(),
									en.getQuantity()));
							continue;
						} else {
							FutureSingleEntrust enFirst = this.ef.createSingle(
									en.getAcc(), en.getSecAcc());
							if (this.accDis.getCanCloseTdShort() > 0) {
								copyEn(en, enFirst);
								enFirst.setOffsetFlag(closeToday);
								enFirst.setQuantity(new Double(this.accDis
										.getCanCloseTdShort()).longValue());
								enFirst.setAmt(getAmt(
										enFirst.getOffsetFlag(),
										enFirst.getPrice(),
										enFirst.getQuantity()));
								list.add(enFirst);

							}
							en.setOffsetFlag(close);
							en.setQuantity(en.getQuantity()
									- enFirst.getQuantity());
							en.setAmt(getAmt(en.getOffsetFlag(), en.getPrice(),
									en.getQuantity()));
						}
					}
				}
			} else {
				// Opens, close-today orders and closes on other markets keep their flag and are
				// only priced.
				en.setAmt(getAmt(en.getOffsetFlag(), en.getPrice(),
						en.getQuantity()));
			}

		}
		// 经过了以上所有步骤，平昨，平今都已经拆分并算出金额
		return list;
	}

	/**
	 * 得到金额
	 * 
	 * @param ocFlag
	 * @param price
	 * @param quantity
	 * @return 金额，按合约参考信息的精度四舍五入
	 */
	private double getAmt(MxNode ocFlag, double price, long quantity) {
		// When no contract has been resolved, the amount is 0. In split types "3" and "4", con is
		// resolved for each entrust before its amount is computed.
		if (this.con == null)
			return 0d;
		// Here ocFlag is the parameter, which hides the field of the same name set in split.
		String offsetFlag = ocFlag.getRaw();
		// Opening uses the long margin ratio for a buy and the short one for a sell, and closing or
		// close-today uses the short margin ratio. Any other flag gives 0. The amount is price ×
		// quantity × underlying multiple × margin ratio × volume multiple, rounded half-up to the
		// reference item's scale. Example: 100 × 2 × 1 × 0.1 × 10 = 200.
		if ("79".equals(offsetFlag)) {
			// 开仓
			BigDecimal amt = BigDecimal
					.valueOf(price)
					.multiply(BigDecimal.valueOf(quantity))
					.multiply(
							BigDecimal.valueOf(this.con.getUnderlyingMultiple()
									.doubleValue()))
					.multiply(
							BigDecimal.valueOf(buySide ? this.con.getLongMarginRatio() : this.con.getShortMarginRatio()))
					.multiply(
							BigDecimal.valueOf(this.con.getVolumeMultiple()
									.doubleValue())).setScale(
							this.refItem.getScale(), RoundingMode.HALF_UP);
			return amt.doubleValue();
		}
		if ("67".equals(offsetFlag) || "84".equals(offsetFlag)) {
			// 平仓或平今
			BigDecimal amt = BigDecimal
					.valueOf(price)
					.multiply(BigDecimal.valueOf(quantity))
					.multiply(
							BigDecimal.valueOf(this.con.getUnderlyingMultiple()
									.doubleValue()))
					.multiply(
							BigDecimal.valueOf(this.con.getShortMarginRatio()))
					.multiply(
							BigDecimal.valueOf(this.con.getVolumeMultiple()
									.doubleValue())).setScale(
							this.refItem.getScale(), RoundingMode.HALF_UP);
			return amt.doubleValue();
		}
		return 0d;
	}

	/**
	 * copy old entrust's params to a new one
	 * 
	 * @param oldEn
	 * @param newEn
	 */
	private void copyEn(FutureSingleEntrust oldEn, FutureSingleEntrust newEn) {
		// Copies everything except quantity and amount, which the caller sets afterwards; the
		// copied offset flag is also replaced by the caller.
		newEn.setAcc(oldEn.getAcc());
		newEn.setSecAcc(oldEn.getSecAcc());
		newEn.setSecAccount(oldEn.getSecAccount());
		newEn.setMarket(oldEn.getMarket());
		newEn.setMarketGrp(oldEn.getMarketGrp());
		newEn.setSecType(oldEn.getSecType());
		newEn.setOrderType(oldEn.getOrderType());
		newEn.setPrice(oldEn.getPrice());
		newEn.setSec(oldEn.getSec());
		newEn.setSecName(oldEn.getSecName());
		newEn.setHedgeFlag(oldEn.getHedgeFlag());
		newEn.setOffsetFlag(oldEn.getOffsetFlag());
		newEn.setBrokerId(oldEn.getBrokerId());
		newEn.setInvestorId(oldEn.getInvestorId());
		newEn.setInvestorSecId(oldEn.getInvestorSecId());
		newEn.setSide(oldEn.getSide());
		newEn.setFundAccount(oldEn.getFundAccount());
		newEn.setCanCloseLong(oldEn.getCanCloseLong());
		newEn.setCanCloseShort(oldEn.getCanCloseShort());
		newEn.setCanOpenLong(oldEn.getCanOpenLong());
		newEn.setCanOpenShort(oldEn.getCanOpenShort());

		newEn.setCanCloseYdLong(oldEn.getCanCloseYdLong());
		newEn.setCanCloseTdLong(oldEn.getCanCloseTdLong());
		newEn.setCanCloseYdShort(oldEn.getCanCloseYdShort());
		newEn.setCanCloseTdShort(oldEn.getCanCloseTdShort());
	}

	/**
	 * True only for a FUT reference item whose market is XSGE or XINE.
	 */
	public Boolean isXSGE() {
		if (!isValidRef())
			return false;
		if (!("XSGE".equals(this.refItem.getMarket()) || "XINE"
				.equals(this.refItem.getMarket())))
			return false;
		return true;
	}

	/**
	 * A null reference item or any type other than "FUT" disables close splitting through isXSGE.
	 */
	public boolean isValidRef() {
		if (this.refItem == null)
			return false;
		if (!this.refItem.getType().equals("FUT"))
			return false;
		return true;
	}

	public boolean isToday() {
		return this.today;
	}

	public void setToday(boolean today) {
		this.today = today;
	}

	public void setInstructionType(String instructionType) {
		this.instructionType = instructionType;
	}

	public void setAccDis(CtpAccountDistribution accDis) {
		this.accDis = accDis;
	}
}
