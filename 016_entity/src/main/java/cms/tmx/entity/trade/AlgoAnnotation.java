/*
 * Holds an annotation's name as an observable string property that starts empty; the final
 * accessors read and write through it.
 */
package cms.tmx.entity.trade;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class AlgoAnnotation {
    private StringProperty name = new SimpleStringProperty("");

    public final StringProperty nameProperty() {
        return this.name;
    }

    public final String getName() {
        return this.nameProperty().get();
    }

    public final void setName(final String name) {
        this.nameProperty().set(name);
    }
}
