/*
 * Builds a three-tab dialog for adding a user, with the basic-info content in the first tab and
 * post and user-control contents in the other two. The later two tabs are disabled whenever the
 * basic part's result property is true. Each tab and its save button are registered with the
 * rights service under operation keys. Only Cancel is offered as a dialog button.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MObjFactory;
import cms.tmx.rights.IUiRightService;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import javax.inject.Inject;

public class AddUserDialog extends DialogObj {

	@FXML
	private Tab tabBasic;
	@FXML
	private Tab tabAssPost;
	@FXML
	private Tab tabUserControl;
	@FXML
	private TabPane tabPane;
	/* ----------------- 基本信息和岗位Start -----------------*/
	@Inject
	private IUiRightService model;

	@Inject
	private MObjFactory of;

	AddUserBasic basic;

	/* ----------------- 基本信息和岗位End -----------------*/
	@FXML
	public void initialize() {
		basic = of.create(AddUserBasic.class);
		tabBasic.setContent(basic.content);;
		UserPrivilegeTabContent privilege = of.create(UserPrivilegeTabContent.class);
		tabAssPost.setContent(privilege.content);
		// Bound rather than set once, so the tab follows basic.result for the dialog's lifetime;
		// calling setDisable on it elsewhere would throw, because a bound property cannot be set.
		tabAssPost.disableProperty().bind(basic.result);
		UserControlTabContent userControl = of.create(UserControlTabContent.class);
		tabUserControl.setContent(userControl.content);
		tabUserControl.disableProperty().bind(basic.result);
		
		
		model.registerCheck(basic.btnSaveBasic, "saveUserBasic");
		model.registerCheckTabContent(tabBasic, "saveUserBasic");
		model.registerCheckTabPane(tabPane, tabBasic, "saveUserBasic");
		

		model.registerCheck(privilege.btnSaveRights, "updateUserRealtePostControl");
		// Unlike the other two tabs, the post tab gets no tab-content check, only the pane check
		// with the update and query keys.
		model.registerCheckTabPane(tabPane, tabAssPost, "updateUserRealtePostControl","queryUserRealtePostControl");
		
		
		model.registerCheck(userControl.btnSaveUserControl, "saveUserControl");
		model.registerCheckTabContent(tabUserControl, "saveUserControl");
		model.registerCheckTabPane(tabPane, tabUserControl, "saveUserControl","lookUserControl");
	}

	@Override
	public ButtonType[] getTypes() {
		return new ButtonType[]{ButtonType.CANCEL};
	}



	/**
	 * Delegates to the basic part, so this works only after initialize has created it; before that
	 * basic is null.
	 */
	public String getNewUserId() {
		return basic.getNewUserId();
	}
}
