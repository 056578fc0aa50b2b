package com.elrotro.wtrade.quoteadapt.oper.base;

/**
 * 任务处理
 */
public interface IAction {
	/**
	 * 任务完毕后通知
	 * @param response 响应
	 */
	public void done(Object response);
}
