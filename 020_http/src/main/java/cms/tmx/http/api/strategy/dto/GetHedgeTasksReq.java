/*
 * Holds the user, page and service type for a hedge task request.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;

public class GetHedgeTasksReq {

    private OpUser opUser;
    private Page page;
    private String serviceType;

    /**
     * Copies only opUser and page from item, so serviceType keeps its current value. A null item
     * throws NullPointerException.
     */
    public void update(final GetHedgeTasksReq item) {
        setOpUser(item.getOpUser());
        setPage(item.getPage());
    }

    public OpUser getOpUser() {
        return opUser;
    }

    public void setOpUser(OpUser opUser) {
        this.opUser = opUser;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }
}
