/*
 * Holds the reply to a margin-trading security query: an OpStatus, a list of UnderlyingSecurity
 * items and a Page. The list is kept by reference, so edits made after setUnderlyingSecurity are
 * seen by getUnderlyingSecurity, and a list that was never set reads as null.
 */
package cms.tmx.http.query;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;

import java.util.List;

/**
 * 获取融资融券证券信息返回
 */
public class GetUnderlyingSecuritysResp {
	/**
	 * 操作状态
	 */
	private OpStatus status;
	
	/**
	 * 融资融券证券
	 */
	private List<UnderlyingSecurity> underlyingSecurity;
	
	/**
	 * 分页信息
	 */
	private Page page;

	
	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public List<UnderlyingSecurity> getUnderlyingSecurity() {
		return underlyingSecurity;
	}

	public void setUnderlyingSecurity(List<UnderlyingSecurity> underlyingSecurity) {
		this.underlyingSecurity = underlyingSecurity;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}



}
