/*
 * Turns quote requests into server asks, sends them through the CMSOper singleton, and flattens
 * the typed responses into delimited text shaped like JSON. A locally cached code table (list plus
 * hash keyed by market prefix and code) backs search, id checks and index detection. When the
 * cache is empty, several entry points refresh it synchronously with a version-tagged dictionary
 * request. Each refresh builds new collections and only then swaps the fields, so a caller holding
 * the old list keeps a list that the shown code never changes. Public methods return null or "" on
 * failure; they do not throw.
 */
package com.elrotro.wtrade.quoteadapt;

import com.elrotro.wtrade.quoteadapt.oper.CMSOper;
import com.elrotro.wtrade.quoteadapt.oper.base.IAction;
import com.elrotro.wtrade.quoteadapt.oper.quote.Ask.DicAsk;
import com.elrotro.wtrade.quoteadapt.oper.quote.Ask.KLineAsk;
import com.elrotro.wtrade.quoteadapt.oper.quote.Ask.MinLineAsk;
import com.elrotro.wtrade.quoteadapt.oper.quote.Ask.StocksPriceAsk;
import com.elrotro.wtrade.quoteadapt.oper.quote.Ask.TaxisAsk;
import com.elrotro.wtrade.quoteadapt.oper.quote.Response.DicResponse;
import com.elrotro.wtrade.quoteadapt.oper.quote.Response.KLineResponse;
import com.elrotro.wtrade.quoteadapt.oper.quote.Response.MinLineResponse;
import com.elrotro.wtrade.quoteadapt.oper.quote.Response.StocksPriceResponse;
import com.elrotro.wtrade.quoteadapt.oper.quote.Response.TaxisResponse;
import com.elrotro.wtrade.quoteadapt.oper.quote.mode.KPoint;
import com.elrotro.wtrade.quoteadapt.oper.quote.mode.MinPoint;
import com.elrotro.wtrade.quoteadapt.oper.quote.mode.PriceData;
import com.elrotro.wtrade.quoteadapt.oper.quote.mode.Stock;
import com.elrotro.wtrade.quoteadapt.oper.quote.mode.StockInfo;
import com.elrotro.wtrade.quoteadapt.oper.quote.mode.StockPrice;
import com.elrotro.wtrade.quoteadapt.oper.quote.mode.UpDateStockInfo;
import com.elrotro.wtrade.quoteadapt.oper.quote.mode.UpDateType;
import com.elrotro.wtrade.quoteadapt.oper.quote.pack.PackDefine;
import com.elrotro.wtrade.quoteadapt.system.tool.CmsBaseTools;
import com.elrotro.wtrade.quoteadapt.system.tool.TextUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Singleton adapter. The string keys accepted by the public methods are translated through lookup
 * maps built once in the constructor.
 */
public class QuoteAdapt {
	//json各个数据关键字
	private static final String JsonEnd = "}";
	/**
	 * Key labels written in front of each section of the composite results, for example
	 * {content:"...",count:N}.
	 */
	private static final String JsonRankBegin = "content:";
	private static final String JsonStringSign = "\""; //字符串标志
	private static final String JsonRankCountBegin = "count:";
	private static final String JsonMinLineBegin = "minutehqdata:";
	private static final String JsonPriceDataBegin = "sshqdata:";
	private static final String JsonBegin = "{";
	private static final String JsonKPointBegin = "kLineData:";
	private static final String JsonStockInfoBegin = "stockInfo:";
	private static final String JsonSplit = ",";
	/**
	 * Separator between records inside one quoted section. Commas separate fields within a record.
	 */
	private static final String ValueSplit = "|";

	//市场标志
	private static final String Market_SH = "sh";
	private static final String Market_SZ = "sz";
    private static final String Market_HK = "hk";

    /**
     * Placed between the market prefix and the code when a cache key or output key is built, so it
     * must stay the same for building and for lookups.
     */
    private static final String Market_Split = "";

	//指数标志
	private static final String IndexSign = "zs";

	/**
	 * Labels for the name and code in the stockInfo part of the K-line result, and for the same
	 * fields in the five-level quote object.
	 */
	private static final String JsonKStockNameBegin = "ZQJC";
	private static final String JsonKStockCodeBegin = "ZQDM";

	//返回的行情的数据单位
	private static final boolean UseFormat = false;	//是否对行情进行过位数
	
	private static final String mPriceFormat_3 = "%.3f";
	private static final String mPriceFormat = "%.2f";
	private static final String mMinFormatStr = "%s,%.2f,%.2f,%d,%d,%d,,,";
	private static final String mMinFormatStr_3 = "%s,%.3f,%.3f,%d,%d,%d,,,";
	private static final String mPriceFormat_0 = "%.0f";

	private static final String mPriceDataFormatStr = "\"%.2f,%.2f,%.2f,%d,%d,%.2f,%.2f,%.2f,%.2f,%d,%d,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%d,%d,%d,%d,%d,%.2f,%.2f,%.2f,%.2f,%.2f,%d,%d,%d,%d,%d,,,\"";
	
	private static final String mPriceDataFormatStr_3 = "\"%.3f,%.3f,%.3f,%d,%d,%.3f,%.3f,%.3f,%.2f,%d,%d,%.2f,%.3f,%.3f,%.3f,%.3f,%.3f,%d,%d,%d,%d,%d,%.3f,%.3f,%.3f,%.3f,%.3f,%d,%d,%d,%d,%d,,,\"";
	
	private String mKpointFormatStr_3 = "%d,%.3f,%.3f,%.3f,%.3f,%.3f,%.2f,%.2f,%.3f,%.3f,%.3f,%.3f,%.2f,%.2f,,,,,,,,,,,%.2f,%s";
    private String mKpointFormatStr_2 = "%d,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,,,,,,,,,,,%.2f,%s";
	
