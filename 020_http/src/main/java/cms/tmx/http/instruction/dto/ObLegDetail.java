/*
 * Holds one execution leg of an instruction, with identity and account fields as plain strings and
 * the values a view may observe (ids, security, market, side, quantities, prices, amounts,
 * progress) as JavaFX properties. A leg is filled through update(Object), which either converts a
 * LegDetail, rounding numbers and translating codes as it goes, or copies another ObLegDetail
 * field by field. equals and hashCode both use the same seven fields: the external and sub account
 * ids, the external and sub security account ids, the instruction id, the security id and the
 * market's raw value. Two legs for the same security in the same accounts under one instruction
 * therefore match even when prices or quantities differ. The constructor must run before
 * update(LegDetail), because that path writes into the market and side nodes rather than replacing
 * them.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.define.BsDict;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.MarketIndicator;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObLegDetail extends MxObject {
    private String legId;
    private String taskId;
    /**
     * Instruction id, instruction type, security id and security name start as empty strings, so
     * their getters return "" rather than null until an update assigns a value.
     */
    private StringProperty instructionId = new SimpleStringProperty("");
    private StringProperty instructionType = new SimpleStringProperty("");
    private String instructionName;

    private String extAccntId;
    private String extCashAccntId;
    private String extSecAccntId;
    private String subAccntId;
    private String subCashAccntId;
    private String subSecAccntId;
    private String marketGroup;
    private Instrument instrument;
    private StringProperty secId = new SimpleStringProperty("");
    private StringProperty secName = new SimpleStringProperty("");
    private String secType;
    /**
     * Market and side start as empty properties; the constructor puts an MxNode into each, and
     * update(LegDetail) later writes raw values into those nodes instead of replacing them.
     */
    private ObjectProperty<MxNode> market = new SimpleObjectProperty<MxNode>();
    private ObjectProperty<MxNode> side = new SimpleObjectProperty<MxNode>();
    private OrdType ordType;
    /**
     * Numeric properties start at zero; update(LegDetail) stores quantities and amounts rounded to
     * three decimals and prices rounded to four.
     */
    private DoubleProperty targetQty = new SimpleDoubleProperty(0);
    private long availOrderQty;
    private double orderQty;
    private DoubleProperty orderAmount= new SimpleDoubleProperty(0);
    private DoubleProperty price = new SimpleDoubleProperty(0);
    private DoubleProperty cumQty = new SimpleDoubleProperty(0);

    /**
     * cxlQty and leavesQty are set only when copying another ObLegDetail; converting a LegDetail
     * leaves them as they were.
     */
    private long cxlQty;
    private long leavesQty;
    private DoubleProperty tradeAmount = new SimpleDoubleProperty(0);
    private DoubleProperty avgPx = new SimpleDoubleProperty(0);
    /**
     * status and flags are copied as plain ints from the source leg; nothing in this class
     * interprets their values.
     */
    private int status;
    private IntegerProperty progress = new SimpleIntegerProperty(0);

    private long freezeQty;
    private double freezePrice;
    private int flags;
    private String trdDate;
    private String trdTime;
    private String currencyId;
    private String userId;
    private DoubleProperty freezeAmount = new SimpleDoubleProperty(0);
    private DoubleProperty targetAmount = new SimpleDoubleProperty(0);
    private StringProperty marketIndicator = new SimpleStringProperty("");

    /**
     * Creates the market and side nodes through MxNodeFactory with empty raw values, so getMarket
     * and getSide are non-null before any update; update(LegDetail) depends on this, because it
     * calls setRaw on both nodes.
     */
    public ObLegDetail() {
        MxNode node = MxNodeFactory.createNew("market_code", "");
        setMarket(node);

        MxNode sideNode = MxNodeFactory.createNew("side", "");
        setSide(sideNode);
    }

    /**
     * Folds the seven identity fields that equals compares into one int, each step multiplying by
     * 31 and adding the field's hash, or 0 for null. With all seven null the result is 31 to the
     * seventh power wrapped to int, which is 1742810335. The market contributes through its raw
     * value, so distinct nodes with the same raw code hash alike. Because these fields are
     * mutable, a leg kept in a hash set or map must be removed before they change and added back
     * afterwards.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( extAccntId == null ) ? 0 : extAccntId.hashCode() );
        result = prime * result + ( ( extSecAccntId == null ) ? 0 : extSecAccntId.hashCode() );
        result = prime * result + ( ( instructionId.get() == null ) ? 0 : instructionId.get().hashCode() );
        result = prime * result + ( ( market.get() == null ) ? 0 : market.get().getRaw().hashCode() );
        result = prime * result + ( ( secId.get() == null ) ? 0 : secId.get().hashCode() );
        result = prime * result + ( ( subAccntId == null ) ? 0 : subAccntId.hashCode() );
        result = prime * result + ( ( subSecAccntId == null ) ? 0 : subSecAccntId.hashCode() );
        return result;
    }

    /**
     * Matches on the same seven fields as hashCode, with null equal only to null, so the two
     * methods stay consistent; prices, quantities, status and every other field are ignored. The
     * getClass test means a subclass instance never equals a plain ObLegDetail, and the market is
     * compared by raw value rather than by node identity.
     */
    @Override
    public boolean equals(Object obj) {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        ObLegDetail other = (ObLegDetail) obj;
        if( extAccntId == null ) {
            if( other.extAccntId != null )
                return false;
        }
        else if( !extAccntId.equals(other.extAccntId) )
            return false;
        if( extSecAccntId == null ) {
            if( other.extSecAccntId != null )
                return false;
        }
        else if( !extSecAccntId.equals(other.extSecAccntId) )
            return false;
        if( instructionId.get() == null ) {
            if( other.instructionId.get() != null )
                return false;
        }
        else if( !instructionId.get().equals(other.instructionId.get()) )
            return false;
        if( market.get() == null ) {
            if( other.market.get() != null )
                return false;
        }
        else if( !market.get().getRaw().equals(other.market.get().getRaw()) )
            return false;
        if( secId.get() == null ) {
            if( other.secId.get() != null )
                return false;
        }
        else if( !secId.get().equals(other.secId.get()) )
            return false;
        if( subAccntId == null ) {
            if( other.subAccntId != null )
                return false;
        }
        else if( !subAccntId.equals(other.subAccntId) )
            return false;
        if( subSecAccntId == null ) {
            if( other.subSecAccntId != null )
                return false;
        }
        else if( !subSecAccntId.equals(other.subSecAccntId) )
            return false;
        return true;
    }

    /**
     * Dispatches on the runtime type. A LegDetail is converted with rounding and code lookups, and
     * an ObLegDetail is copied field by field. Anything else, including null, leaves this leg
     * unchanged.
     */
    public void update(Object obj) {
        if( obj instanceof LegDetail ) {
            LegDetail in = LegDetail.class.cast(obj);
            update(in);
        } else if( obj instanceof ObLegDetail ) {
            update(ObLegDetail.class.cast(obj));
        }
    }

    /**
     * Converts a LegDetail into this leg; fields it does not assign, such as instructionName,
     * cxlQty, leavesQty and freezeQty, keep their previous values.
     */
    private void update(LegDetail leg) {
        setInstructionId(leg.getInstructionId());
        // Stores the dictionary entry for the leg's raw instruction type rather than the raw code
        // itself.
        setInstructionType(BsDict.NEW_INSTRUCTION_TYPE_MAP.get(leg.getInstructionType()));
        // The instrument has to be set before the security, market and indicator steps below,
        // which read it back through getInstrument, so the incoming leg must carry a non-null
        // instrument.
        setInstrument(leg.getInstrument());
        // Writes into the existing side node, so anything holding that node sees the new value
        // even though sideProperty still points to the same object.
        getSide().setRaw(leg.getSide().getValue());
        // Quantities are rounded to three decimals through Math.round on the value times 1000: for
        // example, 12.34567 becomes 12345.67, rounds to 12346, and divides back to 12.346.
        setTargetQty(Math.round(leg.getTargetQty() * 1000) / 1000.0);
        setOrderQty(Math.round(leg.getOrderQty() * 1000) / 1000.0);
        setCumQty(Math.round(leg.getCumQty() * 1000) / 1000.0);
        setProgress(leg.getProgress());
        // The available quantity passes through Double and longValue, which truncates toward zero,
        // so 99.9 becomes 99.
        setAvailOrderQty(Double.valueOf(leg.getAvailOrderQty()).longValue());

        // Account ids are copied as given; four of them (external account, external security
        // account, sub account, sub security account) take part in equality.
        setExtAccntId(leg.getExtAccntId());
        setExtCashAccntId(leg.getExtCashAccntId());
        setExtSecAccntId(leg.getExtSecAccntId());
        setSubAccntId(leg.getSubAccntId());
        setSubCashAccntId(leg.getSubCashAccntId());
        setSubSecAccntId(leg.getSubSecAccntId());
        // Security id, name and type come from the instrument rather than from the leg itself; the
        // security id is one of the fields that equals and hashCode compare.
        setSecId(getInstrument().getSecurityId());
        // As with the side, the market node is updated in place with the instrument's market code,
        // which is the raw value that equals and hashCode compare.
        getMarket().setRaw(getInstrument().getMarket());
        setSecId(getInstrument().getSecurityId());
        setSecName(getInstrument().getSymbol());
        setSecType(getInstrument().getSecurityType());

        // Prices keep four decimals: 10.123456 times 10000 is 101234.56, which rounds to 101235
        // and gives 10.1235.
        setAvgPx(Math.round(leg.getAvgPx() * 10000) / 10000.0);
        setPrice(Math.round(leg.getPrice() * 10000) / 10000.0);

        // orderAmount is filled from the leg's target amount rounded to three decimals, while
        // targetAmount further down receives the same source value unrounded.
        setOrderAmount(Math.round(leg.getTargetAmount() * 1000) / 1000.0);
        setProgress(leg.getProgress());
        setFreezeAmount(Math.round(leg.getFreezeAmount() * 1000) / 1000.0);

        setLegId(leg.getLegId());
        setTaskId(leg.getTaskId());
        setMarketGroup(leg.getMarketGroup());
        setOrdType(leg.getOrdType());
        setTradeAmount(Math.round(leg.getTradeAmount() * 1000) / 1000.0);
        setStatus(leg.getStatus());
        setFreezePrice(leg.getFreezePrice());
        setFlags(leg.getFlags());
        setTrdDate(leg.getTrdDate());
        setTrdTime(leg.getTrdTime());
        setCurrencyId(leg.getCurrencyId());
        setUserId(leg.getUserId());
        setTargetAmount(leg.getTargetAmount());
        // Stores the description that MarketIndicator.getDesc returns for the instrument's
        // indicator, not the indicator itself.
        setMarketIndicator(MarketIndicator.getDesc(getInstrument().getMarketIndicator()));
    }

    /**
     * Copies every field from another ObLegDetail. Property values go into this leg's own property
     * objects. The instrument, market and side references, however, are assigned directly, so both
     * legs then share the same Instrument and MxNode objects, and a later setRaw through either
     * leg shows in both.
     */
    private void update(ObLegDetail item) {
        setLegId(item.getLegId());
        setTaskId(item.getTaskId());
        setInstructionId(item.getInstructionId());
        setInstructionType(item.getInstructionType());
        setInstructionName(item.getInstructionName());
        setExtAccntId(item.getExtAccntId());
        setExtCashAccntId(item.getExtCashAccntId());
        setExtSecAccntId(item.getExtSecAccntId());
        setSubAccntId(item.getSubAccntId());
        setSubCashAccntId(item.getSubCashAccntId());
        setSubSecAccntId(item.getSubSecAccntId());
        setMarketGroup(item.getMarketGroup());
        setInstrument(item.getInstrument());
        setSecId(item.getSecId());
        setSecName(item.getSecName());
        setSecType(item.getSecType());
        setMarket(item.getMarket());
        setSide(item.getSide());
        setOrdType(item.getOrdType());
        setTargetQty(item.getTargetQty());
        setAvailOrderQty(item.getAvailOrderQty());
        setOrderQty(item.getOrderQty());
        setOrderAmount(item.getOrderAmount());
        setPrice(item.getPrice());
        setCumQty(item.getCumQty());
        setCxlQty(item.getCxlQty());
        setLeavesQty(item.getLeavesQty());
        setTradeAmount(item.getTradeAmount());
        setAvgPx(item.getAvgPx());
        setStatus(item.getStatus());
        // getProgress returns an int, so this resolves to setProgress(int) and keeps this leg's
        // own progress property instead of taking the other leg's property object.
        setProgress(item.getProgress());
        setFreezeQty(item.getFreezeQty());
        setFreezePrice(item.getFreezePrice());
        setFlags(item.getFlags());
        setTrdDate(item.getTrdDate());
        setTrdTime(item.getTrdTime());
        setCurrencyId(item.getCurrencyId());
        setUserId(item.getUserId());
        setFreezeAmount(item.getFreezeAmount());
        setTargetAmount(item.getTargetAmount());
        setMarketIndicator(item.getMarketIndicator());
    }

    public String getLegId() {
        return legId;
    }

    public void setLegId(String legId) {
        this.legId = legId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getInstructionName() {
        return instructionName;
    }

    public void setInstructionName(String instructionName) {
        this.instructionName = instructionName;
    }

    public String getExtAccntId() {
        return extAccntId;
    }

    public void setExtAccntId(String extAccntId) {
        this.extAccntId = extAccntId;
    }

    public String getExtCashAccntId() {
        return extCashAccntId;
    }

    public void setExtCashAccntId(String extCashAccntId) {
        this.extCashAccntId = extCashAccntId;
    }

    public String getExtSecAccntId() {
        return extSecAccntId;
    }

    public void setExtSecAccntId(String extSecAccntId) {
        this.extSecAccntId = extSecAccntId;
    }

    public String getSubAccntId() {
        return subAccntId;
    }

    public void setSubAccntId(String subAccntId) {
        this.subAccntId = subAccntId;
    }

    public String getSubCashAccntId() {
        return subCashAccntId;
    }

    public void setSubCashAccntId(String subCashAccntId) {
        this.subCashAccntId = subCashAccntId;
    }

    public String getSubSecAccntId() {
        return subSecAccntId;
    }

    public void setSubSecAccntId(String subSecAccntId) {
        this.subSecAccntId = subSecAccntId;
    }

    public String getMarketGroup() {
        return marketGroup;
    }

    public void setMarketGroup(String marketGroup) {
        this.marketGroup = marketGroup;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    public String getSecType() {
        return secType;
    }

    public void setSecType(String secType) {
        this.secType = secType;
    }

    public OrdType getOrdType() {
        return ordType;
    }

    public void setOrdType(OrdType ordType) {
        this.ordType = ordType;
    }

    public long getAvailOrderQty() {
        return availOrderQty;
    }

    public void setAvailOrderQty(long availOrderQty) {
        this.availOrderQty = availOrderQty;
    }

    public double getOrderQty() {
        return orderQty;
    }

    public void setOrderQty(double orderQty) {
        this.orderQty = orderQty;
    }

    public long getCxlQty() {
        return cxlQty;
    }

    public void setCxlQty(long cxlQty) {
        this.cxlQty = cxlQty;
    }

    public long getLeavesQty() {
        return leavesQty;
    }

    public void setLeavesQty(long leavesQty) {
        this.leavesQty = leavesQty;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getFreezeQty() {
        return freezeQty;
    }

    public void setFreezeQty(long freezeQty) {
        this.freezeQty = freezeQty;
    }

    public double getFreezePrice() {
        return freezePrice;
    }

    public void setFreezePrice(double freezePrice) {
        this.freezePrice = freezePrice;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getTrdDate() {
        return trdDate;
    }

    public void setTrdDate(String trdDate) {
        this.trdDate = trdDate;
    }

    public String getTrdTime() {
        return trdTime;
    }

    public void setTrdTime(String trdTime) {
        this.trdTime = trdTime;
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Replaces the progress property object itself rather than its value; listeners or bindings
     * attached earlier through progressProperty stay on the old object and do not see changes made
     * afterwards through this leg.
     */
    public void setProgress(IntegerProperty progress) {
        this.progress = progress;
    }

    /**
     * Each observable field has a property accessor plus a getter and setter that go through it,
     * so a set notifies listeners on that property; per JavaFX, set throws if the property is
     * bound.
     */
    public final StringProperty instructionIdProperty() {
        return this.instructionId;
    }

    public final java.lang.String getInstructionId() {
        return this.instructionIdProperty().get();
    }

    public final void setInstructionId(final java.lang.String instructionId) {
        this.instructionIdProperty().set(instructionId);
    }

    public final StringProperty instructionTypeProperty() {
        return this.instructionType;
    }

    public final java.lang.String getInstructionType() {
        return this.instructionTypeProperty().get();
    }

    public final void setInstructionType(final java.lang.String instructionType) {
        this.instructionTypeProperty().set(instructionType);
    }

    public final StringProperty secIdProperty() {
        return this.secId;
    }

    public final java.lang.String getSecId() {
        return this.secIdProperty().get();
    }

    public final void setSecId(final java.lang.String secId) {
        this.secIdProperty().set(secId);
    }

    public final StringProperty secNameProperty() {
        return this.secName;
    }

    public final java.lang.String getSecName() {
        return this.secNameProperty().get();
    }

    public final void setSecName(final java.lang.String secName) {
        this.secNameProperty().set(secName);
    }

    public final ObjectProperty<MxNode> marketProperty() {
        return this.market;
    }

    public final MxNode getMarket() {
        return this.marketProperty().get();
    }

    /**
     * With a null node, hashCode and equals treat the market as absent, while update(LegDetail)
     * requires a node to be present to write into.
     */
    public final void setMarket(final MxNode market) {
        this.marketProperty().set(market);
    }

    public final ObjectProperty<MxNode> sideProperty() {
        return this.side;
    }

    public final MxNode getSide() {
        return this.sideProperty().get();
    }

    /**
     * Same rule as the market: update(LegDetail) writes into whatever side node is present, so a
     * node set here is the one it later changes.
     */
    public final void setSide(final MxNode side) {
        this.sideProperty().set(side);
    }

    public final DoubleProperty targetQtyProperty() {
        return this.targetQty;
    }

    public final double getTargetQty() {
        return this.targetQtyProperty().get();
    }

    public final void setTargetQty(final double targetQty) {
        this.targetQtyProperty().set(targetQty);
    }

    public final DoubleProperty orderAmountProperty() {
        return this.orderAmount;
    }

    public final double getOrderAmount() {
        return this.orderAmountProperty().get();
    }

    public final void setOrderAmount(final double orderAmount) {
        this.orderAmountProperty().set(orderAmount);
    }

    public final DoubleProperty priceProperty() {
        return this.price;
    }

    public final double getPrice() {
        return this.priceProperty().get();
    }

    public final void setPrice(final double price) {
        this.priceProperty().set(price);
    }

    public final DoubleProperty cumQtyProperty() {
        return this.cumQty;
    }

    public final double getCumQty() {
        return this.cumQtyProperty().get();
    }

    public final void setCumQty(final double cumQty) {
        this.cumQtyProperty().set(cumQty);
    }

    public final IntegerProperty progressProperty() {
        return this.progress;
    }

    public final int getProgress() {
        return this.progressProperty().get();
    }

    public final void setProgress(final int progress) {
        this.progressProperty().set(progress);
    }

    public final DoubleProperty freezeAmountProperty() {
        return this.freezeAmount;
    }

    public final double getFreezeAmount() {
        return this.freezeAmountProperty().get();
    }

    public final void setFreezeAmount(final double freezeAmount) {
        this.freezeAmountProperty().set(freezeAmount);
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

    public final DoubleProperty targetAmountProperty() {
        return this.targetAmount;
    }

    public final double getTargetAmount() {
        return this.targetAmountProperty().get();
    }

    public final void setTargetAmount(final double targetAmount) {
        this.targetAmountProperty().set(targetAmount);
    }

    public final DoubleProperty tradeAmountProperty() {
        return this.tradeAmount;
    }

    public final double getTradeAmount() {
        return this.tradeAmountProperty().get();
    }

    public final void setTradeAmount(final double tradeAmount) {
        this.tradeAmountProperty().set(tradeAmount);
    }

    public final StringProperty marketIndicatorProperty() {
        return this.marketIndicator;
    }

    /**
     * Returns the description text stored by update(LegDetail), or "" before any update.
     */
    public final java.lang.String getMarketIndicator() {
        return this.marketIndicatorProperty().get();
    }

    public final void setMarketIndicator(final java.lang.String marketIndicator) {
        this.marketIndicatorProperty().set(marketIndicator);
    }
}
