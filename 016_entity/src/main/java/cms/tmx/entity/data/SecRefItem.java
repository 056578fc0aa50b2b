/*
 * Adds security static fields to RefItem, but update(Object) fills only industryClass. After the
 * base update, it unpacks a SecStaticData message from the SecListItem's Any payload and then
 * calls changed(). The other fields change only through their setters.
 */
package cms.tmx.entity.data;

import cms.tmx.datatype.message.PCcsRefdata;
import cms.tmx.datatype.message.PRefData;

import com.google.protobuf.Any;

public class SecRefItem extends RefItem {
    String industryClass;
    String securityId;
    String securityName;
    String securityEnglishName;
    String securitySubType;
    String securityType;
    String market;
    String subMarket;
    String baseSecurityId;
    String currencyType;

    @Override
    public void update(Object obj) {
        super.update(obj);
        // Any exception, including a failed unpack, is caught and only its message is logged, so
        // this method never throws.
        try {
            if (obj instanceof PRefData.SecListItem) {
                final PRefData.SecListItem refData = PRefData.SecListItem.class.cast(obj);
                final Any any = refData.getObject();

                if (any.is(PCcsRefdata.SecStaticData.class)) {
                    final PCcsRefdata.SecStaticData sec = any.unpack(PCcsRefdata.SecStaticData.class);
                    update(sec);
                    // Reached only when the payload was a SecStaticData, and only after the field
                    // has been written.
                    changed();
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    private void update(PCcsRefdata.SecStaticData sec) {
        setIndustryClass(sec.getIndustryClass());
    }

    public String getIndustryClass() {
        return industryClass;
    }

    public void setIndustryClass(String industryClass) {
        this.industryClass = industryClass;
    }

    public String getSecurityId() {
        return securityId;
    }

    public void setSecurityId(String securityId) {
        this.securityId = securityId;
    }

    public String getSecurityName() {
        return securityName;
    }

    public void setSecurityName(String securityName) {
        this.securityName = securityName;
    }

    public String getSecurityType() {
        return securityType;
    }

    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

    /**
     * These overrides keep market in this class's own field, so inherited code that calls
     * getMarket() or setMarket() reads and writes this field, not the base one.
     */
    @Override
    public String getMarket() {
        return market;
    }

    @Override
    public void setMarket(String market) {
        this.market = market;
    }
}
