/*
 * Pairs an investor identifier with a second String identifier; both start as null and are stored
 * unchecked.
 */
package cms.tmx.entity.web.settings;

public class DefFundAccount {
    private String investorId;
    private String idString;

    public String getInvestorId() {
        return investorId;
    }

    public void setInvestorId(String investorId) {
        this.investorId = investorId;
    }

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }
}
