/*
 * Moves a part out of its stack into a detached window the size of the stack's tab pane. It runs
 * only when a part, window and perspective are all available. It walks up the container chain to
 * the outermost enclosing MPart, so a nested part detaches its top-level host, then gives every
 * perspective window the current window's icon.
 */
package cms.tmx.app.handlers;

import java.util.List;

import javafx.scene.control.TabPane;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWidget;

public class PartDetachHandler {
	@CanExecute
	public boolean can() {
		return true;
	}
	@Execute
	public void execute(EModelService ms, @Optional MPart part, @Optional MWindow window, @Optional MPerspective per) {
		if (part == null || window == null || per == null) {
			return;
		}
		// 追根溯源
		MElementContainer<MUIElement> parent = part.getParent();
		while (parent != null) {
			if (parent instanceof MPart) {
				part = MPart.class.cast(parent);
			}
			parent = parent.getParent();
		}

		Object obj = part.getParent();
		// Nothing is detached unless the outermost part sits directly in a part stack.
		if (obj instanceof MPartStack) {
			MPartStack stack = MPartStack.class.cast(obj);
			// The stack's renderer widget wraps a JavaFX TabPane; its width and height, cut to
			// int, size the new window placed at 100,100.
			TabPane pane = TabPane.class.cast(WWidget.class.cast(stack.getWidget()).getWidget());
			ms.detach(part, 100, 100, (int) pane.getWidth(), (int) pane.getHeight());

			List<MWindow> windows = per.getWindows();
			for (MWindow win : windows) {
				win.setIconURI(window.getIconURI());
			}
		}
	}
}
