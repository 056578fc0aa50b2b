/*
 * Opens an asset group for editing. It publishes the group to AssetGrpMngModel, embeds the
 * basic-info tab, and shows at most one assignment tab, chosen by the group's type raw code.
 * setAssetGrp must be called before initialize, which reads assetGrp.getType(). Rights for each
 * save button and tab are registered with IUiRightService, each tab pairing a save right with a
 * look or query right.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Party;
import cms.tmx.entity.trade.AssetGrp;
import cms.tmx.manage.models.AssetGrpMngModel;
import cms.tmx.rights.IUiRightService;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import javax.inject.Inject;

public class UpdateAssetGrpDialog extends DialogObj {

	@FXML
	private Tab tabBasic;
	@FXML
	private Tab tabExtAccnt;
	@FXML
	private Tab tabProduct;
	@FXML
	private Tab tabPortfolio;

	@FXML
	private TabPane tabPane;

	@Inject
	private IUiRightService model;

	@Inject
	private AssetGrpMngModel assetGrpMngModel;

	@Inject
	private MObjFactory of;

	private Party party;
	private AssetGrp assetGrp;

	public UpdateAssetGrpDialog() {
	}

	@FXML
	public void initialize() {
		// UpdateAssetGrpBasic.initialize copies from getCommonAssetGrp, so the group has to be in
		// the model before the basic content is created.
		assetGrpMngModel.setCommonAssetGrp(assetGrp);
		// 资产组基本信息
		UpdateAssetGrpBasic basic = of.create(UpdateAssetGrpBasic.class);
		tabBasic.setContent(basic.content);

		// All three assignment tabs come out first and the branch below adds back just one, so a
		// raw code other than "1", "2" or "3" leaves only the basic tab; for example "2" shows
		// only the product tab.
		tabPane.getTabs().remove(tabExtAccnt);
		tabPane.getTabs().remove(tabProduct);
		tabPane.getTabs().remove(tabPortfolio);
		// All three contents are built whatever the type, because their save buttons are
		// registered with the rights service below.
		AssetGrpAccntTabContent accntContent = of.create(AssetGrpAccntTabContent.class);
		AssetGrpProductTabContent productContent = of.create(AssetGrpProductTabContent.class);
		AssetGrpPortfolioTabContent portfolioContent = of
				.create(AssetGrpPortfolioTabContent.class);

		if ("1".equals(assetGrp.getType().getRaw())) {
			tabPane.getTabs().add(tabExtAccnt);
			tabExtAccnt.setContent(accntContent.content);
		} else if ("2".equals(assetGrp.getType().getRaw())) {
			tabPane.getTabs().add(tabProduct);
			tabProduct.setContent(productContent.content);
		} else if ("3".equals(assetGrp.getType().getRaw())) {
			tabPane.getTabs().add(tabPortfolio);
			tabPortfolio.setContent(portfolioContent.content);
		}

		model.registerCheck(basic.btnSaveBasic, "saveAssetGrpBasic");
		model.registerCheckTabContent(tabBasic, "saveAssetGrpBasic");
		model.registerCheckTabPane(tabPane, tabBasic, "saveAssetGrpBasic", "lookAssetGrpBasic");

		model.registerCheck(accntContent.btnSave, "updateAssetGrpAssignAccntControl");
		model.registerCheckTabPane(tabPane, tabExtAccnt, "updateAssetGrpAssignAccntControl", "queryAssetGrpAssignAccntControl");

		model.registerCheck(productContent.btnSave, "updateAssetGrpAssignProductControl");
		model.registerCheckTabPane(tabPane, tabProduct, "updateAssetGrpAssignProductControl",
				"queryAssetGrpAssignProductControl");

		model.registerCheck(portfolioContent.btnSave, "updateAssetGrpAssignPortfolioControl");
		model.registerCheckTabPane(tabPane, tabPortfolio, "updateAssetGrpAssignPortfolioControl",
				"queryAssetGrpAssignPortfolioControl");
	}

	@Override
	public ButtonType[] getTypes() {
		return new ButtonType[] {
				ButtonType.CANCEL };
	}

	public Party getParty() {
		return party;
	}

	public void setParty(Party party) {
		this.party = party;
	}

	public AssetGrp getAssetGrp() {
		return assetGrp;
	}

	public void setAssetGrp(AssetGrp assetGrp) {
		this.assetGrp = assetGrp;
	}

}
