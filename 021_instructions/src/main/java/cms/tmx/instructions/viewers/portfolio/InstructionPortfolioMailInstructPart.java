/*
 * Configures the shared portfolio instruction part for mail instructions. Before the base setup
 * runs, it hides the modify checkbox, drops the can-buy, can-sell and asset columns and the algo
 * tab, and creates the model with instruction type "1". A sale goes through submitOrder, which
 * first asks the instruction model to check available positions for every order advice. On a
 * shortfall it either asks for confirmation or refuses, depending on permitOrder. doAction then
 * submits, a mail position refresh event is posted, and the count check is cleared; copy exports
 * the distribution tree as tab-separated text.
 */
package cms.tmx.instructions.viewers.portfolio;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.utils.StringUtils;

import cn.hutool.core.collection.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import javax.inject.Inject;

public class InstructionPortfolioMailInstructPart extends InstructionPortfolioBasePart {

    @Inject
    public InstructionPortfolioMailInstructPart() {
    }

    @Override
    @FXML
    public void initialize() {
        checkBoxModify.setVisible(false);
        portfolioTreeTable.getColumns().remove(canBuyCol);
        portfolioTreeTable.getColumns().remove(canSellCol);
        portfolioTreeTable.getColumns().remove(assetCol);

        // The mail flag goes on the distribution model before the model is created with type "1".
        model.getAccDisModel().setMail(true);
        model.create("1");

        TabPane tabPane = tabNormal.getTabPane();
        tabPane.getTabs().remove(tabAlgo);

        // Keeps the algo node's instruction type equal to the model's "1".
        algoNode.instructionType= "1";

        // All three labels are set before super.initialize runs.
        setBuySymbol("下达邮件指令");
        setSellSymbol("下达邮件指令");
        setDialogSymbol("下达邮件指令确认");

        super.initialize();

        // Only portfolio-level rows show a live value, the portfolio's extAvailable property;
        // account and securities-account rows get a new property fixed at 0.
        availableCol.setCellValueFactory(data -> data.getValue().getValue().isPortDist() ? data.getValue().getValue().getPortfolio().extAvailableProperty() : new SimpleDoubleProperty(0));

        // Re-derives the preset price every time the market item reports a change.
        mktItem.changedProperty().addListener(observable -> setPrePrice());
        // After the base setup the modify checkbox is forced to selected and hidden again.
        checkBoxModify.setSelected(true);
        checkBoxModify.setVisible(false);
        // Loads available figures through model.refreshAvailable.
        refresh();

    }

    //对界面进行控制
    @Override
    protected void onBSChange(Boolean now) {

        // now is true for buy; the can-buy label is set unless the current valid reference item
        // has type REPO, and a sale clears it.
        if (now) {
            if (model.getValidRef() == null || !"REPO".equals(model.getValidRef().getType())) {
                lbCan.setText("可买");
            }
            btnOrder.setText(getBuySymbol());
            CssUtils.addStyleClass(btnOrder, "btnRed");
            model.getAccDisModel().setShowCanBuy(true);
        } else {
            btnOrder.setText(getSellSymbol());
            lbCan.setText("");
            CssUtils.removeStyleClass(btnOrder, "btnRed");
            model.getAccDisModel().setShowCanBuy(false);
        }
        this.model.setBuy(now);
        // The algo node's buy and sell radios follow the side only when the selected algo type is
        // neither 10 nor 11; for those two types they are left unchanged.
        if(algoNode.cmbAlgo.getSelectionModel().getSelectedItem().getType()!=10 &&
                algoNode.cmbAlgo.getSelectionModel().getSelectedItem().getType()!=11){
            algoNode.buyRadio.setSelected(now);
            algoNode.sellRadio.setSelected(!now);
        }
        layout();
    }

