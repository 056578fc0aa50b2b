/*
 * Enumerates position-effect codes, each constant carrying an int value, mostly a character code,
 * and converts values or names back to constants.
 */
package cms.tmx.http.query;

import cms.tmx.utils.StringUtils;

/**
 * 开平仓仓位类型枚举
 */
public enum PositionEffect
{
	/** 未定义  */
	PE_UNDEFINED(0),
	/** 平仓  */
	PE_CLOSE('C'),
	/** 平今仓  */
	PE_CLOSE_TODAY('T'),
	/**  先进先平 */
	PE_FIFO('F'),
	/** 开仓  */
	PE_OPEN('O'),
	/**  滚动头寸*/
	PE_ROLLED('R'),
	
	/** Notify on Open*/
	PE_NOTIFY_ON_OPEN('N');



	private int value;
	
	public static PositionEffect getEnumByValue(int value)
	{
		for(PositionEffect type : PositionEffect.values())
		{
			if(value==type.getValue())
			{
				return type;
			}
		}
		return PE_UNDEFINED;
	}
	
	
	
	/**
	 * Numeric strings go through getEnumByValue, which falls back to PE_UNDEFINED for unknown
	 * values. Any other string must match a constant name exactly, or Enum.valueOf throws
	 * IllegalArgumentException.
	 */
	public static PositionEffect deserialize(String jsonEnum)
	{
		// 数值形式按值查找，否则按枚举名解析
		if(StringUtils.isNum(jsonEnum)||"0".equals(jsonEnum))
		{
			return getEnumByValue(Integer.parseInt(jsonEnum));									
		}
		else
		{
			return Enum.valueOf(PositionEffect.class,jsonEnum);
		}
	}



	private PositionEffect(int nValue)
	{
		this.value = nValue;
	}

	public int getValue()
	{
		return value;
	}

	public void setValue(int value)
	{
		this.value = value;
	}
}
