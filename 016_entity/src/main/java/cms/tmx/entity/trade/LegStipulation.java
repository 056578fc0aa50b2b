/*
 * Observable JavaFX row for one leg stipulation: a type held as an MxNode and a numeric value,
 * refreshed from the PComponent.LegStipulation message.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PComponent;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class LegStipulation extends MxObject {
	/**
	 * Starts null, and update only writes into an existing node, so setLegStipulationType must run
	 * before update for the type to be kept.
	 */
	private ObjectProperty<MxNode> legStipulationType = new SimpleObjectProperty<>();
	private DoubleProperty legStipulationValue = new SimpleDoubleProperty();

	public void update(PComponent.LegStipulation ls) {
		// Writes the message's numeric enum value as text into the current node, so type value 2
		// becomes setRaw("2"). With no node set, the type is skipped while the value below is
		// still copied.
		if (getLegStipulationType() != null) getLegStipulationType().setRaw(String.valueOf(ls.getLegStipulationTypeValue()));
		// The value is copied whether or not the type node exists.
		setLegStipulationValue(ls.getLegStipulationValue());
	}

	public ObjectProperty<MxNode> legStipulationTypeProperty() {
		return legStipulationType;
	}

	public MxNode getLegStipulationType() {
		return legStipulationTypeProperty().get();
	}

	public void setLegStipulationType(MxNode legStipulationType) {
		legStipulationTypeProperty().set(legStipulationType);
	}

	public DoubleProperty legStipulationValueProperty() {
		return legStipulationValue;
	}

	public double getLegStipulationValue() {
		return legStipulationValueProperty().get();
	}

	public void setLegStipulationValue(double legStipulationValue) {
		legStipulationValueProperty().set(legStipulationValue);
	}
}
