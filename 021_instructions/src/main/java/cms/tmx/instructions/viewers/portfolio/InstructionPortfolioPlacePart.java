/*
 * Places ordinary portfolio orders: the model and algo node use instruction type "0", and the
 * buttons carry buy and sell labels. After the base setup, the limited price type combo is
 * detached from the model and narrowed to option "2". On submission, doAction may open the
 * unfinished-order query part and then hands off to the base doAction. showPart is the hook a
 * subclass replaces to open a different part.
 */
package cms.tmx.instructions.viewers.portfolio;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

public class InstructionPortfolioPlacePart extends InstructionPortfolioBasePart {

    @Inject
    public InstructionPortfolioPlacePart() {
    }

    @Override
    @FXML
    public void initialize() {
        model.create("0");
        algoNode.instructionType="0";

        setBuySymbol("买入");
        setSellSymbol("卖出");

        super.initialize();

        // Once unbound, replacing the combo's items and value below no longer writes to
        // model.priceTypeLimitedStgProperty.
        cmbPriceTypeLimited.valueProperty().unbindBidirectional(model.priceTypeLimitedStgProperty());

        MxNode node = MxNodeFactory.create(MxDict.CSTR_PRICE_TYPE_LIMITED, "2");
        model.removeOthers(node, "2");
        cmbPriceTypeLimited.setItems(node.getNodes());
        cmbPriceTypeLimited.setValue(node.getNode("2"));

        mktItem.changedProperty().addListener(observable -> setPrePrice());
    }

    @Override
    protected boolean priceValid() {
        String tip3 = "未输入价格";
        // Passes for a market price or for any positive price.
        if (!alert.check(model.isMktPrice() || (model.getPrice() > 0), Alert.AlertType.WARNING, tip3))
            return false;

        return true;
    }

    @Override
    protected String doAction() throws  MException {
        showPart();
        String hint=super.doAction();
        return hint;

    }
    //按设置在下单后打开未完成查询部件
    protected void showPart(){
        if(preModel.isUnfinishedAfterOrder()) {
            uiService.showPart(MxConf.CCS_PORTF_TRADE_UNFINISHED_QUERY_PART);
        }

       // 子部分重写
    }
}
