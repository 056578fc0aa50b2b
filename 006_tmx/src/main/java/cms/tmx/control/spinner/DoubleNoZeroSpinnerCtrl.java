package cms.tmx.control.spinner;

import cms.tmx.control.formatters.DoubleFilter;
import cms.tmx.control.formatters.DoubleStrNoZeroConverter;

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
 * <strong>setMin</strong> --设置最小<br>
 * <strong>ctrl</strong> --连接
 */
public class DoubleNoZeroSpinnerCtrl {
    /**
     * The value factory, filter and converter are built once here and kept for the whole life of
     * this object, so every setter below changes the same instances a spinner already holds after
     * ctrl.
     */
    private DoubleValueFactory vf;
    private DoubleFilter filter;
    private DoubleStrNoZeroConverter convt;
    private boolean pos;
    private int     len;
    private int     scale;

    /**
     * 
     * @param pos --是否只能是正数
     * @param len --长度
     * @param scale --小数位
     */
    public DoubleNoZeroSpinnerCtrl(boolean pos, int len, int scale) {
        // The constructor arguments reach the factory and filter only; the pos, len and scale
        // fields stay at their defaults until the matching setter is called, so isPos, getLen and
        // getScale do not report these values.
        vf = new DoubleValueFactory(pos, len, scale);
        filter = new DoubleFilter(pos, len, scale);
        convt = new DoubleStrNoZeroConverter(scale);
    }

    /**
     * 
     * @param pos --是否只能是正数
     * @param len --长度
     * @param scale --小数位
     * @param max --最大
     */
    public DoubleNoZeroSpinnerCtrl(boolean pos, int len, int scale, double max) {
        // Max is pushed to both the factory and the filter so that stepping and typing share one
        // upper bound.
        this(pos, len, scale);
        vf.setMax(max);
        filter.setMax(max);
    }

    /**
     * 设置最大
     * @param max 最大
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
        // The text formatter is put on the editor after the value factory is set; ctrl must run
        // after the setters only in the sense that a later setter still reaches these same shared
        // objects.
        spinner.setValueFactory(vf);
        // A null default value leaves the editor's value to the converter and filter.
        spinner.getEditor().setTextFormatter(new TextFormatter<>(convt, null, filter));
    }

    /**
     * @return the vf
     */
    public DoubleValueFactory getVF() {
        return vf;
    }

    /**
     * @return the filter
     */
    public DoubleFilter getFilter() {
        return filter;
    }

    /**
     * @return the pos
     */
    public boolean isPos() {
        return pos;
    }

    /**
     * @return the len
     */
    public int getLen() {
        return len;
    }

    /**
     * @param len the len to set
     */
    public void setLen(int len) {
        // Length must reach both the factory, which uses it for the fallback maximum, and the
        // filter that limits typed input.
        this.len = len;
        vf.setLength(len);
        filter.setLength(len);
    }

    /**
     * @param pos the pos to set
     */
    public void setPos(boolean pos) {
        this.pos = pos;
        vf.setPos(pos);
        filter.setPositive(pos);
    }

    /**
     * @return the scale
     */
    public int getScale() {
        return scale;
    }

    /**
     * @param scale the scale to set
     */
    public void setScale(int scale) {
        // Scale goes to all three parts so shown digits, typed digits and step rounding stay in
        // step.
        this.scale = scale;
        vf.setScale(scale);
        filter.setScale(scale);
        convt.setScale(scale);
    }

    /**
     * @param unit the unit to set
     */
    public void setUnit(double unit) {
        // Only the value factory steps, so the unit is not needed by the filter.
        vf.setUnit(unit);
    }
}
