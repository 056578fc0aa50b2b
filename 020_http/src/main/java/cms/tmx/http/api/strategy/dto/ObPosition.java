/*
 * Holds one observable position row, built from JavaFX properties so table cells and bindings see
 * each change. update(Object) checks the runtime type of its input and sends it to one of four
 * private overloads, each of which copies source fields into the properties. The PositionNew and
 * Position overloads also round prices and amounts and then derive floating and total profit, so
 * quantities and costs must be set before the profit step runs. equals and hashCode both use the
 * same key fields: security, market raw value, security type and subtype, investor ids, trade
 * date, portfolio, direction and status. Both read the market node, which the constructor creates,
 * so that node must stay non-null.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.core.SecSubType;
import cms.tmx.http.api.extra.PositionSummaryExtra;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxDirtyObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Mixes JavaFX properties, which fire change listeners, with plain fields (secType, status,
 * exMarket, openPrice, hkRate, direction and others), which fire nothing when set.
 */
public class ObPosition extends MxDirtyObj{

	/**
	 * Part of the equals/hashCode key.
	 */
	private StringProperty investorId=new SimpleStringProperty("");	//账户号
	private StringProperty investorName = new SimpleStringProperty(""); //投资者名称
	/**
	 * Part of the equals/hashCode key.
	 */
	private StringProperty investorSecId=new SimpleStringProperty("");	//股东号
	
	private AccntType accntType; 
	private PosAccnt posAccnt; 
	private Instrument instrument; 
	private List<PositionQty> posQty;
	/**
	 * Held only through its getter and setter; update(Position) reads the source object's
	 * statistics, not this field.
	 */
	private PosStatistic posStatistic; 
	private PosExtra posExtra;
	
	/**
	 * Part of the equals/hashCode key.
	 */
	private StringProperty trdDate=new SimpleStringProperty("");	//交易日期T
	private long updateTime; //最后更新时间
	private PositionSummaryExtra object; //object info
	
	private DoubleProperty sodQty=new SimpleDoubleProperty(0);				//期初持仓(股，点，手，手)
	private DoubleProperty intraDayQty=new SimpleDoubleProperty(0);		//当日持仓
	private DoubleProperty frozenQty=new SimpleDoubleProperty(0);			//冻结持仓
	/**
	 * Written by every update overload, but each source supplies it differently; update(Position)
	 * may fall back to the source's statistics.
	 */
	private DoubleProperty secBalance=new SimpleDoubleProperty(0);		//持仓数量
	private DoubleProperty secAvail=new SimpleDoubleProperty(0);			//可用数量
	private DoubleProperty secWithDraw=new SimpleDoubleProperty(0);	//可取数量	
	private DoubleProperty cashBalance=new SimpleDoubleProperty(0);		//现金余额（即资金余额）
	private DoubleProperty cashAvail=new SimpleDoubleProperty(0);			//可用资金
	private DoubleProperty cashWithDraw=new SimpleDoubleProperty(0);	//可取资金
	private DoubleProperty marginQty=new SimpleDoubleProperty(0);			//保证金
	private DoubleProperty receivable=new SimpleDoubleProperty(0);		//应收资金
	private DoubleProperty payable=new SimpleDoubleProperty(0);			//应付资金

	private StringProperty secAccntId=new SimpleStringProperty("");		//证券账户标识
	private StringProperty cashAccntId=new SimpleStringProperty("");		//资金账号
	private StringProperty securityId=new SimpleStringProperty("");		//证券内码
	/**
	 * A plain String, part of the key; the value "STD_BOND" makes the profit steps write zero
	 * instead of computing floating and total profit.
	 */
	private String secType = "";	//证券类型
	private StringProperty securityName=new SimpleStringProperty("");		//证券名称
	/**
	 * Starts holding null; update(PositionNew) always stores a value, using UNDEFINED when the
	 * instrument gives no subtype.
	 */
	private ObjectProperty<SecSubType> secSubType= new SimpleObjectProperty(); //证券类型\子类型
	/**
	 * The constructor replaces the initial null with a factory node. update(PositionNew) and
	 * update(Position) change that node's raw value in place, while update(ObPosition) stores the
	 * other row's node reference, so after that call both rows share one node.
	 */
	private ObjectProperty<MxNode> market=new SimpleObjectProperty();		//交易所
	
	private StringProperty unit=new SimpleStringProperty("");				//份额
	private StringProperty portfolioId=new SimpleStringProperty("");		//投资组合标识
	private StringProperty portfolioName=new SimpleStringProperty("");	//组合名称
	private StringProperty totalStockPercent=new SimpleStringProperty("");	//占比
	private DoubleProperty cost=new SimpleDoubleProperty(0);				//成本价
	private DoubleProperty holdCostAmt=new SimpleDoubleProperty(0);		//成本额
	private DoubleProperty marketValue=new SimpleDoubleProperty(0);		//市值
	private DoubleProperty capitalCNY=new SimpleDoubleProperty(0);		// 资产(净值)
	/**
	 * Only update(ObPosition) writes this; the other overloads leave it alone.
	 */
	private DoubleProperty net=new SimpleDoubleProperty(0);
	private DoubleProperty buyCost=new SimpleDoubleProperty(0);				//买入成本
	private DoubleProperty yield=new SimpleDoubleProperty(0);				//收益率(%)
	/**
	 * Derived by the profit step as market value minus buyCostAmt, rounded to three decimals.
	 */
	private DoubleProperty floatPnl=new SimpleDoubleProperty(0);			//浮动盈亏：市值-买入成本
	/**
	 * Derived as floatPnl plus realPnl, or 0 for STD_BOND securities.
	 */
	private DoubleProperty totalProfit=new SimpleDoubleProperty(0);				//总盈亏：浮动盈亏+实现盈亏
	private DoubleProperty todayRealizedPl=new SimpleDoubleProperty(0);		//本日盈亏
	private DoubleProperty realPnl=new SimpleDoubleProperty(0);				//实现盈亏
	private DoubleProperty nowPrice=new SimpleDoubleProperty(0);			//最新价
	private DoubleProperty closePrice=new SimpleDoubleProperty(0);		//收盘价
	
