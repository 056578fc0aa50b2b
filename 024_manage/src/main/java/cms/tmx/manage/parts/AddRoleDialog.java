/*
 * Assembles a three-tab dialog for adding a role: AddRoleBasic for the basic data, then two
 * function-assignment tabs, one for the role's own functions and one for functions granted by the
 * parent role. Both function tabs are bound to basic.result, so they become usable only after
 * AddRoleBasic.saveBasic succeeds. Each tab and save button is registered with IUiRightService
 * under its right keys. Choosing a function tab loads its values on the executor.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Party;
import cms.tmx.manage.models.RoleMngModel;
import cms.tmx.rights.IUiRightService;

import java.util.concurrent.ExecutorService;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import javax.inject.Inject;

public class AddRoleDialog extends DialogObj{

	@FXML private Tab tabBasic;
	@FXML private Tab tabAssFuc;
	@FXML private Tab tabSupAssFuc;
	
	@FXML private TabPane tabPane;
	
	@Inject private RoleMngModel roleModel;
	@Inject private IUiRightService rightService;
	@Inject private MObjFactory factory;
	@Inject private ExecutorService executor;
	private Party party;
	AddRoleBasic basic;

	@FXML
	public void initialize() {
		// This has to come before factory.create(AddRoleBasic.class), because that class reads the
		// parent party from this model in its initialize and preselects it; setParty must
		// therefore be called before this dialog is initialized.
		roleModel.setParentParty(party);
		//基本信息
	    basic = factory.create(AddRoleBasic.class);
	    tabBasic.setContent(basic.content);
	    //先分权限控制
	    RoleRelateFuncTabContent funcTab = factory.create(RoleRelateFuncTabContent.class);
		tabAssFuc.setContent(funcTab.content);
		//添加角色成功后才能选择分配权限
		tabAssFuc.disableProperty().bind(basic.result);
	    //再分权限控制（上级角色分配的功能）
		RoleRelateFuncSuperTabContent superFuncTab = factory.create(RoleRelateFuncSuperTabContent.class);
		tabSupAssFuc.setContent(superFuncTab.content);
		//添加角色成功后才能选择分配权限
		tabSupAssFuc.disableProperty().bind(basic.result);
		
		//设置权限控制
		rightService.registerCheck(basic.btnSaveBasic, "saveRoleBasic");
		rightService.registerCheckTabContent(tabBasic, "saveRoleBasic");
		rightService.registerCheckTabPane(tabPane, tabBasic, "saveRoleBasic");
		
		rightService.registerCheck(funcTab.btnSaveRights, "updateAssignRoleControl");
		rightService.registerCheckTabPane(tabPane, tabAssFuc, "updateAssignRoleControl", "queryAssignRoleControl");
		
		rightService.registerCheck(superFuncTab.btnSaveRights, "updateAssignRoleSuperControl");
		rightService.registerCheckTabPane(tabPane, tabSupAssFuc, "updateAssignRoleSuperControl", "queryAssignRoleSuperControl");
		
		// Each time a function tab is selected its data is reloaded in the background; selecting
		// the basic tab starts no load.
		tabPane.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue)->{
			Tab now = newValue;
			if(now !=null)
			{
			   if(tabAssFuc.equals(now))
				   executor.execute(()-> funcTab.initValue());
			   else if(tabSupAssFuc.equals(now))
				   executor.execute(()-> superFuncTab.initValue());
		    }
		});
	}

	@Override
	public ButtonType[] getTypes() {
        return new ButtonType[] {ButtonType.CANCEL};
	}
	
	public Party getParty() {
		return party;
	}

	public void setParty(Party party) {
		this.party = party;
	}
	/**
	 * 获取新建的角色id
	 */
	public String getNewRoleId()
	{
		// Returns an empty string until the basic tab adds a role.
		return basic.getNewRoleId();
	}

}
