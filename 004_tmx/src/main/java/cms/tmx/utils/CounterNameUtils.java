/*
 * Resolves a display name for a counter from its platform id using the fixed NAME_MAP table. If
 * the platform id is unknown, it uses a marker after @ in the investor id. Unmatched cases give an
 * empty string, never null.
 */
package cms.tmx.utils;

import java.util.HashMap;
import java.util.Map;

public class CounterNameUtils {
  
  /**
   * A double-brace-initialised HashMap subclass, which is why it carries a serialVersionUID. The
   * map stays mutable, and two keys share one name.
   */
  public static final Map<String,String> NAME_MAP = new HashMap<String,String>(){
    
    private static final long serialVersionUID = 1L;
    
    {
      put("33333-01-01", "恒生O4");
      put("55555-04-01", "汇成金科基金代销平");
      put("66668-01-01", "TradingScreen");
      put("77777-01-01", "极速柜台上证通");
      put("77777-01-02", "极速柜台南方中心");
      put("88888-01-01", "顶点柜台");
      put("88888-01-02", "顶点柜台");
      put("99188-01-01", "FIXTestAcceptor");
      put("99988-01-01", "Fidessa");
      put("99999-01-01", "集中交易柜台");
      put("99999-02-01", "信用柜台");
      put("99999-02-02", "顶点信用柜台");
      put("99999-03-01", "银行间柜台");
      put("99999-04-01", "场外基金柜台");
      put("0208-02-01", "飞马永安期货柜台");
      put("1032-02-01", "永安期货柜台");
      put("66666-02-01", "中信期货柜台");
      put("8000-02-01", "海通期货柜台");
      put("8060-02-01", "招商期货柜台");
      put("8080-02-01", "华泰期货柜台");
      put("8090-02-01", "中国国际期货柜台");
    }
  };
  
  public static String getCounterName(String investorId, String platformId) {
    
    // The platform id takes precedence: a known platform returns its table name. Otherwise a null
    // or empty investor id, or one without @, gives an empty string.
    String counterName = NAME_MAP.get(platformId);
    if (counterName != null) {
      return counterName;
    }
    if (com.alibaba.druid.util.StringUtils.isEmpty(investorId) || !investorId.contains("@")) {
      return "";
    }
    return getMCCounterName(investorId);
  }
  
  private static String getMCCounterName(String investorId) {
    // @1 is tested before @2, so an id containing both, such as a@1@2, gets the first name, while
    // x@2 gets the second.
    if (investorId.contains("@1")) {
      return "极速柜台上证通";
    }
    if (investorId.contains("@2")) {
      return "极速柜台南方中心";
    }
    return "";
  }
  
}
