/*
 * Holds one CTP futures position whose JavaFX properties let listeners follow changes, and
 * refreshes it from a service position carrying a packed CTP extra or from another CtpPosition.
 * Both paths let the base Position update first and then set the CTP fields. The message path also
 * works out today's and yesterday's closable volumes from the total volume, today's volume and the
 * frozen counts, and picks the long or the short pair by the direction code. equals and hashCode
 * extend the base identity with the raw direction and hedge codes, so a long and a short position
 * with the same base key are distinct entries.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PCtpExtra;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.javafx.MxNode;

import com.google.protobuf.InvalidProtocolBufferException;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CTP 头寸
 *
 */
public class CtpPosition extends Position {
  
  
	/**
	 * 在父类基础上加入投机套保标志和持仓方向
	 */
	@Override
	public int hashCode() {
		// Starts from the base hash and folds in the raw hedge code, then the raw direction code,
		// with multiplier 31; a missing node adds 0. With base 7, hedge hash 2 and direction hash
		// 3, the result is 31 × (31 × 7 + 2) + 3 = 6792.
		final int prime = 31;
		int result = super.hashCode();
		// The hash reads the node's current raw code, so it changes when an update rewrites either
		// code. A position stored in a hash set or map is found again only while both codes stay
		// the same.
		result = prime * result + ((hedgeFlag.get() == null) ? 0 : hedgeFlag.get().getRaw().hashCode());
		result = prime * result + ((posiDirection.get() == null) ? 0 : posiDirection.get().getRaw().hashCode());
		return result;
	}
    
    /**
     * 在父类基础上比较投机套保标志和持仓方向
     */
    @Override
    public boolean equals(Object obj) {
      // Checks base equality first, then exact class, then compares the two nodes by raw code. Two
      // missing nodes match, while a missing node against a present one does not.
      if (this == obj)
        return true;
      if (!super.equals(obj))
        return false;
      // Because the classes must match exactly, a CtpPosition never equals an instance of another
      // Position class, even one with the same base fields.
      if (getClass() != obj.getClass())
        return false;
      CtpPosition other = (CtpPosition) obj;
      if (hedgeFlag.get() == null) {
        if (other.hedgeFlag.get() != null)
          return false;
      }else if (other.hedgeFlag.get() == null || !hedgeFlag.get().getRaw().equals(other.hedgeFlag.get().getRaw()))
        return false;
      if (posiDirection.get() == null) {
        if (other.posiDirection.get() != null)
          return false;
      }else if (other.posiDirection.get() == null || !posiDirection.get().getRaw().equals(other.posiDirection.get().getRaw()))
        return false;
      return true;
    }

    /**
     * 持仓方向
     */
    private ObjectProperty<MxNode> posiDirection = new SimpleObjectProperty<>();
    /**
     * 投机套保标志
     */
    private ObjectProperty<MxNode> hedgeFlag = new SimpleObjectProperty<>();
   
    
    /**
     * 持仓方向(还原为TMX原始数据)
     */
    private String exPosiDirection; 

    /**
     * 投机套保标志(还原为TMX原始数据)
     */
    private String exHedgeFlag;
    
    /**
     * 总持仓
     */
    private LongProperty position = new SimpleLongProperty(0);
    
    /**
     * 总持仓占用保证金
     */
    private DoubleProperty useMargin = new SimpleDoubleProperty(0);

    /**
     * 浮动盈亏
     */
    private DoubleProperty positionProfit = new SimpleDoubleProperty(0);

