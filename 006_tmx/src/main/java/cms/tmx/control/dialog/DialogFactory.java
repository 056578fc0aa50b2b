/*
 * Builds the application's modal dialogs. Each one is wrapped in a shared frame loaded from
 * MDialog.fxml with a DlgCtrl controller, styled with the dialog stylesheet and the user's theme,
 * and given a title. Plain dialogs then load the DialogObj's own FXML into the frame's center and
 * add its button types. Web dialogs instead hand the frame's pane to a browser part, which fills
 * it, and size it against the main stage. The public create methods log any exception and return
 * null. Every dialog forwards all of its input events as WINDOW_ACTIVE events.
 */
package cms.tmx.control.dialog;

import cms.tmx.core.MConfService;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxTopic;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.jxb.FastWebBrowserPart;
import cms.tmx.jxb.WebBrowserPart;

import java.io.IOException;
import java.util.Set;

import javafx.css.PseudoClass;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.input.InputEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;

@Creatable
@Singleton
public class DialogFactory {

	private static final Logger logger = LogManager.getLogger(DialogFactory.class);

	private static final String DIALOG_FXML = "MDialog.fxml";
	private static final String DIALOG_CSS = "mdialog.css";
	
	private static final String CSS_NORMAL_SIZE = "nsize";
	/**
	 * Switched on for each button that doCreate adds, so the stylesheet can give those buttons
	 * their normal size.
	 */
	private PseudoClass psNormal = PseudoClass.getPseudoClass(CSS_NORMAL_SIZE);

	@Inject
	private MObjFactory of;

	@Inject
	private MEventService es;
	
	@Inject
	private MConfService cs;
	
	@Inject
	@Named("base.path")
	private String basePath;

	
	@PostConstruct
	public void init(IEclipseContext ctxt) {
	}
	
	/**
	 * Any failure, such as a missing stage, an FXML that fails to load or a missing stylesheet, is
	 * logged, and null is returned in place of the dialog.
	 */
	public MxDialog create(DialogObj obj, String title) {
		try {
			return doCreate(obj, title);
		} catch (Exception e) {
			logger.error("create dialog failed", e);
		}
		return null;
	}
	
	/**
	 * Picks the dialog class by the part's type. Width is the minimum width, and height is capped
	 * at the main stage's current height.
	 */
	public MxWebDialog createWeb(WebBrowserPart obj, String title, int width, int height) {
		try {
			return doCreateWeb(obj, title, width, height);
		} catch (Exception e) {
			logger.error("create dialog failed", e);
		}
		return null;
	}
	
	public MxFastWebDialog createWeb(FastWebBrowserPart obj, String title, int width, int height) {
		try {
			return doCreateFastWeb(obj, title, width, height);
		} catch (Exception e) {
			logger.error("create dialog failed", e);
		}
		return null;
	}

	private MxDialog doCreate(DialogObj obj, String title) throws IOException {
		// The owner comes only from the factory context's active leaf. If no Stage is found there,
		// isIconified throws, and create logs the error and returns null.
		Stage stage = of.getContext().getActiveLeaf().get(Stage.class);
		// A minimized owner is restored so that the modal dialog appears over a visible window.
		if (stage.isIconified()) {
			stage.setIconified(false);
		}
		
		MxDialog dialog = new MxDialog(obj);
		dialog.initOwner(stage);
		dialog.initStyle(StageStyle.UNDECORATED);
		dialog.initModality(Modality.APPLICATION_MODAL);
		dialog.getDialogPane().setOpacity(1.0);
		
		FXMLLoader loader = new FXMLLoader();
		loader.setClassLoader(getClass().getClassLoader());
		loader.setLocation(getClass().getResource(DIALOG_FXML));
		
		DlgCtrl ctrl = new DlgCtrl(dialog);
		loader.setController(ctrl);
		// Loading injects the @FXML fields and runs DlgCtrl.initialize, so setTitle and
		// getCustomPane work only after this call.
		Parent parent = loader.load();
		
		dialog.getDialogPane().setContent(parent);
		dialog.setCtrl(ctrl);
		dialog.getDialogPane().getStylesheets().add(getClass().getResource(DIALOG_CSS).toString());
		String theme = cs.getUserProps().get("app_theme");
		// The style class comes from the user property app_theme. A missing or empty value falls
		// back to "blue-theme".
		dialog.getDialogPane().getStyleClass().add(theme == null || theme.isEmpty() ? "blue-theme" : theme);
		
		ctrl.setTitle(title);

		loader = new FXMLLoader();
		// The content FXML is resolved relative to the DialogObj's own class and loaded with its
		// class loader. The getPath file must therefore sit beside that class, and obj acts as its
		// controller.
		loader.setClassLoader(obj.getClass().getClassLoader());
		loader.setLocation(obj.getClass().getResource(obj.getPath()));
		loader.setController(obj);
		Parent node = loader.load();
		
		// Combo boxes are found by the ".combo-box" style class, and only real ComboBox instances
		// are passed to FxUtils.initComboBox.
		checkComBobox(node);
		
		ctrl.getCustomPane().setCenter(node);
		
		// As a filter on InputEvent.ANY, this sends the event for every mouse or key event before
		// any handler can consume it.
		dialog.getDialogPane().addEventFilter(InputEvent.ANY, event -> {
			es.sendEvent(MxTopic.WINDOW_ACTIVE, null);
		});
		
		// Buttons are added in getTypes order, and each one is styled only when the pane created a
		// node for its type.
		for (ButtonType t : obj.getTypes()) {
			dialog.getDialogPane().getButtonTypes().add(t);
			Node btn = dialog.getDialogPane().lookupButton(t);
			if (btn != null) {
				btn.pseudoClassStateChanged(psNormal, true);
			}
		}

		return dialog;
	}
	
