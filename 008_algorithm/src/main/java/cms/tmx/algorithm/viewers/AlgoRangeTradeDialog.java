/*
 * Shows and collects a range-trade algorithm order: upper and lower price bounds, quantity,
 * order-book depth and time slice, on top of the shared fields of AlgoDialog. initialize fills the
 * combo lists first, then either loads saved parameters into a disabled form (read-only), or runs
 * the parent setup and loads saved parameters unless the algorithm is marked clear, locking the
 * identity fields when updating. checks ties each error label to a binding over the spinner editor
 * text. isOK copies the form into algo and submits or updates it through the model, returning
 * false when the model throws so the caller can keep the dialog open.
 */
package cms.tmx.algorithm.viewers;

import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlgoRangeTradeDialog extends AlgoDialog {

    private static final Logger logger = LogManager.getLogger(AlgoRangeTradeDialog.class);

    @FXML
    private Spinner<Double> spnPriceUp;
    @FXML
    private Spinner<Double> spnPriceLow;

    @FXML
    private Label lbLowErr;
    @FXML
    private Label lbUpErr;
    @FXML
    private Label lbSliceErr;

    @FXML
    private ComboBox<MxNode> cmbDepth;
    @FXML
    private ComboBox<MxNode> cmbTimeSlice;

    /**
     * Attached to the price spinners in initControls; their scale is reset to the chosen
     * security's scale in onSecurityChange.
     */
    protected DoubleSpinnerCtrl ctrlPriceUp = new DoubleSpinnerCtrl(true, 6, 0);
    protected DoubleSpinnerCtrl ctrlPriceLow = new DoubleSpinnerCtrl(true, 6, 0);
    /**
     * Backing list of cmbDepth, refilled by the buy/sell listener in initValues whenever the side
     * changes.
     */
    ObservableList<MxNode> listDepth = FxUtils.newList();

    @Inject
    private CcsAccountMap accountMap;

    @Override
    @FXML
    public void initialize() {

        // Runs before the read-only branch so both combos already hold items when initParam
        // selects them by index.
        initValues();

        // Returns before super.initialize(), so a view-only dialog skips the parent setup entirely
        // and only shows the stored values.
        if (algo.getAlgorithm().isReadOnly()) { //只读方式
            initParam();
            gridPane.setDisable(true);
            return;
        }
        super.initialize();

        // A clear algorithm starts with an empty form instead of the stored parameters.
        if (!algo.getAlgorithm().isClear())
            initParam();

        if (algo.getAlgorithm().isUpdate()) //修改方式，禁用用户，证券账户，买卖方向，证券代码，下单数量
            disable(cmbFundAcc, cmbSecAcc, txtCode, rdoSell, rdoBuy, spnQuantity);

    }

    protected void initValues() {
        String data = "1";
        MxNode node = MxNodeFactory.create("algo_time_interval", data);
        cmbTimeSlice.setItems(node.getNodes());
        cmbTimeSlice.setValue(node);

        cmbDepth.setItems(listDepth);
        // Buying shows the sell-side depth levels and selling the buy-side ones; the list and the
        // selected node are rebuilt on each change of the buy button.
        rdoBuy.selectedProperty().addListener((ob, old, now) -> {
            final String depth = now ? "depth_sell" : "depth_buy";
            MxNode mn = MxNodeFactory.create(depth, "1");
            listDepth.setAll(mn.getNodes());
            cmbDepth.setValue(mn);
        });
        // Fires the listener above when the button was not already selected, which fills cmbDepth
        // for the initial buy side.
        rdoBuy.setSelected(true);
    }

    @Override
    protected void initControls() {
        super.initControls();

        ctrlPriceUp.ctrl(spnPriceUp);
        ctrlPriceLow.ctrl(spnPriceLow);
        spnPriceUp.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            TextFieldUtils.selectPriceDecimal(spnPriceUp.getEditor());
        });
        spnPriceLow.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            TextFieldUtils.selectPriceDecimal(spnPriceLow.getEditor());
        });

        // Quantity arrow-key handling is delegated to SpinnerUtils with the given bounds.
        SpinnerUtils.addIntArrowKeyHandler(spnQuantity, 0, 100);
        SpinnerUtils.arrowsStyle(spnPriceUp);
        SpinnerUtils.arrowsStyle(spnPriceLow);
    }

    @Override
    protected void checks() {
        super.checks();
        // The lower-bound check passes with an empty upper editor, so the lower price can be valid
        // on its own; equal bounds pass, e.g. 10.00/10.00, while 10.00/9.99 fails. Depending on
        // both editors' text, editing either one re-runs it.
        registerCheck(lbLowErr, Bindings.createBooleanBinding(() -> {
            final double priceLow = getDouble(spnPriceLow);
            if (priceLow == 0) {
                lbLowErr.setText("请输入价格下限");
                return false;
            }

            if (spnPriceUp.getEditor().getText().isEmpty()) return true;

            final double priceUp = getDouble(spnPriceUp);
            if (priceUp < priceLow) {
                lbLowErr.setText("价格下限  <= 价格上限");
                return false;
            }
            return true;
        }, spnPriceUp.getEditor().textProperty(), spnPriceLow.getEditor().textProperty()));

        // The upper bound only has to be nonzero here; the ordering rule lives on the lower-bound
        // label.
        registerCheck(lbUpErr, Bindings.createBooleanBinding(() -> getDouble(spnPriceUp) != 0, spnPriceUp.getEditor().textProperty()));
    }

    @Override
    protected void onSecurityChange() {
        super.onSecurityChange();
        // Values typed for the previous security are cleared and their error labels hidden, and
        // both price spinners take the new security's decimal scale.
        spnQuantity.getEditor().clear();
        spnPriceLow.getEditor().clear();
        spnPriceUp.getEditor().clear();
        lbQtyErr.setOpacity(0);
        lbLowErr.setOpacity(0);
        lbUpErr.setOpacity(0);

        ctrlPriceLow.setScale(getScale());
        ctrlPriceUp.setScale(getScale());
    }

    @Override
    public void codeKeyPress(TextField ctrl, KeyEvent key) {
        // TAB or ENTER moves focus to the quantity editor with its text selected; consuming the
        // event stops the default focus traversal from also running.
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            if (ctrl == txtCode) {
                spnQuantity.requestFocus();
                spnQuantity.getEditor().selectAll();
            } else {
                spnQuantity.getEditor();
            }
            key.consume();
        }
    }

    /**
     * A read-only dialog closes without touching algo. Account ids are looked up from the combo
     * editor text, and quantity commas are stripped first, e.g. "1,000" becomes 1000. Depth and
     * slice come from the raw value of the selected node. On MException the error is logged and
     * shown and false is returned.
     */
    public boolean isOK(ButtonType bt) {
        if (algo.getAlgorithm().isReadOnly()) return true;

        algo.setBuy(rdoBuy.isSelected());
        algo.setFundAccId(accountMap.getFundAcc(cmbFundAcc.getEditor().getText()).getExtAccntId());
        algo.setSecAccId(accountMap.getSecAcc(cmbSecAcc.getEditor().getText(), "").getExtSecAccntId());
        algo.setPriceUp(getDouble(spnPriceUp));
        algo.setPriceLow(getDouble(spnPriceLow));
        algo.setCount(Integer.parseInt(spnQuantity.getEditor().getText().replaceAll(",", "")));
        algo.setDepth(Integer.parseInt(cmbDepth.getValue().getRaw()));
        algo.setSlice(Integer.parseInt(cmbTimeSlice.getValue().getRaw()));
        try {
            if (algo.getAlgorithm().isUpdate()) model.update(algo);
            else model.submit(algo);
            return true;
        } catch (MException e) {
            logger.error(e, e);
            alert.alert(Alert.AlertType.ERROR, e.getDesc());
        }
        return false;
    }

    /**
     * Restores the form from algo; called for read-only dialogs and for non-clear ones.
     */
    private void initParam() {
        final boolean isBuy = algo.getAlgorithm().getAlgoParam().isBuy();
        rdoBuy.setSelected(isBuy);
        rdoSell.setSelected(!isBuy);

        cmbFundAcc.getEditor().setText(algo.getFundAccId());
        cmbSecAcc.getEditor().setText(algo.getSecAccId());

        final String type = algo.getAlgorithm().getAlgoParam().getType();
        final String market = algo.getAlgorithm().getAlgoParam().getMarket();
        final String code = algo.getAlgorithm().getAlgoParam().getCode();
        final String name = algo.getAlgorithm().getAlgoParam().getName();
        txtCode.setText(code);
        lbCode.setText(name);

        RefItem item = refMng.getItem(type, market, code);
        // onSecurityChange clears the price and quantity editors, so it must run before they are
        // filled below.
        if (!algo.getAlgorithm().isClear()) {
            if (item != null) {
                txtCode.setText(code);
                lbCode.setText(name);
                txtCode.setUserData(item);
                onSecurityChange();
            }
        } else {
            txtCode.setText(code);
            lbCode.setText(name);
            lbCanQty.setText("");
        }

        // Falls back to 3 decimals when the security is not found in refMng.
        int scale = item == null ? 3 : item.getScale();
        spnPriceUp.getEditor().setText(StringUtils.toStr(algo.getPriceUp(), scale));
        spnPriceLow.getEditor().setText(StringUtils.toStr(algo.getPriceLow(), scale));
        spnQuantity.getEditor().setText(algo.getCount() + "");
        // When updating, only the undealt remainder is shown, e.g. 1000 ordered with 300 dealt
        // shows 700.
        if (algo.getAlgorithm().isUpdate())
            spnQuantity.getEditor().setText((algo.getCount() - algo.getAlgorithm().getAlgoParam().getDealCount()) + "");

        // Depth and slice are stored 1-based, so stored value 1 selects the first item.
        cmbDepth.getSelectionModel().select(algo.getDepth() - 1);
        cmbTimeSlice.getSelectionModel().select(algo.getSlice() - 1);

        final String unit = QueryUtils.getUnit(type, market);
        lbUnit.setText(unit);
    }

}