	private DoubleProperty percent=new SimpleDoubleProperty(0);			//浮动盈亏比
	private DoubleProperty buyInQty=new SimpleDoubleProperty(0);			//当日买入量
	private DoubleProperty sellOutQty=new SimpleDoubleProperty(0);		//当日卖出量
	private DoubleProperty buyInAmt=new SimpleDoubleProperty(0);			//当日买入额
	private DoubleProperty sellOutAmt=new SimpleDoubleProperty(0);		//当日卖出额
	private DoubleProperty cashDividend=new SimpleDoubleProperty(0);				//现金分红
	private DoubleProperty posDividend=new SimpleDoubleProperty(0);				//红股
	private StringProperty portGrpName=new SimpleStringProperty("");	// 组合组名
	private DoubleProperty buyCostAmt=new SimpleDoubleProperty(0);			// 买入成本金额
	/**
	 * Built without an initial value, so it holds 0 like the other double properties.
	 */
	private DoubleProperty rate=new SimpleDoubleProperty();
	private StringProperty type=new SimpleStringProperty("");				// 资产类型
	private StringProperty netValueDate=new SimpleStringProperty("");	//净值日期
	private DoubleProperty fee=new SimpleDoubleProperty(0);				//费用
	private DoubleProperty fundSize=new SimpleDoubleProperty(0);		//期末总份额/期末净份额
	private DoubleProperty concentration=new SimpleDoubleProperty(0);	//仓位
	/**
	 * update(PositionNew) fills this from the source's previous close price.
	 */
	private double openPrice; //开盘价
	/**
	 * Part of equals, hashCode and unique(); it is a plain int, so changing it fires no listener.
	 */
	private int status=0;//持仓状态
	/**
	 * Set from the market node's value after its raw value is updated.
	 */
	private String exMarket;//原始交易所
	/**
	 * Only update(ObPosition) copies this.
	 */
	private double hkRate;//汇率
	private String assetGroupId;//组合组id

	private StringProperty side=new SimpleStringProperty("");	//交易方向
	/**
	 * Part of the key; update(Position) sets it to null when the source has no statistics.
	 */
	private String direction; //多空方向


    /**
     * Creates the market node with the key "market_code" so that equals, hashCode and the setRaw
     * calls in the update overloads always have a node to work on.
     */
    public ObPosition(){
    	this.setMarket(MxNodeFactory.create("market_code"));
    }

	/**
	 * Combines the same ten values that equals compares, each hashed or taken as 0 when null, with
	 * multiplier 31. Quantities and prices are left out, so a row keeps its hash while they
	 * change; changing a key field while the row sits in a hash collection would move it to a
	 * different bucket.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((securityId.get() == null) ? 0 : securityId.get().hashCode());
		// Uses the node's raw value rather than the node itself, so two rows with distinct nodes
		// holding equal raw values hash the same.
		result = prime * result + ((market.get().getRaw() == null) ? 0 : market.get().getRaw().hashCode());
		result = prime * result + ((secType == null) ? 0 : secType.hashCode());
		result = prime * result + ((investorId.get() == null) ? 0 : investorId.get().hashCode());
		result = prime * result + ((investorSecId.get() == null) ? 0 : investorSecId.get().hashCode());
		result = prime * result + ((trdDate.get() == null) ? 0 : trdDate.get().hashCode());
		result = prime * result + ((portfolioId.get() == null) ? 0 : portfolioId.get().hashCode());
		result = prime * result + (secSubType.get() == null ? 0 : secSubType.get().hashCode());
		result = prime * result + (direction == null ? 0 : direction.hashCode());

		// status is added as the plain int.
		result = prime * result + status;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
		return true;
		}
		if (obj == null) {
		return false;
		}
		if (getClass() != obj.getClass()) {
		return false;
		}
		ObPosition other = (ObPosition) obj;
        if (securityId.get() == null) {
            if (other.securityId.get() != null) {
                return false;
            }
        } else if (!securityId.get().equals(other.securityId.get())) {
            return false;
        }
        // Compares raw market values, not node identity, matching hashCode.
        if (market.get().getRaw() == null) {
            if (other.market.get().getRaw() != null) {
                return false;
            }
        } else if (!market.get().getRaw().equals(other.market.get().getRaw())) {
            return false;
        }
        if (secType == null) {
            if (other.secType != null) {
                return false;
            }
        } else if (!secType.equals(other.secType)) {
            return false;
        }
        if (investorId.get() == null) {
            if (other.investorId.get() != null) {
                return false;
            }
        } else if (!investorId.get().equals(other.investorId.get())) {
            return false;
        }
        if (investorSecId.get() == null) {
            if (other.investorSecId.get() != null) {
                return false;
            }
        } else if (!investorSecId.get().equals(other.investorSecId.get())) {
            return false;
        }
        if (trdDate.get() == null) {
            if (other.trdDate.get() != null) {
                return false;
            }
        } else if (!trdDate.get().equals(other.trdDate.get())) {
            return false;
        }

        if(portfolioId.get()==null){
        	if(other.portfolioId.get()!=null){
        		return false;
        	}
        }else if(!portfolioId.get().equals(other.portfolioId.get())){
        	return false;
        }
        if (secSubType.get() == null) {
            if (other.secSubType.get() != null) {
                return false;
            }
        } else if (!secSubType.get().equals(other.secSubType.get())) {
            return false;
        }
        if (direction == null) {
            if (other.direction != null) {
                return false;
            }
        } else if (!direction.equals(other.direction)) {
            return false;
        }

        // Compared last, as a primitive.
        if(status!=other.status){
            return false;
        }
		return true;
	}

	/**
	 * Builds a string key from secAccntId, securityId and status joined with no separator; for
	 * example "A1", "600000" and status 2 give "A16000002". StringBuilder writes a null part as
	 * "null". This key uses different fields from equals.
	 */
	public  String unique(){
		return new StringBuilder().append(getSecAccntId()).append(getSecurityId()).append(getStatus()).toString();
	}
	
