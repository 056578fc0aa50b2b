/*
 * Holds a list of XtAccLoginStatus entries, one investor id and status each, starting empty so an
 * unset response reads as no entries.
 */
package cms.tmx.http.query.marginxt;

import java.util.ArrayList;
import java.util.List;

public class XtAccLoginResp {

    private List<XtAccLoginStatus> resp = new ArrayList<XtAccLoginStatus>();

    public List<XtAccLoginStatus> getResp() {
        return resp;
    }

    public void setResp(List<XtAccLoginStatus> resp) {
        this.resp = resp;
    }
}