    /**
     * 多头冻结
     */
    private int longFrozen;
    /**
     * 空头冻结
     */
    private int shortFrozen;
    /**
     * 多头冻结金额
     */
    private double longFrozenAmount;
    /**
     * 空头冻结金额
     */
    private double shortFrozenAmount;
    /**
     * 开仓量
     */
    private int openVolume;
    /**
     * 平仓量
     */
    private int closeVolume;
    /**
     * 开仓金额
     */
    private double openAmount;
    /**
     * 平仓金额
     */
    private double closeAmount;
    /**
     * 持仓成本
     */
    private double positionCost;
    /**
     * 上次占用保证金
     */
    private double preMargin;
    /**
     * 冻结的保证金
     */
    private double frozenMargin;
    /**
     * 冻结的资金
     */
    private double frozenCash;
    /**
     * 冻结的手续费
     */
    private double frozenCommission;
    /**
     * 资金差额
     */
    private double cashIn;
    /**
     * 手续费
     */
    private double commission;
    /**
     * 平仓盈亏
     */
    private double closeProfit;
    /**
     * 上次结算价
     */
    private double preSettlementPrice;
    /**
     * 本次结算价
     */
    private double settlementPrice;
    /**
     * 结算编号
     */
    private String settlementId = "";
    /**
     * 开仓成本
     */
    private double openCost;
    /**
     * 交易所保证金
     */
    private double exchangeMargin;
    /**
     * 组合持仓
     */
    private int combPosition;
    /**
     * 组合多头冻结
     */
    private int combLongFrozen;
    /**
     * 组合空头冻结
     */
    private int combShortFrozen;
    /**
     * 逐日盯市平仓盈亏
     */
    private double closeProfitBydate;
    /**
     * 逐笔对冲平仓盈亏
     */
    private double closeProfitBytrade;
    /**
     * 保证金率(按金额)
     */
    private double marginRateBymoney;
    /**
     * 保证金率(按手数)
     */
    private double marginRateByvolume;
    /**
     * 昨多头冻结
     */
    private double ydLongFrozen;
    /**
     * 昨空头冻结
     */
    private double ydShortFrozen;
    /**
     * 今多头冻结
     */
    private double tdLongFrozen;
    /**
     * 今空头冻结
     */
    private double tdShortFrozen;
    /**
     * 今日持仓
     */
    private LongProperty tdPosition = new SimpleLongProperty(0);
    /**
     * 多头可平(今)
     */
    private LongProperty canCloseTdLong = new SimpleLongProperty(0);
    /**
     * 多头可平(昨)
     */
    private LongProperty canCloseYdLong = new SimpleLongProperty(0);
    /**
     * 空头可平(今)
     */
    private LongProperty canCloseTdShort = new SimpleLongProperty(0);
    /**
     * 空头可平(昨)
     */
    private LongProperty canCloseYdShort = new SimpleLongProperty(0);
    /**
     * 可平今日总仓
     */
    private LongProperty canCloseTdTotal = new SimpleLongProperty(0);
    /**
     * 可平昨日总仓
     */
    private LongProperty canCloseYdTotal = new SimpleLongProperty(0);
    /**
     * 昨日持仓
     */
    private LongProperty ydPosition = new SimpleLongProperty(0);

    /**
     * 可平
     */
    private LongProperty canClose = new SimpleLongProperty(0);
    /**
     * Within this class only the copy path writes it; the message path leaves it unchanged.
     */
    private DoubleProperty secValue = new SimpleDoubleProperty(0);

    
    /**
     * Logs unpack failures from update(Object).
     */
    private static final Logger logger = LogManager.getLogger(CtpPosition.class);
    
    /**
     * Other types are ignored. The catch covers only the unpack, so when the extra is not a
     * CTPExtPosition the base fields are already updated and the CTP fields keep their previous
     * values.
     */
    @Override
    public void update(Object obj) {
        try {
        		if (obj instanceof PPositionService.ExtPosition) {
	            PPositionService.ExtPosition position = PPositionService.ExtPosition.class.cast(obj);
	            super.update(position);
	            // Any.unpack throws InvalidProtocolBufferException when the packed message has
	            // another type.
	            PCtpExtra.CTPExtPosition ctp = position.getObject().unpack(PCtpExtra.CTPExtPosition.class);
	            update(ctp);
	        }else if (obj instanceof CtpPosition) {
	        	CtpPosition pos = CtpPosition.class.cast(obj);
	        	super.update(pos);
	        	update(pos);
	        }
        
        } catch (InvalidProtocolBufferException e) {
        logger.error(e.getMessage(),e);
        }
    }
    
    
    /**
     * Copies every CTP property from another position. The direction and hedge nodes are assigned
     * by reference, so both positions then share those node objects, and a later setRaw through
     * one also changes the other's equality and hash. Each property set notifies its listeners
     * only when the value differs.
     */
    private void update(CtpPosition po) {

        setPosiDirection(po.getPosiDirection());
        setHedgeFlag(po.getHedgeFlag());
        setPosition(po.getPosition());        
        setUseMargin(po.getUseMargin());
        setTdPosition(po.getTdPosition());
        setPositionProfit(po.getPositionProfit());
        setCloseProfit(po.getCloseProfit());
        setCanCloseTdLong(po.getCanCloseTdLong());
        setCanCloseYdLong(po.getCanCloseYdLong());
        setCanCloseTdShort(po.getCanCloseTdShort());
        setCanCloseYdShort(po.getCanCloseYdShort());
        setTradingDay(po.getTradingDay());
        setYdPosition(po.getYdPosition());
        setCanCloseTdTotal(po.getCanCloseTdTotal());
        setCanCloseYdTotal(po.getCanCloseYdTotal());
        setCanClose(po.getCanClose());
        setExPosiDirection(po.getExPosiDirection());
        setExHedgeFlag(po.getExHedgeFlag());
        setSecValue(po.getSecValue());
    }

