/*
 * Holds one routing group's routing type as an MxNode property. init runs after injection and sets
 * the property to a clone of a template that is built once and shared by all instances. An update
 * from another group replaces it with that group's node object, while a message update leaves it
 * as init set it.
 */
package cms.tmx.entity.trade;

import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CfetsRoutingGrp extends MxObject {


  private ObjectProperty<MxNode> routingType = new SimpleObjectProperty<>();

  @Inject
  private MObjFactory of;

  /**
   * Built by the first init that finds it null, then reused by every later instance.
   */
  private static MxNode routingTypeNode;

  @PostConstruct
  public void init(){
    if(routingTypeNode==null){
      routingTypeNode = MxNodeFactory.create("routing_type", "");
    }
    setRoutingType(routingTypeNode.clone());
  }

  /**
   * Null or any other type matches neither branch and leaves the group unchanged.
   */
  public void update(Object obj) {
    if (obj instanceof PComponent.CfetsRoutingGrp) {
      PComponent.CfetsRoutingGrp en = PComponent.CfetsRoutingGrp.class.cast(obj);
      update(en);
    } else if (obj instanceof CfetsRoutingGrp) {
      CfetsRoutingGrp en = CfetsRoutingGrp.class.cast(obj);
      update(en);
    }

  }

  // nothing is taken over from the message component
  private void update(PComponent.CfetsRoutingGrp en) {

  }

  /**
   * Shares the source's node object rather than cloning it, so later changes to that node appear
   * in both groups.
   */
  private void update(CfetsRoutingGrp en) {
      setRoutingType(en.getRoutingType());
  }

  public final ObjectProperty<MxNode> routingTypeProperty() {
    return this.routingType;
  }



  public final MxNode getRoutingType() {
    return this.routingTypeProperty().get();
  }



  public final void setRoutingType(final MxNode routingType) {
    this.routingTypeProperty().set(routingType);
  }




}
