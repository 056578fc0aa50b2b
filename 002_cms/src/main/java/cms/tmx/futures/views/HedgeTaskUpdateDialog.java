/*
 * Provides the edit form for one hedge task. It fills its fields from the task given to setOrder
 * and lets the user change the price formula and the leaves quantity, timeout and stop-loss
 * values. When the OK check runs, it saves them through HedgeTaskModel. setOrder must be called
 * before initialize runs, because initControls reads the task at once.
 */
package cms.tmx.futures.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.HedgeTask;
import cms.tmx.futures.models.HedgeTaskModel;
import cms.tmx.utils.StringUtils;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HedgeTaskUpdateDialog extends DialogObj {

    protected Logger logger = LogManager.getLogger(HedgeTaskUpdateDialog.class);

    @Inject
    private HedgeTaskModel model;

    private HedgeTask order;

    private IntSpinnerCtrl ctrlLeavesQty = new IntSpinnerCtrl(true, 9, 1);
    private IntSpinnerCtrl ctrlTimeoutFill = new IntSpinnerCtrl(true, 9, 1);
    private DoubleSpinnerCtrl ctrlStoplossFill = new DoubleSpinnerCtrl(true, 6, 3);

    @FXML
    private TextField taskId;
    @FXML
    private TextField strategyName;
    @FXML
    private Spinner<Double> spnOriginalPrice;
    @FXML
    private TextField txtCode;
    @FXML
    private TextField txtPriceCustom;
    @FXML
    private RadioButton radioBuy;
    @FXML
    private RadioButton radioSell;
    @FXML
    private Spinner<Integer> hedgeQty;
    @FXML
    private Spinner<Integer> spnLeavesQty;
    @FXML
    private Spinner<Integer> spnTimeoutFill;
    @FXML
    private Spinner<Double> spnStoplossFill;

    @Inject
    protected MxAlert alert;

    @FXML
    private void initialize() {
        initControls();
    }

    private void initControls() {

        this.ctrlLeavesQty.ctrl(this.spnLeavesQty);
        this.ctrlStoplossFill.ctrl(this.spnStoplossFill);
        this.ctrlTimeoutFill.ctrl(this.spnTimeoutFill);

        // Reads straight from order, so a null order fails here with a NullPointerException.
        this.taskId.setText(this.order.getTaskId());
        this.strategyName.setText(this.order.getStrategyName());
        this.txtCode.setText(this.order.getCode());
        // A raw side of "49" selects buy; any other value selects sell.
        if (this.order.getHedgeOrdSide().getRaw().equals("49"))
            this.radioBuy.setSelected(true);
        else
            this.radioSell.setSelected(true);
        // Values are written into the spinners' editors as text, and isOK reads them back from the
        // editor text, not from the spinner values.
        this.spnOriginalPrice.getEditor().setText(String.valueOf(this.order.getOrigPrice()));
        this.spnLeavesQty.getEditor().setText(String.valueOf(this.order.getLeavesQty()));
        this.hedgeQty.getEditor().setText(String.valueOf(this.order.getHedgeQty()));
        this.txtPriceCustom.setText(this.order.getHedgePriceCustom());
        this.spnTimeoutFill.getEditor().setText(String.valueOf(this.order.getTimeoutFill()));
        this.spnStoplossFill.getEditor().setText(String.valueOf(this.order.getStoplossFill()));
    }

    @Override
    public boolean isOK(ButtonType bt) {

        // The required fields are checked in turn, and only the first empty one is reported before
        // returning false.
        if (txtPriceCustom.getText().isEmpty()) {
            this.alert.alert(Alert.AlertType.ERROR, "请输入价格公式");
            return false;
        }

        if (spnLeavesQty.getEditor().getText().isEmpty()) {
            this.alert.alert(Alert.AlertType.ERROR, "请输入未对冲数量");
            return false;
        }

        if (spnTimeoutFill.getEditor().getText().isEmpty()) {
            this.alert.alert(Alert.AlertType.ERROR, "请输入定时追单时间");
            return false;
        }
        if (spnStoplossFill.getEditor().getText().isEmpty()) {
            this.alert.alert(Alert.AlertType.ERROR, "请输入定时止损价格");
            return false;
        }

        // The edits go into a new task filled from order by update, not into order itself. Only
        // the four editable fields are overwritten; code, side, original price and hedge quantity
        // are only displayed.
        HedgeTask task = new HedgeTask();
        task.update(this.order);
        task.setHedgePriceCustom(txtPriceCustom.getText());
        task.setLeavesQty(StringUtils.parseInt(spnLeavesQty.getEditor().getText()));
        task.setStoplossFill(StringUtils.parseDouble(spnStoplossFill.getEditor().getText()));
        // Commas are removed from the timeout text before parsing, so an editor showing 1,200 is
        // read as 1200.
        task.setTimeoutFill(StringUtils.parseInt(spnTimeoutFill.getEditor().getText().replaceAll(",", "")));

        try {
            // Returns true only when the model accepts the update; a failure shows its message and
            // falls through to return false.
            this.model.update(task);
            return true;
        } catch (NumberFormatException | MException e) {
            this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
            e.printStackTrace();
        }

        return false;
    }

    public HedgeTask getOrder() {
        return order;
    }

    public void setOrder(HedgeTask order) {
        this.order = order;
    }

}
