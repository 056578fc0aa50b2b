/*
 * Holds one position row per account and security, mostly in JavaFX properties so table views can
 * bind to them. update(Object) dispatches on the argument type. A protobuf SubPosition fills the
 * base fields and ids first, then the unpacked extra position. Another CcsPortfPosition is copied
 * field by field, while basket instructions and algo items fill only account, security and market
 * identity. A PositionNew DTO fills volumes, prices, yield and accounts with rounding. unique()
 * keys the row on sub-security account plus security id, and equals adds both sub-account ids to
 * the base comparison.
 */
package cms.tmx.entity.trade;

import cms.tmx.api.trade.info.ICcsPortfPostQueryInfo;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.trade.basket.BasketAlgoItem;
import cms.tmx.entity.trade.instruction.BasketSecurityInst;
import cms.tmx.http.api.strategy.dto.PositionNew;

import com.google.protobuf.InvalidProtocolBufferException;

import java.math.BigDecimal;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 持仓
 */
public class CcsPortfPosition extends CcsPosition implements ICcsPortfPostQueryInfo {

    /**
     * 组合代码
     */
    private StringProperty portfolioId = new SimpleStringProperty("");
    /**
     * 组合名称
     */
    private StringProperty portfolioName = new SimpleStringProperty("");
    /**
     * 子账号 投资者账号
     */
    private StringProperty subAccntId = new SimpleStringProperty("");

    /**
     * 子证券账号
     */
    private StringProperty subSecAccntId = new SimpleStringProperty("");

    private StringProperty remark = new SimpleStringProperty("");

    private StringProperty otcMarket = new SimpleStringProperty("");

    /**
     * 可转托管数量
     */
    private DoubleProperty transferCount = new SimpleDoubleProperty(-1d);

    /**
     * Filled from the DTO's cost, not its last price, which goes to the now and close prices
     * instead.
     */
    private DoubleProperty priceNow = new SimpleDoubleProperty();

    /**
     * Fractional balance and available amounts, kept beside the whole-unit total and available
     * volumes. The available amount is written both here and to canVolDouble.
     */
    private DoubleProperty totalDoubleOTC = new SimpleDoubleProperty(0.0);
    private DoubleProperty canVolDoubleOTC = new SimpleDoubleProperty(0.0);

    /**
     * The link ids are plain fields, not properties, and stay null until set, unlike the
     * property-backed ids that start as empty strings.
     */
    private String linkSecAccntId; // 随动子证券账号

    private String linkSubAccntId; // 随动投资者账号

    private MarketItem mktItem;

    private static final Logger logger = LogManager.getLogger(CcsPortfPosition.class);

    /**
     * @return the mktItem
     */
    public MarketItem getMktItem() {
        return mktItem;
    }

    /**
     * @param mktItem
     *            the mktItem to set
     */
    public void setMktItem(MarketItem mktItem) {
        this.mktItem = mktItem;
    }

    @Override
    public String unique() {
        // Plain concatenation with no separator, e.g. "A01" and "600000" give "A01600000". A null
        // sub-security account becomes the text "null".
        return new StringBuilder(String.valueOf(this.getSubSecAccntId())).append(getSecId()).toString();
    }

    @Override
    public void update(Object obj) {
        // Each branch is exclusive, and arguments of any other type are ignored. An unpack failure
        // logs only the message, without the stack trace.
        try {
            if (obj instanceof PPositionService.SubPosition) {
                PPositionService.SubPosition _position = PPositionService.SubPosition.class.cast(obj);
                // The base and id fields are written before the payload is unpacked, so they stay
                // updated even if unpacking then fails.
                this.update(_position);

                PCcsExtra.CcsSubPositionExtra ccs = _position.getObject()
                        .unpack(PCcsExtra.CcsSubPositionExtra.class);
                PCcsExtra.CcsPosition ccsP = PCcsExtra.CcsPosition.class.cast(ccs.getPosition());
                // The extra's position goes through the base class last, so it overrides the
                // SubPosition for any field both of them set.
                super.update(ccsP);
            } else if (obj instanceof CcsPortfPosition) {
                // The base class copies its part first, then the private overload copies this
                // class's fields.
                super.update(obj);
                CcsPortfPosition _position = CcsPortfPosition.class.cast(obj);
                this.update(_position);
            } else if (obj instanceof BasketSecurityInst) {
                BasketSecurityInst _position = BasketSecurityInst.class.cast(obj);
                this.update(_position);
            } else if (obj instanceof BasketAlgoItem) {
                BasketAlgoItem _position = BasketAlgoItem.class.cast(obj);
                this.update(_position);
            } else if (obj instanceof PositionNew) {
                PositionNew pn = PositionNew.class.cast(obj);
                this.update(pn);
            }

        } catch (InvalidProtocolBufferException e2) {
            logger.error(e2.getMessage());
        }
    }

