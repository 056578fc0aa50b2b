/*
 * Holds one position record made of account, instrument, quantity list and statistics, and
 * flattens it into scalar fields for display. transformQty walks the PositionQty list and copies
 * each typed quantity into its own field, choosing securities or cash fields by account type.
 * setExtraFields copies names, status and cost figures from the instrument and the statistics. The
 * update overloads refresh an existing object in place, either from raw Positions data or from
 * another Position whose fields were already derived, and equality keys on instrument, security
 * account, trade date, sub type and status.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.core.SecSubType;
import cms.tmx.http.api.extra.PositionSummaryExtra;
import cms.tmx.javafx.obj.MxDirtyObj;
import cms.tmx.utils.MarketUtils;

import java.util.List;

public class Position extends MxDirtyObj
{
	private String investorId;	//	投资者账号
	private String inverstorSecId;	//	投资者账户
	private AccntType accntType;	//	账户类型
	private PosAccnt posAccnt;	//	账户信息
	private Instrument instrument;	//	产品信息
	private List<PositionQty> posQty;	//	持仓信息
	private PosStatistic posStatistic;	//	持仓统计
	private PosExtra posExtra;	//	额外科目信息
	private String trdDate = "";	//	交易日
	private PositionSummaryExtra object;
	private SecSubType secSubType;
	
	/**
	 * Quantities filled by transformQty from posQty or copied by update(Position); being
	 * transient, they are skipped by serialization.
	 */
	transient double sodQty = 0;
	transient double intraDayQty = 0;
	transient double frozenQty = 0;
	/**
	 * Balance, available and withdrawable amounts come in two sets: transformQty fills the sec
	 * ones for ACCNT_TYPE_SEC and the cash ones for ACCNT_TYPE_CASH, leaving the other set
	 * untouched.
	 */
	transient double secBalance = 0;
	transient double secAvail = 0;
	transient double secWithDraw = 0;
	transient double cashBalance = 0;
	transient double cashAvail = 0;	
	transient double cashWithDraw = 0;
	transient double marginQty = 0;
	transient double receivable = 0;
	transient double payable = 0;
	
	private String secAccntId;	//	账户Id(不加托管前缀/Account Id(without prefix))
	private String cashAccntId;	//	资金账户Id
	
	/**
	 * Display copies of instrument data filled by setExtraFields; market holds the name
	 * MarketUtils returns for the instrument's market id, not the id itself.
	 */
	private transient String securityId = "";
	private transient String securityName = "";
	private transient String market = "";
	private transient String unit;
	/**
	 * cost, holdCostAmt, buyCost and todayRealizedPl come from posStatistic in setExtraFields,
	 * while marketValue, yield, floatPnl, totalProfit, closePrice and percent are only set through
	 * their setters and nothing in this class computes them.
	 */
	private transient double cost = 0;
	private transient double holdCostAmt = 0;
	private transient double marketValue = 0;
	private transient double buyCost = 0;
	private transient double yield = 0;
	private transient double floatPnl = 0;
	private transient double totalProfit = 0;
	private transient double todayRealizedPl = 0;
	/**
	 * Unlike the neighbouring price fields, nowPrice is not transient, so serialization keeps it.
	 */
	private double nowPrice = 0;
	private transient double closePrice = 0;
	private transient double percent = 0;
	
	private String side = "";
	/**
	 * Own copy of the status, set by setExtraFields from posStatistic; hashCode and equals use
	 * this field, while unique and transformQty read posStatistic directly.
	 */
	private int status = 0;
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Concatenates security account id, security id and statistic status with no separator, so
	 * account A1, security 600000 and status 104 give A1600000104. posAccnt, instrument and
	 * posStatistic must all be set or this throws NullPointerException.
	 */
	public String unique()
	{
		return new StringBuilder().append(getPosAccnt().getSecAccntId()).append(getInstrument().getSecurityId()).append(getPosStatistic().getStatus()).toString();
	}
	
	/**
	 * Mixes the same seven values that equals compares, so equal positions hash alike; instrument
	 * and posAccnt must be non-null. Because status is included, changing it while the object sits
	 * in a hash-based collection changes its hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((instrument.getSecurityId() == null) ? 0 : instrument.getSecurityId().hashCode());
		result = prime * result + ((instrument.getMarket() == null) ? 0 : instrument.getMarket().hashCode());
		result = prime * result + ((instrument.getSecurityType() == null) ? 0 : instrument.getSecurityType().hashCode());
		result = prime * result + ((posAccnt.getSecAccntId() == null) ? 0 : posAccnt.getSecAccntId().hashCode());
		result = prime * result + ((trdDate == null) ? 0 : trdDate.hashCode());
		result = prime * result + ((secSubType == null) ? 0 : secSubType.hashCode());
		result = prime * result + status;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Position other = (Position) obj;
		if (instrument.getSecurityId() == null) {
			if (other.getInstrument().getSecurityId() != null)
				return false;
		} else if (!instrument.getSecurityId().equals(other.getInstrument().getSecurityId()))
			return false;
		if (instrument.getMarket() == null) {
			if (other.getInstrument().getMarket() != null)
				return false;
		} else if (!instrument.getMarket().equals(other.getInstrument().getMarket()))
			return false;
		if (instrument.getSecurityType() == null) {
			if (other.getInstrument().getSecurityType() != null)
				return false;
		} else if (!instrument.getSecurityType().equals(other.getInstrument().getSecurityType()))
			return false;
		if (posAccnt.getSecAccntId() == null) {
			if (other.getPosAccnt().getSecAccntId() != null)
				return false;
		} else if (!posAccnt.getSecAccntId().equals(other.getPosAccnt().getSecAccntId()))
			return false;
		if (trdDate == null) {
			if (other.getTrdDate() != null)
				return false;
		} else if (!trdDate.equals(other.getTrdDate()))
			return false;
		if (secSubType == null) {
			if (other.getSecSubType() != null)
				return false;
		} else if (!secSubType.equals(other.getSecSubType()))
			return false;
		if (status != other.status)
			return false;
		return true;
	}

	/**
	 * Dispatches on the runtime type to one of the private overloads; any other type, including
	 * null, is ignored.
	 */
	public void update(Object obj)
	{
		if (obj instanceof Position)
		{
			Position position =  Position.class.cast(obj);
			update(position);
		}
		else if (obj instanceof Positions)
		{
			Positions positions =  Positions.class.cast(obj);
			update(positions);
		}
	}
	
	/**
	 * Takes the raw parts from a Positions object but leaves the derived quantity and display
	 * fields as they were; those change only when transformQty and setExtraFields run again.
	 */
	private void update(Positions p)
	{
		setAccntType(p.getAccntType());
		setPosAccnt(p.getPosAccnt());
		setInstrument(p.getInstrument());
		setPosQty(p.getPosQty());
		setPosExtra(p.getPosExtra());
		setTrdDate(p.getTrdDate());
	}
	
	/**
	 * Copies identity and already-derived fields from another Position instead of recomputing
	 * them. accntType, posQty, posExtra, trdDate, secSubType, status, securityName and the cost
	 * and price figures are not copied, so trdDate, secSubType and status in the equality key stay
	 * those of this object.
	 */
	private void update(Position p)
	{
		setUnit(p.getUnit());
		setSodQty(p.getSodQty());
		setIntraDayQty(p.getIntraDayQty());
		setFrozenQty(p.getFrozenQty());
		setSecBalance(p.getSecBalance());
		setSecAvail(p.getSecAvail());
		setSecWithDraw(p.getSecWithDraw());
		setCashBalance(p.getCashBalance());
		setCashAvail(p.getCashAvail());
		setCashWithDraw(p.getCashWithDraw());
		setMarginQty(p.getMarginQty());
		setPosAccnt(p.getPosAccnt());
		setInstrument(p.getInstrument());
		setPosStatistic(p.getPosStatistic());
		setReceivable(p.getReceivable());
		setPayable(p.getPayable());
		setObject(p.getObject());
		setInvestorId(p.getInvestorId());
		setInverstorSecId(p.getInverstorSecId());
		setSecurityId(p.getSecurityId());
		setMarket(p.getMarket());
		setSecAccntId(p.getSecAccntId());
		setCashAccntId(p.getCashAccntId());
	}
	
	/**
	 * When posStatistic is set, only entries carrying its status count; without it every entry
	 * counts. Later entries of the same type overwrite earlier ones, unlisted types are ignored,
	 * and fields with no matching entry keep their old values rather than dropping to 0. Example:
	 * statistic status 104 with entries (Sod, 104, 500), (Sod, 0, 300), (Intraday, 104, 200) gives
	 * sodQty 500 and intraDayQty 200.
	 */
	public void transformQty()
	{
		if (posQty == null)
		{
			return;
		}
		for(PositionQty position : posQty)
		{
			if (getPosStatistic() != null && position.getStatus() != getPosStatistic().getStatus())
			{
				continue;
			}

			if (position.getType() == PosType.kPosTypeSod)
			{
				sodQty = position.getLongQty();
			}
			else if (position.getType() == PosType.kPosTypeIntraday)
			{
				intraDayQty = position.getLongQty();
			}
			else if (position.getType() == PosType.kPosTypeFrozen)
			{
				frozenQty = position.getLongQty();
			}
			else if (position.getType() == PosType.kPosTypeMargin)
			{
				marginQty = position.getLongQty();
			}
			else if (position.getType() == PosType.kPosTypeReceivable)
			{
				receivable = position.getLongQty();
			}
			else if (position.getType() == PosType.kPosTypePayable)
			{
				payable = position.getLongQty();
			}
			else if (position.getType() == PosType.kPosTypeBalance)
			{
				// For an account type other than securities or cash, the balance value is dropped;
				// the same split applies to available and withdrawable amounts below.
				if (accntType == AccntType.ACCNT_TYPE_SEC)
				{
					secBalance = position.getLongQty();
				}
				else if (accntType == AccntType.ACCNT_TYPE_CASH)
				{
					cashBalance = position.getLongQty();
				}
			}
			else if (position.getType() == PosType.kPosTypeAvail)
			{
				if (accntType == AccntType.ACCNT_TYPE_SEC)
				{
					secAvail = position.getLongQty();
				}
				else if (accntType == AccntType.ACCNT_TYPE_CASH)
				{
					cashAvail = position.getLongQty();
				}
			}
			else if (position.getType() == PosType.kPosTypeSyncWithDraw)
			{
				if (accntType == AccntType.ACCNT_TYPE_SEC)
				{
					secWithDraw = position.getLongQty();
				}
				else if (accntType == AccntType.ACCNT_TYPE_CASH)
				{
					cashWithDraw = position.getLongQty();
				}
			}
		}
	}
	
	/**
	 * Each block is skipped when its source is null, leaving earlier values in place. Because
	 * status feeds hashCode, running this changes the hash of a position whose statistic status
	 * differs from its stored status.
	 */
	public void setExtraFields()
	{
		if(getInstrument() != null) {
			setSecurityId(getInstrument().getSecurityId());
			setSecurityName(getInstrument().getSymbol());
			setMarket(MarketUtils.getMarketNameById(getInstrument().getMarket()));
		}
		if (getPosStatistic() != null) {
			setStatus(getPosStatistic().getStatus());
		}
		if (getPosStatistic() != null) {
			setCost(getPosStatistic().getCost());
			setHoldCostAmt(getPosStatistic().getHoldCostAmt());
			setBuyCost(getPosStatistic().getBuyCost());
			// Only preRealPnl is rounded to three decimals before subtracting: realPnl 12.5 and
			// preRealPnl 2.12345 give Math.round(2123.45) = 2123, then 2.123, so 10.377.
			setTodayRealizedPl(getPosStatistic().getRealPnl() - Math.round(getPosStatistic().getPreRealPnl() * 1000)/1000.0);
		}
	}
	
	public double getReceivable() {
		return receivable;
	}

	public void setReceivable(double receivable) {
		this.receivable = receivable;
	}

	public double getPayable() {
		return payable;
	}

	public void setPayable(double payable) {
		this.payable = payable;
	}

	public AccntType getAccntType() {
		return accntType;
	}

	public void setAccntType(AccntType accntType) {
		this.accntType = accntType;
	}

	public PosAccnt getPosAccnt() {
		return posAccnt;
	}

	public void setPosAccnt(PosAccnt posAccnt) {
		this.posAccnt = posAccnt;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public List<PositionQty> getPosQty() {
		return posQty;
	}

	public void setPosQty(List<PositionQty> posQty) {
		this.posQty = posQty;
	}

	public PosStatistic getPosStatistic() {
		return posStatistic;
	}

	public void setPosStatistic(PosStatistic posStatistic) {
		this.posStatistic = posStatistic;
	}

	public PosExtra getPosExtra() {
		return posExtra;
	}

	public void setPosExtra(PosExtra posExtra) {
		this.posExtra = posExtra;
	}

	public double getSodQty() {
		return sodQty;
	}

	public void setSodQty(double sodQty) {
		this.sodQty = sodQty;
	}

	public double getIntraDayQty() {
		return intraDayQty;
	}

	public void setIntraDayQty(double intraDayQty) {
		this.intraDayQty = intraDayQty;
	}

	public double getFrozenQty() {
		return frozenQty;
	}

	public void setFrozenQty(double frozenQty) {
		this.frozenQty = frozenQty;
	}

	public double getSecBalance() {
		return secBalance;
	}

	public void setSecBalance(double secBalance) {
		this.secBalance = secBalance;
	}

	public double getSecAvail() {
		return secAvail;
	}

	public void setSecAvail(double secAvail) {
		this.secAvail = secAvail;
	}

	public double getCashBalance() {
		return cashBalance;
	}

	public void setCashBalance(double cashBalance) {
		this.cashBalance = cashBalance;
	}

	public double getCashAvail() {
		return cashAvail;
	}

	public void setCashAvail(double cashAvail) {
		this.cashAvail = cashAvail;
	}

	public double getMarginQty() {
		return marginQty;
	}

	public void setMarginQty(double marginQty) {
		this.marginQty = marginQty;
	}

	public String getTrdDate() {
		return trdDate;
	}

	public void setTrdDate(String trdDate) {
		this.trdDate = trdDate;
	}

	public PositionSummaryExtra getObject() {
		return object;
	}

	public void setObject(PositionSummaryExtra object) {
		this.object = object;
	}

	public SecSubType getSecSubType() {
		return secSubType;
	}


	public void setSecSubType(SecSubType secSubType) {
		this.secSubType = secSubType;
	}


	public String getInvestorId() {
		return investorId;
	}


	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}


	public String getInverstorSecId() {
		return inverstorSecId;
	}


	public void setInverstorSecId(String inverstorSecId) {
		this.inverstorSecId = inverstorSecId;
	}


	public String getSecurityId() {
		return securityId;
	}


	public void setSecurityId(String securityId) {
		this.securityId = securityId;
	}


	public String getMarket() {
		return market;
	}


	public void setMarket(String market) {
		this.market = market;
	}


	public String getSecAccntId() {
		return secAccntId;
	}


	public void setSecAccntId(String secAccntId) {
		this.secAccntId = secAccntId;
	}


	public String getCashAccntId() {
		return cashAccntId;
	}


	public void setCashAccntId(String cashAccntId) {
		this.cashAccntId = cashAccntId;
	}


	public String getUnit() {
		return unit;
	}


	public void setUnit(String unit) {
		this.unit = unit;
	}


	public String getSecurityName() {
		return securityName;
	}


	public void setSecurityName(String securityName) {
		this.securityName = securityName;
	}


	public double getCost() {
		return cost;
	}


	public void setCost(double cost) {
		this.cost = cost;
	}


	public double getHoldCostAmt() {
		return holdCostAmt;
	}


	public void setHoldCostAmt(double holdCostAmt) {
		this.holdCostAmt = holdCostAmt;
	}


	public double getMarketValue() {
		return marketValue;
	}


	public void setMarketValue(double marketValue) {
		this.marketValue = marketValue;
	}


	public double getBuyCost() {
		return buyCost;
	}


	public void setBuyCost(double buyCost) {
		this.buyCost = buyCost;
	}


	public double getYield() {
		return yield;
	}


	public void setYield(double yield) {
		this.yield = yield;
	}


	public double getFloatPnl() {
		return floatPnl;
	}


	public void setFloatPnl(double floatPnl) {
		this.floatPnl = floatPnl;
	}


	public double getTotalProfit() {
		return totalProfit;
	}


	public void setTotalProfit(double totalProfit) {
		this.totalProfit = totalProfit;
	}


	public double getTodayRealizedPl() {
		return todayRealizedPl;
	}


	public void setTodayRealizedPl(double todayRealizedPl) {
		this.todayRealizedPl = todayRealizedPl;
	}


	public double getNowPrice() {
		return nowPrice;
	}


	public void setNowPrice(double nowPrice) {
		this.nowPrice = nowPrice;
	}


	public double getClosePrice() {
		return closePrice;
	}


	public void setClosePrice(double closePrice) {
		this.closePrice = closePrice;
	}


	public double getPercent() {
		return percent;
	}


	public void setPercent(double percent) {
		this.percent = percent;
	}


	/**
	 * Filled by transformQty from kPosTypeSyncWithDraw entries on securities accounts;
	 * cashWithDraw takes the same entries on cash accounts.
	 */
	public double getSecWithDraw() {
		return secWithDraw;
	}


	public void setSecWithDraw(double secWithDraw) {
		this.secWithDraw = secWithDraw;
	}


	public double getCashWithDraw() {
		return cashWithDraw;
	}


	public void setCashWithDraw(double cashWithDraw) {
		this.cashWithDraw = cashWithDraw;
	}


	/**
	 * side is only stored: nothing in this class reads it, and it is not part of equals or
	 * hashCode.
	 */
	public String getSide() {
		return side;
	}


	public void setSide(String side) {
		this.side = side;
	}
}
