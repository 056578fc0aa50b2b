/*
 * Wraps a list of PortfolioAsset that starts empty; setList stores the caller's own list, null
 * included.
 */
package cms.tmx.entity.web.asset;

import java.util.ArrayList;
import java.util.List;

public class PortfolioAssets {
    private List<PortfolioAsset> list = new ArrayList<>();

    public void setList(List<PortfolioAsset> list) {
        this.list = list;
    }

    public List<PortfolioAsset> getList() {
        return list;
    }
}
