/*
 * One underlying security row with fund and security margin rates and two credit control codes,
 * extending MxObject. setExtraFields rewrites the raw market id and the control codes into display
 * text through MarketUtils and MarginStatus, and unique() builds a key from id and market as they
 * stand at that moment.
 */
package cms.tmx.http.query.marginxt;

import cms.tmx.http.statement.api.MarginStatus;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.utils.MarketUtils;

/**
 * Underlying security of a credit account from the Xt trade service, with its margin rates and
 * credit control codes.
 */
public class XtUnderlyingSecurity extends MxObject {
	private String securityId;
	private String symbol;
	private String market;
	private double marginRateFund;
	private double marginRateSec;
	private String creditFundCtrl;
	private String creditSecCtrl;

	/**
	 * Replaces the market id and the credit control codes with their display text.
	 */
	public void setExtraFields() {
		// Overwrites the fields in place. A second call hands display text back to
		// MarginStatus.getDesByCode, which matches no code and returns it unchanged; an unknown
		// code such as 9 also stays as it is, and a null code stays null.
		setMarket(MarketUtils.getMarketNameById(getMarket()));
		setCreditFundCtrl(MarginStatus.getDesByCode(getCreditFundCtrl()));
		setCreditSecCtrl(MarginStatus.getDesByCode(getCreditSecCtrl()));
	}

	public String getSecurityId() {
		return securityId;
	}

	public void setSecurityId(String securityId) {
		this.securityId = securityId;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public double getMarginRateFund() {
		return marginRateFund;
	}

	public void setMarginRateFund(double marginRateFund) {
		this.marginRateFund = marginRateFund;
	}

	public double getMarginRateSec() {
		return marginRateSec;
	}

	public void setMarginRateSec(double marginRateSec) {
		this.marginRateSec = marginRateSec;
	}

	public String getCreditFundCtrl() {
		return creditFundCtrl;
	}

	public void setCreditFundCtrl(String creditFundCtrl) {
		this.creditFundCtrl = creditFundCtrl;
	}

	public String getCreditSecCtrl() {
		return creditSecCtrl;
	}

	public void setCreditSecCtrl(String creditSecCtrl) {
		this.creditSecCtrl = creditSecCtrl;
	}

	/**
	 * Key of the security: its id followed by its market.
	 */
	public String unique() {
		// Reads the market field as it is now, so a key built after setExtraFields ends with what
		// getMarketNameById returned, not with the raw id.
		return new StringBuilder(String.valueOf(getSecurityId())).append(getMarket()).toString();
	}
}
