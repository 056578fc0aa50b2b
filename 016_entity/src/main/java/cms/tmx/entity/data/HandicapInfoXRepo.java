/*
 * Holds one row of a two-sided quote view: a code and name plus bid and offer price, total
 * quantity and deal quantity, all as JavaFX properties, and a set of user ids for each side.
 * update(MDEntry, boolean) fills one side from a market-data entry, with prices rounded to 2
 * decimals and quantities reduced by a fixed unit; update(Object) copies a whole row from another
 * instance. The inherited clear flag depends on the bid side only.
 */
package cms.tmx.entity.data;

import cms.tmx.http.api.marketdata.dto.MDEntry;
import cms.tmx.javafx.obj.MxClrObj;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Set;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class HandicapInfoXRepo extends MxClrObj {

	/**
	 * Set only through setRows; no update path here writes it.
	 */
	private IntegerProperty rows = new SimpleIntegerProperty(0);

	private StringProperty code = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");

	private DoubleProperty bidPrice = new SimpleDoubleProperty(0);
	private DoubleProperty bidQty = new SimpleDoubleProperty(0);
	private DoubleProperty bidDealQty = new SimpleDoubleProperty(0);

	private DoubleProperty offerPrice = new SimpleDoubleProperty(0);
	private DoubleProperty offerDealQty = new SimpleDoubleProperty(0);
	private DoubleProperty offerQty = new SimpleDoubleProperty(0);

	// 交易员ID
	private Set<String> bidUserId = new HashSet<String>();

	/**
	 * Offer-side counterpart of bidUserId. Both sets grow through the add methods and are never
	 * emptied by clear().
	 */
	private Set<String> offerUserId = new HashSet<String>();

	/**
	 * Objects that are not a HandicapInfoXRepo, null included, are ignored.
	 */
	public void update(Object obj) {
		if (obj instanceof HandicapInfoXRepo) {
			update(HandicapInfoXRepo.class.cast(obj));
		}
	}

	public void update(MDEntry entry, boolean isBid) {
		// A null price gives 0. Otherwise the price is rounded HALF_UP to 2 decimals, so 99.125
		// gives 99.13.
		double price = entry.getMdEntryPx() == null ? 0 : getPrice(entry.getMdEntryPx(), 2);
		// Quantities are divided by this unit and rounded, so a size of 300000000 becomes 3. Total
		// quantity adds the unmatched quantity to the size before dividing.
		int unit = 100000000;
		if (isBid) {
			setBidPrice(price);
			setBidDealQty((int) Math.round(entry.getMdEntrySize() / unit));
			setBidQty((int) Math.round((entry.getUnMatchQty() + entry.getMdEntrySize()) / unit));

		} else {
			setOfferPrice(price);
			setOfferDealQty((int) Math.round(entry.getMdEntrySize() / unit));
			setOfferQty((int) Math.round((entry.getUnMatchQty() + entry.getMdEntrySize()) / unit));

		}
		// Runs after either side is written. Because clearCheck reads only bid values, an offer
		// update can still leave the row marked clear while the bid is empty.
		clearCheck();
	}

	private void clearCheck() {
		// Marks clear only when bid quantity is 0 and bid price is not positive; offer values play
		// no part.
		if (getBidQty() == 0 && getBidPrice() <= 0) {
			setClear(true);
		} else {
			setClear(false);
		}
	}

	private double getPrice(double px, int scale) {

		BigDecimal bd = new BigDecimal(px);
		double price = bd.setScale(scale, RoundingMode.HALF_UP).doubleValue();
		return price;
	}

	/**
	 * The user-id sets are assigned by reference, so afterwards both rows share the same set
	 * objects and an add on one shows in the other. The clear flag is copied from the source
	 * rather than recomputed, and rows is not copied.
	 */
	private void update(HandicapInfoXRepo info) {

		setCode(info.getCode());
		setName(info.getName());
		setBidPrice(info.getBidPrice());
		setBidQty(info.getBidQty());
		setBidDealQty(info.getBidDealQty());
		setBidUserId(info.getBidUserId());
		setOfferPrice(info.getOfferPrice());
		setOfferQty(info.getOfferQty());
		setOfferDealQty(info.getOfferDealQty());
		setOfferUserId(info.getOfferUserId());
		setClear(info.isClear());
	}

	/**
	 * Zeroes prices and quantities on both sides. Code, name, rows and both user-id sets are left
	 * as they are.
	 */
	public void clear() {
		setBidPrice(0);
		setBidQty(0);
		setBidDealQty(0);
		setOfferPrice(0);
		setOfferQty(0);
		setOfferDealQty(0);
		setClear(true);
	}

	public final StringProperty codeProperty() {
		return this.code;
	}

	public final String getCode() {
		return this.codeProperty().get();
	}

	public final void setCode(final String code) {
		this.codeProperty().set(code);
	}

	public final StringProperty nameProperty() {
		return this.name;
	}

	public final String getName() {
		return this.nameProperty().get();
	}

	public final void setName(final String name) {
		this.nameProperty().set(name);
	}

	public final IntegerProperty rowsProperty() {
		return this.rows;
	}

	public final int getRows() {
		return this.rowsProperty().get();
	}

	public final void setRows(final int rows) {
		this.rowsProperty().set(rows);
	}

	public final DoubleProperty bidPriceProperty() {
		return this.bidPrice;
	}

	public final double getBidPrice() {
		return this.bidPriceProperty().get();
	}

	public final void setBidPrice(final double bidPrice) {
		this.bidPriceProperty().set(bidPrice);
	}

	public final DoubleProperty bidQtyProperty() {
		return this.bidQty;
	}

	public final double getBidQty() {
		return this.bidQtyProperty().get();
	}

	public final void setBidQty(final double bidQty) {
		this.bidQtyProperty().set(bidQty);
	}

	public final DoubleProperty offerPriceProperty() {
		return this.offerPrice;
	}

	public final double getOfferPrice() {
		return this.offerPriceProperty().get();
	}

	public final void setOfferPrice(final double offerPrice) {
		this.offerPriceProperty().set(offerPrice);
	}

	public final DoubleProperty offerQtyProperty() {
		return this.offerQty;
	}

	public final double getOfferQty() {
		return this.offerQtyProperty().get();
	}

	public final void setOfferQty(final double offerQty) {
		this.offerQtyProperty().set(offerQty);
	}

	public final DoubleProperty bidDealQtyProperty() {
		return this.bidDealQty;
	}

	public final double getBidDealQty() {
		return this.bidDealQtyProperty().get();
	}

	public final void setBidDealQty(final double bidDealQty) {
		this.bidDealQtyProperty().set(bidDealQty);
	}

	public final DoubleProperty offerDealQtyProperty() {
		return this.offerDealQty;
	}

	public final double getOfferDealQty() {
		return this.offerDealQtyProperty().get();
	}

	public final void setOfferDealQty(final double offerDealQty) {
		this.offerDealQtyProperty().set(offerDealQty);
	}

	public Set<String> getBidUserId() {
		return bidUserId;
	}

	public void setBidUserId(Set<String> bidUserId) {
		this.bidUserId = bidUserId;
	}

	public void setOfferUserId(Set<String> offerUserId) {
		this.offerUserId = offerUserId;
	}

	public void addBidUserId(String bidUserId) {
		this.bidUserId.add(bidUserId);
	}

	public Set<String> getOfferUserId() {
		return offerUserId;
	}

	public void addOfferUserId(String offerUserId) {
		this.offerUserId.add(offerUserId);
	}
}
