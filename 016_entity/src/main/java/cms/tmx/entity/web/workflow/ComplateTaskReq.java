/*
 * Request for completing a workflow task: it names the workflow, the task and the operation, and
 * carries comments, an attachment and the operating user.
 */
package cms.tmx.entity.web.workflow;

import cms.tmx.http.api.OpUser;

public class ComplateTaskReq {

    /**
     * The String fields start as empty strings, so any value never set reads as "" rather than
     * null; only opUser starts as null.
     */
    private String attachment = "";
    private String comments = "";
    private String workflowId = "";

    private OpUser opUser;
    public OpUser getOpUser() {
        return opUser;
    }

    public void setOpUser(OpUser opUser) {
        this.opUser = opUser;
    }

    /**
     * Declared partway down the class, but these are ordinary instance fields with the same
     * empty-string default as the fields above.
     */
    private String operate = "";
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

}
