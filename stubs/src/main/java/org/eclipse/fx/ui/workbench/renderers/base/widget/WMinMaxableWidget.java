/*
 * Stand-in for e(fx)clipse's workbench type WMinMaxableWidget (its workbench renderers are not
 * served). Written from the project's callers.
 */
package org.eclipse.fx.ui.workbench.renderers.base.widget;

/**
 * A widget that can be minimized, maximized and restored.
 */
public interface WMinMaxableWidget {

	enum WMinMaxState {
		MAXIMIZE, MINIMIZE, RESTORE
	}

	void setMinMaxCallback(WCallback<WMinMaxState, Void> minMaxCallback);

	void setMinMaxState(WMinMaxState state);
}
