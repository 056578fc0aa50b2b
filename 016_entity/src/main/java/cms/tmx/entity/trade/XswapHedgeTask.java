/*
 * Models one hedge task as a set of JavaFX properties, so any view bound to them refreshes when
 * the task changes. The constructor creates every property and installs a loaded node for the
 * hedge status and for each of the two order sides. update(Object) then fills the task either from
 * another XswapHedgeTask or from a HedgeTaskInfo. The HedgeTaskInfo path writes raw codes into the
 * existing nodes through setRaw and rounds the prices. equals and hashCode rely on the task id
 * string alone.
 */
package cms.tmx.entity.trade;

import cms.tmx.http.api.strategy.dto.HedgeTaskInfo;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;

import java.math.BigDecimal;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class XswapHedgeTask extends MxSelObj {

    private StringProperty taskId;
    private StringProperty strategyName;
    private ObjectProperty<MxNode> hedgeStatus;
    private StringProperty code;
    private IntegerProperty execQty;
    private DoubleProperty execPrice;
    private StringProperty hedgeCode1;
    private ObjectProperty<MxNode> hedgeOrdSide1;
    private DoubleProperty hedgePrice1;
    private StringProperty hedgeCode2;
    private ObjectProperty<MxNode> hedgeOrdSide2;
    private DoubleProperty hedgePrice2;

    public XswapHedgeTask() {
        taskId = new SimpleStringProperty("");
        strategyName = new SimpleStringProperty("");
        // This starting empty node is replaced by a loaded node later in the constructor, so the
        // property is never null once construction finishes.
        hedgeStatus = new SimpleObjectProperty(new MxNode());
        code = new SimpleStringProperty("");
        execQty = new SimpleIntegerProperty();
        execPrice = new SimpleDoubleProperty();
        hedgeCode1 = new SimpleStringProperty("");
        hedgeOrdSide1 = new SimpleObjectProperty(new MxNode());
        hedgePrice1 = new SimpleDoubleProperty();
        hedgeCode2 = new SimpleStringProperty("");
        hedgeOrdSide2 = new SimpleObjectProperty(new MxNode());
        hedgePrice2 = new SimpleDoubleProperty();

        // Each of the three node properties receives the result of its own new MxNode().load call.
        // update(HedgeTaskInfo) later calls setRaw on these nodes in place rather than replacing
        // them.
        MxNode node = new MxNode().load("status_hedge", "");
        this.setHedgeStatus(node);

        node = new MxNode().load("side", "");
        this.setHedgeOrdSide1(node);

        node = new MxNode().load("side", "");
        this.setHedgeOrdSide2(node);
    }

    /**
     * Chooses the handler by runtime type, and ignores null or any other type. On the
     * HedgeTaskInfo path, any exception is printed and swallowed, so fields set before the failing
     * step keep their new values and the task can be left partly updated.
     */
    public void update(final Object obj) {
        if (obj instanceof XswapHedgeTask) {
            XswapHedgeTask hedgeTask = XswapHedgeTask.class.cast(obj);
            this.update(hedgeTask);
        } else if (obj instanceof HedgeTaskInfo) {
            try {
                this.update(HedgeTaskInfo.class.cast(obj));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shares the source's hedge status and side nodes instead of copying them, so a later setRaw on either
     * task changes both.
     */
    private void update(final XswapHedgeTask task) {
        this.setExecQty(task.getExecQty());
        this.setExecPrice(task.getExecPrice());
        this.setStrategyName(task.getStrategyName());
        this.setTaskId(task.getTaskId());
        this.setCode(task.getCode());
        this.setHedgeStatus(task.getHedgeStatus());
        this.setHedgeCode1(task.getHedgeCode1());
        this.setHedgeOrdSide1(task.getHedgeOrdSide1());
        this.setHedgePrice1(task.getHedgePrice1());
        this.setHedgeCode2(task.getHedgeCode2());
        this.setHedgeOrdSide2(task.getHedgeOrdSide2());
        this.setHedgePrice2(task.getHedgePrice2());
    }

    /**
     * Dereferences the hedge status, instrument, details, both bonds and both side values, so any
     * of them being null throws NullPointerException; update(Object) catches that.
     */
    private void update(final HedgeTaskInfo task) {
        this.setTaskId(task.getTaskId());
        // A missing original algorithm name keeps the current strategy name instead of clearing
        // it.
        if (task.getOrigAlgoName() != null)
            this.setStrategyName(task.getOrigAlgoName());
        // Writes the String.valueOf form of the status value into the existing node. Because the
        // node object stays the same, hedgeStatusProperty itself fires no change event.
        this.getHedgeStatus().setRaw(String.valueOf(task.getHedgeStatus().getValue()));
        this.setCode(task.getInstrument().getSecurityId());
        this.setExecQty(task.getDetails().getExecQty());
        // Rounds to three decimals by scaling: 12.34567 becomes 12345.67, Math.round gives 12346,
        // and dividing by 1000.0 yields 12.346.
        this.setExecPrice(
                Math.round(task.getDetails().getExecPrice() * 1000) / 1000.0);

        this.setHedgeCode1(task.getDetails().getBond1().getSecurityId());
        this.getHedgeOrdSide1().setRaw(String.valueOf(task.getDetails().getBond1HedgeOrdSide().getValue()));
        Double hedgePrice1 = task.getDetails().getBond1HedgePrice();
        // A null hedge price is shown as 0.0. Any other price is rounded half-up to four decimals,
        // so 99.123456 becomes 99.1235.
        this.setHedgePrice1(hedgePrice1 == null ? 0.0 : this.formatScale(hedgePrice1,4));
        this.setHedgeCode2(task.getDetails().getBond2().getSecurityId());
        this.getHedgeOrdSide2().setRaw(String.valueOf(task.getDetails().getBond2HedgeOrdSide().getValue()));
        Double hedgePrice2 = task.getDetails().getBond2HedgePrice();
        this.setHedgePrice2(hedgePrice2 == null ? 0.0 : this.formatScale(hedgePrice2,4));
    }

    /**
     * new BigDecimal(double) takes the exact binary value of the double, so a decimal that looks
     * like an exact half can round down: formatScale(2.675, 2) gives 2.67 because the stored
     * double is slightly below 2.675. A NaN or infinite value makes the constructor throw
     * NumberFormatException.
     */
    private double formatScale(double value, int scale) {
        return new BigDecimal(value).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the id string held by the property, not the property object itself. A null id
        // value throws NullPointerException here. The id can change through setTaskId or update,
        // so it must not change while the task is stored in a hash-based collection.
        result = prime * result + ((taskId == null) ? 0 : taskId.get().hashCode());
        return result;

    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so a subclass instance is never equal to an
        // XswapHedgeTask.
        if (getClass() != obj.getClass())
            return false;
        XswapHedgeTask other = (XswapHedgeTask) obj;
        if (taskId == null) {
            if (other.taskId != null)
                return false;
        } else if (!taskId.get().equals(other.taskId.get()))
            return false;
        return true;
    }

    public final StringProperty taskIdProperty() {
        return this.taskId;
    }

    public final java.lang.String getTaskId() {
        return this.taskIdProperty().get();
    }

    public final void setTaskId(final java.lang.String taskId) {
        this.taskIdProperty().set(taskId);
    }

    public final StringProperty strategyNameProperty() {
        return this.strategyName;
    }

    public final java.lang.String getStrategyName() {
        return this.strategyNameProperty().get();
    }

    public final void setStrategyName(final java.lang.String strategyName) {
        this.strategyNameProperty().set(strategyName);
    }

    public final ObjectProperty<MxNode> hedgeStatusProperty() {
        return this.hedgeStatus;
    }

    public final cms.tmx.javafx.MxNode getHedgeStatus() {
        return this.hedgeStatusProperty().get();
    }

    public final void setHedgeStatus(final cms.tmx.javafx.MxNode hedgeStatus) {
        this.hedgeStatusProperty().set(hedgeStatus);
    }

    public final StringProperty codeProperty() {
        return this.code;
    }

    public final java.lang.String getCode() {
        return this.codeProperty().get();
    }

    public final void setCode(final java.lang.String code) {
        this.codeProperty().set(code);
    }

    public final StringProperty hedgeCode1Property() {
        return this.hedgeCode1;
    }

    public final java.lang.String getHedgeCode1() {
        return this.hedgeCode1Property().get();
    }

    public final void setHedgeCode1(final java.lang.String hedgeCode1) {
        this.hedgeCode1Property().set(hedgeCode1);
    }

    public final ObjectProperty<MxNode> hedgeOrdSide1Property() {
        return this.hedgeOrdSide1;
    }

    public final cms.tmx.javafx.MxNode getHedgeOrdSide1() {
        return this.hedgeOrdSide1Property().get();
    }

    public final void setHedgeOrdSide1(final cms.tmx.javafx.MxNode hedgeOrdSide1) {
        this.hedgeOrdSide1Property().set(hedgeOrdSide1);
    }

    public final DoubleProperty hedgePrice1Property() {
        return this.hedgePrice1;
    }

    public final double getHedgePrice1() {
        return this.hedgePrice1Property().get();
    }

    public final void setHedgePrice1(final double hedgePrice1) {
        this.hedgePrice1Property().set(hedgePrice1);
    }

    public final StringProperty hedgeCode2Property() {
        return this.hedgeCode2;
    }

    public final java.lang.String getHedgeCode2() {
        return this.hedgeCode2Property().get();
    }

    public final void setHedgeCode2(final java.lang.String hedgeCode2) {
        this.hedgeCode2Property().set(hedgeCode2);
    }

    public final ObjectProperty<MxNode> hedgeOrdSide2Property() {
        return this.hedgeOrdSide2;
    }

    public final cms.tmx.javafx.MxNode getHedgeOrdSide2() {
        return this.hedgeOrdSide2Property().get();
    }

    public final void setHedgeOrdSide2(final cms.tmx.javafx.MxNode hedgeOrdSide2) {
        this.hedgeOrdSide2Property().set(hedgeOrdSide2);
    }

    public final DoubleProperty hedgePrice2Property() {
        return this.hedgePrice2;
    }

    public final double getHedgePrice2() {
        return this.hedgePrice2Property().get();
    }

    public final void setHedgePrice2(final double hedgePrice2) {
        this.hedgePrice2Property().set(hedgePrice2);
    }

    public final IntegerProperty execQtyProperty() {
        return this.execQty;
    }

    public final int getExecQty() {
        return this.execQtyProperty().get();
    }

    public final void setExecQty(final int execQty) {
        this.execQtyProperty().set(execQty);
    }

    public final DoubleProperty execPriceProperty() {
        return this.execPrice;
    }

    public final double getExecPrice() {
        return this.execPriceProperty().get();
    }

    public final void setExecPrice(final double execPrice) {
        this.execPriceProperty().set(execPrice);
    }
}
