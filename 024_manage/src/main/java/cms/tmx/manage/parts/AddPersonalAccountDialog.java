/*
 * Hosts the add-personal-account dialog with a basic tab and a control tab. initialize passes the
 * owning party to PersonalAccountBasic and loads its values explicitly, then keeps the control tab
 * disabled until the basic tab reports a save. At that point a listener enables the control tab
 * and hands it the saved account. Right checks are registered on the save button and on both tabs.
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

/**
 * 新增人员账户
 */
public class AddPersonalAccountDialog extends DialogObj {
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

    //所属组织
    public Party party;
    PersonalAccountBasic basic;


    @FXML
    public void initialize() {
        basic = of.create(PersonalAccountBasic.class);
        // The party must be set before initValues runs, since initValues is called directly after.
        basic.setParty(party);
        basic.initValues();
        tabBasic.setContent(basic.content);
        PersonalAccountControlTab control = of.create(PersonalAccountControlTab.class);
        // The direct set is superseded by the binding on the next line until the listener below
        // unbinds it.
        tabControl.setDisable(true);
        tabControl.setContent(control.content);
        tabControl.disableProperty().bind(basic.result);
        //权限校验
        model.registerCheck(basic.btnSaveBasic, "savePersonalAccountBasic");
        model.registerCheckTabContent(tabBasic, "savePersonalAccountBasic");
        model.registerCheckTabPane(tabPane, tabBasic, "savePersonalAccountBasic");
        model.registerCheckTabPane(tabPane, tabControl, "savePersonalAccountControl");
        // The binding is removed first because a bound property cannot be set. true disables the
        // tab; false enables it and passes basic.getPersonalAccount() to the control tab so it
        // shows the account just saved.
        basic.result.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                tabControl.disableProperty().unbind();
                if (newValue) {
                    tabControl.disableProperty().set(true);
                } else {
                    tabControl.disableProperty().set(false);
                    PersonalAccount account = basic.getPersonalAccount();
                    control.initValues(account);
                }
            }
        });
    }

    @Override
    public ButtonType[] getTypes() {
        return new ButtonType[]{
                ButtonType.CANCEL
        };
    }

    public Party getParty() {
        return party;
    }

    public void setParty(Party selectParty) {
        this.party = selectParty;
    }

    public String getAccountId() {
        // Delegates to the basic tab, which holds the id of the saved account.
        return basic.getAccountId();
    }

}
