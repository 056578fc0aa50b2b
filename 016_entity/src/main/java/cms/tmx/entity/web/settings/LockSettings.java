/*
 * Holds an auto-lock flag and a lock time as boxed values, so either can be null in addition to
 * true, false or a number.
 */
package cms.tmx.entity.web.settings;

public class LockSettings extends BaseSettings {
    private Boolean autoLock;
    private Integer lockTime;

    public Integer getLockTime() {
        return lockTime;
    }

    public void setLockTime(Integer lockTime) {
        this.lockTime = lockTime;
    }

    public Boolean getAutoLock() {
        return autoLock;
    }

    public void setAutoLock(Boolean autoLock) {
        this.autoLock = autoLock;
    }
}
