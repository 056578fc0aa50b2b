/*
 * Sets up the HK order-entry panel with a market selector, opening on XHKG and in mode "0" with
 * buy and sell labels. The limited price type is detached from the model and fixed to the single
 * entry "2". When the user changes market, the panel switches the security suggestions and clears
 * the entered code. Price validation accepts any market price or any positive price, and the
 * overall check always passes.
 */
package cms.tmx.instructions.viewers.hk;

import cms.tmx.define.MxDict;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.trade.api.ITradePart;

import java.net.URL;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ComboBox;

import javax.inject.Inject;

public class InstructionUSAHkBasePart extends InstructionHkBasePart implements ITradePart {

    @FXML
    protected ComboBox<MxNode> cmbMarket;

    @Inject
    protected LoadPartModel load;

    @Inject
    public InstructionUSAHkBasePart() {

    }

    @Override
    public void initialize() {
        // The market combo is filled before the base initialize runs, so the market is already set
        // when the rest of the panel is built.
        initMarket();
        model.setMarketStr("XHKG");
        model.create("0");
        setBuySymbol("买入");
        setSellSymbol("卖出");

        setUSA(false);

        super.initialize();
        // Unbinding stops the model from changing this combo, which from here on offers only the
        // entry "2".
        cmbPriceTypeLimited.valueProperty().unbindBidirectional(model.priceTypeLimitedStgProperty());
        MxNode node = MxNodeFactory.create(MxDict.CSTR_PRICE_TYPE_LIMITED, "2");
        node.removeOthers("2");
        cmbPriceTypeLimited.setItems(node.getNodes());
        cmbPriceTypeLimited.setValue(node.getNode("2"));
        // Every change of the market item recalculates the preset price.
        mktItem.changedProperty().addListener((ob) -> {
            setPrePrice();
        });

    }

    private void initMarket() {
        MxNode node = MxNodeFactory.create("hk_market_code", "XHKG");
        cmbMarket.setItems(node.getNodes());

        cmbMarket.setValue(node);
        cmbMarket.getSelectionModel().selectedItemProperty().addListener((ChangeListener<MxNode>) (ob, old, now) -> {
            if (now != null && !now.equals(old)) {
                // The market and its "STOCK"+market suggestions are switched, the typed code and
                // the selected reference item are cleared, and the security-change path is then
                // run with an empty code.
                setMarket(now.getRaw());
                model.setMarketStr(now.getRaw());
                spCode.setAllSuggestions(refMng.getItems(new String[]{"STOCK" + getMarket()}));// 更新证券联想
                txtCode.clear();
                txtCode.setUserData(null);// 这里清空上面选中的item
                // This runs after the raw code was stored, so the model's market string ends up as
                // the node's value.
                model.setMarketStr(now.getValue());
                onSecurityChange(txtCode, "");
            }
        });

        // The binding is added after the listener, so a market set through the model also triggers
        // the reset above.
        cmbMarket.valueProperty().bindBidirectional(model.marketProperty());
    }

    @Override
    protected URL getFXMLLocation() {
        URL url = super.getFXMLLocation();
        if (url == null) {
            // The fallback FXML is named after the direct superclass of the runtime class.
            url = load.getClass().getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
        }
        return url;
    }

    @Override
    protected boolean priceValid() {
        String tip3 = "未输入价格";
        // A market price passes without a value. Otherwise the price must be above zero, so a
        // price of 0 shows a warning and blocks the order.
        if (!alert.check(model.isMktPrice() || model.getPrice() > 0, AlertType.WARNING, tip3)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean valid() {
        return true;
    }

}
