/*
 * Shows a fund account by its invest id; text cannot be parsed back, fromString returns null.
 */
package cms.tmx.fund.views;

import cms.tmx.entity.FundAccount;

import javafx.util.StringConverter;

class FundAccountConverter extends StringConverter<FundAccount> {
	@Override
	public String toString(FundAccount info) {
		return String.format("%s", info.getInvestId());
	}

	@Override
	public FundAccount fromString(String string) {
		return null;
	}
}
