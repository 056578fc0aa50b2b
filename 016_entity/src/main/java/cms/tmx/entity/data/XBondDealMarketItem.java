/*
 * Holds one bond's live deal quote as JavaFX properties, so a view bound to them refreshes when
 * values change. Data comes in through update(Object), which either copies every field from
 * another item of this class or reads a market-data snapshot and turns its time, volume and
 * entries into display values. Yields from snapshots are stored as percentages rounded to four
 * decimals, and the offset is recomputed from the stored latest and close yields after each
 * snapshot. Items are equal and hash by code and market only, so those two fields act as the key
 * when items sit in sets or maps.
 */
package cms.tmx.entity.data;

import cms.tmx.http.api.marketdata.dto.MDEntry;
import cms.tmx.http.api.marketdata.dto.MarketDataSnapshot;
import cms.tmx.javafx.obj.MxObject;

import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/** cfets 现券交易 行情数据
 *
 */
public class XBondDealMarketItem extends MxObject{

	/**
	 * Every field is a property created at declaration, so accessors never meet a null property;
	 * string ones start as "" and numeric ones at 0.
	 */
	private StringProperty market	= new SimpleStringProperty("");
	private StringProperty code		= new SimpleStringProperty("");
	private StringProperty name		= new SimpleStringProperty("");
	private StringProperty termToMaturityString	= new SimpleStringProperty("");	//剩余期限
	private StringProperty rating	= new SimpleStringProperty("");					//债券主体评级

	private DoubleProperty nowPrice	= new SimpleDoubleProperty();					//最新价
	private DoubleProperty nowYield	= new SimpleDoubleProperty(); 				//即时
	private DoubleProperty offset	= new SimpleDoubleProperty();					//涨跌幅
	private LongProperty   volume	= new SimpleLongProperty();					//成交量
	private DoubleProperty openPrice	= new SimpleDoubleProperty();				//开盘价
	private DoubleProperty openYield	= new SimpleDoubleProperty();				//开盘
	private DoubleProperty highYield	= new SimpleDoubleProperty();				//最高
	private DoubleProperty lowYield		= new SimpleDoubleProperty();				//最低
	private DoubleProperty avgYield		= new SimpleDoubleProperty();				//均价
	private DoubleProperty preAvgYield	= new SimpleDoubleProperty();				//昨结
	private DoubleProperty closeYield	= new SimpleDoubleProperty();				//收盘

	private StringProperty time		= new SimpleStringProperty("");				//更新时间


	/**
	 * Leaves code and market empty, so this item equals any other item whose code and market are
	 * also empty.
	 */
	public XBondDealMarketItem() {
	}

	/**
	 * Sets only the two fields used by equals and hashCode; all quote values keep their initial
	 * empty or zero state until update is called.
	 */
	public XBondDealMarketItem(String market, String code) {
		this.setMarket(market);
		this.setCode(code);
	}

	/**
	 * Dispatches on the runtime type to one of the private overloads, the casts making the
	 * compiler pick the matching one; any other argument, null included, is ignored.
	 */
	public void update(Object obj) {
		if(obj instanceof XBondDealMarketItem) {
			update(XBondDealMarketItem.class.cast(obj));
		}else if(obj instanceof MarketDataSnapshot) {
			update(MarketDataSnapshot.class.cast(obj));
		}
	}

	/**
	 * Copies all seventeen fields, code and market included, so it can change this item's hash; an
	 * item changed this way while held in a hash-based set or map will no longer be found there.
	 */
	private void update(XBondDealMarketItem item) {
		this.setCode(item.getCode());
		this.setName(item.getName());
		this.setTermToMaturityString(item.getTermToMaturityString());
		this.setRating(item.getRating());
		this.setMarket(item.getMarket());
		this.setNowPrice(item.getNowPrice());
		this.setNowYield(item.getNowYield());
		this.setOffset(item.getOffset());
		this.setVolume(item.getVolume());
		this.setOpenPrice(item.getOpenPrice());
		this.setOpenYield(item.getOpenYield());
		this.setHighYield(item.getHighYield());
		this.setLowYield(item.getLowYield());
		this.setAvgYield(item.getAvgYield());
		this.setPreAvgYield(item.getPreAvgYield());
		this.setCloseYield(item.getCloseYield());
		this.setTime(item.getTime());
	}

