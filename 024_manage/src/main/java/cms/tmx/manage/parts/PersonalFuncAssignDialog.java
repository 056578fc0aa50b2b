/*
 * Dialog content that shows one checkbox per role and returns the roles whose boxes are checked.
 * setRole must be called before initialize runs, since initialize iterates listRole.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.entity.RolePermission;
import cms.tmx.entity.User;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;

public class PersonalFuncAssignDialog extends DialogObj {

	@FXML
	private HBox hboxRole;

	private User				user;

	private List<RolePermission>				listRole;

	/**
	 * Links each role to its checkbox so getResult can read the selections back.
	 */
	private Map<RolePermission, CheckBox>		map	= new HashMap<>();

	@FXML
	public void initialize() {
		listRole.forEach(role -> {
			CheckBox cbox = new CheckBox();
			// The label shows the role name with its id in parentheses.
			cbox.setText(role.getName() + "(" + role.getId() + ")");
			hboxRole.getChildren().add(cbox);
			map.put(role, cbox);
		});
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setRole(List<RolePermission> listRole) {
		this.listRole = listRole;
	}

	/**
	 * The result order follows HashMap iteration, not the order of listRole.
	 */
	public List<RolePermission> getResult() {
		List<RolePermission> list = new LinkedList<RolePermission>();
		Set<Map.Entry<RolePermission, CheckBox>> set = map.entrySet();
		set.forEach(entry -> {
			if (entry.getValue().isSelected()) {
				list.add(entry.getKey());
			}
		});
		return list;
	}
}
