/*
 * Holds a serializable snapshot of an XSwap strategy's identity, account, security and active and
 * hedge pricing settings, stored as plain fields behind getters and setters. update(Object) picks
 * an overload by the runtime type of its argument. The XSwapStrategy overload copies the
 * strategy's values into this snapshot through the setters, so the snapshot reflects the strategy
 * as of the most recent update or setter call. Equality and hashing look at contextId alone, so
 * two snapshots with different settings but the same context id count as equal.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.http.api.strategy.dto.ActiveBenchmarkPricingSettings;
import cms.tmx.http.api.strategy.dto.HedgeBenchmarkPricingSettings;

import java.io.Serializable;

/**
 * Java serialization writes every non-transient field, so the benchmark settings objects assigned
 * to this snapshot must themselves be Serializable at runtime, or writing the snapshot throws
 * NotSerializableException.
 */
public class XSwapStrategySerialize implements Serializable {

    /**
     * Declared explicitly so deserialization does not rely on a computed id; changing the value
     * makes previously serialized instances fail to load with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String name = "";
    /**
     * Serves as the identity key for equals and hashCode. It can be reassigned through
     * setContextId or update, which changes the hash, so it must not change while the object is in
     * a HashSet or is a HashMap key.
     */
    protected String contextId = "";

    private String extFundAccntId = "";
    private String extSecAccntId = "";
    private String parentExtAccntId = "";
    private String market = "";
    private String securityId = "";
    private String securityType = "";
    private String securityName = "";
    private String type = "";
    private String customBs = "";

    private String cancelType = "";
    private String positionEffect = "";

    // 主动方价格信息
    private ActiveBenchmarkPricingSettings activeBenchmark;
    private String refPriceFormula = "";
    private String bidRefPriceFormula = "";
    private String offerRefPriceFormula = "";
    /**
     * Both spreads are primitive doubles that start at 0.0. The quantity, slip and max-deal values
     * below are boxed Doubles that stay null until set, so callers must null-check them before
     * unboxing.
     */
    private double bidSpread;
    private double askSpread;
    private String bidUpLimit = "";
    private String bidFloorLimit = "";
    private String offerUpLimit = "";
    private String offerFloorLimit = "";
    private Double bidQty;
    private Double offerQty;
    private Double bidPriceSlip;
    private Double offerPriceSlip;
    private Double maxDeal;

    // 对冲方价格信息
    private HedgeBenchmarkPricingSettings hedgeBenchmark;

