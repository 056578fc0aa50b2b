/*
 * Stand-in for e(fx)clipse's workbench type WCallback (its workbench renderers are not served).
 */
package org.eclipse.fx.ui.workbench.renderers.base.widget;

/**
 * A callback from a widget to its renderer.
 *
 * @param <T> the parameter type
 * @param <R> the return type
 */
@FunctionalInterface
public interface WCallback<T, R> {

	R call(T param);
}
