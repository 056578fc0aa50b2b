/*
 * Holds a broker as observable properties and refreshes them in place, either from the protobuf
 * broker message or from another Broker. Its types list is always copied, so the broker never
 * shares a list with its source.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.broker.PBroker;
import cms.tmx.javafx.obj.MxObject;
import java.util.ArrayList;
import java.util.List;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 经纪商: a broker and the business types it serves.
 */
@Creatable
public class Broker extends MxObject {
	private StringProperty code = new SimpleStringProperty("");
	private StringProperty fullName = new SimpleStringProperty("");
	private StringProperty id = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");
	/**
	 * Each broker starts with its own empty list, so getTypes is non-null until a null is set.
	 */
	private ObjectProperty<List<String>> types = new SimpleObjectProperty<>(new ArrayList<>());

	@Override
	public void update(Object obj) {
		// Dispatches on the runtime type. Any other object, including null, is ignored and leaves
		// the broker unchanged.
		if (obj instanceof Broker) {
			update((Broker) obj);
		} else if (obj instanceof PBroker.Broker) {
			update((PBroker.Broker) obj);
		}
	}

	public void update(PBroker.Broker broker) {
		// The message's id fills id, and its brokerId fills code.
		setId(broker.getId());
		setCode(broker.getBrokerId());
		setName(broker.getName());
		setFullName(broker.getFullName());
		// The business types are copied into a new ArrayList, so the broker holds a mutable list
		// of its own rather than the message's list.
		setTypes(new ArrayList<>(broker.getBusinessTypesList()));
	}

	public void update(Broker broker) {
		setId(broker.getId());
		setCode(broker.getCode());
		setName(broker.getName());
		setFullName(broker.getFullName());
		// Because of the copy, later edits to the source broker's list do not show here. The
		// source's types must not be null.
		setTypes(new ArrayList<>(broker.getTypes()));
	}

	@Override
	public String toString() {
		// Any text rendering of a broker shows its name.
		return getName();
	}

	public StringProperty codeProperty() {
		return code;
	}

	public String getCode() {
		return codeProperty().get();
	}

	public void setCode(String code) {
		codeProperty().set(code);
	}

	public StringProperty fullNameProperty() {
		return fullName;
	}

	public String getFullName() {
		return fullNameProperty().get();
	}

	public void setFullName(String fullName) {
		fullNameProperty().set(fullName);
	}

	public StringProperty idProperty() {
		return id;
	}

	public String getId() {
		return idProperty().get();
	}

	public void setId(String id) {
		idProperty().set(id);
	}

	public StringProperty nameProperty() {
		return name;
	}

	public String getName() {
		return nameProperty().get();
	}

	public void setName(String name) {
		nameProperty().set(name);
	}

	public ObjectProperty<List<String>> typesProperty() {
		return types;
	}

	public List<String> getTypes() {
		return typesProperty().get();
	}

	public void setTypes(List<String> types) {
		typesProperty().set(types);
	}
}
