/*
 * Wraps an issue's Security, SecStatus and IssueParams as a selectable GUI row, and setExtraFields
 * flattens them into display strings. Identity in equals and hashCode rests only on issueId and
 * securityId, which are filled by setExtraFields or their setters. Before that, both ids are null,
 * so any two instances compare equal. setExtraFields must be called after security and params are
 * set, and again after they change, because the display fields are not recomputed on their own.
 */
package cms.tmx.http.data;

import cms.tmx.http.security.dto.SecStatus;
import cms.tmx.http.security.dto.Security;
import cms.tmx.javafx.obj.MxSelObj;
import cms.tmx.utils.StringUtils;

public class IssueInfo extends MxSelObj{
	Security security;
	SecStatus secStat;
	IssueParams params;

	/**
	 * Combines issueId and securityId with the usual multiplier 31, counting null as 0, so objects
	 * that are equal by equals hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((issueId == null) ? 0 : issueId.hashCode());
		result = prime * result
				+ ((securityId == null) ? 0 : securityId.hashCode());
		return result;
	}

	/**
	 * Requires the exact same runtime class, so a subclass instance never equals an IssueInfo; an
	 * id that is null on both sides counts as a match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IssueInfo other = (IssueInfo) obj;
		if (issueId == null) {
			if (other.issueId != null)
				return false;
		} else if (!issueId.equals(other.issueId))
			return false;
		if (securityId == null) {
			if (other.securityId != null)
				return false;
		} else if (!securityId.equals(other.securityId))
			return false;
		return true;
	}

	// ---------------------- extra fields for GUI ----------------------

	private transient String issueId;
	/**
	 * transient keeps these GUI-only fields, including issueId above, out of Java serialization.
	 */
	private transient String securityId;
	private transient String securityName;
	private transient String securityGroup;
	private transient String effectivePrice;
	private transient String qtyRange;
	private transient double outstandingShare;
	private transient String startDate;
	private transient String tradeStatus;
	private transient String startEndDate;

	/**
	 * These are sub-type codes that are compared with the underlying's security sub-type to choose
	 * the trade status label.
	 */
	public static final transient String F = "F";
	public static final transient String I = "I";

	/**
	 * issueId and securityName come from the security's instrument. securityId, the price and
	 * quantity ranges, outstanding share, start date and trade status come from the params and its
	 * underlying.
	 */
	public void setExtraFields() {
		// Both null checks avoid NullPointerException; when either value is null, issueId and
		// securityName keep their previous values.
		if (getSecurity() != null && getSecurity().getInstrument() != null) {
			this.setIssueId(getSecurity().getInstrument().getSecurityId());
			this.setSecurityName(getSecurity().getInstrument().getSymbol());
		}
		if (getParams() != null && getParams().getUnderlying() != null) {
			this.setSecurityId(getParams().getUnderlying().getSecurityId());
			// Doubles are joined with Java's default formatting, for example lower 10.5 and upper
			// 12.0 give "10.5--12.0".
			this.setEffectivePrice(getParams().getPriceLowerLimit()+"--"+getParams().getPriceUpperLimit());
			// Quantity limits go through StringUtils.toStr rather than plain concatenation, so
			// their text can differ in format from the price range.
			String upperLimit = StringUtils.toStr(getParams().getQtyUpperLimit(), 1);
			String lowerLimit = StringUtils.toStr(getParams().getQtyLowerLimit(), 1);
			this.setQtyRange(lowerLimit + "——" + upperLimit);
			this.setOutstandingShare(getParams().getOutstandingShare());
			this.setStartDate(getParams().getStartDate());
			// Calling equals on the constant tolerates a null sub-type. It sets the subscription
			// label for F and the inquiry label for I, and any other sub-type leaves tradeStatus
			// unchanged.
			if (F.equals(getParams().getUnderlying().getSecuritySubType())) {
				this.setTradeStatus("申购");
			}else if (I.equals(getParams().getUnderlying().getSecuritySubType())) {
				this.setTradeStatus("询价");
			}
		}
		// The group label is set unconditionally, even when security and params are both null.
		this.setSecurityGroup("精选层");
		// This is checked apart from the underlying block, so the date span is set whenever params
		// exist; null dates print as text, giving "null-null".
		if (getParams() != null) {
			this.setStartEndDate(getParams().getStartDate()+"-"+getParams().getEndDate());
		}
	}

	public Security getSecurity() {
		return security;
	}

	public void setSecurity(Security security) {
		this.security = security;
	}

	public IssueParams getParams() {
		return params;
	}

	public void setParams(IssueParams params) {
		this.params = params;
	}

	public String getIssueId() {
		return issueId;
	}

	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	public String getSecurityId() {
		return securityId;
	}

	public void setSecurityId(String securityId) {
		this.securityId = securityId;
	}

	public String getSecurityName() {
		return securityName;
	}

	public void setSecurityName(String securityName) {
		this.securityName = securityName;
	}

	public String getSecurityGroup() {
		return securityGroup;
	}

	public void setSecurityGroup(String securityGroup) {
		this.securityGroup = securityGroup;
	}

	public String getEffectivePrice() {
		return effectivePrice;
	}

	public void setEffectivePrice(String effectivePrice) {
		this.effectivePrice = effectivePrice;
	}

	public String getQtyRange() {
		return qtyRange;
	}

	public void setQtyRange(String qtyRange) {
		this.qtyRange = qtyRange;
	}

	public double getOutstandingShare() {
		return outstandingShare;
	}

	public void setOutstandingShare(double outstandingShare) {
		this.outstandingShare = outstandingShare;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getTradeStatus() {
		return tradeStatus;
	}

	public void setTradeStatus(String tradeStatus) {
		this.tradeStatus = tradeStatus;
	}

	public String getStartEndDate() {
		return startEndDate;
	}

	public void setStartEndDate(String startEndDate) {
		this.startEndDate = startEndDate;
	}

	public SecStatus getSecStat() {
		return secStat;
	}

	public void setSecStat(SecStatus secStat) {
		this.secStat = secStat;
	}
}
