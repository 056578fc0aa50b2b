/*
 * Declares a callback for resetting extra info and supplying a settlement date.
 */
package cms.tmx.bond.views;

public interface ICallBack {
    void resetExtraInfo();

    String getSettlDate();
}
