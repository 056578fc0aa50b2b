/*
 * Holds the trade module's constants: dictionary keys, the short code strings that sit under each
 * key, integer amounts, percentages and display labels. It extends MxDict, so callers can reach
 * both this module's constants and MxDict's through one class name.
 */
package cms.tmx.trade;

import cms.tmx.define.MxDict;

/**
 * 业务常量字典,可静态引用.
 */
public class CcsDict extends MxDict {

  /*
   * function 相关
   */
  public static final String POSITION_PART_FXML = "PositionPart.fxml";

  /*
   * 股票交易相关
   */
  public static final String TRADE_COUNT_STG = "trade_count_stg";
  /**
   * Codes under the TRADE_COUNT_STG key are the strings "1" to "5", so they must be compared as
   * strings, not as numbers.
   */
  public static final String TRADE_COUNT_STG_COUNT = "1";
  public static final String TRADE_COUNT_STG_ASSET = "2";
  public static final String TRADE_COUNT_STG_CANBUY = "3";
  public static final String TRADE_COUNT_STG_CANSELL = "4";
  public static final String TRADE_COUNT_STG_MONEY = "5";

  /*
   * 质押式回购 业务类型
   */
  public static final String REPO_COUNT_STG = "repo_count_stg";
  public static final String PLEDGE_COUNT_STG = "pledge_count_stg";
  /**
   * These pledge codes reuse "1" to "3", the same values as the trading codes above, so a code
   * means something only together with the key it was read under.
   */
  public static final String PLEDGE_COUNT_STG_COUNT = "1";
  public static final String PLEDGE_COUNT_STG_CANIN = "2";
  public static final String PLEDGE_COUNT_STG_CANOUT = "3";

  /**
   * N. 份额策略相关
   */
  public static final int COUNT_ONE = 100000;
  /**
   * Amounts fall from 100000 through 50000 and 20000 to 10000, and the fourth through eighth
   * entries all hold 10000.
   */
  public static final int COUNT_TWO = 50000;
  public static final int COUNT_THREE = 20000;
  public static final int COUNT_FOUR = 10000;
  public static final int COUNT_FIVE = 10000;
  public static final int COUNT_SIX = 10000;
  public static final int COUNT_SEVEN = 10000;
  public static final int COUNT_EIGHT = 10000;

  public static final int MONEY_ONE = 100000;
  public static final int MONEY_TWO = 50000;
  public static final int MONEY_THREE = 20000;
  public static final int MONEY_FOUR = 10000;

  /**
   * Each four-step percentage set equals 100 divided by 1, 2, 3 and 4, with the third rounded to
   * two places: 100 / 3 gives 33.33.
   */
  public static final double CANBUY_ONE = 100.00;
  public static final double CANBUY_TWO = 50.00;
  public static final double CANBUY_THREE = 33.33;
  public static final double CANBUY_FOUR = 25.00;

  public static final double CANSELL_ONE = 100.00;
  public static final double CANSELL_TWO = 50.00;
  public static final double CANSELL_THREE = 33.33;
  public static final double CANSELL_FOUR = 25.00;

  public static final double ASSET_ONE = 100.00;
  public static final double ASSET_TWO = 50.00;
  public static final double ASSET_THREE = 33.33;
  public static final double ASSET_FOUR = 25.00;

  public static final String ACC_COUNT_FILTER = "acc_count_filter";
  /**
   * Codes under the ACC_COUNT_FILTER key.
   */
  public static final String ACC_COUNT_FILTER_ALL = "1";
  public static final String ACC_COUNT_FILTER_PARTLY = "2";

  /*
   * 菜单权限操作名称
   */
  public static final String RIGHT_OPERATION_QUERY = "查询";
  public static final String RIGHT_OPERATION_ADD = "增加";
  public static final String RIGHT_OPERATION_UPDATE = "修改";
  public static final String RIGHT_OPERATION_DELETE = "删除";
  public static final String RIGHT_OPERATION_ASSIGN = "授权";

  /**
   * O. 持仓显示相关字典
   */
  public static final String FLOATUNIT_YUAN = "元";
  public static final String FLOATUNIT_PERCENTAGE = "%";

  /** P. 合成篮子相关 */
  public static final int CCS_MKT_GEAR = 10;

  /** Q. 篮子策略类型 */
  public static final String BASKET_STRATEGY_TYPE = "basket_strategy_type";
  /**
   * The same words map to other codes than under TRADE_COUNT_STG: money is "2" here but "5" there,
   * and asset is "3" here but "2" there, so codes from the two keys cannot be swapped.
   */
  public static final String BASKET_STRATEGY_TYPE_QUANTITY = "1";
  public static final String BASKET_STRATEGY_TYPE_MONEY = "2";
  public static final String BASKET_STRATEGY_TYPE_ASSET = "3";
  public static final String BASKET_STRATEGY_TYPE_AVAILABLE = "4";
  public static final String BASKET_STRATEGY_TYPE_CANSELL = "5";
  public static final String BASKET_STRATEGY_TYPE_POSITION_ADJUST = "6";

  /** R. 报价方式 */
  public static final String PRICE_TYPE_ZERO = "0";
}
