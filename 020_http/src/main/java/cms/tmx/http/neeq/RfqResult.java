/*
 * Holds one RFQ execution result: accounts, instrument and underlying, status, price, quantity
 * bounds, trade date and time, investor ids and a text. Equality and hashing use only the exec id,
 * the two investor ids and the instrument's security id. setExtraFields fills a second set of
 * transient display fields from the stored ones and rounds the price. It must therefore run after
 * the instrument, underlying, quantities and price are set and before the display getters are
 * read.
 */
package cms.tmx.http.neeq;

import cms.tmx.http.api.Instrument;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.utils.StringUtils;

/**
 * RFQ 执行结果
 */
public class RfqResult extends MxObject
{
    private String accntId;
    private String cashAccntId;
    private String secAccntId;
    private Instrument instrument;
    private Instrument underlying;
    private RfqStatus status;
    private String execId;
    private double price;
    private double maxQty;
    private double minQty;
    private String tradeDate;
    private String tradeTime;
    private String investorId;
    private String investorSecId;
    private String text;


    // derived display fields, filled by setExtraFields
    private transient String instrumentId;
    /**
     * Marked transient like instrumentId, so Java serialization skips these derived values. A
     * deserialized copy has them null until setExtraFields is called again.
     */
    private transient String securityId;
    private transient String securityName;
    private transient String securityGroup;
    private transient String qtyRange;

    /**
     * A new result starts in kStatusCreated. Every other field stays null or zero until set.
     */
    public RfqResult()
    {
        status = RfqStatus.kStatusCreated;
    }

    /**
     * Combines the same four values that equals compares, with 31 as multiplier and 0 for a null
     * value, so equal objects get equal hashes. Price, status, quantities and accounts are left
     * out, so changing them keeps the hash. Changing execId, an investor id or the instrument's id
     * while the object is a HashSet member or HashMap key leaves it filed under the old hash.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((execId == null) ? 0 : execId.hashCode());
        result = prime * result + ((investorId == null) ? 0 : investorId.hashCode());
        result = prime * result + ((investorSecId == null) ? 0 : investorSecId.hashCode());
        result = prime * result + ((instrument.getSecurityId() == null) ? 0 : instrument.getSecurityId().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Each field is compared with null matching only null. Using getClass rather than
        // instanceof means an instance of a subclass is never equal to a plain RfqResult.
        RfqResult other = (RfqResult) obj;
        if (execId == null)
        {
            if (other.execId != null)
                return false;
        }
        else if (!execId.equals(other.execId))
            return false;
        if (investorId == null)
        {
            if (other.investorId != null)
                return false;
        }
        else if (!investorId.equals(other.investorId))
            return false;
        if (investorSecId == null)
        {
            if (other.investorSecId != null)
                return false;
        }
        else if (!investorSecId.equals(other.investorSecId))
            return false;

        // The instrument is compared by security id only, not by reference. Two distinct
        // Instrument objects with the same id therefore count as equal.
        if (instrument.getSecurityId() == null)
        {
            if (other.instrument.getSecurityId() != null)
                return false;
        }
        else if (!instrument.getSecurityId().equals(other.instrument.getSecurityId()))
            return false;
        return true;
    }

    /**
     * Derives instrumentId and securityName from the instrument, and securityId from the
     * underlying. When instrument or underlying is null its derived fields are not touched, so
     * values from an earlier call remain.
     */
    public void setExtraFields() {
        if (getInstrument() != null) {
            setInstrumentId(getInstrument().getSecurityId());
            setSecurityName(getInstrument().getSymbol());
        }
        if (getUnderlying() != null) {
            setSecurityId(getUnderlying().getSecurityId());
        }
        // The group label is the same fixed text for every result, whatever the instrument.
        setSecurityGroup("精选层");
        // Both bounds go through StringUtils.toStr with argument 1 and are joined by the
        // separator, min first and max second.
        String min = StringUtils.toStr(getMinQty(), 1);
        String max = StringUtils.toStr(getMaxQty(), 1);
        setQtyRange(min + "——" + max);
        // Rounds the stored price to two decimals in place: 12.3456 times 100 is 1234.56, which
        // rounds to 1235 and divides back to 12.35. This changes price itself, not a display copy.
        // Because price is not part of equals or hashCode, rounding does not affect equality.
        setPrice((double)Math.round(getPrice() * 100) / 100);
    }

    public String getAccntId()
    {
        return accntId;
    }

    public void setAccntId(String accntId)
    {
        this.accntId = accntId;
    }

    public String getCashAccntId()
    {
        return cashAccntId;
    }

    public void setCashAccntId(String cashAccntId)
    {
        this.cashAccntId = cashAccntId;
    }

    public String getSecAccntId()
    {
        return secAccntId;
    }

    public void setSecAccntId(String secAccntId)
    {
        this.secAccntId = secAccntId;
    }

    public Instrument getInstrument()
    {
        return instrument;
    }

    public void setInstrument(Instrument instrument)
    {
        this.instrument = instrument;
    }

    public Instrument getUnderlying()
    {
        return underlying;
    }

    public void setUnderlying(Instrument underlying)
    {
        this.underlying = underlying;
    }

    public RfqStatus getStatus()
    {
        return status;
    }

    public void setStatus(RfqStatus status)
    {
        this.status = status;
    }

    public String getExecId()
    {
        return execId;
    }

    public void setExecId(String execId)
    {
        this.execId = execId;
    }

    public double getPrice()
    {
        return price;
    }

    public void setPrice(double price)
    {
        this.price = price;
    }

    public double getMaxQty()
    {
        return maxQty;
    }

    public void setMaxQty(double maxQty)
    {
        this.maxQty = maxQty;
    }

    public double getMinQty()
    {
        return minQty;
    }

    public void setMinQty(double minQty)
    {
        this.minQty = minQty;
    }

    public String getTradeDate()
    {
        return tradeDate;
    }

    public void setTradeDate(String tradeDate)
    {
        this.tradeDate = tradeDate;
    }

    public String getTradeTime()
    {
        return tradeTime;
    }

    public void setTradeTime(String tradeTime)
    {
        this.tradeTime = tradeTime;
    }

    public String getInvestorId()
    {
        return investorId;
    }

    public void setInvestorId(String investorId)
    {
        this.investorId = investorId;
    }

    public String getInvestorSecId()
    {
        return investorSecId;
    }

    public void setInvestorSecId(String investorSecId)
    {
        this.investorSecId = investorSecId;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public String getInstrumentId() {
        return instrumentId;
    }

    public void setInstrumentId(String instrumentId) {
        this.instrumentId = instrumentId;
    }

    /**
     * Returns an empty string instead of null so display code can use it directly, and
     * getSecurityName does the same. getInstrumentId, getSecurityGroup and getQtyRange can still
     * return null before setExtraFields runs.
     */
    public String getSecurityId() {
        return securityId == null ? "" : securityId;
    }

    public void setSecurityId(String securityId) {
        this.securityId = securityId;
    }

    public String getSecurityName() {
        return securityName == null ? "" : securityName;
    }

    public void setSecurityName(String securityName) {
        this.securityName = securityName;
    }

    public String getSecurityGroup() {
        return securityGroup;
    }

    public void setSecurityGroup(String securityGroup) {
        this.securityGroup = securityGroup;
    }

    public String getQtyRange() {
        return qtyRange;
    }

    public void setQtyRange(String qtyRange) {
        this.qtyRange = qtyRange;
    }

}
