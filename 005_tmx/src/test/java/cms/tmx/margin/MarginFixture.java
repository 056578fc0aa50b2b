package cms.tmx.margin;

import cms.tmx.api.instruction.IInstructionApi;
import cms.tmx.api.instruction.impl.InstructionApiImpl;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.data.impl.DataAddon;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.basket.BasketItem;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.http.api.HttpPushManager;
import cms.tmx.http.query.marginxt.XtSingleOrder;
import cms.tmx.javafx.MxNode;
import cms.tmx.manage.ManageAddon;
import cms.tmx.manage.ManageFixture;
import cms.tmx.notification.INotifyService;
import cms.tmx.notification.impl.INotifiyServiceImpl;
import cms.tmx.query.history.QueryAddon;
import cms.tmx.query.margin.mng.xt.MarginOrderMng;
import cms.tmx.web.api.addon.WebApiAddon;

import java.nio.file.Path;
import java.util.Set;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

import stubs.host.EventBroker;
import stubs.http.RestServer;
import stubs.market.FrontServer;
import stubs.market.MarketBook;
import stubs.market.MarketServer;
import stubs.uap.UapBook;

/**
 * The margin screens' models as the program wires them, headless: the management fixture (gateway
 * stand-in), the REST stand-in at margin.url and bond.forward.url, and the addons whose services the models inject
 * (data, web, management, queries); no workbench, so its part and model services are absent.
 */
public class MarginFixture extends ManageFixture {
	private final RestServer rest;
	private MarketServer ws;
	private FrontServer front;

	public MarginFixture(Path dir) throws Exception {
		this(dir, new UapBook());
	}

	/** On a gateway stand-in with the given book (e.g. stubs.market.MarketUapBook, the securities of market-seed.txt, as run.sh starts it). */
	public MarginFixture(Path dir, UapBook book) throws Exception {
		// The base fixture runs first and provides ctxt and make, which everything below relies
		// on.
		super(dir, book);
		// Port 0 takes any free port; the URLs read it back through getPort.
		rest = RestServer.start(0);
		ctxt.get(MConfService.class).setValue("margin.url", "http://127.0.0.1:" + rest.getPort());
		// the new-framework account services, which the same server answers under run.sh
		ctxt.get(MConfService.class).setValue("bond.forward.url", "http://127.0.0.1:" + rest.getPort());
		// the web API (workflow templates), which the same server answers under run.sh
		ctxt.get(MConfService.class).setValue("web.domain", "http://127.0.0.1:" + rest.getPort() + "/");
		make(DataAddon.class);
		make(WebApiAddon.class);
		// No workbench: these keys go into the context with null values.
		ctxt.set(EPartService.class, null);
		ctxt.set(EModelService.class, null);
		ctxt.set(MApplication.class, null);
		ctxt.set(IEventBroker.class, new EventBroker());
		// The notification service is made and registered under its interface before the
		// management and query addons are made.
		ctxt.set(INotifyService.class, make(INotifiyServiceImpl.class));
		make(ManageAddon.class);
		make(QueryAddon.class);
		// the binding ApiAddon does not make yet (the basket's algorithm settings inject it)
		ctxt.set(IInstructionApi.class, make(InstructionApiImpl.class));
	}

	/**
	 * Ids are derived from the cash id: account("1001") gets external id E1001 and investor id
	 * I1001, under a fixed broker id.
	 */
	public static CcsFundAccount account(String cash) {
		CcsFundAccount acc = new CcsFundAccount();
		acc.setExtAccntId("E" + cash);
		acc.setNewCashAccntId(cash);
		acc.setInvestId("I" + cash);
		acc.setBrokerId("99999");
		return acc;
	}

	/** A basket line of the account's security account S<cash>, selected, on XSHG. */
	public static BasketTradeItem item(CcsFundAccount acc, String code, String side, long count, double price) {
		// The referenced security is always a STOCK on XSHG.
		RefItem ref = new RefItem();
		ref.setCode(code);
		ref.setMarket("XSHG");
		ref.setType("STOCK");
		BasketItem bsk = new BasketItem();
		bsk.setRefItem(ref);
		BasketTradeItem item = new BasketTradeItem();
		item.setItem(bsk);
		item.setAcc(acc);
		SecAccount sec = new SecAccount();
		sec.setNewSecAccntId("S" + acc.getNewCashAccntId());
		item.setSecAcc(sec);
		MxNode bs = new MxNode();
		bs.setRaw(side);
		item.setBsTrade(bs);
		item.setSelected(true);
		// Side "49" fills the buy count and price; any other side fills the sell fields.
		if ("49".equals(side)) {
			item.setBuyCount(count);
			item.setBuyPrice(price);
		} else {
			item.setSellCount(count);
			item.setSellPrice(price);
		}
		return item;
	}

	/**
	 * The trade websocket at bond.forward.url as run.sh serves it (FrontServer before the REST stand-in and a MarketServer,
	 * which sends the REST stand-in's pushes) and the program's push manager connected to it, as the sign-in's token.done
	 * connects it: the margin accounts loaded afterwards (margin.accnt.sub) get their pushes.
	 */
	public void pushes() throws Exception {
		// The websocket server starts first, on a free port, because FrontServer needs that port.
		ws = MarketServer.start(new MarketBook(), 0, Long.MAX_VALUE / 2);
		front = FrontServer.start(0, ws.getPort(), rest.getPort());
		rest.getBook().pushed = ws::event; // as FrontServer's main wires them
		ctxt.get(MConfService.class).setValue("bond.forward.url", "http://127.0.0.1:" + front.getPort());
		make(HttpPushManager.class);
		ctxt.get(MEventService.class).sendEvent(MxTopic.TOKEN_DONE, new MEvent());
	}

	/** The margin order query of an account's credit orders of today (all, or the open ones). */
	public Set<XtSingleOrder> orders(CcsFundAccount acc, boolean open) throws Throwable {
		// Each call makes a new query object, and the fund must be set before query runs.
		MarginOrderMng query = make(MarginOrderMng.class);
		query.setFund(acc);
		return query.query(open);
	}

	@Override
	public void stop() {
		rest.stop();
		if (front != null) {
			try {
				front.stop();
				ws.stop(1000);
			} catch (Exception e) {
				// A checked failure while stopping is rethrown unchecked, since stop declares no
				// exceptions.
				throw new IllegalStateException(e);
			}
		}
		// The base fixture stops last, after this fixture's servers.
		super.stop();
	}
}
