/*
 * Shows a security account by its investor security id; fromString returns null, so display only.
 */
package cms.tmx.fund.views;

import cms.tmx.entity.SecAccount;

import javafx.util.StringConverter;

class SecAccountConverter extends StringConverter<SecAccount> {
	@Override
	public String toString(SecAccount info) {
		return String.format("%s", info.getInverstorSecId());
	}

	@Override
	public SecAccount fromString(String string) {
		return null;
	}
}
