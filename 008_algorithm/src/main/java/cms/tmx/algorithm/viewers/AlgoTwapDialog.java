/*
 * Dialog controller for creating, editing or viewing an algorithm order that runs between a start
 * and an end time, split into a number of time slices, with an aggressiveness level. initialize
 * fills the aggressiveness combo first. Read-only orders then get their saved values in a disabled
 * grid. Editable orders get the base setup, and orders that are not new are then loaded from algo.
 * Editing any time field recomputes the allowed slice range and a default slice count, which the
 * bound checks enforce. isOK copies the form back into algo and calls model.update or
 * model.submit.
 */
package cms.tmx.algorithm.viewers;

import cms.tmx.algorithm.models.AlgoModel;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.utils.QueryUtils;

import java.util.Calendar;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * twap算法对话框
 */
public class AlgoTwapDialog extends AlgoDialog {
    private static final Logger logger = LogManager.getLogger(AlgoTwapDialog.class);

    @FXML
    private Spinner<Integer> spnTimeSlice;
    @FXML
    private HBox hboxStartTime, hboxEndTime;
    @FXML
    private TextField txtStartHour, txtStartMinute, txtEndHour, txtEndMinute;
    @FXML
    private Label lbStartErr, lbEndErr, lbSliceErr;
    @FXML
    private ComboBox<MxNode> cmbAggress;

    @Inject
    protected IFundAccountService fundAccMng;
    /**
     * Attached to spnTimeSlice in initControls; the meaning of its constructor arguments is
     * defined by IntSpinnerCtrl.
     */
    protected IntSpinnerCtrl ctrlSlice = new IntSpinnerCtrl(true, 2, 1);
    @Inject
    private CcsAccountMap accountMap;

    /** 时间片范围最大 */
    private int sliceMax = 0;
    /** 时间片范围最小 */
    private int sliceMin = 0;

    @Override
    @FXML
    public void initialize() {
        // Runs before the read-only branch because initParam looks up the saved aggressiveness
        // through cmbAggress.getValue(), which is only set here.
        initValues();
        // Read-only orders return before super.initialize(), so they only show loaded values in a
        // disabled grid.
        if (algo.getAlgorithm().isReadOnly()) {
            initParam();
            gridPane.setDisable(true);
            // 只读状态的单
            return;
        }

        // 剩下为可编辑的单
        super.initialize();

        if (!algo.getAlgorithm().isClear()) {
            initParam();// 非新增 clear
        }

        // 修改时禁用卖、买、交易账户、证券账户、代码、数量
        if (algo.getAlgorithm().isUpdate()) {
            // Editing an existing order locks the account, side, code and quantity controls,
            // leaving only the time, slice and aggressiveness settings editable.
            disable(cmbFundAcc, cmbSecAcc, txtCode, rdoSell, rdoBuy, spnQuantity);
        }
    }

    /**
     * 设置算法可以初始化选项值，如复杂上拉框
     */
    private void initValues() {
        // The root node built here has its children listed in the combo. The root itself is also
        // set as the current value, so initParam can later resolve a saved level through its
        // getNode.
        MxNode node = MxNodeFactory.create("agress_level", "0");
        cmbAggress.setItems(node.getNodes());
        cmbAggress.setValue(node);
    }

