/*
 * Extends Deal with portfolio and order details and accepts three sources in update: a protobuf
 * Execution, whose packed extra payload is unpacked into CcsExecutionExtra, another CcsDeal, or an
 * ExecutionsCollect, from which only the portfolio id is taken here. Each branch lets Deal.update
 * fill the base fields first and then copies the extra fields. If unpacking fails, the error is
 * logged and the extra fields keep their previous values.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PAssetService;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.POrderService;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CcsDeal extends Deal {
  private String portfolioId = "";
  private String portfolioName = "";
  private String ordTime = "";
  /**
   * The numeric order fields default to 0.0, while counterName defaults to null rather than "".
   */
  private double orderQty;
  private double orderPrice;
  private double orderAmount;
  private String counterName;
  private static final  Logger logger = LogManager.getLogger(CcsDeal.class);
  @Override
  public void update(Object obj) {
    try {
      if(obj instanceof POrderService.Execution) {
        super.update(obj);
        POrderService.Execution en = POrderService.Execution.class.cast(obj);
        // unpack throws InvalidProtocolBufferException when the packed payload is of another type;
        // super.update has already run by then, so the base fields are new while the fields here
        // stay old.
        PCcsExtra.CcsExecutionExtra ccs = en.getObject().unpack(PCcsExtra.CcsExecutionExtra.class);
        update(ccs);
      }else if(obj instanceof CcsDeal) {
        super.update(obj);
        update((CcsDeal.class.cast(obj)));
      }else if(obj instanceof PAssetService.ExecutionsCollect) {
        PAssetService.ExecutionsCollect deal = PAssetService.ExecutionsCollect.class.cast(obj);
        super.update(deal);
        // ExecutionsCollect goes through the overload that copies only the portfolio id; every
        // other field here keeps its value.
        update(deal);
      }
    }catch(InvalidProtocolBufferException e) {
      logger.error(e.getMessage());
    }
  }
  private void update(PAssetService.ExecutionsCollect deal) {
    setPortfolioId(deal.getPortfolioId());
  }
  private void update(CcsDeal en) {
    setPortfolioId(en.getPortfolioId());
    setPortfolioName(en.getPortfolioName());
    setOrdTime(en.getOrdTime());
    setOrderQty(en.getOrderQty());
    // Rounds to four decimals; for example, 12.345678*10000 = 123456.78, which rounds to 123457
    // and gives 12.3457. The Execution path stores the price unrounded.
    setOrderPrice(Math.round(en.getOrderPrice()*10000)/10000.0);
    setOrderAmount(en.getOrderAmount());
    setCounterName(en.getCounterName());
  }
  /**
   * The extra payload carries no portfolio name or counter name, so those two keep their previous
   * values on this path.
   */
  private void update(PCcsExtra.CcsExecutionExtra en) {
    setPortfolioId(en.getPortfolioId());
    setOrdTime(en.getOrdTime());
    setOrderQty(en.getOrderQty());
    setOrderPrice(en.getOrderPrice());
    setOrderAmount(en.getOrderAmount());
  }
  
  public String getPortfolioId() {
    return portfolioId;
  }
  public void setPortfolioId(String portfolioId) {
    this.portfolioId = portfolioId;
  }
  
  public String getPortfolioName() {
    return portfolioName;
  }
  public void setPortfolioName(String portfolioName) {
    this.portfolioName = portfolioName;
  }
  public String getOrdTime() {
    return ordTime;
  }
  public void setOrdTime(String ordTime) {
    this.ordTime = ordTime;
  }
  public double getOrderQty() {
    return orderQty;
  }
  public void setOrderQty(double orderQty) {
    this.orderQty = orderQty;
  }
  public double getOrderPrice() {
    return orderPrice;
  }
  public void setOrderPrice(double orderPrice) {
    this.orderPrice = orderPrice;
  }
  public double getOrderAmount() {
    return orderAmount;
  }
  public void setOrderAmount(double orderAmount) {
    this.orderAmount = orderAmount;
  }

  public String getCounterName() {
    return counterName;
  }

  public void setCounterName(String counterName) {
    this.counterName = counterName;
  }
  
}
