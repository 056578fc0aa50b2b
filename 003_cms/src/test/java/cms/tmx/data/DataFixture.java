/*
 * Sets up, in a temporary directory, everything the data-layer tests inject: copied configuration
 * files, thread pools, the event, settings and dictionary services, and the UAP and API addons
 * connected to a local gateway over a MarketUapBook. Tests create the fixture, obtain objects
 * through make, and must call stop once, which closes the addon and the gateway and restores
 * user.dir. Construction order matters. The gateway starts first so that its port can be stored in
 * the settings before UapAddon is injected, and each service is placed in the context before the
 * objects that inject it are made.
 */
package cms.tmx.data;

import cms.tmx.api.ApiAddon;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.imps.MConfServiceImp;
import cms.tmx.core.imps.MEventServiceImp;
import cms.tmx.define.IDictMap;
import cms.tmx.define.IErrorMsg;
import cms.tmx.define.MxDict;
import cms.tmx.define.imp.DictMapImp;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.uap.UapAddon;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

import stubs.market.MarketBook;
import stubs.market.MarketUapBook;
import stubs.uap.UapGateway;

/**
 * The program's data wiring for a test: the shipped settings in a working directory, the event bus,
 * settings and dictionary services, UapAddon pointed at the gateway stand-in (its reference and
 * market data answered from market-seed.txt) on a free loopback port, and ApiAddon's api bindings.
 */
class DataFixture {
	final IEclipseContext ctxt = EclipseContextFactory.create();
	final MarketBook market;
	final MarketUapBook book;
	final UapGateway gateway;
	final MConfService cs;
	final MEventService es;
	/**
	 * Field initialisers run before the constructor body, so this captures user.dir before the
	 * constructor changes it.
	 */
	private final String oldUserDir = System.getProperty("user.dir");
	private final UapAddon uap;

	DataFixture(Path dir) throws Exception {
		Path conf = Files.createDirectories(dir.resolve("conf"));
		for (String name : new String[] { "client.properties", "log4j2.xml" }) {
			// getResourceAsStream returns null when a file is not on the test classpath, and
			// Files.copy then throws, so both files must ship with the tests.
			try (InputStream in = DataFixture.class.getResourceAsStream("/conf/" + name)) {
				Files.copy(in, conf.resolve(name));
			}
		}
		// Code that resolves files against user.dir now finds the copies made above, until stop
		// puts the old value back.
		System.setProperty("user.dir", dir.toString());
		book = new MarketUapBook();
		market = book.getMarket();
		gateway = new UapGateway(book);
		// Port 0 lets the gateway pick a free port; the port it got is returned and written to
		// uap.server.port below.
		int port = gateway.start(0);

		ctxt.set(MxDict.CORE_EVENT, new MEvent());
		ctxt.set("base.path", dir.toString());
		ctxt.set(ExecutorService.class, Executors.newCachedThreadPool());
		ctxt.set(MxDict.FIXED_MISE_POOL, Executors.newFixedThreadPool(2));
		ctxt.set(ScheduledExecutorService.class, Executors.newScheduledThreadPool(2));
		MEventServiceImp events = ContextInjectionFactory.make(MEventServiceImp.class, ctxt);
		ctxt.set(MEventService.class, events);
		es = events;
		cs = ContextInjectionFactory.make(MConfServiceImp.class, ctxt);
		cs.setValue("uap.server.port", port);
		ctxt.set(MConfService.class, cs);
		// Every error code maps to an empty message.
		ctxt.set(IErrorMsg.class, code -> "");
		ctxt.set(IDictMap.class, ContextInjectionFactory.make(DictMapImp.class, ctxt));
		ContextInjectionFactory.make(MxNodeFactory.class, ctxt);
		uap = ContextInjectionFactory.make(UapAddon.class, ctxt);
		ContextInjectionFactory.make(ApiAddon.class, ctxt);
	}

	<T> T make(Class<T> c) {
		// The new object is registered under its own concrete class, so later injections of that
		// class get this instance. Injections by interface still need an explicit set, as the
		// tests do for IRefDataMng and INewRefMng.
		T t = ContextInjectionFactory.make(c, ctxt);
		ctxt.set(c, t);
		return t;
	}

	void stop() {
		uap.close();
		gateway.stop();
		System.setProperty("user.dir", oldUserDir);
	}
}
