/*
 * Mutable request bean for a position query: the operator, market group, application id, account
 * type and level with a list of account ids, a query filter, flags for start-of-day and zero
 * positions, a date range, paging, and asset group selectors. Getters and setters pass values
 * through unchanged.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.http.query.QueryFilter;

import java.util.ArrayList;
import java.util.List;

public class GetPositionsReq {
  OpUser opUser;
  String marketGroup;
  String applId;
  AccntType accntType;
  AccntLevel accntLevel;
  /**
   * Starts as an empty ArrayList, so ids can be added without a null check; setAccntId can still
   * replace it with null.
   */
  List<String> accntId = new ArrayList<>();
  QueryFilter filter;
  /**
   * includeSod and includeZero are Boolean, so each has three states; null means unset and is
   * distinct from false.
   */
  Boolean includeSod;
  Boolean includeZero;
  String startDate;
  String endDate;
  Page page;
  Integer assetGroupType;
  /**
   * Unlike accntId, assetGroupId has no default and is null until set.
   */
  List<String> assetGroupId;

  public OpUser getOpUser() {
    return opUser;
  }

  public void setOpUser(OpUser opUser) {
    this.opUser = opUser;
  }

  public String getMarketGroup() {
    return marketGroup;
  }

  public void setMarketGroup(String marketGroup) {
    this.marketGroup = marketGroup;
  }

  public AccntType getAccntType() {
    return accntType;
  }

  public void setAccntType(AccntType accntType) {
    this.accntType = accntType;
  }

  public AccntLevel getAccntLevel() {
    return accntLevel;
  }

  public void setAccntLevel(AccntLevel accntLevel) {
    this.accntLevel = accntLevel;
  }

  /**
   * Returns the live list, so ids a caller adds go straight into this request.
   */
  public List<String> getAccntId() {
    return accntId;
  }

  /**
   * Keeps the caller's list reference without copying it.
   */
  public void setAccntId(List<String> accntId) {
    this.accntId = accntId;
  }

  public QueryFilter getFilter() {
    return filter;
  }

  public void setFilter(QueryFilter filter) {
    this.filter = filter;
  }

  public String getStartDate() {
    return startDate;
  }

  public void setStartDate(String startDate) {
    this.startDate = startDate;
  }

  public String getEndDate() {
    return endDate;
  }

  public void setEndDate(String endDate) {
    this.endDate = endDate;
  }

  public Page getPage() {
    return page;
  }

  public void setPage(Page page) {
    this.page = page;
  }

  public Boolean getIncludeSod() {
    return includeSod;
  }

  public void setIncludeSod(Boolean includeSod) {
    this.includeSod = includeSod;
  }

  public Boolean getIncludeZero() {
    return includeZero;
  }

  public void setIncludeZero(Boolean includeZero) {
    this.includeZero = includeZero;
  }

  public Integer getAssetGroupType() {
    return assetGroupType;
  }

  public void setAssetGroupType(Integer assetGroupType) {
    this.assetGroupType = assetGroupType;
  }

  public List<String> getAssetGroupId() {
    return assetGroupId;
  }

  public void setAssetGroupId(List<String> assetGroupId) {
    this.assetGroupId = assetGroupId;
  }

  public String getApplId() {
    return applId;
  }

  public void setApplId(String applId) {
    this.applId = applId;
  }



}
