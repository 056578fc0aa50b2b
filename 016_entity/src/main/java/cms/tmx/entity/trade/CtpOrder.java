/*
 * Holds one CTP futures order and fills it from one of three sources: a service order whose packed
 * extra carries the CTP fields, a strategy order message, or another CtpOrder. update(Object)
 * picks the path by runtime type. On the service and copy paths the base Order updates itself
 * first, and the CTP steps then read values already on the order, such as the mode type and the
 * risk detail. The flag and leg-mode nodes built in the constructor are edited in place through
 * setRaw on the message paths, while the copy path replaces them with the source's node objects.
 * The mode type is turned into an order-type label by two near-identical chains.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PCtpExtra;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.StringUtils;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CTP委托
 *
 */
public class CtpOrder extends Order {
    /**
     * 开平仓标志
     */
    private MxNode ocFlag;
    /**
     * 投机套保标志
     */
    private MxNode shFlag;
  
    /**
     * 子账号代码
     */
    private String subAccntId = "";

    /**
     * 撤单数量
     */
    private double wthQty;
    /**
     * 撤单时间
     */
    private String wthTime = "";
    /**
     * 组合
     */
    private String portfolioId = "";
    /**
     * 币种
     */
    private String currencyId = "";
    /**
     * 前置编码
     */
    private String frontId = "";
    /**
     * 会话编码
     */
    private String sessionId = "";
    /**
     * 母单号
     */
    private String parentId = "";
    /**
     * 委托类型
     */
    private String execType = "";
    /**
     * 原始的开平仓标志
     */
    private String exOcFlag = "";
    /**
     * 原始的投机套保标志
     */
    private String exShFlag = "";
    /**
     * 原始的委托状态
     */
    private String exOrdStatus = "";
    
    /**
     * 组合模式
     */
    private MxNode legMode;
    
    
    //组合用到的合约
    private String clContractId;
    
    //ctp组合套利账号名称
    String accName = "";

    /**
     * Shared by all instances; used only to log unpack failures in update(Object).
     */
    protected static final Logger logger = LogManager.getLogger(CtpOrder.class);

    /**
     * 缺省构造函数
     */
    public CtpOrder() {
        // Each node is created with an empty raw code so the message paths can call setRaw on it
        // without a null check; without these lines the node stays null and the next message
        // update throws NullPointerException.
        Instrument ins = new Instrument();
        setInstrument(ins);
        setSide(MxNodeFactory.create("side", ""));
        setOrdStatus(MxNodeFactory.create("ord_status", ""));
        setLegMode(MxNodeFactory.create("leg_mode", ""));
        setOcFlag(MxNodeFactory.create("oc_flag", ""));

        setShFlag(MxNodeFactory.create("sh_flag", ""));
    }

   /**
   * 更新委托实体
   * @param obj 委托实体
   */
  @Override
  public void update(Object obj) {
      // Types other than the three handled ones are ignored. The catch covers only the protobuf
      // unpack, so when the extra has another type the base fields from super.update are already
      // applied while the CTP fields keep their old values.
      try {
          if (obj instanceof POrderService.SingleOrder) {
              super.update(obj);
              POrderService.SingleOrder order = POrderService.SingleOrder.class.cast(obj);
              // Any.unpack throws InvalidProtocolBufferException when the packed message is not a
              // CTPSingleOrderExtra, which lands in the catch below.
              PCtpExtra.CTPSingleOrderExtra ctp = order.getObject().unpack(PCtpExtra.CTPSingleOrderExtra.class);
              update(ctp);
          }
          else if(obj instanceof PStrategy.SingleOrder){
            
            // Unlike the other two paths, the base update is not called here; the strategy update
            // sets the base fields itself.
            PStrategy.SingleOrder en = PStrategy.SingleOrder.class.cast(obj);
            update(en);
          }
          else if (obj instanceof CtpOrder) {
              super.update(obj);
              CtpOrder order = CtpOrder.class.cast(obj);
              update(order);
          }

      } catch (InvalidProtocolBufferException e) {
          logger.error(e.getMessage(), e);
      }
  }
 
  
  
