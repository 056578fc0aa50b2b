/*
 * A dialog that hosts two tabs for one party: basic details and party control. It must receive the
 * party through setParty before initialize runs, because initialize places it in the shared model
 * for the tab contents to read. It then links each tab's save button and the tab itself to
 * permission checks.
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

public class UpdatePartyDialog extends DialogObj {

	@FXML
	private Tab tabBasic;
	@FXML
	private Tab tabPartyControl;
	@FXML
	private TabPane tabPane;

	@Inject
	private MObjFactory of;

	private Party party;

	@Inject
	private IUiRightService model;

	@Inject
	private PartyMngModel partyModel;

	@Override
	public ButtonType[] getTypes() {
		// Cancel is the dialog's only button, and saving is done with each tab's own save button.
		return new ButtonType[]{ButtonType.CANCEL};
	}

	@FXML
	public void initialize() {
		// This must come before UpdatePartyBasic is created, because that tab reads the common
		// party from the model in its own initialize.
		partyModel.setCommonParty(party);
		UpdatePartyBasic b = of.create(UpdatePartyBasic.class);
		tabBasic.setContent(b.content);
		PartyControlTabContent c = of.create(PartyControlTabContent.class);
		tabPartyControl.setContent(c.content);

		// Each save button and its tab content are checked against the tab's save permission. The
		// tab pane check is also given the matching look permission.
		model.registerCheck(b.btnSaveBasic, "savePartyBasic");
		model.registerCheckTabContent(tabBasic, "savePartyBasic");
		model.registerCheckTabPane(tabPane, tabBasic, "savePartyBasic", "lookPartyBasic");
		model.registerCheck(c.btnSavePartyControl, "savePartyControl");
		model.registerCheckTabContent(tabPartyControl, "savePartyControl");
		model.registerCheckTabPane(tabPane, tabPartyControl, "savePartyControl", "lookPartyControl");

	}

	public Party getParty() {
		return party;
	}

	public void setParty(Party party) {
		this.party = party;
	}

}
