/*
 * Checks the market items and index events that arrive from a local gateway over MarketUapBook,
 * with one fixture and one set of reference data shared by every test in the class. Tests compare
 * an item with the book in two steps: tickShown finds the book tick whose cumulative volume the
 * item holds, and assertShows checks prices and depth at that tick. The push scheduler started by
 * subscribedItemShowsTheQuoteAndFollowsPushes keeps running for the rest of the class and is
 * stopped only in stop, so later tests may see quotes change under them. Every wait is a poll of
 * at most ten seconds.
 */
package cms.tmx.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.data.IMarketApi;
import cms.tmx.core.MEvent;
import cms.tmx.data.impl.IndexMarketMng;
import cms.tmx.data.impl.MarketDataMngImpl;
import cms.tmx.data.impl.RefDataMngImpl;
import cms.tmx.data.websocket.StdMarketDataModel;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.XSwapStrategy;
import cms.tmx.http.api.marketdata.api.MarketDataApi;
import cms.tmx.http.api.marketdata.dto.MarketDataRequest;
import cms.tmx.http.api.marketdata.dto.MarketDataResponse;
import cms.tmx.http.api.marketdata.dto.Message;

import cms.tmx.datatype.message.PMarketData;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.define.MxTopic;

import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.market.MarketBook;

/**
 * Quotes of the trade screens: MarketDataMngImpl subscribes a security over the UAP gateway, fills
 * its market item (prices and the depth the handicap cells show) from the reply, and keeps it
 * current from the market service's pushes; a refused push is reported and not applied.
 */
class MarketSubscribeTest {
	@TempDir
	static Path dir;
	/** one gateway and client a JVM: the event bus is a singleton */
	private static DataFixture f;
	private static RefDataMngImpl refMng;
	private static ScheduledExecutorService pushes;

	@BeforeAll
	static void start() throws Exception {
		f = new DataFixture(dir);
		// Reference data is loaded once here, so every test can look up XSHG 600000 without
		// reloading it.
		refMng = f.make(RefDataMngImpl.class);
		assertTrue(refMng.loadRefData(IRefDataMng.REQ_TYPE_ALL, "CCS", "", ""));
	}

	@AfterAll
	static void stop() {
		// pushes stays null when the push test did not run.
		if (pushes != null) {
			pushes.shutdownNow();
		}
		f.stop();
	}

	/** The tick whose quote the item holds, -1 when it holds none. */
	private static long tickShown(MarketItem item, MarketBook.Security s) {
		// Scans ticks 0 through the current one and returns the first tick whose cumulative volume
		// equals the item's total deal quantity.
		for (long k = 0; k <= f.market.tick(); k++) {
			if (f.market.volume(s, k) == item.getTotalDealQty()) {
				return k;
			}
		}
		return -1;
	}

	private static void assertShows(MarketItem item, MarketBook.Security s, long k) {
		assertEquals(f.market.last(s, k), item.getNowPrice());
		assertEquals(s.prevClose, item.getClosePrice());
		assertEquals(f.market.upLimit(s), item.getUpLimitPrice());
		HandicapInfo bid = item.getListBuyHandicap().get(0);
		// Index 4 is the fifth ask level, so the item must hold at least five levels of depth or
		// get throws.
		HandicapInfo ask = item.getListSellHandicap().get(4);
		assertEquals(f.market.depthPx(s, k, MarketBook.BUY, 0), bid.getPrice());
		assertEquals(f.market.depthSize(s, k, 0), bid.getCount());
		assertEquals(f.market.depthPx(s, k, MarketBook.SELL, 4), ask.getPrice());
	}

	@Test
	void subscribedItemShowsTheQuoteAndFollowsPushes() throws Exception {
		MarketDataMngImpl mktMng = f.make(MarketDataMngImpl.class);
		RefItem ref = refMng.getItem("XSHG", "600000");
		MarketBook.Security s = f.market.find("XSHG", "600000");

		MarketItem item = mktMng.getItem(ref);
		// The item is filled asynchronously, so the loop waits up to 10 seconds for isSubd.
		for (int i = 0; i < 100 && !item.isSubd(); i++) {
			Thread.sleep(100);
		}
		assertTrue(item.isSubd());
		assertShows(item, s, 0);

		// Pushes every 300 ms advance the book. The wait ends once the item shows tick 1 or later,
		// and the exact tick is read back because pushes keep coming.
		pushes = f.book.pushEvery(f.gateway, 300);
		for (int i = 0; i < 100 && tickShown(item, s) < 1; i++) {
			Thread.sleep(100);
		}
		long k = tickShown(item, s);
		assertTrue(k >= 1);
		assertShows(item, s, k);
	}

