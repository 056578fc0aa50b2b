/*
 * Tests how quote pushes from a stub market server reach the program's market models. Each test
 * builds a DataFixture in a temporary directory and starts a MarketServer over the fixture's
 * market book. It then points "bond.forward.url" at that server and posts TOKEN_DONE to open the
 * websocket. `shows` checks an item against the book at its current tick, and `await` polls until
 * that match holds. The resubscribe test gets no quotes from a server: it records the
 * SUB_MARKET_DATA requests from the event service instead.
 */
package cms.tmx.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.bond.models.XBondDealMarketModel;
import cms.tmx.data.impl.NewRefMngImpl;
import cms.tmx.data.impl.RefDataMngImpl;
import cms.tmx.data.websocket.MarketDataModel;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.XBondDealMarketItem;
import cms.tmx.http.api.MarketDataPush;
import cms.tmx.http.api.marketdata.api.MarketDataApi;
import cms.tmx.http.api.marketdata.dto.MarketDataRequest;
import cms.tmx.http.api.marketdata.dto.MarketDataResponse;
import cms.tmx.http.api.marketdata.dto.Message;

import cmx.tmx.data.INewRefMng;
import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.market.MarketBook;
import stubs.market.MarketServer;

/**
 * Quotes as the program receives them: MarketDataModel subscribes a security through the
 * market-data websocket client (MarketDataPush), and each push updates its market item, prices
 * and depth; X-Bond成交明细's deal subscription is answered with the seeded X-Bonds' deals.
 */
class QuotePushTest {
	@TempDir
	Path dir;
	private DataFixture f;
	private MarketServer ws;

	@BeforeEach
	void start() throws Exception {
		f = new DataFixture(dir);
		// the test moves the quotes on itself
		ws = MarketServer.start(f.market, 0, TimeUnit.HOURS.toMillis(1));
		// The URL uses the port the server reports, so the client connects to this test's own
		// server.
		f.cs.setValue("bond.forward.url", "http://127.0.0.1:" + ws.getPort());
	}

	@AfterEach
	void stop() throws Exception {
		// The server is shut down first, then the fixture.
		ws.shutdown();
		f.stop();
	}

