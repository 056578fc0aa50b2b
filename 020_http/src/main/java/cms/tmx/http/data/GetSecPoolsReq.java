/*
 * Request parameters for fetching security pools: operator, paging, an optional pool id, and a
 * Scope with a string reference that qualifies it. Nothing is validated or defaulted, so unset
 * fields stay null.
 */
package cms.tmx.http.data;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;

public class GetSecPoolsReq {
	private OpUser opUser;
	private Page page;
	private String poolId;
	private Scope scope;
	private String scopeRef;
	
	public OpUser getOpUser() {
		return opUser;
	}
	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	public Page getPage() {
		return page;
	}
	public void setPage(Page page) {
		this.page = page;
	}
	public String getPoolId() {
		return poolId;
	}
	public void setPoolId(String poolId) {
		this.poolId = poolId;
	}
	public Scope getScope() {
		return scope;
	}
	public void setScope(Scope scope) {
		this.scope = scope;
	}
	public String getScopeRef() {
		return scopeRef;
	}
	public void setScopeRef(String scopeRef) {
		this.scopeRef = scopeRef;
	}
	
}
