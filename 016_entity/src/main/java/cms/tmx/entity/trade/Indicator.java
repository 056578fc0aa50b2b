/*
 * Holds one strategy-monitor indicator for display: its status, kind and comparison direction as
 * coded nodes, a realtime value, and up to two gear thresholds, each with its own color, sound
 * alert and operation-status node. Injection creates it, and init builds the nodes. update then
 * fills it either from a PStrategyMonitor.Indicator message or by copying another Indicator, and
 * fires changed() afterwards. For a message, the values are scaled and the gears are stored, and
 * then setRealtimeColorSound picks the realtime color and sound by comparing the realtime value
 * with each stored threshold in the given direction.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.proto.strategy.PStrategyMonitor;
import cms.tmx.datatype.proto.strategy.PStrategyMonitor.Color;
import cms.tmx.datatype.proto.strategy.PStrategyMonitor.MonitorIndicator;
import cms.tmx.datatype.proto.strategy.PStrategyMonitor.SoundAlert;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgObj;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.StringUtils;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class Indicator extends MxChgObj {

	/**
	 * Status, direction, indicator and the two operate fields are coded nodes: update stores the
	 * message's code with setRaw, and setRealtimeColorSound reads the direction back through
	 * getValue.
	 */
	private ObjectProperty<MxNode> status = new SimpleObjectProperty<>();

	private ObjectProperty<MxNode> direction = new SimpleObjectProperty<>();

	private ObjectProperty<MxNode> indicator = new SimpleObjectProperty<>();

	/**
	 * Measured value of the indicator, after the divide-by-60 scaling for indicator codes 1 and 2.
	 */
	private DoubleProperty realtimeValue = new SimpleDoubleProperty();

	/**
	 * Color and sound chosen by setRealtimeColorSound; they keep their previous values when no
	 * gear threshold is met.
	 */
	private Color realtimeColor = Color.COLOR_UNDEFINED;

	private SoundAlert realtimeSound = SoundAlert.SOUND_ALERT_UNDEFINED;

	/**
	 * Becomes true once a message carries a first (set1) or second (set2) gear; the threshold
	 * comparison skips any gear whose flag is false.
	 */
	private boolean set1 = false;

	private boolean set2 = false;

	/**
	 * Gear thresholds read from the gear list, divided by 60 for the four time and width indicator
	 * kinds.
	 */
	private DoubleProperty value1 = new SimpleDoubleProperty();

	private DoubleProperty value2 = new SimpleDoubleProperty();

	private Color color1 = Color.COLOR_UNDEFINED;

	private Color color2 = Color.COLOR_UNDEFINED;

	private SoundAlert sound1 = SoundAlert.SOUND_ALERT_UNDEFINED;

	private SoundAlert sound2 = SoundAlert.SOUND_ALERT_UNDEFINED;

	private ObjectProperty<MxNode> operate1 = new SimpleObjectProperty<>();

	private ObjectProperty<MxNode> operate2 = new SimpleObjectProperty<>();

	/**
	 * Keys passed to MxNodeFactory.create for the coded nodes; STATUS_Q is the initial raw status.
	 */
	public static final String MONITOR_DIREC = "monit_direc";

	public static final String MONITOR_INDICATOR = "monit_indicator";

	public static final String MONIT_OPSTATUS = "monit_opStatus";

	public static final String STATUS = "accnt_status";

	public static final String STATUS_Q = "1";

	/**
	 * Runs after injection and gives each node property its node, so that update can call setRaw
	 * on them directly; the two operate nodes are separate instances built from the same key.
	 */
	@PostConstruct
	public void init() {
		MxNode node = MxNodeFactory.create(STATUS, STATUS_Q);
		this.setStatus(node);

		node = MxNodeFactory.create(MONITOR_DIREC, "");
		this.setDirection(node);
		
		node = MxNodeFactory.create(MONITOR_INDICATOR, "");
		this.setIndicator(node);
		
		node = MxNodeFactory.create(MONIT_OPSTATUS, "");
		this.setOperate1(node);
		node = MxNodeFactory.create(MONIT_OPSTATUS, "");
		this.setOperate2(node);
	}

	/**
	 * Dispatches on the runtime type; any other object is ignored, and changed() is not fired for
	 * it.
	 */
	@Override
	public void update(Object obj) {
		if (obj instanceof Indicator) {
			Indicator indicator = Indicator.class.cast(obj);
			this.update(indicator);
			this.changed();
		} else if (obj instanceof PStrategyMonitor.Indicator) {
			PStrategyMonitor.Indicator monitorIndicator = PStrategyMonitor.Indicator.class.cast(obj);
			this.update(monitorIndicator);
			this.changed();
		}
	}

	private void update(PStrategyMonitor.Indicator monitorIndicator) {
		// Status is an int code stored as text, while indicator and direction store the enum's
		// numeric value as their raw code.
		this.getStatus().setRaw(Integer.toString(monitorIndicator.getStatus()));
		this.getIndicator().setRaw(String.valueOf(monitorIndicator.getIndicatorValue()));
		this.getDirection().setRaw(String.valueOf(monitorIndicator.getDirectionValue()));
		
		// 指标 1、2 的实时值需除以60
		if (StringUtils.belongto(getIndicator().getRaw(), new String[]{"1", "2"})) {
			// The check reads the indicator node written just above, so its raw code must be set
			// before this point; a realtime value of 120 with raw code "1" becomes 2.0.
			setRealtimeValue(monitorIndicator.getRealTimeValue()/60.0);
		} else {
			setRealtimeValue(monitorIndicator.getRealTimeValue());
		}

		// Gear 0 fills slot 1 and gear 1 fills slot 2, and gears beyond the second are not read;
		// with an empty gear list neither flag is touched here.
		if (monitorIndicator.getGearList().size() >= 1) {
			this.setSet1(true);
			setValue1(monitorIndicator.getGearList().get(0).getValue());
			setColor1(monitorIndicator.getGearList().get(0).getColorAlert());
			setSound1(monitorIndicator.getGearList().get(0).getSoundAlert());
			getOperate1().setRaw(String.valueOf(monitorIndicator.getGearList().get(0).getOpStatusValue()));
		}
		

		if (monitorIndicator.getGearList().size() >= 2) {
			this.setSet2(true);
			setValue2(monitorIndicator.getGearList().get(1).getValue());
			setColor2(monitorIndicator.getGearList().get(1).getColorAlert());
			setSound2(monitorIndicator.getGearList().get(1).getSoundAlert());
			getOperate2().setRaw(String.valueOf(monitorIndicator.getGearList().get(1).getOpStatusValue()));
		}
		
		// For these indicator kinds the gear thresholds are divided by 60, for example a gear
		// value of 300 becomes 5.0. Only gears present in this message are scaled.
		if (monitorIndicator.getIndicator()==MonitorIndicator.QUOTE_TIME_IN_DAY
				|| monitorIndicator.getIndicator()==MonitorIndicator.CONSECUTIVE_BIDDING_TIME
				|| monitorIndicator.getIndicator()==MonitorIndicator.NO_OFFER_UNILATERAL_WIDTH
				|| monitorIndicator.getIndicator()==MonitorIndicator.PRICE_GAP_WIDTH) {
			if (monitorIndicator.getGearList().size() >= 1) {
				setValue1(getValue1()/60);
			}
			if (monitorIndicator.getGearList().size() >= 2) {
				setValue2(getValue2()/60);
			}
		}
		
		// Runs last because it compares against the final thresholds, after the gears have been
		// stored and scaled.
		setRealtimeColorSound();

	}
	
	/**
	 * Checks gear 1 and then gear 2 with the same operator, so when both thresholds pass, gear 2's
	 * color and sound overwrite gear 1's. Example with direction ">" and thresholds 5 and 10: a
	 * realtime value of 7 picks color1, 12 picks color2, and 3 leaves the previous color and
	 * sound. A direction matching none of the four symbols changes nothing.
	 */
	private void setRealtimeColorSound() {
		switch (this.getDirection().getValue()) {
		case ">":
			if (this.isSet1() && this.getRealtimeValue() > this.getValue1()) {
				this.setRealtimeColor(this.getColor1());
				this.setRealtimeSound(this.getSound1());
			}
			if (this.isSet2() && this.getRealtimeValue() > this.getValue2()) {
				this.setRealtimeColor(this.getColor2());
				this.setRealtimeSound(this.getSound2());
			}
			break;
		case "<":
			if (this.isSet1() && this.getRealtimeValue() < this.getValue1()) {
				this.setRealtimeColor(this.getColor1());
				this.setRealtimeSound(this.getSound1());
			}
			if (this.isSet2() && this.getRealtimeValue() < this.getValue2()) {
				this.setRealtimeColor(this.getColor2());
				this.setRealtimeSound(this.getSound2());
			}
			break;
		case "≥":
			if (this.isSet1() && this.getRealtimeValue() >= this.getValue1()) {
				this.setRealtimeColor(this.getColor1());
				this.setRealtimeSound(this.getSound1());
			}
			if (this.isSet2() && this.getRealtimeValue() >= this.getValue2()) {
				this.setRealtimeColor(this.getColor2());
				this.setRealtimeSound(this.getSound2());
			}
			
			break;

		case "≤":
			if (this.isSet1() && this.getRealtimeValue() <= this.getValue1()) {
				this.setRealtimeColor(this.getColor1());
				this.setRealtimeSound(this.getSound1());
			}
			if (this.isSet2() && this.getRealtimeValue() <= this.getValue2()) {
				this.setRealtimeColor(this.getColor2());
				this.setRealtimeSound(this.getSound2());
			}
			
			break;
		}
	}

	/**
	 * Copies the node references for direction, indicator and the two operate nodes, so both
	 * objects then share those MxNode instances; status, sound1 and sound2 keep this object's
	 * current values.
	 */
	private void update(Indicator indicator) {
		this.setValue1(indicator.getValue1());
		this.setValue2(indicator.getValue2());
		this.setColor1(indicator.getColor1());
		this.setColor2(indicator.getColor2());
		this.setOperate1(indicator.getOperate1());
		this.setOperate2(indicator.getOperate2());
		this.setRealtimeValue(indicator.getRealtimeValue());
		this.setDirection(indicator.getDirection());
		this.setIndicator(indicator.getIndicator());
		this.setSet1(indicator.isSet1());
		this.setSet2(indicator.isSet2());
		this.setRealtimeColor(indicator.getRealtimeColor());
		this.setRealtimeSound(indicator.getRealtimeSound());

	}

	public SoundAlert getRealtimeSound() {
		return realtimeSound;
	}

	public void setRealtimeSound(SoundAlert realtimeSound) {
		this.realtimeSound = realtimeSound;
	}

	public boolean isSet1() {
		return set1;
	}

	public void setSet1(boolean set1) {
		this.set1 = set1;
	}

	public boolean isSet2() {
		return set2;
	}

	public void setSet2(boolean set2) {
		this.set2 = set2;
	}

	public Color getRealtimeColor() {
		return realtimeColor;
	}

	public void setRealtimeColor(Color realtimeColor) {
		this.realtimeColor = realtimeColor;
	}

	public SoundAlert getSound1() {
		return sound1;
	}

	public void setSound1(SoundAlert sound1) {
		this.sound1 = sound1;
	}

	public SoundAlert getSound2() {
		return sound2;
	}

	public void setSound2(SoundAlert sound2) {
		this.sound2 = sound2;
	}

	/**
	 * JavaFX property accessors: these setters replace a whole node, while update changes a node's
	 * contents through setRaw.
	 */
	public final ObjectProperty<MxNode> statusProperty() {
		return this.status;
	}

	public final MxNode getStatus() {
		return this.statusProperty().get();
	}

	public final void setStatus(final MxNode status) {
		this.statusProperty().set(status);
	}

	public final ObjectProperty<MxNode> directionProperty() {
		return this.direction;
	}

	public final MxNode getDirection() {
		return this.directionProperty().get();
	}

	public final void setDirection(final MxNode direction) {
		this.directionProperty().set(direction);
	}

	public final ObjectProperty<MxNode> indicatorProperty() {
		return this.indicator;
	}

	public final MxNode getIndicator() {
		return this.indicatorProperty().get();
	}

	public final void setIndicator(final MxNode indicator) {
		this.indicatorProperty().set(indicator);
	}

	public final DoubleProperty realtimeValueProperty() {
		return this.realtimeValue;
	}

	public final double getRealtimeValue() {
		return this.realtimeValueProperty().get();
	}

	public final void setRealtimeValue(final double realtimeValue) {
		this.realtimeValueProperty().set(realtimeValue);
	}

	public final DoubleProperty value1Property() {
		return this.value1;
	}

	public final double getValue1() {
		return this.value1Property().get();
	}

	public final void setValue1(final double value1) {
		this.value1Property().set(value1);
	}

	public final DoubleProperty value2Property() {
		return this.value2;
	}

	public final double getValue2() {
		return this.value2Property().get();
	}

	public final void setValue2(final double value2) {
		this.value2Property().set(value2);
	}

	public Color getColor1() {
		return color1;
	}

	public void setColor1(Color color1) {
		this.color1 = color1;
	}

	public Color getColor2() {
		return color2;
	}

	public void setColor2(Color color2) {
		this.color2 = color2;
	}

	public final ObjectProperty<MxNode> operate1Property() {
		return this.operate1;
	}

	public final MxNode getOperate1() {
		return this.operate1Property().get();
	}

	public final void setOperate1(final MxNode operate1) {
		this.operate1Property().set(operate1);
	}

	public final ObjectProperty<MxNode> operate2Property() {
		return this.operate2;
	}

	public final MxNode getOperate2() {
		return this.operate2Property().get();
	}

	public final void setOperate2(final MxNode operate2) {
		this.operate2Property().set(operate2);
	}

}