    private void update(PositionNew p) {
        this.setInvestorId(p.getInvestorId());
        this.setSecId(p.getInstrument().getSecurityId());
        this.setSecName(p.getInstrument().getSymbol());

        // A null security type becomes "", and otcMarket is set to 场外 only when the market is
        // XOTC.
        this.setSecType(p.getInstrument().getSecurityType() == null ? "" : p.getInstrument().getSecurityType());
        this.setPriceNow(p.getCost());
        this.setOtcMarket(
                "XOTC".equals(p.getInstrument().getMarket()) ? "场外" : "");
        System.err.println(p.getInstrument().getSecurityId() + "|" + p.getAccntId() + "|" + p.getInstrument().getMarket()
                + "|" + p.getSubAccntId() + "|" + p.getSecAccntId());
        this.setExtAccId(p.getAccntId());
        this.setSubSecAccntId(p.getSecAccntId());
        this.setSubAccntId(p.getSubAccntId());
        this.setLinkSecAccntId(p.getLinkSecAccntId());
        this.setLinkSubAccntId(p.getLinkSubAccntId());
        // Total volume takes the balance and available volume the available amount, both truncated
        // to whole units. The unrounded balance also goes into the OTC total.
        this.setTotalVol(new Double(p.getBalance()).longValue());
        this.setTotalDoubleOTC(new BigDecimal(p.getBalance()).doubleValue());

        this.setCanVol(new Double(p.getAvail()).longValue());
        this.setCanVolDouble(new BigDecimal(p.getAvail()).doubleValue());
        this.setCanVolDoubleOTC(new BigDecimal(p.getAvail()).doubleValue());
        this.setFrozenVol(p.getFrozen());
        // Prices are rounded to four decimals, e.g. a last price of 10.123456 becomes
        // round(101234.56)/10000 = 10.1235. The same value fills both the now and close price.
        this.setNowPrice(Math.round(p.getLastPx() * 10000.0) / 10000D);
        this.setClosePrice(Math.round(p.getLastPx() * 10000.0) / 10000D);
        this.setBuyCost(Math.round(p.getBuyCost() * 10000.0) / 10000D);
        this.setBuyCostAmt(p.getBuyCostAmt());
        this.setPortfolioId(p.getPortfolioId());
        this.setPortfolioName(p.getPortfolioName());
        // Yield is scaled to a percentage with two decimals: 0.123456 becomes round(1234.56)/100 =
        // 12.35.
        this.setYield(Math.round(p.getYield() * 10000.0) / 100D);

    }

    /**
     * Basket inputs carry no volumes or prices, so only account, security and market identity are
     * written. The market is set by writing the raw code into this row's existing market node.
     */
    private void update(BasketAlgoItem item) {
        this.setExtAccId(item.getExtAccntId());
        this.setExtSecAccId(item.getExtSecAccntId());
        this.setSubAccntId(item.getSubAccntId());
        this.setSubSecAccntId(item.getSubSecAccntId());
        this.setSecId(item.getCode());
        this.getMarket().setRaw(item.getMarket().getRaw());
        this.setSecType(item.getType());
    }

    /**
     * Same as the algo-item case, except the market already arrives as a raw string.
     */
    private void update(BasketSecurityInst inst) {
        this.setExtAccId(inst.getExtAccntId());
        this.setExtSecAccId(inst.getExtSecAccntId());
        this.setSubAccntId(inst.getSubAccntId());// 子账户id
        this.setSubSecAccntId(inst.getSubSecAccntId()); // 子证券账户id
        this.setSecId(inst.getSecurityId());
        this.getMarket().setRaw(inst.getMarket());
        this.setSecType(inst.getSecurityType());
    }

