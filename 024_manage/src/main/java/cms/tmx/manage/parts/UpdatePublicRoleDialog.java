/*
 * Builds a dialog for editing a template role as four tabs: basic data plus three
 * function-assignment tabs. initialize first stores the role passed through setRoleUpdate in
 * RoleMngModel, where UpdatePublicRoleBasic.initialize reads it back. It then creates each tab
 * content through the object factory and registers the save buttons and tabs with the rights
 * service. When an assignment tab is selected, its data is loaded on the executor. Cancel is the
 * only dialog button, so saving happens through each tab's own button.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Role;
import cms.tmx.manage.models.RoleMngModel;
import cms.tmx.rights.IUiRightService;

import java.util.concurrent.ExecutorService;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 修改模板角色
 *
 * @see UpdatePublicRoleBasic
 * @see RoleMngServiceImpl
 */
public class UpdatePublicRoleDialog extends DialogObj {

	// 角色全局详情面板
	@FXML
	private Tab tabBasic;
	// 关联的功能角色面板
	@FXML
	private Tab tabAssFuc;
	// 关联的超级权限角色面板
	@FXML
	private Tab tabSupAssFuc;
	// tabPane对象
	@FXML
	private TabPane tabPane;
	// 关联的系统管理权限角色面板
	@FXML
	private Tab tabSystemAssFunc;

	@Inject
	private RoleMngModel roleModel;
	@Inject
	private IUiRightService model;
	@Inject
	private MObjFactory of;

	@Inject
	private ExecutorService exe;
	// 修改角色对象
	private Role roleUpdate;

	// 日志
	private static final Logger logger = LogManager.getLogger(UpdatePublicRoleDialog.class);

	@FXML
	public void initialize() {

		// Must come before the tab contents are created, and setRoleUpdate must have been called
		// before initialize, otherwise a null role is what gets shared.
		roleModel.setCommonRole(roleUpdate);

		UpdatePublicRoleBasic basic = of.create(UpdatePublicRoleBasic.class);
		this.tabBasic.setContent(basic.content);

		RoleRelateFuncTabContent assFuc = of.create(RoleRelateFuncTabContent.class);
		this.tabAssFuc.setContent(assFuc.content);

		RoleRelateFuncSuperTabContent supAssFuc = of.create(RoleRelateFuncSuperTabContent.class);
		this.tabSupAssFuc.setContent(supAssFuc.content);

		SystemRoleRelateFuncTabContent systemAssFuc = of.create(SystemRoleRelateFuncTabContent.class);
		this.tabSystemAssFunc.setContent(systemAssFuc.content);

		// Each save button is registered under its update key, and each tab is registered with
		// registerCheckTabPane under that update key plus a query key; the basic tab is also
		// registered with registerCheckTabContent.
		model.registerCheck(basic.btnSaveBasic, "savePublicRoleBasic");

		model.registerCheckTabContent(tabBasic,"savePublicRoleBasic");

		model.registerCheckTabPane(tabPane,this.tabBasic,"savePublicRoleBasic","lookPublicRoleBasic");

		model.registerCheck(assFuc.btnSaveRights, "updateAssignRoleControl");

		model.registerCheckTabPane(tabPane,this.tabAssFuc,"updateAssignRoleControl","queryAssignRoleControl");

		model.registerCheck(supAssFuc.btnSaveRights, "updateAssignRoleSuperControl");

		model.registerCheckTabPane(tabPane,tabSupAssFuc,"updateAssignRoleSuperControl","queryAssignRoleSuperControl");

		//  系统管理授权
		//更新 （控制栏）
		model.registerCheck(systemAssFuc.btnSaveRights, "updateAssignRoleSystemControl");

		//查询 switch
		model.registerCheckTabPane(tabPane,tabSystemAssFunc,"updateAssignRoleSystemControl","queryAssignRoleSystemControl");

		// An assignment tab reloads its data each time it is selected, with initValue handed to
		// the injected executor rather than run inside the listener; the basic tab needs no branch
		// because its fields are bound to the role.
		this.tabPane.getSelectionModel().selectedItemProperty().addListener((ChangeListener<Tab>) (observable, oldTab, newTab) -> {
			if (newTab != null) {
				if (tabAssFuc.equals(newTab)) {
					exe.execute(assFuc::initValue);
				} else if (tabSupAssFuc.equals(newTab)) {
					exe.execute(supAssFuc::initValue);
				} else if (tabSystemAssFunc.equals(newTab)) {
					exe.execute(systemAssFuc::initValue);
				}
			}
		});
	}

	/**
	 * 取消按钮
	 */
	@Override
	public ButtonType[] getTypes() {
		// Cancel is the only button, so the dialog has no OK step to save through.
		return new ButtonType[] { ButtonType.CANCEL };
	}

	public Role getRoleUpdate() {
		return roleUpdate;
	}

	public void setRoleUpdate(Role roleUpdate) {
		this.roleUpdate = roleUpdate;
	}
}
