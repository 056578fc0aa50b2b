/*
 * Represents one selectable, initially disabled row for spreading an order over accounts, pairing
 * a fund account and a securities account with observable figures such as weight, counts, buy and
 * sell capacity, and profit and loss. Identity is the pair of those two accounts: equals and
 * hashCode read only acc and secAcc, so two rows for the same accounts are equal whatever their
 * other values. update copies only identity-like data from another row (accounts, parent ids,
 * agreements, flags, new-stock authorization) and leaves every numeric figure, the name, and the
 * show flag as they were. The long and double pairs (count/countDouble, canSell/canSellDouble) are
 * separate properties, and nothing here keeps them in step.
 */
package cms.tmx.entity.trade;

import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.http.accnt.dto.AccntAggreement;
import cms.tmx.javafx.obj.MxSelDisObj;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CcsAccountDistribution extends MxSelDisObj {
  /**
   * An integer weight with default 0; nothing in this class derives it from other fields.
   */
  private IntegerProperty weight = new SimpleIntegerProperty();
  private LongProperty count = new SimpleLongProperty();
  private DoubleProperty countDouble = new SimpleDoubleProperty();
  /**
   * Defaults to false; its getter is named isIsSecAcc because the field name itself starts with
   * "is".
   */
  private BooleanProperty isSecAcc = new SimpleBooleanProperty(false);
  /** 是否展示. */
  private BooleanProperty show = new SimpleBooleanProperty(true);
  /** 可买. */
  private LongProperty canBuy = new SimpleLongProperty();
  /** 可卖. */
  private LongProperty canSell = new SimpleLongProperty();
  /** 可卖. */
  private DoubleProperty canSellDouble = new SimpleDoubleProperty();
  /** 投资人协议异常标记，默认为否. */
  private boolean hasAgreementsException = false;
  
  public String getAccParentCashId() {
    return accParentCashId;
  }
  public void setAccParentCashId(String accParentCashId) {
    this.accParentCashId = accParentCashId;
  }

  /**父账户代码  .*/
  private String accParentId = "";
  
  /**
   * Defaults to "" like accParentId, and update copies both together.
   */
  private String accParentCashId = "";
  /**风控禁止交易. */
  private boolean riskForbid = false;
  /** 账户人姓名. */
  private StringProperty accntName = new SimpleStringProperty("");
  /** 资产规模. */
  private DoubleProperty capitalization = new SimpleDoubleProperty();
  /** 预占用资金. */
  private DoubleProperty buyCostAmt = new SimpleDoubleProperty();
  /** 浮动盈亏. */
  private DoubleProperty floatPl = new SimpleDoubleProperty();
  /** 实现盈亏. */
  private DoubleProperty realPl = new SimpleDoubleProperty();
  /**
   * Stored as given; it is not computed from floatPl and realPl here.
   */
  private DoubleProperty totalPl = new SimpleDoubleProperty();
  /**
   * acc and secAcc start null, and equals and hashCode both handle null for each of them.
   */
  private ObjectProperty<CcsFundAccount> acc = new SimpleObjectProperty<CcsFundAccount>();
  private ObjectProperty<SecAccount> secAcc = new SimpleObjectProperty<SecAccount>();
  /** 投资人协议. */
  private List<AccntAggreement> agreements = new ArrayList<AccntAggreement>();

 /** 账户的新股权限*/
  private ObjectProperty<NewStockAuth> newStockAuth = new SimpleObjectProperty<NewStockAuth>(new NewStockAuth());
  /** 最大允许支配*/
  private DoubleProperty maxNumber = new SimpleDoubleProperty();
  
    /**
     * setDisable(true) runs for every new row, so a row starts disabled until the caller enables
     * it.
     */
    public CcsAccountDistribution(){
      setDisable(true);
    }
  
    /**
     * Folds the two account hashes with prime 31; for example, an acc hash of 5 with a null secAcc
     * gives 31*(31*1+5)+0 = 1116. acc and secAcc are mutable properties, so don't change them
     * while the row is held in a hash-based collection, or it can no longer be found there.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((acc.get() == null) ? 0 : acc.get().hashCode());
      result = prime * result + ((secAcc.get() == null) ? 0 : secAcc.get().hashCode());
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
  
      // Compares exact runtime classes, so a subclass instance is never equal to a base instance,
      // even when it holds the same accounts.
      if (getClass() != obj.getClass()) {
        return false;
      }
  
      CcsAccountDistribution other = (CcsAccountDistribution) obj;
      // A null acc matches only a null acc on the other side; otherwise acc's own equals decides.
      // secAcc follows the same rule below.
      if (acc.get() == null) {
        if (other.acc.get() != null) {
          return false;
        }
      } else if (!acc.get().equals(other.acc.get())) {
        return false;
      }
      if (secAcc.get() == null) {
        if (other.secAcc.get() != null) {
          return false;
        }
      } else if (!secAcc.get().equals(other.secAcc.get())) {
        return false;
      }
  
      return true;
    } 
    /**
     * instanceof already rejects null, so any argument that isn't a CcsAccountDistribution leaves
     * the row unchanged.
     */
    public void update(Object obj) {
      if((obj != null)&&(obj instanceof CcsAccountDistribution)) {
        CcsAccountDistribution other = CcsAccountDistribution.class.cast(obj);
        setAcc(other.getAcc());
        setSecAcc(other.getSecAcc());
        setAccParentId(other.getAccParentId());
        setAccParentCashId(other.getAccParentCashId());
        // Assigns the same list object as the other row rather than a copy, so afterwards both
        // rows share one agreements list; newStockAuth is shared the same way on the line below.
        setAgreements(other.getAgreements());
        setHasAgreementsException(other.isHasAgreementsException());
        // riskForbid and hasAgreementsException are plain booleans, so copying them notifies no
        // listener, unlike the property-backed fields.
        setRiskForbid(other.isRiskForbid());
        setNewStockAuth(other.getNewStockAuth());
      }
    }

    
    public final IntegerProperty weightProperty() {
      return this.weight;
    }
    
    public final int getWeight() {
      return this.weightProperty().get();
    }
    
    public final void setWeight(final int weight) {
      this.weightProperty().set(weight);
    }

    public final ObjectProperty<CcsFundAccount> accProperty() {
      return this.acc;
    }
    
    public final CcsFundAccount getAcc() {
      return this.accProperty().get();
    }
    
    public final void setAcc(final CcsFundAccount acc) {
      this.accProperty().set(acc);
    }
    
    public final ObjectProperty<SecAccount> secAccProperty() {
      return this.secAcc;
    }
    
    public final SecAccount getSecAcc() {
      return this.secAccProperty().get();
    }
    
    public final void setSecAcc(final SecAccount secAcc) {
      this.secAccProperty().set(secAcc);
    }
  
    public final BooleanProperty isSecAccProperty() {
      return this.isSecAcc;
    }
    

    public final boolean isIsSecAcc() {
      return this.isSecAccProperty().get();
    }
    

    public final void setIsSecAcc(final boolean isSecAcc) {
      this.isSecAccProperty().set(isSecAcc);
    }
    

    public final BooleanProperty showProperty() {
      return this.show;
    }
    

    public final boolean isShow() {
      return this.showProperty().get();
    }
    

    public final void setShow(final boolean show) {
      this.showProperty().set(show);
    }
  
    public final LongProperty countProperty() {
      return this.count;
    }
    
    public final long getCount() {
      return this.countProperty().get();
    }
    
    public final void setCount(final long count) {
      this.countProperty().set(count);
    }
 
    public final LongProperty canBuyProperty() {
      return this.canBuy;
    }
    
    public final long getCanBuy() {
      return this.canBuyProperty().get();
    }
    
    public final void setCanBuy(final long canBuy) {
      this.canBuyProperty().set(canBuy);
    }
    
    public final LongProperty canSellProperty() {
      return this.canSell;
    }
    

    public final long getCanSell() {
      return this.canSellProperty().get();
    }

    public final void setCanSell(final long canSell) {
      this.canSellProperty().set(canSell);
    }
    
    /**
     * Returns the live list, so changes a caller makes to it change this row's agreements
     * directly.
     */
    public List<AccntAggreement> getAgreements() {
      return agreements;
    }
    
    /**
     * Keeps the passed reference as is; passing null makes getAgreements return null.
     */
    public void setAgreements(List<AccntAggreement> agreements) {
      this.agreements = agreements;
    }
    
    public String getAccParentId() {
      return accParentId;
    }
    
    public void setAccParentId(String accParentId) {
      this.accParentId = accParentId;
    }

    public boolean isHasAgreementsException() {
      return hasAgreementsException;
    }
  
    public void setHasAgreementsException(boolean hasAgreementsException) {
      this.hasAgreementsException = hasAgreementsException;
    }
 
    public final DoubleProperty floatPlProperty() {
      return this.floatPl;
    }

    public final double getFloatPl() {
      return this.floatPlProperty().get();
    }

    public final void setFloatPl(final double floatPl) {
      this.floatPlProperty().set(floatPl);
    }

    public final DoubleProperty realPlProperty() {
      return this.realPl;
    }

    public final double getRealPl() {
      return this.realPlProperty().get();
    }

    public final void setRealPl(final double realPl) {
      this.realPlProperty().set(realPl);
    }

    public final StringProperty accntNameProperty() {
      return this.accntName;
    }
    
    public final String getAccntName() {
      return this.accntNameProperty().get();
    }
    
    public final void setAccntName(final String accntName) {
      this.accntNameProperty().set(accntName);
    }

    public final DoubleProperty totalPlProperty() {
      return totalPl;
    }

    public final double getTotalPl() {
      return this.totalPlProperty().get();
    }

    public final void setTotalPl(final double totalPl) {
      this.totalPlProperty().set(totalPl);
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
    public final DoubleProperty capitalizationProperty() {
      return this.capitalization;
    }

    public final double getCapitalization() {
      return this.capitalizationProperty().get();
    }

    public final void setCapitalization(final double capitalization) {
      this.capitalizationProperty().set(capitalization);
    }
    
    /**
     * A plain field rather than a property, so UI bindings cannot observe changes to it.
     */
    public boolean isRiskForbid() {
      return riskForbid;
    }
  
    public void setRiskForbid(boolean riskForbid) {
      this.riskForbid = riskForbid;
    }

    /**
     * Starts holding a new NewStockAuth, so getNewStockAuth returns non-null unless null is set
     * explicitly or copied in through update.
     */
    public final ObjectProperty<NewStockAuth> newStockAuthProperty() {
      return this.newStockAuth;
    }
    

    public final NewStockAuth getNewStockAuth() {
      return this.newStockAuthProperty().get();
    }
    

    public final void setNewStockAuth(final NewStockAuth newStockAuth) {
      this.newStockAuthProperty().set(newStockAuth);
    }
    
    /**
     * A double form of canSell kept as its own property; setting one does not update the other.
     */
    public final DoubleProperty canSellDoubleProperty() {
      return this.canSellDouble;
    }
    

    public final double getCanSellDouble() {
      return this.canSellDoubleProperty().get();
    }
    

    public final void setCanSellDouble(final double canSellDouble) {
      this.canSellDoubleProperty().set(canSellDouble);
    }
    

    /**
     * A double form of count, independent of the long count property.
     */
    public final DoubleProperty countDoubleProperty() {
      return this.countDouble;
    }
    

    public final double getCountDouble() {
      return this.countDoubleProperty().get();
    }
    

    public final void setCountDouble(final double countDouble) {
      this.countDoubleProperty().set(countDouble);
    }
    
  /**
   * Defaults to 0.0 and is not copied by update.
   */
  public final DoubleProperty maxNumberProperty() {
    return this.maxNumber;
  }
  
  public final double getMaxNumber() {
    return this.maxNumberProperty().get();
  }
  
  public final void setMaxNumber(final double maxNumber) {
    this.maxNumberProperty().set(maxNumber);
  }

    
}
