/*
 * Holds one securities position as JavaFX properties and keeps it current from several kinds of
 * input. update(Object) dispatches on the runtime type. A protobuf ExtPosition runs the base
 * update, then unpacks its packed extra into a CCS position message and maps that message field by
 * field with rounding. Another CcsPosition is copied, and basket items set only account, security,
 * market and type. Frozen volume, standard volume and the profit-and-loss rate are derived during
 * these updates; updateProfit recomputes the float-based figures from capitalization and cost, and
 * updateCalValue copies market-driven figures from another instance. calAmountByMarketAndSecType
 * turns quantity and price into an amount, using a per-market multiplier for the BOND and STD_BOND
 * types.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.entity.trade.basket.BasketAlgoItem;
import cms.tmx.entity.trade.instruction.BasketSecurityInst;

import com.google.protobuf.InvalidProtocolBufferException;

import java.math.BigDecimal;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CcsPosition extends Position {

	/**
	 * Whole-number available volume. The protocol update truncates the available quantity into it,
	 * while canVolDouble keeps the fraction, so an avail of 600.7 gives 600 here and 600.7 there.
	 */
	private LongProperty canVol = new SimpleLongProperty(0);
	private double canVolDouble = 0.0;
	/**
	 * Derived, not received: the protocol update sets it to total volume minus available volume
	 * minus pledged-in volume.
	 */
	private DoubleProperty frozenVol = new SimpleDoubleProperty(0);
	private LongProperty totalVol = new SimpleLongProperty(0);
	private DoubleProperty buyIn = new SimpleDoubleProperty(0);
	private DoubleProperty buyInFrozen = new SimpleDoubleProperty(0);
	private DoubleProperty sellOut = new SimpleDoubleProperty(0);
	private DoubleProperty sellOutFrozen = new SimpleDoubleProperty(0);
	private DoubleProperty net = new SimpleDoubleProperty(0);
	/**
	 * The plain double fields below notify no listeners; only the property-typed fields report
	 * changes to bound views.
	 */
	private double transferIn;
	private double transferOut;
	private double manualFrozen;
	private double manualUnfrozen;
	private DoubleProperty buyInAmount = new SimpleDoubleProperty(0);
	private DoubleProperty sellOutAmount = new SimpleDoubleProperty(0);
	private DoubleProperty impawnIn = new SimpleDoubleProperty(0);
	private int impawnInFrozen;
	private double impawnOut;
	private double availImpawnOut;
	private double standardTicket;
	private double standardTicketFrozen;

	/**
	 * profit is capitalization minus the stored carried cost amount, forced to zero for STD_BOND;
	 * totalProfit adds carryRealizedPl to it.
	 */
	private DoubleProperty profit = new SimpleDoubleProperty(0);
	private DoubleProperty totalProfit = new SimpleDoubleProperty(0);
	private DoubleProperty cost = new SimpleDoubleProperty(0);
	private DoubleProperty buyCost = new SimpleDoubleProperty(0);
	private DoubleProperty buyCostAmt = new SimpleDoubleProperty(0);

	/**
	 * Holds carryRealizedPl rounded to two decimals when set by the protocol update.
	 */
	private DoubleProperty realizedPl = new SimpleDoubleProperty(0);// 已实现盈亏
	private DoubleProperty todayRealizedPl = new SimpleDoubleProperty(0);
	private DoubleProperty yield = new SimpleDoubleProperty(0);
	private DoubleProperty carryYield = new SimpleDoubleProperty(0);
	private DoubleProperty costAmt = new SimpleDoubleProperty(0);

	private DoubleProperty nowPrice = new SimpleDoubleProperty(0);
	private DoubleProperty percent = new SimpleDoubleProperty(0);
	private DoubleProperty capitalization = new SimpleDoubleProperty(0);
	private DoubleProperty curDividend = new SimpleDoubleProperty(0);
	private DoubleProperty preCapitalization = new SimpleDoubleProperty(0);
	private DoubleProperty preTotalQty = new SimpleDoubleProperty(0);
	private DoubleProperty reduceQty = new SimpleDoubleProperty(0);
	private double limitedReduceQty;
	private DoubleProperty preFrozenQty = new SimpleDoubleProperty(0);

	/**
	 * Written by updateProfit, the copy path and updateCalValue. The protocol update never writes
	 * it, yet reads it when computing plRate.
	 */
	private DoubleProperty floatPl = new SimpleDoubleProperty(0);// 浮动盈亏
	private DoubleProperty totalPl = new SimpleDoubleProperty(0);
	private DoubleProperty capitalPrecent = new SimpleDoubleProperty(0);
	private DoubleProperty totalProfitLossPrecent = new SimpleDoubleProperty(0);
	private LongProperty countVarition = new SimpleLongProperty(0);
	private DoubleProperty costVarition = new SimpleDoubleProperty(0);
	private DoubleProperty todayFloatPl = new SimpleDoubleProperty(0);// 当日浮动盈亏
	private DoubleProperty todayRealPl = new SimpleDoubleProperty(0);
	private DoubleProperty todayTotalPl = new SimpleDoubleProperty(0);
	private DoubleProperty priceFloatPercent = new SimpleDoubleProperty(0);

	private DoubleProperty preBuyCostAmt = new SimpleDoubleProperty(0);
	private StringProperty totalStockPercent = new SimpleStringProperty("");

	/**
	 * Cost amount recomputed from totalVol and carryBuyCost through calAmountByMarketAndSecType,
	 * so bond types get the market multiplier. It is the divisor for plRate.
	 */
	private DoubleProperty carryBuyCostAmtNew = new SimpleDoubleProperty(0);
	// 成本
	private DoubleProperty preCarryBuyCostAmt = new SimpleDoubleProperty(0);
	private DoubleProperty carryBuyCostAmt = new SimpleDoubleProperty(0);
	private DoubleProperty carryBuyCost = new SimpleDoubleProperty(0);

	private DoubleProperty preCarryRealizedPl = new SimpleDoubleProperty(0);
	private DoubleProperty carryRealizedPl = new SimpleDoubleProperty(0);

