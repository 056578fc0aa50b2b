/*
 * Plain result holder for an upgrade check. A new instance means no update and no forced update,
 * with a null remark, until the setters change it.
 */
package cms.tmx.http.update.dto;

/**
 * @Description: 判断待升级的主预算单元是不是可升级的结果
 */
public class CheckVersionResult {
	/**
	 * Both flags are initialized explicitly to false, so a fresh object always reports no update.
	 */
	private boolean needUpdate = false;
	private boolean forceUpdate = false;
	private String remark;
	public boolean isNeedUpdate() {
		return needUpdate;
	}
	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public boolean isForceUpdate() {
		return forceUpdate;
	}
	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}
}
