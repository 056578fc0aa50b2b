/*
 * Holds one price level of a market-depth view as JavaFX properties that UI bindings can observe,
 * with numeric values and their display texts kept in separate properties. Data comes in four
 * ways: copying another level through update(Object), the two updata overloads that read a
 * market-data entry and scale its size and price using the RefItem's type and scale, and
 * updataDepth, which fills only the yield columns. Every path except updataDepth ends with
 * clearCheck, which sets the inherited clear flag from count and price. clear() resets the level
 * to -1 markers and empty texts.
 */
package cms.tmx.entity.data;

import cms.tmx.datatype.message.PMarketData;
import cms.tmx.http.api.marketdata.dto.MDEntry;
import cms.tmx.javafx.obj.MxClrObj;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class HandicapInfo extends MxClrObj {
	private DoubleProperty price = new SimpleDoubleProperty();
	private IntegerProperty count = new SimpleIntegerProperty();
	private IntegerProperty order = new SimpleIntegerProperty();
	/**
	 * A plain int rather than a property, so changing it notifies no listener.
	 */
	private int index;
	private DoubleProperty yield = new SimpleDoubleProperty();
	// 债券行情深度，用于显示折现率
	private DoubleProperty yield1 = new SimpleDoubleProperty();
	/**
	 * yield1 is filled by updataDepth when deliver is 1, and this field when deliver is 2.
	 */
	private DoubleProperty yield2 = new SimpleDoubleProperty();
	private IntegerProperty unMatchQty = new SimpleIntegerProperty();
	private IntegerProperty sumQty = new SimpleIntegerProperty();
	/**
	 * Each Str property is a display text set on its own by the update paths, so calling a numeric
	 * setter does not refresh its text.
	 */
	private StringProperty unMatchQtyStr = new SimpleStringProperty("");
	private StringProperty priceStr = new SimpleStringProperty("");
	private StringProperty sumQtyStr = new SimpleStringProperty("");
	private StringProperty countStr = new SimpleStringProperty("");
	private StringProperty orderStr = new SimpleStringProperty("");
	private String traderId;
	private Boolean self = false;// 是否是自选

	/**
	 * Anything that is not a HandicapInfo, null included since instanceof is then false, is
	 * ignored without error.
	 */
	public void update(Object obj) {
		if (obj instanceof HandicapInfo) {
			update(HandicapInfo.class.cast(obj));
		}
	}

	private void update(HandicapInfo info) {
		setCount(info.getCount());
		setPrice(info.getPrice());
		// An empty source text becomes "0". A null text would throw, because equals is called on
		// it.
		setPriceStr(info.getPriceStr().equals("") ? "0" : info.getPriceStr());
		setYield(info.getYield());
		setYield1(info.getYield1());
		setYield2(info.getYield2());
		setUnMatchQty(info.getUnMatchQty());
		// Integer division truncates, so an unmatched quantity of 25000000 gives "2".
		setUnMatchQtyStr((info.getUnMatchQty()) / 10000000 + "");
		// sumQty is recomputed here from the source's unmatched quantity plus count, while the
		// text on the next line is taken from the source's own stored sumQty.
		setSumQty(info.getUnMatchQty() + info.getCount());
		setSumQtyStr((info.getSumQty()) / 10000000 + "");
		setCountStr(info.getCount() / 10000000 + "");
		// Only the order text is copied; the numeric order property keeps its old value.
		setOrderStr(info.getOrder() / 10000000 + "");
		setTraderId(info.getTraderId());
		// Runs last so the flag reflects the count and price just copied.
		clearCheck();
	}

	/**
	 * Returns true only when the newly rounded price differs from the current one. The count is
	 * always overwritten, but priceStr is refreshed only when the price changes.
	 */
	public boolean updata(PMarketData.MDEntry entry, RefItem refItem) {
		setCount(entry.getMdEntrySize());
		// The integer price is divided by 10000 and rounded to the item's scale, as shown in
		// getPrice(int, RefItem).
		double price = getPrice(entry.getMdEntryPx(), refItem);
		boolean change = false;
		if (getPrice() != price) {
			setPrice(price);
			setPriceStr(String.valueOf(getPrice()));
			change = true;
		}
		clearCheck();
		return change;
	}

	public void updata(cms.tmx.http.api.marketdata.dto.MDEntry entry, RefItem refItem) {

		// Sizes for BOND with sub type XcfeXBond, and for SBFWD or FORWARD with XcfeXSwap, are
		// divided by 10000 and rounded, so 1234567 gives 123. Every other case is only rounded.
		// getType() must be non-null because equals is called on it; the sub type may be null.
		if (refItem.getType().equals("BOND") && "XcfeXBond".equals((refItem.getSubSecurityType()))) {
			setCount((int) Math.round(entry.getMdEntrySize() / 10000.0));

		} else if ((refItem.getType().equals("SBFWD") || refItem.getType().equals("FORWARD"))
				&& "XcfeXSwap".equals(refItem.getSubSecurityType())) {
			setCount((int) Math.round(entry.getMdEntrySize() / 10000.0));

		} else {
			setCount((int) Math.round(entry.getMdEntrySize()));
		}

		// A null price is treated as 0, and getPriceNew then returns 0 for it.
		double entryPx = entry.getMdEntryPx() == null ? 0 : entry.getMdEntryPx();
		setPrice(getPriceNew(entryPx, refItem));
		setPriceStr(String.valueOf(getPrice()));
		// Without yield data the previous yield is kept.
		if (entry.getYieldData() != null) {
			// The value is scaled by 100: 0.0235678 becomes round(23567.8) = 23568, then 23568 /
			// 10000.0 = 2.3568.
			double yield = entry.getYieldData().getYield();
			// 显示4位小数
			setYield((Math.round(yield * 1000000)) / 10000.0);
		}

		setUnMatchQty(entry.getUnMatchQty());
		// Floating division keeps the fraction, so 25000000 gives "2.5", unlike the truncating
		// texts elsewhere.
		setUnMatchQtyStr((entry.getUnMatchQty()) / 10000000.0 + "");
		// sumQty always adds the size divided by 10000, whichever branch above set the count.
		setSumQty(entry.getUnMatchQty() + (int) Math.round(entry.getMdEntrySize() / 10000.0));
		// The divisor is a long, so the result truncates: a total of 25000000 gives "2".
		setSumQtyStr((entry.getUnMatchQty() + (int) Math.round(entry.getMdEntrySize() / 10000.0)) / 10000000l + "");
		clearCheck();
	}

	/**
	 * Touches only the yield columns. Count, price and the clear flag stay as they were, and a
	 * deliver value other than 1 or 2 changes nothing.
	 */
	public void updataDepth(cms.tmx.http.api.marketdata.dto.MDEntry entry, RefItem refItem, int deliver) {

		if (entry.getYieldData() != null) {
			double yield = (entry.getYieldData().getYield());
			// 显示4位小数
			yield = (Math.round(yield * 1000000)) / 10000.0;
			if (deliver == 1) {
				setYield1(yield);
			} else if (deliver == 2) {
				setYield2(yield);
			}

		}

	}

	/**
	 * Example: px 1234567 with scale 2 gives 123.4567, and HALF_UP rounding makes it 123.46.
	 */
	private double getPrice(int px, RefItem item) {
		double entryPx = px / 10000.00;
		BigDecimal bd = new BigDecimal(entryPx);
		double price = bd.setScale(item.getScale(), RoundingMode.HALF_UP).doubleValue();
		return price;
	}

	/**
	 * 负数价格按3位小数四舍五入后返回，0返回0，正数按品种小数位四舍五入
	 */
	private double getPriceNew(double px, RefItem item) {
		double entryPx = px;
		double conPrice = 0.00;
		// bd is built before abs is applied, so a negative keeps its sign: -1.23456 gives -1.235
		// through setScale(3, 4), where 4 is BigDecimal's ROUND_HALF_UP.
		BigDecimal bd = new BigDecimal(entryPx);
		if (entryPx < 0) {
			entryPx = Math.abs(entryPx);
			conPrice = bd.setScale(3, 4).doubleValue();
		}

		// Positive prices use the item's scale, except SBFWD, FORWARD and STOCKXHKG, which the
		// checks below replace with 3 decimals.
		double price = bd.setScale(item.getScale(), RoundingMode.HALF_UP).doubleValue();

		// 外汇远期：3位小数
		if (item.getType().equals("SBFWD") || item.getType().equals("FORWARD")) {
			price = bd.setScale(3, RoundingMode.HALF_UP).doubleValue();
		}

		// 港股通：3位小数
		if (item.getType().equals("STOCKXHKG")) {
			price = bd.setScale(3, RoundingMode.HALF_UP).doubleValue();
		}
		// 价格不大于0时返回conPrice
		return px > 0 ? price : conPrice;
	}

	private void clearCheck() {
		// Requires count to be exactly 0. The -1 count left by clear() does not match, which is
		// why clear() sets the flag itself.
		if (getCount() == 0 && getPrice() <= 0) {
			setClear(true);
		} else {
			setClear(false);
		}
	}

	public void clear() {
		// Count, price and sumQty use -1 as their empty marker. unMatchQty, order, countStr and
		// unMatchQtyStr keep their current values.
		setCount(-1);
		setPrice(-1);
		setPriceStr("");
		setYield(0);
		setYield1(0);
		setYield2(0);
		setClear(true);
		setSumQty(-1);
		setSumQtyStr("");
		setTraderId("");
		setOrderStr("");
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public DoubleProperty priceProperty() {
		return this.price;
	}

	public double getPrice() {
		return this.priceProperty().get();
	}

	public void setPrice(final double price) {
		this.priceProperty().set(price);
	}

	public IntegerProperty countProperty() {
		return this.count;
	}

	public int getCount() {
		return this.countProperty().get();
	}

	public void setCount(final int count) {
		this.countProperty().set(count);
	}

	@Override
	public String toString() {
		// Concatenates the property objects themselves, so each property's own toString text
		// appears rather than a bare number.
		return "HandicapInfo [price=" + price + ", count=" + count + ", index=" + index + "]";
	}

	public StringProperty priceStrProperty() {
		return this.priceStr;
	}

	public String getPriceStr() {
		return this.priceStrProperty().get();
	}

	public void setPriceStr(final String priceStr) {
		this.priceStrProperty().set(priceStr);
	}

	public final IntegerProperty orderProperty() {
		return this.order;
	}

	public final int getOrder() {
		return this.orderProperty().get();
	}

	public final void setOrder(final int order) {
		this.orderProperty().set(order);
	}

	public final DoubleProperty yieldProperty() {
		return this.yield;
	}

	public final double getYield() {
		return this.yieldProperty().get();
	}

	public final void setYield(final double yield) {
		this.yieldProperty().set(yield);
	}

	public final IntegerProperty unMatchQtyProperty() {
		return this.unMatchQty;
	}

	public final int getUnMatchQty() {
		return this.unMatchQtyProperty().get();
	}

	public final void setUnMatchQty(final int unMatchQty) {
		this.unMatchQtyProperty().set(unMatchQty);
	}

	public final IntegerProperty sumQtyProperty() {
		return this.sumQty;
	}

	public final int getSumQty() {
		return this.sumQtyProperty().get();
	}

	public final void setSumQty(final int sumQty) {
		this.sumQtyProperty().set(sumQty);
	}

	public final StringProperty sumQtyStrProperty() {
		return this.sumQtyStr;
	}

	public final String getSumQtyStr() {
		return this.sumQtyStrProperty().get();
	}

	public final void setSumQtyStr(final String sumQtyStr) {
		this.sumQtyStrProperty().set(sumQtyStr);
	}

	public final StringProperty countStrProperty() {
		return this.countStr;
	}

	public final String getCountStr() {
		return this.countStrProperty().get();
	}

	public final void setCountStr(final String countStr) {
		this.countStrProperty().set(countStr);
	}

	public final StringProperty orderStrProperty() {
		return this.orderStr;
	}

	public final String getOrderStr() {
		return this.orderStrProperty().get();
	}

	public final void setOrderStr(final String orderStr) {
		this.orderStrProperty().set(orderStr);
	}

	public final StringProperty unMatchQtyStrProperty() {
		return this.unMatchQtyStr;
	}

	public final String getUnMatchQtyStr() {
		return this.unMatchQtyStrProperty().get();
	}

	public final void setUnMatchQtyStr(final String unMatchQtyStr) {
		this.unMatchQtyStrProperty().set(unMatchQtyStr);
	}

	public final DoubleProperty yield2Property() {
		return this.yield2;
	}

	public final double getYield2() {
		return this.yield2Property().get();
	}

	public final void setYield2(final double yield2) {
		this.yield2Property().set(yield2);
	}

	public final DoubleProperty yield1Property() {
		return this.yield1;
	}

	public final double getYield1() {
		return this.yield1Property().get();
	}

	public final void setYield1(final double yield1) {
		this.yield1Property().set(yield1);
	}

	public Boolean isSelf() {
		return self;
	}

	public void setSelf(Boolean self) {
		this.self = self;
	}

	public String getTraderId() {
		return traderId;
	}

	public void setTraderId(String traderId) {
		this.traderId = traderId;
	}

}
