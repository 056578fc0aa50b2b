/*
 * A window renderer that keeps the default JavaFX rendering but has every window model built with
 * MWindowImp, so its tag handling applies.
 */
package cms.tmx.app.models;

import javafx.stage.Stage;

import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;
import org.eclipse.fx.ui.workbench.renderers.fx.DefWindowRenderer;

public class MWindowRenderer extends DefWindowRenderer {
	
	@Override
	protected Class<? extends WWindow<Stage>> getWidgetClass (
			MWindow model) {
		return MWindowImp.class;
	}

}
