/*
 * Binds a Double Spinner to three parts: a DoubleValueFactory for arrow stepping, a DoubleFilter
 * for typed text and a DoubleStrConverter that turns editor text into a Double. Each setter pushes
 * its setting into every part that uses it, so stepping and typing share the same bounds, sign
 * rule and scale. ctrl installs the parts on the spinner and is meant to run after the setters.
 */
package cms.tmx.control.spinner;

import cms.tmx.control.formatters.DoubleFilter;
import cms.tmx.control.formatters.DoubleStrConverter;

import javafx.scene.control.Spinner;
import javafx.scene.control.TextFormatter;

/**
 * DoubleTextSetter属性设置器<br>
 * 先设置好格式属性:<br>
 * <br>
 * <strong>setLen</strong> --设置长度<br>
 * <strong>setPos</strong> --设置<br>
 * <strong>setScale</strong> --设置小数位<br>
 * <strong>setMax</strong> --设置最大<br>
 * <strong>setUnit</strong> --设置步长<br>
 * <strong>ctrl</strong> --连接
 */
public class DoubleSpinnerCtrl {
    private DoubleValueFactory vf;
    private DoubleFilter filter;
    private DoubleStrConverter convt;
    private boolean pos;
    private int     len;
    private int     scale;

    /**
     * 
     * @param pos --是否只能是正数
     * @param len --长度
     * @param scale --小数位
     */
    public DoubleSpinnerCtrl(boolean pos, int len, int scale) {
        // The constructor hands pos, len and scale only to the parts; this class's own pos, len
        // and scale fields keep their defaults until setPos, setLen or setScale is called, so
        // isPos, getLen and getScale report only setter values.
        vf = new DoubleValueFactory(pos, len, scale);
        filter = new DoubleFilter(pos, len, scale);
        convt = new DoubleStrConverter(scale);
    }

    public DoubleSpinnerCtrl(boolean pos, int len, int scale, double max) {
        this(pos, len, scale);
        vf.setMax(max);
        filter.setMax(max);
    }

    /**
     * Max goes to both the factory and the filter, so arrow steps and typed input are capped at
     * the same value.
     */
    public void setMax(double max) {
        vf.setMax(max);
        filter.setMax(max);
    }

    /**
     * 设置最小
     * @param min 最小
     */
    public void setMin(double min) {
        vf.setMin(min);
        filter.setMin(min);
    }

    /**
     * 连接--必须最后执行
     * @param spinner {@link Spinner}
     */
    public void ctrl(Spinner<Double> spinner) {
        spinner.setValueFactory(vf);
        // The filter vets each edit before it reaches the editor, the converter parses the text,
        // and the formatter starts with no value.
        spinner.getEditor().setTextFormatter(new TextFormatter<>(convt, null, filter));
    }

    public DoubleValueFactory getVF() {
        return vf;
    }

    public DoubleFilter getFilter() {
        return filter;
    }

    public boolean isPos() {
        return pos;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
        vf.setLength(len);
        filter.setLength(len);
    }

    public void setPos(boolean pos) {
        this.pos = pos;
        vf.setPos(pos);
        filter.setPositive(pos);
    }

    public int getScale() {
        return scale;
    }

    /**
     * Scale is the only setting that also reaches the converter, keeping parsed text at the same
     * number of decimals as stepped values.
     */
    public void setScale(int scale) {
        this.scale = scale;
        vf.setScale(scale);
        filter.setScale(scale);
        convt.setScale(scale);
    }

    /**
     * @param unit the unit to set
     */
    public void setUnit(double unit) {
        vf.setUnit(unit);
    }
}
