/*
 * Maps exchange codes such as XSHE or XSGE to a group label, a display name, a one-letter code,
 * and order-type codes chosen from a tif value and a price-level count. The three group methods
 * test groups in the same order (CCS, FUTURES, GOLD, IB, OTC), so the first group that matches
 * wins and anything unmatched yields an empty string. The map lookups return null for codes they
 * do not hold.
 */
package cms.tmx.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MarketUtils {
    /**
     * 分组名称
     */
    public static String getMarketGroup(String market) {
        String type = "";
        // market must not be null. Most codes must match exactly, but the OTC branch uses contains
        // for XHKG, XNYS and XNAS, so a longer code holding one of them also counts as OTC.
        if (market.equals("XSHE") || market.equals("XSHG") || market.equals("NEEQ") || market.equals("SHSC")	 || market.equals("SZSC")) {  //中央结算
            type = "CCS";
        } else if(market.equals("XSGE") || market.equals("XDCE") || market.equals("XZCE") || market.equals("CCFX") ||  market.equals("XINE") ){//期货市场
            type = "FUTURES";
        } else if(market.equals("SGEX")){//黄金市场
            type = "GOLD";
        } else if(market.equals("XCFE")){//银行间
            type = "IB";
        } else if(market.equals("XOTC") || market.contains("XHKG")  || market.contains("XNYS")  || market.contains("XNAS")){//场外市场
            type = "OTC";
        }
        return type;
    }

        /**
         * 取得分组表示
         */
    public static String findMarketGrp(List<String> secExchange){
    String type = new String();
    // The list is tested through its toString text, such as "[XSHE, XSGE]", so a match in any
    // element counts; that example returns "CCS" because CCS is checked before FUTURES.
    String exChange = secExchange.toString();
    // Each negated chain of negated contains calls is the same as an OR of the contains calls.
    if(!(!exChange.contains("XSHE")&&!exChange.contains("XSHG")&&!exChange.contains("NEEQ")&&!exChange.contains("SHSC")	 &&!exChange.contains("SZSC"))){  //中央结算
        type = "CCS";
    }
    else if(!(!exChange.contains("XSGE")&&!exChange.contains("XDCE")&&!exChange.contains("XZCE")&&!exChange.contains("CCFX")&&!exChange.contains("XINE")) ){//期货市场
        type = "FUTURES";
    }
    else if(exChange.contains("SGEX")){//黄金市场
        type = "GOLD";
    }
    else if(exChange.contains("XCFE")){//银行间
        type = "IB";
    }
    else if(!(!exChange.contains("XOTC")&&!exChange.contains("XHKG")&&!exChange.contains("XNYS")&&!exChange.contains("XNAS"))){//场外市场
        type = "OTC";
    }
    return type;
}

        /**
         * 取得分组表示
         */
    public static String findMarketGrp(String exChange){
        String type = new String();
        // Unlike the list version, SHSC, SZSC, XINE and SGEX must equal exChange exactly, while
        // the other codes only need to appear as a substring.
        if(!(!exChange.contains("XSHE")&&!exChange.contains("XSHG")&&!exChange.contains("NEEQ")&&!exChange.equals("SHSC")	 &&!exChange.equals("SZSC"))){  //中央结算
            type = "CCS";
        }
        else if(!(!exChange.contains("XSGE")&&!exChange.contains("XDCE")&&!exChange.contains("XZCE")&&!exChange.contains("CCFX")&&!exChange.equals("XINE")) ){//期货市场
            type = "FUTURES";
        }
        else if(exChange.equals("SGEX")){//黄金市场
            type = "GOLD";
        }
        else if(exChange.contains("XCFE")){//银行间
            type = "IB";
        }
        else if(!(!exChange.contains("XOTC")&&!exChange.contains("XHKG")&&!exChange.contains("XNYS")&&!exChange.contains("XNAS"))){//场外市场
            type = "OTC";
        }
        return type;
    }

    /**
     * Display names keyed by exchange code, filled once in a static anonymous-subclass
     * initializer.
     */
    private static final Map<String,String> MARKET_MAP = new HashMap<String,String>(){
        private static final long serialVersionUID = 1L;
        {
            put("NEEQ","新三板");
            put("XSHG","上交所");
            put("XSHE","深交所");
            put("CCFX","中金所");
            put("XSGE","上期所");
            put("XDCE","大商所");
            put("XZCE","郑商所");
            put("XOTC","场外");
            put("XCFE","银行间");
            put("XINE","上海国际能源交易中心");
            put("SZSC","深港通");
            put("SHSC","沪港通");
            put("XHKG","港交所");
            put("XNYS","纽约证券交易所");
            put("XNAS","纳斯达克交易所");
            put("SGEX","金交所");
        }
    };

    public static  String getMarketNameById(String market){
        return MARKET_MAP.get(market);
    }

    /**
     * 取得新三板市价委托类型
     */
    public static String getNeeqMarketPriceType(int tif,int maxLevels){
        String marketType = "";
        // tif 48 also depends on maxLevels, giving SH3 for 1 and SH4 for 0; every other
        // combination returns an empty string.
        if (66 == tif ) {
            marketType = "SH1";
        }else if (51 == tif ) {
            marketType = "SH2";
        } else if(48 == tif){
            if(1 == maxLevels){
                marketType = "SH3";
            }else if(maxLevels == 0){
                marketType = "SH4";
            }
        }
        return  marketType;
    }

    /**
     * 获取新型委托几种类型的枚举值
     */
    public static String getNormalMarketPriceType(int tif,int maxLevels,String market){
        String marketType = "";
        // Objects.equals lets a null market fall through to an empty result instead of throwing.
        if(Objects.equals("XSHE",market)){//深证
            if(48 == tif){//对手方最优
                if(1 == maxLevels){
                    marketType = "SZ1";
                }else if(maxLevels == 0){
                    marketType = "SZ2";
                }
            }else if (51 == tif){//本方最优
                if(maxLevels == 0){
                    marketType = "SZ3";
                }else if(5 == maxLevels){
                    marketType = "SZ4";
                }
            }else if(52 == tif){
                marketType = "SZ5";
            }
        }else if(Objects.equals("XSHG",market)){//上证
            // XSHG gives the same SH3 and SH4 codes for tif 48 as the NEEQ method, plus SH1 for
            // maxLevels 5; tif 51 gives SH2 whatever maxLevels is.
            if(48 == tif){
                if(maxLevels == 0){
                    marketType = "SH4";
                }else if(1 == maxLevels){
                    marketType = "SH3";
                }else if(5 == maxLevels){
                    marketType = "SH1";
                }
            }else if(51 == tif){
                marketType = "SH2";
            }
        }
        return marketType;
    }

    /**
     * Only the five codes also tested in the FUTURES group have a letter here.
     */
    private static final Map<String,String> MARKET_CODE_MAP = new HashMap<String,String>(){
        private static final long serialVersionUID = 1L;
        {
            put("CCFX","a");
            put("XDCE","b");
            put("XZCE","c");
            put("XSGE","d");
            put("XINE","e");
        }
    };

    public static  String getMarketCodeById(String market){
        return MARKET_CODE_MAP.get(market);
    }
}
