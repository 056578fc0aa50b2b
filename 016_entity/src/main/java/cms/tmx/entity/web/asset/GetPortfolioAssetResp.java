/*
 * Holds a numeric status code with a PortfolioAssets payload; both start unset, as 0 and null,
 * until their setters run.
 */
package cms.tmx.entity.web.asset;

public class GetPortfolioAssetResp {
    private int code;
    private PortfolioAssets res;
    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public PortfolioAssets getRes() {
        return res;
    }

    public void setRes(PortfolioAssets res) {
        this.res = res;
    }
}
