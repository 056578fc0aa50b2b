/*
 * Sets up the shared portfolio order panel for approving mail instructions: the account
 * distribution model runs in mail mode, and the algo tab and the can-buy, can-sell and asset
 * columns are removed. Only type "3" mail instructions not at the order step are taken from
 * INSTRUCTION_SET_ON_PANEL events, and submit passes the loaded instruction to
 * model.submitApprove. Price and quantity are read-only. copy exports the distribution tree as
 * tab-separated text to the system clipboard, and refresh reloads available amounts.
 */
package cms.tmx.instructions.viewers.portfolio;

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

public class InstructionPortfolioMailApprovePart extends InstructionPortfolioPassivePart {

    @Inject
    public InstructionPortfolioMailApprovePart() {
    }

    @PostConstruct
    public void init() {
        super.init();
        es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
    }

    @PreDestroy
    private void close() {
        es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
    }

    @FXML
    public void initialize() {
        // Columns, mail mode and the algo tab are changed before super.initialize(), so the base
        // setup runs on the trimmed table and a single-tab pane.
        checkBoxModify.setVisible(false);
        portfolioTreeTable.getColumns().remove(canBuyCol);
        portfolioTreeTable.getColumns().remove(canSellCol);
        portfolioTreeTable.getColumns().remove(assetCol);
        model.getAccDisModel().setMail(true);
        model.create("3");
        algoNode.instructionType = "3";
        tabNormal.getTabPane().getTabs().remove(tabAlgo);
        setBuySymbol("邮件指令审批通过");
        setSellSymbol("邮件指令审批通过");
        setDialogSymbol("邮件指令审批确认");
        super.initialize();
        // Set after super.initialize(), so it replaces any factory installed there; portfolio rows
        // show extAvailable and every other row a constant 0.
        availableCol.setCellValueFactory((param) -> {
            return param.getValue().getValue().isPortDist()
                    ? param.getValue().getValue().getPortfolio().extAvailableProperty()
                    : new SimpleDoubleProperty(0);
        });

        refresh();
    }

    @PreDestroy
    public void destroy() {
        es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
    }

    protected boolean validOrderFill() {
        Instruction eventInstr = Instruction.class.cast(instructEvent.get("instruction"));
        // Rejects anything not of type "3", at the order step, or not mail, so type "9" mail
        // instructions are never taken here.
        if (!("3".equals(eventInstr.getType().getRaw())) || eventInstr.getIsOrderStep() || !isMail(eventInstr)) {
            return false;
        }
        return true;
    }

    protected String doAction() throws MException {
        // Shows the mail instruction query part, not the general one, before submitting the
        // approval.
        if (preModel.isUnfinishedAfterOrder()) {
            uiService.showPart(MxConf.CCS_PORTF_TRADE_INSTRUCTION_QUERY_MAIL_PART);
        }
        return model.submitApprove(instruction);
    }

    protected void disable(boolean disable) {
        algoNode.disable(instruction.getAlgoParam().getAlgorithm().getType(), disable, false);
    }

    protected boolean priceValid() {
        // No price check is made, since the price and quantity spinners stay disabled in this
        // part.
        return true;
    }

    // 委托定价 普通交易 限价 指定价、盘后定价，显示组合价格
    protected void priceVisibleBind() {
        priceSpn.getEditor().visibleProperty()
                .bind(Bindings.createBooleanBinding(() -> {
                            // The editor is visible only under specify or after-hours pricing.
                            if (model.isSpecify() || model.isAfterHours()) {
                                return true;
                            }
                            return false;
                        },
                        model.priceTypeLimitedStgProperty(), model.priceStgProperty()));

        hboxProtectedPrice.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
                    // Visible only for price type "49" with model.isStar() true.
                    if (cmbPriceType.getValue().is("49") && model.isStar()) {
                        return true;
                    }
                    return false;
                },
                cmbPriceType.valueProperty(),
                mktItem.changedProperty()));
    }

    protected void priceDisableBind() {
        priceSpn.setDisable(true);
    }

    protected void quantityDisableBind() {
        quantitySpn.setDisable(true);
    }

    protected void doSetCode() {
        super.doSetCode();
        if (!initFinished || instruction == null) {
            return;
        }

        // 审批确认上不做跳转；只改变algotab/普通tab状态及显示内容
        if (instruction.getType().getRaw().equals("3")) { //普通委托
            tabNormal.setDisable(false);
            tabAlgo.setDisable(true);
        } else if (instruction.getType().getRaw().equals("9")) {
            tabNormal.setDisable(true);
            tabAlgo.setDisable(false);
        }
        layout();
    }

    protected void copy() {
        StringBuilder clipboardString = new StringBuilder();

        // The header row uses the six column titles; every line, the header included, ends with an
        // extra tab before the newline.
        clipboardString.append(portfolioCol.getText() + "\t" + accountCol.getText() + "\t"
                + secAcctCol.getText() + "\t" + availableCol.getText() + "\t" + weightCol.getText() + "\t" + amountCol.getText() + "\t" + '\n');

        for (TreeItem<PortfolioAccountDistribution> item : model.getAccDisModel().getRoot().getChildren()) {
            PortfolioAccountDistribution portfDis = item.getValue();

            // Portfolio rows leave the account and security account cells empty and always print
            // the weight, even 0.
            clipboardString.append(portfDis.getPortfolio() + "\t" + "\t" + "\t"
                    + portfDis.getPortfolio().getExtAvailable() + "\t"
                    + portfDis.getWeight() + "\t" + portfDis.getCount() + "\t" + '\n');

            for (TreeItem<PortfolioAccountDistribution> subItem : item.getChildren()) {
                PortfolioAccountDistribution accDis = subItem.getValue();

                // Account rows print a blank weight for 0. Example: account A1 with weight 0 and
                // count 100 gives an empty first cell, A1, three empty cells, then 100 in the
                // sixth cell, under the amount column.
                clipboardString.append("\t" + accDis.getAcc() + "\t" + "\t"
                        + "\t" + (accDis.getWeight() == 0 ? "" : accDis.getWeight()) + "\t" + accDis.getCount() + "\t" + '\n');

                for (TreeItem<PortfolioAccountDistribution> secItem : subItem.getChildren()) {
                    PortfolioAccountDistribution secAccDis = secItem.getValue();

                    // Security account rows start with two empty cells and blank a zero weight the
                    // same way.
                    clipboardString.append("\t\t" + secAccDis.getSecAcc() + "\t" + "\t"
                            + (secAccDis.getWeight() == 0 ? "" : secAccDis.getWeight()) + "\t" + secAccDis.getCount() + "\t" + '\n');
                }
            }
        }
        // The built text replaces the whole content of the system clipboard.
        final ClipboardContent content = new ClipboardContent();
        content.putString(clipboardString.toString());
        Clipboard.getSystemClipboard().setContent(content);
    }

    protected void refresh() {
        model.refreshAvailable();
    }
}
