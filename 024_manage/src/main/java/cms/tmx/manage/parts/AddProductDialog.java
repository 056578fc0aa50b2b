/*
 * Builds the create-product dialog. The basic tab is filled first, and the benchmark, related
 * account, workflow and extra asset tabs stay disabled while the basic tab's result property is
 * true. Each tab's save button and the tab itself are registered with the rights service under its
 * own right names. Selecting the related account or workflow tab loads that tab's defaults on the
 * executor. The dialog offers only a cancel button, and the new product id is read back from the
 * basic tab.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Party;
import cms.tmx.manage.models.ProductMngModel;
import cms.tmx.rights.IUiRightService;

import java.util.concurrent.ExecutorService;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**创建产品主程序
*/
@Creatable
public class AddProductDialog extends DialogObj {

	@FXML
	private Tab tabBasic;
	@FXML
	private Tab tabAssAccnt;
	@FXML
	private Tab tabFlowSetting;
	@FXML
	private Tab tabExtraAsset;
	@FXML
	private Tab tabBench;
	
	@FXML
	private TabPane tabPane;

	@Inject
	private ProductMngModel productModel;

	@Inject
	private IUiRightService model;

	@Inject
	private MObjFactory of;

	@Inject
	private ExecutorService exe;

	private Party party;

	AddProductBasic basic;

	@FXML
	public void initialize() {

		// The party is pushed to the model before any tab content is created. It uses the party
		// set when initialize runs, so a later setParty does not reach the model.
		productModel.setParentParty(party);
		basic = of.create(AddProductBasic.class);
		tabBasic.setContent(basic.content);

		// 基准
		AddProductBench bench = of.create(AddProductBench.class);
		tabBench.setContent(bench.content);
		// This is a binding, not a one-time value, so the tab enables as soon as basic.result
		// turns false.
		tabBench.disableProperty().bind(basic.result);

		//关联账户
		ProductRelateAccountTabContent relateAccount = of.create(ProductRelateAccountTabContent.class);
		tabAssAccnt.setContent(relateAccount.content);
		tabAssAccnt.disableProperty().bind(basic.result);
		//工作流
		ProductWorkFlowTabContent workFlow = of.create(ProductWorkFlowTabContent.class);
		tabFlowSetting.setContent(workFlow.content);
		tabFlowSetting.disableProperty().bind(basic.result);
		//外围资产
		AddExtraAssetTabContent extraAsset = of.create(AddExtraAssetTabContent.class);
		tabExtraAsset.setContent(extraAsset.content);
		tabExtraAsset.disableProperty().bind(basic.result);

		model.registerCheck(basic.btnSaveBasic, "saveProductBasic");
		model.registerCheckTabContent(tabBasic, "saveProductBasic");
		model.registerCheckTabPane(tabPane, tabBasic, "saveProductBasic");
		
		model.registerCheck(bench.btnSaveBasic, "saveProductBench");
		// The benchmark tab is registered with both a save right and a look right. The bench
		// content also registers its own add button.
		model.registerCheckTabPane(tabPane, tabBench, "saveProductBench", "lookProductBench");
		
		model.registerCheck(relateAccount.btnSave, "updateProductRelateAccountControl");
		model.registerCheckTabPane(tabPane, tabAssAccnt, "updateProductRelateAccountControl", "queryProductRelateAccountControl");
		model.registerCheck(workFlow.btnSave, "updateProductWorkFlowControl");
		model.registerCheckTabPane(tabPane, tabFlowSetting, "updateProductWorkFlowControl", "queryProductWorkFlowControl");
		model.registerCheck(extraAsset.btnSave, "updateProductExtraAssetControl");
		model.registerCheckTabPane(tabPane, tabExtraAsset, "updateProductExtraAssetControl", "queryProductExtraAssetControl");
		
		tabPane.getSelectionModel().selectedItemProperty().addListener((observable, old, now) -> {
			if (now != null) {
				if (tabAssAccnt.equals(now)) {
					// Loading runs off the FX thread and repeats every time the tab is selected
					// again.
					exe.execute(() -> {
						relateAccount.initDefaultValue();
					});
				} else if (tabFlowSetting.equals(now)) {
					exe.execute(() -> {
						//工作流
						workFlow.initDefaultValue();
					});
				}
			}
		});
	}

	// 需要当前窗口的弹出类型
	@Override
	public ButtonType[] getTypes() {
		// Only cancel is offered, because saving happens through each tab's own button.
		return new ButtonType[] { ButtonType.CANCEL };
	}

	public Party getParty() {
		return party;
	}

	public void setParty(Party party) {
		this.party = party;
	}

	public String getNewProductId() {
		// Delegates to the basic tab created in initialize.
		return basic.getProductId();
	}
}
