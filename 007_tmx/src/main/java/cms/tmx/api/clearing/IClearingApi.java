package cms.tmx.api.clearing;

import cms.tmx.core.MException;

/**
 * Clearing day engine calls. Each returns the raw JSON reply as a string.
 */
public interface IClearingApi {

	/**
	 * 触发运行指定的交易日步骤
	 *
	 * @param id 交易日步骤序号
	 *
	 * 服务号：610
	 * 接口说明：指示交易日引擎执行指定的步骤
	 */
	public String clearRunStep(String id)throws MException;
	
	/**
	 * 查询最近的运行日志
	 * @param logNum 日志条数
	 * 
	 *  服务号：611
	 *  接口说明：查询最近N条作业日志
	 */
	public String clearQueryLog(int logNum)throws MException;
	
	/**
	 * 查询作业步骤列表
	 * 
	 * 服务号：612
	 */
	public String clearQueryStepInfo()throws MException;
	
	/**
	 * 查询引擎当前状态和进度
	 * 服务号：613
	 */
	public String clearQuerySysStatus()throws MException;
}
