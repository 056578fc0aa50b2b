/*
 * Carries a list of UserControl entries together with one PwdExpiredCtrl; the list starts empty,
 * pwd starts null, and setList stores the given list itself instead of copying it.
 */
package cms.tmx.entity;

import java.util.ArrayList;
import java.util.List;

public class UserControlResp {
	private List<UserControl> list = new ArrayList<>();
	private PwdExpiredCtrl pwd;

	public List<UserControl> getList() {
		return list;
	}

	public void setList(List<UserControl> list) {
		this.list = list;
	}

	public PwdExpiredCtrl getPwd() {
		return pwd;
	}

	public void setPwd(PwdExpiredCtrl pwd) {
		this.pwd = pwd;
	}
}
