/*
 * Holds the raw bytes of a net reply; success depends only on the state code being N_OK, not on
 * whether data is present.
 */
package com.elrotro.wtrade.quoteadapt.oper.nettool;

import com.elrotro.wtrade.quoteadapt.oper.base.IAsk;
import com.elrotro.wtrade.quoteadapt.oper.base.IResponse;

public class NetResponse extends IResponse
{
	public String sMessage;
	public byte[] data;
	
	public NetResponse(IAsk ask)
	{
		super(ask);
	}
	
	@Override
	public boolean isOk()
	{
		return nResult == ResponseState.N_OK;
	}
}
