/*
 * Builds a working directory whose conf/ holds the shipped client.properties and log4j2.xml plus a
 * user.properties. It points user.dir at that directory only while MConfServiceImp is created
 * through injection. It then checks plain and typed lookups, reading a whole props file, and what
 * the service's init puts into the context.
 */
package cms.tmx.core.imps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reads the shipped settings (conf/ in the resources) from a working directory, as the program
 * does at start.
 */
class MConfServiceImpTest {

	@TempDir
	static Path dir;

	private static IEclipseContext ctxt;
	/** A singleton, made once for the class as the addon makes it once for the program. */
	private static MConfService cs;

	@BeforeAll
	static void setUp() throws Exception {
		Path conf = Files.createDirectories(dir.resolve("conf"));
		for (String name : new String[] { "client.properties", "log4j2.xml" }) {
			try (InputStream in = MConfServiceImpTest.class.getResourceAsStream("/conf/" + name)) {
				// A missing resource gives a null stream, and the copy then fails, so both shipped
				// files must be on the test classpath.
				Files.copy(in, conf.resolve(name));
			}
		}
		// The user file sets web.debug=true, which the first test reads back as true through the
		// service.
		Files.write(conf.resolve("user.properties"), "web.debug=true\n".getBytes(StandardCharsets.UTF_8));
		String oldUserDir = System.getProperty("user.dir");
		// The service takes its base path from user.dir while it is being made. The property is
		// changed only around that step and restored in finally, so it is put back even if
		// creation throws.
		System.setProperty("user.dir", dir.toString());
		try {
			ctxt = EclipseContextFactory.create();
			// What the event service's init publishes (it may have been made in another test's
			// context already, being a singleton).
			ctxt.set(MxDict.CORE_EVENT, new MEvent());
			// The event service is created and placed in the context before MConfServiceImp is
			// made, and this setup depends on that order.
			ctxt.set(MEventServiceImp.class, ContextInjectionFactory.make(MEventServiceImp.class, ctxt));
			cs = ContextInjectionFactory.make(MConfServiceImp.class, ctxt);
		} finally {
			System.setProperty("user.dir", oldUserDir);
		}
	}

	@Test
	void readsTheSettingsWithUserValuesOverriding() {
		assertTrue(cs.getValue("bond.forward.url").startsWith("http://127.0.0.1:"));
		assertTrue(cs.getValueAsBool("web.debug", false));
		assertEquals("1.0.0", cs.getProps("client.properties").getDesValue("client_version"));
		// init ran to its end: the client type is published on the core event.
		assertTrue(((MEvent) ctxt.get(MxDict.CORE_EVENT)).containsKey("client.type"));
		// base.path keeps the temporary directory seen at creation time, even though user.dir was
		// restored before this check.
		assertEquals(dir.toString(), ctxt.get("base.path"));
	}

	@Test
	void missingFileGivesEmptyPropsAndMissingKeyTheDefault() {
		// An unknown file name gives an empty props object rather than null, so a caller can read
		// from it without checking first.
		assertTrue(cs.getProps("nothing.properties").isEmpty());
		assertEquals("d", cs.getValue("no.such.key", "d"));
		assertEquals(7, cs.getValueAsInt("web.domain", 7));
	}
}
