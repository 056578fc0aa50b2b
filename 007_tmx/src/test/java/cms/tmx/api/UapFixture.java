/*
 * Builds, for one test, the context that the program's addons use. It copies the shipped conf
 * files into a temp directory, makes that the working directory and starts the gateway on a free
 * port. It then creates the event service, the settings service holding that port, an error
 * message lookup, UapAddon and ApiAddon, in that order. Tests take api objects from ctxt, and stop
 * undoes the client, the gateway and the working directory change.
 */
package cms.tmx.api;

import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.imps.MConfServiceImp;
import cms.tmx.core.imps.MEventServiceImp;
import cms.tmx.define.IErrorMsg;
import cms.tmx.define.MxDict;
import cms.tmx.uap.UapAddon;

import java.io.InputStream;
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
 * The program's remote-call wiring for a test: the shipped settings in a working directory, the
 * event bus and settings services, UapAddon pointed at the gateway stand-in on a free loopback
 * port, and the api bindings of ApiAddon. Error code UapBook.REFUSED has a configured message.
 */
public class UapFixture {
	public static final String REFUSED_MESSAGE = "configured refusal";

	public final IEclipseContext ctxt = EclipseContextFactory.create();
	/**
	 * Captured at construction, so stop can restore what the constructor overwrites.
	 */
	private final String oldUserDir = System.getProperty("user.dir");
	private final UapGateway gateway;
	private final UapAddon uap;

	public UapFixture(Path dir) throws Exception {
		this(dir, new UapBook());
	}

	/** On a gateway stand-in with the given book (e.g. stubs.market.MarketUapBook, whose quotes fill orders). */
	public UapFixture(Path dir, UapBook book) throws Exception {
		Path conf = Files.createDirectories(dir.resolve("conf"));
		for (String name : new String[] { "client.properties", "log4j2.xml" }) {
			try (InputStream in = UapFixture.class.getResourceAsStream("/conf/" + name)) {
				// A missing resource gives a null stream, and Files.copy also refuses an existing
				// target, so each fixture needs a fresh directory.
				Files.copy(in, conf.resolve(name));
			}
		}
		// Set before any service or addon is made, so anything they read relative to the working
		// directory comes from the copied conf.
		System.setProperty("user.dir", dir.toString());
		gateway = new UapGateway(book);
		// Port 0 lets the system choose the port; the port actually bound is returned and passed
		// to the settings below.
		int port = gateway.start(0);

		// the event service is a singleton: another test may have made it in its own context
		ctxt.set(MxDict.CORE_EVENT, new MEvent());
		ctxt.set(ExecutorService.class, Executors.newCachedThreadPool());
		// Made only after CORE_EVENT and the executor are in the context, so injection finds both.
		MEventServiceImp es = ContextInjectionFactory.make(MEventServiceImp.class, ctxt);
		((MEvent) ctxt.get(MxDict.CORE_EVENT)).putIfAbsent("uuid", es.getAppId());
		ctxt.set(MEventServiceImp.class, es);
		ctxt.set(MEventService.class, es);
		MConfService cs = ContextInjectionFactory.make(MConfServiceImp.class, ctxt);
		// Must be set before UapAddon is made, because this port is how the client reaches the
		// gateway.
		cs.setValue("uap.server.port", port);
		ctxt.set(MConfService.class, cs);
		// Every code other than UapBook.REFUSED maps to an empty message.
		ctxt.set(IErrorMsg.class, code -> code == UapBook.REFUSED ? REFUSED_MESSAGE : "");
		uap = ContextInjectionFactory.make(UapAddon.class, ctxt);
		ContextInjectionFactory.make(ApiAddon.class, ctxt);
	}

	public void stop() {
		// The client is closed first, then the gateway it talks to, then the working directory is
		// restored for later tests.
		uap.close();
		gateway.stop();
		System.setProperty("user.dir", oldUserDir);
	}
}