// 首发限售股添加属性：限售股类型（带看时间）、流通状态、股权分置
	protected StringProperty restrictedSecurityType = new SimpleStringProperty("");
	protected StringProperty circulationType = new SimpleStringProperty("");
	protected StringProperty equityType = new SimpleStringProperty("");
	protected StringProperty listingYear = new SimpleStringProperty("");

	/**
	 * Set by the protocol update only; the copy path leaves this object's value in place.
	 */
	private DoubleProperty preRealizedPl = new SimpleDoubleProperty(0);
	private double closePrice = 0.0;
	private double exchangeRate;
	/**
	 * Set only through setRefItem; none of the update or copy paths read or write it.
	 */
	private PledgeInfo refItem;
	private DoubleProperty avail = new SimpleDoubleProperty(0);// 股份数
	/**
	 * Derived as reduceQty minus preTotalQty plus totalVol, rounded half-down to a whole number.
	 */
	private DoubleProperty totalVolStd = new SimpleDoubleProperty(0);

	/**
	 * Float profit divided by carryBuyCostAmtNew to two decimals, forced to 0.0 when the divisor
	 * is exactly zero.
	 */
	private DoubleProperty plRate = new SimpleDoubleProperty(0);
	/**
	 * Boxed, so it stays null until setSell is called; unboxing that null in a condition throws
	 * NullPointerException.
	 */
	private Boolean sell;

	private DoubleProperty carryBuyCostAmtRate = new SimpleDoubleProperty(0);
	private DoubleProperty posiCapitalRate = new SimpleDoubleProperty(0);

	private static final Logger logger = LogManager.getLogger(CcsPosition.class);

	/**
	 * Key built by appending extSecAccId and then secId with no separator. StringBuilder writes a
	 * null value as the text null, so a missing id still yields a string.
	 */
	public String unique() {
		return new StringBuilder().append(this.getExtSecAccId()).append(this.getSecId()).toString();
	}

	/**
	 * A null or unrecognised object matches no branch and changes nothing. Only the ExtPosition
	 * branch can throw the caught exception. If the packed extra is not a CcsExtPositionExtra,
	 * unpack fails after super.update has already applied the base fields, leaving new base values
	 * beside old CCS values.
	 */
	@Override
	public void update(Object obj) {
		try {
			if (obj instanceof PPositionService.ExtPosition) {
				super.update(obj);
				PPositionService.ExtPosition position = PPositionService.ExtPosition.class
						.cast(obj);
				// The packed object is a protobuf Any. unpack checks its type URL against the
				// requested class and throws InvalidProtocolBufferException on a mismatch before
				// parsing.
				PCcsExtra.CcsExtPositionExtra ccs = position.getObject()
						.unpack(PCcsExtra.CcsExtPositionExtra.class);
				PCcsExtra.CcsPosition ccsP = PCcsExtra.CcsPosition.class.cast(ccs.getPosition());
				// Resolves to the protected protocol overload because ccsP is statically the
				// message type. super.update has run first, so the getSecType and getMarket reads
				// inside see whatever the base update stored.
				this.update(ccsP);
			} else if (obj instanceof PPositionService.SubPosition) {
				// A SubPosition carries no CCS extra, so only base fields change.
				super.update(obj);
			} else if (obj instanceof CcsPosition) {
				super.update(obj);
				CcsPosition pos = CcsPosition.class.cast(obj);
				// Resolves to the private copy overload, not back to update(Object), because pos
				// is statically CcsPosition.
				this.update(pos);
			} else if (obj instanceof BasketSecurityInst) {
				// Basket inputs skip super.update and change only identity fields, not figures.
				this.update(BasketSecurityInst.class.cast(obj));
			} else if (obj instanceof BasketAlgoItem) {
				this.update(BasketAlgoItem.class.cast(obj));
			}
		} catch (InvalidProtocolBufferException e) {
			// Only the message text is logged and the exception is not rethrown, so callers see
			// the same outcome as a successful update.
			logger.error(e.getMessage());
		}
	}

	/**
	 * Copies the displayed figures from another instance as already computed, with no re-rounding;
	 * totalVolStd and plRate are recomputed instead of copied. Fields not listed here keep this
	 * object's values, among them preRealizedPl, the trading day, refItem and sell.
	 */
	private void update(CcsPosition po) {
		this.setTotalVol(po.getTotalVol());
		this.setBuyIn(po.getBuyIn());
		this.setSellOut(po.getSellOut());
		this.setBuyInAmount(po.getBuyInAmount());
		this.setSellOutAmount(po.getSellOutAmount());
		this.setImpawnIn(po.getImpawnIn());
		this.setAvailImpawnOut(po.getAvailImpawnOut());
		this.setProfit(po.getProfit());
		this.setTotalProfit(po.getTotalProfit());
		this.setCost(po.getCost());
		this.setBuyCost(po.getBuyCost());
		this.setBuyCostAmt(po.getBuyCostAmt());
		this.setRealizedPl(po.getRealizedPl());
		this.setYield(po.getYield());
		this.setCarryYield(po.getCarryYield());
		this.setCapitalization(po.getCapitalization());
		this.setFrozenVol(po.getFrozenVol());
		this.setCanVol(po.getCanVol());
		this.setCanVolDouble(po.getCanVolDouble());
		this.setNowPrice(po.getNowPrice());
		this.setPercent(po.getPercent());
		this.setPreTotalQty(po.getPreTotalQty());
		this.setPreCapitalization(po.getPreCapitalization());
		this.setCurDividend(po.getCurDividend());
		this.setCostAmt(po.getCostAmt());
		this.setReduceQty(po.getReduceQty());
		this.setLimitedReduceQty(po.getLimitedReduceQty());
		this.setSellOutFrozen(po.getSellOutFrozen());
		this.setManualFrozen(po.getManualFrozen());
		this.setManualUnfrozen(po.getManualUnfrozen());
		this.setTransferIn(po.getTransferIn());
		this.setTransferOut(po.getTransferOut());
		this.setTodayRealizedPl(po.getTodayRealizedPl());
		this.setBuyInFrozen(po.getBuyInFrozen());
		this.setPreFrozenQty(po.getPreFrozenQty());
		this.setPreBuyCostAmt(po.getPreBuyCostAmt());
		this.setFloatPl(po.getFloatPl());
		this.setTotalPl(po.getTotalPl());
		this.setCountVarition(po.getCountVarition());
		this.setCostVarition(po.getCostVarition());
		this.setTodayFloatPl(po.getTodayFloatPl());
		this.setTodayRealPl(po.getTodayRealPl());
		this.setTodayTotalPl(po.getTodayTotalPl());
		this.setPriceFloatPercent(po.getPriceFloatPercent());
		this.setCapitalPrecent(po.getCapitalPrecent());
		this.setTotalProfitLossPrecent(po.getTotalProfitLossPrecent());
		this.setClosePrice(po.getClosePrice());
		this.setTotalStockPercent(po.getTotalStockPercent());
		this.setPreCarryBuyCostAmt(po.getPreCarryBuyCostAmt());
		this.setCarryRealizedPl(po.getCarryRealizedPl());
		this.setCarryBuyCostAmt(po.getCarryBuyCostAmt());
		this.setCarryBuyCostAmtNew(po.getCarryBuyCostAmtNew());
		this.setCarryBuyCost(po.getCarryBuyCost());
		this.setPreCarryRealizedPl(po.getPreCarryRealizedPl());
		this.setRestrictedSecurityType(po.getRestrictedSecurityType());
		this.setCirculationType(po.getCirculationType());
		this.setEquityType(po.getEquityType());
		this.setListingYear(po.getListingYear());
		this.setNet(po.getNet());
		this.setExchangeRate(po.getExchangeRate());
		// These base-class values are copied here but not set by the protocol update.
		this.setInverstorSecId(po.getInverstorSecId());
		this.setCounterName(po.getCounterName());
		this.setAvail(po.getAvail());
		// Recomputed from po's quantities with half-down rounding to scale 0 (rounding mode 5).
		// For example, reduceQty 100, preTotalQty 1000 and totalVol 1500 give 600.0.
		this.setTotalVolStd(
				new BigDecimal(po.getReduceQty() - po.getPreTotalQty() + po.getTotalVol()).setScale(0, 5).doubleValue());
		// Must follow the copies of floatPl and carryBuyCostAmtNew above, because it reads both
		// back from this object. A floatPl of 1000 over 10000 gives 0.1.
		this.setPlRate(
				formatScale(this.getCarryBuyCostAmtNew() == 0.0 ? 0.0 : this.getFloatPl() / this.getCarryBuyCostAmtNew(), 2));

		this.setCarryBuyCostAmtRate(po.getCarryBuyCostAmtRate());
		this.setPosiCapitalRate(po.getPosiCapitalRate());

	}

	/**
	 * 将协议中的持仓数据映射到本对象
	 * 
	 * @param po
	 */
	protected void update(PCcsExtra.CcsPosition po) {

		// Maps the message with rounding and derives volumes and profit, but never writes floatPl,
		// todayFloatPl or totalPl; call updateProfit afterwards when those must reflect the new
		// cost. Protobuf string getters return an empty string rather than null, so this emptiness
		// check is the only presence test, and all four restricted-share fields are replaced or
		// kept together.
		if (!po.getRestrictedSecurityType().isEmpty()) {
			this.setRestrictedSecurityType(po.getRestrictedSecurityType());
			this.setCirculationType(po.getCirculationType());
			this.setEquityType(po.getEquityType());
			this.setListingYear(po.getListingYear());
		}

		// carryBuyCost and carryBuyCostAmt are set again below rounded to three decimals, and
		// those rounded values are what remain. carryRealizedPl set here is read later for
		// totalProfit.
		this.setPreCarryBuyCostAmt(po.getPreCarryBuyCostAmt());
		this.setCarryRealizedPl(po.getCarryRealizedPl());
		this.setCarryBuyCostAmt(po.getCarryBuyCostAmt());
		this.setCarryBuyCost(po.getCarryBuyCost());
		this.setPreCarryRealizedPl(po.getPreCarryRealizedPl());

		this.setTotalVol(po.getTotalVol());
		this.setBuyIn(po.getBuyIn());
		this.setSellOut(po.getSellOut());
		this.setBuyInAmount(po.getBuyInAmount());
		this.setSellOutAmount(po.getSellOutAmount());
		this.setImpawnIn(po.getImpawnIn());
		this.setAvailImpawnOut(po.getAvailImpawnOut());

		// Math.round(x * 10000.0) / 10000.0 rounds to four decimals with ties toward positive
		// infinity, so 3.14159 becomes 3.1416. The other prices and amounts use 1000.0 and keep
		// three decimals.
		this.setCost(Math.round(po.getCost() * 10000.0) / 10000.0);
		// costAmt comes from the message's hold cost amount.
		this.setCostAmt(Math.round(po.getHoldCostAmt() * 1000.0) / 1000.0);

		this.setBuyCost(Math.round(po.getBuyCost() * 1000.0) / 1000.0);
		this.setBuyCostAmt(Math.round(po.getBuyCostAmt() * 1000.0) / 1000.0);
		this.setCarryBuyCost(Math.round(po.getCarryBuyCost() * 1000.0) / 1000.0);
		this.setCarryBuyCostAmt(Math.round(po.getCarryBuyCostAmt() * 1000.0) / 1000.0);
		// nowPrice is taken from the message's last price, rounded to three decimals.
		this.setNowPrice(Math.round(po.getLastPx() * 1000.0) / 1000.0);
		// Rounded twice: 12.3456 becomes 12.346 at three decimals, then 12.35 through formatScale.
		this.setRealizedPl(formatScale(Math.round(po.getCarryRealizedPl() * 1000.0) / 1000.0, 2));
		// Same difference as todayRealPl below, but kept to three decimals, whereas todayRealPl is
		// rounded half-up to two.
		this.setTodayRealizedPl(
				Math.round((po.getCarryRealizedPl() - po.getPreCarryRealizedPl()) * 1000.0) / 1000.0);

		this.setCapitalization(po.getCapitalization());
		// Frozen volume is whatever is neither available nor pledged in. Total 1000, avail 600 and
		// impawnIn 100 give 300.
		this.setFrozenVol(po.getTotalVol() - po.getAvail() - po.getImpawnIn());
		// The cast truncates toward zero, so fractional availability is kept only in canVolDouble.
		this.setCanVol((long) po.getAvail());
		this.setCanVolDouble(po.getAvail());
		this.setPreTotalQty(po.getPreTotalQty());
		this.setPreCapitalization(po.getPreCapitalization());
		this.setCurDividend(po.getCurDividend());
		this.setReduceQty(po.getReduceQty());
		this.setLimitedReduceQty(po.getLimitedReduceQty());

		// secType is read from this object, not from the message. If it is unset, the comparison
		// is false and the non-bond branch runs.
		if ("STD_BOND".equals(this.getSecType())) {
			this.setProfit(0.0);
			this.setTotalProfit(0.0);
		} else {
			// Profit uses the message's carryBuyCostAmt, not carryBuyCostAmtNew: capitalization
			// 11000 and cost 10000 give 1000.0. totalProfit then adds the carryRealizedPl set
			// earlier in this method.
			this.setProfit(
					Math.round((po.getCapitalization() - po.getCarryBuyCostAmt()) * 1000.0) / 1000.0);
			this.setTotalProfit(this.getProfit() + this.getCarryRealizedPl());
		}

		this.setTradingDay(po.getTradingDay());
		this.setSellOutFrozen(po.getSellOutFrozen());
		this.setManualFrozen(po.getManualFrozen());
		this.setManualUnfrozen(po.getManualUnfrozen());
		this.setTransferIn(po.getTransferIn());
		this.setTransferOut(po.getTransferOut());
		// buyInFrozen takes the message's getBuyInNodeal value.
		this.setBuyInFrozen(po.getBuyInNodeal());
		this.setPreFrozenQty(po.getPreFrozenQty());
		this.setPreBuyCostAmt(po.getPreBuyCostAmt());

		// longValue truncates toward zero, so a total of 1500 and a previous total of 1000.5 give
		// 499.
		this.setCountVarition(
				Double.valueOf(po.getTotalVol() - po.getPreTotalQty()).longValue());
		// Change in carried cost since the previous snapshot, left unrounded.
		this.setCostVarition(po.getCarryBuyCostAmt() - po.getPreCarryBuyCostAmt());
		this.setTodayRealPl(formatScale(po.getCarryRealizedPl() - po.getPreCarryRealizedPl(), 2));

		this.setPreRealizedPl(po.getPreRealizedPl());
		this.setExchangeRate(po.getExchangeRate());
		// Reads totalVol and carryBuyCost back from this object, so it must stay after both are
		// set above; the market comes from the base fields. A null secType makes the switch in
		// calAmountByMarketAndSecType throw NullPointerException.
		this.setCarryBuyCostAmtNew(calAmountByMarketAndSecType(this.getMarket().getRaw(), this.getSecType(),
				this.getTotalVol(), this.getCarryBuyCost()));

		this.setAvail(po.getAvail());
		// Same half-down whole-number rule as the copy path.
		this.setTotalVolStd(new BigDecimal(po.getReduceQty() - po.getPreTotalQty() + po.getTotalVol()).setScale(0, 5)
				.doubleValue());

		// floatPl is not written in this method, so the rate pairs the new cost amount with the
		// float profit left by the last updateProfit, copy or updateCalValue.
		this.setPlRate(
				formatScale(this.getCarryBuyCostAmtNew() == 0.0 ? 0.0 : this.getFloatPl() / this.getCarryBuyCostAmtNew(), 2));
	}

	/**
	 * Rounds half-up (rounding mode 4) on the exact binary value of d. So 2.675, stored as
	 * slightly less, becomes 2.67 at scale 2, while 2.5 at scale 0 becomes 3. A NaN or infinite d
	 * makes the BigDecimal constructor throw NumberFormatException. The plRate calls check for a
	 * zero divisor before dividing, so a zero cost yields 0.0 rather than an infinite quotient.
	 */
	private double formatScale(double d, int scale) {
		return new BigDecimal(d).setScale(scale, 4).doubleValue();
	}

	/**
	 * Sets only identity fields from a basket algo item and leaves every figure as it was. The
	 * market is written through the existing market object rather than replaced.
	 */
	private void update(BasketAlgoItem item) {
		this.setExtAccId(item.getExtAccntId());
		this.setSecId(item.getCode());
		this.getMarket().setRaw(item.getMarket().getRaw());
		this.setExtSecAccId(item.getExtSecAccntId());
		this.setSecType(item.getType());
	}

	/**
	 * Same identity mapping for a basket instruction, whose market arrives as a raw value.
	 */
	private void update(BasketSecurityInst inst) {
		this.setExtAccId(inst.getExtAccntId());
		this.setSecId(inst.getSecurityId());
		this.getMarket().setRaw(inst.getMarket());
		this.setExtSecAccId(inst.getExtSecAccntId());
		this.setSecType(inst.getSecurityType());

	}

	/**
	 * Recomputes the float-based figures from values already on this object, in dependency order:
	 * carryBuyCostAmtNew first, then floatPl from it, then todayFloatPl, totalPl and plRate from
	 * floatPl. For example, capitalization 11000, totalVol 1000 and carryBuyCost 10 on an ordinary
	 * type give a cost amount of 10000 and a floatPl of 1000.0.
	 */
	public void updateProfit() {
		this.setCarryBuyCostAmtNew(calAmountByMarketAndSecType(this.getMarket().getRaw(), this.getSecType(),
				this.getTotalVol(), this.getCarryBuyCost()));

		this.setFloatPl(formatScale(getCapitalization() - this.getCarryBuyCostAmtNew(), 2));// 根据市值和成本价重新计算浮动盈亏

		// Same zero-profit rule as the protocol update. Profit still uses the stored
		// carryBuyCostAmt rather than the recomputed amount.
		if ("STD_BOND".equals(this.getSecType())) {
			this.setProfit(0.0);
			this.setTotalProfit(0.0);
		} else {
			this.setProfit(
					Math.round((this.getCapitalization() - this.getCarryBuyCostAmt()) * 1000.0) / 1000.0);
			this.setTotalProfit(this.getProfit() + this.getCarryRealizedPl());
		}

		// Today's float is the float now minus yesterday's float. With floatPl 1000,
		// preCapitalization 10500 and preCarryBuyCostAmt 10000 it is 500.0, kept to four decimals
		// while the others keep two.
		this.setTodayFloatPl(formatScale(this.getFloatPl() - (this.getPreCapitalization() - this.getPreCarryBuyCostAmt()), 4));
		// Float plus carried realized profit, so 1000 plus 200 gives 1200.0.
		this.setTotalPl(formatScale(this.getFloatPl() + this.getCarryRealizedPl(), 2));
		// With floatPl 1000 and a cost amount of 10000 this gives 0.1; a zero cost amount gives
		// 0.0.
		this.setPlRate(formatScale(
				this.getCarryBuyCostAmtNew() == 0.0 ? 0.0 : this.getFloatPl() / this.getCarryBuyCostAmtNew(), 2));
	}

	/**
	 * Static, so it needs no position instance. Switching on a null secType throws
	 * NullPointerException. market is compared by calling equals on the literal, so a null market
	 * simply takes the non-XSHG multiplier.
	 */
	public static double calAmountByMarketAndSecType(String market, String secType, double qty, double price) {
		switch (secType) {
		case "BOND":// 国债回购
			// BOND: qty 100 at price 2.5 gives 2500.0 on XSHG and 250.0 elsewhere.
			return qty * price * ("XSHG".equals(market) ? 10 : 1);// qty * price：价格✘面额（数量）
		case "STD_BOND":// 标准券
			// STD_BOND ignores price: 20 units give 20000.0 on XSHG and 2000.0 elsewhere.
			return qty * ("XSHG".equals(market) ? 1000 : 100);// qty： 张数
		default:
			// Any other type, including an empty string, is plain quantity times price.
			return qty * price; // 股数✘价格
		}
	}

	/**
	 * The property accessors return the live property object, so a view bound to it follows every
	 * setter and every update path. Binding the property itself with bind() would make those
	 * setters, and so the updates, throw RuntimeException.
	 */
	public DoubleProperty buyInProperty() {
		return buyIn;
	}

	public double getBuyIn() {
		return buyInProperty().get();
	}

	public void setBuyIn(double buyIn) {
		buyInProperty().set(buyIn);
	}

	public DoubleProperty sellOutProperty() {
		return sellOut;
	}

	public double getSellOut() {
		return sellOutProperty().get();
	}

	public void setSellOut(double sellOut) {
		sellOutProperty().set(sellOut);
	}

	public DoubleProperty buyInAmountProperty() {
		return buyInAmount;
	}

	public double getBuyInAmount() {
		return buyInAmountProperty().get();
	}

	public void setBuyInAmount(double buyInAmount) {
		buyInAmountProperty().set(buyInAmount);
	}

	public DoubleProperty sellOutAmountProperty() {
		return sellOutAmount;
	}

	public double getSellOutAmount() {
		return sellOutAmountProperty().get();
	}

	public void setSellOutAmount(double sellOutAmount) {
		sellOutAmountProperty().set(sellOutAmount);
	}

	public DoubleProperty impawnInProperty() {
		return impawnIn;
	}

	public double getImpawnIn() {
		return impawnInProperty().get();
	}

	public void setImpawnIn(double impawnIn) {
		impawnInProperty().set(impawnIn);
	}

	public DoubleProperty profitProperty() {
		return profit;
	}

	public double getProfit() {
		return profitProperty().get();
	}

	public void setProfit(double profit) {
		profitProperty().set(profit);
	}

	public DoubleProperty costProperty() {
		return cost;
	}

	public double getCost() {
		return costProperty().get();
	}

	public void setCost(double cost) {
		costProperty().set(cost);
	}

	public DoubleProperty capitalizationProperty() {
		return capitalization;
	}

	public double getCapitalization() {
		return capitalizationProperty().get();
	}

	public void setCapitalization(double capitalization) {
		capitalizationProperty().set(capitalization);
	}

	/**
	 * A JavaFX property's set notifies listeners only when the new value differs, so repeated
	 * updates with unchanged values cause no redraw.
	 */
	public LongProperty canVolProperty() {
		return canVol;
	}

	public long getCanVol() {
		return canVolProperty().get();
	}

	public void setCanVol(long canVol) {
		canVolProperty().set(canVol);
	}

	public DoubleProperty frozenVolProperty() {
		return frozenVol;
	}

	public double getFrozenVol() {
		return frozenVolProperty().get();
	}

	public void setFrozenVol(double frozenVol) {
		frozenVolProperty().set(frozenVol);
	}

	public LongProperty totalVolProperty() {
		return totalVol;
	}

	/**
	 * Returned as a long; calAmountByMarketAndSecType widens it to double when computing the cost
	 * amount.
	 */
	public long getTotalVol() {
		return totalVolProperty().get();
	}

	public void setTotalVol(long totalVol) {
		totalVolProperty().set(totalVol);
	}

	public PledgeInfo getRefItem() {
		return refItem;
	}

	public void setRefItem(PledgeInfo refItem) {
		this.refItem = refItem;
	}

	/**
	 * Plain field, so changes here are not observable by listeners.
	 */
	public double getAvailImpawnOut() {
		return availImpawnOut;
	}

	public void setAvailImpawnOut(double availImpawnOut) {
		this.availImpawnOut = availImpawnOut;
	}

	/**
	 * Declared final, so a subclass cannot redirect nowPrice to another property, unlike the
	 * accessors left unmarked.
	 */
	public final DoubleProperty nowPriceProperty() {
		return nowPrice;
	}

	public final double getNowPrice() {
		return nowPriceProperty().get();
	}

	public final void setNowPrice(double nowPrice) {
		nowPriceProperty().set(nowPrice);
	}

	public DoubleProperty curDividendProperty() {
		return curDividend;
	}

	public double getCurDividend() {
		return curDividendProperty().get();
	}

	public void setCurDividend(double curDividend) {
		curDividendProperty().set(curDividend);
	}

	public DoubleProperty preCapitalizationProperty() {
		return preCapitalization;
	}

	public double getPreCapitalization() {
		return preCapitalizationProperty().get();
	}

	public void setPreCapitalization(double preCapitalization) {
		preCapitalizationProperty().set(preCapitalization);
	}

	public DoubleProperty preTotalQtyProperty() {
		return preTotalQty;
	}

	public double getPreTotalQty() {
		return preTotalQtyProperty().get();
	}

	public void setPreTotalQty(double preTotalQty) {
		preTotalQtyProperty().set(preTotalQty);
	}

	public final DoubleProperty costAmtProperty() {
		return this.costAmt;
	}

	public final double getCostAmt() {
		return this.costAmtProperty().get();
	}

	public final void setCostAmt(double costAmt) {
		this.costAmtProperty().set(costAmt);
	}

	public double getLimitedReduceQty() {
		return limitedReduceQty;
	}

	public void setLimitedReduceQty(double limitedReduceQty) {
		this.limitedReduceQty = limitedReduceQty;
	}

	public final DoubleProperty yieldProperty() {
		return this.yield;
	}

	public final double getYield() {
		return this.yieldProperty().get();
	}

	public final void setYield(double yield) {
		this.yieldProperty().set(yield);
	}

	public final DoubleProperty buyCostProperty() {
		return this.buyCost;
	}

	public final double getBuyCost() {
		return this.buyCostProperty().get();
	}

	public final void setBuyCost(double buyCost) {
		this.buyCostProperty().set(buyCost);
	}

	public final DoubleProperty percentProperty() {
		return this.percent;
	}

	public final double getPercent() {
		return this.percentProperty().get();
	}

	public final void setPercent(double percent) {
		this.percentProperty().set(percent);
	}

	public final DoubleProperty realizedPlProperty() {
		return this.realizedPl;
	}

	public final double getRealizedPl() {
		return this.realizedPlProperty().get();
	}

	public final void setRealizedPl(double realizedPl) {
		this.realizedPlProperty().set(realizedPl);
	}

	public double getManualFrozen() {
		return manualFrozen;
	}

	public void setManualFrozen(double manualFrozen) {
		this.manualFrozen = manualFrozen;
	}

	public double getManualUnfrozen() {
		return manualUnfrozen;
	}

	public void setManualUnfrozen(double manualUnfrozen) {
		this.manualUnfrozen = manualUnfrozen;
	}

	public double getTransferIn() {
		return transferIn;
	}

	public void setTransferIn(double transferIn) {
		this.transferIn = transferIn;
	}

	public double getTransferOut() {
		return transferOut;
	}

	public void setTransferOut(double transferOut) {
		this.transferOut = transferOut;
	}

	public final DoubleProperty totalProfitProperty() {
		return this.totalProfit;
	}

	public final double getTotalProfit() {
		return this.totalProfitProperty().get();
	}

	public final void setTotalProfit(double totalProfit) {
		this.totalProfitProperty().set(totalProfit);
	}

	public final DoubleProperty todayRealizedPlProperty() {
		return this.todayRealizedPl;
	}

	public final double getTodayRealizedPl() {
		return this.todayRealizedPlProperty().get();
	}

	public final void setTodayRealizedPl(double todayRealizedPl) {
		this.todayRealizedPlProperty().set(todayRealizedPl);
	}

	public final DoubleProperty sellOutFrozenProperty() {
		return this.sellOutFrozen;
	}

	public final double getSellOutFrozen() {
		return this.sellOutFrozenProperty().get();
	}

	public final void setSellOutFrozen(double sellOutFrozen) {
		this.sellOutFrozenProperty().set(sellOutFrozen);
	}

	public final DoubleProperty buyInFrozenProperty() {
		return this.buyInFrozen;
	}

	public final double getBuyInFrozen() {
		return this.buyInFrozenProperty().get();
	}

	public final void setBuyInFrozen(double buyInFrozen) {
		this.buyInFrozenProperty().set(buyInFrozen);
	}

	public final DoubleProperty preFrozenQtyProperty() {
		return this.preFrozenQty;
	}

	public final double getPreFrozenQty() {
		return this.preFrozenQtyProperty().get();
	}

	public final void setPreFrozenQty(double preFrozenQty) {
		this.preFrozenQtyProperty().set(preFrozenQty);
	}

	public final DoubleProperty buyCostAmtProperty() {
		return this.buyCostAmt;
	}

	public final double getBuyCostAmt() {
		return this.buyCostAmtProperty().get();
	}

	public final void setBuyCostAmt(double buyCostAmt) {
		this.buyCostAmtProperty().set(buyCostAmt);
	}

	public final DoubleProperty capitalPrecentProperty() {
		return this.capitalPrecent;
	}

	public final double getCapitalPrecent() {
		return this.capitalPrecentProperty().get();
	}

	public final void setCapitalPrecent(double capitalPrecent) {
		this.capitalPrecentProperty().set(capitalPrecent);
	}

	public final DoubleProperty totalProfitLossPrecentProperty() {
		return this.totalProfitLossPrecent;
	}

	public final double getTotalProfitLossPrecent() {
		return this.totalProfitLossPrecentProperty().get();
	}

	public final void setTotalProfitLossPrecent(double totalProfitLossPrecent) {
		this.totalProfitLossPrecentProperty().set(totalProfitLossPrecent);
	}

	public final LongProperty countVaritionProperty() {
		return this.countVarition;
	}

	public final long getCountVarition() {
		return this.countVaritionProperty().get();
	}

	public final void setCountVarition(long countVarition) {
		this.countVaritionProperty().set(countVarition);
	}

	public final DoubleProperty costVaritionProperty() {
		return this.costVarition;
	}

	public final double getCostVarition() {
		return this.costVaritionProperty().get();
	}

	public final void setCostVarition(double costVarition) {
		this.costVaritionProperty().set(costVarition);
	}

	public final DoubleProperty priceFloatPercentProperty() {
		return this.priceFloatPercent;
	}

	public final double getPriceFloatPercent() {
		return this.priceFloatPercentProperty().get();
	}

	public final void setPriceFloatPercent(double priceFloatPercent) {
		this.priceFloatPercentProperty().set(priceFloatPercent);
	}

	public DoubleProperty preBuyCostAmtProperty() {
		return preBuyCostAmt;
	}

	public double getPreBuyCostAmt() {
		return preBuyCostAmtProperty().get();
	}

	public void setPreBuyCostAmt(double preBuyCostAmt) {
		preBuyCostAmtProperty().set(preBuyCostAmt);
	}

	/**
	 * Among the update methods here, only the copy path sets it.
	 */
	public double getClosePrice() {
		return closePrice;
	}

	public void setClosePrice(double closePrice) {
		this.closePrice = closePrice;
	}

	public final DoubleProperty floatPlProperty() {
		return this.floatPl;
	}

	public final double getFloatPl() {
		return this.floatPlProperty().get();
	}

	public final void setFloatPl(double floatPl) {
		this.floatPlProperty().set(floatPl);
	}

	public final DoubleProperty totalPlProperty() {
		return this.totalPl;
	}

	public final double getTotalPl() {
		return this.totalPlProperty().get();
	}

	public final void setTotalPl(double totalPl) {
		this.totalPlProperty().set(totalPl);
	}

	public final DoubleProperty todayRealPlProperty() {
		return this.todayRealPl;
	}

	public final double getTodayRealPl() {
		return this.todayRealPlProperty().get();
	}

	public final void setTodayRealPl(double todayRealPl) {
		this.todayRealPlProperty().set(todayRealPl);
	}

	public final DoubleProperty todayTotalPlProperty() {
		return this.todayTotalPl;
	}

	public final double getTodayTotalPl() {
		return this.todayTotalPlProperty().get();
	}

	public final void setTodayTotalPl(double todayTotalPl) {
		this.todayTotalPlProperty().set(todayTotalPl);
	}

	public final DoubleProperty todayFloatPlProperty() {
		return this.todayFloatPl;
	}

	public final double getTodayFloatPl() {
		return this.todayFloatPlProperty().get();
	}

	public final void setTodayFloatPl(double todayFloatPl) {
		this.todayFloatPlProperty().set(todayFloatPl);
	}

	public final StringProperty totalStockPercentProperty() {
		return this.totalStockPercent;
	}

	public final String getTotalStockPercent() {
		return this.totalStockPercentProperty().get();
	}

	public final void setTotalStockPercent(String totalStockPercent) {
		this.totalStockPercentProperty().set(totalStockPercent);
	}

	/**
	 * Copies only the market-driven figures from another instance, leaving volumes and costs
	 * unchanged; a null argument is ignored. plRate is computed from the other object's floatPl
	 * and carryBuyCostAmtNew rather than its stored plRate. This object's own carryBuyCostAmtNew
	 * is not copied, so the two objects' cost amounts may differ afterwards.
	 */
	public void updateCalValue(CcsPosition ccsPosition) {
		if (ccsPosition == null) {
			return;
		}
		this.setNowPrice(ccsPosition.getNowPrice());
		this.setYield(ccsPosition.getYield());
		this.setCarryYield(ccsPosition.getCarryYield());
		this.setCapitalization(ccsPosition.getCapitalization());
		this.setPriceFloatPercent(ccsPosition.getPriceFloatPercent());
		this.setPercent(ccsPosition.getPercent());

		this.setFloatPl(ccsPosition.getFloatPl());
		this.setTodayFloatPl(ccsPosition.getTodayFloatPl());
		this.setTotalPl(ccsPosition.getTotalPl());

		this.setCapitalPrecent(ccsPosition.getCapitalPrecent());
		this.setTotalProfitLossPrecent(ccsPosition.getTotalProfitLossPrecent());
		this.setTodayTotalPl(ccsPosition.getTodayTotalPl());
		this.setPlRate(formatScale(ccsPosition.getCarryBuyCostAmtNew() == 0.0 ? 0.0
				: ccsPosition.getFloatPl() / ccsPosition.getCarryBuyCostAmtNew(), 2));
	}

	public DoubleProperty preCarryBuyCostAmtProperty() {
		return this.preCarryBuyCostAmt;
	}

	public double getPreCarryBuyCostAmt() {
		return this.preCarryBuyCostAmtProperty().get();
	}

	public void setPreCarryBuyCostAmt(double preCarryBuyCostAmt) {
		this.preCarryBuyCostAmtProperty().set(preCarryBuyCostAmt);
	}

	public DoubleProperty carryBuyCostAmtProperty() {
		return this.carryBuyCostAmt;
	}

	public double getCarryBuyCostAmt() {
		return this.carryBuyCostAmtProperty().get();
	}

	public void setCarryBuyCostAmt(double carryBuyCostAmt) {
		this.carryBuyCostAmtProperty().set(carryBuyCostAmt);
	}

	public DoubleProperty carryBuyCostProperty() {
		return this.carryBuyCost;
	}

	public double getCarryBuyCost() {
		return this.carryBuyCostProperty().get();
	}

	public void setCarryBuyCost(double carryBuyCost) {
		this.carryBuyCostProperty().set(carryBuyCost);
	}

	public DoubleProperty preCarryRealizedPlProperty() {
		return this.preCarryRealizedPl;
	}

	public double getPreCarryRealizedPl() {
		return this.preCarryRealizedPlProperty().get();
	}

	public void setPreCarryRealizedPl(double preCarryRealizedPl) {
		this.preCarryRealizedPlProperty().set(preCarryRealizedPl);
	}

	public DoubleProperty carryRealizedPlProperty() {
		return this.carryRealizedPl;
	}

	public double getCarryRealizedPl() {
		return this.carryRealizedPlProperty().get();
	}

	public void setCarryRealizedPl(double carryRealizedPl) {
		this.carryRealizedPlProperty().set(carryRealizedPl);
	}

	public DoubleProperty carryYieldProperty() {
		return this.carryYield;
	}

	public double getCarryYield() {
		return this.carryYieldProperty().get();
	}

	public void setCarryYield(double carryYield) {
		this.carryYieldProperty().set(carryYield);
	}

	/**
	 * Fractional counterpart of canVol, set from the same available quantity.
	 */
	public double getCanVolDouble() {
		return canVolDouble;
	}

	public void setCanVolDouble(double canVolDouble) {
		this.canVolDouble = canVolDouble;
	}

	public final StringProperty restrictedSecurityTypeProperty() {
		return this.restrictedSecurityType;
	}

	public final String getRestrictedSecurityType() {
		return this.restrictedSecurityTypeProperty().get();
	}

	public final void setRestrictedSecurityType(String restrictedSecurityType) {
		this.restrictedSecurityTypeProperty().set(restrictedSecurityType);
	}

	public final StringProperty circulationTypeProperty() {
		return this.circulationType;
	}

	public final String getCirculationType() {
		return this.circulationTypeProperty().get();
	}

	public final void setCirculationType(String circulationType) {
		this.circulationTypeProperty().set(circulationType);
	}

	public final StringProperty equityTypeProperty() {
		return this.equityType;
	}

	public final String getEquityType() {
		return this.equityTypeProperty().get();
	}

	public final void setEquityType(String equityType) {
		this.equityTypeProperty().set(equityType);
	}

	public final StringProperty listingYearProperty() {
		return this.listingYear;
	}

	public final String getListingYear() {
		return this.listingYearProperty().get();
	}

	public final void setListingYear(String listingYear) {
		this.listingYearProperty().set(listingYear);
	}

	public final DoubleProperty preRealizedPlProperty() {
		return this.preRealizedPl;
	}

	public final double getPreRealizedPl() {
		return this.preRealizedPlProperty().get();
	}

	public final void setPreRealizedPl(double preRealizedPl) {
		this.preRealizedPlProperty().set(preRealizedPl);
	}

	public final DoubleProperty netProperty() {
		return this.net;
	}

	public final double getNet() {
		return this.netProperty().get();
	}

	public final void setNet(double net) {
		this.netProperty().set(net);
	}

	public double getExchangeRate() {
		return exchangeRate;
	}

	public void setExchangeRate(double exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	public final DoubleProperty carryBuyCostAmtNewProperty() {
		return this.carryBuyCostAmtNew;
	}

	public final double getCarryBuyCostAmtNew() {
		return this.carryBuyCostAmtNewProperty().get();
	}

	public final void setCarryBuyCostAmtNew(double carryBuyCostAmtNew) {
		this.carryBuyCostAmtNewProperty().set(carryBuyCostAmtNew);
	}

	public final DoubleProperty availProperty() {
		return this.avail;
	}

	public final double getAvail() {
		return this.availProperty().get();
	}

	public final void setAvail(double avail) {
		this.availProperty().set(avail);
	}

	/**
	 * Derived value: anything set directly is replaced by the next update or copy.
	 */
	public final DoubleProperty totalVolStdProperty() {
		return this.totalVolStd;
	}

	public final double getTotalVolStd() {
		return this.totalVolStdProperty().get();
	}

	public final void setTotalVolStd(double totalVolStd) {
		this.totalVolStdProperty().set(totalVolStd);
	}

	public final DoubleProperty reduceQtyProperty() {
		return this.reduceQty;
	}

	public final double getReduceQty() {
		return this.reduceQtyProperty().get();
	}

	public final void setReduceQty(double reduceQty) {
		this.reduceQtyProperty().set(reduceQty);
	}

	/**
	 * Derived by the update paths, updateProfit and updateCalValue, so a direct set lasts only
	 * until the next of those runs.
	 */
	public final DoubleProperty plRateProperty() {
		return this.plRate;
	}

	public final double getPlRate() {
		return this.plRateProperty().get();
	}

	public final void setPlRate(double plRate) {
		this.plRateProperty().set(plRate);
	}

	/**
	 * Returns the boxed field as is, null included.
	 */
	public Boolean isSell() {
		return sell;
	}

	public void setSell(Boolean sell) {
		this.sell = sell;
	}

	/**
	 * Set by the copy path only; the protocol update does not touch it or posiCapitalRate.
	 */
	public final DoubleProperty carryBuyCostAmtRateProperty() {
		return this.carryBuyCostAmtRate;
	}

	public final double getCarryBuyCostAmtRate() {
		return this.carryBuyCostAmtRateProperty().get();
	}

	public final void setCarryBuyCostAmtRate(double carryBuyCostAmtRate) {
		this.carryBuyCostAmtRateProperty().set(carryBuyCostAmtRate);
	}

	public final DoubleProperty posiCapitalRateProperty() {
		return this.posiCapitalRate;
	}

	public final double getPosiCapitalRate() {
		return this.posiCapitalRateProperty().get();
	}

	public final void setPosiCapitalRate(double posiCapitalRate) {
		this.posiCapitalRateProperty().set(posiCapitalRate);
	}

}
