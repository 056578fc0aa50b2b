/*
 * Enum of hedge task states, each carrying an int code from 0 to 4. getHedgeStatus maps a code
 * back to a constant, and strValue gives the code as a decimal string.
 */
package cms.tmx.http.api.strategy.dto;

public enum HedgeStatus
{
	HEDGE_STATUS_UNDEFINED(0), 		//未定义
	HEDGE_STATUS_RUNNING(1), 		//运行中
	HEDGE_STATUS_STOPPED(2), 		//已终止
	HEDGE_STATUS_FINISHED(3), 		//已完成
	HEDGE_STATUS_PAUSED(4), 		//已停止

	;

	private int value;

	private HedgeStatus(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return this.value;
	}

	/**
	 * For example, HEDGE_STATUS_PAUSED.strValue() returns "4".
	 */
	public String strValue()
	{
		return String.valueOf(this.value);
	}

	/**
	 * Changes the code on the shared constant for the whole JVM, which alters getValue and
	 * strValue but not getHedgeStatus.
	 */
	public void setValue(int value)
	{
		this.value = value;
	}

	/**
	 * Switches on fixed literals rather than on stored codes. Any code outside 1 to 4, such as 0
	 * or 9, yields HEDGE_STATUS_UNDEFINED.
	 */
	public static HedgeStatus getHedgeStatus(int value)
	{
		switch (value)
		{
		case 1:
			return HEDGE_STATUS_RUNNING;
		case 2:
			return HEDGE_STATUS_STOPPED;
		case 3:
			return HEDGE_STATUS_FINISHED;
		case 4:
			return HEDGE_STATUS_PAUSED;
		default:
			return HEDGE_STATUS_UNDEFINED;
		}
	}
}
