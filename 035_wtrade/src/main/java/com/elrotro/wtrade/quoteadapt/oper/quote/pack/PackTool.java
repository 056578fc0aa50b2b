/*
 * Encodes quote requests into the binary request layout and decodes the matching replies, with one
 * pack and one getResponse overload per request kind. Each pack writes writeCode's fixed header
 * and then the request's own fields. Each getResponse fills the response object taken from the
 * ask, reading fields strictly in wire order through the smaller readers below. Prices arrive as
 * ints scaled by 10000 and rates by 100, and market numbers are translated by market_NToL and
 * market_LToN. Read errors are logged and the partly filled response is still returned.
 */
package com.elrotro.wtrade.quoteadapt.oper.quote.pack;

import com.elrotro.wtrade.quoteadapt.oper.base.IReader;
import com.elrotro.wtrade.quoteadapt.oper.base.IResponse;
import com.elrotro.wtrade.quoteadapt.oper.base.IWriter;
import com.elrotro.wtrade.quoteadapt.oper.execption.CMSExecption;
import com.elrotro.wtrade.quoteadapt.oper.quote.Ask;
import com.elrotro.wtrade.quoteadapt.oper.quote.Response;
import com.elrotro.wtrade.quoteadapt.oper.quote.mode;
import com.elrotro.wtrade.quoteadapt.system.tool.Log;

import java.io.IOException;

public class PackTool 
{

	/**
	 * Header is system type, a 16-byte session id whose last byte is 1, the sequence number,
	 * version, function code and language byte 1. The sequence is the static Pack_ASK_HEAD.seq,
	 * incremented before writing, so all requests in the process share one counter.
	 */
	public static void writeCode(IWriter dos, byte nFunt)
	{
		dos.write(PackDefine.TYPE_ALL);//类别
		byte[] sessionID = new byte[16];
		sessionID[15]=0x01;
		dos.write(sessionID);
		dos.write(++Pack_ASK_HEAD.seq);
		dos.write(Pack_ASK_HEAD.ver);
		dos.write(nFunt);//功能号
		dos.write((byte)1);//语言
	}
	
	/**
	 * Layout is market, style, 6-byte code, 24-byte name and a 6-byte pinyin field. This differs
	 * from UpDateCodeInfo, which puts code and name first and adds a decimal-count byte, so the
	 * two cannot be swapped.
	 */
	public static mode.StockInfo readStockInfo(IReader dis) throws IOException
	{
		mode.StockInfo st=new mode.StockInfo();
		st.setMarket(market_NToL(((byte) dis.read())));
		st.setStyle((short)dis.read());
		st.code=dis.readString(6);
		st.name=dis.readString(24);
		st.namePY=dis.readString(6);
		return st;
	}
	
	public static mode.StockInfo readCodeInfo(IReader dis) throws IOException
	{
		mode.StockInfo st=new mode.StockInfo();
		UpDateCodeInfo(dis,st);
		return st;
	}
	
	/**
	 * Fills st in place from code, name, decimal count, market and style, in that order;
	 * readCodeInfo does the same into a new object.
	 */
	public static void UpDateCodeInfo(IReader dis,mode.StockInfo st) throws IOException
	{
		st.code=dis.readString(6);
		st.name=dis.readString(24);
		st.decNum=(byte)dis.read();
		st.setMarket(market_NToL(((byte)dis.read())));
		st.setStyle((short)dis.read());
	}
	
	/**
	 * Action byte 1, 2 or 3 maps to add, update or delete. Any other value throws before the stock
	 * bytes are consumed, which ends the caller's read loop.
	 */
	public static void read(mode.UpDateStockInfo info,IReader st) throws IOException,CMSExecption
	{
		byte action=(byte)st.read();
		switch(action)
		{
		case 1:
			info.action=mode.UpDateType.ADD;
			break;
		case 2:
			info.action=mode.UpDateType.UPDATE;
			break;
		case 3:
			info.action=mode.UpDateType.DEL;
			break;
		default:
			throw new CMSExecption("不可预知错误");
		}
		info.stock=readStockInfo(st);
	}

	/**
	 * Wire 24 becomes local 8 and wire 8 becomes local 16; e.g. 1 stays 1. Because 8 is a local
	 * code for one market and a wire code for another, raw values must always pass through this
	 * method or market_LToN.
	 */
	public static short market_NToL(byte market){
		short market1=(short)market;
		switch(market1)
		{
		case PackDefine.MARKET_HK_SL:
			market1=PackDefine.MARKET_HK;
			break;
		case PackDefine.MARKET_SB_SL:
			market1=PackDefine.MARKET_SB;
			break;
		}
		return market1;
	}
	
