package cms.tmx.control.spinner;

import cms.tmx.control.cvts.DoubleCvt;
import cms.tmx.utils.DecimalUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.scene.control.SpinnerValueFactory;

/**
 * SpinnerValueFactory for Double<br>
 * 设置精度值格式<br>
 * 设置最大位<br>
 * 设置递增/递减值<br>
 */
public class DoubleValueFactory extends SpinnerValueFactory<Double> {

    /**
     * A max of zero or less means no explicit bound; the limit then comes from length.
     */
    private boolean  pos;
    private int      length;
    private int      scale;
    private DoubleCvt cvt;
    /** 步进值 **/
    private Double   unit;
    /** 最大值 **/
    private double   max;
    /** 最小值 **/
    private double   min = 0;

    /**
     * DoubleTextSpinnerValueFactory
     * @param pos 是否只能是正数
     * @param length 长度
     * @param scale 小数位
     */
    public DoubleValueFactory(boolean pos, int length, int scale) {
        this.pos = pos;
        this.length = length;
        this.scale = scale;
        cvt = new DoubleCvt(scale);
        setConverter(cvt);
    }

    /**
     * DoubleTextSpinnerValueFactory
     * @param pos 是否只能是正数
     * @param length 长度*
     * @param scale 小数位
     * @param max 最大值
     */
    public DoubleValueFactory(boolean pos, int length, int scale, double max) {
        this(pos, length, scale);
        this.max = max;
    }

    /**
     * 设置最大值
     * @param max --最大值
     */
    public void setMax(double max) {
        this.max = max;
    }

    /**
     * 设置最小值
     * @param min 最小值
     */
    public void setMin(double min) {
        this.min = min;
    }

    @Override
    public void decrement(int steps) {
        // With no positive max set, the bound is derived from length.
        double max = this.max > 0 ? this.max : DecimalUtils.getDoubleMax(length);
        // A min of exactly zero is read as unset: it becomes 0 when only positives are allowed,
        // otherwise the negative of max, so an explicit min of zero cannot be told apart from no
        // min.
        double min = 0 == this.min ? (pos ? 0 : -max) : this.min;
        double unit = getUnit();
        // A null current value is stepped from zero.
        BigDecimal bdValue = BigDecimal.valueOf(getValue() == null ? 0 : getValue());
        BigDecimal bdMin = BigDecimal.valueOf(min);
        BigDecimal bdUnit = BigDecimal.valueOf(unit);
        // BigDecimal keeps the step exact, e.g. 0.3 minus 3 steps of 0.1 gives exactly 0.0 instead
        // of a binary-double remainder.
        BigDecimal bdNow = bdValue.subtract(bdUnit.multiply(BigDecimal.valueOf(steps)));

        if (bdNow.compareTo(bdMin) < 0)
            bdNow = bdMin;

        // Truncation toward zero, not rounding: with scale 2, 1.239 becomes 1.23 and -1.239
        // becomes -1.23.
        double result = bdNow.setScale(scale, RoundingMode.DOWN).doubleValue();

        setValue(result);
    }

    /*
     * (non-Javadoc)
     * @see javafx.scene.control.SpinnerValueFactory#increment(int)
     */
    @Override
    public void increment(int steps) {
        // Increment clamps only to max; no lower bound is applied here.
        double max = this.max > 0 ? this.max : DecimalUtils.getDoubleMax(length);
        double unit = getUnit();
        BigDecimal bdValue = BigDecimal.valueOf(getValue() == null ? 0 : getValue());
        BigDecimal bdMax = BigDecimal.valueOf(max);
        BigDecimal bdUnit = BigDecimal.valueOf(unit);
        BigDecimal bdNow = bdValue.add(bdUnit.multiply(BigDecimal.valueOf(steps)));

        if (bdNow.compareTo(bdMax) > 0)
            bdNow = bdMax;

        double result = bdNow.setScale(scale, RoundingMode.DOWN).doubleValue();
        setValue(result);
    }

    /**
     * 设置精度
     * @param scale 精度
     */
    public void setScale(int scale) {
        this.scale = scale;
        cvt.setScale(scale);
    }

    /**
     * @param length the length to set
     */
    public void setLength(int length) {
        this.length = length;
    }

    /**
     * @param pos the pos to set
     */
    public void setPos(boolean pos) {
        this.pos = pos;
    }

    /**
     * 递增<p>
     * @param val 递增值
     */
    public void increment(double val) {
        BigDecimal santmp = BigDecimal.valueOf(val);
        // The amount is turned into a count of steps; intValue drops any fraction, so with unit
        // 0.5 a value of 1.2 gives 2 steps. divide truncates the quotient toward zero.
        BigDecimal santmpb = santmp.divide(BigDecimal.valueOf(getUnit()), 0, RoundingMode.DOWN);
        increment(santmpb.intValue());
    }

    /**
     * 递减<p>
     * @param val 递减值
     */
    public void decrement(double val) {
        BigDecimal santmp = BigDecimal.valueOf(val);
        BigDecimal santmpb = santmp.divide(BigDecimal.valueOf(getUnit()), 0, RoundingMode.DOWN);
        decrement(santmpb.intValue());
    }

    /**
     * 设置步进
     * @param unit --步进
     */
    public void setUnit(double unit) {
        this.unit = unit;
    }

    /**
     * An explicit unit wins; otherwise the step is derived from scale.
     */
    public double getUnit() {
        if (unit != null)
            return unit;
        return DecimalUtils.getUnit(scale);
    }
}
