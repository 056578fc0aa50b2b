/*
 * Stand-in for e(fx)clipse's workbench class DefWorkbenchRendererFactory (its workbench renderers
 * are not served). Written from the project's callers (009_app MRenderFactory) and the host
 * stand-in (stubs.host.Engine).
 */
package org.eclipse.fx.ui.workbench.renderers.fx;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.ui.workbench.renderers.base.BaseStackRenderer;
import org.eclipse.fx.ui.workbench.renderers.base.BaseWindowRenderer;

/**
 * Hands out the window and stack renderers, each made once by injection in the factory's context;
 * a subclass names other renderer classes.
 */
public class DefWorkbenchRendererFactory {

	private final IEclipseContext context;
	private BaseWindowRenderer<?> windowRenderer;
	private BaseStackRenderer<?, ?, ?> stackRenderer;

	public DefWorkbenchRendererFactory(IEclipseContext context) {
		this.context = context;
	}

	protected Class<? extends BaseWindowRenderer<?>> getWindowRendererClass() {
		return DefWindowRenderer.class;
	}

	protected Class<? extends BaseStackRenderer<?, ?, ?>> getStackRendererClass() {
		return DefStackRenderer.class;
	}

	/**
	 * This stub hands out only window and stack renderers; e(fx)clipse's factory also gives
	 * renderers for parts, menus, toolbars and the other element types.
	 */
	public BaseWindowRenderer<?> getWindowRenderer() {
		if (windowRenderer == null) {
			windowRenderer = ContextInjectionFactory.make(getWindowRendererClass(), context);
		}
		return windowRenderer;
	}

	public BaseStackRenderer<?, ?, ?> getStackRenderer() {
		if (stackRenderer == null) {
			stackRenderer = ContextInjectionFactory.make(getStackRendererClass(), context);
		}
		return stackRenderer;
	}
}
