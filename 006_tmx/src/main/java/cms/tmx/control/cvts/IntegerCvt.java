/*
 * Converts Integer values to plain text and back for JavaFX controls. Null becomes empty text,
 * while blank text parses to 0 rather than null.
 */
package cms.tmx.control.cvts;

import cms.tmx.utils.StringUtils;

import javafx.util.StringConverter;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class IntegerCvt extends StringConverter<Integer> {

	@Override
	public String toString(Integer obj) {
		if(obj == null) {
			return "";
		}
		return String.valueOf(obj);
	}

	@Override
	public Integer fromString(String str) {
		if(str == null) {
			return null;
		}
		str = str.trim();
		if(str.isEmpty()) {
			return 0;
		}
		return StringUtils.parseInt(str);
	}
}
