/*
 * Looks up a display name for a currency code in a fixed one-entry map; any code not in the map
 * yields null.
 */
package cms.tmx.utils;

import java.util.HashMap;
import java.util.Map;

public class CurrencyUtils {

    private static final Map<String,String> CURRENCY_MAP = new HashMap<String,String>(){
        private static final long serialVersionUID = 1L;
        {
            put("CNY","人民币");
        }
    };

    public static  String getMarketNameById(String market){
        return CURRENCY_MAP.get(market);
    }
}
