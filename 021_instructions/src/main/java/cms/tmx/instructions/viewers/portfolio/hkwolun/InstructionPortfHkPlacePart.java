/*
 * Portfolio place-order panel for type "0" instructions with plain buy/sell labels. After the base
 * initialization it detaches the limited price-type combo from the model and limits it to entry
 * "2". It checks prices and may open the unfinished-order query before the base class submits.
 */
package cms.tmx.instructions.viewers.portfolio.hkwolun;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

public class InstructionPortfHkPlacePart extends InstructionPortfHkBasePart {

    @Inject
    public InstructionPortfHkPlacePart() {}

    @Override
    @FXML
    public void initialize() {
        model.create("0");
        algoNode.instructionType = "0";
        setBuySymbol("买入");
        setSellSymbol("卖出");

        super.initialize();
        // 解除绑定，cstr_price_type_limited中只保留"2"
        cmbPriceTypeLimited.valueProperty().unbindBidirectional(model.priceTypeLimitedStgProperty());
        MxNode node = MxNodeFactory.create(MxDict.CSTR_PRICE_TYPE_LIMITED, "2");
        // removeOthers trims the dictionary node. Its remaining nodes become the combo items, with
        // "2" selected.
        model.removeOthers(node, "2");
        cmbPriceTypeLimited.setItems(node.getNodes());
        cmbPriceTypeLimited.setValue(node.getNode("2"));

        mktItem.changedProperty().addListener((InvalidationListener) ob -> {
            setPrePrice();
        });

    }

    @Override
    protected boolean priceValid() {
        String tip3 = "未输入价格";

        // A market price passes with any price. Any other price type needs a price above 0.
        if (!alert.check(model.isMktPrice() || model.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
            return false;
        }

        return true;
    }

    @Override
    protected String doAction() throws MException {
        // The query part opens before submission, so it shows even if super.doAction throws.
        showPart();
        return super.doAction();
    }

    protected void showPart() {
        if (preModel.isUnfinishedAfterOrder()) {
            uiService.showPart(MxConf.HK_PORTF_TRADE_UNFINISHED_QUERY_PART);
        }
    }

}
