/*
 * Mutable bean that describes one hedge task: its id, the originating strategy, a hedge type code,
 * status, instrument, account, operator, exec id, text and details. update copies all eleven
 * fields from another instance, overwriting this one in place.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpUser;

public class HedgeTaskInfo
{
	private String taskId;							// 对冲任务id
	private String origAlgoId;						// 产生对冲任务的策略id
	private String origAlgoName;					// 生成这个任务的原策略名称
	/**
	 * Plain int, so it is 0 when unset, and nothing here limits it to the listed codes.
	 */
	private int hedgeType;							// 对冲方式 1-aiexecution 2-manual 3-paircross
	/**
	 * Stays null until set; it is not given HEDGE_STATUS_UNDEFINED as a default.
	 */
	private HedgeStatus hedgeStatus;				// 对冲状态
	private Instrument instrument;					// 标的信息
	private AccountSettings account;				// 账户信息
	private OpUser opUser;							// 操作用户
	private String execId;							// 委托编号
	private String text;							// 描述信息
	private HedgeTaskInfoDetails details;			// 详细信息

	
	/**
	 * Shallow copy: instrument, account, opUser and details end up as the same objects as in item,
	 * so later changes through either task show in both. Null values in item overwrite existing
	 * ones, and item itself must not be null or the first getter throws NullPointerException. A
	 * field added to this class must also be added here, or update will leave it untouched.
	 */
	public void update(HedgeTaskInfo item)
	{
		setTaskId(item.getTaskId());															// 对冲任务id
		setOrigAlgoId(item.getOrigAlgoId());													// 产生对冲任务的策略id
		setOrigAlgoName(item.getOrigAlgoName());												// 生成这个任务的原策略名称
		setHedgeType(item.getHedgeType());														// 对冲方式 1-aiexecution 2-manual 3-paircross
		setHedgeStatus(item.getHedgeStatus());													// 对冲状态
		setInstrument(item.getInstrument());										// 标的信息
		setAccount(item.getAccount());												// 账户信息
		setOpUser(item.getOpUser());													// 操作用户
		setExecId(item.getExecId());															// 委托编号
		setText(item.getText());																// 描述信息
		setDetails(item.getDetails());
	}
	



	public String getTaskId()
	{
		return taskId;
	}


	public void setTaskId(String taskId)
	{
		this.taskId = taskId;
	}
	public String getOrigAlgoId()
	{
		return origAlgoId;
	}

	public void setOrigAlgoId(String origAlgoId)
	{
		this.origAlgoId = origAlgoId;
	}


	public String getOrigAlgoName()
	{
		return origAlgoName;
	}

	public void setOrigAlgoName(String origAlgoName)
	{
		this.origAlgoName = origAlgoName;
	}

	public int getHedgeType()
	{
		return hedgeType;
	}

	public void setHedgeType(int hedgeType)
	{
		this.hedgeType = hedgeType;
	}

	public HedgeStatus getHedgeStatus()
	{
		return hedgeStatus;
	}

	public void setHedgeStatus(HedgeStatus hedgeStatus)
	{
		this.hedgeStatus = hedgeStatus;
	}

	public Instrument getInstrument()
	{
		return instrument;
	}

	public void setInstrument(Instrument instrument)
	{
		this.instrument = instrument;
	}

	public AccountSettings getAccount()
	{
		return account;
	}

	public void setAccount(AccountSettings account)
	{
		this.account = account;
	}

	public OpUser getOpUser()
	{
		return opUser;
	}

	public void setOpUser(OpUser opUser)
	{
		this.opUser = opUser;
	}

	public String getExecId()
	{
		return execId;
	}

	public void setExecId(String execId)
	{
		this.execId = execId;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}
	


	public HedgeTaskInfoDetails getDetails() {
		return details;
	}

	/**
	 * Stores the caller's details object itself, without copying it.
	 */
	public void setDetails(HedgeTaskInfoDetails details) {
		this.details = details;
	}

}