	/** The bottom bar's indices: IndexMarketMng subscribes them and each comes back as an index.market event with its level. */
	@Test
	void subscribedIndicesComeBackWithTheirLevels() throws Exception {
		// A concurrent map is used because the event handler and the polling loop may run on
		// different threads.
		java.util.Map<String, Double> levels = new java.util.concurrent.ConcurrentHashMap<>();
		f.es.subscribe(MxTopic.INDEX_MARKET, e -> {
			cms.tmx.entity.app.IndexInfo info = e.getObj(cms.tmx.entity.app.IndexInfo.class);
			levels.put(info.getCode(), info.getPrice());
		});
		f.make(IndexMarketMng.class).subIndexMarkets();
		// Eight indices are expected, so the wait ends once all eight levels have arrived.
		for (int i = 0; i < 100 && levels.size() < 8; i++) {
			Thread.sleep(100);
		}
		assertEquals(java.util.Set.of("000300", "999999", "999990", "399001", "399006", "399102", "399106", "399101"), levels.keySet());
		assertTrue(levels.get("999999") > 3000);
	}

	@Test
	void refusedPushIsReportedAndNotApplied() throws Exception {
		MarketDataMngImpl mktMng = f.make(MarketDataMngImpl.class);
		RefItem ref = refMng.getItem("XSHG", "600000");
		MarketItem item = mktMng.getItem(ref);
		for (int i = 0; i < 100 && !item.isSubd(); i++) {
			Thread.sleep(100);
		}
		// far outside the quotes that the stand-in computes
		double refusedPx = item.getNowPrice() + 1;

		// Completed by the first MARKET_NO_MESSAGE event with its reason; get below waits up to 10
		// seconds for it.
		CompletableFuture<String> reason = new CompletableFuture<>();
		f.es.subscribe(MxTopic.MARKET_NO_MESSAGE, e -> reason.complete(e.getStr("reason")));
		// A reply with a refusing status, built from the book's own snapshot with only the last
		// price changed, so a push that is wrongly applied would show up in getNowPrice.
		PMarketData.MarketDataResponse refused = PMarketData.MarketDataResponse.newBuilder()
				.setStatus(PBase.OpStatus.newBuilder().setStatus(40001).setReason("no market rights"))
				.addMdSnapshot(f.market.snapshot(f.market.find("XSHG", "600000"), MarketBook.LEVELS).toBuilder()
						.setPriceUnit(PMarketData.PriceUnit.newBuilder().setLastPx(refusedPx)))
				.build();
		MEvent push = new MEvent();
		push.setObj(refused);
		// Posted straight on the topic the market API names for item pushes, without passing
		// through the gateway.
		f.es.postEvent(f.ctxt.get(IMarketApi.class).getItemPushTopic(), push);
		assertEquals("no market rights", reason.get(10, TimeUnit.SECONDS));
		// Gives a wrongly applied push time to land before the price is checked; scheduled pushes
		// may still move the price, but not to refusedPx.
		Thread.sleep(300);
		assertNotEquals(refusedPx, item.getNowPrice());
	}

	/** After a websocket reconnect, StdMarketDataModel resubscribes a bound strategy with the request its first subscribe sent. */
	@Test
	void reconnectResubscribesTheStrategyAsFirstSubscribed() throws Exception {
		// Replaces the market-data API in the context with one that answers every query with an
		// empty response.
		f.ctxt.set(MarketDataApi.class, new MarketDataApi() {
			@Override
			public MarketDataResponse queryMarketData(MarketDataRequest req) {
				return new MarketDataResponse();
			}
		});
		StdMarketDataModel std = f.make(StdMarketDataModel.class);
		BlockingQueue<Object> sent = new LinkedBlockingQueue<>();
		// Each SUB_MARKET_DATA payload is queued, so the first poll sees the request that dyeDepth
		// sends and the second sees the one that reSub sends.
		f.es.subscribe(MxTopic.SUB_MARKET_DATA, e -> sent.add(e.getObj(Message.class).getData()));
		XSwapStrategy strategy = new XSwapStrategy();
		strategy.setContextId("42");
		strategy.setMarket("XCFE");
		std.dyeDepth(new MarketItem(10), strategy);
		// poll returns null after 10 seconds without a request, and the instanceof check then
		// fails.
		Object first = sent.poll(10, TimeUnit.SECONDS);
		assertTrue(first instanceof MarketDataRequest);

		std.reSub();
		Object again = sent.poll(10, TimeUnit.SECONDS);
		assertTrue(again instanceof MarketDataRequest, "resubscribe sends " + again);
		// Comparing the Gson JSON compares the two requests field by field without depending on an
		// equals method.
		assertEquals(new Gson().toJson(first), new Gson().toJson(again));
	}
}
