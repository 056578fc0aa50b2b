/*
 * Adds one observable text column, colOrderCount, to a HandicapInfo price level and includes it in
 * toString. The rest of the behaviour comes from the parent class.
 */
package cms.tmx.entity.data;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class MonitHandicapInfo extends HandicapInfo {

	private StringProperty colOrderCount = new SimpleStringProperty("");

	public final StringProperty colOrderCountProperty() {
		return this.colOrderCount;
	}

	public final String getColOrderCount() {
		return this.colOrderCountProperty().get();
	}

	public final void setColOrderCount(final String colOrderCount) {
		this.colOrderCountProperty().set(colOrderCount);
	}

	@Override
	public String toString() {
		// Reads values through the getters, so plain numbers are printed, unlike the parent's
		// toString.
		return "HandicapInfo [price=" + this.getPrice() + ", count=" + this.getCount() + ", index=" + this.getIndex()
				+ ", colOrderCount=" + this.getColOrderCount() + "]";
	}

}
