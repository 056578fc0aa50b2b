/*
 * Approves mail instructions of type "3" or "9" for the HK market. The part receives them through
 * INSTRUCTION_SET_ON_PANEL, and validOrderFill requires the instruction to be a mail instruction
 * that is not an order step. Before the base initialize, initialize trims the distribution table
 * and switches the account-distribution model to HK and mail mode. Afterward it replaces the
 * available column, drops the algorithm tab and refreshes the available amounts. The order fields
 * stay locked and priceValid accepts anything. copy puts the distribution tree on the system
 * clipboard as tab-separated text. doAction submits approval through the model after possibly
 * opening the mail query part.
 */
package cms.tmx.instructions.viewers.portfolio.hkwolun;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.entity.trade.instruction.Instruction;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TreeItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class InstructionPortfHkMailApprovePart extends InstructionPortfHkPassivePart {

    @Inject
    public InstructionPortfHkMailApprovePart() {
    }

    @Override
    @PostConstruct
    public void init() {
        super.init();
        es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
    }

    @PreDestroy
    private void close() {
        es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
    }

    @Override
    @FXML
    public void initialize() {
        checkBoxModify.setVisible(false);
        // These columns are removed before super.initialize runs, so the base setup only sees the
        // columns that remain.
        portfolioTreeTable.getColumns().remove(canBuyCol);
        portfolioTreeTable.getColumns().remove(canSellCol);
        portfolioTreeTable.getColumns().remove(assetCol);
        // Model flags and the type are set before super.initialize so the base setup builds on
        // them.
        model.getAccDisModel().setHkwolun(true);
        model.getAccDisModel().setMail(true);
        model.create("3");
        algoNode.instructionType = "3";
        setBuySymbol("邮件指令审批通过");
        setSellSymbol("邮件指令审批通过");
        setDialogSymbol("邮件指令审批确认");
        super.initialize();
        // Set after super.initialize so it replaces any earlier factory. Portfolio rows show the
        // HK available amount; account and security-account rows get a fresh property holding 0.
        availableCol.setCellValueFactory(data -> data.getValue().getValue().isPortDist() ? data.getValue().getValue().getPortfolio().hkExtAvailableProperty() : new SimpleDoubleProperty(0));
        // The algorithm tab is taken off its pane entirely, so the doSetCode toggles below change
        // a tab that is no longer shown.
        tabAlgo.getTabPane().getTabs().remove(tabAlgo);
        // Loads the available amounts once the table is configured.
        refresh();
    }

    @PreDestroy
    public void destroy() {
        es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
    }

    @Override
    protected boolean validOrderFill() {
        Instruction eventInstr = (Instruction) instructEvent
                .get("instruction");
        // Same filter as the non-mail approve part, except that isMail must be true.
        if ((!"3".equals(eventInstr.getType().getRaw()) && !"9".equals(eventInstr.getType().getRaw())) || eventInstr.getIsOrderStep() || !isHkwolumn(eventInstr.getMarket()) || !isMail(eventInstr)) {
            return false;
        }
        return true;
    }

    @Override
    protected String doAction() throws MException {
        if (preModel.isUnfinishedAfterOrder()) {
            // Opens the mail query part, not the HK instruction query part used by the other
            // parts.
            uiService.showPart(MxConf.CCS_PORTF_TRADE_INSTRUCTION_QUERY_MAIL_PART);
        }
        return model.submitApprove(instruction);
    }

    @Override
    protected void disable(boolean disable) {
        // The third argument is false, as in the non-mail approve part.
        algoNode.disable(instruction.getAlgoParam().getAlgorithm().getType(), disable,false);
    }

    @Override
    protected void offerWayDisableBind() {
        cmbOfferWay.setDisable(true);
    }

    @Override
    protected void priceDisableBind() {
        priceSpn.setDisable(true);
    }

    @Override
    protected void quantityDisableBind() {
        quantitySpn.setDisable(true);
    }

    @Override
    protected void priceVisibleBind() {
        // The price editor is shown only for a specified or after-hours price.
        priceSpn.getEditor().visibleProperty().bind(Bindings.createBooleanBinding(() -> {
            if (model.isSpecify() || model.isAfterHours()) {
                return true;
            }
            return false;
        }, model.priceTypeLimitedStgProperty(), model.priceStgProperty()));

        hboxProtectedPrice.visibleProperty().bind(Bindings.createBooleanBinding
                (() -> {
                    // The protected-price box shows only for price type "49" when model.isStar()
                    // holds.
                    if (cmbPriceType.getValue().is("49") && model.isStar()) {
                        return true;
                    }
                    return false;
                },
                        cmbPriceType.valueProperty(), mktItem.changedProperty()));
    }

    @Override
    protected boolean priceValid() {
        // Price entry is disabled in this part, so there is nothing to validate.
        return true;
    }

    @Override
    protected void doSetCode() {
        super.doSetCode();
        if (initFinished) {
            if (instruction != null) {
                // Unlike the non-mail approve part, type "9" enables both tabs here.
                if (instruction.getType().getRaw().equals("3")) {
                    tabNormal.setDisable(false);
                    tabAlgo.setDisable(true);
                } else if (instruction.getType().getRaw().equals("9")) {
                    tabNormal.setDisable(false);
                    tabAlgo.setDisable(false);
                }
                layout();
            }
        }
    }

    @Override
    protected void copy() {
        // Every row has six tab-separated columns (portfolio, account, security account,
        // available, weight, amount), each ending in a trailing tab and a newline.
        StringBuilder clipboardString = new StringBuilder();
        clipboardString.append(
                portfolioCol.getText() + "\t"
                        + accountCol.getText() + "\t"
                        + secAcctCol.getText() +"\t"
                        +availableCol.getText() + "\t"
                        +
                        weightCol.getText() + "\t"
                        + amountCol.getText() + "\t"
                        + '\n');

        for (final TreeItem<PortfolioAccountDistribution> item : model.getAccDisModel().getRoot().getChildren()) {
            final PortfolioAccountDistribution portfDis = item.getValue();
            // A portfolio row leaves the account and security-account columns empty and prints its
            // weight even when it is 0.
            clipboardString.append(
                    portfDis.getPortfolio() + "\t" + "\t" + "\t" + portfDis.getPortfolio().getHkExtAvailable() + "\t"
                            + portfDis.getWeight() + "\t"
                            + portfDis.getCount() + "\t"
                            + '\n');

            for (final TreeItem<PortfolioAccountDistribution> subItem : item.getChildren()) {
                final PortfolioAccountDistribution accDis = subItem.getValue();
                // An account row shows a weight of 0 as blank; for example, account A1 with weight
                // 0 and count 100 gives "\tA1\t\t\t\t100\t\n".
                clipboardString.append(
                        "\t" + accDis.getAcc() + "\t" + "\t" + "\t" + (accDis.getWeight() == 0 ? "" : accDis.getWeight()) + "\t"
                                + accDis.getCount() + "\t"
                                + '\n');

                for (final TreeItem<PortfolioAccountDistribution> secItem : subItem.getChildren()) {
                    final PortfolioAccountDistribution secAccDis = secItem.getValue();
                    // A security-account row fills only the third column, the weight (blank when
                    // 0) and the count.
                    clipboardString.append(
                            "\t\t" + secAccDis.getSecAcc() + "\t" + "\t" + (secAccDis.getWeight() == 0 ? "" : secAccDis.getWeight()) + "\t"
                                    + secAccDis.getCount() + "\t"
                                    + '\n');
                }
            }
        }
        final ClipboardContent content = new ClipboardContent();
        content.putString(clipboardString.toString());
        // Replaces the whole system clipboard content with this single string.
        Clipboard.getSystemClipboard().setContent(content);
    }

    @Override
    protected void refresh() {
        // Called once from initialize and on any later refresh request.
        model.refreshAvailable();
    }
}
