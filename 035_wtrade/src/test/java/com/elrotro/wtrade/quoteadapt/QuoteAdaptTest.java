/*
 * Drives the adapter from QuoteAdapt.getInstance() against a QuoteServer that is started before
 * each test and stopped after it. setIp in start() re-points the adapter every time, which also
 * undoes the closing-socket test's switch to another port. Searches run after upDateCodeList, and
 * the callback tests pass a CompletableFuture's complete and wait up to ten seconds. Expected
 * strings fix the formats: rows joined by '|', fields joined by commas, two-decimal numbers, and
 * most results in double quotes.
 */
package com.elrotro.wtrade.quoteadapt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.quote.QuoteServer;

/**
 * QuoteAdapt's public calls through CMSOper and the HTTP net service against the quote server
 * stand-in, started on a free loopback port for each test.
 */
class QuoteAdaptTest {

	private QuoteServer server;
	private final QuoteAdapt adapt = QuoteAdapt.getInstance();

	@BeforeEach
	void start() throws IOException {
		server = QuoteServer.start(0);
		adapt.setIp("127.0.0.1", String.valueOf(server.getPort()));
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	@Test
	void upDateCodeListLoadsTheServersTable() {
		assertTrue(adapt.upDateCodeList());
		assertTrue(adapt.getStockAsSearch("300750").contains("sz300750,300750,NDSD,宁德时代"));
	}

	@Test
	void upDateCodeListSyncReportsToTheAction() throws Exception {
		CompletableFuture<Object> result = new CompletableFuture<>();
		adapt.upDateCodeListSync(result::complete);
		assertEquals(Boolean.TRUE, result.get(10, TimeUnit.SECONDS));
	}

	@Test
	void getAllStockListsTheTableWithTypes() {
		String all = adapt.getAllStock();
		// Eight rows, each holding code, name and a type of sh, sz or zs, where zs marks the
		// indexes.
		assertEquals(8, all.split("\\|").length);
		assertTrue(all.startsWith("sh600000,浦发银行,sh|"));
		assertTrue(all.contains("sz300750,宁德时代,sz"));
		assertTrue(all.contains("sh000001,上证指数,zs"));
	}

	@Test
	void getStockAsSearchMatchesCodesThenPinyin() {
		adapt.upDateCodeList();
		// Matching is by substring, not prefix ("750" finds 300750), and several hits share one
		// pair of quotes, joined by '|'.
		assertEquals("\"sh600000,600000,PFYH,浦发银行|sh600519,600519,GZMT,贵州茅台\"", adapt.getStockAsSearch("600"));
		assertEquals("\"sz300750,300750,NDSD,宁德时代\"", adapt.getStockAsSearch("750"));
		assertEquals("\"sz002415,002415,HKWS,海康威视\"", adapt.getStockAsSearch("HKWS"));
	}

	@Test
	void getStockAsSearchAsyncHandsTheResultToTheAction() throws Exception {
		adapt.upDateCodeList();
		CompletableFuture<Object> result = new CompletableFuture<>();
		adapt.getStockAsSearchAsync("PAYH", result::complete);
		assertEquals("\"sz000001,000001,PAYH,平安银行\"", result.get(10, TimeUnit.SECONDS));
	}

	@Test
	void getPriceGivesChangeAndPercentAgainstThePreviousClose() {
		// 0.20 = 10.20 − 10.00 and 2.00 = 0.20 / 10.00 in percent; for sz000001, 0.27 / (11.75 −
		// 0.27) = 2.352%, shown as 2.35.
		assertEquals("\"sh600000,浦发银行,0.20,10.20,2.00,600000,sh|sz000001,平安银行,0.27,11.75,2.35,000001,sz\"",
				adapt.getPrice("sh600000,sz000001"));
	}

	@Test
	void getIndexListsTheIndexesOnly() {
		// The same rule holds for indexes: 19.70 / (3388.60 − 19.70) = 0.5848%, shown as 0.58.
		assertEquals("\"sh000001,上证指数,19.70,3388.60,0.58,000001,zs|sz399001,深证成指,75.50,10890.70,0.70,399001,zs\"",
				adapt.getIndex());
	}

	@Test
	void getRankSortsAndPagesTheBoard() {
		// count is the board's total, 5, not the two rows shown, and 3.45 sorts before 2.35 in
		// descending order. Pages are zero-based, so page 1 of size 2 on sza holds only the third
		// of its three rows.
		assertEquals("{content:\"sz300750,宁德时代,7.30,218.90,3.45,300750,sz|sz000001,平安银行,0.27,11.75,2.35,000001,sz\",count:5}",
				adapt.getRank("a", "zf", "desc", "0", "2"));
		// ascending by price, second page of two on the Shenzhen A board
		assertEquals("{content:\"sz300750,宁德时代,7.30,218.90,3.45,300750,sz\",count:3}",
				adapt.getRank("sza", "xj", "asc", "1", "2"));
		// the index "market" is no ranking but the index list
		assertEquals(adapt.getIndex(), adapt.getRank("zs", "zf", "desc", "0", "2"));
	}

	@Test
	void getMinLineGivesTheDaysMinutesQuoteAndInfo() {
		String min = adapt.getMinLine("sh600000", "");
		// Each point starts with its index and carries the time as minutes since midnight in its
		// sixth field: 570 = 9 × 60 + 30. There are 121 morning points (0 to 120) and 120
		// afternoon points (121 to 240).
		assertTrue(min.startsWith("{minutehqdata:\"0,10.05,10.05,5187,52129,570,,,|"));
		assertTrue(min.contains("|240,10.20,"));
		// the midday break: 11:30 is minute 690, the next point 13:01 (781)
		assertTrue(min.contains(",690,,,|121,") && min.contains(",781,,,|122,"));
		assertTrue(min.contains("sshqdata:\"10.00,10.05,10.20,1250000,"));
		assertTrue(min.endsWith("stockInfo:\"浦发银行,600000,sh\"}"));
	}

	@Test
	void getKLineGivesThePageOldestFirstWithChangeAgainstTheClose() {
		String day = adapt.getKLine("sh600000", "KLineData", "0", "2");
		// The later row's 0.20 and 2.00 compare its close of 10.20 with the earlier row's close of
		// 10.00. The first row's -0.06 and -0.60 imply a close of 10.06 from before the page.
		assertTrue(day.startsWith("{kLineData:\"20261210,10.06,10.00,10.12,9.96,-0.06,-0.60,1100000.00,"), day);
		assertTrue(day.contains("|20261211,10.05,10.20,10.30,9.95,0.20,2.00,1250000.00,"), day);
		assertTrue(day.endsWith(",sh600000\",stockInfo:ZQJC\"浦发银行\",ZQDM\"600000\"}"), day);
		String week = adapt.getKLine("sz300750", "weekhq", "0", "0");
		assertTrue(week.startsWith("{kLineData:\"20261204,205.00,209.40,210.60,204.20,"), week);
		// 9.50 = 218.90 − 209.40, the previous week's close, and 9.50 / 209.40 = 4.537%, shown as
		// 4.54.
		assertTrue(week.contains("|20261211,209.40,218.90,219.80,207.60,9.50,4.54,1485000.00,"), week);
	}

	@Test
	void getWDdataGivesTheFiveLevelsAndLimits() {
		String wd = adapt.getWDdata("sh600000");
		// ZT and DT sit 10% above and below ZRSP, so 10.00 gives 11.00 and 9.00.
		assertTrue(wd.startsWith("{'SCDM':'1','ZQJC':'浦发银行','ZQDM':'600000','XJ':'10.20','ZT':'11.00','DT':'9.00','ZRSP':'10.00',"));
		assertTrue(wd.contains("'BJW1':'10.20','BJW2':'10.19'"));
		assertTrue(wd.contains("'BSL1':'1200','BSL2':'800'"));
		assertTrue(wd.contains("'SJW1':'10.21'"));
		assertTrue(wd.endsWith("'SSL5':'600'}"));
		// A code the server does not know gives null, not an empty object.
		assertNull(adapt.getWDdata("sh999999"));
	}

	@Test
	void getStockPriceGivesLastAndPreviousCloseAndRefusesUnknownCodes() {
		assertEquals("600000,浦发银行,10.20,10.00|300750,宁德时代,218.90,211.60", adapt.getStockPrice("sh600000,sz300750"));
		// One unknown code makes the whole answer null, even though sh600000 on its own would
		// succeed.
		assertNull(adapt.getStockPrice("sh600000,sh999999"));
	}

	@Test
	void getStockDetailPriceGivesPricesWithoutGrouping() {
		// 1690.00 carries no thousands separator.
		assertTrue(adapt.getStockDetailPrice("sh600519").startsWith("600519,贵州茅台,1690.00,1680.00,1680.00,"));
	}

	@Test
	void aServerThatClosesTheConnectionGivesNoData() throws Exception {
		try (ServerSocket closing = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Thread acceptor = new Thread(() -> {
				// Accepts and drops connections until the try-with-resources closes the socket,
				// which makes accept throw and ends the thread.
				while (!closing.isClosed()) {
					try (Socket s = closing.accept()) {
						// closed at once, before any answer
					} catch (IOException e) {
						return;
					}
				}
			});
			acceptor.start();
			adapt.setIp("127.0.0.1", String.valueOf(closing.getLocalPort()));
			// Each call reports the dropped connection as null or false instead of throwing.
			assertNull(adapt.getPrice("sh600000"));
			assertNull(adapt.getKLine("sh600000", "KLineData", "0", "2"));
			assertFalse(adapt.upDateCodeList());
		}
	}
}