	/**
	 * Checks the argument's runtime type in order and calls the private overload for that type. A
	 * null argument or any other type fails every instanceof test, and the row is left unchanged.
	 */
	public void update(Object obj) {
		if(obj instanceof ObPosition){
			ObPosition s=ObPosition.class.cast(obj);
			this.update(s);
		}else if(obj instanceof  Position){
			Position s=Position.class.cast(obj);
			this.update(s);
		}else if(obj instanceof  PositionNew){
			PositionNew s=PositionNew.class.cast(obj);
			this.update(s);
		}else if(obj instanceof  Positions){
			Positions s=Positions.class.cast(obj);
			this.update(s);
		}
	}

	/**资产展示**/
	private void update(Positions p){
		//证券持仓
		this.setSecBalance(p.getPosStatistic().get(0).getBalance()); //持仓数量
		// This line and the one above read element 0 of the statistics list, so an empty list
		// throws IndexOutOfBoundsException; only quantity, availability and security id change
		// here, and all other fields keep their earlier values.
		this.setSecAvail(p.getPosStatistic().get(0).getAvailable()); //可用数量
		this.setSecurityId(p.getInstrument().getSecurityId());//证券代码
	}

	/**单独的资产展示**/
	private void update(PositionNew p){
		// Overwrites nearly every display field from the PositionNew source; fields it does not
		// set, such as cash balances and net, keep their earlier values.
		this.setSodQty(p.getPreBalance());  //期初持仓
		this.setSecAvail(p.getAvail());  //可用
		this.setSecBalance(p.getBalance()); //持仓
		this.setFrozenQty(p.getFrozen());  //冻结
		this.setInvestorId(p.getInvestorId()); //客户账户
		this.setInvestorSecId(p.getInvestorSecId()); //股东号
		this.setSecAccntId(p.getSecAccntId());  //证券账户
		this.setCashAccntId(p.getAccntId());  //资金账号
		this.setBuyInQty(p.getBuyIn());  //买入
		this.setSellOutQty(p.getSellOut());  //卖出
		this.setBuyInAmt(p.getBuyInNodeal()); //买入成交金额
		this.setSellOutAmt(p.getSellOutFrozen()); //卖出成交金额
		this.setCashDividend(p.getCashDividend()); //现金分红
		this.setPosDividend(p.getPosDividend());
		// Rounds to four decimals: 12.345678 times 10000 gives 123456.78, Math.round gives 123457,
		// and dividing by 10000.00 gives 12.3457 as a double.
		this.setNowPrice(Math.round(p.getLastPx()* 10000) / 10000.00);//最新价
		// Gets the same rounded last price as nowPrice.
		this.setClosePrice(Math.round(p.getLastPx()* 10000) / 10000.00);//最新价
		
		// The instrument is read on this and the following lines, so it must be non-null.
		this.setInstrument(p.getInstrument());//品种对象
		this.setSecurityId(p.getInstrument().getSecurityId());//证券代码
		this.setSecurityName(p.getInstrument().getSymbol());//证券名称
		this.setSecType(p.getInstrument().getSecurityType() == null ? "" : p.getInstrument().getSecurityType());//证券类型
		// A null subtype becomes UNDEFINED; otherwise the subtype is looked up through
		// SecSubType.get.
		this.setSecSubType(p.getInstrument().getSecuritySubType() == null ? SecSubType.UNDEFINED : SecSubType.get(p.getInstrument().getSecuritySubType()));//证券子类型
		// Must come before the next line, so exMarket is read from the node after its raw value
		// changes.
		this.getMarket().setRaw(p.getInstrument().getMarket());//市场
		this.setExMarket(this.getMarket().getValue());
		this.setStatus(p.getStatus());//持仓状态
		// Cost and buy cost are rounded to five decimals and hold cost amount to four, which is
		// finer than update(Position) uses.
		this.setCost((Math.round(p.getCost()* 100000)) / 100000.00); //成本价
		this.setHoldCostAmt((Math.round(p.getHoldCostAmt()* 10000)) / 10000.00);//成本额
		this.setBuyCost(Math.round(p.getBuyCost()* 100000) / 100000.00); //买入成本
		// Must come before the profit step, which reads buyCostAmt.
		this.setBuyCostAmt(p.getBuyCostAmt());
		
		this.setTrdDate(p.getTradingDay());//交易日期
		this.setMarketValue(p.getMarketValue());//市值
		// capitalCNY gets the same market value.
		this.setCapitalCNY(p.getMarketValue());
		// Must come before the profit step, which adds realPnl to the floating profit.
		this.setRealPnl(p.getRealizedPnl()); //实现盈亏
		// Today's figure is realized minus previous realized, rounded to three decimals: 1500.2346
		// minus 1000.1 is 500.1346, times 1000 rounds to 500135, giving 500.135.
		this.setTodayRealizedPl((Math.round((p.getRealizedPnl() - p.getPreRealizedPnl()) * 1000)) / 1000.00); //当日盈亏
		// Same rule as updateProfit: for example market value 10500 and buyCostAmt 10000.12345
		// give 499.87655, rounded to 499.877, and with realPnl 200 the total is 699.877.
		if("STD_BOND".equals(this.getSecType())){
			this.setFloatPnl(0);
			this.setTotalProfit(0);
		}else{
			this.setFloatPnl((Math.round((this.getMarketValue() - this.getBuyCostAmt()) * 1000)) / 1000.00);//浮动盈亏  ： （市值-买入成本）
			this.setTotalProfit(this.getFloatPnl() + this.getRealPnl()); //总盈亏
		}
		this.setPortfolioId(p.getPortfolioId());
		this.setPortfolioName(p.getPortfolioName());
		// Scales a fraction to a percent with two decimals: 0.123456 times 10000 is 1234.56,
		// rounded to 1235, divided by 100 gives 12.35.
		this.setYield(Math.round(p.getYield() * 10000)/100.00);
		this.setFee(p.getFee());
		this.setNetValueDate(p.getNetValueDate());
		this.setFundSize(p.getFundSize());
		// Scales to a percent with two decimals the same way as yield.
		this.setConcentration(Math.round(p.getConcentration()* 10000)/100.00);
		this.setPortGrpName(p.getAssetGroupName());
		this.setOpenPrice(p.getPreClosePx());//昨日收盘价
		this.setAssetGroupId(p.getAssetGroupId());
	}
	
