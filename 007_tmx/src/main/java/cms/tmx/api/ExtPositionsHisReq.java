/*
 * Mutable request holder for a historical positions query, carrying filters through plain getters
 * and setters with no validation or defaults. Fields are package-private, so classes in the same
 * package can set them directly without the setters.
 */
package cms.tmx.api;

import java.util.ArrayList;

/**
* 查询持仓信息--查询历史持仓查询
 */
public class ExtPositionsHisReq {
	/**
	 * 市场组
	 */
	String marketGrp; 
	/**
	 * 外部账户
	 */
	ArrayList<String> extAccntId;
	/**
	 * 起始日期
	 */
	String beginDate;
	/**
	 * 结束日期
	 */
	String endDate;
	/**
	 * 品种
	 */
	String securityId;
	/**
	 * 结算方式
	 */
	int settingType;
	/**
	 * 头寸类型
	 */
	String positionType;
	/**
	 * 方向
	 */
	int side;
	/**
	 * 是否过滤未平头寸
	 */
	boolean filterClose;
	/**
	 * 查询维度
	 */
	int queryDimensions;
	/**
	 * 账户组id
	 */
	ArrayList<String> accntGroupId;
	/**
	 * 维度
	 */
	String dimension;
	public String getMarketGrp() {
		return marketGrp;
	}
	public void setMarketGrp(String marketGrp) {
		this.marketGrp = marketGrp;
	}
	/**
	 * Returns the stored list itself, so changes a caller makes to it change this request.
	 */
	public ArrayList<String> getExtAccntId() {
		return extAccntId;
	}
	/**
	 * Stores the caller's list by reference without copying; null is accepted and kept.
	 */
	public void setExtAccntId(ArrayList<String> extAccntId) {
		this.extAccntId = extAccntId;
	}
	public String getBeginDate() {
		return beginDate;
	}
	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public String getSecurityId() {
		return securityId;
	}
	public void setSecurityId(String securityId) {
		this.securityId = securityId;
	}
	/**
	 * Unset int fields such as this one, side and queryDimensions read as 0, and filterClose reads
	 * as false, so a caller cannot tell an unset value from an explicit zero.
	 */
	public int getSettingType() {
		return settingType;
	}
	public void setSettingType(int settingType) {
		this.settingType = settingType;
	}
	public String getPositionType() {
		return positionType;
	}
	public void setPositionType(String positionType) {
		this.positionType = positionType;
	}
	public int getSide() {
		return side;
	}
	public void setSide(int side) {
		this.side = side;
	}
	public boolean getFilterClose() {
		return filterClose;
	}
	public void setFilterClose(boolean filterClose) {
		this.filterClose = filterClose;
	}
	public int getQueryDimensions() {
		return queryDimensions;
	}
	public void setQueryDimensions(int queryDimensions) {
		this.queryDimensions = queryDimensions;
	}
	/**
	 * The same reference sharing as the external account list applies here.
	 */
	public ArrayList<String> getAccntGroupId() {
		return accntGroupId;
	}
	public void setAccntGroupId(ArrayList<String> accntGroupId) {
		this.accntGroupId = accntGroupId;
	}
	public String getDimension() {
		return dimension;
	}
	public void setDimension(String dimension) {
		this.dimension = dimension;
	}
}
