/*
 * Holds one leg of a basket instruction's execution as JavaFX properties and plain fields, for
 * display and binding. update(Object) picks an overload by runtime type: Resource, ResourceDetails
 * and LegDetails messages each fill a different subset of fields, and another InstructionExec
 * copies nearly all of them. The LegDetails path also rounds several values and derives the
 * cumulative amount, which reads the market and cumulative quantity set earlier in the same call.
 * Equality and hashing use only the account, instruction, market, security and PE-flag fields, so
 * two execs that match on those count as one key in a hash-based collection.
 */
package cms.tmx.entity.trade.instruction;

import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.proto.PResource;
import cms.tmx.entity.trade.Instrument;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;

import java.math.BigDecimal;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * 篮子执行流的数据类型
 *
 */
public class InstructionExec extends MxObject
{

    // 执行指令标识即流水号
    private StringProperty instructId = new SimpleStringProperty("");

    // 指令类型
    private ObjectProperty<MxNode> instructionType = new SimpleObjectProperty<MxNode>();

    // 篮子
    private StringProperty basketId = new SimpleStringProperty("");

    // 算法 指令需要的值
    private String algoId = "";

    // 投资组合
    private String portfolioId = "";

    /**
     * Has no initial value, yet update(LegDetails) and update(InstructionExec) both call update on
     * it, so an Instrument must be set with setInstrument before either runs. secId and market are
     * later read back from this object.
     */
    private Instrument instrument;

    // 买卖方向
    private ObjectProperty<MxNode> side = new SimpleObjectProperty<MxNode>();

    // 期望成交数量
    private LongProperty expectQty = new SimpleLongProperty(0L);

    // 委托数量
    private LongProperty orderQty = new SimpleLongProperty(0L);

    // 已成交数量
    private LongProperty cumQty = new SimpleLongProperty(0L);

    // 限价
    private DoubleProperty priceLmt = new SimpleDoubleProperty(0.0);

    // 预估委托金额
    private DoubleProperty orderAmount = new SimpleDoubleProperty(0.0);

    // 可委托数量
    private long availableQty;

    // 执行百分比
    private DoubleProperty executePercent = new SimpleDoubleProperty(0.0);

    // 外部账户ID
    private String extAccntId = "";

    // 外部证券账户ID
    private String extSecAccntId = "";

    // 内部账户ID
    private String subAccntId = "";

    // 内部证券账户ID
    private String subSecAccntId = "";

    // 交易市场
    private String market = "";

    // 交易证券
    private StringProperty secId = new SimpleStringProperty("");

    // 风控错误
    private StringProperty riskInfo = new SimpleStringProperty("");

    // 账户冻结错误
    private StringProperty frozenInfo = new SimpleStringProperty("");

    // PE标记
    private Integer peFlag;

    // 成交均价
    private DoubleProperty avgPx = new SimpleDoubleProperty(0.0);

    // 累计成交金额
    private DoubleProperty cumAmount = new SimpleDoubleProperty(0.0);

    // 撤单金额
    private DoubleProperty cxlAmt = new SimpleDoubleProperty(0.0);

    // 撤单数量
    private DoubleProperty cxlQty = new SimpleDoubleProperty(0.0);

    // 执行数量
    private DoubleProperty execQty = new SimpleDoubleProperty(0.0);

    // 成交百分比
    private DoubleProperty donePercent = new SimpleDoubleProperty(0.0);

    // 最后成交价
    private DoubleProperty lastDealPx = new SimpleDoubleProperty(0.0);

    // 可用数量
    private DoubleProperty availOrderQty = new SimpleDoubleProperty(0.0);

    // 剩余数量
    private DoubleProperty leavesQty = new SimpleDoubleProperty(0.0);

    // 相对权重
    private DoubleProperty relativeWeight = new SimpleDoubleProperty(0.0);

    // 委托比例
    private DoubleProperty ordRate = new SimpleDoubleProperty(0.0);

    // 委托金额
    private DoubleProperty ordAmount = new SimpleDoubleProperty(0.0);

    // 当日撤销数量
    private DoubleProperty cxlDateQty = new SimpleDoubleProperty(0.0);