	/**
	 * Copies from a Position source, reading its statistics when they exist and writing 0 for
	 * statistic-derived fields when they are null. The instrument is dereferenced further down, so
	 * it must be non-null even when statistics are absent.
	 */
	private void update(Position p) {
        this.setUnit(p.getUnit());
        this.setSodQty(p.getSodQty());
        this.setIntraDayQty(p.getIntraDayQty());
        // Only when both top-level quantities are exactly 0 are the values taken from the
        // statistics (or 0 if none); for example balance 0 and avail 0 with statistics balance 300
        // give 300. A nonzero value in either top-level field means both top-level values are
        // used.
        if (0d == p.getSecBalance() && 0d == p.getSecAvail()) {
            this.setSecAvail(p.getPosStatistic() == null ? 0d : p.getPosStatistic().getAvailable());
            this.setSecBalance(p.getPosStatistic() == null ? 0d : p.getPosStatistic().getBalance());
        } else {
            this.setSecAvail(p.getSecAvail());
            this.setSecBalance(p.getSecBalance());
        }
        this.setFrozenQty(p.getFrozenQty());
        
        this.setCashBalance(p.getCashBalance());
        this.setCashAvail(p.getCashAvail());
        this.setMarginQty(p.getMarginQty());
        this.setReceivable(p.getReceivable());
        this.setPayable(p.getPayable());
        
        this.setInvestorId(p.getInvestorId());
        this.setInvestorSecId(p.getInverstorSecId());
        this.setSecAccntId(p.getSecAccntId());
        this.setCashAccntId(p.getCashAccntId());
       
        // Each statistic-derived field below falls back to 0 when the source has no statistics.
        this.setRealPnl(p.getPosStatistic() == null ? 0d : p.getPosStatistic().getRealPnl());
        this.setBuyInQty(p.getPosStatistic() == null ? 0d : p.getPosStatistic().getBuyInQty());
        this.setSellOutQty(p.getPosStatistic() == null ? 0d : p.getPosStatistic().getSellOutQty());
        this.setBuyInAmt(p.getPosStatistic() == null ? 0d : p.getPosStatistic().getBuyInAmt());
        this.setSellOutAmt(p.getPosStatistic() == null ? 0d : p.getPosStatistic().getSellOutAmt());
        this.setCashDividend(p.getPosStatistic() == null ? 0d : p.getPosStatistic().getCashDividend());
        this.setMarketValue(p.getPosStatistic() == null ? 0d : p.getPosStatistic().getMarketValue());
        // Rounds the last price to four decimals, or gives 0 with no statistics.
        this.setNowPrice(Math.round((p.getPosStatistic() == null ? 0d : p.getPosStatistic().getLastPx()) * 10000) / 10000.00);//最新价
        // The ternary wraps only the multiplied term here, but both branches still produce the
        // same result as the line above.
        this.setClosePrice(Math.round(p.getPosStatistic() == null ? 0d : p.getPosStatistic().getLastPx() * 10000) / 10000.00);//最新价
        this.setInstrument(p.getInstrument());
        this.setSecurityId(p.getSecurityId());
        this.setSecurityName(p.getSecurityName());
        // Reads the instrument without a null guard, unlike the statistics.
        this.setSecType(p.getInstrument().getSecurityType() == null ? "" : p.getInstrument().getSecurityType());
        this.getMarket().setRaw(p.getInstrument().getMarket());
        this.setExMarket(this.getMarket().getValue());
        this.setStatus(p.getStatus());
        // This path rounds cost to four decimals and hold cost and buy cost to three.
        this.setCost((Math.round(p.getCost() * 10000)) / 10000.00);
        this.setHoldCostAmt((Math.round(p.getHoldCostAmt() * 1000)) / 1000.00);
        this.setBuyCost((Math.round(p.getBuyCost() * 1000)) / 1000.00);
        // Taken as given; this path does not compute today's figure from realized values.
        this.setTodayRealizedPl(p.getTodayRealizedPl());
        this.setTrdDate(p.getTrdDate());
        // Must be set before the profit step below, which subtracts it from market value.
        this.setBuyCostAmt(p.getPosStatistic() == null ? 0d : p.getPosStatistic().getBuyCostAmt());

        if("STD_BOND".equals(this.getSecType())){
			this.setFloatPnl(0);
			this.setTotalProfit(0);
		}else{
			this.setFloatPnl((Math.round((this.getMarketValue() - this.getBuyCostAmt()) * 1000)) / 1000.00);//浮动盈亏  ： （市值-买入成本）
			this.setTotalProfit(this.getFloatPnl() + this.getRealPnl()); //总盈亏
		}
        // Portfolio id and name change only when extra data is present; otherwise the earlier
        // values stay.
        if(p.getPosExtra()!= null){
            this.setPortfolioId(p.getPosExtra().getPortfolioId());
            this.setPortfolioName(p.getPosExtra().getPortfolioName());
        }
        // A null direction still counts as a key value, so a row without statistics does not equal
        // a row with a direction.
        this.setDirection(p.getPosStatistic() == null ? null : p.getPosStatistic().getDirection());
    }