	/**
	 * Reverse mapping: local 8 becomes 24 and local 16 becomes 8, others are unchanged, then the
	 * result is narrowed to a byte.
	 */
	public static byte market_LToN(short market){
		short market1=market;
		switch(market1)
		{
		case PackDefine.MARKET_HK:
			market1=PackDefine.MARKET_HK_SL;
			break;
		case PackDefine.MARKET_SB:
			market1=PackDefine.MARKET_SB_SL;
			break;
		}
		return (byte)market1;
	}

	
	/**
	 * Skips the 7 bytes before every decompressed reply body; QuotePackFactory calls this before
	 * dispatching.
	 */
	public static void readHead(IReader dis) throws IOException
	{
		dis.readBytes(7);//无用字节
	}

	public static void writeStock(IWriter dos,mode.Stock stock)
	{
		dos.write(stock.code,6);
		dos.write(market_LToN(stock.getMarket()));
	}

	/**
	 * Prices and moving averages are ints divided by 10000, e.g. 123450 gives 12.345. Amounts and
	 * volumes are 8-byte values, and turnover is divided by 100.
	 */
	public static mode.KPoint readKPoint(IReader dis) throws IOException
	{
		mode.KPoint kPoit=new mode.KPoint();
		kPoit.nDate=dis.readInt();/*时间*/
		kPoit.nOpen=((float)(dis.readInt()))/10000;/*开盘*/
		kPoit.nHigh=((float)(dis.readInt()))/10000;/*最高*/
		kPoit.nLow=((float)(dis.readInt()))/10000;/*最低*/
		kPoit.nCur=((float)(dis.readInt()))/10000;/*收盘*/
		kPoit.lSum=(dis.readDouble8());/*成交金额*/
		kPoit.lVol=(dis.readDouble8());/*成交量*/
		kPoit.lVol5=(dis.readDouble8());
		kPoit.lVol10=(dis.readDouble8());
		kPoit.nAvg5=((float)(dis.readInt()))/10000;
		kPoit.nAvg10=((float)(dis.readInt()))/10000;
		kPoit.nAvg20=((float)(dis.readInt()))/10000;
		kPoit.nAvg60=((float)(dis.readInt()))/10000;
		kPoit.nAvg120=((float)(dis.readInt()))/10000;
		kPoit.nAvg240=((float)(dis.readInt()))/10000;
		kPoit.nSwap=((float)(dis.readInt()))/100;/*换手率*/
		return kPoit;
	}

	public static mode.MinPoint readMinPoint(IReader dis) throws IOException
	{
		mode.MinPoint minPoint=new mode.MinPoint();
		minPoint.pri=(((float)(dis.readInt())/10000));/*成交最新价*/
		minPoint.lSum=(dis.readlong());/*成交额*/
		minPoint.lVol=(dis.readlong());/*成交量*/
		minPoint.avgPri=(((float)(dis.readInt())/10000));/*成交均价*/
		minPoint.nHigh=(((float)(dis.readInt())/10000));/*今涨停价*/
		minPoint.nLow=(((float)(dis.readInt())/10000));/*今跌停价*/
		return minPoint;
	}

	public static mode.PriceData readSubPrice(IReader dis) throws IOException
	{
		mode.PriceData data=new mode.PriceData();
		upDateSubPrice(dis,data);
		return data;
	}

	/**
	 * List layout: the same leading fields as readPrice up to nSwap, then volume ratio, velocity,
	 * current volume, inner and outer volume and nWeibi over 100, with no order-book levels.
	 */
	public static void upDateSubPrice(IReader dis,mode.PriceData data) throws IOException
	{
		data.nPre=(((float)(dis.readInt())/10000));
		data.nOpen=(((float)(dis.readInt())/10000));
		data.lSum=(dis.readlong());/*成交额*/
		data.nHigh=(((float)(dis.readInt())/10000));
		data.nLow=(((float)(dis.readInt())/10000));
		data.nCur=(((float)(dis.readInt())/10000));
		data.nAsk=(((float)(dis.readInt())/10000));
		data.nBid=(((float)(dis.readInt())/10000));
		data.lVol=(dis.readlong());/*成交量*/
		data.nExePrice=(((float)(dis.readInt())/10000));
		data.nSwap=(((float)(dis.readInt())/100));
		data.nVolRate=(((float)(dis.readInt())/10000));
		data.nVelo=(((float)(dis.readInt())/100));
		data.lCurVol=(dis.readlong());
		data.lInSide=(dis.readlong());/*内盘*/
		data.lOutSide=(dis.readlong());/*外盘*/
		data.nWeibi=(((float)(dis.readInt())/100));
	}


