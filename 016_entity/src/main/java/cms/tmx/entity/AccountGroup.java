/*
 * Represents an account group reference as JavaFX properties for binding in views. After
 * injection, init gives grpType a node under the grp_type key with raw value "2", and both update
 * paths then write into that node's raw value, so an instance on which init has not run has no
 * node to write to. update(Object) loads from an AccountGroupDetails message and then calls
 * changed(), or copies another AccountGroup without calling changed(); other inputs are ignored.
 * Equality and hash use the id alone.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.account.PExtAccnt;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 账户组引用实体
 */
@Creatable
public class AccountGroup extends MxChgObj {

  private StringProperty id = new SimpleStringProperty("");
  private StringProperty name = new SimpleStringProperty("");
  /**
   * Account count taken from the group message; starts at 0.
   */
  private IntegerProperty count = new SimpleIntegerProperty();
  private ObjectProperty<MxNode> grpType = new SimpleObjectProperty<>();
  /**
   * True when the message's classify type number is nonzero.
   */
  private BooleanProperty classifyType = new SimpleBooleanProperty(false);
  /**
   * Classify id of the first class detail entry, or empty when the message has none.
   */
  private StringProperty classifyId = new SimpleStringProperty("");
  private StringProperty creator = new SimpleStringProperty("");
  private StringProperty partyId = new SimpleStringProperty("");
  private StringProperty partyName = new SimpleStringProperty("");
  private StringProperty createTime = new SimpleStringProperty("");
  private StringProperty lastUpdater = new SimpleStringProperty("");
  private StringProperty lastUpdateTime = new SimpleStringProperty("");

  /**
   * Key and default raw value that init uses to build the group type node.
   */
  public static final String TYPE = "grp_type";
  public static final String TYPE_Q = "2";

  /**
   * Run by the injector after construction, so grpType holds a node before either update path
   * calls setRaw on it.
   */
  @PostConstruct
  public void init() {
    MxNode node = MxNodeFactory.create(TYPE, TYPE_Q);
    setGrpType(node);
  }

  public void update(Object obj) {
    if (obj instanceof PExtAccnt.AccountGroupDetails) {
      PExtAccnt.AccountGroupDetails accntGrp = PExtAccnt.AccountGroupDetails.class.cast(obj);
      update(accntGrp);
      changed();
    } else if (obj instanceof AccountGroup) {
      AccountGroup account = AccountGroup.class.cast(obj);
      update(account);
    }
  }

  /**
   * Most fields come from the nested group, while party id and name come from the outer details
   * message.
   */
  private void update(PExtAccnt.AccountGroupDetails accntGrp) {
    setId(accntGrp.getGroup().getId());
    setName(accntGrp.getGroup().getName());
    setCount(accntGrp.getGroup().getAccountCount());
    setCreator(accntGrp.getGroup().getCreator());
    setCreateTime(accntGrp.getGroup().getCreateTime());
    setLastUpdater(accntGrp.getGroup().getLastUpdater());
    setLastUpdateTime(accntGrp.getGroup().getLastUpdateTime());
    setPartyId(accntGrp.getPartyId());
    setPartyName(accntGrp.getPartyName());
    // The group type number is written as a decimal string into the existing node, so a type of 2
    // gives raw "2", which equals TYPE_Q.
    getGrpType().setRaw(Integer.toString(accntGrp.getGroup().getGroupType()));
    // Any nonzero classify type counts as true: 0 gives false and 3 gives true.
    setClassifyType(accntGrp.getGroup().getClassifyType() != 0 ? true : false);
    // Only the first class detail is used; an empty list resets the id to an empty string so a
    // value from an earlier load does not linger.
    if (!accntGrp.getGroup().getClassDetailsList().isEmpty()) {
      setClassifyId(accntGrp.getGroup().getClassDetailsList().get(0).getClassifyId());
    } else {
      setClassifyId("");
    }
  }
  
