/*
 * Builds the post edit dialog. It places the post on PostMngModel, fills each tab with a content
 * object created through MObjFactory, and registers each tab and save button with IUiRightService
 * under named rights. setPostUpdate must be called before initialize runs, because initialize
 * reads the post's id and hands the post to the model, which UpdatePostBasic reads from when it is
 * created. The dialog itself offers only Cancel; saving happens through the buttons inside the
 * tabs.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Post;
import cms.tmx.manage.models.PostMngModel;
import cms.tmx.rights.IUiRightService;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import javax.inject.Inject;

public class UpdatePostDialog extends DialogObj {
	@FXML
	private Tab tabBasic;
	@FXML
	private Tab tabAssRole;
	@FXML
	private Tab tabAssAccnt;
	@FXML
	private Tab tabAssPortfolio;
	@FXML
	private Tab tabPostControl;
	@FXML
	private Tab tabAssAssetGrp;
	@FXML
	private TabPane tabPane;

	@Inject
	private PostMngModel postModel;

	@Inject
	private IUiRightService model;

	@Inject
	private MObjFactory of;

	private Post postUpdate;

	@FXML
	public void initialize() {

		// Done first so the tab contents created below find this post on the model.
		this.postModel.setCommonPost(postUpdate);
		
		// 该岗位不显示基本信息页
		if("P0000001".equals(postUpdate.getId())){
			tabPane.getTabs().remove(tabBasic);
		}else{
			UpdatePostBasic basic = of.create(UpdatePostBasic.class);
			this.tabBasic.setContent(basic.content);			
			// The basic tab is registered three ways under savePostBasic: by its save button, by
			// its content, and by its place in the tab pane.
			this.model.registerCheck(basic.btnSaveBasic,
					new String[] { "savePostBasic" });
			this.model.registerCheckTabContent(tabBasic,
					new String[] { "savePostBasic" });
			this.model.registerCheckTabPane(tabPane, tabBasic,
					new String[] { "savePostBasic" });
		}
		

		PostRelateRoleTabContent roleTab = of
				.create(PostRelateRoleTabContent.class);
		this.tabAssRole.setContent(roleTab.content);

		PostRelateAccountTabContent accountTab = of
				.create(PostRelateAccountTabContent.class);
		this.tabAssAccnt.setContent(accountTab.content);

		PostRelatePortfolioTabContent portfolioTab = of
				.create(PostRelatePortfolioTabContent.class);
		this.tabAssPortfolio.setContent(portfolioTab.content);
		
		PostRelateAssetGrpTabContent assetGrpTab = of
				.create(PostRelateAssetGrpTabContent.class);
		this.tabAssAssetGrp.setContent(assetGrpTab.content);
		
		PostControlTabContent controlTab = of.create( PostControlTabContent.class);
		this.tabPostControl.setContent( controlTab.content);

		// Each relation tab pairs its save button with an update right and its tab with both the
		// query and the update right; the control tab uses lookPostControl and savePostControl the
		// same way.
		this.model.registerCheck( roleTab.btnSave, new String[]{"updatePostRealteRoleControl"} );
		this.model.registerCheckTabPane(tabPane, tabAssRole,
				new String[] { "queryPostRealteRoleControl" , "updatePostRealteRoleControl"});

		this.model.registerCheck( accountTab.btnSave, new String[]{"updatePostRealateAccountControl"} );
		this.model.registerCheckTabPane(tabPane, tabAssAccnt,
				new String[] { "queryPostRealateAccountControl" , "updatePostRealateAccountControl"});

		this.model.registerCheck( portfolioTab.btnSave, new String[]{"updatePostRealatePortfolioControl"} );
		this.model.registerCheckTabPane(tabPane, tabAssPortfolio,
				new String[] { "queryPostRealatePortfolioControl" , "updatePostRealatePortfolioControl"});

		this.model.registerCheck( assetGrpTab.btnSave, new String[]{"updatePostRealateAssetGrpControl"} );
		this.model.registerCheckTabPane(tabPane, tabAssAssetGrp,
				new String[] { "queryPostRealateAssetGrpControl" , "updatePostRealateAssetGrpControl"});
		
		this.model.registerCheck( controlTab.btnSave, new String[]{"savePostControl"} );
		this.model.registerCheckTabPane(tabPane, tabPostControl,
				new String[] { "lookPostControl" , "savePostControl"});
	}

	@Override
	public ButtonType[] getTypes() {
		return new ButtonType[] { ButtonType.CANCEL };
	}
	/******************************************************************************
	 * @getter & setter
	 ******************************************************************************/
	public Post getPostUpdate() {
		return postUpdate;
	}

	public void setPostUpdate(Post postUpdate) {
		this.postUpdate = postUpdate;
	}

}
