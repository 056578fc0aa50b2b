/*
 * Stand-in for e(fx)clipse's workbench class BaseWindowRenderer (its workbench renderers are not
 * served). Written from the project's callers (009_app MRenderFactory, MWindowRenderer) and the
 * host stand-in (stubs.host.Engine).
 */
package org.eclipse.fx.ui.workbench.renderers.base;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;

/**
 * Renders a window: makes its widget, of the class that getWidgetClass names, by injection in the
 * window's context, with the window as "fx.rendering.domElement".
 *
 * @param <N> the native widget type
 */
public abstract class BaseWindowRenderer<N> {

	protected abstract Class<? extends WWindow<N>> getWidgetClass(MWindow model);

	public WWindow<N> createWidget(MWindow window, IEclipseContext windowContext) {
		IEclipseContext s = EclipseContextFactory.create();
		s.set("fx.rendering.domElement", window);
		s.set("tags", window.getTags());
		s.set("localizedLabel", window.getLocalizedLabel());
		WWindow<N> w = ContextInjectionFactory.make(getWidgetClass(window), windowContext, s);
		s.dispose();
		window.setWidget(w);
		return w;
	}
}
