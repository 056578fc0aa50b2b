package com.elrotro.wtrade.quoteadapt.oper.base;

/**
 * 状态管理
 */
public interface IState {
	/**
	 * 判断是否活动中
	 * @return
	 */
	public boolean isActive();
	/**
	 * 判断是否销毁
	 * @return
	 */
	public boolean isEnd();
	/**
	 * 停止
	 */
	public void stop();
	/**
	 * 开始
	 */
	public void start();
	/**
	 * 暂停
	 */
	public void pause();
}
