/*
 * Holds basket trading settings on top of BaseSettings: a time window given as begin and end
 * strings, an enabled flag and a policy string for unfinished orders. It does not extend
 * BaseTradeSettings, so none of the price or quantity fields there apply.
 */
package cms.tmx.entity.web.settings;

public class BasketTradeSettings extends BaseSettings {

    //当前指定时间段内生效
    private String arithDefBeginTime;

    /**
     * The end time is unparsed text; nothing checks its format or that it falls after the begin
     * time.
     */
    private String arithDefEndTime;

    /**
     * enabled is a primitive boolean defaulting to false, so a fresh instance reads as off.
     */
    private boolean enabled = false;

    /**
     * 截留、放行、关闭
     */
    private String unfinishedAfterOrder;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getArithDefBeginTime() {
        return arithDefBeginTime;
    }

    public void setArithDefBeginTime(String arithDefBeginTime) {
        this.arithDefBeginTime = arithDefBeginTime;
    }

    public String getArithDefEndTime() {
        return arithDefEndTime;
    }

    public void setArithDefEndTime(String arithDefEndTime) {
        this.arithDefEndTime = arithDefEndTime;
    }

    public String getUnfinishedAfterOrder() {
        return unfinishedAfterOrder;
    }

    public void setUnfinishedAfterOrder(String unfinishedAfterOrder) {
        this.unfinishedAfterOrder = unfinishedAfterOrder;
    }
}
