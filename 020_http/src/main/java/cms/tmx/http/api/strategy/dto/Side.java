/*
 * Enumerates order sides, each carrying a numeric code string. get() turns a code back into a
 * constant, getSideName() gives a Chinese label from a fixed map, and toString() prefers an MxNode
 * display value.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.javafx.MxNode;
import cms.tmx.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public enum Side {
	SIDE_UNDEFINED("0"),
	SIDE_BUY("49"),
	SIDE_SELL("50"), 							   
	SIDE_BUY_MINUS("51"), 
	SIDE_SELL_PLUS("52"), 
	SIDE_SELL_SHORT("53"), 
	SIDE_AS_DEFINED("66"), 
	SIDE_OPPOSITE("67"), 
	SIDE_SUBSCRIBE("68"), 
	SIDE_REDEEM("69"), 
	SIDE_LEND("70"), 
	SIDE_BORROW("71"), 
	SIDE_CREATION("72"), 
	SIDE_CASH_DIVIDEND("73"), 
	SIDE_DIVIDEND_REINVEST("74"), 
	SIDE_BID("80"), 
	SIDE_OFFER("81"), 
	SIDE_IMPAWN_IN("82"), 
	SIDE_IMPAWN_OUT("83"), 
	SIDE_TRANSFER("136"), 
	SIDE_TRANSFER_IN("137"), 
	SIDE_TRANSFER_OUT("138"), 
	SIDE_PROVISTON("141"), 
	SIDE_BOND_ISSUE("200"), 
	SIDE_STOCK_ISSUE("201")
	;
	
    /**
     * Not final: setValue changes this constant's code across the JVM, and later get() calls match
     * the new code, while NAME_MAP keeps the codes read when it was built.
     */
    private String value;
    
    /**
     * Built once during class initialisation, after all constants exist, and keyed by code string.
     * Constants with no entry, such as SIDE_UNDEFINED, give null from getSideName(), and the key
     * "99" has no matching constant.
     */
    private static final Map<String, String> NAME_MAP = new HashMap<String, String>() {{
    	put(SIDE_BUY.getValue(), "买入");
    	put(SIDE_SELL.getValue(), "卖出");
    	put(SIDE_STOCK_ISSUE.getValue(), "新股申购");
    	put(SIDE_LEND.getValue(), "逆回购");
    	put(SIDE_BORROW.getValue(), "正回购");
    	put(SIDE_SUBSCRIBE.getValue(), "认购");
    	put(SIDE_REDEEM.getValue(), "赎回");
    	put(SIDE_CREATION.getValue(), "申购");
    	put(SIDE_CASH_DIVIDEND.getValue(), "现金分红");
    	put(SIDE_DIVIDEND_REINVEST.getValue(), "红利再投资");
    	put(SIDE_BID.getValue(), "BID");
    	put(SIDE_OFFER.getValue(), "OFFER");
    	
    	put(SIDE_IMPAWN_IN.getValue(), "质押入库");
    	put(SIDE_IMPAWN_OUT.getValue(), "质押出库");
    	
    	put(SIDE_BOND_ISSUE.getValue(), "可转债申购");
    	
    	put(SIDE_SELL_SHORT.getValue(), "卖空");
    	put("99", "买卖");
    	put(SIDE_TRANSFER.getValue(), "转换");
    	put(SIDE_TRANSFER_IN.getValue(), "转入");
    	put(SIDE_TRANSFER_OUT.getValue(), "转出");
    	
    	put(SIDE_PROVISTON.getValue(), "业绩计提");
    }};
    
   

	private Side(String value){
        this.value = value;
       
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
    
    /**
     * Linear scan over values(); an unknown or null code returns SIDE_UNDEFINED rather than null,
     * e.g. get("50") gives SIDE_SELL.
     */
    public static Side get(String str) {
		for(Side item: values()) {
			if (item.getValue().equals(str))
				return item;
		}
		return SIDE_UNDEFINED;
    }
    
    public String getSideName() {
    	return NAME_MAP.get(getValue());
    }
    
    public String toString() {
    	MxNode node = new MxNode().load("side", getValue());
    	// Falls back to the raw code, e.g. "49", when the "side" lookup yields an empty value.
    	return StringUtils.isEmpty(node.getValue()) ? getValue() :  node.getValue();
    }
}
