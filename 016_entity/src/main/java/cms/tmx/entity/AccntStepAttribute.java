/*
 * Holds the editable attributes of one workflow step as JavaFX properties that views can bind to.
 * The public update(Object) picks a path by the source's type: a StepAttr message fills the
 * attribute fields, a StepDescriptor fills only the step id and name, and another instance is
 * copied field by field. Each recognised source is followed by changed(), and any other object is
 * ignored. Four fields hold MxNode values whose raw strings are written from message numbers, so
 * those nodes must exist before a StepAttr update. equals and hashCode rest on stepAttriId and
 * stepId only.
 */
package cms.tmx.entity;

import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.proto.workflow.PWorkflow;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgSelObj;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class AccntStepAttribute extends MxChgSelObj {
  /**
   * Set only from a StepDescriptor; the StepAttr and copy paths leave the name as it was.
   */
  private StringProperty stepName = new SimpleStringProperty("");
  private IntegerProperty stepId = new SimpleIntegerProperty();
  private StringProperty flowAttriId = new SimpleStringProperty("");
  private StringProperty stepAttriId = new SimpleStringProperty("");
  /**
   * Creator and update stamps are filled by none of the update paths here; only their own setters
   * change them.
   */
  private StringProperty creator = new SimpleStringProperty("");
  private StringProperty createTime = new SimpleStringProperty("");
  private StringProperty updater = new SimpleStringProperty("");
  private StringProperty updateTime = new SimpleStringProperty("");
  private ObjectProperty<MxNode> offFlag = new SimpleObjectProperty<>();
  private BooleanProperty frozenCapital = new SimpleBooleanProperty(false);
  private BooleanProperty frozenCoupons = new SimpleBooleanProperty(false);
  private ObjectProperty<MxNode> target = new SimpleObjectProperty<>();
  /**
   * Owner ids; setObjIds stores the given list object itself, so the caller and this object share
   * one list afterwards.
   */
  private List<String> objIds = new LinkedList<>();
  /**
   * Sponsor ids and sides keep the same list object for the life of this instance, because their
   * setters replace contents with setAll, so listeners attached to these lists stay attached.
   */
  private ObservableList<String> sponsorIds = FxUtils.newList();
  private ObservableList<Integer> sides = FxUtils.newList();
  private List<String> classifyIds = new LinkedList<>();
  private ObjectProperty<MxNode> instructType = new SimpleObjectProperty<>();
  /**
   * Starts at 1 until a message or a copy supplies another value.
   */
  private IntegerProperty enableAction = new SimpleIntegerProperty(1);
  private ObjectProperty<MxNode> sameLevelAction = new SimpleObjectProperty<>();
  private BooleanProperty distributeFlag = new SimpleBooleanProperty(false);
  private BooleanProperty fastApr = new SimpleBooleanProperty(false);
  /**
   * A plain double rather than a property, so views cannot bind to it or observe its changes.
   */
  private double orderAmount = 0.0;

  
  /**
   * Key and raw values for the off-flag node; update(StepAttr) writes the message number as a
   * decimal string, so an off flag of 2 gives raw "2", which equals OFF_FLAG_WAITING.
   */
  public static final String OFF_FLAG           = "off_flag";
  public static final String OFF_FLAG_OFFLINE   = "1";
  public static final String OFF_FLAG_WAITING   = "2";
  
  /**
   * Key and raw values for the target node, whose raw string comes from the message's owner type
   * number in the same decimal form.
   */
  public static final String TARGET             = "target";
  public static final String TARGET_ROLE        = "1";
  public static final String TARGET_POST        = "2";
  public static final String TARGET_USER        = "3";
  
  /**
   * Key and raw values for the instruction type node, written from the message's instruction type
   * number.
   */
  public static final String INSTRUCT_TYPE                = "instruct_type";
  public static final String INSTRUCT_TYPE_INSTRUCTION    = "1";
  public static final String INSTRUCT_TYPE_ADVICE         = "2";
  
  /**
   * Key and raw values for the same-level action node, written from the message's same-level
   * action number.
   */
  public static final String SAME_LEVEL_ACTION            = "same_level_action";
  public static final String SAME_LEVEL_ACTION_DISABLE    = "1";
  public static final String SAME_LEVEL_ACTION_VIEW       = "2";
  public static final String SAME_LEVEL_ACTION_OPERATE    = "3";
  

  /**
   * instanceof is false for null, so null, like any type not listed here, changes nothing and
   * skips changed().
   */
  public void update(Object obj) {
    if (obj instanceof PWorkflow.StepAttr) {
      PWorkflow.StepAttr stepAttr = PWorkflow.StepAttr.class.cast(obj);
      update(stepAttr);
      changed();
    } else if (obj instanceof PWorkflow.StepDescriptor) {
      PWorkflow.StepDescriptor stepDesc = PWorkflow.StepDescriptor.class.cast(obj);
      update(stepDesc);
      changed();
    } else if (obj instanceof AccntStepAttribute) {
      AccntStepAttribute other = AccntStepAttribute.class.cast(obj);
      update(other);
      changed();
    }

  }
  
  /**
   * Copies another instance's attributes into this one, but not stepName, creator, createTime,
   * updater or updateTime.
   */
  private void update(AccntStepAttribute source) {
    // Keeps this object's step id unless it is still 0: with this id 4 and source id 9 the result
    // stays 4, with this id 0 it becomes 9.
    setStepId(getStepId() == 0 ? source.getStepId() : getStepId());
    setFlowAttriId(source.getFlowAttriId());
    setStepAttriId(source.getStepAttriId());
    setFrozenCapital(source.isFrozenCapital());
    setFrozenCoupons(source.isFrozenCoupons());
    // The four node fields take the source's MxNode objects themselves, so after the copy both
    // instances point at the same nodes.
    setOffFlag(source.getOffFlag());
    setTarget(source.getTarget());
    // Owner and classify ids take the source's list objects, while sides and sponsors have their
    // contents copied into this object's own lists.
    setObjIds(source.getObjIds());
    setSides(source.getSides());
    setSponsorIds(source.getSponsorIds());
    setClassifyIds(source.getClassifyIds());
    setInstructType(source.getInstructType());
    setEnableAction(source.getEnableAction());
    setSameLevelAction(source.getSameLevelAction());
    setDistributeFlag(source.isDistributeFlag());
    setFlowAttriId(source.getFlowAttriId());
    setStepAttriId(source.getStepAttriId());
    setFastApr(source.isFastApr());
    setOrderAmount(source.getOrderAmount());
  }

  /**
   * Fills the attributes from a workflow step message; stepName and the creator and update stamps
   * are left untouched.
   */
  private void update(PWorkflow.StepAttr attr) {
    setStepId(attr.getStepDescId());
    setFlowAttriId(attr.getWorkflowAttrId());
    setStepAttriId(attr.getStepAttrId());
    setFrozenCapital(attr.getFrozenCapital());
    setFrozenCoupons(attr.getFrozenCoupons());
    // Writes into the node already held instead of setting a new one, so offFlag, target,
    // instructType and sameLevelAction must each hold a node before this method runs.
    getOffFlag().setRaw(Integer.toString(attr.getOffFlag()));
    getTarget().setRaw(Integer.toString(attr.getOwnerTypeValue()));
    // Owners, sponsors, sides and classify ids all replace the current contents, so calling this
    // twice with the same message leaves the same entries.
    setObjIds(attr.getOwnerList());
    setSponsorIds(attr.getSponsorList());
    setOrderAmount(attr.getOrderAmount());
    // Cleared first so the list reflects only this message's sides, not those left from an earlier
    // update.
    getSides().clear();
    for (PField.Side side : attr.getSideList()) {
      // side number 0 is skipped
      if (side.getNumber() == 0) continue;
      getSides().add(side.getNumber());
    }
    // An empty classify id adds nothing, so the list stays empty rather than gaining a blank
    // entry.
    setClassifyIds(new LinkedList<>());
    if(!StringUtils.isEmpty(attr.getClassifyId())) {
      getClassifyIds().add(attr.getClassifyId());
    }
    getInstructType().setRaw(Integer.toString(attr.getInstructionType()));
    setEnableAction(attr.getEnableAction());
    getSameLevelAction().setRaw(Integer.toString(attr.getSameLevelAction()));
    setDistributeFlag(attr.getDistributeFlag());
    setFastApr(attr.getHasQuickApprovalPermit());
  }

  /**
   * Takes only the step id and name, so attributes filled earlier from a StepAttr survive.
   */
  private void update(PWorkflow.StepDescriptor desc) {
    setStepId(desc.getStepId());
    setStepName(desc.getStepName());
  }

  /**
   * Combines the same two fields that equals compares, so equal objects hash alike; with
   * stepAttriId null and stepId 7 the result is 31 * (31 * 1 + 0) + 7 = 968.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((stepAttriId.get() == null) ? 0 : stepAttriId.get().hashCode());
    result = prime * result + stepId.get();
    return result;
  }

  /**
   * Equal only for objects of exactly this class with equal stepAttriId, both null counting as
   * equal, and the same stepId; name, flags, nodes and lists are not compared.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    AccntStepAttribute other = (AccntStepAttribute) obj;
    if (stepAttriId.get() == null) {
      if (other.stepAttriId.get() != null)
        return false;
    } else if (!stepAttriId.get().equals(other.stepAttriId.get()))
      return false;
    if (stepId.get() != other.stepId.get())
      return false;
    return true;
  }

  public List<String> getObjIds() {
    return objIds;
  }

  public void setObjIds(List<String> objIds) {
    this.objIds = objIds;
  }

  public final StringProperty creatorProperty() {
    return this.creator;
  }

  public final String getCreator() {
    return this.creatorProperty().get();
  }

  public final void setCreator(final String creator) {
    this.creatorProperty().set(creator);
  }

  public final StringProperty createTimeProperty() {
    return this.createTime;
  }

  public final String getCreateTime() {
    return this.createTimeProperty().get();
  }

  public final void setCreateTime(final String createTime) {
    this.createTimeProperty().set(createTime);
  }

  public final StringProperty updaterProperty() {
    return this.updater;
  }

  public final String getUpdater() {
    return this.updaterProperty().get();
  }

  public final void setUpdater(final String updater) {
    this.updaterProperty().set(updater);
  }

  public final StringProperty updateTimeProperty() {
    return this.updateTime;
  }

  public final String getUpdateTime() {
    return this.updateTimeProperty().get();
  }

  public final void setUpdateTime(final String updateTime) {
    this.updateTimeProperty().set(updateTime);
  }

  public final ObjectProperty<MxNode> offFlagProperty() {
    return this.offFlag;
  }

  public final MxNode getOffFlag() {
    return this.offFlagProperty().get();
  }

  public final void setOffFlag(final MxNode offFlag) {
    this.offFlagProperty().set(offFlag);
  }

  public final ObjectProperty<MxNode> targetProperty() {
    return this.target;
  }

  public final MxNode getTarget() {
    return this.targetProperty().get();
  }

  public final void setTarget(final MxNode target) {
    this.targetProperty().set(target);
  }

  public final BooleanProperty frozenCapitalProperty() {
    return this.frozenCapital;
  }

  public final boolean isFrozenCapital() {
    return this.frozenCapitalProperty().get();
  }

  public final void setFrozenCapital(final boolean frozenCapital) {
    this.frozenCapitalProperty().set(frozenCapital);
  }

  public final BooleanProperty frozenCouponsProperty() {
    return this.frozenCoupons;
  }

  public final boolean isFrozenCoupons() {
    return this.frozenCouponsProperty().get();
  }

  public final void setFrozenCoupons(final boolean frozenCoupons) {
    this.frozenCouponsProperty().set(frozenCoupons);
  }

  public final StringProperty stepNameProperty() {
    return this.stepName;
  }

  public final String getStepName() {
    return this.stepNameProperty().get();
  }

  public final void setStepName(final String stepName) {
    this.stepNameProperty().set(stepName);
  }

  public final ObjectProperty<MxNode> instructTypeProperty() {
    return this.instructType;
  }

  public final MxNode getInstructType() {
    return this.instructTypeProperty().get();
  }

  public final void setInstructType(final MxNode instructType) {
    this.instructTypeProperty().set(instructType);
  }

  public final ObjectProperty<MxNode> sameLevelActionProperty() {
    return this.sameLevelAction;
  }

  public final MxNode getSameLevelAction() {
    return this.sameLevelActionProperty().get();
  }

  public final void setSameLevelAction(final MxNode sameLevelAction) {
    this.sameLevelActionProperty().set(sameLevelAction);
  }

  public final BooleanProperty distributeFlagProperty() {
    return this.distributeFlag;
  }

  public final boolean isDistributeFlag() {
    return this.distributeFlagProperty().get();
  }

  public final void setDistributeFlag(final boolean distributeFlag) {
    this.distributeFlagProperty().set(distributeFlag);
  }

  public final IntegerProperty enableActionProperty() {
    return this.enableAction;
  }

  public final int getEnableAction() {
    return this.enableActionProperty().get();
  }

  public final void setEnableAction(final int enableAction) {
    this.enableActionProperty().set(enableAction);
  }

  public final IntegerProperty stepIdProperty() {
    return this.stepId;
  }

  public final int getStepId() {
    return this.stepIdProperty().get();
  }

  public final void setStepId(final int stepId) {
    this.stepIdProperty().set(stepId);
  }
  
  public final StringProperty flowAttriIdProperty() {
    return this.flowAttriId;
  }

  public final String getFlowAttriId() {
    return this.flowAttriIdProperty().get();
  }

  public final void setFlowAttriId(final String stepAttriId) {
    this.flowAttriIdProperty().set(stepAttriId);
  }

  public StringProperty stepAttriIdProperty() {
    return this.stepAttriId;
  }

  public String getStepAttriId() {
    return this.stepAttriIdProperty().get();
  }

  public void setStepAttriId(final String stepAttriId) {
    this.stepAttriIdProperty().set(stepAttriId);
  }

  public List<String> getClassifyIds() {
    return classifyIds;
  }

  /**
   * Stores the given list object itself; update(StepAttr) passes a new list here each time, so its
   * following add never reaches a list held elsewhere.
   */
  public void setClassifyIds(List<String> classifyIds) {
    this.classifyIds = classifyIds;
  }

  public final BooleanProperty fastAprProperty() {
    return this.fastApr;
  }

  public final boolean isFastApr() {
    return this.fastAprProperty().get();
  }

  public final void setFastApr(final boolean fastApr) {
    this.fastAprProperty().set(fastApr);
  }

  public ObservableList<String> getSponsorIds() {
    return sponsorIds;
  }

  /**
   * Replaces the contents with setAll; getSponsorIds keeps returning the same list object.
   */
  public void setSponsorIds(List<String> sponsorIds) {
    this.sponsorIds.setAll(sponsorIds);
  }

  public ObservableList<Integer> getSides() {
    return sides;
  }

  public void setSides(List<Integer> sides) {
    this.sides.setAll(sides);
  }

  public double getOrderAmount() {
    return orderAmount;
  }

  public void setOrderAmount(double orderAmount) {
    this.orderAmount = orderAmount;
  }

  
}