    /**
     * Applies the unpacked extra. The direction and hedge properties start out null, so a node
     * must already be set in them before this runs. setRaw rewrites that node in place, which does
     * not fire the property's own listeners because the object stays the same.
     */
    private void update(PCtpExtra.CTPExtPosition po) {

        getPosiDirection().setRaw(Integer.toString(po.getPosiDirection()));
        getHedgeFlag().setRaw(Integer.toString(po.getHedgeFlag()));
        setPosition(po.getPosition());        
        // Amounts are rounded to three decimals: 1520.12345 × 1000 = 1520123.45, which rounds to
        // 1520123 and gives 1520.123.
        setUseMargin(Math.round(po.getUseMargin() * 1000.0) / 1000.0);
        setTdPosition(po.getTdPosition());
        setPositionProfit(Math.round(po.getPositionProfit() * 1000.0) / 1000.0);
        setCloseProfit(Math.round(po.getCloseProfit() * 1000.0) / 1000.0);
        
        setTradingDay(po.getTradingDay());
      
        
        // Direction code 1 fills the long pair; the else branch, taken for every other code, fills
        // the short pair. The pair not chosen keeps what it held before, and both totals copy the
        // chosen pair.
        if(po.getPosiDirection() == Integer.parseInt("1")){
          // Today's closable long is today's volume less today's short frozen count, and
          // yesterday's is the older volume less yesterday's short frozen count. Going through
          // Double and longValue drops any fraction. Example: total 10, today 4, today frozen 1
          // and yesterday frozen 2 give 3 and 10 − 4 − 2 = 4.
          setCanCloseTdLong(new Double(po.getTdPosition() - po.getTdShortFrozen()).longValue());
          setCanCloseYdLong(new Double(po.getPosition() - po.getTdPosition() - po.getYdShortFrozen()).longValue());
          
          setCanCloseTdTotal(getCanCloseTdLong());
          setCanCloseYdTotal(getCanCloseYdLong());
          
          // canClose uses the total and the overall short frozen count, not the split values: a
          // total of 10 with 3 frozen gives 7.
          setCanClose(po.getPosition()-po.getShortFrozen());
        }else{
          // Mirrors the long branch with the long frozen counts: total 8, today 5, today long
          // frozen 2 and yesterday long frozen 1 give 3 and 8 − 5 − 1 = 2.
          setCanCloseTdShort(new Double(po.getTdPosition()-po.getTdLongFrozen()).longValue());
          setCanCloseYdShort(new Double(po.getPosition() - po.getTdPosition() - po.getYdLongFrozen()).longValue());
          
          setCanCloseTdTotal(getCanCloseTdShort());
          setCanCloseYdTotal(getCanCloseYdShort());
          
          setCanClose(po.getPosition()-po.getLongFrozen()); 
        }
        
        // Yesterday's volume is the part of the total that is not today's: a total of 10 with 4
        // today gives 6.
        setYdPosition(po.getPosition() - po.getTdPosition());
       
       // Runs last, after setRaw, so the ex fields hold getValue() of the codes just written.
       setExPosiDirection(getPosiDirection().getValue());
       setExHedgeFlag(getHedgeFlag().getValue());
    }
    
    
    /**
     * 昨日持仓
     *
     * @return {@link ydPosition}
     */
    public LongProperty ydPositionProperty() {
        return ydPosition;
    }

