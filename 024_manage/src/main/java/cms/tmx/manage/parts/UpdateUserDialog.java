/*
 * Builds the user-editing dialog from three tabs (basic data, post privileges and user control),
 * each filled by content that the object factory creates. Save buttons and tabs are registered
 * with the right service under their keys. The results of two of those registrations decide
 * whether the basic form stays editable.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.User;
import cms.tmx.manage.models.UserMngModel;
import cms.tmx.rights.IUiRightService;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateUserDialog extends DialogObj {
	
	@FXML 
	private Tab tabBasic;
	@FXML 
	private Tab tabAssPost;
	@FXML 
	private Tab tabUserControl;
	@FXML 
	private TabPane tabPane;
	
	@Inject private IUiRightService model;
	@Inject private UserMngModel userModel;
	@Inject private MObjFactory of;
	
	
	private User user;

	private static final Logger logger = LogManager.getLogger(UpdateUserDialog.class);

	@FXML
	public void initialize() {

		// setUser must come first: UpdateUserBasic.initialize reads the user back from this shared
		// model, so it is set before any tab content is created.
		userModel.setCommonUser(user);
		
		UpdateUserBasic b = of.create(UpdateUserBasic.class);
		tabBasic.setContent(b.content);
		
		

		UserPrivilegeTabContent c = of.create(UserPrivilegeTabContent.class);
		tabAssPost.setContent(c.content);
		
		UserControlTabContent d = of.create(UserControlTabContent.class);
		tabUserControl.setContent(d.content);
		
		
		model.registerCheck(b.btnSaveBasic,"saveUserBasic");
		// The result is kept for the reset-password case below.
		boolean registerCheckTabContent = model.registerCheckTabContent(tabBasic, "saveUserBasic");
		model.registerCheckTabPane(tabPane, tabBasic, "saveUserBasic","lookUserBasic");
		
		model.registerCheck(c.btnSaveRights, "updateUserRealtePostControl");
		model.registerCheckTabPane(tabPane,tabAssPost,"updateUserRealtePostControl","queryUserRealtePostControl");
		
		model.registerCheck(d.btnSaveUserControl, "saveUserControl");
		model.registerCheckTabContent(tabUserControl,"saveUserControl");
		model.registerCheckTabPane(tabPane, tabUserControl, "saveUserControl","lookUserControl");
		
		// may reset the password but not edit the basics: keep the reset button usable, lock the form
		boolean registerCheckReset = model.registerCheck(b.getBtnResetPwd(),"resetPwdControl");
		// Only the pair reset true and content false acts here; for example, both true, or reset
		// false, leaves the basic tab untouched.
		if(registerCheckReset && !registerCheckTabContent){
			b.content.setDisable(false);
			b.getPane().setDisable(true);
		}
	}

	@Override
	public ButtonType[] getTypes() {
		return new ButtonType[] { ButtonType.CANCEL };
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
}
