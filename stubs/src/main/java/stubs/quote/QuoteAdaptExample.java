/*
 * Example of the quote adapter library (035_wtrade's QuoteAdapt): calls each of its public calls
 * against the quote server at quote.ip / quote.port of wtrade.properties (the stand-in
 * stubs.quote.QuoteServer, started first) and prints what comes back.
 */
package stubs.quote;

import com.elrotro.wtrade.config.ConfigReader;
import com.elrotro.wtrade.quoteadapt.QuoteAdapt;

import java.util.concurrent.CountDownLatch;

public class QuoteAdaptExample {

	public static void main(String[] args) throws InterruptedException {
		QuoteAdapt adapt = QuoteAdapt.getInstance();
		adapt.setIp(ConfigReader.getString("quote.ip"), ConfigReader.getString("quote.port"));

		System.out.println("upDateCodeList: " + adapt.upDateCodeList());
		CountDownLatch done = new CountDownLatch(2);
		adapt.upDateCodeListSync(res -> {
			System.out.println("upDateCodeListSync (table unchanged since upDateCodeList): " + res);
			done.countDown();
		});
		adapt.getStockAsSearchAsync("PA", res -> {
			System.out.println("getStockAsSearchAsync(PA): " + res);
			done.countDown();
		});
		done.await();
		System.out.println("getStockAsSearch(600): " + adapt.getStockAsSearch("600"));
		System.out.println("getAllStock: " + adapt.getAllStock());
		System.out.println("getPrice(sh600000,sz000001): " + adapt.getPrice("sh600000,sz000001"));
		System.out.println("getIndex: " + adapt.getIndex());
		System.out.println("getRank(a, zf, desc, 0, 3): " + adapt.getRank("a", "zf", "desc", "0", "3"));
		System.out.println("getMinLine(sh600000): " + adapt.getMinLine("sh600000", ""));
		System.out.println("getKLine(sh600000, KLineData, 0, 5): " + adapt.getKLine("sh600000", "KLineData", "0", "5"));
		System.out.println("getKLine(sz300750, weekhq, 0, 0): " + adapt.getKLine("sz300750", "weekhq", "0", "0"));
		System.out.println("getWDdata(sh600000): " + adapt.getWDdata("sh600000"));
		System.out.println("getStockPrice(sh600000,sz300750): " + adapt.getStockPrice("sh600000,sz300750"));
		System.out.println("getStockDetailPrice(sh600519): " + adapt.getStockDetailPrice("sh600519"));
	}
}
