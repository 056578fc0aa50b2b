/*
 * Holds one stipulation's type and value from a PComponent.Stipulation message.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PComponent;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class Stipulation extends MxObject {
	private StringProperty stipulationValue = new SimpleStringProperty("");
	/**
	 * Starts null and nothing here creates it, so setStipulationType must be called with a node
	 * before update can record the type.
	 */
	private ObjectProperty<MxNode> stipulationType = new SimpleObjectProperty<>();

	public void update(PComponent.Stipulation st) {
		// The type goes in as the decimal text of its numeric value, so value 5 becomes "5"; with
		// no node set, the type is skipped while the value below is still copied.
		if (getStipulationType() != null) getStipulationType().setRaw(String.valueOf(st.getStipulationTypeValue()));
		setStipulationValue(st.getStipulationValue());
	}

	public StringProperty stipulationValueProperty() {
		return stipulationValue;
	}

	public String getStipulationValue() {
		return stipulationValueProperty().get();
	}

	public void setStipulationValue(String stipulationValue) {
		stipulationValueProperty().set(stipulationValue);
	}

	public ObjectProperty<MxNode> stipulationTypeProperty() {
		return stipulationType;
	}

	public MxNode getStipulationType() {
		return stipulationTypeProperty().get();
	}

	public void setStipulationType(MxNode stipulationType) {
		stipulationTypeProperty().set(stipulationType);
	}
}