    /**
     * 使用新的数据更新当前对象 ,可以是 PResource类型或InstructionExec
     * @param obj
     */
    public void update(Object obj) {

        // Null and any other type match no branch, so the object is left unchanged. Each message
        // type fills only its own fields, so a full refresh needs all three messages. leavesQty is
        // written by all three, so it ends up with the value from whichever message was applied
        // last.
        if (obj instanceof PResource.Resource) {
            final PResource.Resource in = PResource.Resource.class.cast(obj);
            update(in);
        } else if (obj instanceof PResource.ResourceDetails) {
            final PResource.ResourceDetails in = PResource.ResourceDetails.class.cast(obj);
            update(in);
        }
        else if (obj instanceof PResource.LegDetails) {
          final PResource.LegDetails in = PResource.LegDetails.class.cast(obj);
          update(in);
        }
        else if (obj instanceof InstructionExec) {
              InstructionExec in = InstructionExec.class.cast(obj);
              update(in);
          }
    }
    
    // 使用PResource层次的数据更新当前数据
    private void update(PResource.Resource resource){
        // instructionType and side start with no MxNode, so one must be set before this path or
        // the LegDetails path runs. The numeric type value is passed as a decimal string; for
        // example, a value of 3 becomes "3".
        setInstructId(resource.getReference());
        getInstructionType().setRaw(Integer.toString(resource.getTypeValue()));
        
         setAvailOrderQty(resource.getAvailOrderQty());
         setLeavesQty(resource.getLeavesQty());
         // The Resource's cancelled quantity goes to cxlDateQty. update(LegDetails) writes its
         // leg's cancelled quantity to cxlQty instead, so the two fields are filled from different
         // messages.
         setCxlDateQty(resource.getCxlQty());
        
    }
    
    // 使用resourceDetails对象更新当前数据
    private void update(PResource.ResourceDetails details){
        setBasketId(details.getBasketId());
        setAlgoId(details.getAlgorithmId());
        setPortfolioId(details.getPortfolioId());
        // Also writes leavesQty, as update(Resource) and update(LegDetails) do, so the last
        // message applied decides the value.
        setLeavesQty(details.getLeavesQty());
    }
    
    // 使用legDetails对象更新当前数据
    private void update(PResource.LegDetails leg){
      // The order of these steps matters. The instrument is refreshed before secId and market are
      // read from it, and market and cumQty are set before calCumAmount uses them. Moving
      // calCumAmount earlier would compute the amount from the previous leg's market and quantity.
      PComponent.Instrument inst = leg.getInstrument();  
      getInstrument().update(inst);
      getSide().setRaw(Integer.toString(leg.getSideValue()));
      // longValue drops the fraction toward zero, so an incoming 99.9 becomes 99. The same
      // truncation applies to orderQty, cumQty and availableQty.
      setExpectQty(Double.valueOf(leg.getExpectationQty()).longValue());
      setOrderQty(Double.valueOf(leg.getOrderQty()).longValue());
      setCumQty(Double.valueOf(leg.getCumQty()).longValue());
      // Turns the ratio into a percentage with two decimals, rounding half-up. For example, a
      // ratio of 0.123456 gives 12.3456, which rounds to 12.35.
      setExecutePercent(formatScale(leg.getRatio()*100, 2));
      // availableQty, a plain long, comes from the leg. availOrderQty, the double that getExecQty
      // reads, is written only by update(Resource).
      setAvailableQty(Double.valueOf(leg.getAvailOrderQty()).longValue());
      setExtAccntId(leg.getExtAccntId());
      setExtSecAccntId(leg.getExtSecAccntId());
      setSubAccntId(leg.getSubAccntId());
      setSubSecAccntId(leg.getSubSecAccntId());
      // secId and market come from the just-updated instrument rather than from the leg itself, so
      // the instrument's market node must be non-null here.
      setSecId(getInstrument().getSecId());
      setMarket(getInstrument().getMarket().getRaw());
      setRiskInfo(leg.getRiskCheckInfo());
      setFrozenInfo(leg.getFrozenErrInfo());
      // Boxes the flag's numeric value, so peFlag is non-null after this call.
      setPeFlag(leg.getPeFlagValue());
      // Multiplying by 10000, rounding to the nearest long and dividing back keeps four decimals.
      // For example, 12.34567 becomes 123456.7, which rounds to 123457 and gives 12.3457.
      setAvgPx(Math.round(leg.getAvgPx() * 10000) / 10000.0);
      calCumAmount(leg);
      // Keeps three decimals the same way. For example, an estimate of 1234.56789 is stored as
      // 1234.568.
      setOrderAmount(Math.round(leg.getEstimatedOrderAmount() * 1000) / 1000.0);
      setCxlQty(leg.getCxlQty());
      setLeavesQty(leg.getLeavesQty());
      setLastDealPx(leg.getLastPx());
      
    }
    