    /**
     * Unlike the active-side strings above, these hedge-side formulas have no initializer and stay
     * null until assigned.
     */
    private String hedgePriceFormula;
    private String bid1HedgePriceFormula;
    private String bid2HedgePriceFormula;
    private String offer1HedgePriceFormula;
    private String offer2HedgePriceFormula;

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier pattern over contextId only, which keeps it consistent with
        // equals: a null contextId yields 31 * 1 + 0 = 31, and any other id yields 31 plus the
        // string's hash, wrapping on int overflow.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((contextId == null) ? 0 : contextId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact classes instead of using instanceof, so a subclass instance never equals
        // a base instance even with the same contextId, and equals stays symmetric.
        if (getClass() != obj.getClass())
            return false;
        XSwapStrategySerialize other = (XSwapStrategySerialize) obj;
        // Null-safe comparison: two null context ids are equal, while a null on only one side
        // makes the objects unequal.
        if (contextId == null) {
            if (other.contextId != null)
                return false;
        } else if (!contextId.equals(other.contextId)) {
            return false;
        }
        return true;
    }

    /**
     * Chooses the handler by runtime type. An argument of any other type, including null, fails
     * both instanceof checks and leaves every field unchanged.
     */
    public void update(final Object obj) {
        if (obj instanceof PStrategy.ContextSettings) {
            PStrategy.ContextSettings contextSettings = PStrategy.ContextSettings.class.cast(obj);
            this.update(contextSettings);
        } else if (obj instanceof XSwapStrategy) {
            XSwapStrategy strategy = XSwapStrategy.class.cast(obj);
            this.update(strategy);
        }
    }

    /**
     * Assigns values field by field through the setters. It calls getRaw on the strategy's type,
     * cancel type and position effect, so each of those must be non-null or this throws
     * NullPointerException partway through, after the earlier fields have already been
     * overwritten.
     */
    private void update(final XSwapStrategy strategy) {
        this.setName(strategy.getName());
        this.setContextId(strategy.getContextId());
        this.setType(strategy.getType().getRaw());
        this.setParentExtAccntId(strategy.getParentExtAccntId());
        this.setExtFundAccntId(strategy.getExtFundAccntId());
        this.setExtSecAccntId(strategy.getExtSecAccntId());
        this.setMarket(strategy.getMarket());
        this.setSecurityId(strategy.getSecurityId());
        this.setSecurityType(strategy.getSecurityType());
        this.setSecurityName(strategy.getSecurityName());
        this.setCustomBs(strategy.getType().getRaw());

        this.setCancelType(strategy.getCancelType().getRaw());
        this.setPositionEffect(strategy.getPositionEffect().getRaw());

        // Stores the object the getter returns and makes no copy here, so later changes to that
        // settings object are visible through this snapshot.
        this.setActiveBenchmark(strategy.getActiveBenchmark());
        this.setBidRefPriceFormula(strategy.getBidRefPriceFormula());
        this.setOfferRefPriceFormula(strategy.getOfferRefPriceFormula());
        this.setBidSpread(strategy.getBidSpread());
        this.setAskSpread(strategy.getAskSpread());
        this.setBidUpLimit(strategy.getBidUpLimit());
        this.setBidFloorLimit(strategy.getBidFloorLimit());
        this.setOfferUpLimit(strategy.getOfferUpLimit());
        this.setOfferFloorLimit(strategy.getOfferFloorLimit());
        // Boxed values pass through as they are, so a null on the strategy stays null here and is
        // not turned into 0.
        this.setBidPriceSlip(strategy.getBidPriceSlip());
        this.setOfferPriceSlip(strategy.getOfferPriceSlip());
        this.setMaxDeal(strategy.getMaxDeal());
        this.setBidQty(strategy.getBidQty());
        this.setOfferQty(strategy.getOfferQty());

        // Like the active benchmark above, the hedge settings object is shared by reference and
        // not copied.
        this.setHedgeBenchmark(strategy.getHedgeBenchmark());
        this.setBid1HedgePriceFormula(strategy.getBid1HedgePriceFormula());
        this.setBid2HedgePriceFormula(strategy.getBid2HedgePriceFormula());
        this.setOffer1HedgePriceFormula(strategy.getOffer1HedgePriceFormula());
        this.setOffer2HedgePriceFormula(strategy.getOffer2HedgePriceFormula());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public String getExtFundAccntId() {
        return extFundAccntId;
    }

    public void setExtFundAccntId(String extFundAccntId) {
        this.extFundAccntId = extFundAccntId;
    }

    public String getExtSecAccntId() {
        return extSecAccntId;
    }

    public void setExtSecAccntId(String extSecAccntId) {
        this.extSecAccntId = extSecAccntId;
    }

    public String getParentExtAccntId() {
        return parentExtAccntId;
    }

    public void setParentExtAccntId(String parentExtAccntId) {
        this.parentExtAccntId = parentExtAccntId;
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public String getSecurityId() {
        return securityId;
    }

    public void setSecurityId(String securityId) {
        this.securityId = securityId;
    }

    public String getSecurityType() {
        return securityType;
    }

    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

    public String getSecurityName() {
        return securityName;
    }

    public void setSecurityName(String securityName) {
        this.securityName = securityName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCustomBs() {
        return customBs;
    }

    public void setCustomBs(String customBs) {
        this.customBs = customBs;
    }

    public ActiveBenchmarkPricingSettings getActiveBenchmark() {
        return activeBenchmark;
    }

    public void setActiveBenchmark(ActiveBenchmarkPricingSettings activeBenchmark) {
        this.activeBenchmark = activeBenchmark;
    }

    public String getRefPriceFormula() {
        return refPriceFormula;
    }

    public void setRefPriceFormula(String refPriceFormula) {
        this.refPriceFormula = refPriceFormula;
    }

    public String getBidRefPriceFormula() {
        return bidRefPriceFormula;
    }

    public void setBidRefPriceFormula(String bidRefPriceFormula) {
        this.bidRefPriceFormula = bidRefPriceFormula;
    }

    public String getOfferRefPriceFormula() {
        return offerRefPriceFormula;
    }

    public void setOfferRefPriceFormula(String offerRefPriceFormula) {
        this.offerRefPriceFormula = offerRefPriceFormula;
    }

    public Double getBidQty() {
        return bidQty;
    }

    public void setBidQty(Double bidQty) {
        this.bidQty = bidQty;
    }

    public Double getOfferQty() {
        return offerQty;
    }

    public void setOfferQty(Double offerQty) {
        this.offerQty = offerQty;
    }

    public Double getBidPriceSlip() {
        return bidPriceSlip;
    }

    public void setBidPriceSlip(Double bidPriceSlip) {
        this.bidPriceSlip = bidPriceSlip;
    }

    public Double getOfferPriceSlip() {
        return offerPriceSlip;
    }

    public void setOfferPriceSlip(Double offerPriceSlip) {
        this.offerPriceSlip = offerPriceSlip;
    }

    public Double getMaxDeal() {
        return maxDeal;
    }

    public void setMaxDeal(Double maxDeal) {
        this.maxDeal = maxDeal;
    }

    public HedgeBenchmarkPricingSettings getHedgeBenchmark() {
        return hedgeBenchmark;
    }

    public void setHedgeBenchmark(HedgeBenchmarkPricingSettings hedgeBenchmark) {
        this.hedgeBenchmark = hedgeBenchmark;
    }

    public String getHedgePriceFormula() {
        return hedgePriceFormula;
    }

    public void setHedgePriceFormula(String hedgePriceFormula) {
        this.hedgePriceFormula = hedgePriceFormula;
    }

    public String getBid1HedgePriceFormula() {
        return bid1HedgePriceFormula;
    }

    public void setBid1HedgePriceFormula(String bid1HedgePriceFormula) {
        this.bid1HedgePriceFormula = bid1HedgePriceFormula;
    }

    public String getBid2HedgePriceFormula() {
        return bid2HedgePriceFormula;
    }

    public void setBid2HedgePriceFormula(String bid2HedgePriceFormula) {
        this.bid2HedgePriceFormula = bid2HedgePriceFormula;
    }

    public String getOffer1HedgePriceFormula() {
        return offer1HedgePriceFormula;
    }

    public void setOffer1HedgePriceFormula(String offer1HedgePriceFormula) {
        this.offer1HedgePriceFormula = offer1HedgePriceFormula;
    }

    public String getOffer2HedgePriceFormula() {
        return offer2HedgePriceFormula;
    }

    public void setOffer2HedgePriceFormula(String offer2HedgePriceFormula) {
        this.offer2HedgePriceFormula = offer2HedgePriceFormula;
    }

    public String getPositionEffect() {
        return positionEffect;
    }

    public void setPositionEffect(String positionEffect) {
        this.positionEffect = positionEffect;
    }

    public String getCancelType() {
        return cancelType;
    }

    public void setCancelType(String cancelType) {
        this.cancelType = cancelType;
    }

    public double getBidSpread() {
        return bidSpread;
    }

    public void setBidSpread(double bidSpread) {
        this.bidSpread = bidSpread;
    }

    public double getAskSpread() {
        return askSpread;
    }

    public void setAskSpread(double askSpread) {
        this.askSpread = askSpread;
    }

    public String getBidUpLimit() {
        return bidUpLimit;
    }

    public void setBidUpLimit(String bidUpLimit) {
        this.bidUpLimit = bidUpLimit;
    }

    public String getBidFloorLimit() {
        return bidFloorLimit;
    }

    public void setBidFloorLimit(String bidFloorLimit) {
        this.bidFloorLimit = bidFloorLimit;
    }

    public String getOfferUpLimit() {
        return offerUpLimit;
    }

    public void setOfferUpLimit(String offerUpLimit) {
        this.offerUpLimit = offerUpLimit;
    }

    public String getOfferFloorLimit() {
        return offerFloorLimit;
    }

    public void setOfferFloorLimit(String offerFloorLimit) {
        this.offerFloorLimit = offerFloorLimit;
    }
}
