/*
 * Holds a CCS order for display, extending ObOrder with account, withdrawal, basket and pricing
 * details. update(Object) accepts only a CcsOrder; the base class copies its share first, then the
 * private overload pulls the order-specific values from the same source. Values kept in JavaFX
 * properties notify bindings when set, while the plain fields are read only on demand. The
 * constructor installs an empty Instrument before any update runs.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.proto.PBase;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObCcsOrder extends ObOrder {

  /**
   * Plain fields such as this one are not observable: setting them fires no change event, so a
   * view shows a new value only when it reads the field again.
   */
  private String subAccntId = ""; // 二级帐户
  private String currencyId = ""; // 币别
  private String brokerId = ""; // 经纪公司
  private int preOrdStatus; // 回报切换状态
  private double filledAvgPrice; // 成交均价
  private long frozenQty; // 冻结数量
  private LongProperty wthQty = new SimpleLongProperty(); // 撤单数量
  private LongProperty wthAmt = new SimpleLongProperty(); // 撤单金额
  /**
   * update(CcsOrder) leaves this untouched; it changes only through setWthTime.
   */
  private StringProperty wthTime = new SimpleStringProperty(""); // 撤单时间
  private StringProperty parentId = new SimpleStringProperty(""); // 母单ID
  private StringProperty basketId = new SimpleStringProperty(""); // 篮子ID
  private StringProperty legMode = new SimpleStringProperty(""); // 腿模式
  /**
   * Not copied by update(CcsOrder); it stays null until setOpStatus is called.
   */
  private PBase.OpStatus opStatus; // 操作状态
  private StringProperty accName = new SimpleStringProperty(""); // 股东名称
  private StringProperty counterName = new SimpleStringProperty(""); // 交易单元Id
  private StringProperty basketName = new SimpleStringProperty(""); // 篮子名称
  private LongProperty execExpectQty = new SimpleLongProperty(0); // 预期执行数量
  private DoubleProperty execExpectAmt = new SimpleDoubleProperty(0); // 预期执行总金额
  private DoubleProperty nPrice = new SimpleDoubleProperty(0); // 最新价格
  private StringProperty inverstorStatus = new SimpleStringProperty(""); // 投资人状态

  private static final Logger logger = LogManager.getLogger(ObCcsOrder.class);

  /**
   * Passes a new, empty Instrument to the inherited setter at construction, before any update has
   * run.
   */
  public ObCcsOrder() {
    Instrument ins = new Instrument();
    this.setInstrument(ins);
  }

  /**
   * Arguments that are not a CcsOrder are ignored, null included. For a CcsOrder the base update
   * runs before the values below are copied, so anything set here is applied after the base ones.
   */
  public void update(Object obj) {
    if (obj instanceof CcsOrder) {
      super.update(obj);
      CcsOrder order = CcsOrder.class.cast(obj);
      // The local variable's type CcsOrder selects the private overload, not this method again.
      this.update(order);
    }
  }

  private void update(CcsOrder en) {
    // Several setters used here are inherited rather than declared in this class: external
    // account, portfolio, investor, error codes and texts, and portfolio name.
    this.setExtAccntId(en.getExtAccntId());
    this.setSubAccntId(en.getSubAccntId());
    this.setPortfolioId(en.getPortfolioId());
    this.setCurrencyId(en.getCurrencyId());
    this.setInvestorId(en.getInvestorId());
    this.setBrokerId(en.getBrokerId());
    this.setAccName(en.getAccName());

    this.setFrozenQty(en.getFrozenQty());
    this.setWthQty(en.getWthQty());

    this.setWthErrCode(en.getWthErrCode());
    this.setWthErrInfo(en.getWthErrInfo());
    this.setErrCode(en.getErrCode());
    this.setErrInfo(en.getErrInfo());
    this.setParentId(en.getParentId());
    this.setBasketId(en.getBasketId());
    // Leg mode is stored as the string returned by getValue(). If getLegMode() returns null, this
    // line throws NullPointerException and the fields after it are not copied.
    this.setLegMode(en.getLegMode().getValue());
    this.setPortfolioName(en.getPortfolioName());
    this.setBasketName(en.getBasketName());
    // The setter takes a boxed Double and unboxes it for the property, so a null amount throws
    // NullPointerException.
    this.setExecExpectAmt(en.getExecExpectAmt());
    this.setExecExpectQty(en.getExecExpectQty());
    this.setWthAmt(en.getWthAmt());
    // The source's now-price value is stored in nPrice.
    this.setNPrice(en.getNowPrice());
    this.setInverstorStatus(en.getInverstorStatus());
    this.setCounterName(en.getCounterName());
  }

  public PBase.OpStatus getOpStatus() {
    return opStatus;
  }

  public void setOpStatus(PBase.OpStatus opStatus) {
    this.opStatus = opStatus;
  }

  public String getSubAccntId() {
    return subAccntId;
  }

  public void setSubAccntId(String subAccntId) {
    this.subAccntId = subAccntId;
  }

  public String getCurrencyId() {
    return currencyId;
  }

  public void setCurrencyId(String currencyId) {
    this.currencyId = currencyId;
  }

  public String getBrokerId() {
    return brokerId;
  }

  public void setBrokerId(String brokerId) {
    this.brokerId = brokerId;
  }

  public long getFrozenQty() {
    return frozenQty;
  }

  public void setFrozenQty(long frozenQty) {
    this.frozenQty = frozenQty;
  }

  /**
   * The parentId, legMode and counterName accessors are not final, unlike most others here, so
   * subclasses may override them.
   */
  public StringProperty parentIdProperty() {
    return this.parentId;
  }

  public String getParentId() {
    return this.parentIdProperty().get();
  }

  public void setParentId(final java.lang.String parentId) {
    this.parentIdProperty().set(parentId);
  }

  public StringProperty legModeProperty() {
    return this.legMode;
  }

  public String getLegMode() {
    return this.legModeProperty().get();
  }

  public void setLegMode(final java.lang.String legMode) {
    this.legModeProperty().set(legMode);
  }

  public final LongProperty wthQtyProperty() {
    return this.wthQty;
  }

  public final long getWthQty() {
    return this.wthQtyProperty().get();
  }

  public final void setWthQty(final long wthQty) {
    this.wthQtyProperty().set(wthQty);
  }

  public final StringProperty wthTimeProperty() {
    return this.wthTime;
  }

  public final java.lang.String getWthTime() {
    return this.wthTimeProperty().get();
  }

  public final void setWthTime(final java.lang.String wthTime) {
    this.wthTimeProperty().set(wthTime);
  }

  public final StringProperty accNameProperty() {
    return this.accName;
  }

  public final java.lang.String getAccName() {
    return this.accNameProperty().get();
  }

  public final void setAccName(final java.lang.String accName) {
    this.accNameProperty().set(accName);
  }

  public final StringProperty basketIdProperty() {
    return this.basketId;
  }

  public final java.lang.String getBasketId() {
    return this.basketIdProperty().get();
  }

  public final void setBasketId(final java.lang.String basketId) {
    this.basketIdProperty().set(basketId);
  }

  public final StringProperty basketNameProperty() {
    return basketName;
  }

  public final java.lang.String getBasketName() {
    return this.basketNameProperty().get();
  }

  public final void setBasketName(final java.lang.String basketName) {
    this.basketNameProperty().set(basketName);
  }

  public final LongProperty execExpectQtyProperty() {
    return execExpectQty;
  }

  public final long getExecExpectQty() {
    return this.execExpectQtyProperty().get();
  }

  public final void setExecExpectQty(final long execExpectQty) {
    this.execExpectQtyProperty().set(execExpectQty);
  }

  public final DoubleProperty execExpectAmtProperty() {
    return execExpectAmt;
  }

  /**
   * Returns the property's primitive value boxed, so the result is never null.
   */
  public final Double getExecExpectAmt() {
    return this.execExpectAmtProperty().get();
  }

  public final void setExecExpectAmt(final Double execExpectAmt) {
    this.execExpectAmtProperty().set(execExpectAmt);
  }

  public final LongProperty wthAmtProperty() {
    return wthAmt;
  }

  public final long getWthAmt() {
    return this.wthAmtProperty().get();
  }

  /**
   * wthAmt, like wthQty, is a long property, so any amount passed here is a whole number.
   */
  public final void setWthAmt(final long wthAmt) {
    this.wthAmtProperty().set(wthAmt);
  }

  public final DoubleProperty nPriceProperty() {
    return nPrice;
  }

  public final double getNPrice() {
    return this.nPriceProperty().get();
  }

  public final void setNPrice(final double nPrice) {
    this.nPriceProperty().set(nPrice);
  }

  public final StringProperty inverstorStatusProperty() {
    return inverstorStatus;
  }

  public final java.lang.String getInverstorStatus() {
    return this.inverstorStatusProperty().get();
  }

  public final void setInverstorStatus(final java.lang.String inverstorStatus) {
    this.inverstorStatusProperty().set(inverstorStatus);
  }

  public StringProperty counterNameProperty() {
    return this.counterName;
  }

  public java.lang.String getCounterName() {
    return this.counterNameProperty().get();
  }

  public void setCounterName(final java.lang.String counterName) {
    this.counterNameProperty().set(counterName);
  }

}
