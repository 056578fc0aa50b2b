/*
 * Splits a stock-price ask holding more than MAX_STOCK stocks into batches of MAX_STOCK. Each
 * batch goes through CMSServerlet.getResponse after the ask's start and count window is moved.
 * Each batch's prices are copied into one array indexed by the stock's position in the full list.
 * A batch that throws or fails is filled with placeholder entries holding only the stock's code
 * and type and an empty PriceData. Every other ask goes straight to the parent.
 */
package com.elrotro.wtrade.quoteadapt.oper.quote.serverlet;

import com.elrotro.wtrade.quoteadapt.oper.base.IAsk;
import com.elrotro.wtrade.quoteadapt.oper.base.IResponse;
import com.elrotro.wtrade.quoteadapt.oper.execption.CMSExecption;
import com.elrotro.wtrade.quoteadapt.oper.quote.Ask;
import com.elrotro.wtrade.quoteadapt.oper.quote.Response;
import com.elrotro.wtrade.quoteadapt.oper.quote.mode;
import com.elrotro.wtrade.quoteadapt.oper.serverlet.CMSServerlet;

/**
 * 行情服务
 * 
 */
public class QuoteService extends CMSServerlet {
    /**
     * Largest number of stocks sent in one request; only longer lists are split.
     */
    private static final int MAX_STOCK = 300;

    public IResponse getResponse(IAsk ask) throws CMSExecption {
        if ((ask instanceof Ask.StocksPriceAsk)
                && ((Ask.StocksPriceAsk) ask).stock != null
                && ((Ask.StocksPriceAsk) ask).stock.size() > MAX_STOCK) {
            Ask.StocksPriceAsk ask1 = (Ask.StocksPriceAsk) ask;
            // The combined response is built from the ask itself and returned after every batch
            // has been merged.
            Response.StocksPriceResponse all = (Response.StocksPriceResponse) ask1.getResponse();
            all.stocks = new mode.StockPrice[ask1.stock.size()];
            // Ceiling division: 650 stocks give (650 + 299) / 300 = 3 batches, starting at 0, 300
            // and 600.
            int count = (ask1.stock.size() + MAX_STOCK - 1) / MAX_STOCK;
            for (int i = 0; i < count; i++) {
                // The same ask object is reused for every batch, so start and count keep the last
                // batch's values after the loop.
                ask1.start = i * MAX_STOCK;
                ask1.count = MAX_STOCK;
                Response.StocksPriceResponse mResponse = null;
                try {
                    // An exception in one batch is printed and handled as a failed batch, so the
                    // remaining batches still run.
                    mResponse = (Response.StocksPriceResponse) super.getResponse(ask1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mResponse != null && mResponse.isOk()) {
                    int c = mResponse.stocks.length;
                    for (int k = 0; k < c; k++) {
                        // Results land at their position in the full list, so the second batch's
                        // first price goes to index 300.
                        all.stocks[ask1.start + k] = mResponse.stocks[k];
                    }
                } else {
                    // the last batch may hold fewer than MAX_STOCK stocks
                    int c = Math.min(ask1.count, ask1.stock.size() - ask1.start);
                    for (int k = 0; k < c; k++) {
                        mode.Stock stock = ask1.stock.get(ask1.start + k);
                        // A placeholder echoes the requested code and type, so the slot is filled
                        // even without price data.
                        mode.StockPrice sp = new mode.StockPrice();
                        sp.stock = new mode.StockInfo();
                        sp.stock.code = stock.code;
                        sp.stock.type = stock.type;
                        sp.price = new mode.PriceData();
                        all.stocks[ask1.start + k] = sp;
                    }
                }
            }
            return all;
        } else {
            // Short lists and any other ask type go through the parent unchanged.
            return super.getResponse(ask);
        }

    }
}
