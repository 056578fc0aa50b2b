/*
 * Builds the edit-account dialog on the shared add-account layout and picks which tabs to keep
 * from the account's exchange codes. The account must be set before initialize runs, because
 * initialize reads it at once; it goes to the account model first, then the basic tab and one of
 * three security-account panels are created through the object factory. Futures codes take the CTP
 * branch, XCFE the CFETS branch, and anything else the CCS branch, whose commission tab is kept
 * only when the broker has a matching trade counter. The remaining tabs are then tied to
 * permission keys through the rights service.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Account;
import cms.tmx.entity.TradeCounter;
import cms.tmx.manage.models.AccountMngModel;
import cms.tmx.manage.models.TradeCounterServiceImpl;
import cms.tmx.rights.IUiRightService;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import javax.inject.Inject;

/**
 * 更新账户
 */
public class UpdateAccountDialog extends DialogObj {
    @FXML
    private Tab tabBasic;
    @FXML
    private Tab tabSecMng;
    @FXML
    private Tab tabCcsCommissionSet;
    @FXML
    private TabPane tabPane;
    @FXML
    private Tab tabCtpCommissionSet;
    @FXML
    private Tab tabCtpRuleSet;

    @Inject
    private AccountMngModel accntModel;
    @Inject
    private MObjFactory of;
    @Inject
    private IUiRightService model;
    @Inject
    private TradeCounterServiceImpl counterMng;

    private Account accountUpdate;

    @Inject
    public UpdateAccountDialog() {
        // Reuses the add dialog's FXML, so the tab pane starts with every optional tab and
        // initialize removes the ones that do not apply.
        super("AddAccountDialog.fxml");
    }

    @FXML
    public void initialize() {
        // Runs before any tab content is created through the factory.
        accntModel.setCommonAccount(accountUpdate);

        UpdateAccountBasic basic = of.create(UpdateAccountBasic.class);
        tabBasic.setContent(basic.content);

        boolean hasCcsCounter = false;

        // The futures codes are tested first, so an account whose exchange value contains both a
        // futures code and XCFE takes this branch.
        if (accountUpdate.getSecExc().contains("CCFX") || accountUpdate.getSecExc().contains("XSGE")
                || accountUpdate.getSecExc().contains("XDCE") || accountUpdate.getSecExc().contains("XZCE")
                || accountUpdate.getSecExc().contains("XINE")
        ) {
            //期货交易所
            CtpSecAccountTabContent obj = of.create(CtpSecAccountTabContent.class);
            tabSecMng.setContent(obj.content);
            // 删除CCS佣金方案设置
            tabPane.getTabs().remove(tabCcsCommissionSet);
            AddCtpCommissionTabContent commissionTab = of.create(AddCtpCommissionTabContent.class);
            tabCtpCommissionSet.setContent(commissionTab.getContent());
            model.registerCheckTabContent(tabCtpCommissionSet, "updateCtpAccountCommissionControl");
            model.registerCheckTabPane(tabPane, tabCtpCommissionSet, "updateCtpAccountCommissionControl",
                    "queryCtpAccountCommissionControl");
        } else if (accountUpdate.getSecExc().contains("XCFE")) {// 中国外汇交易中心
            CfetsSecAccountTabContent obj = of.create(CfetsSecAccountTabContent.class);
            tabSecMng.setContent(obj.content);
            tabPane.getTabs().remove(tabCcsCommissionSet);
            tabPane.getTabs().remove(tabCtpCommissionSet);
            // Only the basic and security-account tabs remain for XCFE accounts.
            tabPane.getTabs().remove(tabCtpRuleSet);
        } else {
            CcsSecAccountTabContent obj = of.create(CcsSecAccountTabContent.class);
            tabSecMng.setContent(obj.content);
            // Whenever the basic tab's result property changes, the CCS panel reloads its market
            // list.
            basic.result.addListener((b, o, n) -> {
                obj.reloadMarket();
            });
            // 判断是否拥有CCS佣金方案设置
            for (TradeCounter item : counterMng.getTradeCounterList(accountUpdate.getBrokerId())) {
                if ("集中交易柜台".equals(item.getName())
                        || "极速交易柜台".equals(item.getName())
                        || "顶点快速交易柜台".equals(item.getName())) {
                    hasCcsCounter = true;
                    break;
                }
            }
            if (hasCcsCounter) {
                // CCS证券账户佣金方案面板
                AddCcsCommissionTabContent commissionTab = of
                        .create(AddCcsCommissionTabContent.class);
                tabCcsCommissionSet.setContent(commissionTab.getContent());
                model.registerCheckTabContent(tabCcsCommissionSet, "addAccountCommissionControl",
                        "delAccountCommissionControl");
                model.registerCheckTabPane(tabPane, tabCcsCommissionSet, "queryAccountCommissionControl",
                        "addAccountCommissionControl", "delAccountCommissionControl");
            } else {
                tabPane.getTabs().remove(tabCcsCommissionSet);
            }
            // The CTP tabs are dropped for a CCS account whether or not its commission tab was
            // kept.
            tabPane.getTabs().remove(tabCtpCommissionSet);
            tabPane.getTabs().remove(tabCtpRuleSet);
        }

        // These registrations run in every branch, after the optional tabs have been removed or
        // filled.
        model.registerCheck(basic.btnSaveBasic, "saveAccountBasic");
        model.registerCheckTabContent(tabBasic, "saveAccountBasic");
        model.registerCheckTabPane(tabPane, tabBasic, "saveAccountBasic","lookAccountBasic");

        model.registerCheckTabContent(tabSecMng, "addSecAccountControl", "delSecAccountControl");
        model.registerCheckTabPane(tabPane, tabSecMng, "querySecAccountControl", "addSecAccountControl",
                "delSecAccountControl");
    }

    @Override
    public ButtonType[] getTypes() {
        // Only a cancel button is offered, so this dialog has no OK result to validate.
        return new ButtonType[]{ButtonType.CANCEL};
    }

    public Account getAccountUpdate() {
        return accountUpdate;
    }

    public void setAccountUpdate(Account accountUpdate) {
        this.accountUpdate = accountUpdate;
    }
}