    /**
     * 只更新总盈亏和浮动盈亏
     */
	public void updateProfit(){
		// Recomputes floating and total profit from the current market value, buyCostAmt and
		// realPnl, so callers set those first; STD_BOND securities get zero for both.
		if("STD_BOND".equals(this.getSecType())){
			this.setFloatPnl(0);
			this.setTotalProfit(0);
		}else{
			this.setFloatPnl((Math.round((this.getMarketValue() - this.getBuyCostAmt()) * 1000)) / 1000.00);//浮动盈亏  ： （市值-买入成本）
			this.setTotalProfit(this.getFloatPnl() + this.getRealPnl()); //总盈亏
		}
	}
	
	/**
	 * Copies fields from another row. securityId and market are each set twice with the same
	 * values. Fields this copy leaves untouched include secWithDraw, cashWithDraw, percent, side,
	 * investorName, instrument and posStatistic.
	 */
	private void update(ObPosition p){
		this.setUnit(p.getUnit());
		this.setSodQty(p.getSodQty());
		this.setIntraDayQty(p.getIntraDayQty());
		this.setFrozenQty(p.getFrozenQty());
		this.setSecBalance(p.getSecBalance());
		this.setSecAvail(p.getSecAvail());
		this.setCashBalance(p.getCashBalance());
		this.setCashAvail(p.getCashAvail());
		this.setMarginQty(p.getMarginQty());
		this.setReceivable(p.getReceivable());
		this.setPayable(p.getPayable());
		this.setInvestorId(p.getInvestorId());
		this.setInvestorSecId(p.getInvestorSecId());
		this.setSecurityId(p.getSecurityId());
		// Stores the other row's node reference, so a later setRaw on either row changes the
		// market of both.
		this.setMarket(p.getMarket());
		this.setSecAccntId(p.getSecAccntId());
		this.setCashAccntId(p.getCashAccntId());
		this.setTotalStockPercent(p.getTotalStockPercent());
		this.setBuyInQty(p.getBuyInQty());
		this.setSellOutQty(p.getSellOutQty());
		this.setBuyInAmt(p.getBuyInAmt());
		this.setSellOutAmt(p.getSellOutAmt());
		this.setRealPnl(p.getRealPnl());
		// Floating and total profit are copied as given, not recomputed.
		this.setFloatPnl(p.getFloatPnl());
		this.setTotalProfit(p.getTotalProfit());
		this.setCashDividend(p.getCashDividend());
		this.setPosDividend(p.getPosDividend());
		this.setMarketValue(p.getMarketValue());
		this.setCapitalCNY(p.getCapitalCNY());
		this.setNowPrice(p.getNowPrice());
		this.setClosePrice(p.getClosePrice());
		this.setSecurityId(p.getSecurityId());
		this.setSecurityName(p.getSecurityName());
		this.setSecType(p.getSecType());
		this.setMarket(p.getMarket());
		this.setExMarket(p.getExMarket());
		this.setStatus(p.getStatus());
		this.setCost(p.getCost());
		this.setHoldCostAmt(p.getHoldCostAmt());
		this.setBuyCost(p.getBuyCost());
		this.setTodayRealizedPl(p.getTodayRealizedPl());
		this.setTrdDate(p.getTrdDate());
		this.setBuyCostAmt(p.getBuyCostAmt());
		this.setPortfolioId(p.getPortfolioId());
		this.setPortfolioName(p.getPortfolioName());
		this.setNet(p.getNet());

		this.setPortGrpName(p.getPortGrpName());
		this.setAssetGroupId(p.getAssetGroupId());

		this.setOpenPrice(p.getOpenPrice());
		this.setRate(p.getRate());
		this.setType(p.getType());
		this.setSecSubType(p.getSecSubType());
		this.setYield(p.getYield());
		this.setFee(p.getFee());
		this.setNetValueDate(p.getNetValueDate());
		this.setFundSize(p.getFundSize());
		this.setConcentration(p.getConcentration());
		this.setHkRate(p.getHkRate());
		this.setDirection(p.getDirection());
	}
	
	
	/**
	 * Returns the live property so UI code can bind to it or add listeners.
	 */
	public final StringProperty investorIdProperty() {
		return this.investorId;
	}
	

	public final String getInvestorId() {
		return this.investorIdProperty().get();
	}
	

	/**
	 * Key field: changing it changes equals and hashCode results.
	 */
	public final void setInvestorId(final String investorId) {
		this.investorIdProperty().set(investorId);
	}
	

	public final StringProperty investorSecIdProperty() {
		return this.investorSecId;
	}
	

	public final String getInvestorSecId() {
		return this.investorSecIdProperty().get();
	}
	

	public final void setInvestorSecId(final String investorSecId) {
		this.investorSecIdProperty().set(investorSecId);
	}
	

	public final StringProperty trdDateProperty() {
		return this.trdDate;
	}
	

	public final String getTrdDate() {
		return this.trdDateProperty().get();
	}
	

	/**
	 * Key field for equals and hashCode.
	 */
	public final void setTrdDate(final String trdDate) {
		this.trdDateProperty().set(trdDate);
	}
	

	public final DoubleProperty sodQtyProperty() {
		return this.sodQty;
	}
	

