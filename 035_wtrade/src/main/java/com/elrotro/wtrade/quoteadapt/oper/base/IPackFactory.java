package com.elrotro.wtrade.quoteadapt.oper.base;

import com.elrotro.wtrade.quoteadapt.oper.execption.CMSExecption;

/**
 * 打包工厂
 */
public interface IPackFactory {
	/**
	 * 装船
	 * @param ask
	 * @return
	 * @throws CMSExecption
	 */
	public IAsk toNetAsk(IAsk ask) throws CMSExecption;
	/**
	 * 获取相应
	 * @param ask
	 * @param bfs
	 * @return
	 * @throws CMSExecption
	 */
	public IResponse getResponse(IAsk ask,byte[] bfs) throws CMSExecption;
}
