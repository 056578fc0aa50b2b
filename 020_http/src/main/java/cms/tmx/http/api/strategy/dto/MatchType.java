/*
 * Lists the match types of a trading venue, each with a numeric code (value), a single-letter
 * refKey and a description. Lookups by code, refKey or description return UNKNOWN_MATCHTYPE on a
 * miss. serialize and deserialize exchange the numeric code, but deserialize also accepts the
 * constant name.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.utils.GsonEnum;
import cms.tmx.javafx.MxNode;
import cms.tmx.utils.StringUtils;

public enum MatchType implements GsonEnum<MatchType>{
	/**
	 * The fallback for every failed lookup. Its refKey and des are empty, so looking up "" by
	 * refKey or by description matches this constant first.
	 */
	UNKNOWN_MATCHTYPE("0","",""),
	CONTINUOUS_MATCHING("9","B","连续竞价"),
	CENTRALIZED_MATCHING("10","C","集合竞价"),
	AGREEMENT_MATCHING("90","T","协议方式(定价)"),
	MARKET_MAKER_MATCHING("11","M","做市转让"),
	UNITED_QUERY_MATCHING("92","J","联合查询方式(B+C限价)"),
	ISSUE_MATCHING("94","P","发行方式"),
	OTHERS_MATCHING("93","O","其他类型");
	
	
	private String value;
	private String refKey;
	private String des;
	
	private MatchType(String value,String refKey,String des){
		this.value = value;
		this.refKey = refKey;
		this.des = des;
	}
	

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getRefKey() {
		return refKey;
	}

	public void setRefKey(String refKey) {
		this.refKey = refKey;
	}
	
	
	public String getDes() {
		return des;
	}


	public void setDes(String des) {
		this.des = des;
	}


	/**
	 * Calls refKey.equals, so a null refKey throws NullPointerException. The static getDes below
	 * returns "" for null instead.
	 */
	public static MatchType getMatchTypeByRefKey(String refKey){
		for (MatchType e : values()) {
			if (refKey.equals(e.getRefKey())) {
				return e;
			}
		}
		return UNKNOWN_MATCHTYPE;
	}
	
	public static String getDes(String refKey) {
		if(refKey == null) {
			return "";
		}
		for (MatchType e : values()) {
			if (refKey.equals(e.getRefKey())) {
				return e.des;
			}
		}
		return "";
	}
	
	/**
	 * Only "9" and "10" are recognized here; every other code, including "90", gives
	 * UNKNOWN_MATCHTYPE. Use getMatchTypeByValue to cover all the codes.
	 */
	public static MatchType getMatchType(String value) {
		if(value.equals("9")) {
			return CONTINUOUS_MATCHING;
		}else if(value.equals("10")) {
			return CENTRALIZED_MATCHING;
		}else {
			return UNKNOWN_MATCHTYPE;
		}
	}
	
	public static MatchType getMatchTypeByDes(String des){
		for (MatchType e : values()) {
			if (des.equals(e.getDes())) {
				return e;
			}
		}
		return UNKNOWN_MATCHTYPE;
	}
	
	public static MatchType getMatchTypeByValue(String value){
		for (MatchType e : values()) {
			if (value.equals(e.getValue())) {
				return e;
			}
		}
		return UNKNOWN_MATCHTYPE;
	}

	@Override
	public String toString() {
		// Builds the label by loading an MxNode with the key "neeq_match_type" and this constant's
		// code, so the shown text comes from that lookup and not from des.
		MxNode node = new MxNode().load("neeq_match_type", getValue());
		return node.getValue();
	}
	
	

	@Override
	public String serialize() {
		return getValue();
	}


	@Override
	public MatchType deserialize(String jsonEnum) {
		// When StringUtils.isNum accepts the text, "10" becomes CENTRALIZED_MATCHING and an
		// unknown code becomes UNKNOWN. Otherwise the text must be an exact constant name, or
		// Enum.valueOf throws IllegalArgumentException.
		if(StringUtils.isNum(jsonEnum)) {
			return getMatchTypeByValue(jsonEnum);
		}else {
			return Enum.valueOf(MatchType.class, jsonEnum);	
		}
	}
}
