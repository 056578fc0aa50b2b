/*
 * Keeps a text property bound to a number that is formatted with thousands separators and has a
 * decimal count taken from a second, unit value.
 */
package cms.tmx.block;

import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.utils.DecimalUtils;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.Property;
import javafx.beans.value.ObservableNumberValue;
import javafx.beans.value.ObservableValue;

public class BlockBindings extends MxBindings {
    public static void priceBinding(Property<String> text, ObservableNumberValue value, ObservableNumberValue unit){
        text.unbind();
        // The pattern is rebuilt on each change of value or unit, with the scale from
        // DecimalUtils.getScale(unit); for example, a scale of 2 turns 1234.5 into "1,234.50".
        StringBinding sb = Bindings.createStringBinding(() -> String.format("%1$,." + DecimalUtils.getScale(unit.doubleValue()) + "f", value.doubleValue()), value, unit);

        text.bind(sb);
    }

}