    /**
     * 昨日持仓
     *
     * @return {@link ydPositionProperty().get()}
     */
    public long getYdPosition() {
        return ydPositionProperty().get();
    }

    /**
     * 昨日持仓
     *
     */
    public void setYdPosition(long ydPosition) {
        ydPositionProperty().set(ydPosition);
    }
    /**
     * @return 总持仓属性
     */
    public LongProperty positionProperty() {
        return position;
    }

    /**
     * 总持仓
     *
     * @return {@link positionProperty().get()}
     */
    public long getPosition() {
        return positionProperty().get();
    }

    /**
     * 总持仓
     *
     */
    public void setPosition(long position) {
    	positionProperty().set(position);
    }
    /**
     * @return 总持仓占用保证金属性
     */
    public DoubleProperty useMarginProperty() {
        return useMargin;
    }

    /**
     * 总持仓占用保证金
     *
     * @return {@link useMarginProperty().get()}
     */
    public double getUseMargin() {
        return useMarginProperty().get();
    }

    /**
     * 总持仓占用保证金
     *
     */
    public void setUseMargin(double useMargin) {
        useMarginProperty().set(useMargin);
    }
    /**
     * @return 浮动盈亏属性
     */
    public DoubleProperty positionProfitProperty() {
        return positionProfit;
    }

    /**
     * 浮动盈亏
     *
     * @return {@link positionProfitProperty().get()}
     */
    public double getPositionProfit() {
        return positionProfitProperty().get();
    }

    /**
     * 浮动盈亏
     *
     */
    public void setPositionProfit(double positionProfit) {
        positionProfitProperty().set(positionProfit);
    }
    
    /**
     * 今日持仓
     */
    public LongProperty tdPositionProperty() {
        return tdPosition;
    }
    /**
     * 今日持仓
     */
    public long getTdPosition() {
        return tdPositionProperty().get();
    }
    /**
     * 今日持仓
     */
    public void setTdPosition(long tdPosition) {
        tdPositionProperty().set(tdPosition);
    }
    
    /**
     * 持仓方向
     * @return
     */
    public ObjectProperty<MxNode> posiDirectionProperty() {
        return posiDirection;
    }

    /**
     * Returns null until a node has been set.
     */
    public MxNode getPosiDirection() {
        return posiDirectionProperty().get();
    }

    public void setPosiDirection(MxNode posiDirection) {
        posiDirectionProperty().set(posiDirection);
    }

    /**
     * 投机套保标志
     * @return
     */
    public ObjectProperty<MxNode> hedgeFlagProperty() {
        return hedgeFlag;
    }

    public MxNode getHedgeFlag() {
        return hedgeFlagProperty().get();
    }

    public void setHedgeFlag(MxNode hedgeFlag) {
        hedgeFlagProperty().set(hedgeFlag);
    }


    /**
     * 多头可平(今)
     * @return
     */
    public final LongProperty canCloseTdLongProperty() {
        // The long and short pairs are written only by the message path for the matching direction
        // and by the copy path.
        return canCloseTdLong;
    }

    /**
     * 多头可平(今)
     *
     */
    public final long getCanCloseTdLong() {
        return canCloseTdLongProperty().get();
    }

    /**
     * 多头可平(今)
     *
     */
    public final void setCanCloseTdLong(long canCloseTdLong) {
        canCloseTdLongProperty().set(canCloseTdLong);
    }

    /**
     * 多头可平(昨)
     * @return
     */
    public final LongProperty canCloseYdLongProperty() {
        return canCloseYdLong;
    }

    /**
     * 多头可平(昨)
     *
     */
    public final long getCanCloseYdLong() {
        return canCloseYdLongProperty().get();
    }

    /**
     * 多头可平(昨)
     *
     */
    public final void setCanCloseYdLong(long canCloseYdLong) {
        canCloseYdLongProperty().set(canCloseYdLong);
    }

