/*
 * Holds a list of XtExecution entries that starts empty and is replaced whole through its setter.
 */
package cms.tmx.http.query.marginxt;

import java.util.ArrayList;
import java.util.List;

public class XtExecEvent {
    List<XtExecution> execution = new ArrayList<XtExecution>();

    public List<XtExecution> getExecution() {
        return execution;
    }

    public void setExecution(List<XtExecution> execution) {
        this.execution = execution;
    }
}
