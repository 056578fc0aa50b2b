/*
 * Turns a market-data snapshot into display values for a market index: code, index level, change
 * from the previous close and turnover, each a JavaFX property. update(Object) ignores other
 * message types and calls no changed().
 */
package cms.tmx.entity.app;

import cms.tmx.app.models.IIndexInfo;
import cms.tmx.datatype.message.PMarketData;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class IndexInfo extends MxObject implements IIndexInfo {
	private StringProperty code = new SimpleStringProperty("");
	private DoubleProperty price = new SimpleDoubleProperty();
	private DoubleProperty rise = new SimpleDoubleProperty();
	private DoubleProperty deal = new SimpleDoubleProperty();
	
	@Override
	public void update(Object obj) {
		if (obj instanceof PMarketData.MarketDataSnapshot) {
			update(PMarketData.MarketDataSnapshot.class.cast(obj));
		}
		
	}
	
	public void update(PMarketData.MarketDataSnapshot snap) {
		// Each index entry overwrites all four values, so with several entries the last one wins
		// and with none nothing changes.
		for(PMarketData.MarketIndexSnapshot index: snap.getIndexSnapList()) {
			//指数值按 10000 倍存放
			setCode(snap.getInstrument().getSecurityId());
			// A last index of 32105000 gives 3210.5, and with a previous close of 32000000 the
			// rise is 10.5.
			setPrice(index.getLastIndex()/10000d);
			setRise(index.getLastIndex()/10000d-index.getPreCloseIndex()/10000d);
			// Exact comparison with zero works because 0 divided by 10000 is exactly 0.0; the rise
			// is reset so it does not show minus the previous close.
			if(getPrice()==0d) {//最新指数为 0 时取昨收
				setPrice(index.getPreCloseIndex()/10000d);
				setRise(0);
			}
			// Turnover is divided by 1000000, so 2500000000 becomes 2500.
			setDeal(index.getTurnOver()/1000000d);
		}
	}
	

	public final DoubleProperty priceProperty() {
		return this.price;
	}
	

	public final double getPrice() {
		return this.priceProperty().get();
	}
	

	public final void setPrice(final double price) {
		this.priceProperty().set(price);
	}
	

	public final DoubleProperty riseProperty() {
		return this.rise;
	}
	

	public final double getRise() {
		return this.riseProperty().get();
	}
	

	public final void setRise(final double rise) {
		this.riseProperty().set(rise);
	}
	

	public final DoubleProperty dealProperty() {
		return this.deal;
	}
	

	public final double getDeal() {
		return this.dealProperty().get();
	}
	

	public final void setDeal(final double deal) {
		this.dealProperty().set(deal);
	}

	@Override
	public StringProperty codeProperty() {
		return code;
	}

	@Override
	public String getCode() {
		return codeProperty().get();
	}

	@Override
	public void setCode(String code) {
		codeProperty().set(code);
	}

	
}
