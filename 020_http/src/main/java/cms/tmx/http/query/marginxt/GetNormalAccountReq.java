/*
 * Wraps a single investor id; the only constructor needs that id, so no instance can be made
 * without one, though the setter may later replace it.
 */
package cms.tmx.http.query.marginxt;

public class GetNormalAccountReq {

    private String investorId;

    public String getInvestorId() {
        return investorId;
    }

    public void setInvestorId(String investorId) {
        this.investorId = investorId;
    }

    public GetNormalAccountReq(String investorId) {
        this.investorId = investorId;
    }
}
