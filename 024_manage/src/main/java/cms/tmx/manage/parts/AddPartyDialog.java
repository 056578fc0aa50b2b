/*
 * Hosts the add-organization dialog with a basic tab and a party-control tab. initialize puts the
 * parent party into the shared PartyMngModel before creating AddPartyBasic, which reads it from
 * there, so setParty must already have been called. The control tab stays disabled until the basic
 * tab's first successful save, and right checks are registered on buttons, tab contents and tabs.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Party;
import cms.tmx.manage.models.PartyMngModel;
import cms.tmx.rights.IUiRightService;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import javax.inject.Inject;

/**
 * 新增组织
 */
public class AddPartyDialog extends DialogObj {
    @FXML
    private Tab tabBasic;
    @FXML
    private Tab tabPartyControl;
    @FXML
    private TabPane tabPane;

    @Inject
    private MObjFactory of;
    @Inject
    private IUiRightService model;
    @Inject
    private PartyMngModel partyModel;

    private Party party;
    AddPartyBasic basic;


    @FXML
    public void initialize() {
        partyModel.setParentParty(party);
        basic = of.create(AddPartyBasic.class);
        tabBasic.setContent(basic.content);
        PartyControlTabContent control = of.create(PartyControlTabContent.class);
        tabPartyControl.setContent(control.content);
        // The control tab is disabled while basic.result is true, which lasts until AddPartyBasic
        // saves successfully.
        tabPartyControl.disableProperty().bind(basic.result);
        //权限校验
        model.registerCheck(basic.btnSaveBasic, "savePartyBasic");
        model.registerCheckTabContent(tabBasic, "savePartyBasic");
        model.registerCheckTabPane(tabPane, tabBasic, "savePartyBasic");
        model.registerCheck(control.btnSavePartyControl, "savePartyControl");
        model.registerCheckTabContent(tabPartyControl, "savePartyControl");
        model.registerCheckTabPane(tabPane, tabPartyControl, "savePartyControl", "lookPartyControl");
    }

    @Override
    public ButtonType[] getTypes() {
        // Only Cancel is offered; saving happens through the buttons inside the tabs.
        return new ButtonType[]{
                ButtonType.CANCEL
        };
    }

    public Party getParty() {
        return party;
    }

    public void setParty(Party party) {
        this.party = party;
    }

    /**
     * Returns an empty string until the basic tab has added the party.
     */
    public String getNewPartyId() {
        return basic.getNewPartyId();
    }

}
