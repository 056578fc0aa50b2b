/*
 * Describes one network request: its transport type, host, port, path pieces, encoding and body.
 * getUrl builds the HTTP address from these, and getResponse pairs the ask with an empty
 * NetResponse.
 */
package com.elrotro.wtrade.quoteadapt.oper.nettool;

import com.elrotro.wtrade.quoteadapt.oper.base.IAsk;
import com.elrotro.wtrade.quoteadapt.oper.base.IResponse;
import com.elrotro.wtrade.quoteadapt.system.tool.TextUtils;

import java.util.Dictionary;

public class NetAsk extends IAsk {

	/**
	 * New asks default to GET; isPost is true only when this is set to N_T_HTTP_POST.
	 */
	public int type = NetType.N_T_HTTP_GET;

	public String port;
	public String IP;
	public String bPath;//基础目录
	public String path;//动态path
	public Dictionary header;
	public String encoding;
	public byte[] content;

	public boolean isPost()
	{
		return type == NetType.N_T_HTTP_POST;
	}
	
	public boolean isHttp()
	{
		// GET and POST both count as HTTP; only N_T_NET does not.
		return type != NetType.N_T_NET;
	}
	
	@Override
	public IResponse getResponse() {
		return new NetResponse(this);
	}
	
	public String getUrl(){
		String sUrl = "";
		
		sUrl = "http://" + IP + ":" + port;
		
		if(path != null)
		{
			if(path.startsWith("/"))
			{
				sUrl += path;
			}else{
				if(!TextUtils.isEmpty(bPath))
					sUrl += bPath;
				if(sUrl.endsWith("/"))
				{
					sUrl += path;
				}else{
					sUrl += ("/" + path);
				}
			}
		}else{
			if(!TextUtils.isEmpty(bPath))
				sUrl += bPath;
		}
		return sUrl;
	}
}
