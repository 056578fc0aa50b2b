/*
 * Edits one hedge task in a dialog: setOrder must supply the task before FXML initialize runs,
 * which fills read-only details and the editable fields from it. isOK checks the four editable
 * inputs, builds a new HedgeTask from the original plus the edited values and passes it to
 * HedgeTaskModel.update, returning true only when that call succeeds.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.HedgeTaskModel;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.HedgeTask;
import cms.tmx.utils.StringUtils;

import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 修改对冲单
 */
public class HedgeTaskUpdateDialog extends DialogObj {
    protected Logger logger = LogManager.getLogger(HedgeTaskUpdateDialog.class);

    @Inject private HedgeTaskModel model;

    private HedgeTask order;

    /**
     * Controllers for the three editable spinners; initControls attaches them before the editors
     * receive their starting text.
     */
    private IntSpinnerCtrl ctrlLeavesQty = new IntSpinnerCtrl(true, 9, 1);
    private IntSpinnerCtrl ctrlTimeoutFill = new IntSpinnerCtrl(true, 9, 1);
    private DoubleSpinnerCtrl ctrlStoplossFill = new DoubleSpinnerCtrl(true, 6, 2);

    @FXML private TextField taskId;
    @FXML private TextField strategyName;
    @FXML private Spinner<Double> spnOriginalPrice;
    @FXML private TextField txtCode;
    @FXML private TextField txtPriceCustom;
    @FXML private RadioButton radioBuy;
    @FXML private RadioButton radioSell;
    @FXML private Spinner<Integer> hedgeQty;

    @FXML private Spinner<Integer> spnLeavesQty;
    @FXML private Spinner<Integer> spnTimeoutFill;
    @FXML private Spinner<Double> spnStoplossFill;

    @Inject protected MxAlert alert;

    @FXML
    private void initialize() {
        initControls();
    }

    private void initControls() {
        ctrlLeavesQty.ctrl(spnLeavesQty);
        ctrlStoplossFill.ctrl(spnStoplossFill);
        ctrlTimeoutFill.ctrl(spnTimeoutFill);

        // order must be non-null here, so setOrder has to be called before the dialog's FXML is
        // loaded.
        taskId.setText(order.getTaskId());
        strategyName.setText(order.getStrategyName());

        txtCode.setText(order.getCode());
        // Raw side "49" selects radioBuy; any other raw side selects radioSell.
        if (order.getHedgeOrdSide().getRaw().equals("49")) {
            radioBuy.setSelected(true);
        } else {
            radioSell.setSelected(true);
        }

        // 初始化初始冲抵价格
        spnOriginalPrice.getEditor().setText(String.valueOf(order.getOrigPrice()));

        spnLeavesQty.getEditor().setText(String.valueOf(order.getLeavesQty()));
        hedgeQty.getEditor().setText(String.valueOf(order.getHedgeQty()));
        txtPriceCustom.setText(order.getHedgePriceCustom());

        spnTimeoutFill.getEditor().setText(String.valueOf(order.getTimeoutFill()));
        spnStoplossFill.getEditor().setText(String.valueOf(order.getStoplossFill()));
    }

    public boolean isOK(ButtonType bt) {
        // The first empty input shows its own message and returns false; checks run in the order
        // formula, leaves quantity, timeout, stop-loss.
        if (txtPriceCustom.getText().isEmpty()) {
            alert.alert(AlertType.ERROR, "请输入价格公式");
            return false;
        } else if (spnLeavesQty.getEditor().getText().isEmpty()) {
            alert.alert(AlertType.ERROR, "请输入未对冲数量");
            return false;
        } else if (spnTimeoutFill.getEditor().getText().isEmpty()) {
            alert.alert(AlertType.ERROR, "请输入定时追单时间");
            return false;
        } else if (spnStoplossFill.getEditor().getText().isEmpty()) {
            alert.alert(AlertType.ERROR, "请输入定时止损价格");
            return false;
        }

        // The edited task is a new object filled from order through update, and only the four
        // edited fields are then overwritten on it.
        HedgeTask task = new HedgeTask();
        task.update(order);
        task.setHedgePriceCustom(txtPriceCustom.getText());
        task.setLeavesQty(StringUtils.parseInt(spnLeavesQty.getEditor().getText()));
        task.setStoplossFill(StringUtils.parseDouble(spnStoplossFill.getEditor().getText()));
        task.setTimeoutFill(StringUtils.parseInt(spnTimeoutFill.getEditor().getText()));

        try {
            // Returns true only after model.update completes; an MException from it is shown in an
            // alert and false is returned.
            model.update(task);

            return true;

        } catch (NumberFormatException | MException e) {
            alert.alert(AlertType.ERROR, e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    public HedgeTask getOrder() {
        return order;
    }

    public void setOrder(HedgeTask order) {
        this.order = order;
    }
}
