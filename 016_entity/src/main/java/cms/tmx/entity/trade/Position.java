/*
 * A JavaFX-bindable model of one holding, identified by external account, external securities
 * account, market code, security id, security type and trading day. Most display fields are JavaFX
 * properties so views can bind to them; the few plain fields do not notify listeners. The update
 * overloads fill an instance from a PPositionService ExtPosition, a SubPosition or another
 * Position, writing the market code into the existing MxNode rather than swapping the node. The
 * IPositionQueryInfo getters expose the same values to query code, and equals and hashCode agree
 * on the six identity fields.
 */
package cms.tmx.entity.trade;

import cms.tmx.api.trade.info.IPositionQueryInfo;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxDirtySelObj;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Equality and hashing use only the six identity fields, so two instances with different names,
 * units or prices still compare equal when those fields match.
 */
public class Position extends MxDirtySelObj implements IPositionQueryInfo {
    /**
     * Part of the identity key; ExtPosition fills it from getSecurityId, but SubPosition fills it
     * from getInstrument.
     */
    private StringProperty secId = new SimpleStringProperty("");

    private StringProperty extAccId = new SimpleStringProperty("");

    private StringProperty extAccntName = new SimpleStringProperty("");

    /**
     * A plain String, not a property, so changes are not seen by bound views; only
     * update(Position) and setBrokerId write it.
     */
    private String brokerId = "";

    private StringProperty extSecAccId = new SimpleStringProperty("");

    private StringProperty investorId = new SimpleStringProperty("");

    private StringProperty investorName = new SimpleStringProperty("");

    private StringProperty inverstorSecId = new SimpleStringProperty("");

    /**
     * Starts as a property holding null. The update overloads call setRaw on whatever node it
     * holds, so setMarket must supply a node first; toString and getMktInfo also read through it.
     */
    private ObjectProperty<MxNode> market = new SimpleObjectProperty<MxNode>();

    private String marketGrp = "";

    private StringProperty secName = new SimpleStringProperty("");

    /**
     * Plain field, yet still part of equals and hashCode.
     */
    private String secType = "";

    // 单位
    private StringProperty unit = new SimpleStringProperty("");

    // 交易日
    private StringProperty tradingDay = new SimpleStringProperty("");

    /**
     * Defaults to 0.0, and no update overload writes it; only setNewPrice changes it.
     */
    private double newPrice;

    private StringProperty repoUnit = new SimpleStringProperty("");

    private StringProperty counterName = new SimpleStringProperty("");

    /**
     * Starts null, unlike the empty-string defaults of the other strings, until an update or
     * setExMarket fills it.
     */
    private String exMarket;

    private String portfolioId = "";

    private String portfolioName = "";

    /**
     * Defaults to 0. Like portfolioId and portfolioName, it is not copied by update(Position).
     */
    private int posiId;

    //账户组名
    private StringProperty accntGrpName = new SimpleStringProperty("");

    //所属行业
    private StringProperty industry = new SimpleStringProperty("");

