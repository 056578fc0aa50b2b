/*
 * Cancel request model that adds a market indicator property to the base cancel entrust and copies
 * it along with the base fields on update.
 */
package cms.tmx.query.current.models;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class CcsCancelEntrust extends CancelEntrust {
	private StringProperty marketIndicator = new SimpleStringProperty("");

	@Override
	public void update(Object obj) {
		if (obj instanceof CcsCancelEntrust) {
			super.update(obj);
			this.update((CcsCancelEntrust) obj);
		}
	}

	private void update(CcsCancelEntrust entrust) {
		this.setMarketIndicator(entrust.getMarketIndicator());
	}

	public final StringProperty marketIndicatorProperty() {
		return this.marketIndicator;
	}

	public final java.lang.String getMarketIndicator() {
		return this.marketIndicatorProperty().get();
	}

	public final void setMarketIndicator(final java.lang.String marketIndicator) {
		this.marketIndicatorProperty().set(marketIndicator);
	}
}
