/*
 * Turns an ask into a framed HTTP POST body and turns reply bytes back into a response,
 * dispatching on the ask's class to the matching PackTool overloads. Each direction builds its own
 * writer or reader over a byte array.
 */
package com.elrotro.wtrade.quoteadapt.oper.quote.pack;

import com.elrotro.wtrade.quoteadapt.oper.base.IAsk;
import com.elrotro.wtrade.quoteadapt.oper.base.IPackFactory;
import com.elrotro.wtrade.quoteadapt.oper.base.IResponse;
import com.elrotro.wtrade.quoteadapt.oper.execption.CMSExecption;
import com.elrotro.wtrade.quoteadapt.oper.execption.NoneServiceExecption;
import com.elrotro.wtrade.quoteadapt.oper.nettool.NetAsk;
import com.elrotro.wtrade.quoteadapt.oper.nettool.NetType;
import com.elrotro.wtrade.quoteadapt.oper.quote.Ask;
import com.elrotro.wtrade.quoteadapt.system.tool.CmsBaseTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class QuotePackFactory implements IPackFactory {

	@Override
	public IAsk toNetAsk(IAsk ask) throws CMSExecption {
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		QuoteWriter dos=new QuoteWriter(bos);

			Pack(ask,dos);
		byte[] ret = bos.toByteArray();
		// Frame is a 4-byte big-endian length, two bytes set to 1, then the body. The length
		// counts the body plus one, e.g. a 20-byte body gives length 21 in a 26-byte array.
		int len=ret.length+1;
		byte[] revs=new byte[5+len];
		revs[0]=(byte) (len >> 24 & 0xFF);
		revs[1]=(byte) (len >> 16 & 0xFF);
		revs[2]=(byte) (len >> 8 & 0xFF);//重新组织报文
		revs[3]=(byte) (len  & 0xFF);
		revs[4]=1;//字节索引
		revs[5]=1;//加密序列
		System.arraycopy(ret, 0, revs, 6, ret.length);
		NetAsk netAsk=new NetAsk();
		netAsk.content=revs;
		netAsk.type=NetType.N_T_HTTP_POST;
		return netAsk;
	}



	@Override
	public IResponse getResponse(IAsk ask, byte[] content) throws CMSExecption {
		IResponse response=null;
		try {
			InputStream nis=new ByteArrayInputStream(content);
			QuoteReader dis=new QuoteReader(nis);
			// The leading int is the compressed payload length. The payload is copied from offset
			// 5, gunzipped and read past its 7-byte header. A zero or negative length returns the
			// ask's default response.
			int retlen=dis.readInt();
			if(retlen>0)
			{

				byte ret[]=new byte[retlen];
				System.arraycopy(content, 5, ret, 0, retlen);
				byte[] datas=CmsBaseTools.gzipDecompress(ret);
				dis=new QuoteReader(new ByteArrayInputStream(datas));
				PackTool.readHead(dis);
				response=getResponse(ask,dis) ;
				dis.close();
			}else{
				response=ask.getResponse();
			}
		} catch (CMSExecption cmse) {
			throw cmse;
		} catch (Exception e) {
			response=ask.getResponse();
		}
		return response;
	}



	 /**
	  * Unknown ask classes throw NoneServiceExecption, as they do in getResponse below.
	  */
	 protected void Pack(IAsk ask, QuoteWriter dos) throws NoneServiceExecption
	 {
		 if(ask instanceof Ask.DicAsk)
		 {
			 PackTool.pack((Ask.DicAsk) ask, dos);
		 }
		 else if(ask instanceof Ask.MinLineAsk)
		 {
			 PackTool.pack((Ask.MinLineAsk) ask, dos);
		 }
		 else if(ask instanceof Ask.KLineAsk)
		 {
			 PackTool.pack((Ask.KLineAsk) ask, dos);
		 }
		 else if(ask instanceof Ask.StocksPriceAsk)
		 {
			 PackTool.pack((Ask.StocksPriceAsk) ask, dos);
		 }
		 else if(ask instanceof Ask.DealDetailAsk)
		 {
			 PackTool.pack((Ask.DealDetailAsk) ask, dos);
		 }
		 else if(ask instanceof Ask.TaxisAsk)
		 {
			 PackTool.pack((Ask.TaxisAsk) ask, dos);
		 }
		 else
			 throw new NoneServiceExecption();
	 }
	 
	protected IResponse getResponse(IAsk ask, QuoteReader dis)
			throws NoneServiceExecption	{
		if(ask instanceof Ask.DicAsk)
		{
			return PackTool.getResponse((Ask.DicAsk) ask, dis);
		}
		else if(ask instanceof Ask.MinLineAsk)
		{
			return PackTool.getResponse((Ask.MinLineAsk) ask, dis);
		}
		else if(ask instanceof Ask.KLineAsk)
		{
			return PackTool.getResponse((Ask.KLineAsk) ask, dis);
		}
		else if(ask instanceof Ask.StocksPriceAsk)
		{
			return PackTool.getResponse((Ask.StocksPriceAsk) ask, dis);
		}
		else if(ask instanceof Ask.DealDetailAsk)
		{
			return PackTool.getResponse((Ask.DealDetailAsk) ask, dis);
		}
		else if(ask instanceof Ask.TaxisAsk)
		{
			return PackTool.getResponse((Ask.TaxisAsk) ask, dis);
		}
		else
			 throw new NoneServiceExecption();
	}

}