	public final double getSodQty() {
		return this.sodQtyProperty().get();
	}
	

	public final void setSodQty(final double sodQty) {
		this.sodQtyProperty().set(sodQty);
	}
	

	public final DoubleProperty intraDayQtyProperty() {
		return this.intraDayQty;
	}
	

	public final double getIntraDayQty() {
		return this.intraDayQtyProperty().get();
	}
	

	public final void setIntraDayQty(final double intraDayQty) {
		this.intraDayQtyProperty().set(intraDayQty);
	}
	

	public final DoubleProperty frozenQtyProperty() {
		return this.frozenQty;
	}
	

	public final double getFrozenQty() {
		return this.frozenQtyProperty().get();
	}
	

	public final void setFrozenQty(final double frozenQty) {
		this.frozenQtyProperty().set(frozenQty);
	}
	

	public final DoubleProperty secBalanceProperty() {
		return this.secBalance;
	}
	

	public final double getSecBalance() {
		return this.secBalanceProperty().get();
	}
	

	/**
	 * Goes through the property, so bound views see the new value.
	 */
	public final void setSecBalance(final double secBalance) {
		this.secBalanceProperty().set(secBalance);
	}
	

	public final DoubleProperty secAvailProperty() {
		return this.secAvail;
	}
	

	public final double getSecAvail() {
		return this.secAvailProperty().get();
	}
	

	public final void setSecAvail(final double secAvail) {
		this.secAvailProperty().set(secAvail);
	}
	

	/**
	 * None of the update overloads writes this; it changes only through its setter.
	 */
	public final DoubleProperty secWithDrawProperty() {
		return this.secWithDraw;
	}
	

	public final double getSecWithDraw() {
		return this.secWithDrawProperty().get();
	}
	

	public final void setSecWithDraw(final double secWithDraw) {
		this.secWithDrawProperty().set(secWithDraw);
	}
	

	public final DoubleProperty cashBalanceProperty() {
		return this.cashBalance;
	}
	

	public final double getCashBalance() {
		return this.cashBalanceProperty().get();
	}
	

	public final void setCashBalance(final double cashBalance) {
		this.cashBalanceProperty().set(cashBalance);
	}
	

	public final DoubleProperty cashAvailProperty() {
		return this.cashAvail;
	}
	

	public final double getCashAvail() {
		return this.cashAvailProperty().get();
	}
	

	public final void setCashAvail(final double cashAvail) {
		this.cashAvailProperty().set(cashAvail);
	}
	

	/**
	 * None of the update overloads writes this; only its setter changes it.
	 */
	public final DoubleProperty cashWithDrawProperty() {
		return this.cashWithDraw;
	}
	

	public final double getCashWithDraw() {
		return this.cashWithDrawProperty().get();
	}
	

	public final void setCashWithDraw(final double cashWithDraw) {
		this.cashWithDrawProperty().set(cashWithDraw);
	}
	

	public final DoubleProperty marginQtyProperty() {
		return this.marginQty;
	}
	

	public final double getMarginQty() {
		return this.marginQtyProperty().get();
	}
	

	public final void setMarginQty(final double marginQty) {
		this.marginQtyProperty().set(marginQty);
	}
	

	public final DoubleProperty receivableProperty() {
		return this.receivable;
	}
	

	public final double getReceivable() {
		return this.receivableProperty().get();
	}
	

	public final void setReceivable(final double receivable) {
		this.receivableProperty().set(receivable);
	}
	

	public final DoubleProperty payableProperty() {
		return this.payable;
	}
	

	public final double getPayable() {
		return this.payableProperty().get();
	}
	

	public final void setPayable(final double payable) {
		this.payableProperty().set(payable);
	}
	

	public final StringProperty secAccntIdProperty() {
		return this.secAccntId;
	}
	

	public final String getSecAccntId() {
		return this.secAccntIdProperty().get();
	}
	

	/**
	 * Feeds unique(), but is not part of equals.
	 */
	public final void setSecAccntId(final String secAccntId) {
		this.secAccntIdProperty().set(secAccntId);
	}
	

	public final StringProperty cashAccntIdProperty() {
		return this.cashAccntId;
	}
	

	public final String getCashAccntId() {
		return this.cashAccntIdProperty().get();
	}
	

	public final void setCashAccntId(final String cashAccntId) {
		this.cashAccntIdProperty().set(cashAccntId);
	}
	

	public final StringProperty securityIdProperty() {
		return this.securityId;
	}
	

	public final String getSecurityId() {
		return this.securityIdProperty().get();
	}
	

	/**
	 * Key field for equals, hashCode and unique().
	 */
	public final void setSecurityId(final String securityId) {
		this.securityIdProperty().set(securityId);
	}
	

	public final StringProperty securityNameProperty() {
		return this.securityName;
	}
	

	public final String getSecurityName() {
		return this.securityNameProperty().get();
	}
	

	public final void setSecurityName(final String securityName) {
		this.securityNameProperty().set(securityName);
	}

	/**
	 * A plain field, so there is no property to bind to.
	 */
	public String getExMarket() {
		return exMarket;
	}

	public void setExMarket(String exMarket) {
		this.exMarket = exMarket;
	}


	public final StringProperty unitProperty() {
		return this.unit;
	}
	

	public final String getUnit() {
		return this.unitProperty().get();
	}
	

	public final void setUnit(final String unit) {
		this.unitProperty().set(unit);
	}
	

	public final DoubleProperty costProperty() {
		return this.cost;
	}
	

	public final double getCost() {
		return this.costProperty().get();
	}
	

	public final void setCost(final double cost) {
		this.costProperty().set(cost);
	}
	

	public final DoubleProperty holdCostAmtProperty() {
		return this.holdCostAmt;
	}
	

