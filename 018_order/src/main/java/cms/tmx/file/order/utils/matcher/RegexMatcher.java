/*
 * Compiles the regex once per matcher, so one instance can check any number of lines.
 */
package cms.tmx.file.order.utils.matcher;

import java.util.regex.Pattern;

/**
 * Checks one field of an order file line: the whole value must match the pattern; an empty value
 * passes only when the field may be empty.
 */
public class RegexMatcher {
	private final Pattern pattern;
	private final boolean allowEmpty;
	private final String name;

	public RegexMatcher(String regex, boolean allowEmpty, String name) {
		this.pattern = Pattern.compile(regex);
		this.allowEmpty = allowEmpty;
		this.name = name;
	}

	public boolean match(String value) {
		if (value == null || value.isEmpty()) {
			return allowEmpty;
		}
		// matches() requires the whole value to fit the pattern, unlike find().
		return pattern.matcher(value).matches();
	}
}