    @Override
    protected void initControls() {
        super.initControls();
        // 初始化时间片
        ctrlSlice.ctrl(spnTimeSlice);
        // Selecting all text on click means the next keystroke replaces the value instead of
        // appending to it.
        spnTimeSlice.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            spnTimeSlice.getEditor().selectAll();
        });
        SpinnerUtils.addIntArrowKeyHandler(spnTimeSlice, 0, 1);
        SpinnerUtils.arrowsStyle(spnTimeSlice);

        // 时分格式化
        txtStartHour.setTextFormatter(new MxFormatter("^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3]))$", 2));
        txtEndHour.setTextFormatter(new MxFormatter("^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3]))$", 2));
        // Minute input may be empty, one digit, or 00 to 59.
        txtStartMinute.setTextFormatter(new MxFormatter("^(([0-9]{0,1})|([0-5][0-9]))$", 2));
        txtEndMinute.setTextFormatter(new MxFormatter("^(([0-9]{0,1})|([0-5][0-9]))$", 2));

        // A text change in any of the four time fields recomputes the slice range and overwrites
        // the slice editor with the new default.
        txtStartHour.textProperty().addListener((InvalidationListener) observable -> {
            sliceChange();
        });
        txtEndHour.textProperty().addListener((InvalidationListener) observable -> {
            sliceChange();
        });
        txtStartMinute.textProperty().addListener((InvalidationListener) observable -> {
            sliceChange();
        });
        txtEndMinute.textProperty().addListener((InvalidationListener) observable -> {
            sliceChange();
        });

        // Any focus gain or loss on a time field runs the inherited sliceCheck on that field.
        txtStartHour.focusedProperty().addListener((InvalidationListener) observable -> {
            sliceCheck(txtStartHour);
        });
        txtEndHour.focusedProperty().addListener((InvalidationListener) observable -> {
            sliceCheck(txtEndHour);
        });
        txtStartMinute.focusedProperty().addListener((InvalidationListener) observable -> {
            sliceCheck(txtStartMinute);
        });
        txtEndMinute.focusedProperty().addListener((InvalidationListener) observable -> {
            sliceCheck(txtEndMinute);
        });

        txtStartHour.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            txtStartHour.selectAll();
        });
        txtEndHour.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            txtEndHour.selectAll();
        });
        txtStartMinute.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            txtStartMinute.selectAll();
        });
        txtEndMinute.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            txtEndMinute.selectAll();
        });

        // 限制可输入的时间范围
        AlgoModel.timeLimit(txtStartHour, txtStartMinute, txtEndHour, txtEndMinute, AlgoUtils.isRepo(refItem));
    }

    @Override
    protected void checks() {
        super.checks();

        // 开始小时
        registerCheck(lbStartErr, Bindings.createBooleanBinding(() -> {
            // Times are compared as minutes since midnight, so 09:30 becomes 9*60+30 = 570.
            int start = getInt(txtStartHour) * 60 + getInt(txtStartMinute);

            // The repo flag of the selected security is passed to AlgoModel.timeIsValid along with
            // the time.
            if (!AlgoModel.timeIsValid(start, AlgoUtils.isRepo(refItem))) {
                lbStartErr.setText("范围 09:30-11:29 13:00-14:59");
                return false;
            }
            return true;
        }, txtStartHour.textProperty(), txtStartMinute.textProperty(), txtEndHour.textProperty(),
                txtEndMinute.textProperty()));

        // 结束小时
        registerCheck(lbEndErr, Bindings.createBooleanBinding(() -> {
            int start = getInt(txtStartHour) * 60 + getInt(txtStartMinute);
            int end = getInt(txtEndHour) * 60 + getInt(txtEndMinute);
            if (!AlgoModel.timeIsValid(end, AlgoUtils.isRepo(refItem))) {
                lbEndErr.setText("范围 09:30-11:29 13:00-14:59");
                return false;
            }
            // An end equal to the start also fails, so the window is at least one minute long.
            if (end <= start) {
                lbEndErr.setText("结束时间需大于起始时间");
                return false;
            }

            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // The end is compared with the wall clock: at 14:10 (850), an end of 14:00 (840) is
            // rejected.
            if (end < hour * 60 + minute) {
                lbEndErr.setText("结束时间不能小于当前系统时间");
                return false;
            }
            return true;
        }, txtStartHour.textProperty(), txtStartMinute.textProperty(), txtEndHour.textProperty(),
                txtEndMinute.textProperty(), algo.minuteProperty()));

        // 时间片
        registerCheck(lbSliceErr, Bindings.createBooleanBinding(() -> {
            int slice = getInt(spnTimeSlice.getEditor());
            if (!(slice <= sliceMax && slice >= sliceMin)) {
                // The error shows the range from sliceChange, for example "1~15" when sliceMax is
                // 15.
                lbSliceErr.setText(new StringBuilder("请输入时间片数:").append(sliceMin).append("~").append(sliceMax).toString());
                return false;
            }
            return true;
        }, spnTimeSlice.getEditor().textProperty()));
    }

    /**
     * 证券代码改变时，输入框重置
     */
    @Override
    protected void onSecurityChange() {
        super.onSecurityChange();
        // 清空委托数量
        spnQuantity.getEditor().clear();
        // Hides any quantity error left from the previous security while the quantity field is
        // empty.
        lbQtyErr.setOpacity(0.0);
    }

    /**
     * 起止时间变化时重新计算时间片范围和默认值
     */
    private void sliceChange() {
        int startHour = getInt(txtStartHour);
        int startMinute = getInt(txtStartMinute);
        int endHour = getInt(txtEndHour);
        int endMinute = getInt(txtEndMinute);

        // The default count is a fifth of the maximum and the minimum a tenth, both raised to 1
        // when below 2. For example, a maximum of 60 gives minimum 6 and default 12, a maximum of
        // 15 gives minimum 1 and default 3, and a maximum of 8 gives 1 for both.
        sliceMax = AlgoModel.computeSlice(startHour, startMinute, endHour, endMinute);
        sliceMin = sliceMax / 10;
        sliceMin = sliceMin < 2 ? 1 : sliceMin;
        int sliceDef = sliceMax / 5;
        sliceDef = (sliceDef < 2 ? 1 : sliceDef);

        spnTimeSlice.getEditor().setText(String.valueOf(sliceDef));
    }

    /**
     * Returns true for read-only orders without touching algo. Returns false after logging and
     * showing the error description when update or submit throws MException; otherwise returns
     * true.
     */
    public boolean isOK(ButtonType bt) {
        // 如果是查看,直接关闭
        if (algo.getAlgorithm().isReadOnly()) {
            return true;
        }

        algo.setBuy(rdoBuy.isSelected());
        // The account combos hold display text, which accountMap turns into the external account
        // ids stored on the order.
        algo.setFundAccId(accountMap.getFundAcc(cmbFundAcc.getEditor().getText()).getExtAccntId());
        algo.setSecAccId(accountMap.getSecAcc(cmbSecAcc.getEditor().getText(), "").getExtSecAccntId());
        // Grouping commas are stripped before parsing, so "1,000" becomes 1000.
        algo.setCount(Integer.valueOf(spnQuantity.getEditor().getText().replaceAll(",", "")));
        algo.setStartHour(Integer.valueOf(txtStartHour.getText()));
        algo.setStartMinute(Integer.valueOf(txtStartMinute.getText()));
        algo.setEndHour(Integer.valueOf(txtEndHour.getText()));
        algo.setEndMinute(Integer.valueOf(txtEndMinute.getText()));
        // The aggressiveness level is the raw value of the selected combo node.
        algo.setAggress(Integer.valueOf(cmbAggress.getValue().getRaw()));
        algo.setSlice(Integer.valueOf(spnTimeSlice.getEditor().getText().replaceAll(",", "")));

        try {
            // 如果是编辑
            if (algo.getAlgorithm().isUpdate()) {
                model.update(algo);
            } else {// 如果是新增
                model.submit(algo);
            }
        } catch (MException e) {
            logger.error(e, e);
            alert.alert(Alert.AlertType.ERROR, e.getDesc());
            return false;
        }

        return true;
    }

    /** 初始化参数 */
    private void initParam() {
        boolean isBuy = algo.getAlgorithm().getAlgoParam().isBuy();
        rdoBuy.setSelected(isBuy);
        rdoSell.setSelected(!isBuy);
        cmbFundAcc.getEditor().setText(algo.getFundAccId());
        cmbSecAcc.getEditor().setText(algo.getSecAccId());

        String type = algo.getAlgorithm().getAlgoParam().getType();
        String market = algo.getAlgorithm().getAlgoParam().getMarket();
        String code = algo.getAlgorithm().getAlgoParam().getCode();
        String name = algo.getAlgorithm().getAlgoParam().getName();
        if (!algo.getAlgorithm().isClear()) {
            // For orders that are not new, the code and name are shown only if refMng still knows
            // the security. onSecurityChange then clears the quantity editor, which is refilled
            // just below.
            RefItem item = refMng.getItem(type, market, code);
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

        // Must run after onSecurityChange above, or the restored quantity would be cleared.
        spnQuantity.getEditor().setText(new StringBuilder().append(algo.getCount()).toString());
        if (algo.getAlgorithm().isUpdate()) {
            // When editing, the quantity shown is what is left to trade: total count minus the
            // dealt count.
            spnQuantity.getEditor().setText(new StringBuilder()
                    .append(algo.getCount() - algo.getAlgorithm().getAlgoParam().getDealCount()).toString());
        }

        // Setting these fields fires the text listeners where initControls attached them,
        // resetting the slice editor to a default. That is why the saved slice is written
        // afterwards.
        txtStartHour.setText(AlgoModel.complement(algo.getStartHour()));
        txtStartMinute.setText(AlgoModel.complement(algo.getStartMinute()));
        txtEndHour.setText(AlgoModel.complement(algo.getEndHour()));
        txtEndMinute.setText(AlgoModel.complement(algo.getEndMinute()));

        // The saved level is converted to text and looked up under the root node set by
        // initValues.
        MxNode node = cmbAggress.getValue().getNode(new StringBuilder().append(algo.getAggress()).toString());
        cmbAggress.getSelectionModel().select(node);
        spnTimeSlice.getEditor().setText(new StringBuilder().append(algo.getSlice()).toString());

        String unit = QueryUtils.getUnit(type, market);
        lbUnit.setText(unit);
    }
}
