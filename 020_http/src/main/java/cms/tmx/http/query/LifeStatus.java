/*
 * Maps contract lifecycle states between a description, a text value and a code string, in two
 * groups: settlement states with codes 0, 1 and 3, and contract states with codes 32 and 48 to 54.
 * The static lookups scan values() in declaration order and return the first match, or an empty
 * string when nothing matches.
 */
package cms.tmx.http.query;

/**
 * 合约状态
 */
public enum LifeStatus {
	//了结状态：0:未了结，1:已了结未清算，3:已了结
	LIFE_UN_REPAY("未了结", "UN_REPAY", "0"),
	/**
	 * Code 2 is not defined in the settlement group, so getDesc("2") returns the empty string.
	 */
	LIFE_REPAY("已了结未清算", "REPAY", "1"),
	LIFE_UN_CLOSE("已了结", "UN_CLOSE", "3"),
	//合约状态
	COMPACT_STATUS_ALL("不限制", "COMPACT_STATUS_ALL", "32"),
	COMPACT_STATUS_UNDONE("未归还", "COMPACT_STATUS_UNDONE", "48"),
	/**
	 * The value string is spelled like the constant name. Lookups through getCode must match it
	 * character for character.
	 */
	COMPACT_STATUS_PART_DONE("部分归还", "COMPACT_STATUS_PART_DONE", "49"),
	COMPACT_STATUS_DONE("已归还", "COMPACT_STATUS_DONE", "50"),
	COMPACT_STATUS_DONE_BY_SELF("自行了结", "COMPACT_STATUS_DONE_BY_SELF", "51"),
	COMPACT_STATUS_DONE_BY_HAND("手工了结", "COMPACT_STATUS_DONE_BY_HAND", "52"),
	COMPACT_STATUS_NOT_DEBT("未形成负债", "COMPACT_STATUS_NOT_DEBT", "53"),
	COMPACT_STATUS_EXPIRY("合约已过期", "COMPACT_STATUS_EXPIRY", "54"),
	;
	
	private String desc;
	
	private String value;
	
	private String code;
	

	/**
	 * Codes are compared as exact strings, so "03" finds nothing. For example, getDesc("49")
	 * returns the partly-returned description, and getValue("49") returns
	 * COMPACT_STATUS_PART_DONE.
	 */
	public static String getDesc(String code)
	{
		for(LifeStatus life : values())
		{
			if(life.code.equals(code))
			{
				return life.desc;
			}
		}
		
		return "";
	}

	public static String getValue(String code)
	{
		for(LifeStatus life : values())
		{
			if(life.code.equals(code))
			{
				return life.value;
			}
		}
		
		return "";
	}
	
	/**
	 * Matches on the value string: getCode("REPAY") gives "1", and a null or unknown value gives
	 * the empty string.
	 */
	public static String getCode(String value)
	{
		for(LifeStatus life : values())
		{
			if(life.value.equals(value))
			{
				return life.code;
			}
		}
		
		return "";
	}
	
	private LifeStatus(String desc, String value, String code) {
		this.desc = desc;
		this.code = code;
		this.value = value;
	}

	public String getDesc() {
		return desc;
	}

	/**
	 * The setters change the single shared constant, so every later lookup sees the changed field.
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}	

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
