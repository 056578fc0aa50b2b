/*
 * Stand-in for e(fx)clipse's workbench type WWidget (its workbench renderers are not served).
 * Written from the project's callers: only the members they call.
 */
package org.eclipse.fx.ui.workbench.renderers.base.widget;

/**
 * The widget of a model element, kept as the element's widget: its native widget is the JavaFX
 * object (Stage, TabPane ...).
 *
 * @param <M> the model element type
 */
public interface WWidget<M> {

	Object getWidget();
}
