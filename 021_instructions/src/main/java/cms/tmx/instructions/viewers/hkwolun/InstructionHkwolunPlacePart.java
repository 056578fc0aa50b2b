/*
 * Drives the direct order placement panel on the base part, with the model created with type "0".
 * After the parent has initialised, the limited price-type combo is cut loose from the model and
 * narrowed to its single "2" entry. A price is valid if it is a market price or above 0. doAction
 * may open the unfinished-query part before delegating to the parent.
 */
package cms.tmx.instructions.viewers.hkwolun;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

import javax.inject.Inject;

public class InstructionHkwolunPlacePart extends InstructionHkwolunBasePart {

    @Inject
    public InstructionHkwolunPlacePart() {
    }

    @Override
    public void initialize() {
        ccsModel.create("0");
        setBuySymbol("买入");
        setSellSymbol("卖出");
        super.initialize();
        // The combo is unbound first, so the items and value set below are not written back into
        // ccsModel's limited-type property.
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
        return alert.check(ccsModel.isMktPrice() || ccsModel.getPrice() > 0, Alert.AlertType.WARNING, tip3);
    }

    @Override
    protected ObservableList<Boolean> doAction() throws MException {
        if (preModel.isUnfinishedAfterOrder())
            uiService.showPart(MxConf.HKWOLUN_TRADE_UNFINISHED_QUERY_PART);
        return super.doAction();
    }
}
