/*
 * Wraps the Instrument of a strategy single order in an observable property and refreshes it from
 * a PStrategy.SingleOrder.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class StrategySingleOrder extends MxObject {
	private ObjectProperty<Instrument> instrument = new SimpleObjectProperty<>();

	{
		// With the instrument present from construction, update edits that object and never
		// replaces it in the property.
		setInstrument(new Instrument());
	}
	public void update(PStrategy.SingleOrder order) {
		// Skipped entirely when the instrument was set to null.
		if (getInstrument() != null) getInstrument().update(order.getInstrument());
	}

	public ObjectProperty<Instrument> instrumentProperty() {
		return instrument;
	}

	public Instrument getInstrument() {
		return instrumentProperty().get();
	}

	public void setInstrument(Instrument instrument) {
		instrumentProperty().set(instrument);
	}
}
