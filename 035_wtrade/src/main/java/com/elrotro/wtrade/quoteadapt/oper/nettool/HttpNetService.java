/*
 * Carries out a NetAsk over HTTP and reports the outcome in a NetResponse instead of throwing.
 * getResponse uses POST or GET depending on the ask, calls CmsNetWork, and maps the outcome to a
 * state: bytes give N_OK, null gives N_FAIL, a socket timeout gives N_TIMEOUT, and any other
 * exception gives N_ERROR. The asynchronous variant always throws CMSExecption, so callers must
 * use the blocking getResponse.
 */
package com.elrotro.wtrade.quoteadapt.oper.nettool;

import com.elrotro.wtrade.quoteadapt.oper.base.IResponse;
import com.elrotro.wtrade.quoteadapt.oper.base.IState;
import com.elrotro.wtrade.quoteadapt.oper.execption.CMSExecption;
import com.elrotro.wtrade.quoteadapt.system.network.CmsNetWork;
import com.elrotro.wtrade.quoteadapt.system.tool.Log;

import java.net.SocketTimeoutException;

public class HttpNetService implements INetService {
	
	@Override
	public IState getResponseAysn(NetAsk ask,NetAction action) throws CMSExecption
	{
		throw new CMSExecption("\ufffd\ufffd\u05a7\ufffd\ufffd\ufffd\uccbd\ufffd\ufffd\ufffd\ufffd");
	}
	
	@Override
	public NetResponse getResponse(NetAsk ask) {
		// Built before the call so that every exit path, including both catch blocks, returns this
		// same object with its state set.
		NetResponse response = new NetResponse(ask);
		byte[] result = null;
		try {
			if(ask.isPost())
			{
				result = CmsNetWork.httpPost(ask.getUrl(),ask.content,ask.encoding);
			}else{
				result = CmsNetWork.httpGet(ask.getUrl());
			}
			
			if(result != null){
				response.nResult = IResponse.ResponseState.N_OK;
				response.data = result;
			}else{
				response.nResult = IResponse.ResponseState.N_FAIL;
				response.message = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd";
				Log.i("net fail ", "not exception");
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			response.nResult = IResponse.ResponseState.N_TIMEOUT;
			response.message = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04f3\ufffd\u02b1";
			Log.i("net fail ", e.getMessage());
		} catch (Exception e) {
			response.nResult = IResponse.ResponseState.N_ERROR;
			response.message = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd";
			e.printStackTrace();
			Log.i("net fail ", e.getMessage());
		}
		return response;
	}

}
