/*
 * Sets up the shared CCS panel for trading across several brokers and accounts. The injected
 * account-tree model is passed to ccsModel before create("10"). After the base setup, the
 * limited-price-type combo is detached from the model and limited to the single entry "2".
 * Validation accepts a market price or a positive price, and doAction may open the
 * unfinished-order query part before delegating to the base.
 */
package cms.tmx.instructions.viewers.regular;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.instructions.models.regular.InstrCcsAccountMcDistributionModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

import javax.inject.Inject;

/**
 * 多券商多账户交易
 */
public class InstructionCcsMultiCenterPlacePart extends InstructionCcsBasePart {
    //账户树
    @Inject
    protected InstrCcsAccountMcDistributionModel accTreeModel;

    @Inject
    public InstructionCcsMultiCenterPlacePart() {
        super();
    }

    @Override
    public void initialize() {
        // The account-tree model is handed over before create runs, so creation already has it.
        ccsModel.setAccDistModel(accTreeModel);

        ccsModel.create("10");
        setBuySymbol("买入");
        setSellSymbol("卖出");
        super.initialize();
        //多券商合同只能限价
        cmbPriceTypeLimited.valueProperty().unbindBidirectional(ccsModel.priceTypeLimitedStgProperty());
        // Unbinding first keeps the new items and value from being written into the model's
        // property, which stops tracking the combo from here on; removeOthers("2") leaves exactly
        // one choice.
        MxNode node = MxNodeFactory.create(MxDict.CSTR_PRICE_TYPE_LIMITED, "2");
        node.removeOthers("2");
        cmbPriceTypeLimited.setItems(node.getNodes());
        cmbPriceTypeLimited.setValue(node.getNode("2"));

        mktItem.changedProperty().addListener(ob -> setPrePrice());
    }

    @Override
    protected boolean priceValid() {
        String tip3 = "未输入价格";
        // For example, a non-market order with price 0 shows the missing-price warning and returns
        // false.
        if (!alert.check(ccsModel.isMktPrice() || (ccsModel.getPrice() > 0), Alert.AlertType.WARNING, tip3)) {
            return false;
        }
        return true;
    }

    @Override
    protected ObservableList<Boolean> doAction() throws MException {
        if (preModel.isUnfinishedAfterOrder()) {
            uiService.showPart(MxConf.CCS_TRADE_UNFINISHED_QUERY_PART);
        }
        return super.doAction();
    }
}
