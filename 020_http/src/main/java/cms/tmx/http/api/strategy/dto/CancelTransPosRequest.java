/*
 * Request to cancel a position transfer between two sides, where src and dst each describe one
 * side as a TransSideGrp. The instrument, qty, price and amount describe the quantity and value
 * involved. origClTransSeq and transSeq are two separate sequence strings. The operating user,
 * market group, application id, a transfer indicator and a free-text attachment travel with it.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpUser;

public class CancelTransPosRequest {
	private OpUser opUser;
	private String marketGrp;
	private String applId;
	private String transIndicator;
	private String origClTransSeq;
	private String transSeq;
	private TransSideGrp src;
	private TransSideGrp dst;
	private Instrument instrument;
	/**
	 * qty, price and amount are independent doubles, and amount is not checked against qty times
	 * price; for example, 100 at 10.5 would suggest 1050, but any value is accepted.
	 */
	private double qty;
	private double price;
	private double amount;
	/**
	 * attachment is a plain String, not the Attachment class, so it carries whatever text the
	 * caller puts in it.
	 */
	private String attachment;
	
	public OpUser getOpUser() {
		return opUser;
	}
	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	public String getMarketGrp() {
		return marketGrp;
	}
	public void setMarketGrp(String marketGrp) {
		this.marketGrp = marketGrp;
	}
	public String getApplId() {
		return applId;
	}
	public void setApplId(String applId) {
		this.applId = applId;
	}
	public String getTransIndicator() {
		return transIndicator;
	}
	public void setTransIndicator(String transIndicator) {
		this.transIndicator = transIndicator;
	}
	public TransSideGrp getSrc() {
		return src;
	}
	public void setSrc(TransSideGrp src) {
		this.src = src;
	}
	public TransSideGrp getDst() {
		return dst;
	}
	public void setDst(TransSideGrp dst) {
		this.dst = dst;
	}
	public Instrument getInstrument() {
		return instrument;
	}
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}
	public double getQty() {
		return qty;
	}
	public void setQty(double qty) {
		this.qty = qty;
	}
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public String getAttachment() {
		return attachment;
	}
	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}
	public String getOrigClTransSeq() {
		return origClTransSeq;
	}
	public void setOrigClTransSeq(String origClTransSeq) {
		this.origClTransSeq = origClTransSeq;
	}
	public String getTransSeq() {
		return transSeq;
	}
	public void setTransSeq(String transSeq) {
		this.transSeq = transSeq;
	}
	
	
}
