/*
 * Carries one transaction report: sequence strings, market group and date, an ExecType, source and
 * destination TransSideGrp account groups, the Instrument, confirmed quantity, price and amount, a
 * TransStatus and rejection details. All fields are private behind plain getters and setters with
 * no checks, so nothing here ties the amount to price and quantity, or the status to the rejection
 * fields.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;

public class TransPosReport {
	private String marketGrp;
	/**
	 * The sequence fields are all strings, stored exactly as given, with no format or ordering
	 * enforced by this class.
	 */
	private String clTransSeq;
	private String origClTransSeq;
	private String transSeq;
	private String transDate;
	private String counterTransSeq;
	private String reportTransSeq;

	private String transIndicator;
	private ExecType execType;
	
	/**
	 * src and dst share the TransSideGrp type, so both sides carry the same account, broker and
	 * investor fields; each is null until set.
	 */
	private TransSideGrp src;
	private TransSideGrp dst;
	
	private String tradePlatformId;
	
	private Instrument instrument;
	
	/**
	 * confirmQty is an int, while confirmPrice and confirmAmount are doubles, so the quantity
	 * reads 0 until set and cannot hold fractions.
	 */
	private int confirmQty;
	private double confirmPrice;
	private double confirmAmount;
	private TransStatus transStatus;
	
	private String attachment;
	/**
	 * rejReason is an int that reads 0 until set, while rejMsg holds text and starts null.
	 */
	private int rejReason;
	private String rejMsg;
	
	public String getMarketGrp() {
		return marketGrp;
	}
	public void setMarketGrp(String marketGrp) {
		this.marketGrp = marketGrp;
	}
	public String getClTransSeq() {
		return clTransSeq;
	}
	public void setClTransSeq(String clTransSeq) {
		this.clTransSeq = clTransSeq;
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
	public String getTransDate() {
		return transDate;
	}
	public void setTransDate(String transDate) {
		this.transDate = transDate;
	}
	public String getCounterTransSeq() {
		return counterTransSeq;
	}
	public void setCounterTransSeq(String counterTransSeq) {
		this.counterTransSeq = counterTransSeq;
	}
	public String getReportTransSeq() {
		return reportTransSeq;
	}
	public void setReportTransSeq(String reportTransSeq) {
		this.reportTransSeq = reportTransSeq;
	}
	public String getTransIndicator() {
		return transIndicator;
	}
	public void setTransIndicator(String transIndicator) {
		this.transIndicator = transIndicator;
	}
	public ExecType getExecType() {
		return execType;
	}
	public void setExecType(ExecType execType) {
		this.execType = execType;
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
	public String getTradePlatformId() {
		return tradePlatformId;
	}
	public void setTradePlatformId(String tradePlatformId) {
		this.tradePlatformId = tradePlatformId;
	}
	public Instrument getInstrument() {
		return instrument;
	}
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}
	public int getConfirmQty() {
		return confirmQty;
	}
	public void setConfirmQty(int confirmQty) {
		this.confirmQty = confirmQty;
	}
	public double getConfirmPrice() {
		return confirmPrice;
	}
	public void setConfirmPrice(double confirmPrice) {
		this.confirmPrice = confirmPrice;
	}
	public double getConfirmAmount() {
		return confirmAmount;
	}
	public void setConfirmAmount(double confirmAmount) {
		this.confirmAmount = confirmAmount;
	}
	public TransStatus getTransStatus() {
		return transStatus;
	}
	public void setTransStatus(TransStatus transStatus) {
		this.transStatus = transStatus;
	}
	public String getAttachment() {
		return attachment;
	}
	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}
	public int getRejReason() {
		return rejReason;
	}
	public void setRejReason(int rejReason) {
		this.rejReason = rejReason;
	}
	public String getRejMsg() {
		return rejMsg;
	}
	public void setRejMsg(String rejMsg) {
		this.rejMsg = rejMsg;
	}
}
