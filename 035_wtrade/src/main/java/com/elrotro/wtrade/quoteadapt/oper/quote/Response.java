/*
 * Result types that match each quote ask. Each concrete response overrides isOk to judge success
 * by which payload fields were filled rather than by a status code. A response is therefore usable
 * only when all of its required fields are non-null.
 */
package com.elrotro.wtrade.quoteadapt.oper.quote;

import com.elrotro.wtrade.quoteadapt.oper.base.IAsk;
import com.elrotro.wtrade.quoteadapt.oper.base.IResponse;

public class Response {
	public abstract static class IQuoteResponse extends IResponse
	{
		public IQuoteResponse(IAsk ask)
		{
			super(ask);
		}
	}
	public static class StocksPriceResponse extends IQuoteResponse
	{
		public mode.StockPrice[] stocks;
		
		public boolean isDataReal = false;
			
		public StocksPriceResponse(IAsk ask)
		{
			super(ask);
		}
		
		@Override
		public boolean isOk(){
			// A non-null array counts as success even when it is empty.
			return stocks != null;
		}
	}

	public static class TaxisResponse extends IQuoteResponse {
		
		public int nCurIndex;
		public int nTotalNum;
		
		public mode.StockPrice[] stocks;
		
		public TaxisResponse(IAsk ask)
		{
			super(ask);
		}
		
		@Override
		public boolean isOk(){
			return stocks != null;
		}
	}

	public static final class MinLineResponse extends IQuoteResponse {

		public mode.StockInfo stock;
		public mode.PriceData price;

		public mode.MinPoint[] points;
		
		public MinLineResponse(IAsk ask)
		{
			super(ask);
		}
		
		@Override
		public boolean isOk(){
			// The minute line needs all three parts: the stock info, the price snapshot and the
			// points.
			return stock !=null && points != null && price != null;
		}
	}

	public static class KLineResponse extends IQuoteResponse {

		public mode.StockInfo stock;

		public mode.KPoint[] points;
		
		public KLineResponse(IAsk ask)
		{
			super(ask);
		}
		
		@Override
		public boolean isOk(){
			// Both the stock info and the points must be present; an empty points array still
			// passes.
			return stock !=null && points != null;
		}
	}

	public final static class DicResponse extends IQuoteResponse {
		public byte[] vertion;
		public mode.UpDateStockInfo [] stocks;
		
		public DicResponse(IAsk ask)
		{
			super(ask);
		}
		
		@Override
		public boolean isOk(){
			// Only the version is required, so a null stocks array still counts as success.
			return vertion !=null;
		}
	}

	public static class DealDetailResponse extends IQuoteResponse {

		public mode.StockInfo stock;
		public int nPre;

		public mode.DealDetailPoint[] points;
		
		public DealDetailResponse(IAsk ask)
		{
			super(ask);
		}
		
		@Override
		public boolean isOk(){
			// Trade details need the stock info and the points; nPre does not affect isOk.
			return stock !=null && points != null;
		}
	}
}
