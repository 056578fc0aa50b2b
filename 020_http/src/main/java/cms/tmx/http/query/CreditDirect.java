/*
 * Maps each margin-trading direction between a description, a text value and a code string. The
 * static lookups scan values() in declaration order and return an empty string when nothing
 * matches.
 */
package cms.tmx.http.query;

/**
 * 融资融券类型
 */
public enum CreditDirect {
	//融资融券类型，0：融资 1：融券
	CREDIT_DIRECT_CASH("融资", "CASH", "0"),
	CREDIT_DIRECT_STK("融券", "STK", "1"),           
	;
	
	private String desc;
	
	private String value;
	
	private String code;
	
	/**
	 * Calls equals on each constant's code, so a null or unknown code finds no match and yields
	 * the empty string. For example, code "1" gives the STK constant's description.
	 */
	public static String getDesc(String code)
	{
		for(CreditDirect credit : values())
		{
			if(credit.code.equals(code))
			{
				return credit.desc;
			}
		}
		
		return "";
	}

	public static String getValue(String code)
	{
		for(CreditDirect credit : values())
		{
			if(credit.code.equals(code))
			{
				return credit.value;
			}
		}
		
		return "";
	}
	
	/**
	 * Works as the reverse of getValue, matching on the value: "CASH" gives "0".
	 */
	public static String getCode(String value)
	{
		for(CreditDirect credit : values())
		{
			if(credit.value.equals(value))
			{
				return credit.code;
			}
		}
		
		return "";
	}	

	private CreditDirect(String desc, String value, String code) {
		this.desc = desc;
		this.code = code;
		this.value = value;
	}

	public String getDesc() {
		return desc;
	}

	/**
	 * The setters change the single shared enum constant, so every later lookup anywhere in the
	 * program sees the new text.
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
