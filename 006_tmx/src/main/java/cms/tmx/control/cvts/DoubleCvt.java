/*
 * Converts between Double values and display text for JavaFX controls, either rounding to a set
 * scale or grouping thousands. Because the DI-created instance is a singleton, calling setScale on
 * it changes the formatting seen by every holder.
 */
package cms.tmx.control.cvts;

import cms.tmx.utils.StringUtils;

import javafx.util.StringConverter;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class DoubleCvt extends StringConverter<Double> {
	
	/**
	 * Null means no scale was given, so toString uses thousands grouping of the raw value instead
	 * of rounding.
	 */
	private Integer scale;
	
	public DoubleCvt () {
		super();
	}
	
	public DoubleCvt(int scale) {
		super();
		this.scale = scale;
	}
	
	@Override
	public String toString(Double obj) {
		if(obj == null) {
			return "";
		}
		if(scale != null) {
			return StringUtils.toStr(obj, scale);
		}
		return StringUtils.toThousands(String.valueOf(obj));
	}

	@Override
	public Double fromString(String str) {
		if(str == null) {
			return null;
		}
		// Commas are stripped so that grouped text such as "1,234.5" parses back as 1234.5. Blank
		// text yields 0, and only null input yields null.
		str = str.replaceAll(",", "");
		str = str.trim();
		if(str.isEmpty()) {
			return 0d;
		}
		return StringUtils.parseDouble(str);
	}
	
	public void setScale(int scale) {
		this.scale = scale;
	}

}
