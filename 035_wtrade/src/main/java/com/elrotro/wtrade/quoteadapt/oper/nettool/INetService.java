/*
 * Contract for sending a NetAsk, either blocking with a NetResponse result or asynchronously
 * through a NetAction.
 */
package com.elrotro.wtrade.quoteadapt.oper.nettool;

import com.elrotro.wtrade.quoteadapt.oper.base.IState;
import com.elrotro.wtrade.quoteadapt.oper.execption.CMSExecption;

public interface INetService {
	
	public IState getResponseAysn(NetAsk ask,NetAction action) throws CMSExecption;
	
	public NetResponse getResponse(NetAsk ask);
}
