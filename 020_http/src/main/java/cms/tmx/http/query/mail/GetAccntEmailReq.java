/*
 * Request body holding a list of AccntEmail entries; the list starts empty, and the setter puts
 * the caller's own list in its place.
 */
package cms.tmx.http.query.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * AccntEmail数据结构.
 *
 */

public class GetAccntEmailReq {

    List<AccntEmail>  accntEmailList = new ArrayList<AccntEmail>();

    public List<AccntEmail> getAccntEmailList() {
        return accntEmailList;
    }

    public void setAccntEmailList(List<AccntEmail> accntEmailList) {
        this.accntEmailList = accntEmailList;
    }

}