	/**
	 * Polls up to 100 times, 100 ms apart, for about 10 seconds in all. The final assertTrue makes
	 * a timeout fail the test instead of returning quietly.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}

	private boolean shows(MarketItem item, MarketBook.Security s) {
		// The tick is read once so that the last price and both depth levels are expected from the
		// same book state.
		long n = f.market.tick();
		HandicapInfo bid = item.getListBuyHandicap().get(0);
		HandicapInfo ask = item.getListSellHandicap().get(0);
		// Checks the last price, the best bid's price and size, and the best ask's price; the ask
		// size is not compared.
		return item.getNowPrice() == f.market.last(s, n)
				&& bid.getPrice() == f.market.depthPx(s, n, MarketBook.BUY, 0) && bid.getCount() == f.market.depthSize(s, n, 0)
				&& ask.getPrice() == f.market.depthPx(s, n, MarketBook.SELL, 0);
	}

	@Test
	void pushedQuoteUpdatesTheMarketItem() throws Exception {
		RefDataMngImpl refMng = f.make(RefDataMngImpl.class);
		assertTrue(refMng.loadRefData(IRefDataMng.REQ_TYPE_ALL, "CCS", "", ""));
		f.ctxt.set(INewRefMng.class, f.make(NewRefMngImpl.class));
		f.make(MarketDataPush.class);
		MarketDataModel model = f.make(MarketDataModel.class);
		CountDownLatch connected = new CountDownLatch(1);
		// The listener is registered before TOKEN_DONE is posted, so the connected event cannot
		// fire unseen.
		f.es.subscribe(MxTopic.WEB_SOCKET_CONNECTED, e -> connected.countDown());
		f.es.postEvent(MxTopic.TOKEN_DONE, null);
		assertTrue(connected.await(10, TimeUnit.SECONDS));

		RefItem ref = refMng.getItem("XSHG", "600000");
		MarketBook.Security s = f.market.find("XSHG", "600000");
		model.subMarketItem(ref);
		MarketItem item = model.getItem(ref);
		await(() -> shows(item, s));
		// The market item's close price is the book's previous close.
		assertEquals(s.prevClose, item.getClosePrice());

		// Moves the server's book one tick on; the item must then follow the new tick's values.
		ws.tick();
		await(() -> shows(item, s));
	}

	/** After a reconnect a future subscribed for its yield pushes and an XCFE repo are asked for as first subscribed. */
	@Test
	void reconnectResubscribesFuturesAndReposAsFirstSubscribed() throws Exception {
		// Every market data query returns an empty response.
		f.ctxt.set(MarketDataApi.class, new MarketDataApi() {
			@Override
			public MarketDataResponse queryMarketData(MarketDataRequest req) {
				return new MarketDataResponse();
			}
		});
		f.ctxt.set(INewRefMng.class, f.make(NewRefMngImpl.class));
		MarketDataModel model = f.make(MarketDataModel.class);
		BlockingQueue<MarketDataRequest> sent = new LinkedBlockingQueue<>();
		// Each published request payload is queued so the test can read the subscriptions in
		// order.
		f.es.subscribe(MxTopic.SUB_MARKET_DATA, e -> sent.add((MarketDataRequest) e.getObj(Message.class).getData()));
		CtpRefItem future = new CtpRefItem();
		future.setType("FUT");
		future.setMarket("CCFX");
		future.setCode("T2603");
		future.setSubSecurityType("CffexFuture");
		future.setProductId("T");
		RefItem repo = new RefItem();
		repo.setType("REPO");
		repo.setMarket("XCFE");
		repo.setCode("R001");
		model.subMarketItems(List.of(future), "FutureYtm");
		model.subMarketItem(repo);
		Set<String> first = new HashSet<>();
		// Two requests are read, one for each subscribe call above. Entries are compared as Gson
		// JSON strings, so the sets do not depend on the request type's equals.
		for (int i = 0; i < 2; i++) {
			sent.poll(10, TimeUnit.SECONDS).getInstrmtMdReq().forEach(r -> first.add(new Gson().toJson(r)));
		}

		// reSub must send a single request whose entries match those of both earlier requests
		// together.
		model.reSub();
		Set<String> again = new HashSet<>();
		sent.poll(10, TimeUnit.SECONDS).getInstrmtMdReq().forEach(r -> again.add(new Gson().toJson(r)));
		assertEquals(first, again);
	}

	/**
	 * X-Bond成交明细's model subscribes to the deals (CBDeal) of every X-Bond: the stand-in answers with
	 * each seeded X-Bond's last deal, at its last price and the yield of that price.
	 */
	@Test
	void dealSubscriptionListsTheSeededXBondsDeals() throws Exception {
		RefDataMngImpl refMng = f.make(RefDataMngImpl.class);
		assertTrue(refMng.loadRefData(IRefDataMng.REQ_TYPE_ALL, "IB", "", ""));
		// The deal model reads reference data through IRefDataMng, so the loaded manager is
		// registered in the context.
		f.ctxt.set(IRefDataMng.class, refMng);
		f.make(MarketDataPush.class);
		XBondDealMarketModel model = f.make(XBondDealMarketModel.class);
		f.es.postEvent(MxTopic.TOKEN_DONE, null);
		await(() -> model.getList().size() == 2); // 210215 and 220010

		MarketBook.Security s = f.market.find("XCFE", "210215");
		XBondDealMarketItem deal = model.getList().stream().filter(i -> i.getCode().equals("210215")).findFirst().get();
		// The deal's price is the book's last price at its current tick.
		assertEquals(f.market.last(s, f.market.tick()), deal.getNowPrice());
		assertTrue(deal.getNowYield() > 0, String.valueOf(deal.getNowYield()));
	}
}
