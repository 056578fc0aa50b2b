/*
 * Stand-in for e(fx)clipse's workbench service DnDFeedbackService (its workbench renderers are not
 * served). Written from the project's callers (009_app MStackRenderer, through DnDSupport).
 */
package org.eclipse.fx.ui.workbench.renderers.base.services;

/**
 * Shows where a dragged element would land; cleared when the drag ends.
 */
public interface DnDFeedbackService {

	void update(Object feedbackData);

	void clear();
}
