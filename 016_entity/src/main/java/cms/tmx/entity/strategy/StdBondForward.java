/*
 * Turns a context-settings message into the display state of a bond forward strategy row. update
 * converts the loosely typed details into a typed setting through a JSON round trip. It then
 * copies prices, quantities, limits, identifiers and the first two legs into this object and its
 * inherited setters, using getSourceName for the side-prefixed source labels. Each call overwrites
 * these values, except execMode when the incoming mode is null and the leg fields when the leg
 * list is too short.
 */
package cms.tmx.entity.strategy;

import cms.tmx.http.api.strategy.dto.ContextSettings;
import cms.tmx.http.api.strategy.dto.ExecMode;
import cms.tmx.http.api.strategy.dto.LegParams;
import cms.tmx.http.api.strategy.dto.SdfArbitrageContextSetting;
import cms.tmx.javafx.MxNode;

import com.google.gson.Gson;

public class StdBondForward extends BondStrategy {
	/**
	 * Kept across updates when an incoming setting carries no mode.
	 */
	ExecMode execMode;
	private double cleanBid, cleanOfr;
	private int qtyBid, qtyOfr;
	private int qtyOfrMax, qtyBidMax;
	/**
	 * Filled quantities; update never writes these, so they change only through their setters.
	 */
	private int qtyOfrDeal, qtyBidDeal;
	private double slip;

	private String pricingJobId="";

	public void update(ContextSettings job) {
		setStatus(new MxNode().load("status_strategy", String.valueOf(job.getAlgoStatus().ordinal())));

		setContextId(job.getAlgoId());

		Object details = job.getDetails();
		Gson gson = new Gson();
		// Serialising details back to JSON and parsing that as the setting class converts whatever
		// generic shape was deserialised into typed fields.
		SdfArbitrageContextSetting ctx = gson.fromJson(gson.toJson(details), SdfArbitrageContextSetting.class);

		if (ctx.getExecMode() != null)
			setExecMode(ctx.getExecMode());
		
		setPricingJobId(ctx.getPricingJobId());
		// Slip, irr and spread are all taken from the bid side of the setting.
		setSlip(ctx.getBidSlip());
		setQtyBidMax(ctx.getBidMaxAllowFilledQty());
		setQtyOfrMax(ctx.getOfferMaxAllowFilledQty());
		
		setInstSecId(ctx.getInstrument().getSecurityId());
		setMarket(ctx.getInstrument().getMarket());
		setCleanBid(ctx.getBidPrice());
		setCleanOfr(ctx.getOfferPrice());
		setIrr(ctx.getBidIrr());
		setQtyBid(ctx.getBidQty());
		setQtyOfr(ctx.getOfferQty());
		setSpread(ctx.getBidSpread());

		// Leg 0 fills the active columns and leg 1 the inactive ones; with an empty list both sets
		// keep their earlier values.
		if (ctx.getLeg().size() >= 1) {
			LegParams leg = ctx.getLeg().get(0);
			// A leg without an instrument keeps the previous security id but still overwrites
			// yields and sources.
			if (leg.getInstrument() != null)
				setActiveSecId(leg.getInstrument().getSecurityId());
			// Yields are scaled to percent and rounded to four places, e.g. 0.0256789 becomes
			// 2.56789, is formatted as "2.5679" and is parsed back to 2.5679.
			setActiveBidYield(Double.valueOf(String.format("%.4f", leg.getBidYtm() * 100)));
			setActiveOfferYield(Double.valueOf(String.format("%.4f", leg.getOfferYtm() * 100)));
			setActiveBidSource(getSourceName(leg.getBidSource(), true));
			setActiveOfferSource(getSourceName(leg.getOfferSource(), false));
		}

		if (ctx.getLeg().size() >= 2) {
			LegParams leg = ctx.getLeg().get(1);
			if (leg.getInstrument() != null)
				setInactiveSecId(leg.getInstrument().getSecurityId());
			setInactiveBidYield(Double.valueOf(String.format("%.4f", leg.getBidYtm() * 100)));
			setInactiveOfferYield(Double.valueOf(String.format("%.4f", leg.getOfferYtm() * 100)));
			setInactiveBidSource(getSourceName(leg.getBidSource(), true));
			setInactiveOfferSource(getSourceName(leg.getOfferSource(), false));
		}
	}

	/**
	 * Joins the side prefix to a fixed name for each known source code; null or an unrecognised
	 * code yields an empty string, e.g. ("TP", false) gives OFR_ followed by that code's name.
	 */
	public static String getSourceName(String source, boolean isBid) {
		if (source == null)
			return "";

		String prefix = "OFR_";
		if (isBid)
			prefix = "BID_";

		switch (source) {
		case "BEST":
			return prefix + "最优";
		case "TP":
			return prefix + "国利";
		case "CBBJ":
			return prefix + "中诚";
		case "ICAP":
			return prefix + "国际";
		case "PATR":
			return prefix + "平安";
		case "TJXT":
			return prefix + "信唐";
		}

		return "";
	}

	public int getQtyOfrDeal() {
		return qtyOfrDeal;
	}

	public void setQtyOfrDeal(int qtyOfrDeal) {
		this.qtyOfrDeal = qtyOfrDeal;
	}

	public int getQtyBidDeal() {
		return qtyBidDeal;
	}

	public void setQtyBidDeal(int qtyBidDeal) {
		this.qtyBidDeal = qtyBidDeal;
	}

	public double getSlip() {
		return slip;
	}

	public void setSlip(double slip) {
		this.slip = slip;
	}

	public ExecMode getExecMode() {
		return execMode;
	}

	public void setExecMode(ExecMode execMode) {
		this.execMode = execMode;
	}

	public double getCleanBid() {
		return cleanBid;
	}

	public void setCleanBid(double cleanBid) {
		this.cleanBid = cleanBid;
	}

	public double getCleanOfr() {
		return cleanOfr;
	}

	public void setCleanOfr(double cleanOfr) {
		this.cleanOfr = cleanOfr;
	}

	public int getQtyBid() {
		return qtyBid;
	}

	public void setQtyBid(int qtyBid) {
		this.qtyBid = qtyBid;
	}

	public int getQtyOfr() {
		return qtyOfr;
	}

	public void setQtyOfr(int qtyOfr) {
		this.qtyOfr = qtyOfr;
	}

	public int getQtyBidMax() {
		return qtyBidMax;
	}

	public void setQtyBidMax(int qtyBidMax) {
		this.qtyBidMax = qtyBidMax;
	}

	public int getQtyOfrMax() {
		return qtyOfrMax;
	}

	public void setQtyOfrMax(int qtyOfrMax) {
		this.qtyOfrMax = qtyOfrMax;
	}

	public String getPricingJobId() {
		return pricingJobId;
	}

	public void setPricingJobId(String pricingJobId) {
		this.pricingJobId = pricingJobId;
	}
}