	public final double getHoldCostAmt() {
		return this.holdCostAmtProperty().get();
	}
	

	public final void setHoldCostAmt(final double holdCostAmt) {
		this.holdCostAmtProperty().set(holdCostAmt);
	}
	

	public final DoubleProperty marketValueProperty() {
		return this.marketValue;
	}
	

	public final double getMarketValue() {
		return this.marketValueProperty().get();
	}
	

	public final void setMarketValue(final double marketValue) {
		this.marketValueProperty().set(marketValue);
	}
	
	public final DoubleProperty buyCostProperty() {
		return this.buyCost;
	}
	

	public final double getBuyCost() {
		return this.buyCostProperty().get();
	}
	

	public final void setBuyCost(final double buyCost) {
		this.buyCostProperty().set(buyCost);
	}
	

	public final DoubleProperty yieldProperty() {
		return this.yield;
	}
	

	public final double getYield() {
		return this.yieldProperty().get();
	}
	

	public final void setYield(final double yield) {
		this.yieldProperty().set(yield);
	}
	

	public final DoubleProperty floatPnlProperty() {
		return this.floatPnl;
	}
	

	public final double getFloatPnl() {
		return this.floatPnlProperty().get();
	}
	

	/**
	 * The next profit step in an update overload or updateProfit overwrites any value set here.
	 */
	public final void setFloatPnl(final double floatPnl) {
		this.floatPnlProperty().set(floatPnl);
	}
	

	public final DoubleProperty totalProfitProperty() {
		return this.totalProfit;
	}
	

	public final double getTotalProfit() {
		return this.totalProfitProperty().get();
	}
	

	public final void setTotalProfit(final double totalProfit) {
		this.totalProfitProperty().set(totalProfit);
	}
	

	public final DoubleProperty todayRealizedPlProperty() {
		return this.todayRealizedPl;
	}
	

	public final double getTodayRealizedPl() {
		return this.todayRealizedPlProperty().get();
	}
	

	public final void setTodayRealizedPl(final double todayRealizedPl) {
		this.todayRealizedPlProperty().set(todayRealizedPl);
	}

	public final DoubleProperty nowPriceProperty() {
		return this.nowPrice;
	}
	

	public final double getNowPrice() {
		return this.nowPriceProperty().get();
	}
	

	public final void setNowPrice(final double nowPrice) {
		this.nowPriceProperty().set(nowPrice);
	}
	

	public final DoubleProperty closePriceProperty() {
		return this.closePrice;
	}
	

	public final double getClosePrice() {
		return this.closePriceProperty().get();
	}
	

	public final void setClosePrice(final double closePrice) {
		this.closePriceProperty().set(closePrice);
	}
	

	/**
	 * None of the update overloads writes this.
	 */
	public final DoubleProperty percentProperty() {
		return this.percent;
	}
	

	public final double getPercent() {
		return this.percentProperty().get();
	}
	

