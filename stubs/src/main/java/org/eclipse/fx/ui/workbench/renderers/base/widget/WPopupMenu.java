/*
 * Stand-in for e(fx)clipse's workbench type WPopupMenu (its workbench renderers are not served).
 */
package org.eclipse.fx.ui.workbench.renderers.base.widget;

import org.eclipse.e4.ui.model.application.ui.menu.MPopupMenu;

/**
 * The widget of a popup menu; its native widget is a JavaFX ContextMenu.
 *
 * @param <N> the native widget type
 */
public interface WPopupMenu<N> extends WWidget<MPopupMenu> {
}
