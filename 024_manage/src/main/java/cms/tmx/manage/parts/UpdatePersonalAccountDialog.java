/*
 * Builds the account-edit dialog: one tab holds the basic form and another holds the control form,
 * each tied to save and look rights. initialize reads party and accnt, so they need values when it
 * runs. A listener on the basic form's result disables the control tab while result is true. When
 * it turns false, the tab is enabled and, depending on the saved exchanges, may get new content.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Party;
import cms.tmx.entity.PersonalAccount;
import cms.tmx.rights.IUiRightService;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import javax.inject.Inject;

public class UpdatePersonalAccountDialog extends DialogObj {

	@FXML
	private Tab tabBasic;
	@FXML
	private Tab tabControl;
	@FXML
	private TabPane tabPane;
	@Inject
	private MObjFactory of;
	@Inject
	private IUiRightService model;
	public Party party;
	public PersonalAccount accnt;

	/**
	 * Created in initialize; getAccountId reads through it, so it must not be called earlier.
	 */
	UpdatePersonalAccountBasic basic;

	@FXML
	public void initialize() {
		basic = of.create(UpdatePersonalAccountBasic.class);
		basic.initValues(party, accnt);
		tabBasic.setContent(basic.content);

		PersonalAccountControlTab control = of.create(PersonalAccountControlTab.class);
		control.initValues( accnt);
		tabControl.setContent(control.content);

		// 账户基本信息权限
		model.registerCheck(basic.btnSaveBasic, new String[] { "savePersonalAccountBasic" });
		// The save button and tab content need the save right; the tab's place in the pane accepts
		// the save or look right.
		model.registerCheckTabContent(tabBasic, new String[] { "savePersonalAccountBasic" });
		model.registerCheckTabPane(tabPane, tabBasic,
				new String[] { "savePersonalAccountBasic", "lookPersonalAccountBasic" });

		// 账户控制权限
		model.registerCheck(control.btnSaveUserControl, new String[] { "savePersonalAccountControl" });
		model.registerCheckTabContent(tabControl, new String[] { "savePersonalAccountControl" });
		model.registerCheckTabPane(tabPane, tabControl,
				new String[] { "savePersonalAccountControl", "lookPersonalAccountControl" });

		// Fires only on a change of result: true disables the control tab, while false enables it
		// and chooses its content from the saved exchanges.
		basic.result.addListener((ob, old, now) -> {
			if (now != null) {
				if (now) {
					tabControl.disableProperty().set(true);
				} else {
					tabControl.disableProperty().set(false);
					PersonalAccount account = basic.getPersonalAccount();
					// The Ctp check comes first, so an account with both XCFE and one of these
					// four exchanges gets the Ctp content. With none of them the control form
					// stays.
					if(account.getSecExc().contains("CCFX") || account.getSecExc().contains("XSGE") || account.getSecExc().contains("XDCE") || account.getSecExc().contains("XZCE")){
						CtpSecAccountTabContent obj = of.create(CtpSecAccountTabContent.class);	
						tabControl.setContent(obj.content);
					}else if(account.getSecExc().contains("XCFE")){
						CfetsSecAccountTabContent obj = of.create(CfetsSecAccountTabContent.class);
						tabControl.setContent(obj.content);
					}
				}
			}
		});
	}

	@Override
	public ButtonType[] getTypes() {
		return new ButtonType[] { ButtonType.CANCEL };
	}

	public Party getParty() {
		return party;
	}

	public void setParty(Party selectParty) {
		party = selectParty;
	}
	public String getAccountId() {
		return basic.getAccountId();
	}
	public void initValue(PersonalAccount account, Party party) {
		
	}

	public void setPersonalAccount(PersonalAccount accnt) {
		this.accnt=accnt;
	}
}
