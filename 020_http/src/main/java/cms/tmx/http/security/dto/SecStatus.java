/*
 * Holds one security's status codes, session prices and volumes, rate fields, definition objects
 * and price limits as a mutable bean. The update method pulls a newer snapshot into an existing
 * instance field by field through the setters, so callers can keep one object and refresh it in
 * place. Only part of the state moves on update: the rates and the two definition objects keep
 * their values, and the limits change only when the incoming snapshot carries some.
 */
package cms.tmx.http.security.dto;

public class SecStatus {
    private int financialStatus;
    private int corporateAction;
    private int tradingStatus;

    private double buyVolume;
    private double sellVolume;
    private double highPx;
    private double lowPx;
    private double lastPx;
    private double firstPx;
    private double capPx;
    private double floorPx;

    /**
     * The two rates and the two definition objects below have package access, so other classes in
     * this package can set them without the setters; update never touches any of the four.
     */
    double increaseRate; // 涨幅
    double decreaseRate; // 跌幅

    PriceDefs pxDefs; // 价格定义
    QuantityDefs qtyDefs; // 数量定义

    /**
     * Starts as null and stays null until setPxLimits runs or an update arrives whose item carries
     * limits.
     */
    private PxLimits pxLimits; // 限价
    
    /**
     * Copies the three status codes and the eight price and volume values from item
     * unconditionally, so a zero in item overwrites a non-zero value here. Passing a null item
     * throws a NullPointerException at the first getter call.
     */
    public void update(SecStatus item) {
        this.setFinancialStatus(item.getFinancialStatus());
        this.setCorporateAction(item.getCorporateAction());
        this.setTradingStatus(item.getTradingStatus());

        this.setBuyVolume(item.getBuyVolume());
        this.setSellVolume(item.getSellVolume());
        this.setHighPx(item.getHighPx());
        this.setLowPx(item.getLowPx());
        this.setLastPx(item.getLastPx());
        this.setFirstPx(item.getFirstPx());
        this.setCapPx(item.getCapPx());
        this.setFloorPx(item.getFloorPx());

        // The check is on item's pxLimits. A status takes item's limits whenever item has them; an
        // item without limits leaves the current limits in place.
        if (item.getPxLimits() != null) {
            // Stores the same PxLimits object that item holds rather than a copy, so both statuses
            // share it afterwards.
            this.setPxLimits(item.getPxLimits());
        }
    }

    public int getFinancialStatus() {
        return financialStatus;
    }

    public void setFinancialStatus(int financialStatus) {
        this.financialStatus = financialStatus;
    }

    public int getCorporateAction() {
        return corporateAction;
    }

    public void setCorporateAction(int corporateAction) {
        this.corporateAction = corporateAction;
    }

    public int getTradingStatus() {
        return tradingStatus;
    }

    public void setTradingStatus(int tradingStatus) {
        this.tradingStatus = tradingStatus;
    }

    public double getBuyVolume() {
        return buyVolume;
    }

    public void setBuyVolume(double buyVolume) {
        this.buyVolume = buyVolume;
    }

    public double getSellVolume() {
        return sellVolume;
    }

    public void setSellVolume(double sellVolume) {
        this.sellVolume = sellVolume;
    }

    public double getHighPx() {
        return highPx;
    }

    public void setHighPx(double highPx) {
        this.highPx = highPx;
    }

    public double getLowPx() {
        return lowPx;
    }

    public void setLowPx(double lowPx) {
        this.lowPx = lowPx;
    }

    public double getLastPx() {
        return lastPx;
    }

    public void setLastPx(double lastPx) {
        this.lastPx = lastPx;
    }

    public double getFirstPx() {
        return firstPx;
    }

    public void setFirstPx(double firstPx) {
        this.firstPx = firstPx;
    }

    public double getCapPx() {
        return capPx;
    }

    public void setCapPx(double capPx) {
        this.capPx = capPx;
    }

    public double getFloorPx() {
        return floorPx;
    }

    public void setFloorPx(double floorPx) {
        this.floorPx = floorPx;
    }

    public PriceDefs getPxDefs() {
        return pxDefs;
    }

    public void setPxDefs(PriceDefs pxDefs) {
        this.pxDefs = pxDefs;
    }

    public QuantityDefs getQtyDefs() {
        return qtyDefs;
    }

    public void setQtyDefs(QuantityDefs qtyDefs) {
        this.qtyDefs = qtyDefs;
    }

    public double getIncreaseRate() {
        return increaseRate;
    }

    public void setIncreaseRate(double increaseRate) {
        this.increaseRate = increaseRate;
    }

    public double getDecreaseRate() {
        return decreaseRate;
    }

    public void setDecreaseRate(double decreaseRate) {
        this.decreaseRate = decreaseRate;
    }
    
    public PxLimits getPxLimits() {
        return pxLimits;
    }

    public void setPxLimits(PxLimits pxLimits) {
        this.pxLimits = pxLimits;
    }
}
