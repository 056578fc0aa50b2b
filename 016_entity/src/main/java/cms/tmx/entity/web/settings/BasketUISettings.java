/*
 * Adds two int layout values, trade and taskPart, to UILayoutSettings; as primitives, both read 0
 * until set.
 */
package cms.tmx.entity.web.settings;

public class BasketUISettings extends UILayoutSettings {

    private int trade;

    private int taskPart;

    public int getTrade() {
        return trade;
    }

    public void setTrade(int trade) {
        this.trade = trade;
    }

    public int getTaskPart() {
        return taskPart;
    }

    public void setTaskPart(int taskPart) {
        this.taskPart = taskPart;
    }

}