  /**
   * Copies every field from another group; the type's raw string is copied into this object's own
   * node, so the two groups do not end up sharing one node.
   */
  private void update(AccountGroup accntGrp) {
    setId(accntGrp.getId());
    setName(accntGrp.getName());
    setCount(accntGrp.getCount());
    setCreator(accntGrp.getCreator());
    setCreateTime(accntGrp.getCreateTime());
    setLastUpdater(accntGrp.getLastUpdater());
    setLastUpdateTime(accntGrp.getLastUpdateTime());
    setPartyId(accntGrp.getPartyId());
    setPartyName(accntGrp.getPartyName());
    getGrpType().setRaw(accntGrp.getGrpType().getRaw());
    setClassifyType(accntGrp.isClassifyType());
    setClassifyId(accntGrp.getClassifyId());
  }
  

  public final StringProperty idProperty() {
    return this.id;
  }

  public final String getId() {
    return this.idProperty().get();
  }

  public final void setId(final String id) {
    this.idProperty().set(id);
  }

  public final StringProperty nameProperty() {
    return this.name;
  }

  public final String getName() {
    return this.nameProperty().get();
  }

  public final void setName(final String name) {
    this.nameProperty().set(name);
  }

  public final IntegerProperty countProperty() {
    return this.count;
  }

  public final int getCount() {
    return this.countProperty().get();
  }

  public final void setCount(final int count) {
    this.countProperty().set(count);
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

  public final StringProperty lastUpdaterProperty() {
    return this.lastUpdater;
  }

  public final String getLastUpdater() {
    return this.lastUpdaterProperty().get();
  }

  public final void setLastUpdater(final String lastUpdater) {
    this.lastUpdaterProperty().set(lastUpdater);
  }

  public final StringProperty lastUpdateTimeProperty() {
    return this.lastUpdateTime;
  }

  public final String getLastUpdateTime() {
    return this.lastUpdateTimeProperty().get();
  }

  public final void setLastUpdateTime(final String lastUpdateTime) {
    this.lastUpdateTimeProperty().set(lastUpdateTime);
  }

  /**
   * Hashes the id alone, matching equals; with id null the result is 31 * 1 + 0 = 31.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((id.get() == null) ? 0 : id.get().hashCode());
    return result;
  }

  /**
   * Two groups of exactly this class are equal when their ids match, both null included; name,
   * count and the other fields are not compared, so two loads of the same group stay equal even if
   * one is out of date.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    AccountGroup other = (AccountGroup) obj;
    if (id.get() == null) {
      if (other.id.get() != null)
        return false;
    } else if (!id.get().equals(other.id.get()))
      return false;
    return true;
  }

  public final StringProperty partyNameProperty() {
    return this.partyName;
  }

  public final String getPartyName() {
    return this.partyNameProperty().get();
  }

  public final void setPartyName(final String partyName) {
    this.partyNameProperty().set(partyName);
  }

  public final StringProperty partyIdProperty() {
    return this.partyId;
  }

  public final String getPartyId() {
    return this.partyIdProperty().get();
  }

  public final void setPartyId(final String partyId) {
    this.partyIdProperty().set(partyId);
  }

  public final ObjectProperty<MxNode> grpTypeProperty() {
    return this.grpType;
  }

  public final MxNode getGrpType() {
    return this.grpTypeProperty().get();
  }

  public final void setGrpType(final MxNode grpType) {
    this.grpTypeProperty().set(grpType);
  }

  public final BooleanProperty classifyTypeProperty() {
    return this.classifyType;
  }

  public final boolean isClassifyType() {
    return this.classifyTypeProperty().get();
  }

  public final void setClassifyType(final boolean classifyType) {
    this.classifyTypeProperty().set(classifyType);
  }

  public final StringProperty classifyIdProperty() {
    return this.classifyId;
  }

  public final String getClassifyId() {
    return this.classifyIdProperty().get();
  }

  public final void setClassifyId(final String classifyId) {
    this.classifyIdProperty().set(classifyId);
  }

}
