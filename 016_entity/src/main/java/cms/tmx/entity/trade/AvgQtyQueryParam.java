/*
 * Carries the settings for an average-volume query through IAvgQtyParam: a market group string, a
 * day count, a weight type, a weight and a list of reference items. The scalar values sit in
 * JavaFX properties with the usual accessors. The item list is created once and kept for the
 * object's whole life, and setItems swaps its contents instead of the list itself.
 */
package cms.tmx.entity.trade;

import cms.tmx.api.data.IRefItem;
import cms.tmx.api.trade.info.IAvgQtyParam;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.utils.FxUtils;

import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

/**
 * 平均成交量查询参数
 *
 */
public class AvgQtyQueryParam implements IAvgQtyParam{
	private StringProperty marketGrp = new SimpleStringProperty("");
	private IntegerProperty dayNum = new SimpleIntegerProperty();
	private IntegerProperty weightType = new SimpleIntegerProperty();
	private IntegerProperty weight = new SimpleIntegerProperty();
	/**
	 * This one list instance is kept for the object's life, so references taken from getItems and
	 * any listeners on it stay valid across setItems.
	 */
	private ObservableList<IRefItem> items = FxUtils.newList();
	public final StringProperty marketGrpProperty() {
		return this.marketGrp;
	}
	
	public final String getMarketGrp() {
		return this.marketGrpProperty().get();
	}
	
	public final void setMarketGrp(final String marketGrp) {
		this.marketGrpProperty().set(marketGrp);
	}
	
	public final IntegerProperty dayNumProperty() {
		return this.dayNum;
	}
	
	public final int getDayNum() {
		return this.dayNumProperty().get();
	}
	
	public final void setDayNum(final int dayNum) {
		this.dayNumProperty().set(dayNum);
	}
	
	public final IntegerProperty weightTypeProperty() {
		return this.weightType;
	}
	
	public final int getWeightType() {
		return this.weightTypeProperty().get();
	}
	
	public final void setWeightType(final int weightType) {
		this.weightTypeProperty().set(weightType);
	}
	
	public final IntegerProperty weightProperty() {
		return this.weight;
	}
	
	public final int getWeight() {
		return this.weightProperty().get();
	}
	
	public final void setWeight(final int weight) {
		this.weightProperty().set(weight);
	}
	
	/**
	 * Returns the live list, so a caller's edits change this object's items.
	 */
	public List<IRefItem> getItems() {
		return items;
	}
	
	/**
	 * setAll replaces the whole contents in one step, dropping every previous item.
	 */
	public final void setItems(List<RefItem> list) {
		items.setAll(list);
	}

}
