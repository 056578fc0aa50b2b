package com.elrotro.wtrade.quoteadapt.oper.base;

import com.elrotro.wtrade.quoteadapt.oper.execption.CMSExecption;

/**
 * A service that answers requests synchronously or through a callback.
 */
public interface IServerlet {
	/**
	 *  同步操作
	 * @param ask 请求
	 * @return 返回结果
	 * @throws CMSExecption 异常
	 */
	public IResponse getResponse(IAsk ask) throws CMSExecption;
	/**
	 * 异步操作
	 * @param ask 请求
	 * @param action 操作
	 * @throws CMSExecption 异常
	 */
	public IState getResponseAysn(IAsk ask,Action action) throws CMSExecption;
}