    /**
     * Portfolio and sub-account ids come from the message after the base class has read it, so
     * they replace whatever the base set for them.
     */
    private void update(PPositionService.SubPosition sp) {
        super.update(sp);
        this.setPortfolioId(sp.getPortfolioId());
        this.setSubAccntId(sp.getSubAccntId());// 子账户id
        this.setSubSecAccntId(sp.getSubSecAccntId()); // 子证券账户id

    }

    private void update(CcsPortfPosition po) {
        this.setTotalVol(po.getTotalVol());
        this.setBuyIn(po.getBuyIn());
        this.setSellOut(po.getSellOut());
        this.setBuyInAmount(po.getBuyInAmount());
        this.setSellOutAmount(po.getSellOutAmount());
        this.setImpawnIn(po.getImpawnIn());
        this.setProfit(po.getProfit());
        // Cost is rounded to three decimals half-up, e.g. 12.34567 becomes 12.346.
        this.setCost(BigDecimal.valueOf(po.getCost()).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue());

        this.setCapitalization(po.getCapitalization());
        this.setCostAmt(po.getCostAmt());
        this.setTradingDay(po.getTradingDay());
        // Frozen volume is derived, not copied: a total of 1000 with 600 available gives 400. This
        // keeps it consistent with the two copied volumes.
        this.setFrozenVol(po.getTotalVol() - po.getCanVol());
        this.setCanVol(po.getCanVol());
        this.setCanVolDouble(po.getCanVolDouble());
        this.setTotalDoubleOTC(po.getTotalDoubleOTC());
        this.setCanVolDoubleOTC(po.getCanVolDoubleOTC());
        this.setSecId(po.getSecId());
        this.setExtAccId(po.getExtAccId());
        this.setExtSecAccId(po.getExtSecAccId());
        this.setMarketGrp(po.getMarketGrp());
        this.setSecName(po.getSecName());
        this.setSecType(po.getSecType());
        // Only the raw code of this row's market node is replaced. A source without a market
        // leaves this row's market as it was.
        if (po.getMarket() != null) {
            this.getMarket().setRaw(po.getMarket().getRaw());
        }

        this.setPortfolioId(po.getPortfolioId());
        this.setPortfolioName(po.getPortfolioName());
        this.setSubAccntId(po.getSubAccntId()); // 子账户id
        this.setSubSecAccntId(po.getSubSecAccntId()); // 子证券账户id

        this.setPreTotalQty(po.getPreTotalQty());
        this.setPreCapitalization(po.getPreCapitalization());
        this.setCurDividend(po.getCurDividend());
    }

    /**
     * @return the portfolioId
     */
    public final StringProperty portfolioIdProperty() {
        // Exposing the property lets views bind to it. The getter and setter go through the same
        // property, so bound views see every change. The other property accessors below follow the
        // same pattern.
        return this.portfolioId;
    }

    /**
     * @return the portfolioId
     */
    @Override
    public final String getPortfolioId() {
        return this.portfolioIdProperty().get();
    }

    /**
     * @param portfolioId
     *            the portfolioId to set
     */
    @Override
    public final void setPortfolioId(final String portfolioId) {
        this.portfolioIdProperty().set(portfolioId);
    }

    /**
     * @return the portfolioName
     */
    public final StringProperty portfolioNameProperty() {
        return this.portfolioName;
    }

    /**
     * @return the portfolioName
     */
    @Override
    public final String getPortfolioName() {
        return this.portfolioNameProperty().get();
    }

    /**
     * @param pftName
     *            the portfolioName to set
     */
    @Override
    public final void setPortfolioName(final String pftName) {
        this.portfolioNameProperty().set(pftName);
    }

    public final StringProperty subAccntIdProperty() {
        return this.subAccntId;
    }

    public String getSubAccntId() {
        return this.subAccntIdProperty().get();
    }

    /**
     * @param subAccntId
     *            the subAccntId to set
     */
    public final void setSubAccntId(final String subAccntId) {
        this.subAccntIdProperty().set(subAccntId);
    }

    /*
     * 子证券账户id
     */
    public final StringProperty subSecAccntIdProperty() {
        return this.subSecAccntId;
    }

    /**
     * @return the subSecAccntId
     */
    public final String getSubSecAccntId() {
        return this.subSecAccntIdProperty().get();
    }

