/*
 * Describes a plain order: accntLevel, Instrument, Side, price, OrdType and TimeInForce, plus
 * priceRestriction, plateLevels, stopPrice and maxPriceLevels, an attachment and the AccntSecInfo
 * list. The type string is mapped by Gson under the JSON name "@type" rather than "type".
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.http.query.TimeInForce;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

public class SimpleDetail {
	@SerializedName("@type")
	private String type;
	private AccntLevel accntLevel;
	private Instrument instrument;
	private Side side;
	private double price;
	private OrdType ordType;
	/**
	 * priceRestriction is an Integer and can be null when absent, whereas plateLevels and
	 * maxPriceLevels are ints that read as 0 when unset.
	 */
	private Integer priceRestriction;
	private int plateLevels;
	private double stopPrice;
	private int maxPriceLevels;
	private TimeInForce tif;
	private String attachment;
	/**
	 * Starts as an empty list, so entries can be added directly; setAccntSecInfo replaces the list
	 * object itself.
	 */
	private List<AccntSecInfo> accntSecInfo = new ArrayList<>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public AccntLevel getAccntLevel() {
		return accntLevel;
	}

	public void setAccntLevel(AccntLevel accntLevel) {
		this.accntLevel = accntLevel;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public Side getSide() {
		return side;
	}

	public void setSide(Side side) {
		this.side = side;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public OrdType getOrdType() {
		return ordType;
	}

	public void setOrdType(OrdType ordType) {
		this.ordType = ordType;
	}

	public Integer getPriceRestriction() {
		return priceRestriction;
	}

	public void setPriceRestriction(Integer priceRestriction) {
		this.priceRestriction = priceRestriction;
	}

	public int getPlateLevels() {
		return plateLevels;
	}

	public void setPlateLevels(int plateLevels) {
		this.plateLevels = plateLevels;
	}

	public double getStopPrice() {
		return stopPrice;
	}

	public void setStopPrice(double stopPrice) {
		this.stopPrice = stopPrice;
	}

	public int getMaxPriceLevels() {
		return maxPriceLevels;
	}

	public void setMaxPriceLevels(int maxPriceLevels) {
		this.maxPriceLevels = maxPriceLevels;
	}

	public TimeInForce getTif() {
		return tif;
	}

	public void setTif(TimeInForce tif) {
		this.tif = tif;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public List<AccntSecInfo> getAccntSecInfo() {
		return accntSecInfo;
	}

	public void setAccntSecInfo(List<AccntSecInfo> accntSecInfo) {
		this.accntSecInfo = accntSecInfo;
	}
}