    // 按位数点数计算
    private double formatScale(double validNum,int n){
      // new BigDecimal(double) takes the exact binary value of the double. A number whose decimal
      // form ends in 5 but is stored just below it can therefore round down despite HALF_UP.
      BigDecimal b  =  new BigDecimal(validNum);
      return b.setScale(n,  BigDecimal.ROUND_HALF_UP).doubleValue();
    }
    
    // 计算成交金额
    private void calCumAmount(PResource.LegDetails leg){
      // Chooses the formula from the security type. Comparing with equals on the literal means a
      // null type falls into the last branch. REPO amounts depend on quantity alone: a cumQty of 5
      // gives 5000 on XSHG and 500 on XSHE. For any other market neither inner branch runs, and
      // cumAmount keeps its previous value.
      if("REPO".equals(leg.getInstrument().getSecurityType())){
        if("XSHG".equals(this.getMarket())){
          this.setCumAmount(this.getCumQty()*1000);
        }else if("XSHE".equals(this.getMarket())){
          this.setCumAmount(this.getCumQty()*100);
        }
      }else if("FUT".equals(leg.getInstrument().getSecurityType())){
        // Rounded to three decimals, so a price of 2.5 with a quantity of 4 stores 10.0.
        this.setCumAmount(Math.round(leg.getAvgPx()*this.getCumQty()* 1000)/1000.0);
      }else{
        // Uses the leg's unrounded average price, not the four-decimal avgPx just stored. XSHG
        // bonds get a multiplier of 10 and everything else gets 1. For example, a price of 100.5
        // and a cumQty of 20 give 20100.0 for an XSHG BOND, and 2010.0 for the same trade
        // elsewhere.
        Integer in = ("XSHG".equals(this.getMarket())  && "BOND".equals(leg.getInstrument().getSecurityType()))? 10:1;
        this.setCumAmount(Math.round(leg.getAvgPx()*this.getCumQty()*in * 1000)/1000.0);
      }
      
    }

    /**
     * 使用InstructionExec类型完全更新当前对象
     * @param in
     */
    private void update(InstructionExec in) {
        // This is a field-by-field copy from another exec. The instruction type, side and
        // instrument are copied into this exec's own objects, not shared.
        setInstructId(in.getInstructId());
        // Only the raw value moves across, so both execs must already hold an MxNode here and for
        // side.
        getInstructionType().setRaw(in.getInstructionType().getRaw());
        setBasketId(in.getBasketId());
        setAlgoId(in.getAlgoId());
        setPortfolioId(in.getPortfolioId());
        getInstrument().update(in.getInstrument());
        getSide().setRaw(in.getSide().getRaw());
        setExpectQty(in.getExpectQty());
        setOrderQty(in.getOrderQty());
        setCumQty(in.getCumQty());
        setExecutePercent(in.getExecutePercent());
        setAvailableQty(in.getAvailableQty());
        setExtAccntId(in.getExtAccntId());
        setExtSecAccntId(in.getExtSecAccntId());
        setSubAccntId(in.getSubAccntId());
        setSubSecAccntId(in.getSubSecAccntId());
        setSecId(in.getSecId());
        setMarket(in.getMarket());
        setRiskInfo(in.getRiskInfo());
        setFrozenInfo(in.getFrozenInfo());
        // Assigns the field directly, so a null flag stays null. Going through getPeFlag would
        // turn it into 0, and equals and hashCode treat null and 0 differently.
        this.peFlag = in.peFlag;
        setAvgPx(in.getAvgPx());
        setLastDealPx(in.getLastDealPx());
        // Rounds cumAmount to three decimals again on copy. For example, a source value of
        // 10.00049 gives 10000.49, which rounds to 10000 and is stored as 10.0.
        setCumAmount(Math.round(in.getCumAmount()*1000)/1000.0);
        setCxlDateQty(in.getCxlDateQty());
        setOrderAmount(in.getOrderAmount());
        setDonePercent(in.getDonePercent());
        setOrdRate(in.getOrdRate());
        // priceLmt, cxlAmt, cxlQty, execQty, availOrderQty, leavesQty and relativeWeight are not
        // copied and keep this object's current values.
        setOrdAmount(in.getOrdAmount());
    }

