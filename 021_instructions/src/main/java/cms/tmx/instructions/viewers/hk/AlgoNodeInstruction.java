/*
 * Holds the Hong Kong algo-order form logic shared by instruction panels. initAlgo groups the
 * parent containers of the field controls under keys made of a side code and an algo name, and
 * disable later looks those groups up to lock or unlock parts of the form. checks adds live
 * validations: the quantity is checked against the first job's available quantity, and when the
 * configuration limits time, the end time is checked too. setInstructionType stores the type and
 * prefixes the button symbols, and the subclass's minuteProperty drives the end-time check.
 */
package cms.tmx.instructions.viewers.hk;

import cms.tmx.algorithm.models.AlgoModel;
import cms.tmx.algorithm.viewers.AlgoNodeHk;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.http.workflow.dto.ExecJob;
import cms.tmx.javafx.MxNode;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.scene.Node;
import javafx.scene.control.TextField;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public abstract class AlgoNodeInstruction extends AlgoNodeHk {
    /**
     * Keys look like "50#TWAP"; "50" lists hold the price row and "49" lists do not. The three
     * keys filled from one call share the same list object, and disable only accepts these eight
     * keys, because any other key yields null and the loop throws.
     */
    protected Map<String, List<Node>> mapParent = new HashMap<>();

    /**
     * When null, the quantity check only requires a non-zero count; when set, its first job caps
     * the count.
     */
    public ObSimpleInstruction instruction;

    /**
     * The order and setBtnSymbol switches read "0" to "4"; "0" is the default until
     * setInstructionType is called.
     */
    protected String instructionType = "0";

    @Override
    protected void initAlgo() {
        super.initAlgo();

        List<Node> list = getNodeParent(cmbTif, spnQty, spnPrice, txtStartHour, txtEndHour);
        mapParent.put("50#SHORTSELL", list);
        mapParent.put("50#TWAP", list);
        mapParent.put("50#VWAP", list);

        list = getNodeParent(cmbTif, spnQty, txtStartHour, txtEndHour);
        mapParent.put("49#SHORTSELL", list);
        mapParent.put("49#TWAP", list);
        mapParent.put("49#VWAP", list);

        // POV adds the deal-percent row on top of the TWAP/VWAP set for the same side code.
        list = getNodeParent(cmbTif, spnQty, spnPrice, txtStartHour, txtEndHour, txtDealPercent);
        mapParent.put("50#POV", list);

        list = getNodeParent(cmbTif, spnQty, txtStartHour, txtEndHour, txtDealPercent);
        mapParent.put("49#POV", list);

    }

    /**
     * Parents are kept in argument order, so one setDisable on each container also disables the
     * label and control inside it, because JavaFX disables children with their parent.
     */
    protected List<Node> getNodeParent(Node... nodes) {
        List<Node> list = new LinkedList<>();
        for (Node node : nodes) {
            list.add(node.getParent());
        }
        return list;
    }

    @Override
    protected void checks() {
        super.checks();

        // 验证数量
        registerCheck(lbQtyErr, Bindings.createBooleanBinding(() -> {
            // The binding only depends on the quantity text, so a later change of instruction
            // takes effect on the next edit. A zero from getInt counts as no quantity.
            int count = getInt(spnQty.getEditor());
            if (count == 0) {
                lbQtyErr.setText("请输入委托数量");
                return false;
            }
            // canCount stays 0 when the instruction has no jobs, so any positive count then fails.
            // For example, with 500 available, a count of 600 shows "不能超过指令数量500".
            long canCount = 0;

            if (instruction != null) {
                if (instruction.getJobs() != null && instruction.getJobs().size() > 0) {
                    ExecJob job = instruction.getJobs().get(0);
                    canCount = (long) job.getAvailOrderQty();
                }
                if (count > canCount) {
                    lbQtyErr.setText(new StringBuilder("不能超过指令数量").append(canCount).toString());
                    return false;
                }
            }

            return true;
        }, spnQty.getEditor().textProperty()));

        // 截至时间验证
        if (algoConf.limitTime()) {
            // minuteProperty is a dependency, so the check re-runs when the subclass's minute
            // value changes even if no field was edited.
            registerCheck(lbEndErr, Bindings.createBooleanBinding(() -> {
                // Times become minutes since midnight, e.g. 10:15 gives 615. Only the end time is
                // checked against the trading ranges.
                int start = getInt(txtStartHour) * 60 + getInt(txtStartMinute);
                int end = getInt(txtEndHour) * 60 + getInt(txtEndMinute);
                if (!AlgoModel.timeIsValidHk(end)) {
                    lbEndErr.setText("范围 09:30-11:29 13:00-15:59");
                    return false;
                }
                // Equal times fail: start 10:00 and end 10:00 both give 600.
                if (end <= start) {
                    lbEndErr.setText("结束时间需大于起始时间");
                    return false;
                }

                Calendar calender = Calendar.getInstance();
                calender.get(Calendar.HOUR_OF_DAY);
                calender.get(Calendar.MINUTE);
                return true;
            }, txtStartHour.textProperty(), txtStartMinute.textProperty(), txtEndHour.textProperty(), txtEndMinute.textProperty(), minuteProperty()));
        }
    }

    /**
     * 单击买入/卖出时执行
     *
     * @param now 被选择的id
     */
    public void onBSChangeNormal(String now) {
        // Leaving short sell resets the algo combo to its first entry, before the new side is
        // applied.
        if (sellShortRadio.isSelected() && !sellShortRadio.getId().equals(now)) {
            cmbAlgo.getSelectionModel().select(0);
        }
        // Any id other than buy or sell selects short sell.
        if (buyRadio.getId().equals(now)) {
            buyRadio.setSelected(true);
        } else if (sellRadio.getId().equals(now)) {
            sellRadio.setSelected(true);
        } else {
            sellShortRadio.setSelected(true);
        }
    }

    /**
     * Types "0", "4" and unknown values add no prefix. The prefix is prepended to the current
     * symbols, so each call adds it again; type "2" turns "买入" into "建议买入".
     */
    private void setBtnSymbol() {
        String pre = "";
        switch (instructionType) {
            case "0":
                break;
            case "1":
                pre = "指令";
                break;
            case "2":
                pre = "建议";
                break;
            case "3":
                pre = "审批";
                break;
            case "4":
                break;
        }
        buySymbol = new StringBuilder(pre).append(buySymbol).toString();
        sellSymbol = new StringBuilder(pre).append(sellSymbol).toString();
        sellShortSymbol = new StringBuilder(pre).append(sellShortSymbol).toString();
    }

    /**
     * The quantity container is in every group, so passQty re-enables it after the loop. Enabling
     * also clears the code, name, price and quantity and resets the time fields.
     */
    public void disable(String algoType, boolean disable, boolean passQty) {
        for (Node node : mapParent.get(algoType)) {
            node.setDisable(disable);
        }
        lbStart.setDisable(disable);
        lbEnd.setDisable(disable);

        // Price is toggled here whatever the key, which also covers the "49" groups that leave it
        // out.
        spnPrice.getParent().setDisable(disable);
        if (passQty) {
            spnQty.getParent().setDisable(false);
        }
        cmbAlgo.getParent().setDisable(disable);
        txtCode.setEditable(!disable);
        buyRadio.getParent().setDisable(disable);

        if (!disable) {
            txtCode.clear();
            lbName.setText("");
            txtCode.requestFocus();
            spnPrice.getEditor().clear();
            spnQty.getEditor().clear();

            AlgoModel.timeLimitHk(txtStartHour, txtStartMinute, txtEndHour, txtEndMinute);
        }
    }


    /**
     * Nothing is written while no algo is selected.
     */
    public void setPrice(Double price) {
        MxNode algo = cmbAlgo.getSelectionModel().getSelectedItem();
        if (algo == null) {
            return;
        }
        spnPrice.getEditor().setText(price.toString());
    }

    public TextField getTxtCode() {
        return txtCode;
    }


    /**
     * Reads the code from refItem, so refItem must already be set.
     */
    protected void checkRadioName() {
        txtCode.setText(refItem.getCode());
    }

    public abstract IntegerProperty minuteProperty();

    public String getInstructionType() {
        return instructionType;
    }

    public void setInstructionType(String instructionType) {
        this.instructionType = instructionType;
        setBtnSymbol();
    }

}