	/**
	 * Applies only what the snapshot carries: time and volume when present, then each entry by its
	 * type; fields with no matching entry keep their earlier values.
	 */
	private void update(MarketDataSnapshot data) {
		if(data.getTransactTime() != null) {
			// Keeps the text from the first "-" onward, the dash included.
			int index = data.getTransactTime().indexOf("-");
			this.setTime(data.getTransactTime().substring(index));
		}

		// Integer division by 100000000 drops the remainder, e.g. a raw volume of 250000000
		// becomes 2 and anything below 100000000 becomes 0.
		if(data.getPriceUnit() != null)
			this.setVolume(data.getPriceUnit().getVolume()/100000000L);

		List<MDEntry> entries = data.getEntry();
		// With no entry list the method returns here, so the offset below is not recomputed.
		if(entries == null) return;
		// yields are stored in percent, rounded to 4 decimals
		for(MDEntry entry : entries) {
			// Entry types not listed are skipped; a later entry of the same type overwrites an
			// earlier one, and for types 2 and 4 an entry without yield data still sets the price.
			switch(entry.getMdEntryType()) {
			case 2:
				this.setNowPrice(entry.getMdEntryPx());
				if(entry.getYieldData() != null) {
					// Multiplying by 100 gives percent, and rounding at 10000 keeps four decimals:
					// 0.0235678 becomes 2.35678, then 23567.8 rounds to 23568, stored as 2.3568.
					this.setNowYield(Math.round(entry.getYieldData().getYield()*100*10000)/10000.0);
				}
				break;
			case 4:
				this.setOpenPrice(entry.getMdEntryPx());
				if(entry.getYieldData() != null) {
					this.setOpenYield(Math.round(entry.getYieldData().getYield()*100*10000)/10000.0);
				}
				break;

			case 5:
				if(entry.getYieldData() != null) {
					this.setCloseYield(Math.round(entry.getYieldData().getYield()*100*10000)/10000.0);
				}
				break;
			case 7:
				if(entry.getYieldData() != null) {
					this.setLowYield(Math.round(entry.getYieldData().getYield()*100*10000)/10000.0);
				}
				break;
			case 8:
				if(entry.getYieldData() != null) {
					this.setHighYield(Math.round(entry.getYieldData().getYield()*100*10000)/10000.0);
				}
				break;
			case 9:
				if(entry.getYieldData() != null) {
					this.setAvgYield(Math.round(entry.getYieldData().getYield()*100*10000)/10000.0);
				}
				break;
			case 10:
				if(entry.getYieldData() != null) {
					this.setPreAvgYield(Math.round(entry.getYieldData().getYield()*100*10000)/10000.0);
				}
				break;
			}

		}
		// Uses the stored values, so if this snapshot had no type 5 entry the close yield from an
		// earlier update, or 0 on a fresh item, is used; e.g. now 2.3568 and close 2.3400 give
		// 0.0168, times 100 is 1.68, rounded to two decimals as 1.68.
		double offset = (this.getNowYield() - this.getCloseYield())*100;
		this.setOffset(Math.round(offset*100)/100.0);
	}

	/**
	 * Uses only code and market, matching equals, so items with different quotes but the same key
	 * hash alike; a null key part counts as 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.getCode() == null) ? 0 : this.getCode().hashCode());
		result = prime * result + ((this.getMarket() == null) ? 0 : this.getMarket().hashCode());
		return result;
	}
	/**
	 * Compares exact classes, so a subclass instance never equals an instance of this class; code
	 * and market are compared null-safely and no other field is checked.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		XBondDealMarketItem other = (XBondDealMarketItem) obj;
		if (this.getCode() == null) {
			if (other.getCode() != null)
				return false;
		} else if (!this.getCode().equals(other.getCode()))
			return false;
		if (this.getMarket() == null) {
			if (other.getMarket() != null)
				return false;
		} else if (!this.getMarket().equals(other.getMarket()))
			return false;
		return true;
	}

	/**
	 * Each getter and setter goes through its property, so a set that changes the value notifies
	 * listeners bound to that property; the same pattern repeats for every field below.
	 */
	public final StringProperty codeProperty() {
		return this.code;
	}

	public final java.lang.String getCode() {
		return this.codeProperty().get();
	}

