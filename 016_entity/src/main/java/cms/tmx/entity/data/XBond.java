/*
 * Extends RefItem with descriptive and rating fields for a bond, filled from either an
 * XBONDExchangeBond payload carried in a SecListItem or an XBondInfo DTO. update(Object) runs the
 * base update first and then picks the source by runtime type. Both sources write the same set of
 * fields and leave the item with scale 4 and price unit 0.0001. As a result, display precision
 * does not depend on which source arrived last. Only the protobuf path can set the name.
 */
package cms.tmx.entity.data;

import cms.tmx.datatype.message.PCfetsRefdata;
import cms.tmx.datatype.message.PRefData;
import cms.tmx.http.security.dto.XBondInfo;

import com.google.protobuf.Any;

public class XBond extends RefItem {
    private String centraQuoteBondIndic;
    private String securityDesc;
    private String securityTypeId;
    private String termToMaturityString;
    private String partyId;
    private String updateTime;
    private String ratLvl;
    private String issrRat;
    /**
     * netVal and yldRat default to 0.0 and the string fields to null until an update writes them.
     */
    private double netVal;
    private double yldRat;

    @Override
    public void update(Object obj) {
        super.update(obj);
        // Any exception while unpacking or copying the protobuf payload is caught and only its
        // message is logged; the XBondInfo path has no such guard.
        if (obj instanceof PRefData.SecListItem) {
            try {
                final PRefData.SecListItem refData = PRefData.SecListItem.class.cast(obj);
                final Any any = refData.getObject();

                if (any.is(PCfetsRefdata.XBONDExchangeBond.class)) {
                    final PCfetsRefdata.XBONDExchangeBond sec = any.unpack(PCfetsRefdata.XBONDExchangeBond.class);
                    update(sec);
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        } else if (obj instanceof XBondInfo) {
            update(XBondInfo.class.cast(obj));
        }
    }

    private void update(PCfetsRefdata.XBONDExchangeBond sec) {
        // The symbol is only a fallback: a name that is already present, for example one set by
        // the base update, is kept.
        if (getName().isEmpty()) {
            setName(sec.getSymbol());
        }
        setCentraQuoteBondIndic(sec.getCentraQuoteBondIndic());
        setSecurityDesc(sec.getSecurityDesc());
        setSecurityTypeId(sec.getSecurityTypeId());
        setTermToMaturityString(sec.getTermToMaturityString());
        setPartyId(sec.getPartyId());
        setUpdateTime(sec.getUpdateTime());
        setRatLvl(sec.getRatLvl());
        setIssrRat(sec.getIssrRat());
        setNetVal(sec.getNetVal());
        setYldRat(sec.getYldRat());
        // A scale of 4 goes with a price unit of 0.0001, which is one step in the fourth decimal
        // place.
        setScale(4);
        setPriceUnit(0.0001);
    }

    private void update(XBondInfo info) {
        // Without params nothing here changes, including scale and price unit, so the values from
        // an earlier update stay.
        if (info.getParams() != null) {
            setCentraQuoteBondIndic(info.getParams().getCentraQuoteBondIndic());
            setSecurityDesc(info.getParams().getSecurityDesc());
            setSecurityTypeId(info.getParams().getSecurityTypeId());
            // The DTO's term to maturity goes into the same field as the protobuf's term string.
            setTermToMaturityString(info.getParams().getTermToMaturity());
            setPartyId(info.getParams().getPartyId());
            setUpdateTime(info.getParams().getUpdateTime());
            setRatLvl(info.getParams().getRatLvl());
            setIssrRat(info.getParams().getIssrRat());
            setNetVal(info.getParams().getNetVal());
            setYldRat(info.getParams().getYldRat());
            setScale(4);
            setPriceUnit(0.0001);
        }
    }

    public String getCentraQuoteBondIndic() {
        return centraQuoteBondIndic;
    }

    public void setCentraQuoteBondIndic(String centraQuoteBondIndic) {
        this.centraQuoteBondIndic = centraQuoteBondIndic;
    }

    public String getSecurityDesc() {
        return securityDesc;
    }

    public void setSecurityDesc(String securityDesc) {
        this.securityDesc = securityDesc;
    }

    public String getSecurityTypeId() {
        return securityTypeId;
    }

    public void setSecurityTypeId(String securityTypeId) {
        this.securityTypeId = securityTypeId;
    }

    public String getTermToMaturityString() {
        return termToMaturityString;
    }

    public void setTermToMaturityString(String termToMaturityString) {
        this.termToMaturityString = termToMaturityString;
    }

    public String getPartyId() {
        return partyId;
    }

    public void setPartyId(String partyId) {
        this.partyId = partyId;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getRatLvl() {
        return ratLvl;
    }

    public void setRatLvl(String ratLvl) {
        this.ratLvl = ratLvl;
    }

    public String getIssrRat() {
        return issrRat;
    }

    public void setIssrRat(String issrRat) {
        this.issrRat = issrRat;
    }

    public double getNetVal() {
        return netVal;
    }

    public void setNetVal(double netVal) {
        this.netVal = netVal;
    }

    public double getYldRat() {
        return yldRat;
    }

    public void setYldRat(double yldRat) {
        this.yldRat = yldRat;
    }

}