	/**
	 * Network layer shared with CMSOper.getInstance(). setIp must configure it before any request
	 * can succeed.
	 */
	private CMSOper mOper;
	private static QuoteAdapt mAdapt;
	/**
	 * Dictionary version last merged. It is sent with the next DicAsk and replaced only after a
	 * successful merge, so a failed merge leaves the old version to be asked again.
	 */
	private byte[] mVer;
	/**
	 * Cached code table of StockInfo entries. mCodeHash maps the same entries by getIndex(code,
	 * market). Both are replaced together at the end of each merge.
	 */
	private ArrayList mCodeList;
	private HashMap mCodeHash;
	private HashMap mMarketMap;
	private HashMap mSortMap;
	private HashMap mKPeriodMap;
	/**
	 * Per-group cap on search results. It is also the starting budget in the search output
	 * builder.
	 */
	private int mMax = 5;
		
	//单例获取
	public static QuoteAdapt getInstance(){
		// Lazy creation on first call; later calls return the same instance and its cache.
		if(mAdapt == null){
			mAdapt = new QuoteAdapt();
		}
		return mAdapt;	
	}

	/**
	 * The network singleton is taken before the maps are built, so the instance is complete when
	 * getInstance returns it.
	 */
	private QuoteAdapt(){
		mOper = CMSOper.getInstance();
		init();
	}

	private void init(){
		initHashMap();
	}

	private void initHashMap(){
		//各字段取值及各市场取值不一样
		mMarketMap = new HashMap();
		
		// Market names accepted by getRank. toSLMarket uses 9 for any unknown name, which is the
		// same value as "a".
		mMarketMap.put("a", new Byte((byte)9));
		mMarketMap.put("sha", new Byte((byte)10));
		mMarketMap.put("sza", new Byte((byte)20));
		mMarketMap.put("cyb", new Byte((byte)35));
		mMarketMap.put("shb", new Byte((byte)11));
		mMarketMap.put("szb", new Byte((byte)21));
		mMarketMap.put("shjj", new Byte((byte)13));
		mMarketMap.put("szjj", new Byte((byte)23));
		mMarketMap.put("shzq", new Byte((byte)12));
		mMarketMap.put("szzq", new Byte((byte)22));
		mMarketMap.put("zxb", new Byte((byte)31));
		mMarketMap.put("etf", new Byte((byte)33));
		mMarketMap.put("lof", new Byte((byte)34));

		mSortMap = new HashMap();
		// Sort keys for getRank. toSLType uses 43 for an unknown key, which is the same value as
		// "xj".
		mSortMap.put("xj", new Byte((byte)43));
		mSortMap.put("zs", new Byte((byte)47));
		mSortMap.put("zf", new Byte((byte)10));
		mSortMap.put("zl", new Byte((byte)20));
		mSortMap.put("je", new Byte((byte)30));
		mSortMap.put("syl", new Byte((byte)45));
		mSortMap.put("hsl", new Byte((byte)46));
		mSortMap.put("lb", new Byte((byte)41));
		mSortMap.put("xl", new Byte((byte)44));
		mSortMap.put("wb", new Byte((byte)42));
		mSortMap.put("zhenf", new Byte((byte)48));

		mKPeriodMap = new HashMap();
		// Period names for getKLine. toPeriod uses 0 for an unknown name, which is the same value
		// as "KLineData".
		mKPeriodMap.put("KLineData", new Integer(0));
		mKPeriodMap.put("weekhq", new Integer(2));
		mKPeriodMap.put("monthhq", new Integer(1));
		mKPeriodMap.put("min1", new Integer(3));
		mKPeriodMap.put("min5", new Integer(4));
		mKPeriodMap.put("min15", new Integer(5));
		mKPeriodMap.put("min30", new Integer(6));
		mKPeriodMap.put("min60", new Integer(7));
	}

	//设置ip
	public void setIp(String ip, String port){
		// Only forwards to CMSOper.init. Nothing is stored here.
		mOper.init(ip,port);
	}

	//更新代码表
	public Boolean upDateCodeList(){
		DicAsk ask = new DicAsk();
		// The first call sends a null version because mVer starts unset. Later calls send the
		// version of the last successful merge.
		ask.vertion = mVer;
		try {
			DicResponse res = (DicResponse)mOper.getResponse(ask);
			if( res == null || !res.isOk())
				return new Boolean(false);
			// The server's stocks are change records. They are applied on top of the current cache
			// by the protected overload.
			return upDateCodeList(res.stocks, res.vertion);
		} catch (Exception e) {}
		return new Boolean(false);
	}

	/**
	 * Runs the blocking refresh on a new thread. The result reaches action.done only when an
	 * action is given.
	 */
	public void upDateCodeListSync( final IAction action){
		new Thread( new Runnable(){
			public void run() {
				Boolean res = upDateCodeList();
				if( action != null )
					action.done(res);
			}
		}).start();
	}
	public void getStockAsSearchAsync( final String key, final IAction action){
		new Thread(new Runnable(){
			public void run() {
				// action is called without a null check here, so callers must pass one.
				action.done(getStockAsSearch(key));
			}
		}).start();
	}
	//搜索
	public String getStockAsSearch(final String key){
		// A cold cache triggers a blocking refresh but still returns "", so the first search after
		// start-up yields nothing even when the refresh succeeds.
		if(mCodeList == null || mCodeList.size() == 0){
			upDateCodeList();
			return "";
		}
		//整理数据
		ArrayList list = mCodeList;
		// The list names do not match their content. sh collects codes that start with key, sz
		// collects codes that contain key elsewhere, and hk collects pinyin matches. Matching uses
		// case-sensitive indexOf.
		ArrayList sh = new ArrayList(mMax);
		ArrayList sz = new ArrayList(mMax);
		ArrayList hk = new ArrayList(mMax);

		for(int i=0,len=list.size();i<len;++i){
			StockInfo info = (StockInfo)list.get(i);
			short market = info.getMarket();
			// Only Shanghai and Shenzhen entries are searched. Hong Kong entries in the cache are
			// skipped.
			if(market == PackDefine.MARKET_SH || market == PackDefine.MARKET_SZ){
				if(info.code.indexOf(key) != -1){
					if(info.code.startsWith(key)){
						sh.add(info);
						// The scan stops once the prefix group holds mMax+1 entries, which is 6.
						// The output still writes at most mMax of them.
						if(sh.size()>mMax)
							break;
					}else{
						sz.add(info);
					}
				}else if(info.namePY.indexOf(key) != -1){
					hk.add(info);
				}
			}
		}
		// Output is one quoted string of "|"-separated records from toJsonString(StringBuffer,
		// StockInfo).
		return toJsonString(sh,sz,hk);
	}

