/*
 * Dialog for creating a post, built from six tabs whose contents are created through the object
 * factory. initialize hands the parent party to the shared post model and places the basic-data
 * form in the first tab. It fills the other five tabs with the related-role, account, portfolio,
 * asset-group and control forms and binds each of their disabled states to the basic form's result
 * flag. It then registers the tabs and the save buttons with the UI rights service under function
 * codes. The dialog itself offers only Cancel; saving happens through the buttons inside the tabs.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Party;
import cms.tmx.manage.models.PostMngModel;
import cms.tmx.rights.IUiRightService;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import javax.inject.Inject;

public class AddPostDialog extends DialogObj {

    @FXML
    private Tab tabBasic;

    @FXML
    private Tab tabAssRole;

    @FXML
    private Tab tabAssAccnt;

    @FXML
    private Tab tabAssPortfolio;

    @FXML
    private Tab tabAssAssetGrp;

    @FXML
    private Tab tabPostControl;

    @FXML
    private TabPane tabPane;

    /**
     * Shared with AddPostBasic, which reads the parent party from it and stores the new post in
     * it.
     */
    @Inject
    private PostMngModel postModel;

    @Inject
    private IUiRightService model;

    @Inject
    private MObjFactory of;

    /**
     * Must be set through setParty before initialize runs, since initialize reads it only once.
     */
    private Party party;

    AddPostBasic basicContent;

    @FXML
    public void initialize(){
        // Placed in the model before the tab contents are created, because AddPostBasic.initialize
        // reads it back with getParentParty.
        postModel.setParentParty(party);

        // 基本信息
        basicContent = of.create(AddPostBasic.class);
        tabBasic.setContent(basicContent.content);

        // 岗位角色管理
        PostRelateRoleTabContent roleContent = of.create(PostRelateRoleTabContent.class);
        tabAssRole.setContent(roleContent.content);
        // The flag stays true until the basic form saves successfully, so this tab and the
        // following ones stay disabled until the post exists.
        tabAssRole.disableProperty().bind(basicContent.result);

        // 岗位关联账号
        PostRelateAccountTabContent accountContent = of.create(PostRelateAccountTabContent.class);
        tabAssAccnt.setContent(accountContent.content);
        tabAssAccnt.disableProperty().bind(basicContent.result);

        // 岗位关联投资组合
        PostRelatePortfolioTabContent portfolioContent = of.create(PostRelatePortfolioTabContent.class);
        tabAssPortfolio.setContent(portfolioContent.content);
        tabAssPortfolio.disableProperty().bind(basicContent.result);

        // 岗位关联资产组
        PostRelateAssetGrpTabContent assetGrpContent = of.create(PostRelateAssetGrpTabContent.class);
        tabAssAssetGrp.setContent(assetGrpContent.content);
        tabAssAssetGrp.disableProperty().bind(basicContent.result);

        // 岗位功能控制
        PostControlTabContent postControlContent = of.create(PostControlTabContent.class);
        tabPostControl.setContent(postControlContent.content);
        tabPostControl.disableProperty().bind(basicContent.result);

        // basic tab权限控制
        model.registerCheck(basicContent.btnSaveBasic,"savePostBasic");
        model.registerCheckTabContent(tabBasic,"savePostBasic");
        model.registerCheckTabPane(tabPane,tabBasic,"savePostBasic");

        // 岗位角色功能控制
        model.registerCheck(roleContent.btnSave,"updatePostRealteRoleControl");
        model.registerCheckTabPane(tabPane,tabAssRole,"queryPostRealteRoleControl","updatePostRealteRoleControl");

        // 关联账号功能管控
        model.registerCheck(accountContent.btnSave,"updatePostRealateAccountControl");
        model.registerCheckTabPane(tabPane,tabAssAccnt,"queryPostRealateAccountControl","updatePostRealateAccountControl");

        // 关联投资组合tab权限管控
        model.registerCheck(portfolioContent.btnSave,"updatePostRealatePortfolioControl");
        model.registerCheckTabPane(tabPane,tabAssPortfolio,"queryPostRealatePortfolioControl","updatePostRealatePortfolioControl");

        // 关联资产组功能管控
        model.registerCheck(assetGrpContent.btnSave,"updatePostRealateAssetGrpControl");
        model.registerCheckTabPane(tabPane,tabAssAssetGrp,"queryPostRealateAssetGrpControl","updatePostRealateAssetGrpControl");

        // 岗位功能控制主页签显示功能控制
        model.registerCheck(postControlContent.btnSave,"savePostControl");
        model.registerCheckTabPane(tabPane,tabPostControl,"lookPostControl","savePostControl");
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
     * Empty until the basic form has added a post; available only after initialize has created
     * basicContent.
     */
    public String getNewPostId(){
        return basicContent.getNewPostId();
    }

}
