/*
 * HedgeTask keeps the state of one hedge task in JavaFX properties, so views can bind to them, and
 * fills them from one of three sources through the public update(Object): a protobuf
 * PHedge.HedgeTaskInfo, an HTTP DTO HedgeTaskInfo, or another HedgeTask. The constructor puts
 * loaded MxNode objects into the five enumerated fields. The protobuf and DTO paths then only set
 * a raw value on those nodes, while the HedgeTask path swaps in the source's node objects.
 * Equality and hashing depend only on the task id.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.proto.strategy.PHedge;
import cms.tmx.http.api.strategy.dto.HedgeTaskInfo;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;

import com.google.protobuf.InvalidProtocolBufferException;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class HedgeTask extends MxSelObj {

	/**
	 * String properties start at an empty string rather than null because hashCode and equals call
	 * taskId.get() directly, so the task id must never be set to null.
	 */
	private StringProperty taskId = new SimpleStringProperty("");
	/**
	 * The blank MxNode defaults are replaced in the constructor for strategyType, hedgeStatus,
	 * hedgeType, positionEffect and hedgeOrdSide, which are all five object properties.
	 */
	private ObjectProperty<MxNode> strategyType = new SimpleObjectProperty<MxNode>(new MxNode());
	private StringProperty strategyName = new SimpleStringProperty("");
	private ObjectProperty<MxNode> hedgeStatus = new SimpleObjectProperty<MxNode>(new MxNode());
	private DoubleProperty hedgePrice = new SimpleDoubleProperty();
	private ObjectProperty<MxNode> hedgeType = new SimpleObjectProperty<MxNode>(new MxNode());
	private IntegerProperty hedgeQty = new SimpleIntegerProperty();
	private IntegerProperty leavesQty = new SimpleIntegerProperty();
	private DoubleProperty origPrice = new SimpleDoubleProperty();
	private StringProperty text = new SimpleStringProperty("");
	private StringProperty execId = new SimpleStringProperty("");
	private StringProperty code = new SimpleStringProperty("");
	private ObjectProperty<MxNode> hedgeOrdSide = new SimpleObjectProperty<MxNode>(new MxNode());
	private ObjectProperty<MxNode> positionEffect = new SimpleObjectProperty<MxNode>(new MxNode());
	private StringProperty extFundAccntId = new SimpleStringProperty("");
	private StringProperty extSecAccntId = new SimpleStringProperty("");
	private IntegerProperty timeoutFill = new SimpleIntegerProperty();
	private DoubleProperty stoplossFill = new SimpleDoubleProperty();
	private StringProperty hedgePriceCustom = new SimpleStringProperty("");
	private StringProperty parentId = new SimpleStringProperty("");
	private StringProperty hostCrossId = new SimpleStringProperty("");
	
	/**
	 * Each enumerated field gets a node loaded under its own key, with an empty second argument.
	 * The protobuf and DTO update paths call setRaw on these existing nodes instead of creating
	 * new ones, so they depend on this constructor having run.
	 */
	public HedgeTask() {
		MxNode node = new MxNode().load("status_hedge", "");
		this.setHedgeStatus(node);
		
		node = new MxNode().load("xbond_hedge_type", "");
		this.setHedgeType(node);
		
		node = new MxNode().load("future_strategy_type", "");
		this.setStrategyType(node);
		
		node = new MxNode().load("position_effect", "");
		this.setPositionEffect(node);
		
		node = new MxNode().load("xbond_side", "");
		this.setHedgeOrdSide(node);
	}
	
	/**
	 * Dispatches on the runtime type of the argument; a null or any other type matches no branch
	 * and leaves the task unchanged. If the protobuf path throws, the error is logged, and fields
	 * assigned before the failure keep their new values.
	 */
	public void update(Object obj) {
		if(obj instanceof PHedge.HedgeTaskInfo) {
			PHedge.HedgeTaskInfo task = PHedge.HedgeTaskInfo.class.cast(obj);
			try {
				this.update(task);
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
				logger.error(e.getMessage(),e);
			}
		}else if(obj instanceof HedgeTask) {
			HedgeTask task = HedgeTask.class.cast(obj);
			this.update(task);
		}else if(obj instanceof HedgeTaskInfo) {
			this.update(HedgeTaskInfo.class.cast(obj));
		}
	}
	
	/**
	 * Copies every field, including the five MxNode references themselves, so afterwards both
	 * tasks hold the same node objects and a later setRaw through either task is seen by both.
	 */
	private void update(HedgeTask task) {
		this.setExecId(task.getExecId());
		this.setExtFundAccntId(task.getExtFundAccntId());
		this.setExtSecAccntId(task.getExtSecAccntId());
		this.setHedgePrice(task.getHedgePrice());
		this.setHedgeQty(task.getHedgeQty());
		this.setLeavesQty(task.getLeavesQty());
		this.setOrigPrice(task.getOrigPrice());
		this.setStrategyName(task.getStrategyName());
		this.setTaskId(task.getTaskId());
		this.setText(task.getText());
		this.setCode(task.getCode());
		this.setTimeoutFill(task.getTimeoutFill());
		this.setStoplossFill(task.getStoplossFill());
		this.setHedgePriceCustom(task.getHedgePriceCustom());
		this.setParentId(task.getParentId());
		this.setHostCrossId(task.getHostCrossId());
		this.setStrategyType(task.getStrategyType());
		this.setHedgeOrdSide(task.getHedgeOrdSide());
		this.setHedgeStatus(task.getHedgeStatus());
		this.setHedgeType(task.getHedgeType());
		this.setPositionEffect(task.getPositionEffect());
		
	}
	
	/**
	 * Enumerated protobuf fields are stored as the string form of their numeric enum value.
	 * hedgeType is not touched here, so it keeps whatever raw value it had before.
	 */
	private void update(PHedge.HedgeTaskInfo task) throws InvalidProtocolBufferException{
		this.setExecId(task.getExecId());
		this.setExtFundAccntId(task.getExtFundAccntId());
		this.setExtSecAccntId(task.getExtSecAccntId());
		this.getHedgeOrdSide().setRaw(String.valueOf(task.getHedgeOrdSideValue()));
		// Rounds to three decimals: 101.23456 becomes 101234.56 after multiplying, Math.round
		// gives 101235, and dividing by 1000.0 yields 101.235.
		this.setHedgePrice(Math.round(task.getHedgePrice() * 1000) / (double) 1000);
		this.setHedgeQty(task.getHedgeQty());
		this.getHedgeStatus().setRaw(String.valueOf(task.getHedgeStatusValue()));
		this.setLeavesQty(task.getLeavesQty());
		this.setOrigPrice(Math.round(task.getOrigPrice() * 1000) / (double) 1000);
		this.getPositionEffect().setRaw(String.valueOf(task.getPositionEffectValue()));
		this.setStrategyName(task.getStrategyName());
		this.getStrategyType().setRaw(String.valueOf(task.getStrategyTypeValue()));
		this.setTaskId(task.getTaskId());
		this.setText(task.getText());
		// The code is taken from the nested instrument's security id rather than from a top-level
		// field.
		this.setCode(task.getInstrument().getSecurityId());
		// timeoutFill and stoplossFill are copied unscaled on this path, unlike the DTO path
		// below, which rescales both.
		this.setTimeoutFill(task.getTimeoutFill());
		this.setStoplossFill(task.getStoplossFill());
		this.setHedgePriceCustom(task.getHedgePriceCustom());
		this.setParentId(task.getParentId());
		this.setHostCrossId(task.getHostCrossId());
		
	}
	
	/**
	 * Maps the nested DTO (account, details, instrument) onto the flat properties, applying the
	 * same three-decimal rounding to prices as the protobuf path.
	 */
	private void update(HedgeTaskInfo task) {
		this.setExecId(task.getExecId());
		this.setExtFundAccntId(task.getAccount().getExtFundAccntId());
		this.setExtSecAccntId(task.getAccount().getExtSecAccntId());
		// The side value is passed to setRaw as is, while the other enumerated values go through
		// String.valueOf.
		this.getHedgeOrdSide().setRaw(task.getDetails().getHedgeOrdSide().getValue());
		this.setHedgePrice(Math.round(task.getDetails().getHedgePrice() * 1000) / (double) 1000);
		this.setHedgeQty(task.getDetails().getHedgeQty());
		this.getHedgeStatus().setRaw(String.valueOf(task.getHedgeStatus().getValue()));
		// hedgeType and strategyType (set further down) are both filled from the same
		// getHedgeType() value.
		this.getHedgeType().setRaw(String.valueOf(task.getHedgeType()));
		this.setLeavesQty(task.getDetails().getLeavesQty());
		this.setOrigPrice(Math.round(task.getDetails().getOrigPrice() * 1000) / (double) 1000);
		// When the DTO has no position effect, the node keeps its previous raw value instead of
		// being cleared.
		if(task.getDetails().getPositionEffect() != null) {
			this.getPositionEffect().setRaw(String.valueOf(task.getDetails().getPositionEffect().getValue()));
		}
		// When no original algo name is present, strategyName keeps its current value.
		if(task.getOrigAlgoName() != null) {
			this.setStrategyName(task.getOrigAlgoName());
		}
		this.getStrategyType().setRaw(String.valueOf(task.getHedgeType()));
		this.setTaskId(task.getTaskId());
		this.setText(task.getText());
		this.setCode(task.getInstrument().getSecurityId());
		// setTimeoutFill takes an int, so this is integer division that truncates: 2500 becomes 2,
		// and anything below 1000 becomes 0.
		this.setTimeoutFill(task.getDetails().getTimeoutFill() / 1000);
		// Scaled by 100, so a DTO value of 0.015 is stored as 1.5.
		this.setStoplossFill(task.getDetails().getStoplossFill() * 100);
		this.setHedgePriceCustom(task.getDetails().getHedgePriceCustom());
		this.setParentId(task.getDetails().getParentId());
		this.setHostCrossId(task.getDetails().getHostCrossId());
		
	}
	
	/**
	 * Hashes only the task id string, giving 31 plus that string's hash, which keeps it consistent
	 * with equals. The null branch is never taken in the shown code because the field is assigned
	 * once at construction and never replaced.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((taskId == null) ? 0 : taskId.get().hashCode());
		return result;
	}

	/**
	 * Requires exactly the same runtime class, so a subclass instance never equals a HedgeTask.
	 * Two tasks with the same id are equal even if every other field differs.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HedgeTask other = (HedgeTask) obj;
		if (taskId == null) {
			if (other.taskId != null)
				return false;
		} else if (!taskId.get().equals(other.taskId.get()))
			return false;
		return true;
	}

	/**
	 * Each xxxProperty() accessor returns the live property object, so a binding made on it
	 * follows later updates; the getters and setters just go through that same property.
	 */
	public final StringProperty taskIdProperty() {
		return this.taskId;
	}
	

	public final java.lang.String getTaskId() {
		return this.taskIdProperty().get();
	}
	

	public final void setTaskId(final java.lang.String taskId) {
		this.taskIdProperty().set(taskId);
	}
	

	public final ObjectProperty<cms.tmx.javafx.MxNode> strategyTypeProperty() {
		return this.strategyType;
	}
	

	/**
	 * The returned MxNode is the object held by this task, so calling setRaw on it changes this
	 * task's state without replacing the property value.
	 */
	public final cms.tmx.javafx.MxNode getStrategyType() {
		return this.strategyTypeProperty().get();
	}
	

	public final void setStrategyType(final cms.tmx.javafx.MxNode strategyType) {
		this.strategyTypeProperty().set(strategyType);
	}
	

	public final StringProperty strategyNameProperty() {
		return this.strategyName;
	}
	

	public final java.lang.String getStrategyName() {
		return this.strategyNameProperty().get();
	}
	

	public final void setStrategyName(final java.lang.String strategyName) {
		this.strategyNameProperty().set(strategyName);
	}
	

	public final ObjectProperty<cms.tmx.javafx.MxNode> hedgeStatusProperty() {
		return this.hedgeStatus;
	}
	

	public final cms.tmx.javafx.MxNode getHedgeStatus() {
		return this.hedgeStatusProperty().get();
	}
	

	public final void setHedgeStatus(final cms.tmx.javafx.MxNode hedgeStatus) {
		this.hedgeStatusProperty().set(hedgeStatus);
	}
	

	public final DoubleProperty hedgePriceProperty() {
		return this.hedgePrice;
	}
	

	/**
	 * After either the protobuf or the DTO update this holds at most three decimal places.
	 */
	public final double getHedgePrice() {
		return this.hedgePriceProperty().get();
	}
	

	public final void setHedgePrice(final double hedgePrice) {
		this.hedgePriceProperty().set(hedgePrice);
	}
	

	public final IntegerProperty hedgeQtyProperty() {
		return this.hedgeQty;
	}
	

	public final int getHedgeQty() {
		return this.hedgeQtyProperty().get();
	}
	

	public final void setHedgeQty(final int hedgeQty) {
		this.hedgeQtyProperty().set(hedgeQty);
	}
	

	public final IntegerProperty leavesQtyProperty() {
		return this.leavesQty;
	}
	

	public final int getLeavesQty() {
		return this.leavesQtyProperty().get();
	}
	

	public final void setLeavesQty(final int leavesQty) {
		this.leavesQtyProperty().set(leavesQty);
	}
	

	public final DoubleProperty origPriceProperty() {
		return this.origPrice;
	}
	

	public final double getOrigPrice() {
		return this.origPriceProperty().get();
	}
	

	public final void setOrigPrice(final double origPrice) {
		this.origPriceProperty().set(origPrice);
	}
	

	public final StringProperty textProperty() {
		return this.text;
	}
	

	public final java.lang.String getText() {
		return this.textProperty().get();
	}

	public final void setText(final java.lang.String text) {
		this.textProperty().set(text);
	}
	

	public final StringProperty execIdProperty() {
		return this.execId;
	}
	

	public final java.lang.String getExecId() {
		return this.execIdProperty().get();
	}
	

	public final void setExecId(final java.lang.String execId) {
		this.execIdProperty().set(execId);
	}
	

	public final ObjectProperty<cms.tmx.javafx.MxNode> hedgeOrdSideProperty() {
		return this.hedgeOrdSide;
	}
	

	public final cms.tmx.javafx.MxNode getHedgeOrdSide() {
		return this.hedgeOrdSideProperty().get();
	}
	

	public final void setHedgeOrdSide(final cms.tmx.javafx.MxNode hedgeOrdSide) {
		this.hedgeOrdSideProperty().set(hedgeOrdSide);
	}
	

	public final ObjectProperty<cms.tmx.javafx.MxNode> positionEffectProperty() {
		return this.positionEffect;
	}
	

	public final cms.tmx.javafx.MxNode getPositionEffect() {
		return this.positionEffectProperty().get();
	}
	

	public final void setPositionEffect(final cms.tmx.javafx.MxNode positionEffect) {
		this.positionEffectProperty().set(positionEffect);
	}
	

	public final StringProperty extFundAccntIdProperty() {
		return this.extFundAccntId;
	}
	

	public final java.lang.String getExtFundAccntId() {
		return this.extFundAccntIdProperty().get();
	}
	

	public final void setExtFundAccntId(final java.lang.String extFundAccntId) {
		this.extFundAccntIdProperty().set(extFundAccntId);
	}
	

	public final StringProperty extSecAccntIdProperty() {
		return this.extSecAccntId;
	}
	

	public final java.lang.String getExtSecAccntId() {
		return this.extSecAccntIdProperty().get();
	}
	

	public final void setExtSecAccntId(final java.lang.String extSecAccntId) {
		this.extSecAccntIdProperty().set(extSecAccntId);
	}
	

	public final StringProperty codeProperty() {
		return this.code;
	}
	

	/**
	 * Filled from the instrument's security id on both the protobuf and DTO paths.
	 */
	public final java.lang.String getCode() {
		return this.codeProperty().get();
	}
	

	public final void setCode(final java.lang.String code) {
		this.codeProperty().set(code);
	}
	

	/**
	 * The unit depends on the source: DTO values arrive divided by 1000, and protobuf values are
	 * stored as received.
	 */
	public final IntegerProperty timeoutFillProperty() {
		return this.timeoutFill;
	}
	

	public final int getTimeoutFill() {
		return this.timeoutFillProperty().get();
	}
	

	public final void setTimeoutFill(final int timeoutFill) {
		this.timeoutFillProperty().set(timeoutFill);
	}
	

	/**
	 * The DTO path multiplies this by 100 before storing it, and the protobuf path does not, so
	 * the same task can show different magnitudes depending on its source.
	 */
	public final DoubleProperty stoplossFillProperty() {
		return this.stoplossFill;
	}
	

	public final double getStoplossFill() {
		return this.stoplossFillProperty().get();
	}
	

	public final void setStoplossFill(final double stoplossFill) {
		this.stoplossFillProperty().set(stoplossFill);
	}
	

	public final StringProperty hedgePriceCustomProperty() {
		return this.hedgePriceCustom;
	}
	

	public final java.lang.String getHedgePriceCustom() {
		return this.hedgePriceCustomProperty().get();
	}
	

	public final void setHedgePriceCustom(final java.lang.String hedgePriceCustom) {
		this.hedgePriceCustomProperty().set(hedgePriceCustom);
	}
	

	public final StringProperty parentIdProperty() {
		return this.parentId;
	}
	

	public final java.lang.String getParentId() {
		return this.parentIdProperty().get();
	}
	

	public final void setParentId(final java.lang.String parentId) {
		this.parentIdProperty().set(parentId);
	}
	

	public final StringProperty hostCrossIdProperty() {
		return this.hostCrossId;
	}
	

	public final java.lang.String getHostCrossId() {
		return this.hostCrossIdProperty().get();
	}
	

	public final void setHostCrossId(final java.lang.String hostCrossId) {
		this.hostCrossIdProperty().set(hostCrossId);
	}

	/**
	 * The protobuf update never writes to hedgeType, and the DTO update sets its raw value from
	 * the same number it uses for strategyType.
	 */
	public final ObjectProperty<cms.tmx.javafx.MxNode> hedgeTypeProperty() {
		return this.hedgeType;
	}
	

	public final cms.tmx.javafx.MxNode getHedgeType() {
		return this.hedgeTypeProperty().get();
	}
	

	public final void setHedgeType(final cms.tmx.javafx.MxNode hedgeType) {
		this.hedgeTypeProperty().set(hedgeType);
	}

}
