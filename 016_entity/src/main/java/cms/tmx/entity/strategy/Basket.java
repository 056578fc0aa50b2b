/*
 * Holds a named basket of arbitrage contracts as JavaFX properties so views can bind to them.
 * update(Object) takes state from either another Basket or a PBasketService.Basket protobuf
 * message. equals compares baskets by their id string, and toString yields the name.
 */
package cms.tmx.entity.strategy;

import cms.tmx.datatype.message.PBasketService;
import cms.tmx.http.futures.dto.ArbitrageContract;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.FxUtils;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Basket extends MxObject {
	private SimpleStringProperty id = new SimpleStringProperty("");
	private SimpleStringProperty name = new SimpleStringProperty("");
	private BooleanProperty direction = new SimpleBooleanProperty();	// 方向，主要用于存储期货套利合约方向，true为正向，false为反向
	private String op;									// 从服器传回来的是"add/delete/update"
	private ObservableList<ArbitrageContract> list = FxUtils.newList();
	/**
	 * Starts true, and applying a protobuf message sets it back to true.
	 */
	private BooleanProperty unModified = new SimpleBooleanProperty(true);

	public Basket() {}

	@Override
	public boolean equals(Object obj) {
		// Baskets match when their ids are equal, with a null id on this side counted as "". Ids
		// "B1" and "B1" match; a null id matches only the same instance or a basket whose id is
		// "".
		if (obj != null && obj instanceof Basket) {
			Basket b = Basket.class.cast(obj);
			if (getId() == null && this == b) return true;
			if ((getId() == null ? "" : getId()).equals(b.getId())) return true;
		}
		return false;
	}

	/**
	 * Adopts the other basket's property and list objects themselves, not their values, so both
	 * baskets then share them. Listeners bound to this basket's former properties stay on the old
	 * objects, and direction is left as it was.
	 */
	private void update(Basket b) {
		id = b.id;
		name = b.name;
		op = b.op;
		list = b.list;
		unModified = b.unModified;
	}

	/**
	 * Only name and id come from the message; list, op and direction keep their current values.
	 */
	private void update(PBasketService.Basket b) {
		setName(b.getBasketName());
		setId(b.getBasketId());
		setUnModified(true);
	}

	public ObservableList<ArbitrageContract> getList() {
		return list;
	}

	/**
	 * The wrapper is backed by the given list, so changes made through either one show in both.
	 * Listeners attached to the previous list are not carried over.
	 */
	public void setList(List<ArbitrageContract> list) {
		this.list = FXCollections.observableList(list);
	}

	/**
	 * Arguments of any other type, null included, are ignored without error.
	 */
	public void update(Object obj) {
		if (obj instanceof Basket) {
			update(Basket.class.cast(obj));
		} else if (obj instanceof PBasketService.Basket) {
			PBasketService.Basket b = PBasketService.Basket.class.cast(obj);
			update(b);
		}
	}

	public final SimpleStringProperty idProperty() {
		return this.id;
	}

	public final String getId() {
		return this.idProperty().get();
	}

	public final void setId(final String id) {
		this.idProperty().set(id);
	}

	public final SimpleStringProperty nameProperty() {
		return this.name;
	}

	public final String getName() {
		return this.nameProperty().get();
	}

	public final void setName(final String name) {
		this.nameProperty().set(name);
	}

	public final BooleanProperty unModifiedProperty() {
		return this.unModified;
	}

	public final boolean isUnModified() {
		return this.unModifiedProperty().get();
	}

	public final void setUnModified(final boolean unModified) {
		this.unModifiedProperty().set(unModified);
	}

	@Override
	public String toString() {
		return getName();
	}

	public final BooleanProperty directionProperty() {
		return this.direction;
	}
	

	public final boolean hasDirection() {
		return this.directionProperty().get();
	}
	

	public final void setDirection(final boolean direction) {
		this.directionProperty().set(direction);
	}
	
}
