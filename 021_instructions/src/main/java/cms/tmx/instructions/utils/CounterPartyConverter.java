/*
 * Converts counterparty accounts to and from display text. toString uses the account's own
 * toString, and fromString trims the text and looks it up in the map given to the constructor.
 * Unknown or null text gives null, so the map keys must equal the trimmed display text.
 */
package cms.tmx.instructions.utils;

import cms.tmx.http.workflow.dto.CounterPartyAccount;

import java.util.HashMap;
import java.util.Map;

import javafx.util.StringConverter;

public class CounterPartyConverter<T> extends StringConverter<CounterPartyAccount> {
	private Map<String, CounterPartyAccount> map = new HashMap<>();
	public CounterPartyConverter(Map<String, CounterPartyAccount> map) {
		this.map = map;
	}

	@Override
	public String toString(CounterPartyAccount object) {
		if(object == null) {
			return "";
		}

		return object.toString();
	}

	@Override
	public CounterPartyAccount fromString(String text) {
		if(text == null) {
			return null;
		}
		text = text.trim();
		if(map.get(text)!=null) {
			return map.get(text);
		}
		return null;
	}

}