    /**
     * Copies the CTP fields from another order. The flag nodes are assigned by reference, so both
     * orders then share the same ocFlag and shFlag objects, and a later setRaw through either
     * order shows in both. parentId, legMode and clContractId are not copied.
     */
    private void update(CtpOrder en) {
      
        setOcFlag(en.getOcFlag());
        setShFlag(en.getShFlag());
      
        setExtAccntId(en.getExtAccntId());
        setSubAccntId(en.getSubAccntId());

        setPortfolioId(en.getPortfolioId());
        setCurrencyId(en.getCurrencyId());

        setWthErrCode(en.getWthErrCode());
        setWthErrInfo(en.getWthErrInfo());
        setErrCode(en.getErrCode());
        setErrInfo(en.getErrInfo());
        setFrontId(en.getFrontId());
        setSessionId(en.getSessionId());
        setWthTime(en.getWthTime());
        this.setWthQty(en.getWthQty());

        setExecType(en.getExecType());
        setExOcFlag(en.getExOcFlag());
        setExShFlag(en.getExShFlag());
        setExOrdStatus(en.getExOrdStatus());
        setAttachment(en.getAttachment());
        setAccName(en.getAccName());
    }
   
    /**
     * Applies the unpacked CTP extra. Order matters here: the error text is built after the error
     * codes are stored, transferType reads the mode type already on this order, and the three ex
     * fields are copied last so they reflect the raw codes just set.
     */
    private void update(PCtpExtra.CTPSingleOrderExtra en) {
       
        getOcFlag().setRaw(String.valueOf(en.getOcFlag()));
        getShFlag().setRaw(String.valueOf(en.getShFlag()));
        setExtAccntId(en.getExtAccntId());
        setSubAccntId(en.getSubAccntId());
        setPortfolioId(en.getPortfolioId());
        setCurrencyId(en.getCurrencyId());
        setWthErrCode(en.getWthErrCode());
        setWthErrInfo(en.getWthErrInfo());
        setErrCode(en.getErrCode());
        // Stores the composed message from transferErrInfo rather than the raw error text.
        setErrInfo(transferErrInfo(en));
        setFrontId(en.getFrontId());
        setSessionId(en.getSessionId());
        setWthTime(en.getWthTime());
        this.setWthQty(en.getWthQty());
        setParentId(en.getParentId());
        // The leg mode arrives as an enum number and is stored as its decimal string, so 2 becomes
        // "2".
        getLegMode().setRaw(Integer.toString(en.getLegModeValue()));
       
        transferType(en);
        // Each ex field keeps the node's getValue() result as a plain string. It is read after
        // setRaw so that it matches the new code.
        setExOcFlag(getOcFlag().getValue());
        setExShFlag(getShFlag().getValue());
        setExOrdStatus(getOrdStatus().getValue());
    }
    
    
    /**
     * Fills the whole order from a strategy message: instrument, ids, side, type, quantity, price
     * and status, then the CTP flags, and last the order-type label derived from the mode type set
     * a few lines earlier.
     */
    private void update(PStrategy.SingleOrder en) {
      
      PComponent.Instrument inst = en.getInstrument();
      this.getInstrument().update(inst);
      
      // The strategy order id serves as both the order id and the system order id.
      setOrderId(en.getOrdId());
      setSysOrderId(en.getOrdId());
      setClOrdId(en.getCrossId());
      getSide().setRaw(Integer.toString(en.getSideValue()));
      setOrdType(en.getOrdTypeValue());
      setOrderQty(en.getOrderQty());
      // Rounds the price to three decimals: 12.34567 × 1000 = 12345.67, which rounds to 12346 and
      // divides back to 12.346.
      setPrice(Math.round(en.getPrice() * 1000.0) / 1000.0);
      setApplId(en.getInstrument().getApplId());
      setExecModeType(en.getModeTypeValue());
      setSource(en.getExecModeName());
      getOrdStatus().setRaw(Integer.toString(en.getOrdStausValue()));
       
      getOcFlag().setRaw(String.valueOf(en.getOcFlag()));
      getShFlag().setRaw(String.valueOf(en.getShFlag()));
      setExtAccntId(en.getExtAccntId());
      setExtSecAccntId(en.getExtSecAccntId());
      setErrInfo(en.getText());
      // The reject quantity is stored as the cumulative quantity, which toString subtracts from
      // the order quantity.
      setCumQty(en.getRejectQty());
      
      
      // Same mapping as transferType, except that mode 6 tests the order id against the cross id
      // instead of the parent id. Modes 1 and 6 give the market-making label, 7 hedge, 8 the
      // bond-forward arbitrage strategy, 9 arbitrage, 10 manual hedge, 21 algorithm, 22
      // algorithmic hedge and 3 combination arbitrage. Any other value gives the plain-order
      // label.
      if (getExecModeType() == 6)// 做市单
      {
          // When the id does not contain the cross id, no label is written and execType keeps its
          // earlier value.
          if (getClOrdId().contains(en.getCrossId())) {
              setExecType("做市单");
          } 
      } else if (getExecModeType() == 7)// 对冲单
      {
          setExecType("对冲单");
      } else if (getExecModeType() == 1)// 做市单
      {
          setExecType("做市单");
      } else if (getExecModeType() == 8)// 标债远期套利策略
      {
          setExecType("标债远期套利策略");
      } else if (getExecModeType() == 9)// 套利单
      {
          setExecType("套利单");
      } else if (getExecModeType() == 10)// 手工对冲单
      {
          setExecType("手工对冲单");
      } else if (getExecModeType() == 21)// 算法单
      {
          setExecType("算法单");
      } else if (getExecModeType() == 22)// 算法对冲单
      {
          setExecType("算法对冲单");
      } else if (getExecModeType() == 3){
          setExecType("组合套利");
      }else { // 默认单
          setExecType("普通单");
      }
      
      setAttachment(en.getAttachment());
      // The message's client order id goes into clContractId, not clOrdId, which was set from the
      // cross id above.
      setClContractId(en.getClOrdId());
    }
    
