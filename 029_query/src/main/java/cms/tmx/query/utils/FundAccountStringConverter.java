/*
 * Renders a fund account for JavaFX controls as id__name, so id 100 and name Alpha give
 * 100__Alpha; the 全部 entry shows its id alone and null shows an empty string.
 */
package cms.tmx.query.utils;

import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;

import javafx.util.StringConverter;

public class FundAccountStringConverter extends StringConverter<FundAccount> {

	@Override
	public String toString(FundAccount object) {
		return object != null ? ("全部".equals(object.getInvestId())) ? object.getInvestId() : new StringBuilder(String.valueOf(object.getInvestId())).append("__").append(object.getAccountName()).toString() : "";
	}

	@Override
	public CcsFundAccount fromString(String string) {
		return null;
	}
}
