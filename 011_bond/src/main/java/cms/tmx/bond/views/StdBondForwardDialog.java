/*
 * Builds, validates and collects the parameters of a standard-bond forward strategy on top of the
 * inherited forward dialog. initialize attaches input controllers to the spinners and adds a mode
 * listener. It then fills the mode combo and selects the loaded automatic node, which drives that
 * listener for the starting mode. The listener switches the quantity fields between "qty" and
 * "qty/max" formats and enables or disables the clean-price fields. registerCheck adds bindings
 * that are true while a field is acceptable; the quantity checks also write the reason into their
 * error label. getParams reads the editor texts directly, parses them and scales quantities, so it
 * expects text in the format those checks accept.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.BondUtils;
import cms.tmx.control.formatters.Formatter;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.entity.strategy.StdBondForward;
import cms.tmx.http.api.strategy.dto.ExecMode;
import cms.tmx.javafx.MxNode;
import cms.tmx.utils.StringUtils;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;

// 标准券远期策略参数对话框
public class StdBondForwardDialog extends BondForwardDialog {

    @FXML
    protected ComboBox<MxNode> cmbMode; // 成交模式选择

    @FXML
    protected Spinner<Double> spnCleanBid; // 净价买入
    @FXML
    protected Spinner<Double> spnCleanOfr; // 净价卖出

    @FXML
    protected Spinner<Integer> spnQtyBid; // 买入数量
    @FXML
    protected Spinner<Integer> spnQtyOfr; // 卖出数量

    @FXML
    protected Spinner<Double> spnMove; // 滑点

    /**
     * Error labels paired with bindings in registerCheck; the two quantity labels also get their
     * message text set by those bindings.
     */
    @FXML
    protected Label lbMoveErr;

    @FXML
    protected Label lbCleanBidErr;

    @FXML
    protected Label lbCleanOfrErr;

    @FXML
    protected Label lbQtyBidErr;

    @FXML
    protected Label lbQtyOfrErr;

    /**
     * Each controller is bound to its spinner in initialize; the clean-price controllers act on
     * spinners that automatic mode disables.
     */
    private DoubleSpinnerCtrl ctrlSpnMove = new DoubleSpinnerCtrl(true, 9, 4);

    private DoubleSpinnerCtrl ctrlSpnCleanBid = new DoubleSpinnerCtrl(true, 9, 4);

    private DoubleSpinnerCtrl ctrlSpnCleanOfr = new DoubleSpinnerCtrl(true, 9, 4);

    private IntSpinnerCtrl ctrlSpnQtyBid = new IntSpinnerCtrl(true, 10, 1);

    private IntSpinnerCtrl ctrlSpnQtyOfr = new IntSpinnerCtrl(true, 10, 1);

    @FXML
    @Override
    public void initialize() {
        super.initialize();

        // 滑点输入控制
        ctrlSpnMove.ctrl(spnMove);

        // 净价输入控制
        ctrlSpnCleanBid.ctrl(spnCleanBid);
        ctrlSpnCleanOfr.ctrl(spnCleanOfr);

        // 数量输入控制
        ctrlSpnQtyBid.ctrl(spnQtyBid);
        ctrlSpnQtyOfr.ctrl(spnQtyOfr);

        // 成交模式切换
        cmbMode.getSelectionModel().selectedItemProperty().addListener(
                (ChangeListener) (observable, oldValue, newValue) -> {
                    // The selected node's raw value is compared with the enum name, so only the
                    // automatic mode takes this branch and every other node counts as manual.
                    if (((MxNode) newValue).getRaw().equals(ExecMode.kAutoMaticExecMode.name())) {
                        // Accepts a whole number without leading zeros, optionally followed by a
                        // slash and an optional positive limit, so "3/" can be typed on the way to
                        // "3/5"; the stricter pattern in registerCheck rejects "3/" until a limit
                        // follows.
                        spnQtyBid.getEditor().setTextFormatter(new Formatter("^(([1-9]{1}\\d*)|([0]{1}))(/([1-9]{1}\\d*)?)?$", 12));
                        spnQtyOfr.getEditor().setTextFormatter(new Formatter("^(([1-9]{1}\\d*)|([0]{1}))(/([1-9]{1}\\d*)?)?$", 12));

                        // Prices are cleared before disabling, so getParams sees empty text and
                        // leaves cleanBid and cleanOfr unset in automatic mode.
                        spnCleanBid.getEditor().clear();

                        spnCleanOfr.getEditor().clear();

                        spnCleanBid.setDisable(true);
                        spnCleanOfr.setDisable(true);

                    } else {
                        // Leaving automatic mode drops any "/max" part, for example "3/5" becomes
                        // "3", so the text matches the whole-number-only formatter installed next.
                        if (spnQtyBid.getEditor().getText().contains("/")) {
                            String txt = spnQtyBid.getEditor().getText();
                            spnQtyBid.getEditor().setText(txt.substring(0, txt.indexOf("/")));
                        }

                        if (spnQtyOfr.getEditor().getText().contains("/")) {
                            String txt = spnQtyOfr.getEditor().getText();
                            spnQtyOfr.getEditor().setText(txt.substring(0, txt.indexOf("/")));
                        }

                        // Manual mode only accepts "0" or a positive integer without leading
                        // zeros, so no limit can be entered.
                        spnQtyBid.getEditor().setTextFormatter(new Formatter("^(([1-9]{1}\\d*)|([0]{1}))$", 12));
                        spnQtyOfr.getEditor().setTextFormatter(new Formatter("^(([1-9]{1}\\d*)|([0]{1}))$", 12));

                        spnCleanBid.setDisable(false);
                        spnCleanOfr.setDisable(false);
                    }

                });

        // 模式选择器初始化
        MxNode node = new MxNode().load("bondforward_mode", "kAutoMaticExecMode");
        cmbMode.setItems(node.getNodes());
        cmbMode.setValue(node);
    }

    @Override
    protected void registerCheck() {
        // Each binding below is true when its field is valid; it lists its dependencies so it
        // re-evaluates when the mode or the field text changes.
        super.registerCheck();

        // 非自动成交模式下净价买入、卖出不能为空
        registerCheck(lbCleanBidErr,
                Bindings.createBooleanBinding(() -> {

                    MxNode node = cmbMode.getSelectionModel().getSelectedItem();
                    // With no mode selected the price fields count as invalid.
                    if (node == null) {
                        return false;
                    }

                    // autoModel can empty
                    if (ExecMode.kAutoMaticExecMode.name().equals(node.getRaw())) {
                        // Automatic mode accepts an empty price because the field is cleared and
                        // disabled there.
                        return true;
                    }

                    return !spnCleanBid.getEditor().getText().isEmpty();
                }, cmbMode.valueProperty(), spnCleanBid.getEditor().textProperty()));

        registerCheck(lbCleanOfrErr,
                Bindings.createBooleanBinding(() -> {

                    MxNode node = cmbMode.getSelectionModel().getSelectedItem();
                    if (node == null) {
                        return false;
                    }

                    if (ExecMode.kAutoMaticExecMode.name().equals(node.getRaw())) {
                        return true;
                    }

                    return !spnCleanOfr.getEditor().getText().isEmpty();
                }, cmbMode.valueProperty(), spnCleanOfr.getEditor().textProperty()));

        registerCheck(lbQtyBidErr,
                Bindings.createBooleanBinding(() -> {
                    // Checks run in order: empty text, then format, then quantity against limit,
                    // and each failure sets its own label text before returning false.
                    String txt = spnQtyBid.getEditor().getText();
                    if (txt.isEmpty()) {
                        lbQtyBidErr.setText("请输入买入数量");
                        return false;
                    }

                    // Unlike the automatic-mode formatter, this pattern requires digits after the
                    // slash, so "3/" fails with a format error.
                    if (!StringUtils.patternCheck("^(([1-9]{1}\\d*)|([0]{1}))(/([1-9]{1}\\d*))?$", txt)) {
                        lbQtyBidErr.setText("输入格式错误");
                        return false;
                    }

                    // "数量/最大成交数量" 格式下，数量不能超过最大成交数量
                    if (txt.contains("/")) {
                        int qty = Integer.valueOf(txt.substring(0, txt.indexOf("/")));
                        int limit = Integer.valueOf(txt.substring(txt.indexOf("/") + 1, txt.length()));

                        // Only a quantity above the limit fails: "5/3" is rejected, "3/3" passes.
                        if (qty > limit) {
                            lbQtyBidErr.setText("买入数量应小于最大成交数量");
                            return false;
                        }
                    }

                    return true;
                }, spnQtyBid.getEditor().textProperty()));

        // Same rules as the bid quantity check, applied to the offer quantity with offer-side
        // messages.
        registerCheck(lbQtyOfrErr,
                Bindings.createBooleanBinding(() -> {
                    String txt = spnQtyOfr.getEditor().getText();
                    if (txt.isEmpty()) {
                        lbQtyOfrErr.setText("请输入卖出数量");
                        return false;
                    }

                    if (!StringUtils.patternCheck("^(([1-9]{1}\\d*)|([0]{1}))(/([1-9]{1}\\d*))?$", txt)) {
                        lbQtyOfrErr.setText("输入格式错误");
                        return false;
                    }
                    if (txt.contains("/")) {
                        int qty = Integer.valueOf(txt.substring(0, txt.indexOf("/")));
                        int limit = Integer.valueOf(txt.substring(txt.indexOf("/") + 1, txt.length()));

                        if (qty > limit) {
                            lbQtyOfrErr.setText("卖出数量应小于最大成交数量");
                            return false;
                        }
                    }
                    return true;
                }, spnQtyOfr.getEditor().textProperty()));

    }

    // 获取策略参数
    public StdBondForward getParams() {
        // Fields are filled from the current editor texts; optional fields are left unset when
        // their input is empty or hidden.
        StdBondForward params = new StdBondForward();

        params.setMarket(refItem.getMarket());
        params.setInstSecId(txtSecurity.getText());

        // execMode
        if (ExecMode.kAutoMaticExecMode.name().equals(cmbMode.getSelectionModel().getSelectedItem().getRaw())) {
            params.setExecMode(ExecMode.kAutoMaticExecMode);
        } else {
            // Any mode other than automatic is sent as manual.
            params.setExecMode(ExecMode.kManualExecMode);
        }

        // cleanBid
        if (!spnCleanBid.getEditor().getText().isEmpty()) {
            // An empty price leaves cleanBid unset rather than sending a value.
            params.setCleanBid(Double.valueOf(spnCleanBid.getEditor().getText()));
        }

        // cleanOfr
        if (!spnCleanOfr.getEditor().getText().isEmpty()) {
            params.setCleanOfr(Double.valueOf(spnCleanOfr.getEditor().getText()));
        }

        // Quantities are entered in display units and sent multiplied by 10,000,000, e.g. "3/5"
        // gives qtyBid 30,000,000 and qtyBidMax 50,000,000; the int multiplication is checked and
        // throws ArithmeticException for inputs above 214.
        String txt = spnQtyBid.getEditor().getText();
        // qty and limit are reused for the offer side below.
        int qty = 0, limit = 0;

        // qtyBidMax
        if (txt.contains("/")) {
            qty = Integer.valueOf(txt.substring(0, txt.indexOf("/")));
            limit = Integer.valueOf(txt.substring(txt.indexOf("/") + 1, txt.length()));
            // qtyBidMax is only set for "qty/max" input; plain "3" sends qtyBid alone.
            params.setQtyBidMax(Math.multiplyExact(limit, 10000000));
        } else {
            qty = Integer.valueOf(txt);
        }
        params.setQtyBid(Math.multiplyExact(qty, 10000000));

        txt = spnQtyOfr.getEditor().getText();
        // qtyOfrMax
        if (txt.contains("/")) {
            qty = Integer.valueOf(txt.substring(0, txt.indexOf("/")));
            limit = Integer.valueOf(txt.substring(txt.indexOf("/") + 1, txt.length()));
            // Same split as the bid side: "4/6" gives qtyOfr 40,000,000 and qtyOfrMax 60,000,000.
            params.setQtyOfrMax(Math.multiplyExact(limit, 10000000));
        } else {
            qty = Integer.valueOf(txt);
        }
        params.setQtyOfr(Math.multiplyExact(qty, 10000000));

        // slip
        params.setSlip(Double.valueOf(spnMove.getEditor().getText()));

        // activeSecId
        params.setActiveSecId(txtActiveSecurity.getText());
        // inactiveSecId
        params.setInactiveSecId(txtInactiveSecurity.getText());

        // irr
        params.setIrr(Double.parseDouble(spnIrr.getEditor().getText()));

        // activeBidYield
        if (lbPercentActiveBid.isVisible()) {
            // The yield is parsed only while its percent label is visible, but the matching source
            // further down is read from the same editor text whether or not it is visible.
            params.setActiveBidYield(Double.parseDouble(cmbActiveBidYtm.getEditor().getText()));
        }

        // activeOfferYield
        if (lbPercentActiveOffer.isVisible()) {
            params.setActiveOfferYield(Double.parseDouble(cmbActiveOfferYtm.getEditor().getText()));
        }

        // inactiveBidYield
        if (lbPercentInactiveBid.isVisible()) {
            params.setInactiveBidYield(Double.parseDouble(cmbInactiveBidYtm.getEditor().getText()));
        }

        // inactiveOfferYield
        if (lbPercentInactiveOffer.isVisible()) {
            params.setInactiveOfferYield(Double.parseDouble(cmbInactiveOfferYtm.getEditor().getText()));
        }

        // activeBidSource
        params.setActiveBidSource(BondUtils.getSource(cmbActiveBidYtm.getEditor().getText()));

        // activeOfferSource
        params.setActiveOfferSource(BondUtils.getSource(cmbActiveOfferYtm.getEditor().getText()));

        // activeMarket
        params.setActiveMarket(activeMarket);

        // inactiveBidSource
        params.setInactiveBidSource(BondUtils.getSource(cmbInactiveBidYtm.getEditor().getText()));

        // inactiveOfferSource
        params.setInactiveOfferSource(BondUtils.getSource(cmbInactiveOfferYtm.getEditor().getText()));

        // inactiveMarket
        params.setInactiveMarket(inactiveMarket);

        // spread
        params.setSpread(Double.parseDouble(spnDiff.getEditor().getText()));

        return params;
    }

}
