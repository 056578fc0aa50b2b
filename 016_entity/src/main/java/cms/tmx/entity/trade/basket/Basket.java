/*
 * Represents a named basket of BasketItem rows, with observable id, name, direction and unModified
 * values for JavaFX binding. update(Object) either adopts another Basket's internal objects or
 * takes id and name from a PBasketService.Basket message. copy builds a separate basket with fresh
 * items. Equality and hashing depend only on id.
 */
package cms.tmx.entity.trade.basket;

import cms.tmx.datatype.message.PBasketService;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.FxUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Basket extends MxObject {

    private SimpleStringProperty id = new SimpleStringProperty("");

    private SimpleStringProperty name = new SimpleStringProperty("");
    
    private BooleanProperty direction = new SimpleBooleanProperty();

    private String op;

    /**
     * Replaced rather than mutated by setList and by update from another Basket, so listeners
     * added to a list obtained earlier from getList stop seeing changes after either call.
     */
    private ObservableList<BasketItem> list = FxUtils.newList();

    /**
     * Starts true; the message update sets it back to true.
     */
    private BooleanProperty unModified = new SimpleBooleanProperty(true);


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Basket other = (Basket) obj;
        if (id.get() == null) {
            if (other.id.get() != null) return false;
        } else if (!id.get().equals(other.id.get())) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id.get() == null) ? 0 : id.get().hashCode());
        return result;
    }


    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void update(Object obj) {
        if (obj instanceof Basket) {
            Basket order = Basket.class.cast(obj);
            update(order);
        } else if (obj instanceof PBasketService.Basket) {
            PBasketService.Basket bsk = PBasketService.Basket.class.cast(obj);
            update(bsk);
        }
    }

    private void update(Basket bsk) {
        // Assigns the other basket's property and list objects themselves, so both baskets then
        // share id, name, list and unModified, and a change through one shows in the other.
        // direction is not taken over, and bindings made to the old property objects stay on those
        // objects.
        id = bsk.id;
        name = bsk.name;
        op = bsk.op;
        list = bsk.list;
        unModified = bsk.unModified;
    }

    private void update(PBasketService.Basket bsk) {
        // Only name and id come from the message; the item list, direction and op keep their
        // current values.
        setName(bsk.getBasketName());
        setId(bsk.getBasketId());
        setUnModified(true);
    }

    /**
     * Each kept item gets a new BasketItem filled via update, but refItem and mktItem are passed
     * by reference, so the copy shares them with the original. When filterHK is true, items whose
     * market raw code is SHSC or SZSC are dropped; when it is false every item is kept and the
     * market is never read.
     */
    public Basket copy(boolean filterHK) {
        Basket basket = new Basket();
        basket.setId(this.getId());
        basket.setName(this.getName());
        basket.op = this.op;
        basket.setDirection(this.directionProperty().get());
        basket.setUnModified(this.isUnModified());

        List<BasketItem> itemList = new ArrayList<>();
        List<BasketItem> items = this.getList().stream()
                .filter(item -> !filterHK || (!"SHSC".equals(item.getMarket().getRaw()) && !"SZSC".equals(item.getMarket().getRaw()))).collect(Collectors.toList());
        for (BasketItem basketItem : items) {
            BasketItem bitem = new BasketItem();
            bitem.update(basketItem);
            bitem.setRefItem(basketItem.getRefItem());
            bitem.setMktItem(basketItem.getMktItem());
            itemList.add(bitem);
        }
        basket.setList(itemList);
        return basket;
    }


    public ObservableList<BasketItem> getList() {
        return list;
    }

    /**
     * FXCollections.observableList wraps the given list without copying it, so later direct edits
     * to the argument change the basket's list but fire no list events.
     */
    public void setList(List<BasketItem> list) {
        this.list = FXCollections.observableList(list);
    }

    public final SimpleStringProperty idProperty() {
        return id;
    }

    public final String getId() {
        return idProperty().get();
    }

    public final void setId(String id) {
        idProperty().set(id);
    }

    public final SimpleStringProperty nameProperty() {
        return name;
    }

    public final String getName() {
        return nameProperty().get();
    }

    public final void setName(String name) {
        nameProperty().set(name);
    }

    public final BooleanProperty unModifiedProperty() {
        return unModified;
    }

    public final boolean isUnModified() {
        return unModifiedProperty().get();
    }

    public final void setUnModified(boolean unModified) {
        this.unModifiedProperty().set(unModified);
    }


    /**
     * Returns the name, so anything that shows a basket through toString displays its name.
     */
    @Override public String toString() {
        return getName();
    }

    public final BooleanProperty directionProperty() {
        return direction;
    }


    public final boolean hasDirection() {
        return directionProperty().get();
    }


    public final void setDirection(boolean direction) {
        this.directionProperty().set(direction);
    }


}