	public final void setPercent(final double percent) {
		this.percentProperty().set(percent);
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Changes the equals, hashCode and unique() results but fires no listener.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public String getSecType() {

		return secType;
	}

	/**
	 * A null value compares as not STD_BOND, because the check calls equals on the literal.
	 */
	public void setSecType(String secType) {

		this.secType = secType;
	}

	public final StringProperty totalStockPercentProperty() {
		return this.totalStockPercent;
	}
	

	public final String getTotalStockPercent() {
		return this.totalStockPercentProperty().get();
	}
	

	public final void setTotalStockPercent(final String totalStockPercent) {
		this.totalStockPercentProperty().set(totalStockPercent);
	}
	

	public final DoubleProperty realPnlProperty() {
		return this.realPnl;
	}
	

	public final double getRealPnl() {
		return this.realPnlProperty().get();
	}
	

	public final void setRealPnl(final double realPnl) {
		this.realPnlProperty().set(realPnl);
	}
	

	public final DoubleProperty buyInQtyProperty() {
		return this.buyInQty;
	}
	

	public final double getBuyInQty() {
		return this.buyInQtyProperty().get();
	}
	

	public final void setBuyInQty(final double buyInQty) {
		this.buyInQtyProperty().set(buyInQty);
	}
	

	public final DoubleProperty sellOutQtyProperty() {
		return this.sellOutQty;
	}
	

	public final double getSellOutQty() {
		return this.sellOutQtyProperty().get();
	}
	

	public final void setSellOutQty(final double sellOutQty) {
		this.sellOutQtyProperty().set(sellOutQty);
	}
	

	public final DoubleProperty buyInAmtProperty() {
		return this.buyInAmt;
	}
	

	public final double getBuyInAmt() {
		return this.buyInAmtProperty().get();
	}
	

	public final void setBuyInAmt(final double buyInAmt) {
		this.buyInAmtProperty().set(buyInAmt);
	}
	

	public final DoubleProperty sellOutAmtProperty() {
		return this.sellOutAmt;
	}
	

	public final double getSellOutAmt() {
		return this.sellOutAmtProperty().get();
	}
	

	public final void setSellOutAmt(final double sellOutAmt) {
		this.sellOutAmtProperty().set(sellOutAmt);
	}
	

	public final DoubleProperty cashDividendProperty() {
		return this.cashDividend;
	}
	

	public final double getCashDividend() {
		return this.cashDividendProperty().get();
	}
	

	public final void setCashDividend(final double cashDividend) {
		this.cashDividendProperty().set(cashDividend);
	}

	public final ObjectProperty<MxNode> marketProperty() {
		return this.market;
	}

	public final MxNode getMarket() {
		return this.marketProperty().get();
	}

	/**
	 * The new node must be non-null, because equals and hashCode call getRaw on it.
	 */
	public final void setMarket(final MxNode market) {
		this.marketProperty().set(market);
	}

	public final StringProperty portfolioIdProperty() {
		return this.portfolioId;
	}

	public final String getPortfolioId() {
		return this.portfolioIdProperty().get();
	}

	public final void setPortfolioId(final String portfolioId) {
		this.portfolioIdProperty().set(portfolioId);
	}

	public final StringProperty portfolioNameProperty() {
		return this.portfolioName;
	}

	public final String getPortfolioName() {
		return this.portfolioNameProperty().get();
	}

	public final void setPortfolioName(final String portfolioName) {
		this.portfolioNameProperty().set(portfolioName);
	}
	/**
	 * None of the update overloads writes this.
	 */
	public final StringProperty sideProperty() {
		return this.side;
	}
	

	public final String getSide() {
		return this.sideProperty().get();
	}
	

	public final void setSide(final String side) {
		this.sideProperty().set(side);
	}
	

	public final DoubleProperty netProperty() {
		return this.net;
	}

	/**
	 * Holds the reference passed to the last setInstrument call; update(PositionNew) and
	 * update(Position) store the source's instrument here.
	 */
	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public final double getNet() {
		return this.netProperty().get();
	}
	

	public final void setNet(final double net) {
		this.netProperty().set(net);
	}

	
	public final StringProperty portGrpNameProperty() {
		return this.portGrpName;
	}
	

	public final String getPortGrpName() {
		return this.portGrpNameProperty().get();
	}
	

	public final void setPortGrpName(final String portGrpName) {
		this.portGrpNameProperty().set(portGrpName);
	}

	/**
	 * A plain field filled from the previous close price in update(PositionNew).
	 */
	public double getOpenPrice() {
		return openPrice;
	}

	public void setOpenPrice(double openPrice) {
		this.openPrice = openPrice;
	}

	/**
	 * Only update(ObPosition) writes this, besides the setter.
	 */
	public final DoubleProperty rateProperty() {
		return this.rate;
	}

	public final double getRate() {
		return this.rateProperty().get();
	}

	public final void setRate(final double rate) {
		this.rateProperty().set(rate);
	}
	

	public final DoubleProperty buyCostAmtProperty() {
		return this.buyCostAmt;
	}
	

	public final double getBuyCostAmt() {
		return this.buyCostAmtProperty().get();
	}
	

	public final void setBuyCostAmt(final double buyCostAmt) {
		this.buyCostAmtProperty().set(buyCostAmt);
	}
	

	public final StringProperty typeProperty() {
		return this.type;
	}
	

	public final String getType() {
		return this.typeProperty().get();
	}
	

	public final void setType(final String type) {
		this.typeProperty().set(type);
	}

	public final DoubleProperty posDividendProperty() {
		return this.posDividend;
	}
	

	public final double getPosDividend() {
		return this.posDividendProperty().get();
	}
	

	public final void setPosDividend(final double posDividend) {
		this.posDividendProperty().set(posDividend);
	}
	

	public final StringProperty netValueDateProperty() {
		return this.netValueDate;
	}
	

	public final String getNetValueDate() {
		return this.netValueDateProperty().get();
	}
	

	public final void setNetValueDate(final String netValueDate) {
		this.netValueDateProperty().set(netValueDate);
	}
	

	public final DoubleProperty feeProperty() {
		return this.fee;
	}
	

	public final double getFee() {
		return this.feeProperty().get();
	}
	

	public final void setFee(final double fee) {
		this.feeProperty().set(fee);
	}
	

	public final DoubleProperty fundSizeProperty() {
		return this.fundSize;
	}
	

	public final double getFundSize() {
		return this.fundSizeProperty().get();
	}
	

	public final void setFundSize(final double fundSize) {
		this.fundSizeProperty().set(fundSize);
	}
	

	public final DoubleProperty concentrationProperty() {
		return this.concentration;
	}
	

	public final double getConcentration() {
		return this.concentrationProperty().get();
	}
	

	public final void setConcentration(final double concentration) {
		this.concentrationProperty().set(concentration);
	}


	public final ObjectProperty<SecSubType> secSubTypeProperty() {
		return this.secSubType;
	}

	public final SecSubType getSecSubType() {
		return this.secSubTypeProperty().get();
	}

	/**
	 * Key field for equals and hashCode; a null value is allowed and compares equal only to null.
	 */
	public final void setSecSubType(final SecSubType secSubType) {
		this.secSubTypeProperty().set(secSubType);
	}

	/**
	 * Only update(ObPosition) copies this.
	 */
	public double getHkRate() {
		return hkRate;
	}

	public void setHkRate(double hkRate) {
		this.hkRate = hkRate;
	}

	public String getAssetGroupId() {
		return assetGroupId;
	}

	public void setAssetGroupId(String assetGroupId) {
		this.assetGroupId = assetGroupId;
	}

	public final DoubleProperty capitalCNYProperty() {
		return this.capitalCNY;
	}
	

	public final double getCapitalCNY() {
		return this.capitalCNYProperty().get();
	}
	

	public final void setCapitalCNY(final double capitalCNY) {
		this.capitalCNYProperty().set(capitalCNY);
	}

	public final StringProperty investorNameProperty() {
		return this.investorName;
	}
	

	public final String getInvestorName() {
		return this.investorNameProperty().get();
	}
	

	public final void setInvestorName(final String investorName) {
		this.investorNameProperty().set(investorName);
	}

	/**
	 * Not read by any update overload.
	 */
	public PosStatistic getPosStatistic() {
		return posStatistic;
	}

	public void setPosStatistic(PosStatistic posStatistic) {
		this.posStatistic = posStatistic;
	}

	public String getDirection() {
		return direction;
	}

	/**
	 * Key field for equals and hashCode.
	 */
	public void setDirection(String direction) {
		this.direction = direction;
	}
}
