/*
 * Chooses the Eclipse context on every call: the selected window's first, then the application's,
 * then the one it was injected with. From that choice it builds objects, finds the main stage and
 * reports the selected window.
 */
package cms.tmx.core;

import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;

/**
 * Creates objects through dependency injection in the active leaf of the application's context
 * (the active part's context, as DialogFactory takes the dialog's owner from), so their @Inject
 * fields and @PostConstruct methods are served and the views a dialog holds read the pane of the
 * part that opened it; also hands out the context and the windows.
 */
@Creatable
@Singleton
public class MObjFactory {
	private static final String MAIN_WINDOW = "cms.tmx.twin.main";

	@Inject
	private IEclipseContext ctxt;

	@Inject
	@Optional
	private MApplication app;

	/**
	 * A new instance on each call, made in the active leaf of the chosen context.
	 */
	public <T> T create(Class<T> clazz) {
		return ContextInjectionFactory.make(clazz, getContext().getActiveLeaf());
	}

	/**
	 * The selected window's context (it holds the Scene and Stage that screens inject), else the
	 * application context, else the one this factory was made in.
	 */
	public IEclipseContext getContext() {
		MWindow win = getWin();
		if (win != null && win.getContext() != null) {
			return win.getContext();
		}
		IEclipseContext c = app == null ? null : app.getContext();
		return c == null ? ctxt : c;
	}

	/** The selected window of the application, or null. */
	public MWindow getWin() {
		// app is @Optional, so without an MApplication there is no window and getContext falls
		// back to ctxt.
		return app == null ? null : app.getSelectedElement();
	}

	/** The stage of the main window (or of the first window), or the context's stage. */
	public Stage getMainStage() {
		if (app != null) {
			MWindow main = null;
			for (MWindow w : app.getChildren()) {
				// Takes the first window, then the last one with the main window's id. With
				// windows a, main, b the main one wins; with a and b only, a does.
				if (main == null || MAIN_WINDOW.equals(w.getElementId())) {
					main = w;
				}
			}
			if (main != null && main.getContext() != null && main.getContext().get(Stage.class) != null) {
				return main.getContext().get(Stage.class);
			}
		}
		// Reached when there is no app, no window, or no Stage in the chosen window's context.
		return getContext().get(Stage.class);
	}
}
