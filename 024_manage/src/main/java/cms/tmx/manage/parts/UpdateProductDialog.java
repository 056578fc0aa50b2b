/*
 * Builds the product edit dialog. It puts the given product on ProductMngModel, fills five tabs
 * with content objects from MObjFactory, and registers their save buttons and tabs with
 * IUiRightService under save, look, update and query right names. setProduct must be called before
 * initialize, because the model receives the product before the tab contents are created.
 * Selecting the account or workflow tab loads that tab's defaults on the injected ExecutorService
 * each time it is selected. The dialog shows only Cancel; saving is done through each tab's own
 * button.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Party;
import cms.tmx.entity.Product;
import cms.tmx.manage.models.ProductMngModel;
import cms.tmx.rights.IUiRightService;

import java.util.concurrent.ExecutorService;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class UpdateProductDialog extends DialogObj {
	@FXML
	private Tab tabBasic;
	@FXML
	private Tab tabBench;
	@FXML
	private Tab tabAssAccnt;
	@FXML
	private Tab tabFlowSetting;
	@FXML
	private Tab tabExtraAsset;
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
	private Product product;

	@FXML
	public void initialize() {

		// Set before any tab content is created, because UpdateProductBasic fills its working
		// product from the model's product in its initialize.
		this.productModel.setCommonProduct(this.product);

		UpdateProductBasic basic = of.create(UpdateProductBasic.class);
		this.tabBasic.setContent(basic.content);
		
		AddProductBench bench = of.create(AddProductBench.class);
		this.tabBench.setContent(bench.content);

		ProductRelateAccountTabContent accountTab = of.create(ProductRelateAccountTabContent.class);
		this.tabAssAccnt.setContent(accountTab.content);

		ProductWorkFlowTabContent flowTab = of.create(ProductWorkFlowTabContent.class);
		this.tabFlowSetting.setContent(flowTab.content);

		AddExtraAssetTabContent extraAssetTab = of.create(AddExtraAssetTabContent.class);
		this.tabExtraAsset.setContent(extraAssetTab.content);

		// The basic tab needs saveProductBasic for its button and content, while the tab itself is
		// checked against both saveProductBasic and lookProductBasic; the bench tab follows the
		// same save and look pairing.
		this.model.registerCheck(basic.btnSaveBasic, new String[]{"saveProductBasic"} );
		this.model.registerCheckTabContent(this.tabBasic, new String[]{"saveProductBasic"} );
		this.model.registerCheckTabPane(this.tabPane, this.tabBasic, new String[]{"saveProductBasic" , "lookProductBasic"});
		
		this.model.registerCheck( bench.btnSaveBasic , new String[]{"saveProductBench"} );
		this.model.registerCheckTabPane(this.tabPane, this.tabBench, new String[]{"saveProductBench" , "lookProductBench"});

		// The account, workflow and extra asset tabs pass a single update right to registerCheck
		// for their buttons and an update and query pair for the tab.
		this.model.registerCheck(accountTab.btnSave,"updateProductRelateAccountControl");
		this.model.registerCheckTabPane(this.tabPane, this.tabAssAccnt,
			new String[] { "updateProductRelateAccountControl" , "queryProductRelateAccountControl" } );

		this.model.registerCheck(flowTab.btnSave, "updateProductWorkFlowControl");
		this.model.registerCheckTabPane(this.tabPane, this.tabFlowSetting,
			new String[] { "updateProductWorkFlowControl" , "queryProductWorkFlowControl" } );

		this.model.registerCheck(extraAssetTab.btnSave, "updateProductExtraAssetControl");
		this.model.registerCheckTabPane(this.tabPane, this.tabExtraAsset,
			new String[] { "updateProductExtraAssetControl" , "queryProductExtraAssetControl" } );

		
		// 选择 Tab 页触发行为
		this.tabPane.getSelectionModel().selectedItemProperty().addListener( (ChangeListener<Tab>) (observable, old, now) -> {

			// A null selection is ignored; defaults are loaded off the calling thread every time
			// the tab is selected, not only the first time, and a tab already selected when the
			// listener is added triggers nothing until the selection changes.
			if( now != null ) {

				if( this.tabAssAccnt.equals( now )) {

					this.exe.execute( accountTab::initDefaultValue );
				}
				else if( this.tabFlowSetting.equals( now ) ){
					
					this.exe.execute( flowTab::initDefaultValue );
				}
			}
		});

	}

	/**
	 * 对话框按钮，仅有取消
	 * 
	 * @return 按钮类型
	 */
	@Override
	public ButtonType[] getTypes() {
		return new ButtonType[] { ButtonType.CANCEL };
	}
	
	/******************************************************************************
	 * getter & setter
	 ******************************************************************************/
	

	/**
	 * @return the party
	 */
	public Party getParty() {
		return party;
	}

	/**
	 * @param party
	 *            the party to set
	 */
	public void setParty(Party party) {
		this.party = party;
	}

	/**
	 * @return the product
	 */
	public Product getProduct() {
		return product;
	}

	/**
	 * @param product
	 *            the product to set
	 */
	public void setProduct(Product product) {
		this.product = product;
	}
}
