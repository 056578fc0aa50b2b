/*
 * Carries an order query: operating user, paging, market group, an order id, a list of cash
 * account ids, begin and end times as strings, a cancellable flag and a parent order id. Setters
 * store values as given, and setExtCashAccntId keeps the caller's list reference, not a copy.
 */
package cms.tmx.http.query;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;

import java.util.List;

/**
 * 获取委托信息请求
 */
public class GetOrdersReq {
	/**
	 * 操作用户
	 */
	private OpUser opUser;
	
	/**
	 * 分页信息
	 */
	private Page page;
	
	/**
	 * 市场组
	 */
	private String marketGrp;
	
	/**
	 * 委托ID
	 */
	private String applId; 
	
	/**
	 * 资金账号
	 */
	private List<String> extCashAccntId; 
	
	/**
	 * 委托开始时间
	 */
	private String beginDate;
	
	/**
	 * 委托结束时间
	 */
	private String endDate;
	
	/**
	 * 是否可撤
	 */
	private int canCancelFlag;
	
	/**
	 * 主委托ID
	 */
	private String parentId;
	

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

	public String getMarketGrp() {
		return marketGrp;
	}

	public void setMarketGrp(String marketGrp) {
		this.marketGrp = marketGrp;
	}

	public String getApplId() {
		return applId;
	}

	public void setApplId(String applId) {
		this.applId = applId;
	}

	public List<String> getExtCashAccntId() {
		return extCashAccntId;
	}

	public void setExtCashAccntId(List<String> extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}

	public String getBeginDate() {
		return beginDate;
	}

	/**
	 * Dates are plain strings; nothing here parses them or checks that beginDate is not after
	 * endDate.
	 */
	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public int getCanCancelFlag() {
		return canCancelFlag;
	}

	/**
	 * The flag is an int, not a boolean, and starts at 0 when it is never set. This means an unset
	 * request looks the same as one that was explicitly set to 0.
	 */
	public void setCanCancelFlag(int canCancelFlag) {
		this.canCancelFlag = canCancelFlag;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	
	
}
