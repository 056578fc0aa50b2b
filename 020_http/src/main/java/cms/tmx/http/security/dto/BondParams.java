/*
 * Holds a bond's parameter set as plain mutable fields, each with one getter and one setter and no
 * logic between them. Every date-like value is kept as a String, so no format is parsed or checked
 * here, while numeric values are doubles or longs and one flag is a boolean. A second block of
 * fields sits below the accessors, which Java allows, so the field list is split in two places.
 */
package cms.tmx.http.security.dto;

import java.util.List;

public class BondParams {
	/**
	 * Every String and List field starts as null and every numeric field as zero until its setter
	 * runs, so a caller cannot tell an unset value from an explicit zero.
	 */
	String issueDate;
	String maturityDate;
	double issueSize;
	double issuePx;
	/**
	 * issueVol is a long while issueSize is a double, so the two are stored in different numeric
	 * types and a fractional value can only go into issueSize.
	 */
	long issueVol;
	double accruedInterestAmt;
	String enhancementMethod;
	String settlDate;
	String couponPaymentDate;
	String nextPaymentDate;
	double price;
	String benchmarkCurveName;
	double benchmarkPrice;
	double spread;
	double couponCapRate;
	double couponFloorRate;
	double couponRate;
	String convertDate;
	double convertOfFaceValue;
	double convertPx;
	double t1ConvertPx;
	/**
	 * A long rather than a boolean, so it accepts values other than 0 and 1; nothing here
	 * restricts its range.
	 */
	long reissueIndicator;
	/**
	 * reissueDate and reissueSize are separate lists, and nothing in this class keeps their
	 * lengths equal or their entries in step.
	 */
	List<String> reissueDate;
	/**
	 * Holds boxed Double values, so single entries may be null where a primitive double could not
	 * be.
	 */
	List<Double> reissueSize;
	String eventDate;
	double eventPx;
	double eventQty;
	double strikeYield;
	public String getIssueDate() {
		return issueDate;
	}
	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}
	public String getMaturityDate() {
		return maturityDate;
	}
	public void setMaturityDate(String maturityDate) {
		this.maturityDate = maturityDate;
	}
	public double getIssueSize() {
		return issueSize;
	}
	public void setIssueSize(double issueSize) {
		this.issueSize = issueSize;
	}
	public double getIssuePx() {
		return issuePx;
	}
	public void setIssuePx(double issuePx) {
		this.issuePx = issuePx;
	}
	public long getIssueVol() {
		return issueVol;
	}
	public void setIssueVol(long issueVol) {
		this.issueVol = issueVol;
	}
	public double getAccruedInterestAmt() {
		return accruedInterestAmt;
	}
	public void setAccruedInterestAmt(double accruedInterestAmt) {
		this.accruedInterestAmt = accruedInterestAmt;
	}
	public String getEnhancementMethod() {
		return enhancementMethod;
	}
	public void setEnhancementMethod(String enhancementMethod) {
		this.enhancementMethod = enhancementMethod;
	}
	public String getSettlDate() {
		return settlDate;
	}
	public void setSettlDate(String settlDate) {
		this.settlDate = settlDate;
	}
	public String getCouponPaymentDate() {
		return couponPaymentDate;
	}
	public void setCouponPaymentDate(String couponPaymentDate) {
		this.couponPaymentDate = couponPaymentDate;
	}
	public String getNextPaymentDate() {
		return nextPaymentDate;
	}
	public void setNextPaymentDate(String nextPaymentDate) {
		this.nextPaymentDate = nextPaymentDate;
	}
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public String getBenchmarkCurveName() {
		return benchmarkCurveName;
	}
	public void setBenchmarkCurveName(String benchmarkCurveName) {
		this.benchmarkCurveName = benchmarkCurveName;
	}
	public double getBenchmarkPrice() {
		return benchmarkPrice;
	}
	public void setBenchmarkPrice(double benchmarkPrice) {
		this.benchmarkPrice = benchmarkPrice;
	}
	public double getSpread() {
		return spread;
	}
	public void setSpread(double spread) {
		this.spread = spread;
	}
	public double getCouponCapRate() {
		return couponCapRate;
	}
	public void setCouponCapRate(double couponCapRate) {
		this.couponCapRate = couponCapRate;
	}
	public double getCouponFloorRate() {
		return couponFloorRate;
	}
	public void setCouponFloorRate(double couponFloorRate) {
		this.couponFloorRate = couponFloorRate;
	}
	public double getCouponRate() {
		return couponRate;
	}
	public void setCouponRate(double couponRate) {
		this.couponRate = couponRate;
	}
	public String getConvertDate() {
		return convertDate;
	}
	public void setConvertDate(String convertDate) {
		this.convertDate = convertDate;
	}
	public double getConvertOfFaceValue() {
		return convertOfFaceValue;
	}
	public void setConvertOfFaceValue(double convertOfFaceValue) {
		this.convertOfFaceValue = convertOfFaceValue;
	}
	public double getConvertPx() {
		return convertPx;
	}
	public void setConvertPx(double convertPx) {
		this.convertPx = convertPx;
	}
	public double getT1ConvertPx() {
		return t1ConvertPx;
	}
	public void setT1ConvertPx(double t1ConvertPx) {
		this.t1ConvertPx = t1ConvertPx;
	}
	public long getReissueIndicator() {
		return reissueIndicator;
	}
	public void setReissueIndicator(long reissueIndicator) {
		this.reissueIndicator = reissueIndicator;
	}
	/**
	 * Returns the stored list itself, so changes a caller makes to it show up in this object as
	 * well.
	 */
	public List<String> getReissueDate() {
		return reissueDate;
	}
	/**
	 * Keeps the caller's list reference without copying, so later changes to that list by the
	 * caller are visible here.
	 */
	public void setReissueDate(List<String> reissueDate) {
		this.reissueDate = reissueDate;
	}
	/**
	 * Like getReissueDate, hands out the stored list reference as is.
	 */
	public List<Double> getReissueSize() {
		return reissueSize;
	}
	public void setReissueSize(List<Double> reissueSize) {
		this.reissueSize = reissueSize;
	}
	public String getEventDate() {
		return eventDate;
	}
	public void setEventDate(String eventDate) {
		this.eventDate = eventDate;
	}
	public double getEventPx() {
		return eventPx;
	}
	public void setEventPx(double eventPx) {
		this.eventPx = eventPx;
	}
	public double getEventQty() {
		return eventQty;
	}
	public void setEventQty(double eventQty) {
		this.eventQty = eventQty;
	}
	public double getStrikeYield() {
		return strikeYield;
	}
	public void setStrikeYield(double strikeYield) {
		this.strikeYield = strikeYield;
	}
	public String getTrustAgency() {
		return trustAgency;
	}
	public void setTrustAgency(String trustAgency) {
		this.trustAgency = trustAgency;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	/**
	 * A long indicator like reissueIndicator, not range-checked when set.
	 */
	public long getTradePublishIndicator() {
		return tradePublishIndicator;
	}
	public void setTradePublishIndicator(long tradePublishIndicator) {
		this.tradePublishIndicator = tradePublishIndicator;
	}
	/**
	 * Uses the is prefix because the field is a primitive boolean, so bean-based tools see the
	 * property as netSettlementIndicator.
	 */
	public boolean isNetSettlementIndicator() {
		return netSettlementIndicator;
	}
	public void setNetSettlementIndicator(boolean netSettlementIndicator) {
		this.netSettlementIndicator = netSettlementIndicator;
	}
	public String getBroker() {
		return broker;
	}
	public void setBroker(String broker) {
		this.broker = broker;
	}
	public String getCentraQuoteBondIndic() {
		return centraQuoteBondIndic;
	}
	public void setCentraQuoteBondIndic(String centraQuoteBondIndic) {
		this.centraQuoteBondIndic = centraQuoteBondIndic;
	}
	public String getSecurityDesc() {
		return securityDesc;
	}
	public void setSecurityDesc(String securityDesc) {
		this.securityDesc = securityDesc;
	}
	public String getSecurityTypeId() {
		return securityTypeId;
	}
	public void setSecurityTypeId(String securityTypeId) {
		this.securityTypeId = securityTypeId;
	}
	public String getTermToMaturity() {
		return termToMaturity;
	}
	public void setTermToMaturity(String termToMaturity) {
		this.termToMaturity = termToMaturity;
	}
	public String getPartyId() {
		return partyId;
	}
	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	public String getRatLvl() {
		return ratLvl;
	}
	public void setRatLvl(String ratLvl) {
		this.ratLvl = ratLvl;
	}
	public String getIssrRat() {
		return issrRat;
	}
	public void setIssrRat(String issrRat) {
		this.issrRat = issrRat;
	}
	public double getNetVal() {
		return netVal;
	}
	public void setNetVal(double netVal) {
		this.netVal = netVal;
	}
	public double getYldRat() {
		return yldRat;
	}
	public void setYldRat(double yldRat) {
		this.yldRat = yldRat;
	}
	/**
	 * These fields are declared after the accessors that use them; like the first block they are
	 * package-private, so same-package code can bypass the setters.
	 */
	String trustAgency;
	String currency;
	long tradePublishIndicator;
	/**
	 * Reads false when never set, so a missing value looks the same as an explicit false.
	 */
	boolean netSettlementIndicator;
	String broker;
	String centraQuoteBondIndic;
	String securityDesc;
	String securityTypeId;
	String termToMaturity;
	String partyId;
	String updateTime;
	String ratLvl;
	String issrRat;
	/**
	 * netVal and yldRat default to 0.0 when never set.
	 */
	double netVal;
	double yldRat;
}
