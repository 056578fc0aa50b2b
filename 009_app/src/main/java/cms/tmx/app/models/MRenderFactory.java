/*
 * Renderer factory that keeps the base factory's default renderers except two: windows use
 * MWindowRenderer and part stacks use MStackRenderer, returned as classes for the base factory to
 * build.
 */
package cms.tmx.app.models;

import cms.tmx.app.renderers.MStackRenderer;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.ui.workbench.renderers.base.BaseStackRenderer;
import org.eclipse.fx.ui.workbench.renderers.base.BaseWindowRenderer;
import org.eclipse.fx.ui.workbench.renderers.fx.DefWorkbenchRendererFactory;
import org.eclipse.jdt.annotation.NonNull;

public class MRenderFactory extends DefWorkbenchRendererFactory {

	@Inject
	public MRenderFactory(@NonNull IEclipseContext context) {
		// The injected context goes unchanged to the base factory.
		super(context);
	}

	@Override
	protected Class<? extends BaseWindowRenderer<?>> getWindowRendererClass() {
		return MWindowRenderer.class;
	}

	@Override
	protected Class<? extends BaseStackRenderer<?, ?, ?>> getStackRendererClass() {
		return MStackRenderer.class;
	}

}
