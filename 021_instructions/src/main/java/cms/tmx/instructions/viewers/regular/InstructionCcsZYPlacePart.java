/*
 * Sets up the contract panel like InstructionCcsPlacePart and adds a handler for externally pushed
 * security codes. After the base setup and the restriction of the price-type combo to "2",
 * initialize subscribes hSetPst to TRADE_PANEL_SET_ZY_CODE. Each such event fills the code field
 * and looks up the matching reference item. It stores that item on both the normal and the algo
 * code fields, then runs the security-change logic for whichever tab is selected.
 */
package cms.tmx.instructions.viewers.regular;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

import javax.inject.Inject;

/**
 * 合同
 */
public class InstructionCcsZYPlacePart extends InstructionCcsBasePart {

    @Inject
    public InstructionCcsZYPlacePart() {
        super();
    }

    @Override
    public void initialize() {
        ccsModel.create("0");
        setBuySymbol("买入");
        setSellSymbol("卖出");
        super.initialize();

        // This unbinds before narrowing the items, so the model's limited-type property is not
        // overwritten with "2".
        cmbPriceTypeLimited.valueProperty().unbindBidirectional(ccsModel.priceTypeLimitedStgProperty());
        MxNode node = MxNodeFactory.create(MxDict.CSTR_PRICE_TYPE_LIMITED, "2");
        node.removeOthers("2");
        cmbPriceTypeLimited.setItems(node.getNodes());
        cmbPriceTypeLimited.setValue(node.getNode("2"));

        mktItem.changedProperty().addListener(ob -> setPrePrice());
        // The subscription comes after super.initialize, yet the handler still checks for missing
        // completion controls.
        es.subscribe(MxDict.TRADE_PANEL_SET_ZY_CODE, hSetPst);
    }

    /**
     * The handler finishes early on missing controls or another market, leaving the panel
     * unchanged.
     */
    private MEventHandler hSetPst = e -> {
        // 创建界面的监听器未创建完成时，不做任何事情
        if (autoCompletionNormal == null || autoCompletionAlgo == null) {
            return;
        }
        // 只处理深市、沪市的证券代码
        String market = e.getStr(MxDict.T_MARKET);
        if (!"XSHE".equals(market) && !"XSHG".equals(market)) {
            return;
        }
        String secCode = e.getStr(MxDict.SEC_CODE);
        // The code text is set on the normal field even when the algo tab is the one selected.
        txtCode.setText(secCode);

        RefItem item = null;
        // The loop has no break, so the last item matching both code and market wins; if none
        // matches, null is stored as user data.
        for (RefItem it : getRefItems()) {
            if (it.getCode().equals(secCode) && it.getMarket().equals(market)) {
                item = it;
            }
        }
        txtCode.setUserData(item);
        algoNode.getTxtCode().setUserData(item);
        // Only the selected tab's completion control and code field get the change, though both
        // fields already hold the item.
        if (tabAlgo.isSelected()) {
            autoCompletionAlgo.setChange(secCode);
            onSecurityChange(algoNode.getTxtCode(), secCode);
        } else {
            autoCompletionNormal.setChange(secCode);
            onSecurityChange(txtCode, secCode);
        }
    };


    /**
     * Market-price orders pass, and any other order needs a price above 0.
     */
    @Override
    protected boolean priceValid() {
        String tip3 = "未输入价格";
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