    /**
     * Builds the display error text from the order error, the cancel error and the risk detail. An
     * error counts only when its code is not 1 and its text is non-empty. The cancel error is
     * appended only in that case, but the order error text is always written, bare and followed by
     * a space when it does not count. Example: codes 0 and 1 with texts "E" and "W" and no risk
     * detail give "下单错误（E）".
     */
    private String transferErrInfo(PCtpExtra.CTPSingleOrderExtra en){
      StringBuilder errorInfo = new StringBuilder();
      if(1 != en.getErrCode() && !StringUtils.isEmpty(en.getErrInfo())){
        errorInfo.append("下单错误").append("（")
                 .append(en.getErrInfo()).append("）");
      }else{
        errorInfo.append(en.getErrInfo()).append(" ");
      }
      if(1 != en.getWthErrCode() && !StringUtils.isEmpty(en.getWthErrInfo())){
        errorInfo.append("撤单错误").append("（")
                 .append(en.getWthErrInfo()).append("）");
      }
      // The risk detail is read from the order as it stands when this runs, so on the service path
      // it follows super.update.
      if(!StringUtils.isEmpty(getRiskDetail())){
        errorInfo.append("风控详情").append("（")
                 .append(getRiskDetail()).append("）");
      }
      return errorInfo.toString();
      
    }
    
    /**
     * Sets execType from the mode type already on this order. Mode 6 applies its label only when
     * the client order id contains the parent id; otherwise execType is left unchanged.
     */
    private void transferType(PCtpExtra.CTPSingleOrderExtra en){
      if (getExecModeType() == 6)// 做市单
      {
          if (getClOrdId().contains(en.getParentId())) {
              setExecType("做市单");
          } 
      } else if (getExecModeType() == 7)// 对冲单
      {
          setExecType("对冲单");
      } else if (getExecModeType() == 1)// 做市单
      {
          setExecType("做市单");
      } else if (getExecModeType() == 8)// 标债远期套利策略
      {
          setExecType("标债远期套利策略");
      } else if (getExecModeType() == 9)// 套利单
      {
          setExecType("套利单");
      } else if (getExecModeType() == 10)// 手工对冲单
      {
          setExecType("手工对冲单");
      } else if (getExecModeType() == 21)// 算法单
      {
          setExecType("算法单");
      } else if (getExecModeType() == 22)// 算法对冲单
      {
          setExecType("算法对冲单");
      } else if (getExecModeType() == 3){
          setExecType("组合套利");
      }else { // 默认单
          setExecType("普通单");
      }
      
    }

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
    /**
     * 生成字符串
     * @return 隔开字符串
     */
    @Override
    public String toString() {
        // Joins attachment, investor, security id, price and remaining quantity; with an order
        // quantity of 5 and a cumulative quantity of 2, the last part is 5 − 2 = 3.
        return new StringBuilder(String.valueOf(this.getAttachment())).append("- ").append(this.getInvestorId()).append("_")
                .append(this.getInstrument().getSecId()).append("_").append(this.getPrice()).append("_")
                .append(this.getOrderQty() - this.getCumQty()).toString();
    }
    
