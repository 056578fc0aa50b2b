/*
 * Builds a static catalogue of formula keywords, each a Match of code and display label, grouped
 * under the types xbond, xbond_ytm, xswap and xswap_xbond. The static block creates an empty list
 * per type and then fills it. add appends one keyword whose label may carry a prefix. addBase
 * appends numbered bid/ask depth keywords whose labels come from getBaseSymbol. values(type) hands
 * back the shared list for a type.
 */
package cms.tmx.bond.models;

import cms.tmx.control.search.Match;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FormulaModel {
	/**
	 * Keyed by type name; values(type) returns these LinkedLists directly, so a caller that
	 * modifies one changes it for every user.
	 */
	private final static Map<String, List<Match>> map = new HashMap<>();
	public static final String XBOND = "xbond";
	public static final String XBOND_YTM = "xbond_ytm";
	public static final String XSWAP = "xswap";
	public static final String XSWAP_XBOND = "xswap_xbond";
	private final static String BID = "BID_";
	private final static String BID_YTM = "BID_YTM_";
	private final static String BID_QTY = "BID_QTY_";
	
	private final static String ASK = "ASK_";
	private final static String ASK_YTM = "ASK_YTM_";
	private final static String ASK_QTY = "ASK_QTY_";
	
	/**
	 * Maps depth levels 1 to 10 to the numerals used in the depth labels built by getBaseSymbol.
	 */
	public static Map<Integer, String> mapIndex = new HashMap<Integer, String>() {
		private static final long serialVersionUID = 1L;

		{
			put(1, "一");put(2, "二");put(3, "三");put(4, "四");put(5, "五");
			put(6, "六");put(7, "七");put(8, "八");put(9, "九");put(10, "十");
		}
	};
	
	static {
		// Each type's list must exist before add or addBase runs, because both look the list up
		// and append to it without a null check.
		map.put(XBOND, new LinkedList<>());
		map.put(XBOND_YTM, new LinkedList<>());
		map.put(XSWAP_XBOND, new LinkedList<>());
		map.put(XSWAP, new LinkedList<>());
		add("AVG", XBOND, "买一和卖一的平均价", XBOND);
		add("AVG_YTM", XBOND, "买一和卖一的平均收益率", XBOND);
		add("PREV", XBOND, "昨收价", XBOND);
		add("PREV_YTM", XBOND, "昨收收益率", XBOND);
		add("LAST", XBOND, "最新成交价", XBOND);
		add("LAST_YTM", XBOND, "最新成交收益率", XBOND);
		add("LAST_QTY", XBOND, "最新成交量", XBOND);
		
		add("CB_YTM", null, "中债估值收益率", XBOND);
		add("CB_NET_PRICE", null, "中债净价估值", XBOND);
		add("AGENT_BID_YTM", null, "中介买收益率", XBOND);
		add("AGENT_ASK_YTM", null, "中介卖收益率", XBOND);
		add("AGENT_LAST_YTM", null, "中介成交收益率", XBOND);
		
		add("LAST_FILL_PRICE", XBOND, "本策略最新成交价", XBOND);
		add("LAST_FILL_YTM", XBOND, "本策略最新成交收益率", XBOND);
		add("LAST_FILL_QTY", XBOND, "本策略最新成交量", XBOND);
		add("UD_  ", null, "自定义行情关键字", XBOND);
		
		addBase(BID, XBOND);
		addBase(ASK, XBOND);
		addBase(BID_YTM, XBOND);
		addBase(ASK_YTM, XBOND);
		addBase(BID_QTY, XBOND);
		addBase(ASK_QTY, XBOND);
		add("AVG_YTM", XBOND_YTM, "买一和卖一的平均收益率", XBOND_YTM);
		add("PREV_YTM", XBOND_YTM, "昨收收益率", XBOND_YTM);
		add("LAST_YTM", XBOND_YTM, "最新成交收益率", XBOND_YTM);
		add("AGENT_BID_YTM", null, "中介买收益率", XBOND_YTM);
		add("AGENT_ASK_YTM", null, "中介卖收益率", XBOND_YTM);
		add("AGENT_LAST_YTM", null, "中介成交收益率", XBOND_YTM);
		add("LAST_FILL_YTM", XBOND_YTM, "本策略最新成交收益率", XBOND_YTM);
		addBase(BID_YTM, XBOND_YTM);
		addBase(ASK_YTM, XBOND_YTM);
		add("PRICING_PX", XBOND, "定价", XSWAP_XBOND);
		// Copies the xbond entries as they stand at this point, so the xbond_ytm block above and
		// later xbond additions do not affect it, and PRICING_PX stays first in the xswap_xbond
		// list.
		map.get(XSWAP_XBOND).addAll(map.get(XBOND));
		
		add("AVG", XSWAP, "买一和卖一的平均价", XSWAP);
		add("LAST_FILL_PRICE", XSWAP, "本策略最新成交价", XSWAP);
		add("PRICING_PX", XSWAP, "定价", XSWAP);
		
		addBase(BID, XSWAP);
		addBase(ASK, XSWAP);
		addBase(BID_QTY, XSWAP);
		addBase(ASK_QTY, XSWAP);
		
	}
	/**
	 * With a null preSymbol the label is just symbol; otherwise the prefix comes first, e.g.
	 * add("PREV", XBOND, d, XBOND) gives code PREV and label "xbond" followed by d.
	 */
	private static void add(String code, String preSymbol, String symbol, String type) {
		Match formula = preSymbol == null ? new Match(code, symbol) : new Match(code, preSymbol+symbol);
		List<Match> listMatch = map.get(type);
		listMatch.add(formula);
	}

	/**
	 * Codes are base plus level, e.g. BID_YTM_ gives BID_YTM_1; for xbond only levels 1 to 3 are
	 * added, for every other type all 10 are.
	 */
	private static void addBase(String base, String type) {
		for(int i=1; i<=10; i++) {
			String code = base+i;
			if(XBOND.equals(type)) {
				if(i<=3) {
					map.get(XBOND).add(new Match(code, getBaseSymbol(base, i, XBOND)));
				}
			}else {
				map.get(type).add(new Match(code, getBaseSymbol(base, i, type)));
			}
		}
	}
	
	/**
	 * The label is type, then a buy or sell character, then the level numeral, then the price,
	 * yield or quantity word; an unknown base yields an empty label.
	 */
	private static String getBaseSymbol(String base, int i, String type) {
		
		    switch(base){
		        case BID:
		        	return type+"买"+mapIndex.get(i)+"价";
		        case BID_YTM:
		        	return type+"买"+mapIndex.get(i)+"收益率";
	        	case BID_QTY:
	        		return type+"买"+mapIndex.get(i)+"量";
		        case ASK:
		        	return type+"卖"+mapIndex.get(i)+"价";
		        case ASK_YTM:
		        	return type+"卖"+mapIndex.get(i)+"收益率";
	        	case ASK_QTY:
	        		return type+"卖"+mapIndex.get(i)+"量";
		        default:
		        	return "";
		    }
	}
	public List<Match> values(){
		return map.get(null);
	}
	public Collection<Match> values(String type){
		return map.get(type);
	}
}
