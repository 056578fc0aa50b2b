package com.elrotro.wtrade.quoteadapt.oper.quote.pack;

/**
 * Wire constants for the quote protocol: market ids, request function numbers, ranking boards and
 * ranking sort types. Several values repeat across groups, so a number only means something
 * together with the field it is written to.
 */
public class PackDefine 
{
	public static final byte TYPE_ALL=1;/*系统类型*/
	public static final byte VER=2;
	public static final  short MARKET_SH=1;//上海
	public static final  short MARKET_SZ=2;
	public static final  short MARKET_QH=4;//期货
	/**
	 * MARKET_HK_SL and MARKET_SB_SL are the wire ids; PackTool.market_NToL maps them to MARKET_HK
	 * and MARKET_SB on read, and market_LToN maps them back on write.
	 */
	public static final  short MARKET_HK_SL=24;
	public static final  short MARKET_HK=8;//香港市场
	public static final  short MARKET_GZ=22;//跟子香港合并
	/**
	 * Shares the value 8 with MARKET_HK, so 8 is the local Hong Kong id but the wire id for this
	 * market; convert through PackTool rather than comparing raw values.
	 */
	public static final  short MARKET_SB_SL=8;
	public static final  short MARKET_SB=16;//新三板合

	//请求类别
	public static final byte RQS_INIT=1;//初始化字典
	/**
	 * Request function numbers, written as the function byte of the request header by
	 * PackTool.writeCode.
	 */
	public static final byte RQS_MIN=41;//分钟线
	public static final byte RQS_SEL=43;//查询行情
	public static final byte RQS_CYC_DAY=33;//日线
	public static final byte RQS_CYC_1M=34;//1分钟线
	public static final byte RQS_CYC_5M=35;//5分钟线
	public static final byte RQS_CYC_15M=36;//15分钟线
	public static final byte RQS_CYC_30M=37;//30分钟线
	public static final byte RQS_CYC_60M=38;//60分钟线
	public static final byte RQS_CYC_WEK=39;//周
	public static final byte RQS_CYC_MON=40;//月
	public static final byte RQS_RT=32;//分时
	public static final byte RQS_DETAIL=42;//走势
	public static final byte RQS_TAXIS=44;//排序
	public static final byte RQS_TAXIS_BOARDINDEX = 51;    //查询板块指数
	/**
	 * Same value as RQS_TAXIS_BOARDINDEX.
	 */
	public static final byte RQS_REV=52;//填充包
	public static final byte RQS_INDEX_HS=47;//查询指数
	public static final byte RQS_MIN_PRICE=48;//查询分时价
	public static final byte RQS_HISMIN=49;
	public static final byte RQS_INDEX_HK=50;//查询香港指数
	public static final byte RQS_TEST=0;
	

	//排序请求
	public static final byte RQS_TAXIS_B_SH_A=10;//上海market val=A 股
	public static final byte RQS_TAXIS_B_SH_B=11;//上海market val=A B股
	public static final byte RQS_TAXIS_B_SH_BOND=12;//上海market val=A 债卷
	public static final byte RQS_TAXIS_B_SH_FUND=13;//上海market val=A 基金
    public static final byte RQS_TAXIS_B_SH_ETF =33;  //上海 ETF 基金

    public static final byte RQS_TAXIS_B_SZ_A=20;//深圳market val=A 股
	public static final byte RQS_TAXIS_B_SZ_B=21;//深圳market val=A B股
	public static final byte RQS_TAXIS_B_SZ_BOND=22;//深圳market val=A 债卷
	public static final byte RQS_TAXIS_B_SZ_FUND=23;//深圳market val=A 基金
	public static final byte RQS_TAXIS_B_SZ_CY = 35;    //深圳market val=A 创业板
	public static final byte RQS_TAXIS_B_SZ_ZX=31;//深圳market val=A 中小板
	public static final byte RQS_TAXIS_B_SZ_SB=32;//深圳market val=A 中小板
    public static final byte RQS_TAXIS_B_SZ_LOF = 34;    //深圳 LOF基金


	public static final byte RQS_TAXIS_B_HSS=30;//排行涨幅榜等  market val=S（// S:沪深A，S0沪A，S1深A，S2中小，S3创业，S4沪B 深B，S5深B,S6基金), MT:2, I;1,K:2;L:开始;M:记录数'S'

    public static final byte RQS_TAXIS_B_HSA = 9;   //沪深A股排行

	public static final byte RQS_TAXIS_B_HK=51;//市场val = h
	public static final byte RQS_TAXIS_B_HK_CY=57;//香港-创业板

	//排序类型
	public static final byte RQS_TAXIS_S_SCALE_AS=10;//涨跌幅升序
	public static final byte RQS_TAXIS_S_SCALE_DES=11;//涨跌幅降序
	public static final byte RQS_TAXIS_S_VOL_AS=20;//量比升序
	public static final byte RQS_TAXIS_S_SUM_AS=30;//量比升序
	public static final byte RQS_TAXIS_S_VR_AS=41;//量比
	public static final byte RQS_TAXIS_S_ENT_AS=42;//换手率
	public static final byte RQS_TAXIS_S_NP_AS=43;//股价
	public static final byte RQS_TAXIS_S_NV_AS=44;//总量
	public static final byte RQS_TAXIS_S_EP_AS=45;//盈利
	public static final byte RQS_TAXIS_S_SWAP_AS=46;
	public static final byte RQS_TAXIS_S_VELO_AS=47;//估值
	public static final byte RQS_TAXIS_S_SW_AS=48;//私望
}
