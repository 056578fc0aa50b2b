/*
 * Holds the status, hedge task list and page of a hedge task response.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;

import java.util.List;

public class GetHedgeTasksResp {
    private OpStatus status;
    private List<HedgeTaskInfo> taskInfo;
    private Page page;

    /**
     * Copies all three fields from item by reference, so the task list is shared with item rather
     * than duplicated. A null item throws NullPointerException.
     */
    public void update(final GetHedgeTasksResp item) {
        setStatus(item.getStatus());
        setTaskInfo(item.getTaskInfo());
        setPage(item.getPage());
    }


    public OpStatus getStatus() {
        return status;
    }

    public void setStatus(OpStatus status) {
        this.status = status;
    }

    public List<HedgeTaskInfo> getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(List<HedgeTaskInfo> taskInfo) {
        this.taskInfo = taskInfo;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

}
