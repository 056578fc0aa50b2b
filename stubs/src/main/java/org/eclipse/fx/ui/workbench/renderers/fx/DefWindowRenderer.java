/*
 * Stand-in for e(fx)clipse's workbench class DefWindowRenderer (its workbench renderers are not
 * served). Written from the project's callers (009_app MWindowRenderer, MWindowImp, TopPart).
 */
package org.eclipse.fx.ui.workbench.renderers.fx;

import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.ui.workbench.fx.key.KeyBindingDispatcher;
import org.eclipse.fx.ui.workbench.renderers.base.BaseWindowRenderer;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;

/**
 * Renders a window as a JavaFX stage whose scene holds the window's content pane.
 */
public class DefWindowRenderer extends BaseWindowRenderer<Stage> {

	@Override
	protected Class<? extends WWindow<Stage>> getWidgetClass(MWindow model) {
		return WWindowImpl.class;
	}

	/**
	 * The stage of a window, sized from the model; its widget node is the pane that holds the
	 * window's content.
	 */
	public static class WWindowImpl implements WWindow<Stage> {

		private final MWindow mWindow;
		private final KeyBindingDispatcher dispatcher;
		private Stage stage;
		private BorderPane root;

		@Inject
		public WWindowImpl(@Named("fx.rendering.domElement") MWindow mWindow,
				@Optional KeyBindingDispatcher dispatcher, MApplication application, Logger logger) {
			this.mWindow = mWindow;
			this.dispatcher = dispatcher;
		}

		/**
		 * The stage is sized and placed from the model only once. Later moves and resizes are not
		 * written back to the model in this stub, unlike e(fx)clipse's window widget, which keeps
		 * the model's bounds up to date.
		 */
		protected Stage createWidget() {
			Stage s = new Stage();
			root = new BorderPane();
			int w = mWindow.getWidth() > 0 ? mWindow.getWidth() : 1024;
			int h = mWindow.getHeight() > 0 ? mWindow.getHeight() : 768;
			s.setScene(new Scene(root, w, h));
			if (mWindow.getX() > 0 || mWindow.getY() > 0) {
				s.setX(mWindow.getX());
				s.setY(mWindow.getY());
			}
			if (dispatcher != null) {
				dispatcher.install(s.getScene());
			}
			return s;
		}

		@Override
		public Stage getWidget() {
			if (stage == null) {
				stage = createWidget();
			}
			return stage;
		}

		@Override
		public Pane getWidgetNode() {
			getWidget();
			return root;
		}

		/** Injected before the subclass's members, so the stage exists when they are injected. */
		@Inject
		public void setTitle(@Named("localizedLabel") @Optional String title) {
			getWidget().setTitle(title == null ? "" : title);
		}
	}
}
