/*
 * Lets the user pick one portfolio, one fund account under it, and one Shanghai (XSHG) and one
 * Shenzhen (XSHE) securities account under that fund account. The choices appear as a three-level
 * tree table whose hidden root comes from the capital model. Each check-box cell binds to its
 * row's selected flag and adds listeners that keep one choice among siblings at the portfolio and
 * account levels, and one per exchange at the securities level. Clicks cascade the selection up or
 * down the tree. isOK then walks the tree, validates it and hands the result to the model through
 * selectedCapital.
 */
package cms.tmx.instructions.viewers.adjust;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.instructions.models.adjust.PortfAdjPosAlgoCapitalModel;
import cms.tmx.portfolio.uitls.AccCollapseCell;
import cms.tmx.portfolio.uitls.PortfoCollapseCell;

import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PortfAdjPosCapitalDialog extends DialogObj {
    private static final Logger logger = LogManager.getLogger(PortfAdjPosCapitalDialog.class);
    /**
     * Rows carry this pseudo-class; cells clear it on empty rows so that a reused row does not
     * keep the selected look.
     */
    private static final PseudoClass PCMX_SELECTED = PseudoClass.getPseudoClass("mselected");

    private PortfAdjPosAlgoCapitalModel accModel;

    @FXML
    protected TreeTableView<PortfolioAccountDistribution> portfBasketAcctTreeTable;

    @FXML
    private TreeTableColumn<PortfolioAccountDistribution, Boolean> checkBoxCol;

    @FXML
    private TreeTableColumn<PortfolioAccountDistribution, Portfolio> portfolioCol;

    @FXML
    private TreeTableColumn<PortfolioAccountDistribution, CcsFundAccount> accountCol;

    @FXML
    private TreeTableColumn<PortfolioAccountDistribution, SecAccount> secAcctCol;

    /**
     * This is the model's own root, so selected flags written into tree items by the cells are the
     * ones isOK and the model later read.
     */
    private TreeItem<PortfolioAccountDistribution> root;

    @Inject
    private MxAlert alert;

    @FXML
    public void initialize() {
        // accModel must already be set through setCapitalModel when this runs, or reading the root
        // fails.
        this.root = this.accModel.getRoot();
        this.createTree();
    }

    private void createTree() {
        this.portfBasketAcctTreeTable.setRoot(this.root);
        // Hiding the root makes portfolios the top visible level; the root is expanded so they
        // show, while each portfolio starts collapsed.
        this.portfBasketAcctTreeTable.setShowRoot(false);
        this.portfBasketAcctTreeTable.setPlaceholder(new Label());
        this.checkBoxCol.setCellFactory(data -> new PortfolioBasketCheckBoxCell<>());
        this.portfolioCol.setCellValueFactory(data -> data.getValue().getValue().portfolioProperty());
        this.portfolioCol
                .setCellFactory(data -> new PortfoCollapseCell(this.accModel.getPortfDistModel().isSingle()));
        this.accountCol.setCellValueFactory(data -> data.getValue().getValue().accProperty());
        this.accountCol.setCellFactory(data -> new AccCollapseCell(this.accModel.getPortfDistModel().isSingle()));
        this.secAcctCol.setCellValueFactory(data -> data.getValue().getValue().secAccProperty());
        this.root.setExpanded(true);
        this.root.getChildren().forEach(each -> each.setExpanded(false));
    }

    /**
     * Walks selected portfolios, then their selected fund accounts, then those accounts'
     * securities accounts, matching exchange codes. Each selected account needs one selected XSHG
     * and one selected XSHE account, each selected portfolio needs a selected account, and at
     * least one portfolio must be selected. The first failing check alerts and returns false.
     * Example: portfolio P and account A are ticked, and only A's XSHG account S1 is ticked;
     * secXshe stays null, so the Shenzhen alert names A's invest id.
     */
    protected boolean isOK(ButtonType bt) {
        Portfolio portf = null;
        CcsFundAccount fund = null;
        SecAccount secXshg = null;
        SecAccount secXshe = null;
        for (TreeItem<PortfolioAccountDistribution> portfItem : this.root.getChildren()) {
            if (portfItem.getValue().isSelected()) {
                portf = portfItem.getValue().getPortfolio();
                for (TreeItem<PortfolioAccountDistribution> accItem : portfItem.getChildren()) {
                    if (accItem.getValue().isSelected()) {
                        fund = accItem.getValue().getAcc();
                        for (TreeItem<PortfolioAccountDistribution> secItem : accItem.getChildren()) {
                            // Children of an account item are cast to CcsAccountDistribution, so
                            // the model must build that level from that type.
                            CcsAccountDistribution dest = (CcsAccountDistribution) secItem.getValue();
                            SecAccount sec = dest.getSecAcc();
                            String market = sec.getExchange().getRaw();
                            if ("XSHG".equals(market) && dest.isSelected()) {
                                secXshg = sec;
                            } else if ("XSHE".equals(market) && dest.isSelected()) {
                                secXshe = sec;
                            }
                        }
                        String investId = accItem.getValue().getAcc().getInvestId();
                        if (secXshg == null) {
                            this.alert.alert(Alert.AlertType.ERROR, "请为资金账号" + investId + "选择一个沪市证券账号！");
                            return false;
                        }
                        if (secXshe == null) {
                            this.alert.alert(Alert.AlertType.ERROR, "请为资金账号" + investId + "选择一个深市证券账号！");
                            return false;
                        }
                    }
                }
                if (fund == null) {
                    String name = portfItem.getValue().getPortfolio().getName();
                    this.alert.alert(Alert.AlertType.ERROR, "请为投组" + name + "至少选择一个资金账号！");
                    return false;
                }
            }
        }
        if (portf == null) {
            this.alert.alert(Alert.AlertType.ERROR, "请至少选择一个投组！");
            return false;
        }
        // Hands over the last values found; the cell listeners keep at most one selection per
        // level, so these are the chosen ones.
        this.accModel.selectedCapital(portf, fund, secXshg, secXshe);
        return true;
    }


    public void setCapitalModel(PortfAdjPosAlgoCapitalModel model) {
        this.accModel = model;
    }


    /**
     * One shared listener instance, so cells can remove and re-add it without stacking copies; the
     * table is refreshed on every expand or collapse so that cells redraw.
     */
    private ChangeListener<Boolean> expandLst = (ob, old, now) -> portfBasketAcctTreeTable.refresh();

    /**
     * Draws a check box for each non-empty row and picks its cascade rules by tree depth. A leaf
     * is a securities account. A non-leaf whose parent has a parent is a fund account. Any other
     * row is a portfolio directly under the root.
     */
    private class PortfolioBasketCheckBoxCell<T> extends TreeTableCell<PortfolioAccountDistribution, Boolean> {

        public PortfolioBasketCheckBoxCell() {
        }

        @Override
        public void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);

            if (empty) {
                this.setText(null);
                this.setGraphic(null);
                this.setText(null);
                this.getTreeTableRow().pseudoClassStateChanged(PCMX_SELECTED, false);
            } else {
                this.setText(null);
                if (this.getTreeTableRow().getItem() != null) {
                    // A new box is made on each update and bound both ways to the row item's
                    // selected property, so ticking writes into the model item and setSelected
                    // calls on items redraw the box.
                    CheckBox checkBox = new CheckBox();
                    checkBox.setSelected(this.getTreeTableRow().getItem().isSelected());
                    checkBox.selectedProperty()
                            .bindBidirectional(this.getTreeTableRow().getItem().selectedProperty());
                    TreeItem<PortfolioAccountDistribution> treeItem = this.getTreeTableRow()
                            .getTreeItem();
                    if (treeItem == null) {
                        // Returns before setGraphic, so a row without a tree item shows no box.
                        return;
                    }
                    TreeItem<PortfolioAccountDistribution> parent = treeItem.getParent();

                    if (treeItem.isLeaf()) {
                        // Ticking a securities account also ticks its account and portfolio and
                        // unticks siblings on the same exchange. Example: A has XSHG accounts S1
                        // (ticked) and S2; ticking S2 unticks S1 and leaves A's XSHE accounts
                        // alone.
                        checkBox.selectedProperty().addListener((ob, old, now) -> {
                            if (now && parent != null && parent.getValue() != null) {
                                parent.getValue().setSelected(now);
                                parent.getParent().getValue().setSelected(now);
                                parent.getChildren().forEach(each -> {
                                    String eachMarket = each.getValue().getSecAcc().getExchange().getRaw();
                                    String itemMarket = treeItem.getValue().getSecAcc().getExchange().getRaw();
                                    if (!each.equals(treeItem) && eachMarket.equals(itemMarket)) {
                                        each.getValue().setSelected(false);
                                    }
                                });
                            }
                            this.getTreeTableView().refresh();
                        });
                    } else if (treeItem.getParent().getParent() != null) {
                        // Ticking an account unticks every sibling account and its securities
                        // accounts, keeping one account per portfolio.
                        checkBox.selectedProperty().addListener((ob, old, now) -> {
                            if (now && parent != null && parent.getValue() != null) {
                                parent.getChildren().forEach(p -> {
                                    if (!p.equals(treeItem)) {
                                        p.getValue().setSelected(false);
                                        p.getChildren().forEach(c -> {
                                            c.getValue().setSelected(false);
                                        });
                                    }
                                });
                            }
                            this.getTreeTableView().refresh();
                        });

                        // The click handler reads the item's flag after the box has toggled.
                        // Ticking picks default securities accounts and marks the portfolio;
                        // unticking clears this account's securities accounts.
                        checkBox.setOnMouseClicked(event -> {
                            if (treeItem.getValue().isSelected()) {
                                this.checkDefaultSec(treeItem);
                                treeItem.getParent().getValue().setSelected(true);
                            } else {
                                treeItem.getChildren()
                                        .forEach(accItem -> accItem.getValue().setSelected(false));
                            }
                        });
                    } else {
                        // Ticking a portfolio unticks every other portfolio with all of its
                        // accounts and securities accounts.
                        checkBox.selectedProperty().addListener((ob, old, now) -> {
                            if (now && parent != null && parent.getValue() != null) {
                                parent.getChildren().forEach(p -> {
                                    if (!p.equals(treeItem)) {
                                        p.getValue().setSelected(false);
                                        p.getChildren().forEach(f -> {
                                            f.getValue().setSelected(false);
                                            f.getChildren().forEach(s -> {
                                                s.getValue().setSelected(false);
                                            });
                                        });
                                    }
                                });
                            }
                            this.getTreeTableView().refresh();
                        });

                        // Ticking selects the first account, so the portfolio must have at least
                        // one child, and gives it default securities accounts. Unticking clears
                        // every account and securities account beneath it.
                        checkBox.setOnMouseClicked(event -> {
                            if (treeItem.getValue().isSelected()) {
                                TreeItem<PortfolioAccountDistribution> accItem = treeItem.getChildren().get(0);
                                accItem.getValue().setSelected(true);
                                this.checkDefaultSec(accItem);
                            } else {
                                treeItem.getChildren()
                                        .forEach(accItem -> {
                                            accItem.getValue().setSelected(false);
                                            accItem.getChildren().forEach(secItem -> secItem.getValue().setSelected(false));
                                        });
                            }
                        });
                    }

                    // Cells are reused, so the listener is removed before it is added again,
                    // leaving at most one copy on each tree item.
                    treeItem.expandedProperty().removeListener(expandLst);
                    treeItem.expandedProperty().addListener(expandLst);
                    this.setGraphic(checkBox);
                }
            }
        }

        /**
         * Unticks every child, then, if the account is selected, ticks the first XSHG child and
         * the first XSHE child. Example: children [XSHE E1, XSHG G1, XSHG G2] end with E1 and G1
         * ticked and G2 unticked; an unselected account ends with no child ticked.
         */
        private void checkDefaultSec(TreeItem<PortfolioAccountDistribution> treeItem) {
            boolean xshg = true;
            boolean xshe = true;
            for (TreeItem<PortfolioAccountDistribution> cadItem : treeItem.getChildren()) {
                cadItem.getValue().setSelected(false);
                if (treeItem.getValue().isSelected()) {
                    if (xshg && ("XSHG".equals(cadItem.getValue().getSecAcc().getExchange().getRaw()))) {
                        cadItem.getValue().setSelected(true);
                        xshg = false;
                    }
                    if (xshe && ("XSHE".equals(cadItem.getValue().getSecAcc().getExchange().getRaw()))) {
                        cadItem.getValue().setSelected(true);
                        xshe = false;
                    }
                }
            }
        }

    }
}
