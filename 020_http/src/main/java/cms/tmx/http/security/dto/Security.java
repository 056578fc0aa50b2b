/*
 * Describes one listed security: identifiers, names, previous close, classification codes, share
 * counts, face value, collateral and margin flags, contract multiplier and eligibility flags.
 * update refreshes an existing instance from a newer one by copying each field through its setter,
 * except the pinyin short name, which keeps its current value. Copied references, such as the two
 * Instrument objects and the strings, are shared with the source item afterwards rather than
 * duplicated.
 */
package cms.tmx.http.security.dto;

import cms.tmx.http.api.Instrument;

/**
 * 证券
 */
public class Security{
    private Instrument instrument; // 证券标识
    /**
     * Held as a bare Instrument, so the transfer factor that the Underlying class in this package
     * pairs with an instrument is not kept here.
     */
    private Instrument underlying; // 基础证券标识
    private String shortName; // 简称
    /**
     * Primitive numeric fields default to 0 and booleans to false, so a security built without
     * data reads as zero-priced and carrying no flags rather than as missing.
     */
    private double prevClosePx; // 昨日收盘价
    private String assetsType; // 证券类别(代码)
    private String listingStatus; // 上市状态(代码)
    private String listingSector; // 上市板块(代码)
    /**
     * Share counts are long here, while StockStatus keeps its stock totals as double, so values
     * moving between the two need a conversion.
     */
    private long outstandingShare; // 总股本
    private long publicFloatShareQuantity; // 流通股
    private double faceValue; // 面值
    private boolean gageFlag; // 是否可充质标志(是/否)
    /**
     * Kept independently of gageFlag; nothing in this class clears the ratio when the flag is
     * false.
     */
    private double gageRatio; // 质押折扣率
    private boolean crdBuyUnderlying; // 是否融资标的
    private boolean crdSellUnderlying; // 是否融券标的
    private boolean pledgeFlag; // 是否可质押标志
    /**
     * Stored as given; nothing in this class multiplies prices or quantities by it.
     */
    private double contractMultiplier; // 合约乘数
    private String regularShare; // 固收风险揭示书(代码)
    private boolean qualificationFlag; // 科创板投资者资格确认标识
    /**
     * Set only through setSpellShortName; update leaves it untouched, so a pinyin name set once
     * survives later refreshes.
     */
    private String spellShortName; // 中文缩略名拼音
    
    /**
     * Copies the other eighteen fields from item in declaration order with no null or range
     * checks. A null String or Instrument in item clears the value here, and a null item throws a
     * NullPointerException at the first getter.
     */
    public void update(Security item) {
        this.setInstrument(item.getInstrument());
        this.setUnderlying(item.getUnderlying());
        this.setShortName(item.getShortName());
        this.setPrevClosePx(item.getPrevClosePx());
        this.setAssetsType(item.getAssetsType());
        this.setListingStatus(item.getListingStatus());
        this.setListingSector(item.getListingSector());
        this.setOutstandingShare(item.getOutstandingShare());
        this.setPublicFloatShareQuantity(item.getPublicFloatShareQuantity());
        this.setFaceValue(item.getFaceValue());
        this.setGageFlag(item.getGageFlag());
        this.setGageRatio(item.getGageRatio());
        this.setCrdBuyUnderlying(item.getCrdBuyUnderlying());
        this.setCrdSellUnderlying(item.getCrdSellUnderlying());
        this.setPledgeFlag(item.getPledgeFlag());
        this.setContractMultiplier(item.getContractMultiplier());
        this.setRegularShare(item.getRegularShare());
        this.setQualificationFlag(item.getQualificationFlag());
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    public Instrument getUnderlying() {
        return underlying;
    }

    public void setUnderlying(Instrument underlying) {
        this.underlying = underlying;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public double getPrevClosePx() {
        return prevClosePx;
    }

    public void setPrevClosePx(double prevClosePx) {
        this.prevClosePx = prevClosePx;
    }

    public String getAssetsType() {
        return assetsType;
    }

    public void setAssetsType(String assetsType) {
        this.assetsType = assetsType;
    }

    public String getListingStatus() {
        return listingStatus;
    }

    public void setListingStatus(String listingStatus) {
        this.listingStatus = listingStatus;
    }

    public String getListingSector() {
        return listingSector;
    }

    public void setListingSector(String listingSector) {
        this.listingSector = listingSector;
    }

    public long getOutstandingShare() {
        return outstandingShare;
    }

    public void setOutstandingShare(long outstandingShare) {
        this.outstandingShare = outstandingShare;
    }

    public long getPublicFloatShareQuantity() {
        return publicFloatShareQuantity;
    }

    public void setPublicFloatShareQuantity(long publicFloatShareQuantity) {
        this.publicFloatShareQuantity = publicFloatShareQuantity;
    }

    public double getFaceValue() {
        return faceValue;
    }

    public void setFaceValue(double faceValue) {
        this.faceValue = faceValue;
    }

    public boolean getGageFlag() {
        return gageFlag;
    }

    public void setGageFlag(boolean gageFlag) {
        this.gageFlag = gageFlag;
    }

    public double getGageRatio() {
        return gageRatio;
    }

    public void setGageRatio(double gageRatio) {
        this.gageRatio = gageRatio;
    }

    public boolean getCrdBuyUnderlying() {
        return crdBuyUnderlying;
    }

    public void setCrdBuyUnderlying(boolean crdBuyUnderlying) {
        this.crdBuyUnderlying = crdBuyUnderlying;
    }

    public boolean getCrdSellUnderlying() {
        return crdSellUnderlying;
    }

    public void setCrdSellUnderlying(boolean crdSellUnderlying) {
        this.crdSellUnderlying = crdSellUnderlying;
    }

    public boolean getPledgeFlag() {
        return pledgeFlag;
    }

    public void setPledgeFlag(boolean pledgeFlag) {
        this.pledgeFlag = pledgeFlag;
    }

    public double getContractMultiplier() {
        return contractMultiplier;
    }

    public void setContractMultiplier(double contractMultiplier) {
        this.contractMultiplier = contractMultiplier;
    }

    public String getRegularShare() {
        return regularShare;
    }

    public void setRegularShare(String regularShare) {
        this.regularShare = regularShare;
    }

    public boolean getQualificationFlag() {
        return qualificationFlag;
    }

    public void setQualificationFlag(boolean qualificationFlag) {
        this.qualificationFlag = qualificationFlag;
    }

    public String getSpellShortName() {
        return spellShortName;
    }

    public void setSpellShortName(String spellShortName) {
        this.spellShortName = spellShortName;
    }
}
