package cms.tmx.control.spinner;

import cms.tmx.control.cvts.IntegerCvt;
import cms.tmx.utils.DecimalUtils;

import javafx.scene.control.SpinnerValueFactory;

/**
 * IntegerTextSpinnerValueFactory<br>
 * Integer(位数)设置<br>
 * 设置步进值
 */
public class IntegerValueFactory extends SpinnerValueFactory<Integer> {

    /** 步进值 **/
    private int     unit;
    /** 长度 **/
    private int     len;
    /** 是否为正数 **/
    private boolean pos;
    /** 最大值 **/
    private int max;

    /**
     * 数字输入设置<br>
     * @param pos <strong>true</strong>:仅接受正数输入<br>
     *            <strong>false</strong>:可接受负数输入
     * @param len 输入长度
     * @param unit 步进值
     */
    public IntegerValueFactory(boolean pos, int len, int unit) {
        this.pos = pos;
        this.unit = unit;
        this.len = len;
        setConverter(new IntegerCvt());
    }

    /**
     * @param max the max to set
     */
    public void setMax(int max) {
        this.max = max;
    }

    /*
     * (non-Javadoc)
     * @see javafx.scene.control.SpinnerValueFactory#decrement(int)
     */
    @Override
    public void decrement(int steps) {
        // Decrement always uses the length-derived bound and ignores any max set through setMax.
        int max = DecimalUtils.getIntMax(len);
        // With negatives allowed the lower bound mirrors the upper one.
        int min = pos ? 0 : -max;
        // An unset value counts as zero; steps times unit is int arithmetic and
        // can overflow for large inputs.
        int value = (getValue() == null ? 0 : getValue()) - steps * unit;
        value = value > min ? value : min;
        setValue(value);
    }

    /*
     * (non-Javadoc)
     * @see javafx.scene.control.SpinnerValueFactory#increment(int)
     */
    @Override
    public void increment(int steps) {
        // A max of zero or less counts as unset and falls back to the length bound.
        int max = this.max > 0 ? this.max : DecimalUtils.getIntMax(len);
        int value = (getValue() == null ? 0 : getValue()) + steps * unit;
        value = value > max ? max : value;
        setValue(value);
    }

    /**
     * @param unit the unit to set
     */
    public void setUnit(int unit) {
        this.unit = unit;
    }

    /**
     * @return the unit
     */
    public int getUnit() {
        return unit;
    }

    /**
     * @param len the len to set
     */
    public void setLen(int len) {
        this.len = len;
    }
}
