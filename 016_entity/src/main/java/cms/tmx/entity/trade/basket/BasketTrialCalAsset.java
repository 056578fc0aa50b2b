/*
 * Holds one security row of a basket trial calculation as observable JavaFX properties.
 * update(Object) fills the row either from a basket trade item or by copying another row. The
 * basket path takes identity, weight, lot size, a display price, bond flags and the order quantity
 * for the row's side. The copy path takes all of those plus minimum quantity, order amount and the
 * minimum-unit flag. Fields that the chosen source does not supply keep their current values, so a
 * reused row may still hold values from an earlier fill.
 */
package cms.tmx.entity.trade.basket;

import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class BasketTrialCalAsset extends MxObject{
	private StringProperty secId = new SimpleStringProperty("");
	private StringProperty secName = new SimpleStringProperty("");
	private StringProperty secType = new SimpleStringProperty("");
	private StringProperty market = new SimpleStringProperty("");

	private DoubleProperty weight = new SimpleDoubleProperty();
	private DoubleProperty nowPrice = new SimpleDoubleProperty();
	private LongProperty minQty = new SimpleLongProperty();
	private LongProperty orderQty = new SimpleLongProperty();
	private DoubleProperty ordAmount = new SimpleDoubleProperty();
	
	private BooleanProperty isMin = new SimpleBooleanProperty(false); //最小交易单位

	private BooleanProperty isBuy = new SimpleBooleanProperty(false); //buy or sell
	/**
	 * These are plain booleans rather than properties, so a change to a bond flag raises no
	 * property event. The basket path derives them only from security type and market.
	 */
	private boolean isXshgBond = false;
	private boolean isXsheBond = false;//深圳

	/**
	 * Defaults to 100 until a basket item or another row supplies a value.
	 */
	private int unitWeight = 100;
	private StringProperty unit = new SimpleStringProperty("");

	private RefItem refItem;
	
	/**
	 * Dispatches on the runtime type. Any other object, including null, fails both instanceof
	 * checks and leaves the row unchanged.
	 */
	public void update(Object obj) {
		if(obj instanceof BasketTrialCalAsset) {
			update(BasketTrialCalAsset.class.cast(obj));
		} else if(obj instanceof BasketTradeItem) {
			BasketTradeItem bsk = BasketTradeItem.class.cast(obj);
			update(bsk);
		}
	}

	/**
	 * Reads everything through basket.getItem(), so that item must be non-null. Price, type,
	 * market, unit and bond flags are refreshed only when market data is present; otherwise they
	 * keep their earlier values.
	 */
	private void update(BasketTradeItem basket) {
		//init pre-basket trial data
		setSecId(basket.getItem().getSecurityId());
		setSecName(basket.getItem().getSecurityName());
		setWeight(basket.getAbWeight());
		setUnitWeight(basket.getUnitWeight());
		
		if(basket.getItem().getMktItem() != null) {
			// A zero current price falls back to the close price. For example, now 0 and close
			// 10.5 stores 10.5, while now 10.6 stores 10.6 whatever the close is.
			if(basket.getItem().getMktItem().getNowPrice() != 0) {
				setNowPrice(basket.getItem().getMktItem().getNowPrice());
			} else {
				setNowPrice(basket.getItem().getMktItem().getClosePrice());	
			}
			setSecType(basket.getItem().getSecurityType());
			setMarket(basket.getItem().getMarket().getRaw());
			setUnit(basket.getItem().getUnit());
			// The bond flags are reset here and set again only for a bond or repo item.
			setXshgBond(false);
			setXsheBond(false);
			// The checks read back the type and market just stored. BOND or REPO on XSHG sets the
			// first flag, and on XSHE the second. Any other type or market leaves both flags false
			// because of the reset above.
			if("BOND".equals(getSecType()) || "REPO".equals(getSecType())) {
				if("XSHG".equals(getMarket())) {
					setXshgBond(true);
				} else if("XSHE".equals(getMarket())) {
					setXsheBond(true);
				}
			}
		}
		// Only the raw side code "49" counts as buy and takes the buy count; every other code
		// takes the sell count and marks the row as sell.
		if("49".equals(basket.getBsTrade().getRaw())){
			setIsBuy(true);
			// Only the count for the chosen side is kept. A buy row never sees the item's sell
			// count, and a sell row never sees its buy count.
			setOrderQty(basket.getBuyCount());
		} else {
			setIsBuy(false);
			setOrderQty(basket.getSellCount());
		}

		// Assigned by reference, so this row and the basket item share the same reference item.
		setRefItem(basket.getItem().getRefItem());
	}

	/**
	 * Copies every field of the other row, so both rows then show the same values. The reference
	 * item is shared, not duplicated.
	 */
	private void update(BasketTrialCalAsset trial) {
		setSecId(trial.getSecId());
		setSecName(trial.getSecName());
		setWeight(trial.getWeight());
		setNowPrice(trial.getNowPrice());
		setMinQty(trial.getMinQty());

		setOrderQty(trial.getOrderQty());
		setOrdAmount(trial.getOrdAmount());
		setIsMin(trial.isIsMin());
		setSecType(trial.getSecType());
		setMarket(trial.getMarket());
		setIsBuy(trial.isBuy());
		setXshgBond(trial.isXshgBond());
		setXsheBond(trial.isXsheBond());
		setUnit(trial.getUnit());
		setUnitWeight(trial.getUnitWeight());
		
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

	public DoubleProperty weightProperty() { return weight; }
	public double getWeight() { return weightProperty().get(); }
	public void setWeight(double weight) {
		weightProperty().set(weight);
	}

	public DoubleProperty nowPriceProperty() { return nowPrice; }
	public double getNowPrice() { return nowPriceProperty().get(); }
	public void setNowPrice(double nowPrice) {
		nowPriceProperty().set(nowPrice);
	}

	public DoubleProperty ordAmountProperty() { return ordAmount; }
	public double getOrdAmount() { return ordAmountProperty().get(); }
	public void setOrdAmount(double ordAmount) {
		ordAmountProperty().set(ordAmount);
	}

	public BooleanProperty isMinProperty() { return isMin; }
	public boolean isIsMin() { return isMinProperty().get(); }
	public void setIsMin(boolean isMin) {
		isMinProperty().set(isMin);
	}

	public LongProperty minQtyProperty() { return minQty; }
	public long getMinQty() { return minQtyProperty().get(); }
	public void setMinQty(long minQty) {
		minQtyProperty().set(minQty);
	}

	public LongProperty orderQtyProperty() { return orderQty; }
	public long getOrderQty() { return orderQtyProperty().get(); }
	public void setOrderQty(long orderQty) {
		orderQtyProperty().set(orderQty);
	}

	public BooleanProperty isBuyProperty() { return isBuy; }
	public boolean isBuy() { return isBuyProperty().get(); }
	public void setIsBuy(boolean isBuy) {
		isBuyProperty().set(isBuy);
	}
	
	public StringProperty secTypeProperty() { return secType; }
	public String getSecType() { return secTypeProperty().get(); }
	public void setSecType(String secType) {
		secTypeProperty().set(secType);
	}
	public StringProperty marketProperty() { return market; }
	public String getMarket() { return marketProperty().get(); }
	public void setMarket(String market) {
		marketProperty().set(market);
	}
	
	public boolean isXshgBond() {
		return isXshgBond;
	}
	public void setXshgBond(boolean isXshgBond) {
		this.isXshgBond = isXshgBond;
	}
	public int getUnitWeight() {
		return unitWeight;
	}
	public void setUnitWeight(int unitWeight) {
		this.unitWeight = unitWeight;
	}
	public StringProperty unitProperty() { return unit; }
	public String getUnit() { return unitProperty().get(); }
	public void setUnit(String unit) {
		unitProperty().set(unit);
	}
	public boolean isXsheBond() {
		return isXsheBond;
	}
	public void setXsheBond(boolean isXsheBond) {
		this.isXsheBond = isXsheBond;
	}
	public RefItem getRefItem() {
		return refItem;
	}
	public void setRefItem(RefItem refItem) {
		this.refItem = refItem;
	}
}
