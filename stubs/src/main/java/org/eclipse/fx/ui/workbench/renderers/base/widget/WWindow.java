/*
 * Stand-in for e(fx)clipse's workbench type WWindow (its workbench renderers are not served).
 */
package org.eclipse.fx.ui.workbench.renderers.base.widget;

import javafx.scene.layout.Pane;

import org.eclipse.e4.ui.model.application.ui.basic.MWindow;

/**
 * The widget of a window: its native widget is the stage, its widget node the pane that holds the
 * window's content.
 *
 * @param <N> the native widget type
 */
public interface WWindow<N> extends WWidget<MWindow> {

	@Override
	N getWidget();

	Pane getWidgetNode();
}