	public final void setCode(final java.lang.String code) {
		this.codeProperty().set(code);
	}

	public final StringProperty nameProperty() {
		return this.name;
	}

	public final java.lang.String getName() {
		return this.nameProperty().get();
	}

	public final void setName(final java.lang.String name) {
		this.nameProperty().set(name);
	}

	public final DoubleProperty nowPriceProperty() {
		return this.nowPrice;
	}

	public final double getNowPrice() {
		return this.nowPriceProperty().get();
	}

	public final void setNowPrice(final double nowPrice) {
		this.nowPriceProperty().set(nowPrice);
	}

	public final DoubleProperty nowYieldProperty() {
		return this.nowYield;
	}

	public final double getNowYield() {
		return this.nowYieldProperty().get();
	}

	public final void setNowYield(final double nowYield) {
		this.nowYieldProperty().set(nowYield);
	}

	public final DoubleProperty offsetProperty() {
		return this.offset;
	}

	public final double getOffset() {
		return this.offsetProperty().get();
	}

	public final void setOffset(final double offset) {
		this.offsetProperty().set(offset);
	}

	public final LongProperty volumeProperty() {
		return this.volume;
	}

	public final long getVolume() {
		return this.volumeProperty().get();
	}

	public final void setVolume(final long volume) {
		this.volumeProperty().set(volume);
	}

	public final DoubleProperty openPriceProperty() {
		return this.openPrice;
	}

	public final double getOpenPrice() {
		return this.openPriceProperty().get();
	}

	public final void setOpenPrice(final double openPrice) {
		this.openPriceProperty().set(openPrice);
	}

	public final DoubleProperty openYieldProperty() {
		return this.openYield;
	}

	public final double getOpenYield() {
		return this.openYieldProperty().get();
	}

	public final void setOpenYield(final double openYield) {
		this.openYieldProperty().set(openYield);
	}

	public final DoubleProperty highYieldProperty() {
		return this.highYield;
	}

	public final double getHighYield() {
		return this.highYieldProperty().get();
	}

	public final void setHighYield(final double highYield) {
		this.highYieldProperty().set(highYield);
	}

	public final DoubleProperty lowYieldProperty() {
		return this.lowYield;
	}

	public final double getLowYield() {
		return this.lowYieldProperty().get();
	}

	public final void setLowYield(final double lowYield) {
		this.lowYieldProperty().set(lowYield);
	}

	public final DoubleProperty avgYieldProperty() {
		return this.avgYield;
	}

	public final double getAvgYield() {
		return this.avgYieldProperty().get();
	}

	public final void setAvgYield(final double avgYield) {
		this.avgYieldProperty().set(avgYield);
	}

	public final DoubleProperty preAvgYieldProperty() {
		return this.preAvgYield;
	}

	public final double getPreAvgYield() {
		return this.preAvgYieldProperty().get();
	}

	public final void setPreAvgYield(final double preAvgYield) {
		this.preAvgYieldProperty().set(preAvgYield);
	}

	public final DoubleProperty closeYieldProperty() {
		return this.closeYield;
	}

	public final double getCloseYield() {
		return this.closeYieldProperty().get();
	}

	public final void setCloseYield(final double closeYield) {
		this.closeYieldProperty().set(closeYield);
	}

	public final StringProperty timeProperty() {
		return this.time;
	}

	public final java.lang.String getTime() {
		return this.timeProperty().get();
	}

	public final void setTime(final java.lang.String time) {
		this.timeProperty().set(time);
	}

	public final StringProperty marketProperty() {
		return this.market;
	}

	public final java.lang.String getMarket() {
		return this.marketProperty().get();
	}

	public final void setMarket(final java.lang.String market) {
		this.marketProperty().set(market);
	}

	public final StringProperty termToMaturityStringProperty() {
		return this.termToMaturityString;
	}

	public final java.lang.String getTermToMaturityString() {
		return this.termToMaturityStringProperty().get();
	}

	public final void setTermToMaturityString(final java.lang.String termToMaturityString) {
		this.termToMaturityStringProperty().set(termToMaturityString);
	}

	public final StringProperty ratingProperty() {
		return this.rating;
	}

	public final java.lang.String getRating() {
		return this.ratingProperty().get();
	}

	public final void setRating(final java.lang.String rating) {
		this.ratingProperty().set(rating);
	}

}
