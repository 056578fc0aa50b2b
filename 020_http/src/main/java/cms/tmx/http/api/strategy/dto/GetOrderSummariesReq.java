/*
 * Mutable request bean that carries the filters for an order-summary query: the operator,
 * instrument, side, date range, market group, application id, fragment, portfolio and cash-account
 * lists, execution mode, asset group, and a dimension code. Each accessor stores or returns the
 * value unchanged, with no validation and no copying, so list fields stay shared with whoever set
 * them. The dimension is held as a raw int, and the nested Dimension enum turns such an int back
 * into a constant, falling back to kDimensionUndefine.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpUser;
import cms.tmx.http.data.dto.Fragment;

import java.util.List;

public class GetOrderSummariesReq {
  OpUser opUser;
  Instrument instrument;
  Side side;
  String beginDate;
  String endDate;
  String marketGroup;
  String applId;
  Fragment fragment;
  /**
   * The list fields have no default and stay null until their setter is called.
   */
  List<String> portfolioId;
  List<String> extCashAccntId;
  List<String> subCashAccntId;
  ExecMode execMode;
  /**
   * Primitive int, so an unset request carries 0, which Dimension.get maps to kDimensionUndefine.
   */
  int dimension;
  /**
   * Boxed Integer, so null (never set) can be told apart from an explicit 0.
   */
  Integer assetGroupType;
  List<String> assetGroupId;

  /**
   * Int codes for the dimension field; get turns a stored int back into one of these constants.
   */
  public enum Dimension {
    // 未定义
    kDimensionUndefine(0),
    // 日期
    kDimensionOrderDate(1),
    ;
    private int value;

    private Dimension(int value) {
      this.value = value;
    }

    public int getValue() {
      return this.value;
    }

    /**
     * Changes the code on the single shared enum constant for the whole JVM, and get compares
     * against current codes, so a change here alters every later lookup.
     */
    public void setValue(int value) {
      this.value = value;
    }

    /**
     * Linear scan over values() that returns the first constant whose code equals value, else
     * kDimensionUndefine; get(1) gives kDimensionOrderDate, while get(7) or get(-1) gives
     * kDimensionUndefine.
     */
    public static Dimension get(int value) {
      for (Dimension item : values()) {
        if (item.getValue() == value) {
          return item;
        }
      }
      return kDimensionUndefine;
    }
  }

  public OpUser getOpUser() {
    return opUser;
  }

  public void setOpUser(OpUser opUser) {
    this.opUser = opUser;
  }

  public Instrument getInstrument() {
    return instrument;
  }

  public void setInstrument(Instrument instrument) {
    this.instrument = instrument;
  }

  public Side getSide() {
    return side;
  }

  public void setSide(Side side) {
    this.side = side;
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

  public String getMarketGroup() {
    return marketGroup;
  }

  public void setMarketGroup(String marketGroup) {
    this.marketGroup = marketGroup;
  }

  public String getApplId() {
    return applId;
  }

  public void setApplId(String applId) {
    this.applId = applId;
  }

  public Fragment getFragment() {
    return fragment;
  }

  public void setFragment(Fragment fragment) {
    this.fragment = fragment;
  }

  public int getDimension() {
    return dimension;
  }

  public void setDimension(int dimension) {
    this.dimension = dimension;
  }

  /**
   * Returns the stored list itself, so a caller that edits it edits this request.
   */
  public List<String> getPortfolioId() {
    return portfolioId;
  }

  public void setPortfolioId(List<String> portfolioId) {
    this.portfolioId = portfolioId;
  }

  public List<String> getExtCashAccntId() {
    return extCashAccntId;
  }

  public void setExtCashAccntId(List<String> extCashAccntId) {
    this.extCashAccntId = extCashAccntId;
  }

  public List<String> getSubCashAccntId() {
    return subCashAccntId;
  }

  public void setSubCashAccntId(List<String> subCashAccntId) {
    this.subCashAccntId = subCashAccntId;
  }

  public ExecMode getExecMode() {
    return execMode;
  }

  public void setExecMode(ExecMode execMode) {
    this.execMode = execMode;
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



}
