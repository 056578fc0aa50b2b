/*
 * Holds one aggregated trade row as observable JavaFX properties, filled from a BlockDeal through
 * update. The constructor creates the side node, and update writes into the existing instrument
 * and side objects instead of replacing them, so references to them held elsewhere stay valid. The
 * deal count and average price are not taken from the block deal, so they keep their defaults or
 * whatever a caller set.
 */
package cms.tmx.entity.trade;

import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class DealSum extends MxObject {


    /**
     * A long-lived object: update copies the block deal's instrument into it, while setInstrument
     * swaps the reference that later updates then write into.
     */
    private Instrument instrument = new Instrument(); // 证券

    private ObjectProperty<MxNode> side = new SimpleObjectProperty<>(); // side 方向 <MxNode>

    private LongProperty dealQty = new SimpleLongProperty(1); // dealQty 数量 <long>

    /**
     * Starts at 1, as dealQty does, and update never changes it, so it reads 1 unless a caller
     * sets it.
     */
    private LongProperty dealCount = new SimpleLongProperty(1); // dealCount 笔数 <long>

    private StringProperty unit = new SimpleStringProperty(""); // unit 单位 <String>

    private DoubleProperty avgPx = new SimpleDoubleProperty(); // avgPx 均价 <double>

    private DoubleProperty dealAmount = new SimpleDoubleProperty(); // dealAmount 成交金额 <double>

    private StringProperty investorId = new SimpleStringProperty(""); // investorId 资金账号 <String>

    /**
     * Accepts any object but acts only on a BlockDeal; for null or any other type instanceof is
     * false and nothing happens.
     */
    public void update(Object obj) {
        if (obj instanceof BlockDeal) {
            BlockDeal temp = BlockDeal.class.cast(obj);
            update(temp);
        }
    }

    /**
     * The side node is created here because update only calls setRaw on the existing node and
     * never builds one.
     */
    public DealSum() {
        MxNode node = MxNodeFactory.create("side");
        setSide(node);
    }

    /**
     * The side is moved as its raw value, so this object keeps its own node and later changes to
     * the deal's node do not reach it.
     */
    public void update(BlockDeal bdOrder) {
        getInstrument().update(bdOrder.getInstrument());
        getSide().setRaw(bdOrder.getSide().getRaw());
        this.setDealQty(bdOrder.getDealQty());

        this.setUnit(bdOrder.getUnit());
        this.setInvestorId(bdOrder.getInvestorId());
        this.setDealQty(bdOrder.getDealQty());

        this.setDealAmount(bdOrder.getDealAmount());
    }

    /**
     * Returns the live property for binding; setRaw on the held node keeps the same reference, so
     * listeners on this property see no new value.
     */
    public final ObjectProperty<MxNode> sideProperty() {
        return this.side;
    }

    public final MxNode getSide() {
        return this.sideProperty().get();
    }

    public final void setSide(final MxNode side) {
        this.sideProperty().set(side);
    }

    public final LongProperty dealQtyProperty() {
        return this.dealQty;
    }

    public final long getDealQty() {
        return this.dealQtyProperty().get();
    }

    public final void setDealQty(final long dealQty) {
        this.dealQtyProperty().set(dealQty);
    }

    public final LongProperty dealCountProperty() {
        return this.dealCount;
    }

    public final long getDealCount() {
        return this.dealCountProperty().get();
    }

    public final void setDealCount(final long dealCount) {
        this.dealCountProperty().set(dealCount);
    }

    public final StringProperty unitProperty() {
        return this.unit;
    }

    public final String getUnit() {
        return this.unitProperty().get();
    }

    public final void setUnit(final String unit) {
        this.unitProperty().set(unit);
    }

    public final DoubleProperty avgPxProperty() {
        return this.avgPx;
    }

    public final double getAvgPx() {
        return this.avgPxProperty().get();
    }

    public final void setAvgPx(final double avgPx) {
        this.avgPxProperty().set(avgPx);
    }

    public final DoubleProperty dealAmountProperty() {
        return this.dealAmount;
    }

    public final double getDealAmount() {
        return this.dealAmountProperty().get();
    }

    public final void setDealAmount(final double dealAmount) {
        this.dealAmountProperty().set(dealAmount);
    }

    public final StringProperty investorIdProperty() {
        return this.investorId;
    }

    public final String getInvestorId() {
        return this.investorIdProperty().get();
    }

    public final void setInvestorId(final String investorId) {
        this.investorIdProperty().set(investorId);
    }

    public Instrument getInstrument() {
        return this.instrument;
    }

    public void setInstrument(final Instrument instrument) {
        this.instrument = instrument;
    }

}