	private void checkComBobox(Parent content) {
		Set<Node> lookupAll = content.lookupAll(".combo-box");
		for(Node node : lookupAll) {
			if(node instanceof ComboBox) {
				ComboBox<?> cast = ComboBox.class.cast(node);
				FxUtils.initComboBox(cast);
			}
		}
	}
	
	private MxWebDialog doCreateWeb(WebBrowserPart obj, String title, Integer width, Integer height) throws IOException {
		// The owner is looked up in three steps: the active leaf of the getWin window, then the
		// factory context's active leaf, then the context's own Stage, with the last step logged
		// as an error.
		Stage stage = null;
		
		MWindow win = of.getWin();
		if(win != null) {
			stage = win.getContext().getActiveLeaf().get(Stage.class);
		}
		
		if (stage == null) {
			stage = of.getContext().getActiveLeaf().get(Stage.class);
		}
		
		if (stage == null) {
			logger.error("Can't get active stage");
			stage = of.getContext().get(Stage.class);
		}

		MxWebDialog dialog = new MxWebDialog(obj);
		dialog.initStyle(StageStyle.UNDECORATED);
		dialog.initModality(Modality.WINDOW_MODAL);
		// A null scene fill keeps the undecorated window transparent around the dialog pane.
		dialog.getDialogPane().getScene().setFill(null);
		dialog.initOwner(stage);
		// The result is preset to CANCEL, so the dialog reports CANCEL unless something sets
		// another result.
		dialog.setResult(ButtonType.CANCEL);
		
		dialog.getDialogPane().setOpacity(1.0);
		
		FXMLLoader loader = new FXMLLoader();
		loader.setClassLoader(getClass().getClassLoader());
		loader.setLocation(getClass().getResource(DIALOG_FXML));
		DlgCtrl ctrl = new DlgCtrl(dialog);
		loader.setController(ctrl);
		Parent parent = loader.load();
		
		dialog.getDialogPane().setContent(parent);
		dialog.setCtrl(ctrl);
		dialog.getDialogPane().getStylesheets().add(getClass().getResource(DIALOG_CSS).toString());
		String theme = cs.getUserProps().get("app_theme");
		dialog.getDialogPane().getStyleClass().add(theme==null || theme.isEmpty() ? "blue-theme" : theme);
		
		ctrl.setTitle(title);

		Stage mainStage = of.getMainStage();
		// For example, width 800 and height 900 with a 700-pixel-tall main stage gives a minimum
		// of 800 by 700. A height of 500 gives 800 by 500.
		ctrl.getCustomPane().setMinSize(width, mainStage.getHeight() <= height ? mainStage.getHeight() : height);

		// The part gets the pane before initialize runs, and layout then runs a pass over whatever
		// the part added.
		obj.setBorderPane(ctrl.getCustomPane());
		obj.initialize();
		
		ctrl.getCustomPane().layout();
		dialog.getDialogPane().addEventFilter(InputEvent.ANY, event -> {
			es.sendEvent(MxTopic.WINDOW_ACTIVE, null);
		});

		return dialog;
	}
	
	/**
	 * Same steps as doCreateWeb, except the FastWebBrowserPart receives the pane through setPane
	 * and is started with initWebBrowser.
	 */
	private MxFastWebDialog doCreateFastWeb(FastWebBrowserPart obj, String title, Integer width, Integer height) throws IOException {
		Stage stage = null;
		
		MWindow win = of.getWin();
		if(win != null) {
			stage = win.getContext().getActiveLeaf().get(Stage.class);
		}
		
		if (stage == null) {
			stage = of.getContext().getActiveLeaf().get(Stage.class);
		}
		
		if (stage == null) {
			logger.error("Can't get active stage");
			stage = of.getContext().get(Stage.class);
		}

		MxFastWebDialog dialog = new MxFastWebDialog(obj);
		dialog.initStyle(StageStyle.UNDECORATED);
		dialog.initModality(Modality.WINDOW_MODAL);
		dialog.getDialogPane().getScene().setFill(null);
		dialog.initOwner(stage);
		dialog.setResult(ButtonType.CANCEL);
		
		dialog.getDialogPane().setOpacity(1.0);
		
		FXMLLoader loader = new FXMLLoader();
		loader.setClassLoader(getClass().getClassLoader());
		loader.setLocation(getClass().getResource(DIALOG_FXML));
		DlgCtrl ctrl = new DlgCtrl(dialog);
		loader.setController(ctrl);
		Parent parent = loader.load();
		
		dialog.getDialogPane().setContent(parent);
		dialog.setCtrl(ctrl);
		dialog.getDialogPane().getStylesheets().add(getClass().getResource(DIALOG_CSS).toString());
		String theme = cs.getUserProps().get("app_theme");
		dialog.getDialogPane().getStyleClass().add(theme==null || theme.isEmpty() ? "blue-theme" : theme);
		
		ctrl.setTitle(title);

		Stage mainStage = of.getMainStage();
		ctrl.getCustomPane().setMinSize(width, mainStage.getHeight() <= height ? mainStage.getHeight() : height);

		obj.setPane(ctrl.getCustomPane());
		obj.initWebBrowser();
		
		ctrl.getCustomPane().layout();
		dialog.getDialogPane().addEventFilter(InputEvent.ANY, event -> {
			es.sendEvent(MxTopic.WINDOW_ACTIVE, null);
		});

		return dialog;
	}

}
