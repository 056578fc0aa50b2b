/*
 * Groups a list of users, a list of appointed trader id strings and a workflow template, with
 * plain getters and setters over fields that start non-null.
 */
package cms.tmx.entity.trade.instruction;

import cms.tmx.entity.User;
import cms.tmx.entity.trade.WorkflowTemplete;

import java.util.ArrayList;
import java.util.List;

public class AppointedTraderSetting {
    private List<User> users = new ArrayList<>();
    private List<String> appointedTraderIds = new ArrayList<>();
    /**
     * Starts as WorkflowTemplete.DEFAULT, so getWt returns that value until setWt replaces it.
     */
    private WorkflowTemplete wt = WorkflowTemplete.DEFAULT;

    public WorkflowTemplete getWt() {
        return wt;
    }

    public void setWt(WorkflowTemplete wt) {
        this.wt = wt;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public List<String> getAppointedTraderIds() {
        return appointedTraderIds;
    }

    public void setAppointedTraderIds(List<String> appointedTraderIds) {
        this.appointedTraderIds = appointedTraderIds;
    }

    @Override
    public String toString() {
        // The workflow template is left out of this text.
        return "AppointedTraderSetting [users=" + users
                + ", appointedTraderIds=" + appointedTraderIds + "]";
    }


}
