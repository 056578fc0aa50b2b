/*
 * Holds one security row of a basket trial quantity view as observable JavaFX properties.
 * update(Object) fills the row from a basket trade item or by copying another row. The basket path
 * sets identity, buy and sell counts and the reference item, but leaves the average cumulative
 * quantity and the order scale untouched. The copy path also takes those two values.
 */
package cms.tmx.entity.trade.basket;

import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class BasketTrialCalQty extends MxObject{
	private StringProperty secId = new SimpleStringProperty("");
	private StringProperty secName = new SimpleStringProperty("");

	/**
	 * These are doubles, so counts taken from a basket item are widened on assignment.
	 */
	private DoubleProperty buyQty = new SimpleDoubleProperty();
	private DoubleProperty sellQty = new SimpleDoubleProperty();
	
	private DoubleProperty avgCumQty = new SimpleDoubleProperty();
	private DoubleProperty ordScale= new SimpleDoubleProperty();
	
	private RefItem refItem;

	/**
	 * Any other object type, or null, matches neither branch and leaves the row unchanged.
	 */
	public void update(Object obj) {
		if(obj instanceof BasketTrialCalQty) {
			update(BasketTrialCalQty.class.cast(obj));
		} else if(obj instanceof BasketTradeItem) {
			BasketTradeItem bsk = BasketTradeItem.class.cast(obj);
			update(bsk);
		}
	}

	/**
	 * Requires basket.getItem() to be non-null. Both the buy and the sell count are kept, unlike
	 * the asset row, which keeps only the count for its side.
	 */
	private void update(BasketTradeItem basket) {
		//init pre-basket trial data
		setSecId(basket.getItem().getSecurityId());
		setSecName(basket.getItem().getSecurityName());

		setBuyQty(basket.getBuyCount());
		setSellQty(basket.getSellCount());

		setRefItem(basket.getItem().getRefItem());
	}

	/**
	 * Copies all six values and shares the other row's reference item.
	 */
	private void update(BasketTrialCalQty trial) {
		setSecId(trial.getSecId());
		setSecName(trial.getSecName());

		setBuyQty(trial.getBuyQty());
		setSellQty(trial.getSellQty());
		
		setAvgCumQty(trial.getAvgCumQty());
		setOrdScale(trial.getOrdScale());

		setRefItem(trial.getRefItem());
	}

	public StringProperty secIdProperty() { return secId; }
	public String getSecId() { return secIdProperty().get(); }
	public void setSecId(String secId) {
		secIdProperty().set(secId);
	}

	public StringProperty secNameProperty() { return secName; }
	public String getSecName() { return secNameProperty().get(); }
	public void setSecName(String secName) {
		secNameProperty().set(secName);
	}


	public DoubleProperty buyQtyProperty() { return buyQty; }
	public double getBuyQty() { return buyQtyProperty().get(); }
	public void setBuyQty(double buyQty) {
		buyQtyProperty().set(buyQty);
	}

	public DoubleProperty sellQtyProperty() { return sellQty; }
	public double getSellQty() { return sellQtyProperty().get(); }
	public void setSellQty(double sellQty) {
		sellQtyProperty().set(sellQty);
	}
	public DoubleProperty avgCumQtyProperty() { return avgCumQty; }
	public double getAvgCumQty() { return avgCumQtyProperty().get(); }
	public void setAvgCumQty(double avgCumQty) {
		avgCumQtyProperty().set(avgCumQty);
	}
	public DoubleProperty ordScaleProperty() { return ordScale; }
	public double getOrdScale() { return ordScaleProperty().get(); }
	public void setOrdScale(double ordScale) {
		ordScaleProperty().set(ordScale);
	}
	public RefItem getRefItem() {
		return refItem;
	}
	public void setRefItem(RefItem refItem) {
		this.refItem = refItem;
	}
}
