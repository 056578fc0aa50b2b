/*
 * Customises the JavaFX Stage that the default workbench window renderer builds, driven by tags on
 * the window model. With the borderless tag it wraps the stage in an MSceneWrapper and puts that
 * wrapper into the window's context, so code injected inside this window can obtain it. The
 * borderless-max tag also maximises the stage through the wrapper's controller whenever the stage
 * is shown. The min-size tag sets a floor of 800 by 600.
 */
package cms.tmx.app.models;

import java.util.List;

import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.ui.workbench.fx.key.KeyBindingDispatcher;
import org.eclipse.fx.ui.workbench.renderers.fx.DefWindowRenderer;
import org.eclipse.jdt.annotation.NonNull;

public class MWindowImp extends DefWindowRenderer.WWindowImpl {

	private static final String BORDER_LESS_WINDOW = "borderless_window";

	private static final String BORDER_LESS_MAX = "borderless_max";
	
	private static final String MIN_SIZE = "min_size";

	/**
	 * Kept from the constructor because createWidget and makeBorkerLess read its tags and context.
	 */
	private MWindow win;

	/**
	 * Stays null unless the window carries the borderless tag, so getWrapper can return null.
	 */
	private MSceneWrapper wrapper;

	public MSceneWrapper getWrapper() {
		return wrapper;
	}

	public void setWrapper(MSceneWrapper wrapper) {
		this.wrapper = wrapper;
	}

	@Inject
	public MWindowImp(@Named("fx.rendering.domElement") @NonNull MWindow mWindow,
			@Optional KeyBindingDispatcher dispatcher, MApplication application, @Log Logger logger) {
		super(mWindow, dispatcher, application, logger);
		win = mWindow;
	}

	@Override
	protected Stage createWidget() {
		// The superclass creates the stage first, and the tag handling below only adjusts it.
		Stage stage = super.createWidget();

		if (win.getTags().contains(BORDER_LESS_WINDOW)) {
			makeBorkerLess(stage);
		}
		
		if(win.getTags().contains(MIN_SIZE)) {
			stage.setMinHeight(600);
			stage.setMinWidth(800);
		}

		return stage;
	}

	private void makeBorkerLess(Stage stage) {
		wrapper = new MSceneWrapper(stage);
		// Registering by class lets MSceneWrapper be injected by elements whose context descends
		// from this window.
		win.getContext().set(MSceneWrapper.class, wrapper);
		if (win.getTags().contains(BORDER_LESS_MAX)) {
			// setOnShown replaces any handler already set, and this one runs on every show.
			stage.setOnShown(e -> wrapper.controller.maximise());
		}
	}

	@Inject
	public void setTags(@Optional @Named("tags") List<String> tags) {
		// borderless windows tagged for maximising are maximised once shown
		if (tags != null && wrapper != null && tags.contains(BORDER_LESS_WINDOW) && tags.contains(BORDER_LESS_MAX)) {
			// Does nothing until createWidget has built the wrapper, because before that wrapper
			// is null.
			wrapper.getStage().setOnShown(e -> wrapper.controller.maximise());
		}
	}

}
