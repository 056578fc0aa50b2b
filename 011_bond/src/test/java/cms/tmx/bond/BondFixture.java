/*
 * Builds an Eclipse context holding the services the bond models inject. It starts a RestServer on
 * a free port and writes that address into a user.properties under the given directory. The
 * constructor copies the packaged conf files and points user.dir at the directory before making
 * any service, so the settings service made afterwards reads these files. The order of the
 * ctxt.set calls matters, because each make resolves its injections from what the context already
 * holds. stop must be called afterwards to put user.dir back for later tests.
 */
package cms.tmx.bond;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.imp.BaseApiImpl;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.imps.MConfServiceImp;
import cms.tmx.core.imps.MEventServiceImp;
import cms.tmx.define.IDictMap;
import cms.tmx.define.MxDict;
import cms.tmx.define.imp.DefineAddon;
import cms.tmx.javafx.MxNode;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.IInjector;
import org.eclipse.e4.core.di.InjectorFactory;
import org.eclipse.e4.core.internal.contexts.ContextObjectSupplier;

import stubs.http.RestServer;

/**
 * The services the bond models run on, as the program puts them in its context: the shipped
 * settings in a temporary user.dir whose REST addresses point at the REST stand-in on a free
 * loopback port, the event bus, settings, dictionaries and the base api.
 */
public class BondFixture {
	public final IEclipseContext ctxt = EclipseContextFactory.create();
	public final MEventService es;
	private final RestServer server;
	/**
	 * Read when the field is initialised, before the constructor changes user.dir, so stop can
	 * restore it.
	 */
	private final String oldUserDir = System.getProperty("user.dir");
	/** An injector of the tests' own: the default one keeps @Singleton services for the whole JVM. */
	private final IInjector injector = InjectorFactory.makeInjector();

	public BondFixture(Path dir) throws Exception {
		// Port 0 lets the server take any free port, which getPort reads back below.
		server = RestServer.start(0);
		Path conf = Files.createDirectories(dir.resolve("conf"));
		for (String name : new String[] { "client.properties", "log4j2.xml" }) {
			// Each file must be on the test class path; a missing one gives a null stream, and
			// Files.copy then throws.
			try (InputStream in = BondFixture.class.getResourceAsStream("/conf/" + name)) {
				Files.copy(in, conf.resolve(name));
			}
		}
		String url = "http://127.0.0.1:" + server.getPort();
		Files.write(conf.resolve("user.properties"), ("bond.forward.url=" + url + "\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("user.dir", dir.toString());
		ctxt.set(MxDict.CORE_EVENT, new MEvent());
		ctxt.set(ExecutorService.class, Executors.newCachedThreadPool());
		ctxt.set(ScheduledExecutorService.class, Executors.newScheduledThreadPool(1));
		// The event service goes into the context before the settings and api services are made,
		// so they can be injected with it.
		es = make(MEventServiceImp.class);
		ctxt.set(MEventService.class, es);
		ctxt.set(MConfService.class, make(MConfServiceImp.class));
		ctxt.set(IBaseApi.class, make(BaseApiImpl.class));
		// Made after the base api is in the context; the instance itself is not kept.
		make(DefineAddon.class);
		// Reads IDictMap from the context, so the steps above must have put it there by this line.
		MxNode.setDictMap(ctxt.get(IDictMap.class));
	}

	public <T> T make(Class<T> c) {
		// Uses this fixture's own injector with the context as object supplier, so @Singleton
		// instances last only as long as this fixture.
		return injector.make(c, ContextObjectSupplier.getObjectSupplier(ctxt, injector));
	}

	public void stop() {
		System.setProperty("user.dir", oldUserDir);
		server.stop();
	}
}
