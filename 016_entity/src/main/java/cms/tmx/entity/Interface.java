/*
 * Observable holder for one interface record with an id, a name and a description, filled from a
 * protobuf PRbac.Interface through update. Each field is a JavaFX StringProperty that starts as
 * empty text, so a bound control shows "" until data arrives and then follows every later setter
 * call.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.hierarchy.PRbac;
import cms.tmx.javafx.obj.MxChgSelObj;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 接口: a server interface a function module calls.
 */
@Creatable
public class Interface extends MxChgSelObj {
	private StringProperty des = new SimpleStringProperty("");
	private StringProperty id = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");

	/**
	 * Copies id, name and description from the message, in that order, through the setters, so
	 * each property fires its listeners. Only the protobuf message is accepted here; there is no
	 * copy from another Interface.
	 */
	public void update(PRbac.Interface inter) {
		setId(inter.getId());
		setName(inter.getName());
		setDes(inter.getDes());
	}

	public StringProperty desProperty() {
		return des;
	}

	public String getDes() {
		return desProperty().get();
	}

	public void setDes(String des) {
		desProperty().set(des);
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
}
