/*
 * Loads a small page through WebBrowserPart and checks what the part does to it. It checks the
 * route in the location hash, that the page script ran, and the objects placed on window. setUp
 * writes the page under the temporary user.dir before any part is made.
 */
package cms.tmx.jxb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.control.FxTest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebBrowserPartTest {

	/** The part as a screen subclasses it. */
	public static class Part extends WebBrowserPart {
	}

	@BeforeAll
	static void setUp() throws Exception {
		// context() is called first so user.dir already points at the temporary folder when the
		// page path is built.
		FxTest.context();
		// The path the part is expected to load its page from, relative to user.dir.
		Path page = Paths.get(System.getProperty("user.dir"), "web/cms-web/client.html");
		Files.createDirectories(page.getParent());
		// The script sets the title so the test can tell that the page's own code ran.
		Files.write(page, "<html><body><script>document.title='cms-web';</script></body></html>"
				.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void partLoadsThePageAndHandsItsInterfacesIn() throws Exception {
		IEclipseContext ctxt = FxTest.context();
		// The browser service is made in the shared context before the part, so the part can
		// inject it.
		ctxt.set(WebBrowserService.class, ContextInjectionFactory.make(WebBrowserServiceImp.class, ctxt));
		WebBrowserPart part = ContextInjectionFactory.make(Part.class, ctxt);

		part.initialize("/trade");

		// The WebView is taken as the first child of the browser view, and its engine is read on
		// the FX thread.
		WebEngine engine = FxTest.onFx(() -> ((WebView) part.getBrowserView().getChildren().get(0)).getEngine());
		// Polled for up to 10 seconds because loading is asynchronous; route "/trade" is expected
		// as hash "#/trade".
		assertTrue(FxTest.await(() -> "#/trade".equals(engine.executeScript("window.location.hash")), 10000));
		assertEquals("cms-web", FxTest.onFx(() -> engine.executeScript("document.title")));
		// the main frame's finish hands the directory chooser and the user to the page
		assertEquals("object", FxTest.onFx(() -> engine.executeScript("typeof window.DIR_CHOOSER")));
		assertEquals("null", FxTest.onFx(() -> engine.executeScript("window.OP_USER")));
	}
}
