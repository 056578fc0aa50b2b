/*
 * Holds one lookup response: an OpStatus, paging data, the list of SecAccnt records and an untyped
 * extra object, filled by the setters or all at once by update.
 */
package cms.tmx.http.secaccnt.dto;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;

import java.util.List;

public class GetExtSecAccntsResp {
    private OpStatus status;
    private Page page;
    private List<SecAccnt> secAccnt;
    private Object object;

    /**
     * Copies the four fields by reference, so the secAccnt list becomes shared with item and
     * adding to it through one response changes the other.
     */
    public void update(GetExtSecAccntsResp item)
    {
        setStatus(item.getStatus());
        setPage(item.getPage());
        setSecAccnt(item.getSecAccnt());
        setObject(item.getObject());
    }

    public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public List<SecAccnt> getSecAccnt() {
		return secAccnt;
	}

	public void setSecAccnt(List<SecAccnt> secAccnt) {
		this.secAccnt = secAccnt;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}
}
