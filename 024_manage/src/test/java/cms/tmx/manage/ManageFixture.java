/*
 * Builds, in one Eclipse context, the services that the management models are injected with,
 * against a UapGateway started on a free port. The constructor copies two settings files into
 * dir/conf and points user.dir at dir. It then registers the core event, an executor, the event
 * service and the configuration service (which holds the gateway's port), and only after that
 * makes UapAddon, ApiAddon and DefineAddon in that order. stop closes the addon, stops the gateway
 * and restores user.dir.
 */
package cms.tmx.manage;

import cms.tmx.api.ApiAddon;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.imps.MConfServiceImp;
import cms.tmx.core.imps.MEventServiceImp;
import cms.tmx.define.IDictMap;
import cms.tmx.define.IErrorMsg;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.define.imp.DefineAddon;
import cms.tmx.javafx.MxNode;
import cms.tmx.uap.UapAddon;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

import stubs.uap.UapBook;
import stubs.uap.UapGateway;

/**
 * The management services as the program wires them: the shipped settings in a working directory,
 * the event bus, UapAddon on the gateway stand-in (its seed plus the given lines), the api
 * bindings of ApiAddon and the dictionaries; the services are made in that context.
 */
public class ManageFixture {
	public final IEclipseContext ctxt = EclipseContextFactory.create();
	public final UapBook book;
	/**
	 * Captured when the field is initialised, before the constructor changes user.dir, so that
	 * stop can restore it.
	 */
	private final String oldUserDir = System.getProperty("user.dir");
	private final UapGateway gateway;
	private final UapAddon uap;
	/** Open once the client has connected to the gateway stand-in (whenever that is: a first call opens it). */
	public final java.util.concurrent.CountDownLatch up = new java.util.concurrent.CountDownLatch(1);

	public ManageFixture(Path dir, String... seed) throws Exception {
		// The given lines follow the bundled /uap-seed.txt after a newline, so the first of them
		// starts on a line of its own.
		this(dir, new UapBook(new SequenceInputStream(UapBook.class.getResourceAsStream("/uap-seed.txt"),
				new ByteArrayInputStream(("\n" + String.join("\n", seed)).getBytes(StandardCharsets.UTF_8)))));
	}

	/** On a gateway stand-in with the given book (e.g. stubs.market.MarketUapBook, whose quotes fill orders). */
	public ManageFixture(Path dir, UapBook book) throws Exception {
		Path conf = Files.createDirectories(dir.resolve("conf"));
		for (String name : new String[] { "client.properties", "log4j2.xml" }) {
			try (InputStream in = ManageFixture.class.getResourceAsStream("/conf/" + name)) {
				// Files.copy throws FileAlreadyExistsException if the file exists, so each fixture
				// needs a fresh dir.
				Files.copy(in, conf.resolve(name));
			}
		}
		// This is process-wide: all code in the JVM sees dir as user.dir until stop.
		System.setProperty("user.dir", dir.toString());
		this.book = book;
		gateway = new UapGateway(book);
		int port = gateway.start(0);

		ctxt.set(MxDict.CORE_EVENT, new MEvent());
		ctxt.set(ExecutorService.class, Executors.newCachedThreadPool());
		// The event service is made first, and its app id is then stored under "uuid" in the core
		// event unless a value is already there.
		MEventServiceImp es = ContextInjectionFactory.make(MEventServiceImp.class, ctxt);
		((MEvent) ctxt.get(MxDict.CORE_EVENT)).putIfAbsent("uuid", es.getAppId());
		ctxt.set(MEventService.class, es);
		MConfService cs = ContextInjectionFactory.make(MConfServiceImp.class, ctxt);
		// The port the gateway actually got, so that the client connects to it.
		cs.setValue("uap.server.port", port);
		ctxt.set(MConfService.class, cs);
		// Every error code maps to an empty message.
		ctxt.set(IErrorMsg.class, code -> "");
		// the client connects in the background: the calls wait until it is up
		es.subscribe(MxTopic.SERVER_CONNECTED, e -> up.countDown());
		uap = ContextInjectionFactory.make(UapAddon.class, ctxt);
		// Waits at most 10 s and ignores the result, so construction continues even if no
		// connection has been seen.
		up.await(10, java.util.concurrent.TimeUnit.SECONDS);
		ContextInjectionFactory.make(ApiAddon.class, ctxt);
		ContextInjectionFactory.make(DefineAddon.class, ctxt);
		// The dictionaries are set through a static method, so they are shared by everything in
		// the JVM.
		MxNode.setDictMap(ctxt.get(IDictMap.class));
	}

	public <T> T make(Class<T> clazz) {
		// Injects from ctxt, so whatever a test put into ctxt beforehand is what the new object
		// receives.
		return ContextInjectionFactory.make(clazz, ctxt);
	}

	public void stop() {
		// The client is closed before the gateway it talks to stops.
		uap.close();
		gateway.stop();
		System.setProperty("user.dir", oldUserDir);
	}
}