    //下达指令，卖出时先校验可用数量
    @Override
    protected void submitOrder(){
        // The outer try catches an MException raised while reading order advice or checking
        // positions; the inner try covers only the submission.
        try{
            List<OrderAdvice> orderAdvice = model.getOrderAdvice();
            // Positions are checked only when selling; a buy goes straight to submission.
            if (!model.isBuy()){
                List<String> portfolioIds = new ArrayList<>();
                List<PInstructionManagement.CheckResult> checkRes = new ArrayList<>();
                // Each advice yields one check item per account-securities entry, all carrying the
                // advice's security id and type; each portfolio is checked on its own and the
                // results are concatenated.
                for(OrderAdvice advice : orderAdvice){
                    portfolioIds.add(advice.getPortfolioId());
                    List<PInstructionManagement.CheckItem> items = new ArrayList<>();
                    List<AccntSecInfo> accSecInfoList= advice.getAccSecInfoList();
                    for (AccntSecInfo accSecInfo :accSecInfoList){
                        PInstructionManagement.CheckItem.Builder newBuilder = PInstructionManagement.CheckItem.newBuilder();
                        newBuilder.setMarket(accSecInfo.getMarket());
                        newBuilder.setOrderQty(accSecInfo.getOrderQty());
                        newBuilder.setSecurityId(advice.getSec());
                        newBuilder.setSecurityType(advice.getSecType());
                        newBuilder.setSubSecAccntId(accSecInfo.getSecAccntId());
                        items.add(newBuilder.build());
                    }
                    checkRes.addAll(model.getInstructionModel().checkAvalidPosition(advice.getPortfolioId(), "", "", items));
                }
                // An empty result means no shortfall, so submission proceeds without a prompt.
                if (!CollectionUtil.isEmpty(checkRes)){
                    // permitOrder is the AND over all portfolios and stops asking once one returns
                    // false; with portfolios A, B, C where B is refused, C is never queried.
                    boolean permitOrder = true;
                    for(String portfolioId : portfolioIds){
                        if(permitOrder){
                            permitOrder = model.getInstructionModel().permitOrder(portfolioId);
                        }
                    }
                    if (permitOrder){
                        // One line per shortfall: security id padded to 6, the current market
                        // item's name padded to 4 (the same name on every line), the sell quantity
                        // and the available quantity.
                        StringBuilder sb = new StringBuilder("");
                        checkRes.stream().forEach(item -> sb.append(
                                StringUtils.rightPad(item.getSecurityId(),6)).
                                append(StringUtils.rightPad(mktItem.getRefItem()!=null?mktItem.getRefItem().getName():"",4)).
                                append(" 卖出：").append(item.getOrderQty()).append(" 可用：").append(item.getAvalidPos()).append("\r\n"));
                        // Declining returns before submission and before clearCountCheck.
                        if (!alert.alert(Alert.AlertType.CONFIRMATION, "指令的可用数量不足，是否继续下单？\r\n" + sb.toString()))
                            return;
                    }else{
                        StringBuilder sb = new StringBuilder("");
                        checkRes.stream().forEach(item -> sb.append(
                                StringUtils.rightPad(item.getSecurityId(),6)).
                                append(StringUtils.rightPad(mktItem.getRefItem()!=null?mktItem.getRefItem().getName():"",4)).
                                append(" 卖出：").append(item.getOrderQty()).append(" 可用：").append(item.getAvalidPos()).append("\r\n"));
                        // If any portfolio is not permitted, the shortfall is shown as an error
                        // and nothing is submitted.
                        alert.alert(Alert.AlertType.ERROR, "指令的可用数量不足\r\n" + sb.toString());
                        return ;
                    }
                }
            }
            String res;
            try {
                res = doAction();
                // The mail position refresh event is posted only after a successful submission.
                es.postEvent(MxTopic.REFRESH_MAIL_POSITION, null);
                alert.check(!setTips.getOrderTips(), Alert.AlertType.INFORMATION, res);
            } catch (MException e) {
                alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR, e.getMessage());
                logger.error("投组下达指令失败", e);
            } catch(Exception e){
                alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR, "投组下达指令失败" + e.toString());
                logger.error("投组下达指令失败", e);
            }
            // Runs after both a successful and a failed submission, but not after an early return
            // from the position check.
            clearCountCheck();
        } catch (MException e1) {
            alert.alert(Alert.AlertType.ERROR, e1.getMessage());
            logger.error("投组下达指令失败", e1);
        }
    }

    @Override
    protected String doAction() throws MException {

        // Depending on the preference, the mail instruction query part opens before submission, so
        // it appears even if submission then throws.
        if(preModel.isUnfinishedAfterOrder()) {
            uiService.showPart(MxConf.CCS_PORTF_TRADE_INSTRUCTION_QUERY_MAIL_PART);
        }

        return model.submitInstruction();

    }

    @Override
    protected boolean priceValid() {
        String tip3 = "未输入价格";
        // A limit price needs a positive price unless unlimited is set; a limit order with price 0
        // that is not unlimited warns and returns false.
        if (!alert.check(!model.isLimitPrice() || model.isUnlimited() || model.getPrice() > 0, Alert.AlertType.WARNING, tip3))
            return false;

        // Bid/ask pricing always needs a positive price.
        if (model.isBidAskPrice())
            if (!alert.check(model.getPrice() > 0, Alert.AlertType.WARNING, tip3))
                return false;

        return true;
    }

    @Override
    protected void onPriceTypeLimitedChange(MxNode newV) {
        // Re-enabled first so that only limited type "3" leaves it disabled.
        countStg.setDisable(false);

        checkBoxModify.setVisible(false);

        super.onPriceTypeLimitedChange(newV);

        // Type "3" forces the first count strategy and locks the choice.
        if(newV.is("3")){
            countStg.getSelectionModel().select(0);
            countStg.setDisable(true);
        }
    }

    @Override
    protected void onPriceTypeChange() {
        super.onPriceTypeChange();

        // The strategy is locked to its first entry only when price type is "50" and limited type
        // is "3" together.
        boolean isDisable = cmbPriceType.getValue().is("50") && cmbPriceTypeLimited.getValue().is("3");
        countStg.setDisable(isDisable);
        if(isDisable)
            countStg.getSelectionModel().select(0);
    }

    @Override
    protected void copy(){
        // The header row uses the six column titles; each row ends with a tab before the newline.
        StringBuilder clipboardString = new StringBuilder();
        clipboardString.append(portfolioCol.getText() +"\t"+ accountCol.getText() + "\t"+
                secAcctCol.getText() + "\t"+ availableCol.getText() + "\t"+
                weightCol.getText() + "\t"+ amountCol.getText() + "\t" + '\n');
        for (TreeItem<PortfolioAccountDistribution> item : model.getAccDisModel().getRoot().getChildren()) {
            PortfolioAccountDistribution portfDis = item.getValue();
            // Portfolio rows fill the first, available, weight and amount fields; the weight is
            // printed even when it is 0.
            clipboardString.append(portfDis.getPortfolio() +"\t" + "\t" + "\t" + portfDis.getPortfolio().getExtAvailable() + "\t" +
                    portfDis.getWeight() +"\t" + portfDis.getCount() + "\t" + '\n');
            for (TreeItem<PortfolioAccountDistribution> subItem : item.getChildren()) {
                PortfolioAccountDistribution accDis = subItem.getValue();
                // Account rows are indented one tab, and a weight of 0 is left blank.
                clipboardString.
                        append("\t"+ accDis.getAcc() +"\t" + "\t" + "\t" + ((accDis.getWeight() == 0) ? "" : accDis.getWeight()) +"\t" +
                                accDis.getCount() +"\t" + '\n');

                for (TreeItem<PortfolioAccountDistribution> secItem : subItem.getChildren()){
                    PortfolioAccountDistribution secAccDis = secItem.getValue();
                    // Securities-account rows are indented two tabs, with the same blank for a
                    // zero weight.
                    clipboardString.
                            append("\t\t"+ secAccDis.getSecAcc() +"\t" + "\t" + ((secAccDis.getWeight() == 0) ? "" : secAccDis.getWeight()) +
                                    "\t" +  secAccDis.getCount() +"\t" + '\n');
                }
            }
        }
        final ClipboardContent content = new ClipboardContent();
        content.putString(clipboardString.toString());
        Clipboard.getSystemClipboard().setContent(content);
    }

    @Override
    protected void refresh(){
        // Also called at the end of initialize, so the available figures load when the part opens.
        model.refreshAvailable();
    }

}