	//取股票价格
	public String getPrice(final String stockIds){
		// An id list with no usable ids gives no request and returns null before any network call.
		StocksPriceAsk ask = toPriceAsk(stockIds);
		if( ask == null)
			return null;
		try {
			StocksPriceResponse res = (StocksPriceResponse)mOper.getResponse(ask);
			// A null response throws here and is caught below, so it also returns null.
			if( !res.isOk() )
				return null;
			// Result is a quoted "|"-list of StockPrice records: key, name, change, last, percent,
			// code, type.
			return toJsonString(res.stocks);
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	//获取指数数据
	public String getIndex(){
		// Requests the index set defined by T_HS_INDEX. The output format is the same as getPrice.
		StocksPriceAsk ask = new StocksPriceAsk(StocksPriceAsk.T_HS_INDEX);
		try {
			StocksPriceResponse res = (StocksPriceResponse)mOper.getResponse(ask);
			if( !res.isOk() )
				return null;
			return toJsonString(res.stocks);
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;	
	}
	
	//获排行榜
	public String getRank(String market, String type, String mtype,
						  String pageNum, String size){
		// Market "zs", in any case, ignores the other arguments and returns the index quotes in
		// getPrice's format, not the rank shape.
		if(market.equalsIgnoreCase(IndexSign))
			return getIndex();
		TaxisAsk ask = new TaxisAsk();
		ask.nMarket = toSLMarket(market);
		ask.nType = toSLType(type);
		ask.nMType = toSLMtype(mtype);
		// 12 and 0 are passed as the second argument to CmsBaseTools.parseInt for page size and
		// page number. The results are narrowed to short.
		ask.nSize = (short)CmsBaseTools.parseInt(size,12);
		ask.nPageNum = (short)CmsBaseTools.parseInt(pageNum,0);
		try {
			TaxisResponse res = (TaxisResponse)mOper.getResponse(ask);
			if( !res.isOk() )
				return null;
			// nTotalNum is written as count after the page content.
			return toJsonString(res.stocks,res.nTotalNum);
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;	
	}
	
	//获取分时数据
	public String getMinLine(String stockId,String periodStr){
		MinLineAsk ask = new MinLineAsk();
		// Ids shorter than 7 characters give a null stock, which is still sent in the request.
		ask.stock = toSLStock(stockId);
		try {
			MinLineResponse res = (MinLineResponse)mOper.getResponse(ask);
			if( !res.isOk() )
				return null;
			// Output combines minute points, the price snapshot and stock meta in one object.
			return toJsonString(res.points,res.price,res.stock);
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;	
	}
	
	//获取K线数据
	public String getKLine(String stockId, String periodstr, String pageNumStr, String num){
		// An unknown period string falls back to 0, the same as "KLineData".
		KLineAsk ask = new KLineAsk(toPeriod(periodstr));
		ask.stock = toSLStock(stockId);
		// Uses the one-argument parseInt, unlike getRank, and narrows the results to short.
		ask.num = (short)CmsBaseTools.parseInt(num);
		ask.pageNum = (short)CmsBaseTools.parseInt(pageNumStr);
		try {
			KLineResponse res = (KLineResponse)mOper.getResponse(ask);
			if( !res.isOk() )
				return null;
			return toJsonString(res.points,res.stock);
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
    
    //代码表
    protected Boolean upDateCodeList(UpDateStockInfo[] infos, byte[] ver){
    	// Applies dictionary change records to copies of the cache. Any exception, including null
    	// infos, returns false and leaves the fields untouched.
    	try {
			boolean isNew = false;
			ArrayList list;
			HashMap hash;
			// With an empty cache every record is appended as is, with no duplicate lookup. A code
			// sent twice then appears twice in the list, while the hash keeps the later entry.
			if(mCodeList == null || mCodeList.size() == 0){
				list = new ArrayList(infos.length);
				hash = new HashMap();
				isNew = true;
			}else {
				// ArrayList and HashMap clones are shallow. Entries are shared, but the containers
				// are new, so the published list is not changed during the merge.
				list = (ArrayList)mCodeList.clone();
				hash = (HashMap)mCodeHash.clone();
			}
			for(int i=0,len_i = infos.length; i<len_i ; ++i){
				int index = -1;
				String hashKey = "";
				if(!isNew){
					// Finds the existing entry by market and code, ignoring case. The hash key,
					// however, is exact-case.
					index = getIndex(infos[i].stock,list);
					hashKey = getIndex(infos[i].stock.code, infos[i].stock.getMarket());
					if(index>=0){
						list.remove(index);
						hash.remove(hashKey);
					}
				}
				// Every matched entry has already been removed. ADD and UPDATE put the new entry
				// back; any other action leaves it removed.
				switch(infos[i].action){
				case UpDateType.ADD:	//插入
				case UpDateType.UPDATE:	//更新
					if(isNew){
						list.add(infos[i].stock);
						hash.put(getIndex(infos[i].stock.code, infos[i].stock.getMarket()), infos[i].stock);
					}else{
						// The entry goes back to its old position when that was above 0. Otherwise
						// it goes to the front. Example: [A,B,C] with an update for B goes back at
						// 1. A new D (index -1) lands at 0, giving [D,A,B,C].
						list.add(index>0?index:0,infos[i].stock);
						hash.put(hashKey, infos[i].stock);
					}
					break;
				}
			}
			// Publishes hash, list and version only after the whole batch has been applied.
			mCodeHash = hash;
			mCodeList = list;
			mVer = ver;
			return new Boolean(true);
    	} catch (Exception e) {
    		return new Boolean(false);
		}
    }

    //stock索引
    private String getIndex(String code, short market){
    	// Key is the market prefix ("sh", "sz" or "hk"), then Market_Split, then the code. Other
    	// markets get no prefix, so codes from different unknown markets can share a key.
    	StringBuffer sb = new StringBuffer();
       if(market == PackDefine.MARKET_SH)//上证
       	sb.append(Market_SH);
       else if(market == PackDefine.MARKET_SZ){//深证
       	sb.append(Market_SZ);
       }else if(market == PackDefine.MARKET_HK){//港股
       	sb.append(Market_HK);
       }
       sb.append(Market_Split);
       sb.append(code);
       return sb.toString();
    }
  
    /**
     * Rebuilds the hash from the current list on a new thread, then swaps it in. Errors are
     * dropped silently.
     */
    private void upDateCodeHash(){
    	new Thread(new Runnable(){
			public void run() {
				try {
					HashMap codeHash = new HashMap();
					ArrayList list = mCodeList;
					int len_i = list.size();
					for(int i=0; i<len_i ; ++i){
						StockInfo info = (StockInfo)list.get(i);
						codeHash.put(getIndex(info.code, info.getMarket()), info);
					}
					mCodeHash = codeHash;
				} catch (Exception e) {}			
			}
    	}).start();
    }
    
    /**
     * Linear scan. The market must match exactly and the code must match ignoring case. Returns -1
     * when there is no match.
     */
    private int getIndex(StockInfo info,ArrayList list){
    	for(int i=0, len_i = list.size() ; i<len_i ; ++i){
    		StockInfo in = (StockInfo)list.get(i);
    		if( info.getMarket() != in.getMarket())
    			continue;
    		if(info.code.equalsIgnoreCase(in.code))
    			return i;
    	}
    	return -1;
    }
    
    //价格请求
    private StocksPriceAsk toPriceAsk(String stockIds){
    	// String.split never returns null. An empty input gives one empty element, which toSLStock
    	// rejects, so the empty-list check below returns null.
    	String[] idStrs = stockIds.split(",");
		if(idStrs == null || idStrs.length == 0)
			return null;
		ArrayList list = new ArrayList();
		for(int i=0;i<idStrs.length;++i){
			Stock s = toSLStock(idStrs[i]);
			if(s != null)
				list.add(s);
		}
		if(list.size() == 0)
			return null;
		StocksPriceAsk ask = new StocksPriceAsk(StocksPriceAsk.T_SEL);
		ask.stock = list;
		return ask;
    }
    
    //转换为服务器对应数据
    //stock，未识别的前缀按上证处理
	private Stock toSLStock(String stockId){
    	// Needs at least 7 characters: a two-character prefix plus the code.
    	if(TextUtils.isEmpty(stockId) || stockId.length() <7)
    		return null;
    	Stock s = new Stock();
    	// The numbers 1, 2 and 8 are written literally here; they are not read from PackDefine.
    	short market= 1;
    	if(stockId.startsWith(Market_SZ))
    		market= 2;
    	else if(stockId.startsWith(Market_HK))
    		market= 8;
    	s.setMarket(market);
    	// The first two characters are always dropped, even when they are not a known prefix. For
    	// example, "1234567" becomes code "34567" in market 1.
    	s.code = stockId.substring(2);
    	return s;
    }
    /**
     * Only "desc", in any case, gives 1. Anything else, including "asc", gives 0.
     */
    private byte toSLMtype(String mtype){
    	if(mtype.equalsIgnoreCase("desc"))
    		return 1;
    	return 0;
    }
    
    private byte toSLType(String type){
    	Byte b = (Byte)mSortMap.get(type);
    	return b==null?(byte)43:b.byteValue();
    	
    }
    
    private byte toSLMarket(String market){
    	Byte b = (Byte)mMarketMap.get(market);
    	return b==null?(byte)9:b.byteValue();
    }
    
    private int toPeriod(String period){
    	Integer p = (Integer)mKPeriodMap.get(period);
    	return p==null?0:p.intValue();
    }
    
    
    //转换为json字符串
    //搜索结果
    private String toJsonString(ArrayList sh,ArrayList sz,ArrayList hk){
    	// remain starts at mMax. Each later group is written only while remain is positive, and it
    	// drops by sh.size() after each written group.
    	StringBuffer sb = new StringBuffer();
    	boolean preValue = false;
    	int remain = mMax;
    	sb.append(JsonStringSign);		//开始符号
    	if(sh.size()>0){
    		// Each group is capped at mMax by the helper, not by remain. With sizes 2, 4 and 3,
    		// remain goes 5 → 3 → 1, so all nine records are written.
    		toJsonString(sb,sh,mMax);
    		remain -= sh.size();
    		preValue = true;
    	}
    	if(sz.size()>0 && remain >0){
    		if(preValue == true)
    			sb.append(ValueSplit);
    		toJsonString(sb,sz,mMax);
    		remain -= sh.size();
    		preValue = true;
    	}
    	if(hk.size()>0 && remain >0){
    		if(preValue == true)
    			sb.append(ValueSplit);
    		toJsonString(sb,hk,mMax);
    		remain -= sh.size();
    		preValue = true;
    	}
    	sb.append(JsonStringSign);		//结束符号
    	return sb.toString();
    }
    
    /**
     * Writes the first min(max, size) records with "|" only between them, so an empty list writes
     * nothing.
     */
    private void toJsonString( StringBuffer sb, ArrayList list, int max){
		int size = Math.min(max, list.size());
		int i = 0;
		while(i<size){
			toJsonString(sb,(StockInfo)list.get(i++));
			if(i<size)
				sb.append(ValueSplit);
		}
	}
    
    //KLine
    private String toJsonString(KPoint[] points, StockInfo stock){
    	// Shape: {kLineData:"points",stockInfo:ZQJC"name",ZQDM"code"}.
    	StringBuffer sb = new StringBuffer(JsonBegin);
    	sb.append(JsonKPointBegin);
    	// Each point carries the stock's output key as its last field.
    	toJsonString(sb,points,getIndex(stock.code, stock.getMarket()),stock.decNum);
    	sb.append(JsonSplit);
    	sb.append(JsonStockInfoBegin);
    	toJsonStringForK(sb,stock);
    	sb.append(JsonEnd);
    	return sb.toString();
    }
    /**
     * The points are written from the last array element to the first, so the output order is the
     * reverse of the server order.
     */
    private void toJsonString(StringBuffer sb,KPoint[] points,String stockCode,int decNum){
    	sb.append(JsonStringSign);		//开始符号
    	int size = points.length;
    	float pricePre = 0;
    	// The first point written has no earlier close, so its own open is used as the base. Its
    	// change is close minus open.
    	if(size >0)
    		pricePre = points[size-1].nOpen;
		for(int i=size-1;i>=0;){
			toJsonString(sb,points[i--],stockCode,pricePre,decNum);
			// After the call, i+1 indexes the point just written. Its close becomes the base for
			// the next point. Example: close 10.50 then close 10.29 gives change -0.21 and -2.00%.
			pricePre = points[i+1].nCur;
			if(i>=0)
				sb.append(ValueSplit);
		}
    	sb.append(JsonStringSign);		//结束符号
    }
    //排行
    private String toJsonString(StockPrice[] prices,int id){
    	// Shape: {content:"records",count:total}.
    	StringBuffer sb = new StringBuffer(JsonBegin);
    	sb.append(JsonRankBegin);
    	toJsonString(sb,prices);
    	sb.append(JsonSplit);
    	sb.append(JsonRankCountBegin);
    	sb.append(id);
    	sb.append(JsonEnd);
    	return sb.toString();
    }
    
    private String toJsonString(MinPoint[] mins,PriceData pr,StockInfo stock){
    	// Shape: {minutehqdata:"points",sshqdata:"snapshot",stockInfo:"name,code,type"}.
    	StringBuffer sb = new StringBuffer(JsonBegin);
    	sb.append(JsonMinLineBegin);
    	toJsonString(sb,mins,stock.decNum);
    	sb.append(JsonSplit);
    	sb.append(JsonPriceDataBegin);
    	toJsonString(sb,pr,stock.decNum);
    	sb.append(JsonSplit);
    	sb.append(JsonStockInfoBegin);
    	toJsonStringForMinline(sb, stock);
    	sb.append(JsonEnd);
    	return sb.toString();
    }
    private void toJsonString(StringBuffer sb,MinPoint[] mins,int decNum){
    	sb.append(JsonStringSign);		//开始符号
    	int i = 0,len = mins.length;
		for(;i<len;){
			// The array position is passed as the point's index. That index also sets the time
			// field through getTime.
			toJsonString(sb,mins[i++],i-1,decNum);
			if( i<len )
				sb.append(ValueSplit);
		}
    	sb.append(JsonStringSign);		//结束符号	
    }
    
    private String toJsonString(StockPrice[] prices){
    	StringBuffer sb = new StringBuffer();
    	toJsonString(sb,prices);
    	return sb.toString();
    }
    /**
     * Writes a quoted, "|"-separated list. An empty array gives a pair of quotes with nothing
     * between them.
     */
    private void toJsonString(StringBuffer sb,StockPrice[] prices){
    	sb.append(JsonStringSign);		//开始符号
		int i = 0,len = prices.length;
		for(;i<len;){
			toJsonString(sb,prices[i++]);
			if( i<len )
				sb.append(ValueSplit);
		}
		sb.append(JsonStringSign);		//结束符号	
	}
    
    //price data 转化为string
    private void toJsonString(StringBuffer sb, PriceData pr, int decNum){
    	// Field order is fixed: previous close, open, last, volume, amount, high, low, change and
    	// percent, inside and outside volume, nExePrice, five ask prices and volumes, five bid
    	// prices and volumes, then ",,,".
    	sb.append(JsonStringSign);		//开始符号
    	sb.append(formatPrice(pr.nPre,decNum));
    	
    	sb.append(JsonSplit);
    	sb.append(formatPrice(pr.nOpen,decNum));
    	
    	sb.append(JsonSplit);
    	sb.append(formatPrice(pr.nCur,decNum));
    	
    	sb.append(JsonSplit);
    	sb.append(pr.lVol);
    	
    	sb.append(JsonSplit);
    	sb.append(pr.lSum);
    	
    	sb.append(JsonSplit);
    	sb.append(formatPrice(pr.nHigh,decNum));
    	
    	sb.append(JsonSplit);
    	sb.append(formatPrice(pr.nLow,decNum));
    	
    	sb.append(JsonSplit);
    	// Change and the five price levels use the stock's decimals. Percent fields always use 2
    	// decimals.
    	sb.append(formatPrice(pr.getUpDown(),decNum));
    	
    	sb.append(JsonSplit);
    	// getPriceLimit is scaled by 100 before formatting. A ratio of 0.0345 prints as 3.45.
    	sb.append(formatPrice(pr.getPriceLimit()*100,2));
    	
    	sb.append(JsonSplit);
    	sb.append(pr.lInSide);
    	
    	sb.append(JsonSplit);
    	sb.append(pr.lOutSide);
    	
    	sb.append(JsonSplit);
    	sb.append(formatPrice(pr.nExePrice,2));
    	
    	sb.append(JsonSplit);
    	sb.append(formatPrice(pr.nAsk,decNum));
    	
    	sb.append(JsonSplit);
    	sb.append(formatPrice(pr.nAskPri2,decNum));
    	
    	sb.append(JsonSplit);
    	sb.append(formatPrice(pr.nAskPri3,decNum));
    	
    	sb.append(JsonSplit);
    	sb.append(formatPrice(pr.nAskPri4,decNum));
    	
    	sb.append(JsonSplit);
    	sb.append(formatPrice(pr.nAskPri5,decNum));
    	
    	sb.append(JsonSplit);
    	sb.append(pr.lAskVol1);
    	
    	sb.append(JsonSplit);
    	sb.append(pr.lAskVol2);
    	
    	sb.append(JsonSplit);
    	sb.append(pr.lAskVol3);
    	
    	sb.append(JsonSplit);
    	sb.append(pr.lAskVol4);
    	
    	sb.append(JsonSplit);
    	sb.append(pr.lAskVol5);
    	
    	sb.append(JsonSplit);
    	sb.append(formatPrice(pr.nBid,decNum));
    	
    	sb.append(JsonSplit);
    	sb.append(formatPrice(pr.nBidPri2,decNum));
    	
    	sb.append(JsonSplit);
    	sb.append(formatPrice(pr.nBidPri3,decNum));
    	
    	sb.append(JsonSplit);
    	sb.append(formatPrice(pr.nBidPri4,decNum));
    	
    	sb.append(JsonSplit);
    	sb.append(formatPrice(pr.nBidPri5,decNum));
    	
    	sb.append(JsonSplit);
    	sb.append(pr.lBidVol1);
    	
    	sb.append(JsonSplit);
    	sb.append(pr.lBidVol2);
    	
    	sb.append(JsonSplit);
    	sb.append(pr.lBidVol3);
    	
    	sb.append(JsonSplit);
    	sb.append(pr.lBidVol4);
    	
    	sb.append(JsonSplit);
    	sb.append(pr.lBidVol5);
    	
    	sb.append(JsonSplit);
    	sb.append(",,");
    	
    	
    	sb.append(JsonStringSign);		//结束符号
    }
  	
    
    /**
     * Record: index, price, average price, volume, amount, time, then three empty trailing fields.
     */
    private void toJsonString(StringBuffer sb,MinPoint point,int index,int decNum){
    	sb.append(index);
        sb.append(JsonSplit);
        sb.append(formatPrice(point.pri,decNum));
        sb.append(JsonSplit);
        sb.append(formatPrice(point.avgPri,decNum));
        sb.append(JsonSplit);
        sb.append(point.lVol);
        sb.append(JsonSplit);
        sb.append(point.lSum);
        sb.append(JsonSplit);
        sb.append(getTime(index));
    	
        sb.append(JsonSplit);
    	sb.append(",,");
    }
    
    /**
     * Record: key, name, change, last, percent with 2 decimals, code, stock type. The type may
     * need a cache lookup through isIndex.
     */
    private void toJsonString(StringBuffer sb,StockPrice price){
        sb.append(getIndex(price.stock.code, price.stock.getMarket()));
        sb.append(JsonSplit);
        sb.append(price.stock.name);
        sb.append(JsonSplit);
        sb.append(formatPrice(price.price.getUpDown(),price.stock.decNum));
        sb.append(JsonSplit);
        sb.append(formatPrice(price.price.nCur,price.stock.decNum));
        sb.append(JsonSplit);
        sb.append(formatPrice(price.price.getPriceLimit()*100,2));
        
        sb.append(JsonSplit);
        sb.append(price.stock.code);
        sb.append(JsonSplit);
        sb.append(getStockType(price.stock));
        
    }
    
    /**
     * Always exactly decNum decimals, with no grouping. Rounding follows DecimalFormat's default,
     * HALF_EVEN. The symbols come from the default locale. Example: formatPrice(1234.5, 2) gives
     * "1234.50".
     */
    private String formatPrice(double price, int decNum){
    	DecimalFormat d = new DecimalFormat();
    	d.setMaximumFractionDigits(decNum);  
    	d.setMinimumFractionDigits(decNum);  
    	d.setGroupingUsed(false);
    	return d.format(price);
    }
    private void toJsonString(StringBuffer sb,KPoint point,String stockCode, float pricePre, int decNum){
    	// Change relative to the previous close. The percent below is forced to 0 when the base is
    	// 0, which avoids dividing by zero.
    	float pri = point.nCur - pricePre;
    	
        sb.append(point.nDate);
        
        sb.append(JsonSplit);
        sb.append(formatPrice(point.nOpen,decNum));
        sb.append(JsonSplit);
        sb.append(formatPrice(point.nCur,decNum));
        sb.append(JsonSplit);
        sb.append(formatPrice(point.nHigh,decNum));
        sb.append(JsonSplit);
        sb.append(formatPrice(point.nLow,decNum));
        
        sb.append(JsonSplit);
        sb.append(formatPrice(pri,decNum));
        sb.append(JsonSplit);
        sb.append(formatPrice((pricePre!=0?pri/pricePre:0)*100,2));
        
        sb.append(JsonSplit);
        // Volume, amount and the volume averages are formatted with the price decimals, not as
        // integers.
        sb.append(formatPrice(point.lVol,decNum));
        sb.append(JsonSplit);
        sb.append(formatPrice(point.nAvg5,decNum));
        sb.append(JsonSplit);
        sb.append(formatPrice(point.nAvg10,decNum));
        sb.append(JsonSplit);
        sb.append(formatPrice(point.nAvg20,decNum));
        sb.append(JsonSplit);
        sb.append(formatPrice(point.nAvg60,decNum));
        sb.append(JsonSplit);
        sb.append(formatPrice(point.lVol5,decNum));
        sb.append(JsonSplit);
        sb.append(formatPrice(point.lVol10,decNum));
        
        sb.append(JsonSplit);
        // Pads the record with empty fields before amount and code. Consumers depend on these
        // positions.
        sb.append(",,,,,,,,,");
        
        sb.append(JsonSplit);
        sb.append(formatPrice(point.lSum,decNum));
        sb.append(JsonSplit);
        sb.append(stockCode);
        
    }
    
    /**
     * Search record: key, code, upper-cased pinyin, name.
     */
    private void toJsonString(StringBuffer sb,StockInfo info){
    	sb.append(getIndex(info.code, info.getMarket()));
        sb.append(JsonSplit);
        sb.append(info.code);
        sb.append(JsonSplit);
        sb.append(info.namePY.toUpperCase());
        sb.append(JsonSplit);
        sb.append(info.name);
    }

    //K线个股信息转化
    private void toJsonStringForK(StringBuffer sb, StockInfo info){
    	// Writes ZQJC"name",ZQDM"code". There is no colon between label and value.
    	sb.append(JsonKStockNameBegin);
    	sb.append(JsonStringSign);
    	sb.append(info.name);
    	sb.append(JsonStringSign);
    	sb.append(JsonSplit);
    	sb.append(JsonKStockCodeBegin);
    	sb.append(JsonStringSign);
    	sb.append(info.code);
    	sb.append(JsonStringSign);
    }
    
    //metainfo转化
    private void toJsonStringForMinline(StringBuffer sb, StockInfo info){
    	// Writes one quoted string: name, code and stock type.
    	sb.append(JsonStringSign);		//开始符号
    	sb.append(info.name);
    	sb.append(JsonSplit);
    	sb.append(info.code);
    	sb.append(JsonSplit);
    	sb.append(getStockType(info));
    	sb.append(JsonStringSign);		//结束符号
    }
    
    //获取stockType
    //上证：sh 深证：sz 港股: hk 指数 zs
    private String getStockType(StockInfo info){
    	// The index check comes first, so an index in a known market reports "zs" rather than its
    	// market prefix.
    	if(isIndex(info))
    		return IndexSign;
    	short market = info.getMarket();
    	if(market == PackDefine.MARKET_SH)
    		return Market_SH;
    	if(market == PackDefine.MARKET_SZ)
    		return Market_SZ;
    	if(market == PackDefine.MARKET_HK)
    		return Market_HK;
    	// For a market outside the three known ones, the result is the numeric market code.
    	return String.valueOf(info.getMarket());	//若不是以上三个，直接返回市场代码
    }
    
    /**
     * The entry's own style is checked first. Otherwise the cached entry with the same market and
     * code decides. An empty cache means only the entry's own style counts.
     */
    private boolean isIndex(StockInfo info){
    	if(info.getStyle() == 1)
    		return true;
    	StockInfo in = getStockAsSearch(info.code, info.getMarket());
    	if(in != null && in.getStyle() == 1)
    		return true;
    	else 
    		return false;
    }
    
    //stockinfo
    private StockInfo getStockAsSearch(final String stockCode, short market){
    	// Returns null on an empty cache without starting a refresh, unlike getStockId.
    	if(mCodeHash == null || mCodeHash.size() == 0)
    		return null;
    	return (StockInfo)mCodeHash.get(getIndex(stockCode,market));
    }
    
    
    
    
    /**
     * Maps a minute index to a time value. Indexes 0 to 120 map to 570 to 690. Later indexes map
     * to 660 plus the index, so 121 gives 781.
     */
    private int getTime(int index){
    	if(index<=120)
    		return 570 + index;
    	else
    		return 720+60+ index-120;
    }


	
	/**
	 * @param stockCode 股票id
	 * @return 个股五档数据
	 */
	public String getWDdata(String stockCode) {
		// stockCode must be a cache key exactly as getIndex builds it. Unknown codes return null
		// before any request.
		String stockId = getStockId(stockCode);
		if (stockId == null || stockId.length() == 0) {
			return null;
		}
		// The minute-line request is used only to get its price snapshot and stock info. The
		// points are ignored.
		MinLineAsk ask = new MinLineAsk();
		ask.stock = toSLStock(stockId);
		if (ask.stock == null) {
			return null;
		}
		try {
			MinLineResponse res = (MinLineResponse) mOper.getResponse(ask);
			if (!res.isOk()) {
				return null;
			}
			return toWdDataString(res.stock, res.price);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	
	}
	
	/**
	 * Returns null when the response lacks either part.
	 */
	private String toWdDataString(StockInfo info, PriceData data) {
		if (data == null || info == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		toWdDataString(sb, info, data);
		return sb.toString();
	}
	
	private void toWdDataString(StringBuffer sb, StockInfo info, PriceData data) {
		sb.append("{");
		// Single-quoted object. SCDM holds the raw numeric market, not the text prefix.
		sb.append("'SCDM':'" + info.getMarket() + "'");
		sb.append(",");
		sb.append("'ZQJC':'" + info.name + "'");
		sb.append(",");
		sb.append("'ZQDM':'" + info.code + "'");
		sb.append(",");
		sb.append("'XJ':'" + formatPrice(data.nCur, info.decNum) + "'");
		sb.append(",");
		// The limit prices are fixed at ±10% of the previous close for every stock. For example, a
		// previous close of 10.00 gives ZT 11.00 and DT 9.00.
		sb.append("'ZT':'" + formatPrice(data.nPre * 1.1, info.decNum) + "'");
		sb.append(",");
		sb.append("'DT':'" + formatPrice(data.nPre * 0.9, info.decNum) + "'");
		sb.append(",");
		sb.append("'ZRSP':'" + formatPrice(data.nPre, info.decNum) + "'");
		sb.append(",");
		// Prefix BJ holds the ask side (nAsk…) and prefix SJ holds the bid side.
		sb.append("'BJW1':'" + formatPrice(data.nAsk, info.decNum) + "'");
		sb.append(",");
		sb.append("'BJW2':'" + formatPrice(data.nAskPri2, info.decNum) + "'");
		sb.append(",");
		sb.append("'BJW3':'" + formatPrice(data.nAskPri3, info.decNum) + "'");
		sb.append(",");
		sb.append("'BJW4':'" + formatPrice(data.nAskPri4, info.decNum) + "'");
		sb.append(",");
		sb.append("'BJW5':'" + formatPrice(data.nAskPri5, info.decNum) + "'");
		sb.append(",");
		sb.append("'BSL1':'" + data.lAskVol1 + "'");
		sb.append(",");
		sb.append("'BSL2':'" + data.lAskVol2 + "'");
		sb.append(",");
		sb.append("'BSL3':'" + data.lAskVol3 + "'");
		sb.append(",");
		sb.append("'BSL4':'" + data.lAskVol4 + "'");
		sb.append(",");
		sb.append("'BSL5':'" + data.lAskVol5 + "'");
		sb.append(",");
		sb.append("'SJW1':'" + formatPrice(data.nBid, info.decNum) + "'");
		sb.append(",");
		sb.append("'SJW2':'" + formatPrice(data.nBidPri2, info.decNum) + "'");
		sb.append(",");
		sb.append("'SJW3':'" + formatPrice(data.nBidPri3, info.decNum) + "'");
		sb.append(",");
		sb.append("'SJW4':'" + formatPrice(data.nBidPri4, info.decNum) + "'");
		sb.append(",");
		sb.append("'SJW5':'" + formatPrice(data.nBidPri5, info.decNum) + "'");
		sb.append(",");
		sb.append("'SSL1':'" + data.lBidVol1 + "'");
		sb.append(",");
		sb.append("'SSL2':'" + data.lBidVol2 + "'");
		sb.append(",");
		sb.append("'SSL3':'" + data.lBidVol3 + "'");
		sb.append(",");
		sb.append("'SSL4':'" + data.lBidVol4 + "'");
		sb.append(",");
		sb.append("'SSL5':'" + data.lBidVol5 + "'");
		sb.append("}");		
	}
	
	/**
	 * 
	 * 获取所有股票代码表
	 */
	public String getAllStock() {
		// A cold cache is filled synchronously. If that refresh fails, the result is "" rather
		// than null.
		if (mCodeList == null || mCodeList.size() == 0) {
			if (!upDateCodeList()) {
				return "";
			}
		}
		// Takes a local reference. A concurrent refresh publishes a new list and does not touch
		// this one.
		ArrayList list = mCodeList;
		StringBuffer sb = new StringBuffer();
		Iterator iter = list.iterator();
		StockInfo info;
		while (iter.hasNext()) {
			info = (StockInfo) iter.next();
			// Record: key, name, type, separated by "|".
			sb.append(getIndex(info.code, info.getMarket()));
			sb.append(JsonSplit);
			sb.append(info.name);
			sb.append(JsonSplit);
			sb.append(getStockType(info));
			if (iter.hasNext()) {
				sb.append("|");
			}
		}
		return sb.toString();
	}

	
	/**
	 * 多支股票价格
	 * @param stockCodes 集合， 股票代码以逗号间隔
	 * @return 多支股票价格
	 */
	public String getStockPrice(String stockCodes) {
		// All codes must be cache keys. One unknown code makes the whole call return null.
		if (stockCodes == null || stockCodes.length() == 0) {
			return null;
		}
		String[] stocks = stockCodes.split(",");
		// Rebuilds the comma list from the checked ids, so toPriceAsk gets the same keys back.
		String stockIds = "";
		String stockId;
		for (int i=0; i<stocks.length; i++) {
			stockId = getStockId(stocks[i]);
			if (stockId == null || stockId.length() == 0) {
				return null;
			}
			stockIds += stockId;
			if (i<stocks.length-1) {
				stockIds += ",";
			}
		}
		StocksPriceAsk ask = toPriceAsk(stockIds);
		if( ask == null)
			return null;
		try {
			StocksPriceResponse res = (StocksPriceResponse)mOper.getResponse(ask);
			if( !res.isOk() )
				return null;
			return toStockPriceData(res.stocks);
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Record: bare code, name, last, previous close. An empty or null response gives null.
	 */
	private String toStockPriceData(StockPrice[] prices) {
		if (prices == null || prices.length == 0) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		int len = prices.length;
		for (int i=0; i<len; i++) {
			sb.append(prices[i].stock.code);
			sb.append(JsonSplit);
			sb.append(prices[i].stock.name);
			sb.append(JsonSplit);
			sb.append(formatPrice(prices[i].price.nCur,prices[i].stock.decNum));
			sb.append(JsonSplit);
			sb.append(formatPrice(prices[i].price.nPre,prices[i].stock.decNum));
			if (i<len-1) {
				sb.append(ValueSplit);
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * 多支个股的5档买卖报价 + 最新价 + 昨收
	 * @param stockCodes 集合， 股票代码以逗号间隔
	 */
	public String getStockDetailPrice(String stockCodes) {
		// Same id check as getStockPrice. Any unknown key rejects the whole request.
		if (stockCodes == null || stockCodes.length() == 0) {
			return null;
		}
		String[] stocks = stockCodes.split(",");
		String stockIds = "";
		String stockId;
		for (int i=0; i<stocks.length; i++) {
			stockId = getStockId(stocks[i]);
			if (stockId == null || stockId.length() == 0) {
				return null;
			}
			stockIds += stockId;
			if (i<stocks.length-1) {
				stockIds += ",";
			}
		}
		StocksPriceAsk ask = toPriceAsk(stockIds);
		if( ask == null)
			return null;
		try {
			StocksPriceResponse res = (StocksPriceResponse)mOper.getResponse(ask);
			if( !res.isOk() )
				return null;
			return toStockDetailPriceData(res.stocks);
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Record: code, name, previous close, last, five ask prices, then five bid prices. There are
	 * no volumes.
	 */
	private String toStockDetailPriceData(StockPrice[] prices) {
		if (prices == null || prices.length == 0) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		int len = prices.length;
		for (int i=0; i<len; i++) {
			sb.append(prices[i].stock.code);
			sb.append(JsonSplit);
			sb.append(prices[i].stock.name);
			sb.append(JsonSplit);
			sb.append(formatPrice(prices[i].price.nPre,prices[i].stock.decNum));
			sb.append(JsonSplit);
			sb.append(formatPrice(prices[i].price.nCur,prices[i].stock.decNum));
			sb.append(JsonSplit);
			sb.append(formatPrice(prices[i].price.nAsk,prices[i].stock.decNum));
			sb.append(JsonSplit);
			sb.append(formatPrice(prices[i].price.nAskPri2,prices[i].stock.decNum));
			sb.append(JsonSplit);
			sb.append(formatPrice(prices[i].price.nAskPri3,prices[i].stock.decNum));
			sb.append(JsonSplit);
			sb.append(formatPrice(prices[i].price.nAskPri4,prices[i].stock.decNum));
			sb.append(JsonSplit);
			sb.append(formatPrice(prices[i].price.nAskPri5,prices[i].stock.decNum));
			sb.append(JsonSplit);
			sb.append(formatPrice(prices[i].price.nBid,prices[i].stock.decNum));
			sb.append(JsonSplit);
			sb.append(formatPrice(prices[i].price.nBidPri2,prices[i].stock.decNum));
			sb.append(JsonSplit);
			sb.append(formatPrice(prices[i].price.nBidPri3,prices[i].stock.decNum));
			sb.append(JsonSplit);
			sb.append(formatPrice(prices[i].price.nBidPri4,prices[i].stock.decNum));
			sb.append(JsonSplit);
			sb.append(formatPrice(prices[i].price.nBidPri5,prices[i].stock.decNum));
			if (i<len-1) {
				sb.append(ValueSplit);
			}
		}
		return sb.toString();
	}
	
	// 判断个股id是否存在
	private String getStockId(String stockCode) {
		// 更新本地股票库
		if (mCodeHash == null || mCodeHash.size() == 0) {
			if (!upDateCodeList()) {
				return null;
			}
		}
		// Exact-case HashMap lookup. Returns the input unchanged when it is a known key, otherwise
		// null.
		Object obj = mCodeHash.get(stockCode);
		if (obj != null) {
			return stockCode;
		}
		return null;
	}
}
