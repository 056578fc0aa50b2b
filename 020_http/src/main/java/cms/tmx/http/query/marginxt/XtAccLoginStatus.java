/*
 * Pairs an investor id with an Integer status; there is no constructor, so both fields stay null
 * until their setters run.
 */
package cms.tmx.http.query.marginxt;

public class XtAccLoginStatus {
    private String investorId;
    private Integer status;

    public String getInvestorId() {
        return investorId;
    }
    public Integer getStatus() {
        return status;
    }
    public void setInvestorId(String investorId) {
        this.investorId = investorId;
    }
    public void setStatus(Integer status) {
        this.status = status;
    }
}
