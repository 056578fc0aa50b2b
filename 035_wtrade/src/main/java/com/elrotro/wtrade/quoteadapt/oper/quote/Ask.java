/*
 * Each nested ask holds the parameters of one quote query, and its getResponse creates the
 * matching Response subclass. Code that holds only an IAsk can therefore get a correctly typed
 * empty result to fill in. StocksPriceAsk must have checkParam called once stock is set, so that
 * start and count fall within the list.
 */
package com.elrotro.wtrade.quoteadapt.oper.quote;

import com.elrotro.wtrade.quoteadapt.oper.base.IAsk;
import com.elrotro.wtrade.quoteadapt.oper.base.IResponse;

import java.util.ArrayList;

public class Ask {

	// 行情请求的基类
	public abstract static class IQuoteAsk extends IAsk {

	}

	public static class StocksPriceAsk extends IQuoteAsk {
		
		public static final int T_SEL = 0;
		public static final int T_HS_INDEX = 1;
		public static final int T_HK_INDEX = 2;

		public ArrayList<mode.Stock> stock;

		public int type;
		
		public int start = 0;
		/**
		 * -1 means the rest of the list; checkParam replaces it with a real count.
		 */
		public int count = -1;
		
		public StocksPriceAsk(int type) {
			this.type = type;
		}

		@Override
		public IResponse getResponse() {
			return new Response.StocksPriceResponse(this);
		}
		
		/**
		 * Example with 5 stocks, start 7 and count -1: start becomes 4 and count becomes 1, while
		 * start 1 and count 2 stay as they are. An empty list ends with start 0 and count 0,
		 * because the second check undoes the -1 set by the first. stock must be non-null.
		 */
		public void checkParam(){
			int size = stock.size();
			if(start>=size)start = size -1;
			if(start<=0)start = 0;
			if(count <=0 || start + count >=size)
				count = size -start;
		}
	}

	public static class TaxisAsk extends IQuoteAsk {
		public byte nMarket;
		public byte nType;

		public byte nMType;
		public short nPageNum;
		public short nSize;

		public TaxisAsk() {
		}

		/**
		 * Page and size arrive as byte and are widened to short, so this constructor only passes
		 * values from -128 to 127.
		 */
		public TaxisAsk(byte nMarket, byte nType, byte nMType, byte nPage, byte nSize) {
			this.nMarket = nMarket;
			this.nType = nType;
			this.nMType = nMType;
			this.nPageNum = nPage;
			this.nSize = nSize;
		}
		
		@Override
		public IResponse getResponse() {
			return new Response.TaxisResponse(this);
		}
	}

	public final static class MinLineAsk extends IQuoteAsk {
		public mode.Stock stock;

		@Override
		public IResponse getResponse() {
			return new Response.MinLineResponse(this);
		}
	}

	public static class KLineAsk extends IQuoteAsk {
		public mode.Stock stock;
		public short num;
		public short pageNum;
		public int period;

		public KLineAsk(int period) {
			this.period = period;
		}

		@Override
		public IResponse getResponse() {
			return new Response.KLineResponse(this);
		}
	}

	public final static class DicAsk extends IQuoteAsk {
		public byte[] vertion;

		@Override
		public IResponse getResponse() {
			return new Response.DicResponse(this);
		}
	}

	public static class DealDetailAsk extends IQuoteAsk {
		
		public mode.Stock stock;
		public int count;
		
		public DealDetailAsk() {}
		
		public DealDetailAsk(mode.Stock stock,int count){
			this.stock = stock;
			this.count = count;
		}

		@Override
		public IResponse getResponse() {
			return new Response.DealDetailResponse(this);
		}
	}
}
