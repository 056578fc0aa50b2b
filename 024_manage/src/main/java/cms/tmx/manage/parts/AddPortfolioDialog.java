/*
 * Builds the portfolio creation dialog from four tab contents: basic information, benchmark,
 * related accounts and workflow. The last three tabs have their disabled state bound to the basic
 * content's result, so they follow the state of the basic part. Each save button and tab is
 * registered with the rights service under its own right names, and the dialog offers only a
 * cancel button. The parent party is passed to the model when initialize runs, so setParty must be
 * called before then for the model to receive it.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Party;
import cms.tmx.manage.models.PortfolioMngModel;
import cms.tmx.rights.IUiRightService;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import javax.inject.Inject;

public class AddPortfolioDialog extends DialogObj {

	// Tab
	@FXML
	private Tab tabBasic;
	@FXML
	private Tab tabAssAccnt;
	@FXML
	private Tab tabFlowSetting;
	@FXML
	private Tab tabBench;
	@FXML
	private TabPane tabPane;

	@Inject
	private PortfolioMngModel portfolioModel;
	@Inject
	private IUiRightService model;
	@Inject
	private MObjFactory of;

	// 上级 Party
	private Party party;
	// Basic
	AddPortfolioBasic basic;

	@FXML
	public void initialize() {
		portfolioModel.setParentParty(party);
		// Basic 基本信息
		basic = of.create(AddPortfolioBasic.class);

		tabBasic.setContent(basic.content);
		AddPortfolioBench bench = of.create(AddPortfolioBench.class);

		tabBench.setContent(bench.content);
		// The cast to a raw ObservableValue lets the disabled property follow basic.result
		// directly.
		tabBench.disableProperty().bind((ObservableValue) basic.result);

		PortfolioRelateAccountTabContent accountContent = of.create(PortfolioRelateAccountTabContent.class);

		tabAssAccnt.setContent(accountContent.content);
		tabAssAccnt.disableProperty().bind((ObservableValue) basic.result);

		PortfolioWorkFlowTabContent workFlowContent = of.create(PortfolioWorkFlowTabContent.class);

		tabFlowSetting.setContent(workFlowContent.content);
		tabFlowSetting.disableProperty().bind((ObservableValue) basic.result);

		model.registerCheck(basic.btnSaveBasic, new String[] { "savePortfolioBasic" });
		model.registerCheckTabContent(tabBasic, new String[] { "savePortfolioBasic" });
		model.registerCheckTabPane(tabPane, tabBasic, new String[] { "savePortfolioBasic" });

		model.registerCheck(bench.btnSaveBasic, new String[] { "savePortfolioBench" });
		// Either the save or the look right is enough to register the tab, while its save button
		// needs the save right.
		model.registerCheckTabPane(tabPane, tabBench, new String[] { "savePortfolioBench", "lookPortfolioBench" });

		model.registerCheck(accountContent.btnSave, new String[] { "updatePortfolioAssignAccntControl" });
		model.registerCheckTabPane(tabPane, tabAssAccnt,
				new String[] { "updatePortfolioAssignAccntControl", "queryPortfolioAssignAccntControl" });

		// The button checks the portfolio workflow update right, while the tab checks the
		// portfolio workflow rights.
		model.registerCheck(workFlowContent.btnSave, new String[] { "updatePortfolioWorkFlowControl" });
		model.registerCheckTabPane(tabPane, tabFlowSetting,
				new String[] { "updatePortfolioWorkFlowControl", "queryPortfolioWorkFlowControl" });
	}

	@Override
	public ButtonType[] getTypes() {
		return new ButtonType[] { ButtonType.CANCEL };
	}

	public Party getParty() {
		return party;
	}

	public void setParty(Party party) {
		this.party = party;
	}

	/**
	 * Delegates to the basic content, so it needs initialize to have run.
	 */
	public String getNewPortfolioId() {
		return basic.getNewPortfolioId();
	}
}
