/*
 * Holds a CTP deal on top of ObDeal, adding ocFlag and shFlag, portfolio, order date and time,
 * summary and deal type. update(Object) accepts only a CtpDeal. It lets the base class copy its
 * share first, then copies the nine values declared here. Flags and deal type are MxNode object
 * properties that start null, while portfolio, date, summary and the two ex-flag strings are plain
 * fields that start empty and fire no change events.
 */
package cms.tmx.entity.trade;

import cms.tmx.javafx.MxNode;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObCtpDeal extends ObDeal {

  private ObjectProperty<MxNode> ocFlag = new SimpleObjectProperty<>(); // 开平
                                                                        // 标志
  private ObjectProperty<MxNode> shFlag = new SimpleObjectProperty<>(); // 股票买卖？
  private String portfolioId = ""; // 组合ID
  private String ordDate = ""; // 委托日期
  private String summary = ""; // 摘要
  private StringProperty ordTime = new SimpleStringProperty("");// 委托、撤单时间
  private ObjectProperty<MxNode> dealType = new SimpleObjectProperty<>(); // 成交类别
  /**
   * exOcFlag and exShFlag are plain strings, copied alongside the MxNode flags in update(CtpDeal).
   */
  private String exOcFlag = "";
  private String exShFlag = "";

  private static final Logger logger = LogManager.getLogger(ObCtpDeal.class);

  /**
   * Any argument other than a CtpDeal, null included, leaves the deal unchanged.
   */
  public void update(Object obj) {
    if (obj instanceof CtpDeal) {
      super.update(obj);
      // The cast result's type selects the private update(CtpDeal) overload, so this call does not
      // recurse.
      this.update(CtpDeal.class.cast(obj));
    }
  }

  /**
   * Values are stored as the source returns them; the MxNode flags and deal type keep the same
   * object references, not copies.
   */
  private void update(CtpDeal deal) {
    this.setOcFlag(deal.getOcFlag());
    this.setShFlag(deal.getShFlag());
    this.setPortfolioId(deal.getPortfolioId());
    this.setOrdDate(deal.getOrdDate());
    this.setSummary(deal.getSummary());
    this.setOrdTime(deal.getOrdTime());
    this.setDealType(deal.getDealType());
    this.setExOcFlag(deal.getExOcFlag());
    this.setExShFlag(deal.getExShFlag());
  }

  public ObjectProperty<MxNode> ocFlagProperty() {
    return this.ocFlag;
  }

  public MxNode getOcFlag() {
    return this.ocFlagProperty().get();
  }

  public void setOcFlag(final MxNode ocFlag) {
    this.ocFlagProperty().set(ocFlag);
  }

  public ObjectProperty<MxNode> shFlagProperty() {
    return this.shFlag;
  }

  public MxNode getShFlag() {
    return this.shFlagProperty().get();
  }

  public void setShFlag(final MxNode shFlag) {
    this.shFlagProperty().set(shFlag);
  }

  public String getPortfolioId() {
    return portfolioId;
  }

  public void setPortfolioId(String portfolioId) {
    this.portfolioId = portfolioId;
  }

  public String getOrdDate() {
    return ordDate;
  }

  public void setOrdDate(String orderDate) {
    this.ordDate = orderDate;
  }

  public String getSummary() {
    return summary;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  public String getExOcFlag() {
    return exOcFlag;
  }

  public void setExOcFlag(String exOcFlag) {
    this.exOcFlag = exOcFlag;
  }

  public String getExShFlag() {
    return exShFlag;
  }

  public void setExShFlag(String exShFlag) {
    this.exShFlag = exShFlag;
  }

  /**
   * ordTime is observable, unlike the plain ordDate string, so a bound view follows changes to the
   * time but not to the date.
   */
  public final StringProperty ordTimeProperty() {
    return this.ordTime;
  }

  public final java.lang.String getOrdTime() {
    return this.ordTimeProperty().get();
  }

  public final void setOrdTime(final java.lang.String ordTime) {
    this.ordTimeProperty().set(ordTime);
  }

  public final ObjectProperty<MxNode> dealTypeProperty() {
    return this.dealType;
  }

  public final MxNode getDealType() {
    return this.dealTypeProperty().get();
  }

  public final void setDealType(final MxNode dealType) {
    this.dealTypeProperty().set(dealType);
  }

}
