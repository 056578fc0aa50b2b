/*
 * Keeps a delivery option's direction and type as observable MxNode values. After injection, init
 * gives each instance its own clones of two shared template nodes. update then fills them from a
 * protobuf message by writing raw codes into those nodes, or from another DeliveryTypeOption by
 * taking over its node references.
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
public class DeliveryTypeOption extends MxObject {

    private ObjectProperty<MxNode> deliveryOptionDirection = new SimpleObjectProperty<>();

    private ObjectProperty<MxNode> deliveryTypeOption = new SimpleObjectProperty<>();

    @Inject
    private MObjFactory of;

    /**
     * Static templates are built on the first init and shared by all instances; only clones are
     * handed out, so per-instance setRaw calls never reach them.
     */
    private static MxNode deliveryOptionDirectionNode;

    private static MxNode deliveryTypeOptionNode;

    @PostConstruct
    public void init() {
        if(deliveryOptionDirectionNode == null){
            deliveryOptionDirectionNode = MxNodeFactory.create("side","");
        }
        // Without the clone, every instance would hold one node, and a raw value written through
        // one would show in all.
        setDeliveryOptionDirection(deliveryOptionDirectionNode.clone());

        if(deliveryTypeOptionNode == null){
            deliveryTypeOptionNode = MxNodeFactory.create("delivery_type","");
        }
        setDeliveryTypeOption(deliveryTypeOptionNode.clone());
    }

    public void update(Object obj) {
        if (obj instanceof PComponent.DeliveryTypeOption) {
            PComponent.DeliveryTypeOption temp = PComponent.DeliveryTypeOption.class.cast(obj);
            update(temp);
        } else if (obj instanceof DeliveryTypeOption) {
            DeliveryTypeOption temp = DeliveryTypeOption.class.cast(obj);
            update(temp);
        }
    }

    /**
     * init must have run, since this writes into existing nodes; the enum direction is stored as
     * its number in text, so 1 becomes raw "1".
     */
    private void update(PComponent.DeliveryTypeOption en) {
        getDeliveryOptionDirection().setRaw(Integer.toString(en.getDeliveryOptionDirection().getNumber()));
        getDeliveryTypeOption().setRaw(en.getDeliveryTypeOption());
    }

    /**
     * Copies references, not contents, so both objects then hold the same nodes and a setRaw
     * through one is seen by the other.
     */
    private void update(DeliveryTypeOption en) {
        setDeliveryOptionDirection(en.getDeliveryOptionDirection());
        setDeliveryTypeOption(en.getDeliveryTypeOption());
    }

    public final ObjectProperty<MxNode> deliveryOptionDirectionProperty() {
        return this.deliveryOptionDirection;
    }


    public final MxNode getDeliveryOptionDirection() {
        return this.deliveryOptionDirectionProperty().get();
    }


    public final void setDeliveryOptionDirection(final MxNode deliveryOptionDirection) {
        this.deliveryOptionDirectionProperty().set(deliveryOptionDirection);
    }


    public final ObjectProperty<MxNode> deliveryTypeOptionProperty() {
        return this.deliveryTypeOption;
    }

    public final MxNode getDeliveryTypeOption() {
        return this.deliveryTypeOptionProperty().get();
    }


    public final void setDeliveryTypeOption(final MxNode deliveryTypeOption) {
        this.deliveryTypeOptionProperty().set(deliveryTypeOption);
    }
}
