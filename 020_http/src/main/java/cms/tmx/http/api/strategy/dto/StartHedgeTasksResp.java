/*
 * Response pairing an OpStatus with a list of TaskStatus entries, with plain accessors and an
 * update method that overwrites both from another response.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpStatus;

import java.util.List;

public class StartHedgeTasksResp {
    private OpStatus status;
    private List<TaskStatus> taskStatus;

    /**
     * Assigns item's list reference rather than a copy, so later changes to that list show through
     * both objects.
     */
    public void update(StartHedgeTasksResp item) {
        this.setStatus(item.getStatus());
        this.setTaskStatus(item.getTaskStatus());
    }

    public OpStatus getStatus() {
        return status;
    }

    public void setStatus(OpStatus status) {
        this.status = status;
    }

    public List<TaskStatus> getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(List<TaskStatus> taskStatus) {
        this.taskStatus = taskStatus;
    }
}