    /**
     * Combines the eight fields that equals compares, with each null counted as 0, and reads
     * instructId and secId out of their properties. All eight can change through setters and
     * update, so changing one while the object is a key in a HashMap or HashSet leaves it filed
     * under the wrong hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ( (extAccntId == null) ? 0 : extAccntId.hashCode());
        result = prime
                * result
                + ( (extSecAccntId == null) ? 0 : extSecAccntId.hashCode());
        result = prime
                * result
                + ( (instructId.get() == null) ? 0 : instructId.get().hashCode());
        result = prime * result + ( (market == null) ? 0 : market.hashCode());
        result = prime * result + ( (secId.get() == null) ? 0 : secId.get().hashCode());
        result = prime * result
                + ( (subAccntId == null) ? 0 : subAccntId.hashCode());
        result = prime
                * result
                + ( (subSecAccntId == null) ? 0 : subSecAccntId.hashCode());
        result = prime * result + ( (peFlag == null) ? 0 : peFlag.hashCode());
        return result;
    }

    /**
     * Requires an exact class match, so a subclass instance never equals an InstructionExec. A
     * null peFlag and a peFlag of 0 compare as different, even though getPeFlag returns 0 for
     * both.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        InstructionExec other = (InstructionExec) obj;
        if (extAccntId == null) {
            if (other.extAccntId != null) return false;
        } else if (!extAccntId.equals(other.extAccntId)) return false;
        if (extSecAccntId == null) {
            if (other.extSecAccntId != null) return false;
        } else if (!extSecAccntId.equals(other.extSecAccntId)) return false;
        if (instructId.get() == null) {
            if (other.instructId.get() != null) return false;
        } else if (!instructId.get().equals(other.instructId.get())) return false;
        if (market == null) {
            if (other.market != null) return false;
        } else if (!market.equals(other.market)) return false;
        if (secId.get() == null) {
            if (other.secId.get() != null) return false;
        } else if (!secId.get().equals(other.secId.get())) return false;
        if (subAccntId == null) {
            if (other.subAccntId != null) return false;
        } else if (!subAccntId.equals(other.subAccntId)) return false;
        if (subSecAccntId == null) {
            if (other.subSecAccntId != null) return false;
        } else if (!subSecAccntId.equals(other.subSecAccntId)) return false;
        if (peFlag == null) {
            if (other.peFlag != null) return false;
        } else if (!peFlag.equals(other.peFlag)) return false;
        return true;
    }

    public final StringProperty instructIdProperty() {
        return instructId;
    }

    public final String getInstructId() {
        return instructIdProperty().get();
    }

    public final void setInstructId(final String instructId) {
        instructIdProperty().set(instructId);
    }

    public final ObjectProperty<MxNode> instructionTypeProperty() {
        return instructionType;
    }

    public final MxNode getInstructionType() {
        return instructionTypeProperty().get();
    }

    public final void setInstructionType(final MxNode instructionType) {
        instructionTypeProperty().set(instructionType);
    }

    public String getAlgoId() {
        return algoId;
    }

    public void setAlgoId(String algoId) {
        this.algoId = algoId;
    }

    public String getPortfolioId() {
        return portfolioId;
    }

    public void setPortfolioId(String portfolioId) {
        this.portfolioId = portfolioId;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    public final ObjectProperty<MxNode> sideProperty() {
        return side;
    }

    public final MxNode getSide() {
        return sideProperty().get();
    }

    public final void setSide(final MxNode side) {
        sideProperty().set(side);
    }

    public final LongProperty expectQtyProperty() {
        return expectQty;
    }

    public final long getExpectQty() {
        return expectQtyProperty().get();
    }

    public final void setExpectQty(final long expectQty) {
        expectQtyProperty().set(expectQty);
    }

    public final LongProperty cumQtyProperty() {
        return cumQty;
    }

    public final long getCumQty() {
        return cumQtyProperty().get();
    }

    public final void setCumQty(final long cumQty) {
        cumQtyProperty().set(cumQty);
    }

    public final DoubleProperty executePercentProperty() {
        return executePercent;
    }

    public final double getExecutePercent() {
        return executePercentProperty().get();
    }

    public final void setExecutePercent(final double executePercent) {
        executePercentProperty().set(executePercent);
    }

    /**
     * availableQty is a plain field rather than a property, so bindings are not notified when it
     * changes. The same holds for algoId, portfolioId, the four account ids, market and peFlag.
     */
    public long getAvailableQty() {
        return availableQty;
    }

