/*
 * Wires an Integer Spinner to an IntegerValueFactory for stepping, an IntegerFilter for typed text
 * and an IntegerStrConverter for parsing. Length and max are forwarded to both factory and filter,
 * the step only to the factory. ctrl attaches them and is meant to come after the setters.
 */
package cms.tmx.control.spinner;

import cms.tmx.control.formatters.IntegerFilter;
import cms.tmx.control.formatters.IntegerStrConverter;

import javafx.scene.control.Spinner;
import javafx.scene.control.TextFormatter;
import javafx.util.converter.IntegerStringConverter;

/**
 * IntegerTextSpinnerValueFactory & IntegerTextFiltter设置
 */
public class IntSpinnerCtrl {

    private int               len;
    private boolean           pos;
    private IntegerValueFactory vf;
    private IntegerFilter      filter;
    private IntegerStringConverter convt;

    /**
     * 数字输入设置<br>
     * <strong>最大值由长度计算后再递增</strong>
     * @param pos <strong>true</strong>:仅接受正数输入<br>
     *            <strong>false</strong>:可接受负数输入
     * @param len 输入长度
     * @param unit 步进值
     */
    public IntSpinnerCtrl(boolean pos, int len, int unit) {
        // Constructor arguments go only to the parts; the len and pos fields of this class stay at
        // their defaults until setLen or setPos.
        vf = new IntegerValueFactory(pos, len, unit);
        filter = new IntegerFilter(pos, len);
        convt = new IntegerStrConverter();
    }

    public void ctrl(Spinner<Integer> spinner) {
        spinner.setValueFactory(vf);
        spinner.getEditor().setTextFormatter(new TextFormatter<>(convt, null, filter));
    }

    public int getLen() {
        return len;
    }

    public void setUnit(int unit) {
        vf.setUnit(unit);
    }

    public void setLen(int len) {
        this.len = len;
        filter.setLength(len);
        vf.setLen(len);
    }

    public boolean isPos() {
        return pos;
    }

    public void setPos(boolean pos) {
        // Only records the flag; the factory and filter keep the sign rule given at construction.
        this.pos = pos;
    }

    public IntegerValueFactory getVF() {
        return vf;
    }

    /**
     * Max reaches the factory, where it caps increment, and the filter, where it limits typed
     * input.
     */
    public void setMax(int max) {
        vf.setMax(max);
        filter.setMax(max);
    }
}
