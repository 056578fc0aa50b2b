/*
 * Mirrors one gear of a strategy monitor as JavaFX properties, so views can bind to its value,
 * color alert code, operation status and sound alert. After the injector builds it, init gives it
 * two MxNode holders named op_status and sound_alert. update then fills them from either a
 * PStrategyMonitor.Gear message or another Gear and calls changed() once the copy is done.
 */
package cms.tmx.entity.trade;

import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.strategy.PStrategyMonitor;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class Gear extends MxChgObj {

  public final ObjectProperty<MxNode> opStatusProperty() {
    return this.opStatus;
  }

  public final MxNode getOpStatus() {
    return this.opStatusProperty().get();
  }

  public final void setOpStatus(MxNode opStatus) {
    this.opStatusProperty().set(opStatus);
  }

  public final ObjectProperty<MxNode> soundAlertProperty() {
    return this.soundAlert;
  }

  public final MxNode getSoundAlert() {
    return this.soundAlertProperty().get();
  }

  public final void setSoundAlert(MxNode soundAlert) {
    this.soundAlertProperty().set(soundAlert);
  }

  public final DoubleProperty valueProperty() {
    return this.value;
  }

  public final double getValue() {
    return this.valueProperty().get();
  }

  public final void setValue(double value) {
    this.valueProperty().set(value);
  }

  public final IntegerProperty colorAlertProperty() {
    return this.colorAlert;
  }

  public final int getColorAlert() {
    return this.colorAlertProperty().get();
  }

  public final void setColorAlert(int colorAlert) {
    this.colorAlertProperty().set(colorAlert);
  }

  /**
   * The properties themselves exist from construction, but the two node properties hold null until
   * init fills them.
   */
  private IntegerProperty colorAlert = new SimpleIntegerProperty();
  private ObjectProperty<MxNode> opStatus = new SimpleObjectProperty();
  private ObjectProperty<MxNode> soundAlert = new SimpleObjectProperty();
  private DoubleProperty value = new SimpleDoubleProperty();
  public static final String OP_STATUS = "op_status";
  public static final String SOUND_ALERT = "sound_alert";

  @Inject
  private MObjFactory of;

  @PostConstruct
  public void init() {
    MxNode node = MxNodeFactory.create(OP_STATUS, "");
    setOpStatus(node);
    node = MxNodeFactory.create(SOUND_ALERT, "");
    setSoundAlert(node);
  }

  public void update(Object obj) {
    // changed() runs only after a matching type has been copied; any other argument, null
    // included, leaves the gear untouched.
    if (obj instanceof PStrategyMonitor.Gear) {
      PStrategyMonitor.Gear monitor = PStrategyMonitor.Gear.class.cast(obj);
      update(monitor);
      changed();
    }
    else if (obj instanceof Gear) {
      Gear monitor = Gear.class.cast(obj);
      update(monitor);
      changed();
    }
  }

  private void update(PStrategyMonitor.Gear gear) {
    this.setValue(gear.getValue());
    this.setColorAlert(gear.getColorAlertValue());
    // Status and sound alert arrive as numeric enum values and are stored as decimal text, so an
    // op status value of 2 becomes the raw string "2". The existing nodes are updated in place
    // rather than replaced, so anything bound to them keeps its node.
    this.getOpStatus().setRaw(String.valueOf(gear.getOpStatusValue()));
    this.getSoundAlert().setRaw(String.valueOf(gear.getSoundAlertValue()));
  }

  /**
   * Copies the other gear's raw codes into this gear's own nodes, so the two gears keep separate
   * MxNode instances.
   */
  private void update(Gear gear) {
    this.setValue(gear.getValue());
    this.getOpStatus().setRaw(gear.getOpStatus().getRaw());
    this.getSoundAlert().setRaw(gear.getSoundAlert().getRaw());
    this.setColorAlert(gear.getColorAlert());
  }
}
