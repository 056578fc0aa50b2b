/*
 * Stand-in for the UAP reference-data and market-data services (not the real ones): the gateway
 * stand-in's UapBook, with the security list (ref service 115250, SecurityListRequest) and the
 * market-data query and subscription (market service 112202 / 112200, MarketDataRequest) answered
 * from market-seed.txt by MarketBook; every other request goes to UapBook, which names the orders
 * it keeps by these securities. The securities asked for are pushed again on every tick on the
 * market push code (112203), and the CCS accounts' and the portfolios' asset reports (stubs.uap.Assets) on the trade push.
 * Start: java -cp ... stubs.market.MarketUapBook [port] [tick ms] (the gateway stand-in with this
 * book; default port: uap.server.port of conf/client.properties), with the REST stand-in's cash route
 * (stubs.uap.Fills.cashRoute) on the port after it.
 */
package stubs.market;

import cms.tmx.datatype.message.PCcsRefdata;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PMarketData;
import cms.tmx.datatype.message.PRefData;
import cms.tmx.datatype.proto.PBase;

import com.google.protobuf.Any;
import com.google.protobuf.Message;

import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import stubs.uap.Assets;
import stubs.uap.Fills;
import stubs.uap.UapBook;
import stubs.uap.UapGateway;

/**
 * Extends UapBook so that reference and market requests are answered from the shared MarketBook,
 * while answer records each requested seeded security in asked. pushEvery reads that set on its
 * timer thread, so snapshots are pushed only for securities some client has queried or subscribed.
 * quote and pledge return null for instruments the seed lacks.
 */
public class MarketUapBook extends UapBook {
	/** the market service's push code (server 112, push 203) */
	public static final int PUSH_CODE = 112203;
	private final MarketBook market;
	private final Set<MarketBook.Security> asked = ConcurrentHashMap.newKeySet();

	public MarketUapBook() throws Exception {
		this(new MarketBook());
	}

	public MarketUapBook(MarketBook market) throws Exception {
		this.market = market;
		// the seeded securities' names, by which the gateway names the orders kept on them (UapBook.accepted)
		market.securities().forEach(s -> keep(PComponent.Instrument.newBuilder().setSecurityId(s.code).setSymbol(s.name)
				.setMarket(s.market).setSecurityType(s.type).build()));
	}

	public MarketBook getMarket() {
		return market;
	}

	@Override
	public Message answer(Message req) throws Exception {
		if (req instanceof PRefData.SecurityListRequest && ((PRefData.SecurityListRequest) req).getSecurityListRequestType() == 11) {
			// the Hong Kong price units (港股通's tick by price band) that the seed holds
			return PRefData.SecurityList.newBuilder().setOpStatus(PBase.OpStatus.newBuilder().setStatus(1))
					.setObject(Any.pack(list(PCcsRefdata.HKStockPriceUnit.getDescriptor().getFullName()).get(0))).build();
		}
		if (req instanceof PRefData.SecurityListRequest) {
			return market.securityList((PRefData.SecurityListRequest) req);
		}
		if (req instanceof PMarketData.MarketDataRequest) {
			PMarketData.MarketDataRequest r = (PMarketData.MarketDataRequest) req;
			r.getInstrmtMdReqGrp().getReqList().forEach(i -> {
				MarketBook.Security s = market.find(i.getInstrument().getMarket(), i.getInstrument().getSecurityId());
				if (s != null) {
					asked.add(s);
				}
			});
			return market.snapshots(r);
		}
		return super.answer(req);
	}

	/**
	 * The best bid and ask of the seeded security at the current tick, at which a crossing order fills (stubs.uap.Fills),
	 * and its last price, at which a position is valued (stubs.uap.Assets).
	 */
	@Override
	protected double[] quote(PComponent.Instrument instrument) {
		MarketBook.Security s = market.find(instrument.getMarket(), instrument.getSecurityId());
		return s == null ? null : market.quote(s);
	}

	/** The seeded pledge code's bond, standard bond and multiple (its ninth column, std= and multiple=), at which a pledge moves (stubs.uap.Fills). */
	@Override
	protected String[] pledge(PComponent.Instrument instrument) {
		MarketBook.Security s = market.find(instrument.getMarket(), instrument.getSecurityId());
		return s == null || !s.type.equals("PLEDGE") ? null : new String[] { s.subType, s.terms.get("std"), s.terms.get("multiple") };
	}

	/** Moves the quotes on every tickMs and pushes the snapshots of the securities asked for through the gateway. */
	public ScheduledExecutorService pushEvery(UapGateway gw, long tickMs) {
		ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "market-uap-tick");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleAtFixedRate(() -> {
			market.advance();
			if (!asked.isEmpty()) {
				PMarketData.MarketDataResponse.Builder b = PMarketData.MarketDataResponse.newBuilder();
				asked.forEach(s -> b.addMdSnapshot(market.snapshot(s, MarketBook.LEVELS)));
				gw.push(PUSH_CODE, b.build());
			}
			// and the CCS accounts' and the portfolios' asset reports at the moved quotes, under the book's lock (UapBook.answer)
			try {
				synchronized (this) {
					Assets.report(this, null);
					Assets.portfolio(this, null);
					takePushes().forEach(p -> gw.push(p.getKey(), p.getValue()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, tickMs, tickMs, TimeUnit.MILLISECONDS);
		return timer;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : settingsPort();
		MarketUapBook book = new MarketUapBook();
		UapGateway gw = new UapGateway(book);
		System.out.println("UAP gateway stand-in (with market data) on 127.0.0.1:" + gw.start(port));
		// the REST stand-in's fills tell their cash moves on the next port (FrontServer)
		Fills.cashRoute(book, port + 1);
		book.pushEvery(gw, args.length > 1 ? Long.parseLong(args[1]) : 3000);
	}

	/** uap.server.port of conf/client.properties */
	static int settingsPort() throws Exception {
		Properties p = new Properties();
		// Unlike MarketServer.settingsPort, this reads only the classpath copy and never conf/ in
		// the working directory.
		try (InputStream in = MarketUapBook.class.getResourceAsStream("/conf/client.properties")) {
			p.load(in);
		}
		return Integer.parseInt(p.getProperty("uap.server.port").trim());
	}
}
