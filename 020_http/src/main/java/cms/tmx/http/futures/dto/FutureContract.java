/*
 * Holds future contract values as JavaFX properties, so UI controls can bind to the code, name,
 * price formula and tick size and see each change. The plain getters and setters only delegate to
 * the property, so both paths read and write one value. The String properties start as an empty
 * string and the tick size as 0.0.
 */
package cms.tmx.http.futures.dto;

import cms.tmx.javafx.obj.MxSelObj;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class FutureContract extends MxSelObj{
    private StringProperty code = new SimpleStringProperty("");
    private StringProperty name = new SimpleStringProperty("");
    private StringProperty priceFormula = new SimpleStringProperty("");
    private DoubleProperty contractTickSize = new SimpleDoubleProperty();

    /**
     * The accessors are final, so a subclass cannot make getCode or setCode bypass the property
     * that bindings and listeners observe.
     */
    public final StringProperty codeProperty() {
        return this.code;
    }

    public final String getCode() {
        return this.codeProperty().get();
    }

    public final void setCode(final String code) {
        this.codeProperty().set(code);
    }

    public final StringProperty nameProperty() {
        return this.name;
    }

    public final java.lang.String getName() {
        return this.nameProperty().get();
    }

    public final void setName(final java.lang.String name) {
        this.nameProperty().set(name);
    }

    public final StringProperty priceFormulaProperty() {
        return this.priceFormula;
    }


    public final java.lang.String getPriceFormula() {
        return this.priceFormulaProperty().get();
    }


    public final void setPriceFormula(final java.lang.String priceFormula) {
        this.priceFormulaProperty().set(priceFormula);
    }


    public final DoubleProperty contractTickSizeProperty() {
        return this.contractTickSize;
    }


    public final double getContractTickSize() {
        return this.contractTickSizeProperty().get();
    }


    public final void setContractTickSize(final double contractTickSize) {
        this.contractTickSizeProperty().set(contractTickSize);
    }


}
