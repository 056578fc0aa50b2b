/*
 * Holds one trade leg as JavaFX properties, filled either from a PComponent.CfetsLeg message or by
 * copying another CfetsLeg through the type-dispatching update. The e4 injector creates instances,
 * injects the stipulation factory, then runs init. init must run before a message update, because
 * that update writes raw values into the three MxNode properties rather than replacing them. The
 * message path rounds prices and amounts through DecimalFormat, scales quantities down by 10000
 * and builds LegStipulation objects through the injected factory. The copy path takes values and
 * object references across unchanged, and both paths append to the existing stipulation list.
 */
package cms.tmx.entity.trade;

import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.entity.factory.LegStipulationFactory;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;

import java.text.DecimalFormat;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CfetsLeg extends MxObject {

  /**
   * Both update paths only ever add to this list, so calling update twice leaves the stipulations
   * in it twice.
   */
  private ObservableList<LegStipulation> legStipulationList = FxUtils.newList();

  private StringProperty legSecurityID = new SimpleStringProperty("");
  private ObjectProperty<MxNode> legSide = new SimpleObjectProperty<>();
  private DoubleProperty legPrice = new SimpleDoubleProperty(0.0d);
  private DoubleProperty legDirtyPrice = new SimpleDoubleProperty(0.0d);
  private DoubleProperty legAccruedInterestAmt = new SimpleDoubleProperty(0.0d);
  /**
   * An int, so after the division by 10000 in the message update it holds whole units only.
   */
  private IntegerProperty legOrderQty = new SimpleIntegerProperty(0);
  private DoubleProperty legTradeCashAmt = new SimpleDoubleProperty(0.0d);
  private DoubleProperty legAccruedInterestTotalAmt = new SimpleDoubleProperty(0.0d);
  private DoubleProperty legSettlCurrAmt = new SimpleDoubleProperty(0.0d);
  private DoubleProperty legSettlCurrFxRate = new SimpleDoubleProperty(0.0d);
  private ObjectProperty<MxNode> legClearingMethod = new SimpleObjectProperty<>();
  private ObjectProperty<MxNode> legSettlType = new SimpleObjectProperty<>();
  private StringProperty legSettlDate = new SimpleStringProperty("");
  private StringProperty legPrincipal = new SimpleStringProperty("");
  private StringProperty legTotalPrincipal = new SimpleStringProperty("");
  /**
   * A double, unlike the order quantity, so the divided leave quantity keeps four decimals.
   */
  private DoubleProperty legLeaveQty = new SimpleDoubleProperty(0.0d);

  @Inject
  private MObjFactory of;

  @Inject
  private LegStipulationFactory lsf;

  /**
   * Templates shared by all instances: each is created on the first init call that finds it null
   * and is reused by every later instance.
   */
  private static MxNode legSideNode;
  private static MxNode legClearingMethodNode;
  private static MxNode legSettlTypeNode;
  
  public LegStipulationFactory getLsf() {
		return lsf;
	}

	/**
	 * The message update calls lsf.create() once per stipulation, so lsf must be set, by injection
	 * or here, before that update runs.
	 */
	public void setLsf(LegStipulationFactory lsf) {
		this.lsf = lsf;
	}

/**
 * Gives each instance what clone() returns for the shared templates, never the templates
 * themselves; the message update later calls setRaw on these values, so without init those calls
 * would meet a null property value.
 */
@PostConstruct
  public void init(){
    if(legSideNode==null){
      legSideNode = MxNodeFactory.create("side", "");
    }
    setLegSide(legSideNode.clone());

    if(legClearingMethodNode==null){
      legClearingMethodNode = MxNodeFactory.create("clearing_method", "");
    }
    setLegClearingMethod(legClearingMethodNode.clone());

    if(legSettlTypeNode==null){
      legSettlTypeNode = MxNodeFactory.create("settl_type", "");
    }
    setLegSettlType(legSettlTypeNode.clone());
  }
  

  /**
   * Picks the overload by runtime type; null or any other type matches neither branch and leaves
   * the leg unchanged.
   */
  public void update(Object obj) {
    if (obj instanceof PComponent.CfetsLeg) {
      PComponent.CfetsLeg en = PComponent.CfetsLeg.class.cast(obj);
      update(en);
    } else if (obj instanceof CfetsLeg) {
      CfetsLeg en = CfetsLeg.class.cast(obj);
      update(en);
    }

  }

  private void update(PComponent.CfetsLeg en) {

    // Each value is formatted to a fixed number of decimals with DecimalFormat's default half-even
    // rounding and parsed back with Double.valueOf, which yields the rounded double: a price of
    // 101.23456 becomes "101.2346" and then 101.2346.
    DecimalFormat dfTwo = new DecimalFormat("#0.00");
    DecimalFormat dfFour = new DecimalFormat("#0.0000");
    DecimalFormat dfFive = new DecimalFormat("#0.00000");
    // Each message stipulation gets a fresh object from the factory and is appended after any
    // entries already present.
    for (PComponent.LegStipulation legStipulation : en.getLegStipulationsList()) {
      LegStipulation ls = lsf.create() ;
      ls.update(legStipulation);
      legStipulationList.add(ls);
    }

    setLegSecurityID(en.getLegSecurityID());
    // Keeps the node set by init and stores only the enum's number as text, so enum number 1
    // becomes the raw value "1".
    getLegSide().setRaw(Integer.toString(en.getLegSide().getNumber()));
    setLegPrice(Double.valueOf(dfFour.format(en.getLegPrice())));
    setLegDirtyPrice(Double.valueOf(dfFour.format(en.getLegDirtyPrice())));
    setLegAccruedInterestAmt(Double.valueOf(dfFive.format(en.getLegAccruedInterestAmt())));
    // order quantity, trade cash amount and leave quantity are divided by 10000
    setLegOrderQty(en.getLegOrderQty() / 10000);

    // The division happens before the two-decimal rounding, so the rounding applies to the already
    // scaled amount.
    setLegTradeCashAmt(Double.valueOf(dfTwo.format(en.getLegTradeCashAmt() / 10000)));
    setLegAccruedInterestTotalAmt(Double.valueOf(dfTwo.format(en.getLegAccruedInterestTotalAmt())));
    setLegSettlCurrAmt(Double.valueOf(dfTwo.format(en.getLegSettlCurrAmt())));
    setLegSettlCurrFxRate(Double.valueOf(dfFour.format(en.getLegSettlCurrFxRate())));
    // Clearing method and settlement type follow the same pattern as side: the number of the
    // message enum is written into the node created by init.
    getLegClearingMethod().setRaw(Integer.toString(en.getLegClearingMethod().getNumber()));
    getLegSettlType().setRaw(Integer.toString(en.getLegSettlType().getNumber()));
    setLegSettlDate(en.getLegSettlDate());
    // An empty principal is skipped and keeps the previous value (initially ""); otherwise the
    // text is parsed and reformatted to two decimals, so "1000" becomes "1000.00".
    if (!"".equals(en.getLegPrincipal())) {
      setLegPrincipal(dfTwo.format(Double.valueOf(en.getLegPrincipal())));
    }
    // Parsed without the empty check above, so the message must carry a numeric string here;
    // "2500.5" is stored as "2500.50".
    setLegTotalPrincipal(dfTwo.format(Double.valueOf(en.getLegTotalPrincipal())));
    // The cast to double keeps the fraction before the four-decimal rounding: 12345 becomes
    // 1.2345, where integer division would give 1.
    setLegLeaveQty(Double.valueOf(dfFour.format((double)en.getLegLeaveQty() / 10000)));

  }

  /**
   * Copies the source's current values as they stand, with no scaling or rounding. Stipulations
   * and the three MxNode values are taken by reference, so both legs then hold the same objects,
   * and a change made through one node shows in the other.
   */
  private void update(CfetsLeg en) {
    for (LegStipulation legStipulation : en.getLegStipulationList()) {
      legStipulationList.add(legStipulation);
    }

    setLegSecurityID(en.getLegSecurityID());
    setLegSide(en.getLegSide());
    setLegPrice(en.getLegPrice());
    setLegDirtyPrice(en.getLegDirtyPrice());
    setLegAccruedInterestAmt(en.getLegAccruedInterestAmt());
    setLegOrderQty(en.getLegOrderQty());
    setLegTradeCashAmt(en.getLegTradeCashAmt());
    setLegAccruedInterestTotalAmt(en.getLegAccruedInterestTotalAmt());
    setLegSettlCurrAmt(en.getLegSettlCurrAmt());
    setLegSettlCurrFxRate(en.getLegSettlCurrFxRate());
    setLegClearingMethod(en.getLegClearingMethod());
    setLegSettlType(en.getLegSettlType());
    setLegSettlDate(en.getLegSettlDate());
    setLegPrincipal(en.getLegPrincipal());
    setLegTotalPrincipal(en.getLegTotalPrincipal());

    setLegLeaveQty(en.getLegLeaveQty());
  }

  /**
   * Returns the live list itself, so a caller's additions or removals change this leg directly.
   */
  public ObservableList<LegStipulation> getLegStipulationList() {
    return legStipulationList;
  }

  /**
   * Replaces the list reference, so later updates append to the list passed in.
   */
  public void setLegStipulationList(ObservableList<LegStipulation> legStipulationList) {
    this.legStipulationList = legStipulationList;
  }

  public final StringProperty legSecurityIDProperty() {
    return this.legSecurityID;
  }


  public final java.lang.String getLegSecurityID() {
    return this.legSecurityIDProperty().get();
  }


  public final void setLegSecurityID(final java.lang.String legSecurityID) {
    this.legSecurityIDProperty().set(legSecurityID);
  }


  public final ObjectProperty<MxNode> legSideProperty() {
    return this.legSide;
  }


  public final MxNode getLegSide() {
    return this.legSideProperty().get();
  }


  public final void setLegSide(final MxNode legSide) {
    this.legSideProperty().set(legSide);
  }


  public final DoubleProperty legPriceProperty() {
    return this.legPrice;
  }


  public final double getLegPrice() {
    return this.legPriceProperty().get();
  }


  public final void setLegPrice(final double legPrice) {
    this.legPriceProperty().set(legPrice);
  }


  public final DoubleProperty legDirtyPriceProperty() {
    return this.legDirtyPrice;
  }


  public final double getLegDirtyPrice() {
    return this.legDirtyPriceProperty().get();
  }


  public final void setLegDirtyPrice(final double legDirtyPrice) {
    this.legDirtyPriceProperty().set(legDirtyPrice);
  }


  public final DoubleProperty legAccruedInterestAmtProperty() {
    return this.legAccruedInterestAmt;
  }


  public final double getLegAccruedInterestAmt() {
    return this.legAccruedInterestAmtProperty().get();
  }


  public final void setLegAccruedInterestAmt(final double legAccruedInterestAmt) {
    this.legAccruedInterestAmtProperty().set(legAccruedInterestAmt);
  }


  public final IntegerProperty legOrderQtyProperty() {
    return this.legOrderQty;
  }


  public final int getLegOrderQty() {
    return this.legOrderQtyProperty().get();
  }


  public final void setLegOrderQty(final int legOrderQty) {
    this.legOrderQtyProperty().set(legOrderQty);
  }


  public final DoubleProperty legTradeCashAmtProperty() {
    return this.legTradeCashAmt;
  }


  public final double getLegTradeCashAmt() {
    return this.legTradeCashAmtProperty().get();
  }


  public final void setLegTradeCashAmt(final double legTradeCashAmt) {
    this.legTradeCashAmtProperty().set(legTradeCashAmt);
  }


  public final DoubleProperty legAccruedInterestTotalAmtProperty() {
    return this.legAccruedInterestTotalAmt;
  }


  public final double getLegAccruedInterestTotalAmt() {
    return this.legAccruedInterestTotalAmtProperty().get();
  }


  public final void setLegAccruedInterestTotalAmt(final double legAccruedInterestTotalAmt) {
    this.legAccruedInterestTotalAmtProperty().set(legAccruedInterestTotalAmt);
  }


  public final DoubleProperty legSettlCurrAmtProperty() {
    return this.legSettlCurrAmt;
  }


  public final double getLegSettlCurrAmt() {
    return this.legSettlCurrAmtProperty().get();
  }


  public final void setLegSettlCurrAmt(final double legSettlCurrAmt) {
    this.legSettlCurrAmtProperty().set(legSettlCurrAmt);
  }


  public final DoubleProperty legSettlCurrFxRateProperty() {
    return this.legSettlCurrFxRate;
  }


  public final double getLegSettlCurrFxRate() {
    return this.legSettlCurrFxRateProperty().get();
  }


  public final void setLegSettlCurrFxRate(final double legSettlCurrFxRate) {
    this.legSettlCurrFxRateProperty().set(legSettlCurrFxRate);
  }


  public final ObjectProperty<MxNode> legClearingMethodProperty() {
    return this.legClearingMethod;
  }


  public final MxNode getLegClearingMethod() {
    return this.legClearingMethodProperty().get();
  }


  public final void setLegClearingMethod(final MxNode legClearingMethod) {
    this.legClearingMethodProperty().set(legClearingMethod);
  }


  public final ObjectProperty<MxNode> legSettlTypeProperty() {
    return this.legSettlType;
  }


  public final MxNode getLegSettlType() {
    return this.legSettlTypeProperty().get();
  }


  public final void setLegSettlType(final MxNode legSettlType) {
    this.legSettlTypeProperty().set(legSettlType);
  }


  public final StringProperty legSettlDateProperty() {
    return this.legSettlDate;
  }


  public final java.lang.String getLegSettlDate() {
    return this.legSettlDateProperty().get();
  }


  public final void setLegSettlDate(final java.lang.String legSettlDate) {
    this.legSettlDateProperty().set(legSettlDate);
  }


  public final StringProperty legPrincipalProperty() {
    return this.legPrincipal;
  }


  public final java.lang.String getLegPrincipal() {
    return this.legPrincipalProperty().get();
  }


  public final void setLegPrincipal(final java.lang.String legPrincipal) {
    this.legPrincipalProperty().set(legPrincipal);
  }


  public final StringProperty legTotalPrincipalProperty() {
    return this.legTotalPrincipal;
  }


  public final java.lang.String getLegTotalPrincipal() {
    return this.legTotalPrincipalProperty().get();
  }


  public final void setLegTotalPrincipal(final java.lang.String legTotalPrincipal) {
    this.legTotalPrincipalProperty().set(legTotalPrincipal);
  }


  public final DoubleProperty legLeaveQtyProperty() {
    return this.legLeaveQty;
  }


  public final double getLegLeaveQty() {
    return this.legLeaveQtyProperty().get();
  }


  public final void setLegLeaveQty(final double legLeaveQty) {
    this.legLeaveQtyProperty().set(legLeaveQty);
  }


}
