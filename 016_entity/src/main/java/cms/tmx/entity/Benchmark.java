/*
 * Wraps a PPortfolio.Benchmark as four string properties, which update copies from the message.
 * toString returns the name, so JavaFX lists and combo boxes that show these objects with the
 * default cell display the benchmark's name.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 业绩基准: a benchmark index a product or portfolio is measured against.
 */
@Creatable
public class Benchmark extends MxObject {
	/**
	 * Every property starts as an empty string, so the getters return empty text rather than null
	 * until update runs.
	 */
	private StringProperty code = new SimpleStringProperty("");
	private StringProperty exchName = new SimpleStringProperty("");
	private StringProperty id = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");

	public void update(PPortfolio.Benchmark bench) {
		setId(bench.getId());
		setCode(bench.getCode());
		setName(bench.getName());
		setExchName(bench.getExchName());
	}

	@Override
	public String toString() {
		// Returns the name property's value, which is an empty string until a name has been set.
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

	public StringProperty exchNameProperty() {
		return exchName;
	}

	public String getExchName() {
		return exchNameProperty().get();
	}

	public void setExchName(String exchName) {
		exchNameProperty().set(exchName);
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