    /**
     * 开平仓标志
     * @return
     */
    public MxNode getOcFlag() {
        return ocFlag;
    }
    
    /**
     * 开平仓标志
     */
    public void setOcFlag(MxNode ocFlag) {
        this.ocFlag = ocFlag;
    }
    
  
    /**
     * 投机套保标志
     * @return
     */
    public MxNode getShFlag() {
        return shFlag;
    }
    /**
     * 投机套保标志
     */
    public void setShFlag(MxNode shFlag) {
        this.shFlag = shFlag;
    }
    

    
    /**
     * 子账号代码
     * @return
     */
    public String getSubAccntId() {
        return subAccntId;
    }
    /**
     * 子账号代码
     */
    public void setSubAccntId(String subAccntId) {
        this.subAccntId = subAccntId;
    }
    
    
 
    /**
     * 撤单数量
     * @return
     */
    public double getWthQty() {
        return wthQty;
    }
    /**
     * 撤单数量
     */
    public void setWthQty(double wthQty) {
        this.wthQty = wthQty;
    }
    /**
     * 撤单时间
     * @return
     */
    @Override
    public String getWthTime() {
        return wthTime;
    }

    /**
     * 撤单时间
     */
    @Override
    public void setWthTime(String wthTime) {
        this.wthTime = wthTime;
    }

    /**
     * 组合
     * @return
     */
    @Override
    public String getPortfolioId() {
        return portfolioId;
    }
    /**
     * 组合
     */
    @Override
    public void setPortfolioId(String portfolioId) {
        this.portfolioId = portfolioId;
    }
    /**
     * 币种
     * @return
     */
    public String getCurrencyId() {
        return currencyId;
    }
    /**
     * 币种
     */
    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    
    /**
     * 前置编码
     * @return
     */
    public String getFrontId() {
        return frontId;
    }

    /**
     * 前置编码
     */
    public void setFrontId(String frontId) {
        this.frontId = frontId;
    }
    /**
     * 母单号
     * @return
     */
    public String getParentId() {
        return parentId;
    }
    /**
     * 母单号
     */
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * 得到委托类型
     * @return
     */
    public String getExecType() {
        return execType;
    }

    /**
     * 设置委托类型
     * @param execType
     */
    public void setExecType(String execType) {
        this.execType = execType;
    }

    /**
     * 原始的开平仓标志
     * @return
     */
    public String getExOcFlag() {
        return exOcFlag;
    }
    /**
     * 原始的开平仓标志
     */
    public void setExOcFlag(String exOcFlag) {
        this.exOcFlag = exOcFlag;
    }

    /**
     * 原始的投机套保标志
     * @return
     */
    public String getExShFlag() {
        return exShFlag;
    }
    /**
     * 原始的投机套保标志
     */
    public void setExShFlag(String exShFlag) {
        this.exShFlag = exShFlag;
    }

    
    /**
     * 组合模式
     * @return
     */
    public MxNode getLegMode() {
        return legMode;
    }    
    /**
     * 组合模式
     */
    public void setLegMode(MxNode legMode) {
        this.legMode = legMode;
    }
    /**
     * 会话编码     
     * @return
     */
    public String getSessionId() {
        return sessionId;
    }

    /* (non-Javadoc)
     * @see cms.tmx.entity.trade.Order#getExOrdStatus()
     */
    @Override
    public String getExOrdStatus() {
      return exOrdStatus;
    }

    /* (non-Javadoc)
     * @see cms.tmx.entity.trade.Order#setExOrdStatus(java.lang.String)
     */
    @Override
    public void setExOrdStatus(String exOrdStatus) {
      this.exOrdStatus = exOrdStatus;
    }

    /**
     * Written only by the strategy-message path; it has no initializer, so it is null until then.
     */
    public String getClContractId() {
      return clContractId;
    }

    public void setClContractId(String clContractId) {
      this.clContractId = clContractId;
    }
    
    /**
     * Starts empty, and within this class only the copy path writes it.
     */
    public String getAccName() {
      return accName;
    }

    public void setAccName(String accName) {
      this.accName = accName;
    }
    
    
}
