/*
 * Response holding a list of WorkflowTaskList groups, a total row count and a cancel flag.
 */
package cms.tmx.entity.web.workflow;

import java.util.ArrayList;
import java.util.List;

public class GetWorkflowCurrentTaskResp {

    /**
     * The list starts empty and canCancel starts false, so a response built without calling any
     * setter reads as no rows and not cancellable.
     */
    private List<WorkflowTaskList> list = new ArrayList<>();
    private boolean canCancel = false;
    /**
     * Set on its own and not computed from list.size(), so nothing here keeps the two in step.
     */
    private int totalRow;

    public List<WorkflowTaskList> getList() {
        return list;
    }

    public void setList(List<WorkflowTaskList> list) {
        this.list = list;
    }



    public int getTotalRow() {
        return totalRow;
    }

    public void setTotalRow(int totalRow ) {
        this.totalRow = totalRow;
    }

    public boolean isCanCancel() {
        return canCancel;
    }

    public void setCanCancel(boolean canCancel) {
        this.canCancel = canCancel;
    }
}
