/*
 * Holds the settings of one SDF arbitrage context: execution mode, instrument, a pricing job id,
 * paired bid and offer prices, IRRs, quantities, spreads, slips and fill limits, plus per-leg
 * parameters, account settings and parties. Each bid value has an offer twin with a matching
 * getter and setter. The type field is serialised under the JSON key "@type" and carries a type
 * URL in the form used by protobuf Any JSON, so a reader can tell which message type the object
 * encodes.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SdfArbitrageContextSetting {
	
	@SerializedName("@type") 
	private String type = "type.googleapis.com/proto.strategy.sdfarbitrage.SdfArbitrageContextSetting";
	ExecMode execMode;
	Instrument instrument;
	String pricingJobId;
	/**
	 * Primitive doubles default to 0.0, so an unset price, IRR, spread or slip cannot be told
	 * apart from an explicit zero.
	 */
	double bidPrice, offerPrice, bidIrr, offerIrr;
	int bidQty, offerQty;
	double bidSpread, offerSpread, bidSlip, offerSlip;
	/**
	 * The maximum fill allowed on each side; as ints these read 0 when never set.
	 */
	int bidMaxAllowFilledQty, offerMaxAllowFilledQty;
	/**
	 * Quantity already filled on each side, kept apart from the per-side caps above; no method
	 * here compares the two.
	 */
	int bidHaveFilledQty, offerHaveFilledQty;
	/**
	 * The leg and party lists start empty so entries can be added in place; their setters replace
	 * the reference.
	 */
	List<LegParams> leg = new ArrayList<>();
	/**
	 * Unlike the lists, account has no default and stays null until setAccount is called.
	 */
	AccountSettings account;
	List<Party> party = new ArrayList<>();
	
	public ExecMode getExecMode() {
		return execMode;
	}
	public void setExecMode(ExecMode execMode) {
		this.execMode = execMode;
	}
	public Instrument getInstrument() {
		return instrument;
	}
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}
	public double getBidPrice() {
		return bidPrice;
	}
	public void setBidPrice(double bidPrice) {
		this.bidPrice = bidPrice;
	}
	public double getOfferPrice() {
		return offerPrice;
	}
	public void setOfferPrice(double offerPrice) {
		this.offerPrice = offerPrice;
	}
	public double getBidIrr() {
		return bidIrr;
	}
	public void setBidIrr(double bidIrr) {
		this.bidIrr = bidIrr;
	}
	public double getOfferIrr() {
		return offerIrr;
	}
	public void setOfferIrr(double offerIrr) {
		this.offerIrr = offerIrr;
	}
	public int getBidQty() {
		return bidQty;
	}
	public void setBidQty(int bidQty) {
		this.bidQty = bidQty;
	}
	public int getOfferQty() {
		return offerQty;
	}
	public void setOfferQty(int offerQty) {
		this.offerQty = offerQty;
	}
	public double getBidSpread() {
		return bidSpread;
	}
	public void setBidSpread(double bidSpread) {
		this.bidSpread = bidSpread;
	}
	public double getOfferSpread() {
		return offerSpread;
	}
	public void setOfferSpread(double offerSpread) {
		this.offerSpread = offerSpread;
	}
	public List<LegParams> getLeg() {
		return leg;
	}
	public void setLeg(List<LegParams> leg) {
		this.leg = leg;
	}
	public String getPricingJobId() {
		return pricingJobId;
	}
	public void setPricingJobId(String pricingJobId) {
		this.pricingJobId = pricingJobId;
	}
	public double getBidSlip() {
		return bidSlip;
	}
	public void setBidSlip(double bidSlip) {
		this.bidSlip = bidSlip;
	}
	public double getOfferSlip() {
		return offerSlip;
	}
	public void setOfferSlip(double offerSlip) {
		this.offerSlip = offerSlip;
	}
	public int getBidMaxAllowFilledQty() {
		return bidMaxAllowFilledQty;
	}
	public void setBidMaxAllowFilledQty(int bidMaxAllowFilledQty) {
		this.bidMaxAllowFilledQty = bidMaxAllowFilledQty;
	}
	public int getOfferMaxAllowFilledQty() {
		return offerMaxAllowFilledQty;
	}
	public void setOfferMaxAllowFilledQty(int offerMaxAllowFilledQty) {
		this.offerMaxAllowFilledQty = offerMaxAllowFilledQty;
	}
	public int getBidHaveFilledQty() {
		return bidHaveFilledQty;
	}
	public void setBidHaveFilledQty(int bidHaveFilledQty) {
		this.bidHaveFilledQty = bidHaveFilledQty;
	}
	public int getOfferHaveFilledQty() {
		return offerHaveFilledQty;
	}
	public void setOfferHaveFilledQty(int offerHaveFilledQty) {
		this.offerHaveFilledQty = offerHaveFilledQty;
	}
	public AccountSettings getAccount() {
		return account;
	}
	public void setAccount(AccountSettings account) {
		this.account = account;
	}
	public List<Party> getParty() {
		return party;
	}
	public void setParty(List<Party> party) {
		this.party = party;
	}
	
}
