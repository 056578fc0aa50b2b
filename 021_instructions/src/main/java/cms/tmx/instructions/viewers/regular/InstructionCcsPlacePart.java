/*
 * Sets up the shared CCS panel for contract trading with model type "0" and plain buy and sell
 * labels. After the base setup, the limited-price-type combo is unbound from the model and reduced
 * to the single entry "2". A market-price listener refreshes the prefilled price. Validation and
 * doAction match the multi-broker panel.
 */
package cms.tmx.instructions.viewers.regular;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

import javax.inject.Inject;

/**
 * 合同
 */
public class InstructionCcsPlacePart extends InstructionCcsBasePart {

    @Inject
    public InstructionCcsPlacePart() {
        super();
    }

    @Override
    public void initialize() {
        ccsModel.create("0");
        setBuySymbol("买入");
        setSellSymbol("卖出");
        super.initialize();

        // Unbinding before replacing the items keeps the model's property from following the
        // combo's new single value.
        cmbPriceTypeLimited.valueProperty().unbindBidirectional(ccsModel.priceTypeLimitedStgProperty());
        MxNode node = MxNodeFactory.create(MxDict.CSTR_PRICE_TYPE_LIMITED, "2");
        node.removeOthers("2");
        cmbPriceTypeLimited.setItems(node.getNodes());
        cmbPriceTypeLimited.setValue(node.getNode("2"));

        mktItem.changedProperty().addListener(ob -> setPrePrice());
    }

    @Override
    protected boolean priceValid() {
        String tip3 = "未输入价格";
        // This passes for market-price orders or any positive price, and fails for a non-market
        // price of 0.
        if (!alert.check(ccsModel.isMktPrice() || (ccsModel.getPrice() > 0), Alert.AlertType.WARNING, tip3)) {
            return false;
        }
        return true;
    }

    @Override
    protected ObservableList<Boolean> doAction() throws MException {
        // The unfinished-order query part opens before the base submission, regardless of its
        // outcome.
        if (preModel.isUnfinishedAfterOrder()) {
            uiService.showPart(MxConf.CCS_TRADE_UNFINISHED_QUERY_PART);
        }
        return super.doAction();
    }
}