    /**
     * @param subSecAccntId
     *            the subSecAccntId to set
     */
    public final void setSubSecAccntId(final String subSecAccntId) {
        this.subSecAccntIdProperty().set(subSecAccntId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Mixes the base hash with both sub-account ids and the inherited restrictedSecurityType,
        // circulationType, equityType and listingYear values, counting a null value as 0.
        int result = super.hashCode();
        result = 31 * result + (subAccntId.get() == null ? 0 : subAccntId.get().hashCode());
        result = 31 * result + (subSecAccntId.get() == null ? 0 : subSecAccntId.get().hashCode());
        result = 31 * result + (restrictedSecurityType.get() == null ? 0 : restrictedSecurityType.get().hashCode());
        result = 31 * result + (circulationType.get() == null ? 0 : circulationType.get().hashCode());
        result = 31 * result + (equityType.get() == null ? 0 : equityType.get().hashCode());
        result = 31 * result + (listingYear.get() == null ? 0 : listingYear.get().hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // The base comparison must pass and the runtime class must be exactly the same, so an
        // instance of a subclass never equals one of this class. Both sub-account ids must then
        // match, with null equal only to null.
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        CcsPortfPosition other = (CcsPortfPosition) obj;
        if (subAccntId.get() == null) {
            if (other.subAccntId.get() != null)
                return false;
        } else if (!subAccntId.get().equals(other.subAccntId.get()))
            return false;
        if (subSecAccntId.get() == null) {
            if (other.subSecAccntId.get() != null)
                return false;
        } else if (!subSecAccntId.get().equals(other.subSecAccntId.get()))
            return false;
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Appends the property objects themselves, so the text shows each JavaFX property's own
        // toString rather than the bare value.
        return new StringBuilder("CcsPortfPosition [subAccntId=").append(subAccntId).append(", subSecAccntId=")
                .append(subSecAccntId).append("]").toString();
    }

    public StringProperty remarkProperty() {
        return remark;
    }

    public String getRemark() {
        return remarkProperty().get();
    }

    public void setRemark(String remark) {
        remarkProperty().set(remark);
    }

    public final DoubleProperty priceNowProperty() {

        return this.priceNow;
    }

    public final double getPriceNow() {
        return this.priceNowProperty().get();
    }

    public final void setPriceNow(final double priceNow) {
        this.priceNowProperty().set(priceNow);
    }

    public final StringProperty otcMarketProperty() {
        return this.otcMarket;
    }

    public final String getOtcMarket() {
        return this.otcMarketProperty().get();
    }

    public final void setOtcMarket(final String otcMarket) {
        this.otcMarketProperty().set(otcMarket);
    }

    public String getLinkSecAccntId() {
        return linkSecAccntId;
    }

    public void setLinkSecAccntId(String linkSecAccntId) {
        this.linkSecAccntId = linkSecAccntId;
    }

    public String getLinkSubAccntId() {
        return linkSubAccntId;
    }

    public void setLinkSubAccntId(String linkSubAccntId) {
        this.linkSubAccntId = linkSubAccntId;
    }

    /**
     * @return the transferCount
     */
    public final DoubleProperty transferCountProperty() {
        return this.transferCount;
    }

    /**
     * @return the transferCount
     */
    public final double getTransferCount() {
        return this.transferCountProperty().get();
    }

    /**
     * @param tfCnt
     *            the transferCount to set
     */
    public final void setTransferCount(final double tfCnt) {
        this.transferCountProperty().set(tfCnt);
    }

    public final DoubleProperty totalDoubleOTCProperty() {
        return totalDoubleOTC;
    }

    public final double getTotalDoubleOTC() {
        return totalDoubleOTCProperty().get();
    }

    public final void setTotalDoubleOTC(double totalDoubleOTC) {
        totalDoubleOTCProperty().set(totalDoubleOTC);
    }

    public final DoubleProperty canVolDoubleOTCProperty() {
        return canVolDoubleOTC;
    }

    public final double getCanVolDoubleOTC() {
        return canVolDoubleOTCProperty().get();
    }

    public final void setCanVolDoubleOTC(double canVolDoubleOTC) {
        canVolDoubleOTCProperty().set(canVolDoubleOTC);
    }

}
