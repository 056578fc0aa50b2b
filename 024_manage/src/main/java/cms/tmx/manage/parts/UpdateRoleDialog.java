/*
 * Builds a role-editing dialog from four tabs: a basic tab and three function-assignment tabs,
 * each filled by a content object that the object factory creates. The role to edit goes into the
 * shared RoleMngModel before any tab content is made. Each save button and tab is then registered
 * with the right service under its own keys. Switching to one of the function tabs runs that tab's
 * initValue on the injected executor, off the FX thread.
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

public class UpdateRoleDialog extends DialogObj {
	
	@FXML 
	private Tab tabBasic;
	@FXML 
	private Tab tabAssFuc;
	@FXML 
	private Tab tabSupAssFuc;
	@FXML 
	private Tab tabSystemAssFunc;
	@FXML 
	private TabPane tabPane;
	
	@Inject
	private RoleMngModel roleModel;
	@Inject
	private IUiRightService model;
	@Inject
	private MObjFactory of;
	@Inject
	private ExecutorService exe;
	
	private Role roleUpdate;

	@FXML
	public void initialize(){
		// setRoleUpdate has to be called before this runs, because the role, null or not, is
		// handed to the shared model ahead of creating the tab contents.
		roleModel.setCommonRole(roleUpdate);
		UpdateRoleBasic b = of.create(UpdateRoleBasic.class);
		tabBasic.setContent(b.content);
		
		RoleRelateFuncTabContent c = of.create(RoleRelateFuncTabContent.class);
		tabAssFuc.setContent(c.content);
		
		RoleRelateFuncSuperTabContent d = of.create(RoleRelateFuncSuperTabContent.class);
		tabSupAssFuc.setContent(d.content);
		
		SystemRoleRelateFuncTabContent f = of.create(SystemRoleRelateFuncTabContent.class);
		tabSystemAssFunc.setContent(f.content);
		
		
		// Each save button gets one key, and each tab gets a pair of keys on the tab pane; the
		// basic tab's content is also registered by itself.
		model.registerCheck(b.btnSaveBasic,"saveRoleBasic");
		model.registerCheckTabContent(tabBasic,"saveRoleBasic");
		model.registerCheckTabPane(tabPane,tabBasic,"saveRoleBasic","lookRoleBasic");
		
		model.registerCheck(c.btnSaveRights,"updateAssignRoleControl");
		model.registerCheckTabPane(tabPane, tabAssFuc, "updateAssignRoleControl","queryAssignRoleControl");
		
		model.registerCheck(d.btnSaveRights, "updateAssignRoleSuperControl");
		model.registerCheckTabPane(tabPane, tabSupAssFuc, "updateAssignRoleSuperControl","queryAssignRoleSuperControl");
		
		model.registerCheck(f.btnSaveRights,"updateAssignRoleSystemControl");
		model.registerCheckTabPane(tabPane, tabSystemAssFunc, "updateAssignRoleSystemControl","queryAssignRoleSystemControl");
		
		
		// load the selected tab's rights in the background
		tabPane.getSelectionModel().selectedItemProperty().addListener((ChangeListener<Tab>) (observable, oldValue, newValue) -> {
			Tab now = newValue;
			// A null selection or the basic tab starts no load.
			if(now != null ){
				if(tabAssFuc.equals(now)){
					exe.execute(()->{
						c.initValue();
					});
				}else if(tabSupAssFuc.equals(now)){
					exe.execute(()->{
						d.initValue();
					});
					
				}else if(tabSystemAssFunc.equals(now)){
					exe.execute(()->{
						f.initValue();
					});
				}
			}
		});
	}

	@Override
	public ButtonType[] getTypes() {
		// Only Cancel is offered, since saving goes through each tab's own button.
		return new ButtonType[] { ButtonType.CANCEL };
	}

	public Role getRoleUpdate() {
		return roleUpdate;
	}

	public void setRoleUpdate(Role roleUpdate) {
		this.roleUpdate = roleUpdate;
	}
}