    public void setAvailableQty(long availableQty) {
        this.availableQty = availableQty;
    }

    public String getExtAccntId() {
        return extAccntId;
    }

    public void setExtAccntId(String extAccntId) {
        this.extAccntId = extAccntId;
    }

    public String getExtSecAccntId() {
        return extSecAccntId;
    }

    public void setExtSecAccntId(String extSecAccntId) {
        this.extSecAccntId = extSecAccntId;
    }

    public String getSubAccntId() {
        return subAccntId;
    }

    public void setSubAccntId(String subAccntId) {
        this.subAccntId = subAccntId;
    }

    public String getSubSecAccntId() {
        return subSecAccntId;
    }

    public void setSubSecAccntId(String subSecAccntId) {
        this.subSecAccntId = subSecAccntId;
    }

    public String getMarket() {
        return market;
    }

    /**
     * market feeds equals, hashCode and calCumAmount. The LegDetails path overwrites it from the
     * instrument.
     */
    public void setMarket(String market) {
        this.market = market;
    }

    public final StringProperty riskInfoProperty() {
        return riskInfo;
    }

    public final String getRiskInfo() {
        return riskInfoProperty().get();
    }

    public final void setRiskInfo(final String riskInfo) {
        riskInfoProperty().set(riskInfo);
    }

    public final StringProperty frozenInfoProperty() {
        return frozenInfo;
    }

    public final String getFrozenInfo() {
        return frozenInfoProperty().get();
    }

    public final void setFrozenInfo(final String frozenInfo) {
        frozenInfoProperty().set(frozenInfo);
    }

    /**
     * Returns 0 for an unset flag, while the field itself stays null until setPeFlag or an update
     * assigns it.
     */
    public int getPeFlag() {
        return peFlag == null ? 0 : peFlag;
    }

    public void setPeFlag(int peFlag) {
        this.peFlag = peFlag;
    }

    public DoubleProperty avgPxProperty() {
        return avgPx;
    }

    public double getAvgPx() {
        return avgPxProperty().get();
    }

    public void setAvgPx(double avgPx) {
        avgPxProperty().set(avgPx);
    }

    public DoubleProperty cumAmountProperty() {
        return cumAmount;
    }

    public double getCumAmount() {
        return cumAmountProperty().get();
    }

    public void setCumAmount(double cumAmount) {
        cumAmountProperty().set(cumAmount);
    }

    public final DoubleProperty orderAmountProperty() {
        return orderAmount;
    }

    public final double getOrderAmount() {
        return orderAmountProperty().get();
    }

    public final void setOrderAmount(final double orderAmount) {
        orderAmountProperty().set(orderAmount);
    }

    public final StringProperty secIdProperty() {
        return secId;
    }

    public final String getSecId() {
        return secIdProperty().get();
    }

    public final void setSecId(final String secId) {
        secIdProperty().set(secId);
    }

