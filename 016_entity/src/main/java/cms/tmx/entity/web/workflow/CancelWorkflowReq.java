/*
 * Request carrying the operating user and the id of the workflow to cancel.
 */
package cms.tmx.entity.web.workflow;

import cms.tmx.http.api.OpUser;

public class CancelWorkflowReq {

    private OpUser opUser;
    public OpUser getOpUser() {
        return opUser;
    }

    public void setOpUser(OpUser opUser) {
        this.opUser = opUser;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    /**
     * Declared after the accessors but initialised to "", so getWorkflowId returns "" rather than
     * null when never set; opUser has no default and stays null.
     */
    private String workflowId = "";
}
