/*
 * Builds the portfolio edit dialog from four tabs: basic settings, benchmark, related accounts and
 * workflow settings. initialize stores the portfolio in the shared PortfolioMngModel before
 * creating the tab contents, because those contents read it as the common portfolio when they are
 * created. The portfolio field must therefore be set before initialize runs. Each tab's save
 * button and the tab itself are then registered with IUiRightService under a save right and a view
 * right.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Party;
import cms.tmx.entity.Portfolio;
import cms.tmx.manage.models.PortfolioMngModel;
import cms.tmx.rights.IUiRightService;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import javax.inject.Inject;

public class UpdatePortfolioDialog extends DialogObj {

    @FXML
    private Tab tabBasic;
    @FXML
    private Tab tabBench;
    @FXML
    private Tab tabAssAccnt;
    // 流程设置tab
    @FXML
    private Tab tabFlowSetting;

    @FXML
    private TabPane tabPane;

    @Inject
    private PortfolioMngModel portfolioModel;

    @Inject
    private IUiRightService model;

    @Inject
    private MObjFactory of;

    private Party party;
    private Portfolio portfolio;

    @FXML
    public void initialize() {
        // Must come before the tab contents are created: UpdatePortfolioBasic copies the common
        // portfolio in its own initialize.
        portfolioModel.setCommonPortfolio(portfolio);
        UpdatePortfolioBasic basic = of.create(UpdatePortfolioBasic.class);
        tabBasic.setContent(basic.content);

        AddPortfolioBench bench = of.create(AddPortfolioBench.class);
        tabBench.setContent(bench.content);

        PortfolioRelateAccountTabContent assAccnt = of.create(PortfolioRelateAccountTabContent.class);
        tabAssAccnt.setContent(assAccnt.content);

        PortfolioWorkFlowTabContent flowSetting=of.create(PortfolioWorkFlowTabContent.class);  //流程设置
        tabFlowSetting.setContent(flowSetting.content);   //组合流程设置

        // For each tab the save button is tied to the save right, and the tab pane gets both the
        // save right and the look or query right for that tab.
        model.registerCheck(basic.btnSaveBasic, "savePortfolioBasic");
        model.registerCheckTabContent(tabBasic, "savePortfolioBasic");
        model.registerCheckTabPane(tabPane, tabBasic, "savePortfolioBasic", "lookPortfolioBasic");

        model.registerCheck(bench.btnSaveBasic, "savePortfolioBench");
        model.registerCheckTabPane(tabPane, tabBench, "savePortfolioBench", "lookPortfolioBench");

        model.registerCheck(assAccnt.btnSave, "updatePortfolioAssignAccntControl");
        model.registerCheckTabPane(tabPane, tabAssAccnt, "updatePortfolioAssignAccntControl", "queryPortfolioAssignAccntControl");


        //权限控制：工作流设置页面
        model.registerCheck(flowSetting.btnSave, "updatePortfolioWorkFlowControl");
        model.registerCheckTabPane(tabPane, tabFlowSetting, "updatePortfolioWorkFlowControl", "queryPortfolioWorkFlowControl");
    }

    @Override
    public ButtonType[] getTypes() {
        // Only a Cancel button is offered, because each tab saves through its own save button.
        return new ButtonType[] { ButtonType.CANCEL };
    }

    public Party getParty() {
        return party;
    }

    public void setParty(Party party) {
        this.party = party;
    }

    public Portfolio getPortfolio() {
        return portfolio;
    }

    public void setPortfolio(Portfolio portfolio) {
        this.portfolio = portfolio;
    }
}