	/**
	 * Full layout: after the common fields come five bid/ask levels. Level 1 carries only volumes,
	 * and levels 2 to 5 carry price then volume for ask and for bid. Nothing on the wire delimits
	 * fields, so order must match exactly.
	 */
	public static mode.PriceData readPrice(IReader dis) throws IOException
	{
		mode.PriceData data=new mode.PriceData();
		data.nPre=(((float)(dis.readInt())/10000));
		data.nOpen=(((float)(dis.readInt())/10000));
		data.lSum=(dis.readlong());/*成交额*/
		data.nHigh=(((float)(dis.readInt())/10000));
		data.nLow=(((float)(dis.readInt())/10000));
		data.nCur=(((float)(dis.readInt())/10000));
		data.nAsk=(((float)(dis.readInt())/10000));
		data.nBid=(((float)(dis.readInt())/10000));
		data.lVol=(dis.readlong());/*成交量*/
		data.nExePrice=(((float)(dis.readInt())/10000));
		data.nSwap=(((float)(dis.readInt())/100));
		data.lAskVol1=(dis.readlong());
		data.lBidVol1=(dis.readlong());

		data.nAskPri2=(((float)(dis.readInt())/10000));
		data.lAskVol2=(dis.readlong());
		data.nBidPri2=(((float)(dis.readInt())/10000));
		data.lBidVol2=(dis.readlong());

		data.nAskPri3=(((float)(dis.readInt())/10000));
		data.lAskVol3=(dis.readlong());
		data.nBidPri3=(((float)(dis.readInt())/10000));
		data.lBidVol3=(dis.readlong());

		data.nAskPri4=(((float)(dis.readInt())/10000));
		data.lAskVol4=(dis.readlong());
		data.nBidPri4=(((float)(dis.readInt())/10000));
		data.lBidVol4=(dis.readlong());

		data.nAskPri5=(((float)(dis.readInt())/10000));
		data.lAskVol5=(dis.readlong());
		data.nBidPri5=(((float)(dis.readInt())/10000));
		data.lBidVol5=(dis.readlong());
		data.nVolRate=(((float)(dis.readInt())/10000));
		data.nVelo=(((float)(dis.readInt())/100));
		data.lCurVol=(dis.readlong());
		data.lInSide=(dis.readlong());/*内盘*/
		data.lOutSide=(dis.readlong());/*外盘*/
		return data;
	}

	/**
	 * sWind is one byte widened to a char.
	 */
	public static mode.DealDetailPoint readDealDatialPoint(IReader dis) throws IOException
	{
		mode.DealDetailPoint point = new mode.DealDetailPoint();
		point.nPri=(float)(dis.readInt())/10000;/*成交价*/
		point.lVol=(dis.readlong());/*成交量*/
		point.nDate=(dis.readInt());/*时间*/
		point.sWind=((char)(dis.read()));
		return point;
	}

	/**
	 * A null version is sent as length 0 with no bytes.
	 */
	public static void pack(Ask.DicAsk ask, IWriter dos)//裸流
	{
		writeCode(dos,PackDefine.RQS_INIT);
		//写入版本号
		if(ask.vertion!=null)
		{
			dos.write((short) ask.vertion.length);
			dos.write(ask.vertion);
		}
		else
			dos.write((short)0);
	}

	public static void pack(Ask.MinLineAsk ask, IWriter dos)
	{
		writeCode(dos,PackDefine.RQS_MIN_PRICE);
		writeStock(dos,ask.stock);
	}

	/**
	 * Period 1 maps to month and 2 to week; 3 to 7 map to the 1, 5, 15, 30 and 60 minute lines.
	 * Any other value falls back to daily, e.g. period 4 sends 35 and period 0 sends 33.
	 */
	public static void pack(Ask.KLineAsk ask, IWriter dos)//裸流
	{
		int funT=PackDefine.RQS_CYC_DAY;

		switch(ask.period)
		{
			case 1:
				funT=PackDefine.RQS_CYC_MON;
				break;
			case 2:
				funT=PackDefine.RQS_CYC_WEK;
				break;
			case 3:
				funT=PackDefine.RQS_CYC_1M;
				break;
			case 4:
				funT=PackDefine.RQS_CYC_5M;
				break;
			case 5:
				funT=PackDefine.RQS_CYC_15M;
				break;
			case 6:
				funT=PackDefine.RQS_CYC_30M;
				break;
			case 7:
				funT=PackDefine.RQS_CYC_60M;
				break;

		}
		writeCode(dos,(byte)funT);
		writeStock(dos,ask.stock);
		dos.write(ask.pageNum);
		dos.write(ask.num);
	}

