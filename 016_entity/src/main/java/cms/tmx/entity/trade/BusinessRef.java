/*
 * Holds one business reference record as JavaFX observable properties, filled either from a
 * protobuf BusinessRefData message or by copying another BusinessRef. The source flag and side are
 * MxNode objects built by MxNodeFactory.create under the two key constants. init builds them after
 * injection, and update calls init again before copying, so raw values always land on freshly
 * built nodes. changed() is called only after one of the two recognized source types has been
 * copied.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.proto.trade.PMiscService;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class BusinessRef extends MxChgObj {
  private StringProperty id = new SimpleStringProperty("");
  private StringProperty businessCode = new SimpleStringProperty("");
  private StringProperty businessName = new SimpleStringProperty("");
  /**
   * sourceFlag and side stay null until init runs, so the private update methods would throw
   * NullPointerException on setRaw if called before init.
   */
  private ObjectProperty<MxNode> sourceFlag = new SimpleObjectProperty<MxNode>();
  private ObjectProperty<MxNode> side = new SimpleObjectProperty<MxNode>();
  /**
   * Neither update path touches operate, so it keeps whatever was last set directly.
   */
  private StringProperty operate = new SimpleStringProperty("");
  private StringProperty lastUpdateTime = new SimpleStringProperty("");
  public static final String BUSINESS_SOURCE_FLAG = "business_source_flag";
  public static final String BUSINESS_SIDE = "business_side";
  @PostConstruct 
  public void init(){
    MxNode node =  MxNodeFactory.create(BUSINESS_SOURCE_FLAG,"");
    setSourceFlag(node);
    node =  MxNodeFactory.create(BUSINESS_SIDE,"");
    setSide(node);
  }
  
  /**
   * init runs first for any argument, so null or an unrecognized type still replaces both nodes
   * but copies no field and skips changed().
   */
  public void update(Object obj) {
    init();
    if(obj instanceof PMiscService.BusinessRefData) {
      PMiscService.BusinessRefData busi = PMiscService.BusinessRefData.class.cast(obj);
      update(busi);
      changed();
    }else if(obj instanceof BusinessRef) {
      BusinessRef busi = BusinessRef.class.cast(obj);
      update(busi);
      changed();
    }
  }
  
  private void update(PMiscService.BusinessRefData busi) {
    setId(busi.getId());
    setBusinessCode(busi.getBusinessCode());
    setBusinessName(busi.getBusinessName());
    
    // The message carries the source flag as an int, and it is stored as decimal text; for
    // example, 1 becomes "1".
    getSourceFlag().setRaw(Integer.toString(busi.getSourceFlag()));
    // A null side is stored as "" so the node's raw text is never null.
    getSide().setRaw(busi.getSide()==null?"":busi.getSide());
    
    setLastUpdateTime(busi.getLastUpdateTime());
  }
  
  private void update(BusinessRef busi) {
    setId(busi.getId());
    setBusinessCode(busi.getBusinessCode());
    setBusinessName(busi.getBusinessName());
    
    // Copies the raw text into this object's own nodes instead of sharing the other object's
    // nodes, so later edits to either object don't leak into the other; the other object's init
    // must already have run.
    getSourceFlag().setRaw(busi.getSourceFlag().getRaw());
    getSide().setRaw(busi.getSide().getRaw());
    
    setLastUpdateTime(busi.getLastUpdateTime());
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
  public final StringProperty businessCodeProperty() {
    return this.businessCode;
  }
  public final String getBusinessCode() {
    return this.businessCodeProperty().get();
  }
  public final void setBusinessCode(final String businessCode) {
    this.businessCodeProperty().set(businessCode);
  }
  public final StringProperty businessNameProperty() {
    return this.businessName;
  }
  public final String getBusinessName() {
    return this.businessNameProperty().get();
  }
  public final void setBusinessName(final String businessName) {
    this.businessNameProperty().set(businessName);
  }
  public final StringProperty operateProperty() {
    return this.operate;
  }
  public final String getOperate() {
    return this.operateProperty().get();
  }
  public final void setOperate(final String operate) {
    this.operateProperty().set(operate);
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
  public final ObjectProperty<MxNode> sourceFlagProperty() {
    return this.sourceFlag;
  }
  public final MxNode getSourceFlag() {
    return this.sourceFlagProperty().get();
  }
  public final void setSourceFlag(final MxNode sourceFlag) {
    this.sourceFlagProperty().set(sourceFlag);
  }
  public final ObjectProperty<MxNode> sideProperty() {
    return this.side;
  }
  public final MxNode getSide() {
    return this.sideProperty().get();
  }
  public final void setSide(final MxNode side) {
    this.sideProperty().set(side);
  }
  

}
