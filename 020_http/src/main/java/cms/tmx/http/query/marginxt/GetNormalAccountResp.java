/*
 * Wraps a single stock investor id; because the only constructor takes that id, code that builds
 * instances reflectively with no arguments cannot create this class.
 */
package cms.tmx.http.query.marginxt;

public class GetNormalAccountResp {

    private String stockInvestorId;

    public String getStockInvestorId() {
        return stockInvestorId;
    }
    public void setStockInvestorId(String stockInvestorId) {
        this.stockInvestorId = stockInvestorId;
    }
    public GetNormalAccountResp(String stockInvestorId) {
        this.stockInvestorId = stockInvestorId;
    }
}
