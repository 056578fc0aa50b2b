/*
 * Holds an enable flag, two time Strings and one further String option as a plain bean extending
 * BaseSettings, with no logic beyond getters and setters.
 */
package cms.tmx.entity.web.settings;

public class PortfBasketTradeSettings extends BaseSettings {
    /**
     * 执行算法设置区
     * */

    /**
     * 是否启用默认算法设置
     * */
    private boolean enabled=false;


    /**
     * 默认算法开始时间
     * */
    private String arithDefBeginTime;

    /**
     * 默认算法结束时间
     * */
    private String arithDefEndTime;



    /**
     * 交易设置区
     * */


    /**
     * 委托之后是否清空未成交委托
     * */
    private String unfinishedAfterOrder;


    /**
     * This is a primitive boolean, so the JavaBeans getter is named isEnabled, and it never
     * returns null, defaulting to false.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getArithDefBeginTime() {
        return arithDefBeginTime;
    }

    /**
     * The times are plain Strings, so no format is parsed here and nothing checks that the begin
     * time precedes the end time.
     */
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

    /**
     * The setter accepts any String, including null, and does not check it against the enable
     * flag.
     */
    public void setUnfinishedAfterOrder(String unfinishedAfterOrder) {
        this.unfinishedAfterOrder = unfinishedAfterOrder;
    }
}
