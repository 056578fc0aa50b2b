/*
 * Plain data holders for quote data: stock identity, price snapshots, K-line and intraday points,
 * trade ticks and dictionary updates. Stock packs two 16-bit values into its int type, market in
 * the high half and style in the low half, and reads and writes them only through its getters and
 * setters. PriceData derives its change and change ratio from nCur and nPre.
 */
package com.elrotro.wtrade.quoteadapt.oper.quote;

import java.io.Serializable;

public class mode {
	public static class Stock {
		public String code;
		public int type;

		public short getMarket() {
			// The unsigned shift brings down the high half; type 0x00030001 gives market 3.
			return (short) (type >>> 16);
		}

		public void setMarket(short m) {
			// The low 16 bits are kept and the market is shifted into the high half, so type
			// 0x00030001 with m 5 becomes 0x00050001.
			type = (type & 0x0000ffff) + (m << 16);
		}

		public short getStyle() {
			return (short) (type & 0x0000ffff);
		}

		public void setStyle(short s) {
			// s is added as a sign-extended int, so only a non-negative style leaves the market
			// bits unchanged; 0x00030001 with s 2 becomes 0x00030002.
			type = (type & 0xffff0000) + s;
		}

	}

	public static class StockInfo extends Stock {
		public String name;
		public String namePY;
		public int decNum;
	}

	public static class UpDateType {
		/**
		 * Codes for UpDateStockInfo.action.
		 */
		public final static int ADD = 0;
		public final static int UPDATE = 1;
		public final static int DEL = 2;
	}

	public static class UpDateStockInfo {
		public StockInfo stock;
		public int action;
	}

	// 报价
	public static class PriceData {
		public float nPre;
		public float nOpen;
		public float nHigh;
		public float nLow;
		public float nCur;
		public float nAsk;
		public float nBid;
		public long lVol;
		public long lSum;

		public float nExePrice;
		public float nSwap;

		public long lInSide;
		public long lOutSide;

		public long lAskVol1;
		public long lBidVol1;

		public float nAskPri2;
		public long lAskVol2;
		public float nBidPri2;
		public long lBidVol2;

		public float nAskPri3;
		public long lAskVol3;
		public float nBidPri3;
		public long lBidVol3;

		public float nAskPri4;
		public long lAskVol4;
		public float nBidPri4;
		public long lBidVol4;

		public float nAskPri5;
		public long lAskVol5;
		public float nBidPri5;
		public long lBidVol5;

		public float nVolRate;
		public float nVelo;
		public long lCurVol;

		public float nWeibi;

		public float getUpDown() {
			// A current price of 0 yields 0 rather than minus nPre; nPre 10 and nCur 11 give 1.
			return nCur == 0 ? 0 : nCur - nPre;
		}

		public float getPriceLimit() {
			// The result is a fraction, not a percent: nPre 10 and nCur 11 give 0.1. When nPre is
			// 0 the method returns 0 instead of dividing.
			return nPre != 0 ? (getUpDown() / nPre) : 0;
		}
	}

	public static class StockPrice {
		public StockInfo stock;
		public PriceData price;
	}

	// 日线或周期信息
	public static class KPeriod {
		public static final int Day = 0;
		public static final int Month = 1;
		public static final int Week = 2;
		public static final int Min1 = 3;
		public static final int Min5 = 4;
		public static final int Min15 = 5;
		public static final int Min30 = 6;
		public static final int Min60 = 7;
	}

	public static class KPoint {
		public int nDate;
		public float nOpen;
		public float nHigh;
		public float nLow;
		public float nCur;
		public double lSum;
		public double lVol;

		public double lVol5;
		public double lVol10;

		public float nAvg5;
		public float nAvg10;
		public float nAvg20;
		public float nAvg60;
		public float nAvg120;
		public float nAvg240;

		public float nSwap;

		public float nPre;

		/**
		 * Compares the date, prices, volumes and the 5, 10, 20 and 60 averages only. nAvg120,
		 * nAvg240, nSwap and nPre are ignored, so points that differ only in those fields count as
		 * equal. A null point throws NullPointerException.
		 */
		public boolean isEqual(KPoint point) {
			if (nDate != point.nDate || nCur != point.nCur || nOpen != point.nOpen
					|| nHigh != point.nHigh || nLow != point.nLow || lSum != point.lSum
					|| lVol != point.lVol || lVol5 != point.lVol5 || lVol10 != point.lVol10
					|| nAvg5 != point.nAvg5 || nAvg10 != point.nAvg10 || nAvg20 != point.nAvg20
					|| nAvg60 != point.nAvg60)
					return false;
			return true;
		}
	}

	// 当日信息
	public static class MinPoint {
		public long lSum;
		public long lVol;

		public float pri;
		public float avgPri;

		public float nHigh;
		public float nLow;

	}

	// 成交信息
	public static class DealDetailPoint {
		public int nDate;
		public float nPri;
		public long lVol;
		public char sWind;
	}
	
	/**
	 * Serializable holder of stock fields that keeps market as a separate field next to type.
	 */
	public static class StockSerializable implements Serializable{
		public String code;
		public int type;
		public short market;
		public String name;
	}
}
