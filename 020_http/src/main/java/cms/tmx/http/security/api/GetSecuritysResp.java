/*
 * Holds one page of a paged security-list reply, decoded by Gson from the JSON the security
 * endpoints return. It has a separate list for each instrument category, plus paging counters.
 * Each fetch method in the service reads only the list that matches its endpoint and ignores the
 * others, which are left null when absent from the JSON. The service feeds total and offset back
 * into its request loop to decide whether to fetch another page.
 */
package cms.tmx.http.security.api;

import cms.tmx.http.data.FundInfo;
import cms.tmx.http.data.IssueInfo;
import cms.tmx.http.security.dto.BondInfo;
import cms.tmx.http.security.dto.ForwardInfo;
import cms.tmx.http.security.dto.FutureInfo;
import cms.tmx.http.security.dto.PledgeInfo;
import cms.tmx.http.security.dto.RepoInfo;
import cms.tmx.http.security.dto.StockInfo;
import cms.tmx.http.security.dto.XBondInfo;

import java.util.List;

/**
 * 行情响应对象
 *
 */
public class GetSecuritysResp {

	
	/**
	 * Count of entries the server reports for the whole query. The service loops keep fetching
	 * while this exceeds offset, so a null here would throw on Integer unboxing in their loop
	 * condition.
	 */
	private Integer total;
	/**
	 * Offset reported by the server for this page. The service copies it as the offset of its next
	 * request, so it marks where the following page starts.
	 */
	private Integer offset;
	private String fragmemtToken;
	private List<StockInfo> stock;
	private List<BondInfo> bond;
	private List<FundInfo> fund;
	private List<IssueInfo> issue;
	private List<PledgeInfo> pledge;
	private List<RepoInfo> repo;
	private List<XBondInfo> xbond;
	private List<ForwardInfo> forward;

	private List<FutureInfo> future;
	
	public Integer getTotal() {
		return total;
	}
	public void setTotal(Integer total) {
		this.total = total;
	}
	public Integer getOffset() {
		return offset;
	}
	public void setOffset(Integer offset) {
		this.offset = offset;
	}
	public String getFragmemtToken() {
		return fragmemtToken;
	}
	public void setFragmemtToken(String fragmemtToken) {
		this.fragmemtToken = fragmemtToken;
	}
	public List<StockInfo> getStock() {
		return stock;
	}
	public void setStock(List<StockInfo> stock) {
		this.stock = stock;
	}
	public List<BondInfo> getBond() {
		return bond;
	}
	public void setBond(List<BondInfo> bond) {
		this.bond = bond;
	}
	
	public List<FundInfo> getFund() {
		return fund;
	}
	public void setFund(List<FundInfo> fund) {
		this.fund = fund;
	}
	public List<IssueInfo> getIssue() {
		return issue;
	}
	public void setIssue(List<IssueInfo> issue) {
		this.issue = issue;
	}
	public List<PledgeInfo> getPledge() {
		return pledge;
	}
	public void setPledge(List<PledgeInfo> pledge) {
		this.pledge = pledge;
	}
	public List<RepoInfo> getRepo() {
		return repo;
	}
	public void setRepo(List<RepoInfo> repo) {
		this.repo = repo;
	}
	public List<FutureInfo> getFuture() {
		return future;
	}
	public void setFuture(List<FutureInfo> future) {
		this.future = future;
	}
	public List<XBondInfo> getXbond() {
		return xbond;
	}
	public void setXbond(List<XBondInfo> xbond) {
		this.xbond = xbond;
	}
	public List<ForwardInfo> getForward() {
		return forward;
	}
	public void setForward(List<ForwardInfo> forward) {
		this.forward = forward;
	}
	
	
	
	
}
