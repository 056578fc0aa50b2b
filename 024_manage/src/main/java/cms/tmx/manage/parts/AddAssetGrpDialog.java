/*
 * Builds the add-asset-group dialog from four tabs: the basic tab from AddAssetGrpBasic and three
 * assignment tabs for accounts, products and portfolios. setParty must be called before
 * initialize, because the party is pushed into the shared AssetGrpMngModel that the basic tab
 * reads while it is created. The assignment tabs follow the basic tab's result flag, and once the
 * first save turns it false, the listener keeps only the tab that matches the saved group's type.
 * Each save button and tab is registered with the rights service under its right names.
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

public class AddAssetGrpDialog extends DialogObj {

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
	private AssetGrpMngModel assetGrpMngModel;
	@Inject
	private IUiRightService model;
	@Inject
	private MObjFactory of;
	
	private Party party;
	
	AddAssetGrpBasic b;
	
	
	@FXML
	public void initialize() {
		// This must precede the creation of b, because AddAssetGrpBasic.initialize reads the
		// parent party from this model.
		assetGrpMngModel.setParentParty(party);
	
		b = of.create(AddAssetGrpBasic.class);
		tabBasic.setContent(b.content);
		
		AssetGrpAccntTabContent c = of.create(AssetGrpAccntTabContent.class);
		tabExtAccnt.setContent(c.content);
		tabExtAccnt.disableProperty().bind(b.result);
		
		AssetGrpProductTabContent d = of.create(AssetGrpProductTabContent.class);
		tabProduct.setContent(d.content);
		tabProduct.disableProperty().bind(b.result);
		
		AssetGrpPortfolioTabContent e = of.create(AssetGrpPortfolioTabContent.class);
		tabPortfolio.setContent(e.content);
		tabPortfolio.disableProperty().bind(b.result);
		
		model.registerCheck(b.btnSaveBasic, "saveAssetGrpBasic");
		model.registerCheckTabContent(tabBasic, "saveAssetGrpBasic");
		model.registerCheckTabPane(tabPane, tabBasic, "saveAssetGrpBasic");
		
		model.registerCheck(c.btnSave, "updateAssetGrpAssignAccntControl");
		model.registerCheckTabPane(tabPane, tabExtAccnt, "updateAssetGrpAssignAccntControl", "queryAssetGrpAssignAccntControl");
		
		model.registerCheck(d.btnSave, "updateAssetGrpAssignProductControl");
		model.registerCheckTabPane(tabPane, tabProduct, "updateAssetGrpAssignProductControl", "queryAssetGrpAssignProductControl");
		
		model.registerCheck(e.btnSave, "updateAssetGrpAssignPortfolioControl");
		// The save button and the tab are registered under the same right name here, like the
		// other tabs.
		model.registerCheckTabPane(tabPane, tabPortfolio, "updateAssetGrpAssignPortfolioControl", "queryAssetGrpAssignPortfolioControl");
		
		// When result turns false, the type raw value picks the tab to keep: "1" keeps the account
		// tab, "2" keeps the product tab, and any other value keeps the portfolio tab. Removed
		// tabs are never added back.
		b.result.addListener((ob, old, now) ->{
			if(now != null) {
				if(now) {
						tabExtAccnt.disableProperty().set(true);
						tabProduct.disableProperty().set(true);
						tabPortfolio.disableProperty().set(true);
				}else {
					AssetGrp assetGrp = b.getAssetGrp();
					if ("1".equals(assetGrp.getType().getRaw())) {
						tabPane.getTabs().remove(tabProduct);
						tabPane.getTabs().remove(tabPortfolio);
					} else if ("2".equals(assetGrp.getType().getRaw())) {
						tabPane.getTabs().remove(tabExtAccnt);
						tabPane.getTabs().remove(tabPortfolio);
					} else {
						tabPane.getTabs().remove(tabExtAccnt);
						tabPane.getTabs().remove(tabProduct);
					}
				}
			}
		});
	}
	/**
	 * 新增资产组形同虚设 只有CANCEL
	 */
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
	public String getNewAssetGrpId() {
		// Delegates to the basic tab, which returns an empty string until a group has been saved.
		return b.getNewAssetGrpId();
	}
	
}
