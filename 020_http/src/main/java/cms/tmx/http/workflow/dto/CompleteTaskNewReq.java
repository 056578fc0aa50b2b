/*
 * One task action, sent as a list element by cancelWorkflowNew and complateTaskNew.
 */
package cms.tmx.http.workflow.dto;

import cms.tmx.http.api.OpUser;

public class CompleteTaskNewReq {
    /**
     * The string fields start as "", so gson writes them even when the caller never sets them.
     * opUser has no default and is left out while it is null.
     */
    private String attachment = "";
    private String comments = "";
    private String workflowId = "";
    private OpUser opUser;
    private String operate = "";  // 操作类型
    private String taskId = "";

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public OpUser getOpUser() {
        return opUser;
    }

    public void setOpUser(OpUser opUser) {
        this.opUser = opUser;
    }
}