    public final StringProperty basketIdProperty() {
        return basketId;
    }

    public final String getBasketId() {
        return basketIdProperty().get();
    }

    public final void setBasketId(final String basketId) {
        basketIdProperty().set(basketId);
    }

    public final DoubleProperty cxlAmtProperty() {
        return cxlAmt;
    }

    public final double getCxlAmt() {
        return cxlAmtProperty().get();
    }

    public final void setCxlAmt(final double cxlAmt) {
        cxlAmtProperty().set(cxlAmt);
    }

    public final DoubleProperty cxlQtyProperty() {
        return cxlQty;
    }

    public final double getCxlQty() {
        return cxlQtyProperty().get();
    }

    public final void setCxlQty(final double cxlQty) {
        cxlQtyProperty().set(cxlQty);
    }

    public final DoubleProperty execQtyProperty() {
        return execQty;
    }

    // 由期望成交数量与可用数量计算得出
    public final double getExecQty() {
        // Computes the value on each call as the expected quantity minus the available order
        // quantity from update(Resource); for example, 1000 minus 300 gives 700. The execQty
        // property written by setExecQty is not read here.
        return expectQtyProperty().get() - availOrderQtyProperty().get();
    }

    public final void setExecQty(final double execQty) {
        execQtyProperty().set(execQty);
    }

    public final DoubleProperty availOrderQtyProperty() {
        return availOrderQty;
    }

    public final double getAvailOrderQty() {
        return availOrderQtyProperty().get();
    }

    public final void setAvailOrderQty(final double availOrderQty) {
        availOrderQtyProperty().set(availOrderQty);
    }

    public final DoubleProperty leavesQtyProperty() {
        return leavesQty;
    }

    public final double getLeavesQty() {
        return leavesQtyProperty().get();
    }

    public final void setLeavesQty(final double leavesQty) {
        leavesQtyProperty().set(leavesQty);
    }

    public final LongProperty orderQtyProperty() {
        return orderQty;
    }

    public final long getOrderQty() {
        return orderQtyProperty().get();
    }

    public final void setOrderQty(final long orderQty) {
        orderQtyProperty().set(orderQty);
    }

    public final DoubleProperty donePercentProperty() {
        return donePercent;
    }

    public final double getDonePercent() {
        return donePercentProperty().get();
    }

    public final void setDonePercent(final double donePercent) {
        donePercentProperty().set(donePercent);
    }

    public DoubleProperty priceLmtProperty() {
        return priceLmt;
    }

    public double getPriceLmt() {
        return priceLmtProperty().get();
    }

    public void setPriceLmt(double priceLmt) {
        priceLmtProperty().set(priceLmt);
    }

    public final DoubleProperty relativeWeightProperty() {
        return relativeWeight;
    }

    public final double getRelativeWeight() {
        return relativeWeightProperty().get();
    }

    public final void setRelativeWeight(final double relativeWeight) {
        relativeWeightProperty().set(relativeWeight);
    }

    public final DoubleProperty lastDealPxProperty() {
        return lastDealPx;
    }

    public final double getLastDealPx() {
        return lastDealPxProperty().get();
    }

    public final void setLastDealPx(final double lastDealPx) {
        lastDealPxProperty().set(lastDealPx);
    }

    public final DoubleProperty ordRateProperty() {
        return ordRate;
    }

    public final double getOrdRate() {
        return ordRateProperty().get();
    }

    public final void setOrdRate(final double ordRate) {
        ordRateProperty().set(ordRate);
    }

    public final DoubleProperty ordAmountProperty() {
        return ordAmount;
    }

    public final double getOrdAmount() {
        return ordAmountProperty().get();
    }

    public final void setOrdAmount(final double ordAmount) {
        ordAmountProperty().set(ordAmount);
    }

    public final DoubleProperty cxlDateQtyProperty() {
        return cxlDateQty;
    }

    public final double getCxlDateQty() {
        return cxlDateQtyProperty().get();
    }

    public final void setCxlDateQty(final double cxlDateQty) {
        cxlDateQtyProperty().set(cxlDateQty);
    }

}
