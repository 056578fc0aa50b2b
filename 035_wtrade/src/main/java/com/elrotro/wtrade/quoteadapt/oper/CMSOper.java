/*
 * Routes quote requests to one quote service. getResponse unwraps a FreshAsk, sends the inner ask,
 * and puts the wrapper back onto the response. getResponseAysn hands the ask to the quote
 * service's own asynchronous call. init(ip, port) builds a single service config and assigns it to
 * the quote service. Any ask that is not an Ask.IQuoteAsk raises NoneServiceExecption.
 */
package com.elrotro.wtrade.quoteadapt.oper;

import com.elrotro.wtrade.quoteadapt.oper.base.Action;
import com.elrotro.wtrade.quoteadapt.oper.base.AysnServerlet;
import com.elrotro.wtrade.quoteadapt.oper.base.FreshAsk;
import com.elrotro.wtrade.quoteadapt.oper.base.IAsk;
import com.elrotro.wtrade.quoteadapt.oper.base.IResponse;
import com.elrotro.wtrade.quoteadapt.oper.base.IState;
import com.elrotro.wtrade.quoteadapt.oper.execption.CMSExecption;
import com.elrotro.wtrade.quoteadapt.oper.execption.NoneServiceExecption;
import com.elrotro.wtrade.quoteadapt.oper.quote.Ask;
import com.elrotro.wtrade.quoteadapt.oper.quote.pack.QuotePackFactory;
import com.elrotro.wtrade.quoteadapt.oper.quote.serverlet.QuoteService;
import com.elrotro.wtrade.quoteadapt.oper.serverlet.CMSServerlet;
import com.elrotro.wtrade.quoteadapt.oper.serverlet.ServiceConfig;
import com.elrotro.wtrade.quoteadapt.system.tool.Log;

/**
 * 请求操作
 */
public class CMSOper extends AysnServerlet{
	/**
	 * 行情操作
	 */
	private CMSServerlet quoteService;
	/**
	 * 单例对象
	 */
	private static CMSOper mOper;

	/**
	 * 获取实例
	 */
	public static CMSOper getInstance(){
		// Creates one shared instance when first needed, though the public constructor still
		// allows separate instances.
		if(mOper==null)
			mOper=new CMSOper();
		return mOper;
	}
	/**
	 * 默认构造函数
	 */
	public CMSOper(){
		quoteService=new QuoteService();
		quoteService.setPackFactory(new QuotePackFactory());
		
	}
	/*
	 * 同步请求
	 */
	@Override
	public  IResponse getResponse(IAsk ask) throws CMSExecption{
		
		// The inner ask is the one actually sent. The FreshAsk is kept so the response can point
		// back to it along with its refresh settings.
		FreshAsk fAsk = null;
		if(ask instanceof FreshAsk) {
			fAsk = (FreshAsk)ask;
			ask = fAsk.getAsk();
		}
		// tryNum becomes 1. The test sees 1 > 0 and leaves tryNum at 0, so the loop makes exactly
		// one attempt.
		ask.reSetTryNum();
		IResponse response=null;
		while ((ask.tryNum--)>0){
			
			Log.i(
					"getResponse", ask.getClass().getName()+"ask.tryNum : "+ask.tryNum);
			// Records a timestamp for each attempt, which extends the span that IAsk.getTime
			// measures.
			ask.Add(System.currentTimeMillis());
			if(ask instanceof Ask.IQuoteAsk)
				response=quoteService.getResponse(ask);
			else throw new NoneServiceExecption();
			
			if(response.isOk()) break;
		}
		
		if(response != null && fAsk != null){
			response.ask = fAsk;
		}
		
		return response;
	}
	/*
	 * 异步请求
	 */
	@Override
	public  IState getResponseAysn(final IAsk ask,Action action)
			throws CMSExecption {
		if( ask instanceof Ask.IQuoteAsk)
			return quoteService.getResponseAysn(ask,action);
		else throw new NoneServiceExecption();
	}
	
	/**
	 * 初始化
	 * @param seviceConfig
	 */
	private void init(ServiceConfig[] seviceConfig) {
		// Only entries with Type 0 are used, and null entries are skipped. A later Type 0 entry
		// replaces an earlier one.
		for(int i=0;i<seviceConfig.length;i++){
			if(seviceConfig[i]!=null){
				switch(seviceConfig[i].Type){
				case 0:
					quoteService.Config=seviceConfig[i];
					break;
				}
			}
		}
		
	}
	
	public void init(String ip, String port){

		ServiceConfig[] config=new ServiceConfig[1];
		config[0]=new ServiceConfig();
		config[0].Ip=ip;
		config[0].Port=port;
		
		config[0].Type=0;
		config[0].bPath="/v2cnservice";
		init(config);
	}
}