    /**
     * 空头可平(今)
     * @return
     */
    public final LongProperty canCloseTdShortProperty() {
        return canCloseTdShort;
    }

    /**
     * 空头可平(今)
     */
    public final long getCanCloseTdShort() {
        return canCloseTdShortProperty().get();
    }

    /**
     * 空头可平(今)
     *
     */
    public final void setCanCloseTdShort(long canCloseTdShort) {
        canCloseTdShortProperty().set(canCloseTdShort);
    }

    /**
     * 空头可平(昨)
     * @return
     */
    public final LongProperty canCloseYdShortProperty() {
        return canCloseYdShort;
    }

    /**
     * 空头可平(昨)
     *
     */
    public final long getCanCloseYdShort() {
        return canCloseYdShortProperty().get();
    }

    /**
     * 空头可平(昨)
     *
     */
    public final void setCanCloseYdShort(long canCloseYdShort) {
        canCloseYdShortProperty().set(canCloseYdShort);
    }

    /**
     * 可平今日总仓
     *
     * @return {@link canCloseTdTotalProperty()}
     */
    public LongProperty canCloseTdTotalProperty() {
        return canCloseTdTotal;
    }

    /**
     * 可平今日总仓
     *
     */
    public long getCanCloseTdTotal() {
        return canCloseTdTotalProperty().get();
    }

    /**
     * 可平今日总仓
     *
     */
    public void setCanCloseTdTotal(long canCloseTdTotal) {
    	canCloseTdTotalProperty().set(canCloseTdTotal);
    }

    /**
     * 可平昨日总仓
     *
     * @return {@link canCloseYdTotalProperty()}
     */
    public LongProperty canCloseYdTotalProperty() {
        return canCloseYdTotal;
    }

    /**
     * 可平昨日总仓
     *
     */
    public long getCanCloseYdTotal() {
        return canCloseYdTotalProperty().get();
    }

    /**
     * 可平昨日总仓
     *
     */
    public void setCanCloseYdTotal(long canCloseYdTotal) {
    	canCloseYdTotalProperty().set(canCloseYdTotal);
    }
    
    
    /**
     * 头寸方向
     */
    @Override
    public String getPstDirInfo() {
        // Returns the raw direction code; a missing node makes this throw NullPointerException.
        return this.getPosiDirection().getRaw();
    }
    
    /**
     * Returns the raw hedge code; like the direction accessor, it throws NullPointerException when
     * no node is set.
     */
    @Override
    public String getHedgeFlagInfo() {
	    return this.getHedgeFlag().getRaw();
   }
    
    /**
     * 可平
     *
     * @return 可平
     */
    public final LongProperty canCloseProperty() {
      return canClose;
    }
    /**
     * 可平
     */
    public final long getCanClose() {
      return canCloseProperty().get();
    }
    
    
    /**
     * 可平
     */
    public final void setCanClose(long canClose) {
      canCloseProperty().set(canClose);
    }

    /**
     * 平仓盈亏
     * @return
     */
    public double getCloseProfit() {
        // closeProfit is a plain field, not a property, so changes to it reach no listener.
        return closeProfit;
    }

    /**
     * 平仓盈亏
     */
    public void setCloseProfit(double closeProfit) {
        this.closeProfit = closeProfit;
    }

    /**
     * 持仓方向(要转换回TMX原始数据)
     * @return
     */
    public String getExPosiDirection() {
        return exPosiDirection;
    }

    /**
     * 持仓方向(要转换回TMX原始数据)
     */
    public void setExPosiDirection(String exPosiDirection) {
        this.exPosiDirection = exPosiDirection;
    }

    /**
     * 投机套保标志(要转换回TMX原始数据)
     * @return
     */
    public String getExHedgeFlag() {
        return exHedgeFlag;
    }

    /**
     * 投机套保标志(要转换回TMX原始数据)
     */
    public void setExHedgeFlag(String exHedgeFlag) {
        this.exHedgeFlag = exHedgeFlag;
    }

    public final DoubleProperty secValueProperty() {
        return secValue;
    }
    
    public final double getSecValue() {
        return secValueProperty().get();
    }
    
    public final void setSecValue(double secValue) {
        secValueProperty().set(secValue);
    }
 
    
}