    @Override
    public String toString() {
        return String.format("%s.%s.%s.%s", extAccId.get(), extSecAccId.get(),
                market.get().getRaw(), secId.get());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((extAccId.get() == null) ? 0 : extAccId.get().hashCode());
        result = prime * result + ((extSecAccId.get() == null) ? 0 : extSecAccId.get().hashCode());
        result = prime * result + ((market.get() == null) ? 0 : market.get().getRaw().hashCode());
        result = prime * result + ((secId.get() == null) ? 0 : secId.get().hashCode());
        result = prime * result + ((secType == null) ? 0 : secType.hashCode());
        result = prime * result + ((tradingDay.get() == null) ? 0 : tradingDay.get().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when both objects are exactly Position, because getClass means subclasses
        // never match, and all six fields match, with null matching only null. Markets are
        // compared by raw code, so two distinct MxNode instances with the same code count as
        // equal.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Position other = (Position) obj;
        if (extAccId.get() == null) {
            if (other.extAccId.get() != null)
                return false;
        } else if (!extAccId.get().equals(other.extAccId.get()))
            return false;
        if (extSecAccId.get() == null) {
            if (other.extSecAccId.get() != null)
                return false;
        } else if (!extSecAccId.get().equals(other.extSecAccId.get()))
            return false;
        if (market.get() == null) {
            if (other.market.get() != null)
                return false;
        } else if (!market.get().getRaw().equals(other.market.get().getRaw()))
            return false;
        if (secId.get() == null) {
            if (other.secId.get() != null)
                return false;
        } else if (!secId.get().equals(other.secId.get()))
            return false;
        if (secType == null) {
            if (other.secType != null)
                return false;
        } else if (!secType.equals(other.secType))
            return false;
        if (tradingDay.get() == null) {
            if (other.tradingDay.get() != null)
                return false;
        } else if (!tradingDay.get().equals(other.tradingDay.get()))
            return false;
        return true;
    }


    /**
     * Dispatches on the runtime type to one of the private overloads. Any other type, including
     * null, is ignored and leaves this object unchanged.
     */
    public void update(Object obj) {
        if (obj instanceof PPositionService.ExtPosition) {
            PPositionService.ExtPosition position = PPositionService.ExtPosition.class.cast(obj);
            update(position);
        } else if (obj instanceof PPositionService.SubPosition) {
            PPositionService.SubPosition position = PPositionService.SubPosition.class.cast(obj);
            update(position);
        } else if (obj instanceof Position) {
            Position position = Position.class.cast(obj);
            update(position);
        }
    }

    /**
     * Copies identity fields and names from a feed record. tradingDay and accntGrpName are written
     * only by this overload and update(Position).
     */
    private void update(PPositionService.ExtPosition po) {
        setSecId(po.getSecurityId());
        setExtAccId(po.getExtAccntId());
        setExtSecAccId(po.getExtSecAccntId());
        setMarketGrp(po.getMarketGrp());
        setSecName(po.getSecurityName());
        setSecType(po.getSecurityType());
        market.get().setRaw(po.getMarket());
        setTradingDay(po.getTradingDay());
        // Must follow setRaw above, so exMarket is derived from the node after it holds the new
        // market code.
        setExMarket(getMarket().getValue());
        // Only XSHG and XSHE set repoUnit. For any other code the previous repoUnit is kept, not
        // cleared.
        if (po.getMarket().equals("XSHG")) {
            setRepoUnit("手");
        } else if (po.getMarket().equals("XSHE")) {
            setRepoUnit("张");
        }
        setAccntGrpName(po.getAccntGroupId());
    }

    /**
     * Mirrors the ExtPosition path, but secId comes from getInstrument, and tradingDay and
     * accntGrpName are left with their earlier values.
     */
    private void update(PPositionService.SubPosition po) {
        setSecId(po.getInstrument());
        setExtAccId(po.getExtAccntId());
        setExtSecAccId(po.getExtSecAccntId());
        setMarketGrp(po.getMarketGrp());
        setSecName(po.getSecurityName());
        setSecType(po.getSecurityType());
        market.get().setRaw(po.getMarket());
        // Same ordering rule as the ExtPosition path: read the node value only after setRaw.
        setExMarket(getMarket().getValue());
        if (po.getMarket().equals("XSHG")) {
            setRepoUnit("手");
        } else if (po.getMarket().equals("XSHE")) {
            setRepoUnit("张");
        }
    }

    /**
     * Copies nearly every field from another Position, including names, broker, investor, unit,
     * counter and industry that the feed overloads skip. newPrice, posiId, portfolioId and
     * portfolioName are not copied.
     */
    private void update(Position po) {
        setSecId(po.getSecId());
        setExtAccId(po.getExtAccId());
        setExtAccntName(po.getExtAccntName());
        setExtSecAccId(po.getExtSecAccId());
        setBrokerId(po.getBrokerId());
        setInvestorId(po.getInvestorId());
        setInvestorName(po.getInvestorName());
        setInverstorSecId(po.getInverstorSecId());
        setMarketGrp(po.getMarketGrp());
        setSecName(po.getSecName());
        setSecType(po.getSecType());
        // If the source has no market node, this market code and repoUnit stay as they were.
        // Otherwise only the raw code is copied into this object's own node, so the two positions
        // never share an MxNode.
        if (po.getMarket() != null) {
            market.get().setRaw(po.getMarket().getRaw());
            if ("XSHG".equals(po.getMarket().getRaw())) {
                setRepoUnit("手");
            } else if ("XSHE".equals(po.getMarket().getRaw())) {
                setRepoUnit("张");
            }
        }
        setUnit(po.getUnit());
        setTradingDay(po.getTradingDay());
        // Taken as stored on the source, not re-derived from this node as the feed overloads do.
        setExMarket(po.getExMarket());
        setAccntGrpName(po.getAccntGrpName());
        setCounterName(po.getCounterName());
        setIndustry(po.getIndustry());
    }

    public StringProperty secIdProperty() {
        return secId;
    }

    public String getSecId() {
        return secIdProperty().get();
    }

    public void setSecId(String secId) {
        secIdProperty().set(secId);
    }


    public ObjectProperty<MxNode> marketProperty() {
        return market;
    }

    public MxNode getMarket() {
        return marketProperty().get();
    }

    public void setMarket(MxNode market) {
        // Replacing the node here changes which MxNode later update calls write into; listeners on
        // marketProperty see the swap, but setRaw on the same node does not replace it.
        marketProperty().set(market);
    }

    public String getMarketGrp() {
        return marketGrp;
    }

    public void setMarketGrp(String marketGrp) {
        this.marketGrp = marketGrp;
    }

    public StringProperty secNameProperty() {
        return secName;
    }

    public String getSecName() {
        return secNameProperty().get();
    }

    public void setSecName(String secName) {
        secNameProperty().set(secName);
    }

    public StringProperty extAccIdProperty() {
        return extAccId;
    }

    public String getExtAccId() {
        return extAccIdProperty().get();
    }

    public void setExtAccId(String extAccId) {
        extAccIdProperty().set(extAccId);
    }

    public StringProperty extSecAccIdProperty() {
        return extSecAccId;
    }

    public String getExtSecAccId() {
        return extSecAccIdProperty().get();
    }

    public void setExtSecAccId(String extSecAccId) {
        extSecAccIdProperty().set(extSecAccId);
    }

    /**
     * IPositionQueryInfo接口部分
     */
    @Override
    public String getMktGroupInfo() {
        // The IPositionQueryInfo getters delegate to the ordinary accessors, so they return
        // exactly what the fields hold.
        return getMarketGrp();
    }

    @Override
    public String getExtAccntIdInfo() {
        return getExtAccId();
    }

    @Override
    public String getExtSecAccIdInfo() {
        return getExtSecAccId();
    }

    @Override
    public String getSecIdInfo() {
        return getSecId();
    }

    @Override
    public String getMktInfo() {
        // Reads the raw code from the node, so a market node must be set before this is called.
        return getMarket().getRaw();
    }

    @Override
    public String getPstDirInfo() {
        // The class stores no position direction, so this always returns null; interface callers
        // must accept null.
        return null;
    }

    @Override
    public String getHedgeFlagInfo() {
        // No hedge flag is stored either, so this also always returns null.
        return null;
    }

    public String getSecType() {
        return secType;
    }

    public void setSecType(String secType) {
        this.secType = secType;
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

    public StringProperty tradingDayProperty() {
        return tradingDay;
    }

    public String getTradingDay() {
        return tradingDayProperty().get();
    }

    public void setTradingDay(String tradingDay) {
        tradingDayProperty().set(tradingDay);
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


    public final StringProperty inverstorSecIdProperty() {
        return this.inverstorSecId;
    }

    public final String getInverstorSecId() {
        return this.inverstorSecIdProperty().get();
    }

    public final void setInverstorSecId(final String inverstorSecId) {
        this.inverstorSecIdProperty().set(inverstorSecId);
    }

    public double getNewPrice() {
        return newPrice;
    }

    public void setNewPrice(double newPrice) {
        this.newPrice = newPrice;
    }

    public String getExMarket() {
        return exMarket;
    }

    public void setExMarket(String exMarket) {
        this.exMarket = exMarket;
    }

    public final StringProperty repoUnitProperty() {
        return this.repoUnit;
    }

    public final String getRepoUnit() {
        return this.repoUnitProperty().get();
    }

    public final void setRepoUnit(final String repoUnit) {
        this.repoUnitProperty().set(repoUnit);
    }

    public int getPosiId() {
        return posiId;
    }

    public void setPosiId(int posiId) {
        this.posiId = posiId;
    }

    public String getBrokerId() {
        return brokerId;
    }

    public void setBrokerId(String brokerId) {
        this.brokerId = brokerId;
    }

    public String getPortfolioId() {
        return portfolioId;
    }

    public void setPortfolioId(String portfolioId) {
        this.portfolioId = portfolioId;
    }

    public String getPortfolioName() {
        return portfolioName;
    }

    public void setPortfolioName(String portfolioName) {
        this.portfolioName = portfolioName;
    }


    public final StringProperty extAccntNameProperty() {
        return this.extAccntName;
    }

    public final String getExtAccntName() {
        return this.extAccntNameProperty().get();
    }

    public final void setExtAccntName(final String extAccntName) {
        this.extAccntNameProperty().set(extAccntName);
    }

    public final StringProperty accntGrpNameProperty() {
        return this.accntGrpName;
    }

    public final String getAccntGrpName() {
        return this.accntGrpNameProperty().get();
    }

    public final void setAccntGrpName(final String accntGrpName) {
        this.accntGrpNameProperty().set(accntGrpName);
    }

    public final StringProperty investorNameProperty() {
        return this.investorName;
    }

    public final String getInvestorName() {
        return this.investorNameProperty().get();
    }

    public final void setInvestorName(final String investorName) {
        this.investorNameProperty().set(investorName);
    }

    public StringProperty counterNameProperty() {
        return counterName;
    }

    public String getCounterName() {
        return counterNameProperty().get();
    }

    public void setCounterName(String counterName) {
        counterNameProperty().set(counterName);
    }

    public final StringProperty industryProperty() {
        return this.industry;
    }

    public final String getIndustry() {
        return this.industryProperty().get();
    }

    public final void setIndustry(final String industry) {
        this.industryProperty().set(industry);
    }
}
