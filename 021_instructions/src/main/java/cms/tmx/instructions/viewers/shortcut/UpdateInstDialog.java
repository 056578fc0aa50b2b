/*
 * Shows one existing instruction's order advice for editing, and only its price can be changed. On
 * load, orderFill fills the fields from the advice and from the reference data, chooses which
 * price-type sub-combo to show, then disables every input except the price spinner. When the
 * dialog is confirmed, isOK puts the instrument and the edited price into one UpdateAdviceParam,
 * sends it through the instruction API and reports the outcome in an alert. The instruction must
 * be set before initialize runs, because orderFill reads it there.
 */
package cms.tmx.instructions.viewers.shortcut;

import cms.tmx.api.instruction.IInstructionApi;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.proto.trade.PInstructionService;
import cms.tmx.define.BsDict;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.javafx.MxNode;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateInstDialog extends DialogObj {

    @FXML
    private TextField txtCode;
    @FXML
    private Label lbName;
    @FXML
    private RadioButton buyRadio;
    @FXML
    private RadioButton sellRadio;
    @FXML
    private Spinner<Double> priceSpn;
    @FXML
    private Spinner<Integer> quantitySpn;
    @FXML
    private Label lbUnit;
    @FXML
    private ComboBox<MxNode> cmbPriceType;
    @FXML
    private ComboBox<MxNode> cmbPriceTypeLimited;
    @FXML
    private ComboBox<MxNode> cmbPriceTypeMkt;
    @FXML
    private ComboBox<MxNode> cmbPriceTypeBidAsk;
    @FXML
    private ComboBox<MxNode> cmbPriceTypeAfterHours;

    @FXML
    private Label lbPriceErr;

    /**
     * Both orderFill and isOK read this instruction's order advice, so it must be non-null
     * whenever they run.
     */
    private Instruction instruction;
    /**
     * Found in orderFill from the advice's security type, market and code. It supplies the price
     * scale and the buy unit, so a null result stops orderFill at its first dereference.
     */
    public RefItem refItem = null;

    @Inject
    private IRefDataMng refMng;

    @Inject
    private MObjFactory of;

    private static final Logger logger = LogManager.getLogger(UpdateInstDialog.class);
    /**
     * Bound to priceSpn in initControlls; orderFill then replaces its scale with the reference
     * item's scale.
     */
    private DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 3);
    /**
     * Bound to quantitySpn in initControlls; orderFill then sets its unit to the reference item's
     * buy unit.
     */
    private IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);


    /**
     * The spinners are bound to their controllers and the checks are registered before orderFill
     * writes values into the editors.
     */
    @FXML
    private void initialize() {
        initControlls();
        checks();

        orderFill();
    }

    private void initControlls() {
        ctrlPrice.ctrl(priceSpn);
        ctrlCount.ctrl(quantitySpn);

        SpinnerUtils.arrowsStyle(priceSpn);
        SpinnerUtils.arrowsStyle(quantitySpn);
    }

    /**
     * Attaches two conditions to lbPriceErr, both driven by the price editor text: the text is not
     * empty, and it parses to a non-zero value. For example, "" and "0.000" fail the second
     * condition and "12.5" passes it.
     */
    private void checks() {
        registerCheck(lbPriceErr, priceSpn.getEditor().textProperty().isNotEmpty());
        registerCheck(lbPriceErr, Bindings.createBooleanBinding(
                () -> {
                    if (priceSpn.getEditor().getText().isEmpty()) {
                        return false;
                    }

                    double count = StringUtils.parseDouble(priceSpn.getEditor().getText());

                    if (count == 0.0) {
                        return false;
                    }

                    return true;
                }, new Observable[]{priceSpn.getEditor().textProperty()}));
    }

    @Inject
    private IInstructionApi<?> instApi;

    @Inject
    private MxAlert alert;

    private void orderFill() {
        OrderAdvice advice = instruction.getOrderAdvice();

        String type = advice.getSecType();
        String market = advice.getMarket();
        String code = advice.getSec();

        refItem = refMng.getItem(type, market, code);

        List<RefItem> list = new ArrayList<>();
        list.add(refItem);

        lbUnit.setText(QueryUtils.getUnit(type, market));
        ctrlPrice.setScale(refItem.getScale());
        ctrlCount.setUnit(refItem.getBuyUnit());

        txtCode.setText(code);
        lbName.setText(advice.getSecName());
        int side = advice.getSide();
        // The buy radio is selected for BUY or SIDE_BORROW; any other side selects the sell radio.
        boolean isBuy = (side == BsDict.BUY || advice.getSide() == BsDict.SIDE_BORROW);
        buyRadio.setSelected(isBuy);
        sellRadio.setSelected(!isBuy);
        quantitySpn.getEditor().setText(Long.toString(advice.getOrderQty()));


        // The dictionary node lists the price types. The order type is compared as a string, so
        // ordType 50 selects the node keyed "50".
        MxNode node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE, "50");
        cmbPriceType.setItems(node.getNodes());
        cmbPriceType.getSelectionModel().select(node.getNode(Integer.toString(advice.getOrdType())));

        // All four sub-combos are hidden first, so that only the one matching the selected price
        // type becomes visible.
        cmbPriceTypeMkt.setVisible(false);
        cmbPriceTypeLimited.setVisible(false);
        cmbPriceTypeBidAsk.setVisible(false);
        cmbPriceTypeAfterHours.setVisible(false);

        if (cmbPriceType.getValue().is("49")) {
            cmbPriceTypeMkt.setVisible(true);
            MxNode nodeMkt = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_MKT, "0");
            // The market price limit is already a string and is used as the key directly, while
            // the other two keys are converted from ints.
            cmbPriceTypeMkt.getSelectionModel().select(nodeMkt.getNode(advice.getMarketPriceLimit()));
        } else if (cmbPriceType.getValue().is("50")) {
            cmbPriceTypeLimited.setVisible(true);
            MxNode nodeLimit = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_LIMITED, "1");
            cmbPriceTypeLimited.getSelectionModel().select(nodeLimit.getNode(Integer.toString(advice.getPriceLimit())));
        } else if (cmbPriceType.getValue().is("0")) {
            cmbPriceTypeBidAsk.setVisible(true);
            MxNode nodeBidAs = of.create(MxNode.class).load("instr_handicap", "-1");
            cmbPriceTypeBidAsk.getSelectionModel().select(nodeBidAs.getNode(Integer.toString(advice.getPriceTypeBidAsk())));
        } else {
            // Any other price type shows the after-hours combo, with nothing selected in it.
            cmbPriceTypeAfterHours.setVisible(true);
        }

        // with the "SH1" market price limit the protected limit price is shown instead
        double price = advice.getPrice();
        // The check reads the limit from the stored instruction's advice, which is the same object
        // as advice here.
        if ("SH1".equals(instruction.getOrderAdvice().getMarketPriceLimit())) {
            price = advice.getProtectedLimitPrice();
        }

        // The price goes in as editor text, for example 12.5 becomes "12.5", which the price
        // checks then evaluate.
        priceSpn.getEditor().setText(String.valueOf(price));
        // Called last, so everything is filled before it is locked; only the price spinner stays
        // editable.
        disable();
    }

    private void disable() {
        txtCode.setDisable(true);
        lbName.setDisable(true);
        buyRadio.setDisable(true);
        sellRadio.setDisable(true);

        quantitySpn.setDisable(true);

        cmbPriceType.setDisable(true);
        cmbPriceTypeMkt.setDisable(true);
        cmbPriceTypeLimited.setDisable(true);
        cmbPriceTypeBidAsk.setDisable(true);
        cmbPriceTypeAfterHours.setDisable(true);
        cmbPriceTypeAfterHours.setDisable(true);
    }

    /**
     * Uses the same visibility switch as orderFill but selects no entries, and does nothing when
     * no price type is chosen.
     */
    private void priceTypeSelected() {
        if (cmbPriceType.getValue() == null) return;

        cmbPriceTypeMkt.setVisible(false);
        cmbPriceTypeLimited.setVisible(false);
        cmbPriceTypeBidAsk.setVisible(false);
        cmbPriceTypeAfterHours.setVisible(false);

        if (cmbPriceType.getValue().is("49")) {
            cmbPriceTypeMkt.setVisible(true);
        } else if (cmbPriceType.getValue().is("50")) {
            cmbPriceTypeLimited.setVisible(true);
        } else if (cmbPriceType.getValue().is("0")) {
            cmbPriceTypeBidAsk.setVisible(true);
        } else {
            cmbPriceTypeAfterHours.setVisible(true);
        }

    }

    @Override
    public boolean isOK(ButtonType bt) {
        PInstructionService.UpdateInstructionReq.Builder reqTrade = PInstructionService.UpdateInstructionReq.newBuilder();
        // The instruction id tells the update request which instruction to change.
        reqTrade.setInstructionId(instruction.getId());

        PInstructionService.UpdateAdviceParam.Builder param = PInstructionService.UpdateAdviceParam.newBuilder();

        PComponent.Instrument.Builder instItem = PComponent.Instrument.newBuilder();
        OrderAdvice advice = instruction.getOrderAdvice();
        instItem.setSecurityId(advice.getSec());
        instItem.setMarket(advice.getMarket());
        instItem.setSecurityType(advice.getSecType());
        param.setInstrument(instItem);

        // Only one advice parameter is ever added to this list.
        List<PInstructionService.UpdateAdviceParam> list = new LinkedList<PInstructionService.UpdateAdviceParam>();

        int ordType = advice.getOrdType();

        // The value is read from the editor text, not the spinner value, so typed text that has
        // not been committed is still sent.
        double price = StringUtils.parseDouble(priceSpn.getEditor().getText());

        // the edited price goes to the field matching the order's price type
        if (50 == ordType) {
            switch (advice.getPriceLimit()) {
                case 1:
                    param.addUpdateFieldValue(1);
                    param.setMaxPrice(price);
                    break;
                case 2:
                    param.addUpdateFieldValue(3);
                    param.setFixedPrice(price);
                    break;
                case 4:
                    param.addUpdateFieldValue(2);
                    param.setMinPrice(price);
                    break;
            }
        } else if (49 == ordType) {
            // For order type 49 the edited price always becomes the protected price, under field
            // code 4.
            param.addUpdateFieldValue(4);
            param.setProtectedPrice(price);
        }

        list.add(param.build());
        reqTrade.addAllUpdateAdviceParam(list);

        // A failed update shows the exception message in an error alert, logs it and returns
        // false.
        try {
            instApi.updateInstructionReq(reqTrade);
        } catch (MException e) {
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error("update inst faild", e);
            return false;
        }
        // An information alert confirms the update before true is returned.
        alert.alert(Alert.AlertType.INFORMATION, "修改成功");
        return true;
    }

    /**
     * Must be called before initialize runs, because orderFill dereferences the instruction.
     */
    public void setInstruction(Instruction inst) {
        this.instruction = inst;
    }


}
