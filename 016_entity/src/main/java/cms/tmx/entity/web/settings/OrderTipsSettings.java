/*
 * Holds order and cancel-order prompt settings as three Boolean flags and two String tones, all
 * null until set.
 */
package cms.tmx.entity.web.settings;

public class OrderTipsSettings extends BaseSettings {
    /**
     * A boxed Boolean allows a third, null state alongside true and false, so unboxing it in an if
     * condition without a check throws NullPointerException.
     */
    private Boolean orderTips;
    private Boolean cancelOrderTips;
    private String orderTone;
    private String cancelOrderTone;
    private Boolean exceptionTip;

    public String getOrderTone() {
        return orderTone;
    }

    /**
     * Tone values are stored verbatim with no check against any list of allowed values.
     */
    public void setOrderTone(String orderTone) {
        this.orderTone = orderTone;
    }

    public String getCancelOrderTone() {
        return cancelOrderTone;
    }

    public void setCancelOrderTone(String cancelOrderTone) {
        this.cancelOrderTone = cancelOrderTone;
    }

    public Boolean getOrderTips() {
        return orderTips;
    }

    public void setOrderTips(Boolean orderTips) {
        this.orderTips = orderTips;
    }

    public Boolean getCancelOrderTips() {
        return cancelOrderTips;
    }

    public void setCancelOrderTips(Boolean cancelOrderTips) {
        this.cancelOrderTips = cancelOrderTips;
    }

    public Boolean getExceptionTip() {
        return exceptionTip;
    }

    public void setExceptionTip(Boolean exceptionTip) {
        this.exceptionTip = exceptionTip;
    }
}