	public static void pack(Ask.DealDetailAsk ask, IWriter dos)//走势
	{
		writeCode(dos,PackDefine.RQS_DETAIL);
		writeStock(dos,ask.stock);
		dos.write(ask.count);
	}

	/**
	 * Only T_SEL appends a body: checkParam, a 2-byte count, then that many stock references from
	 * ask.stock starting at ask.start. Index queries send only the header.
	 */
	public static void pack(Ask.StocksPriceAsk ask, IWriter dos)
	{
		int type=PackDefine.RQS_SEL;
		if(ask.type==Ask.StocksPriceAsk.T_HK_INDEX)
		{
			type=PackDefine.RQS_INDEX_HK;
		}
		else if(ask.type==Ask.StocksPriceAsk.T_HS_INDEX)
		{
			type=PackDefine.RQS_INDEX_HS;
		}
		writeCode(dos,(byte)type);
		if(ask.type==Ask.StocksPriceAsk.T_SEL)
		{
			ask.checkParam();
			dos.write((short)ask.count);
			for (int i = 0; i <ask.count; i++) {
				writeStock(dos, ask.stock.get(ask.start + i));
			}
		}
	}

	public static void pack(Ask.TaxisAsk ask, IWriter dos)
	{
		writeCode(dos,PackDefine.RQS_TAXIS);
		dos.write(ask.nMarket);//市场
		dos.write(ask.nType);//排序类型
		dos.write(ask.nMType);
		dos.write(ask.nPageNum);//页号
		dos.write(ask.nSize);//大小
	}


	/**
	 * A non-positive version length or entry count leaves that field as ask.getResponse() supplied
	 * it.
	 */
	public static IResponse getResponse(Ask.DicAsk ask, IReader dis)//每个同类的请求
	{
		Response.DicResponse response=(Response.DicResponse) ask.getResponse();
		try
		{
			short revlen = dis.readShort();//2字节的包文长度
			if(revlen>0){
				response.vertion=dis.readBytes(revlen);//包文的版本号
			}
			short len = dis.readShort();
			if(len>0)
			{
				response.stocks=new mode.UpDateStockInfo[len];
				for(int i=0;i<len;i++)
				{
					response.stocks[i] = new mode.UpDateStockInfo();
					read(response.stocks[i],dis);
				}
			}
		}
		catch (Exception e)
		{
			Log.e("DicResponse",e.getMessage());
		}
		return response;
	}

	public static IResponse getResponse(Ask.MinLineAsk ask, IReader dis) //实时的分钟数据
	{
		Response.MinLineResponse response=(Response.MinLineResponse)ask.getResponse();
		try
		{
			response.stock=readCodeInfo(dis);
			response.price=readPrice(dis);
			short pointCount = dis.readShort();
			if(pointCount>0)
			{
				response.points=new mode.MinPoint[pointCount];
				for(int i=0;i<pointCount;++i)
				{
					response.points[i]=readMinPoint(dis);
				}
			}
		}
		catch(Exception e)
		{
			Log.i("MinLineResponse",e.getMessage());
		}
		return response;
	}

	/**
	 * Points fill from the last index backwards: with len 3 the reads land in [2], [1], [0],
	 * reversing the wire order.
	 */
	public static IResponse getResponse(Ask.KLineAsk ask, IReader dis)//处理k线数据包
	{
		Response.KLineResponse response=(Response.KLineResponse)ask.getResponse();
		try
		{
			response.stock = readCodeInfo(dis);
			short len = dis.readShort();
			if(len>0)
			{
				response.points=new mode.KPoint[len];
				for(int i=len-1;i>=0;--i)
				{
					response.points[i]=readKPoint(dis);
				}
			}
		}
		catch (Exception e)
		{
			Log.i("KLineResponse",e.getMessage());
		}
		return response;
	}

