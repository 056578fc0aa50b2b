/*
 * Sets up the instruction part for direct Hong Kong orders on market XHKG, using instruction type
 * "4" for both model and algo node, so the buttons get no prefix. Market, type and labels are set
 * before super.initialize; afterwards the limited price-type combo is taken off the model and
 * fixed to option "2". priceValid accepts a market price or a positive price. doAction shows the
 * HK order part when an order is still unfinished, then delegates.
 */
package cms.tmx.instructions.viewers.hk;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.Result;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.scene.control.Alert;

import javax.inject.Inject;

public class InstructionHKOrderPart extends InstructionHkBasePart {

    @Inject
    public InstructionHKOrderPart() {
        // empty
    }

    @Override
    public void initialize() {
        model.setMarketStr("XHKG");
        initMarket();
        model.create("4");
        algoNode.setInstructionType("4");
        setUSA(true);
        setBuySymbol("买入");
        setSellSymbol("卖出");

        super.initialize();
        // Unbinding first stops the model's strategy property from replacing the fixed option set
        // below.
        cmbPriceTypeLimited.valueProperty().unbindBidirectional(model.priceTypeLimitedStgProperty());
        MxNode node = MxNodeFactory.createNew(MxDict.CSTR_PRICE_TYPE_LIMITED, "2");
        node.removeOthers("2");
        cmbPriceTypeLimited.setItems(node.getNodes());
        cmbPriceTypeLimited.setValue(node.getNode("2"));

        lbCountFive.setVisible(false);
        lbCountSix.setVisible(false);
        lbCountSeven.setVisible(false);
        lbCountEight.setVisible(false);

        // Each market item change re-runs setPrePrice.
        mktItem.changedProperty().addListener(o -> setPrePrice());
    }

    private void initMarket() {
        MxNode node = MxNodeFactory.create("hk_market_code", "XHKG");
        model.setMarket(node.getNode("XHKG"));
    }


    @Override
    protected boolean priceValid() {
        String tip3 = "未输入价格";
        if (!alert.check(model.isMktPrice() || model.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
            return false;
        }
        return true;
    }

    @Override
    protected Result doAction() throws MException {
        if (preModel.isUnfinishedAfterOrder()) {
            uiService.showPart(MxConf.CMS_TMX_STOCK_CP_HK_ORDER);
        }
        return super.doAction();
    }

}
