/*
 * Bond trading panel on top of the common trade panel. It hides the price limit labels and shows a
 * read-only total par value bound to the model. It sets the quantity unit and step from the
 * security's market. It also fills the security code when an INPUT_BOND_TRADE event arrives. The
 * handler is subscribed in initialize and unsubscribed in close. Subclasses replace the model by
 * overriding createModel together with getBondModel, because initialize and onSecurityChange read
 * the model only through getBondModel.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.BondTradeModel;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.core.MEventHandler;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.trade.api.ITradeModel;
import cms.tmx.trade.models.CcsTradeModel;
import cms.tmx.trade.views.CcsTradePart;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Spinner;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class BondTradePart extends CcsTradePart {

    public static final int SECURITY_TYPE = 1;

    private BondTradeModel model;

    @Inject
    public BondTradePart() {
    }

    @FXML
    protected Spinner<Double> parValueSpn;

    @Override
    @FXML
    public void initialize() {
        super.initialize();
        lbUpLimit.setVisible(false);
        lbDownLimit.setVisible(false);
        ctrlCount.setUnit(1);

        MxBindings.bindSD(parValueSpn.getEditor().textProperty(), getBondModel().totalParValueProperty(), 2);
        // Enabled or disabled together with the quantity spinner, in either direction, while
        // staying read-only.
        parValueSpn.disableProperty().bindBidirectional(quantitySpn.disableProperty());
        parValueSpn.setEditable(false);
        SpinnerUtils.arrowsStyle(parValueSpn);

        es.subscribe(MxTopic.INPUT_BOND_TRADE, handler);
    }

    /**
     * Ignores events while the panel is hidden or before the autocompletion control exists, and
     * acts only for markets XSHE and XSHG.
     */
    protected MEventHandler handler = event -> {
        if (!isVisible()) return;
        if (autoCompletionNormal == null) return;
        Platform.runLater(() -> {
            String secCode = event.getStr(MxDict.SEC_CODE);
            String market = event.getStr(MxDict.T_MARKET);
            if (!"XSHE".equals(market) && !"XSHG".equals(market)) {
                return;
            }

            txtCode.setText(secCode);
            RefItem item = null;
            // Scans every reference item of type BOND or REPO for a matching code and market. If
            // several match, the last one wins; if none match, null is stored as the field's user
            // data.
            for (RefItem it : getRefItems()) {
                if ("BOND".equals(it.getType()) || "REPO".equals(it.getType())) {
                    if (it.getCode().equals(secCode) && it.getMarket().equals(market)) {
                        item = it;
                    }
                }
            }
            txtCode.setUserData(item);
            autoCompletionNormal.setChange(secCode);

            onSecurityChange(event.getStr(MxDict.SEC_CODE));
        });
    };

    @Override
    @PreDestroy
    protected void close() {
        super.close();
        // Unsubscribes the same handler instance that was subscribed in initialize.
        es.unSubscribe(MxTopic.INPUT_BOND_TRADE, handler);
    }

    @Override
    protected void onSecurityChange(String newText) {
        super.onSecurityChange(newText);
        if (getBondModel().isValidRef()) {
            // For XSHG the quantity step is 1 with one unit label; for any other market the step
            // is 10 with the other label.
            if (mktItem.getRefItem().getMarket().equals("XSHG")) {
                lbUnit.setText("手");
                ctrlCount.setUnit(1);
            } else {
                lbUnit.setText("张");
                ctrlCount.setUnit(10);
            }
        }
    }

    protected void setPriceUnit() {
        lbUnit.setText("");
    }

    @Override
    public CcsTradeModel createModel() {
        model = of.create(BondTradeModel.class);
        return model;
    }

    public ITradeModel getModel() {
        return model;
    }

    @Override
    public void initUserPre() {
        // Sets the preference type before the parent loads preferences.
        preModel.setType("3", "200003");
        super.initUserPre();
    }

    protected BondTradeModel getBondModel() {
        return model;
    }

}