	public static IResponse getResponse(Ask.DealDetailAsk ask, IReader dis)//走势
	{
		Response.DealDetailResponse response=(Response.DealDetailResponse)ask.getResponse();
		try
		{
			response.stock=readCodeInfo(dis);
			// nPre stays a raw int, unlike the scaled point prices.
			response.nPre=dis.readInt();
			short pointCount = dis.readShort();
			if(pointCount>0)
			{
				response.points=new mode.DealDetailPoint[pointCount];
				for(int i=0;i<pointCount;++i)
				{
					response.points[i]=readDealDatialPoint(dis);
				}
			}
		}
		catch (Exception e)
		{
			Log.i("DealDetailResponse",e.getMessage());
		}
		return response;
	}

	//返回实时的请求的返回的包文
	public static IResponse getResponse(Ask.StocksPriceAsk ask, IReader dis)
	{
		// For T_SEL the array has one slot per requested stock. Each returned record goes to the
		// slot of the request it matches, so the order follows the request.
		Response.StocksPriceResponse response=(Response.StocksPriceResponse)ask.getResponse();
		try {
			short len = dis.readShort();
			if (len > 0) {
				if (ask.type == Ask.StocksPriceAsk.T_SEL) {
					response.stocks = new mode.StockPrice[ask.count];//返回的总数
					int searchFrom=-1;//第一个未按顺序返回的位置，此后从这里开始查找
					boolean canArrayCopy=false;//是否有未按请求顺序返回的股票
					for (int i = 0; i < len; i++)
					{
						mode.StockPrice stock = new mode.StockPrice();
						stock.stock = readCodeInfo(dis);
						stock.price = readSubPrice(dis);
						// The search starts from i while replies keep request order, and from the
						// first out-of-order position afterwards. E.g. asking for A,B,C and
						// receiving A,C: A matches 0; C, searched from 1, matches 2, so searchFrom
						// becomes 1.
						int indexOf = indexOf(ask, stock, searchFrom==-1?i:searchFrom);
						if( indexOf >= 0 ) {
							response.stocks[indexOf] = stock;
						}
						if(indexOf!=i)
						{
							if(searchFrom==-1)
								searchFrom=i;
							canArrayCopy=true;
						}
					}
					// Slots left empty get a placeholder with the requested code and type and an
					// empty PriceData; its market is not copied.
					if(canArrayCopy||ask.count!=len){
						for(int i=0;i<ask.count;++i) {
							if(response.stocks[i]==null){
								mode.Stock stock=ask.stock.get(ask.start+i);
								mode.StockPrice tmp=new mode.StockPrice();
								tmp.stock=new mode.StockInfo();
								tmp.price=new mode.PriceData();
								tmp.stock.code=stock.code;
								tmp.stock.type=stock.type;
								response.stocks[i]=tmp;
							}
						}
					}
				} else {
					response.stocks = new mode.StockPrice[len];
					for (int i = 0; i < len; ++i) {
						mode.StockPrice stock = new mode.StockPrice();
						stock.stock = readCodeInfo(dis);
						stock.price = readSubPrice(dis);
						response.stocks[i] = stock;
					}
				}
			}
		}catch (Exception e) {
			Log.i("DealDetailResponse", e.getMessage());
		}
		return response;
	}
	/**
	 * Returns the first position from index up to ask.count whose request has the same code,
	 * ignoring case, and the same market, or -1 if none matches.
	 */
	private final static int indexOf(Ask.StocksPriceAsk ask ,mode.StockPrice stock,int index){

		for(int i=index;i<ask.count;i++)
		{
			mode.Stock tmp=ask.stock.get(ask.start+i);
			if(stock.stock.code.equalsIgnoreCase(tmp.code)&&stock.stock.getMarket()==tmp.getMarket())
			{
				return i;
			}
		}
		return -1;
	}

	public static IResponse getResponse(Ask.TaxisAsk ask, IReader dis)
	{
		Response.TaxisResponse response = (Response.TaxisResponse)ask.getResponse();
		try
		{
			short len = dis.readShort();
			if (len > 0)
			{
				response.stocks = new mode.StockPrice[len];
				for (int i = 0; i < len; ++i)
				{
					response.stocks[i] = new mode.StockPrice();
					response.stocks[i].stock = readCodeInfo(dis);
					response.stocks[i].price = readSubPrice(dis);
				}
			}
			// These two ints follow the list and are read even when the list is empty.
			response.nCurIndex=dis.readInt();
			response.nTotalNum=dis.readInt();
		}
		catch (Exception e) {
			Log.i("DealDetailResponse", e.getMessage());
		}
		return response;
	}
}
