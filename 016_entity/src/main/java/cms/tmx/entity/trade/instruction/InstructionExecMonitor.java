/*
 * Pairs a basket adjustment item with the InstructionExec that carries it out, along with an order
 * and a difference amount and count, as observable properties for monitoring. update(Object)
 * routes to one of three overloads. A BasketAlgoItem or an InstructionExec replaces that
 * property's reference, while another monitor is merged into the existing objects. Identity rests
 * only on the adjustment item's code.
 */
package cms.tmx.entity.trade.instruction;

import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.basket.BasketAlgoItem;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * 篮子调整跟踪监控数据类型
 */
public class InstructionExecMonitor extends MxObject 
{

    /**
     * 调整项目数据类型
     */
    private ObjectProperty<BasketAlgoItem> adjItem = new SimpleObjectProperty<>();

    /**
     * 交易指令数据类型
     */
    private ObjectProperty<InstructionExec> execItem = new SimpleObjectProperty<>();

    /**
     * 委托数据类型
     */
    private ObjectProperty<CcsOrder> order = new SimpleObjectProperty<>(new CcsOrder());

    /**
     * 差额金额
     */
    private DoubleProperty diffAmount = new SimpleDoubleProperty();

    /**
     * 差额
     */
    private LongProperty diffCount = new SimpleLongProperty();

    // 使用新的父数据更新当前对象
    public void update(Object obj) {

        // Null and any other type match no branch and are ignored.
        if (obj instanceof InstructionExecMonitor) {
            InstructionExecMonitor in = InstructionExecMonitor.class.cast(obj);
            update(in);
        }
        else if (obj instanceof BasketAlgoItem) {
            BasketAlgoItem in = BasketAlgoItem.class.cast(obj);
            update(in);
        }
        else if (obj instanceof InstructionExec) {
            InstructionExec in = InstructionExec.class.cast(obj);
            update(in);
        }
    }

    /**使用InstructionExecMonitor属性更新当前对象
     * @param in
     */
    public void update(InstructionExecMonitor in) {
        // adjItem and execItem must already be non-null, because their own update methods are
        // called on the existing objects instead of replacing them. Listeners on those two
        // properties therefore see no change. order, by contrast, takes the other monitor's
        // CcsOrder reference, so both monitors then hold the same order object.
        getAdjItem().update(in.getAdjItem());
        getExecItem().update(in.getExecItem());
        setOrder(in.getOrder());
        setDiffAmount(in.getDiffAmount());
        setDiffCount(in.getDiffCount());
        
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes only the adjustment item's code, matching equals. An item whose getCode() returns
        // null would throw here, and all monitors without an item share one hash.
        result = prime * result + ((adjItem.get() == null) ? 0 : adjItem.get().getCode().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        InstructionExecMonitor other = (InstructionExecMonitor) obj;
        // Two monitors without an item are equal. Otherwise both items must exist and have equal
        // codes, whatever their exec, order or difference values.
        if (adjItem.get() == null) {
            if (other.adjItem.get() != null)
                return false;
        } else if (other.adjItem.get() == null
                || !adjItem.get().getCode().equals(other.adjItem.get().getCode()))
            return false;
        return true;
    }
    /**使用BasketAlgoItem对象更新当前对象
     * @param in
     */
    public void update(BasketAlgoItem in) {
       // Replaces the reference, unlike update(InstructionExecMonitor), so the property's
       // listeners fire when a different object is passed.
       setAdjItem(in);
    }
    /**使用InstructionExec对象更新当前对象
     * @param in
     */
    public void update(InstructionExec in) {
        setExecItem(in);
     }

    public final ObjectProperty<BasketAlgoItem> adjItemProperty() {
        return adjItem;
    }

    public final BasketAlgoItem getAdjItem() {
        return adjItemProperty().get();
    }

    public final void setAdjItem(final BasketAlgoItem adjItem) {
        adjItemProperty().set(adjItem);
    }

    public final ObjectProperty<InstructionExec> execItemProperty() {
        return execItem;
    }

    public final InstructionExec getExecItem() {
        return execItemProperty().get();
    }

    public final void setExecItem(final InstructionExec execItem) {
        execItemProperty().set(execItem);
    }

    public final ObjectProperty<CcsOrder> orderProperty() {
        return order;
    }

    public final CcsOrder getOrder() {
        return orderProperty().get();
    }

    public final void setOrder(final CcsOrder order) {
        orderProperty().set(order);
    }

    public final DoubleProperty diffAmountProperty() {
        return diffAmount;
    }

    public final double getDiffAmount() {
        return diffAmountProperty().get();
    }

    public final void setDiffAmount(final double diffAmount) {
        diffAmountProperty().set(diffAmount);
    }

    public final LongProperty diffCountProperty() {
        return diffCount;
    }

    public final long getDiffCount() {
        return diffCountProperty().get();
    }

    public final void setDiffCount(final long diffCount) {
        diffCountProperty().set(diffCount);
    }

}
