/*
 * Base class for dialog content shown by DialogFactory. It names the FXML file to load and serves
 * as that file's controller. It also supplies the button types, OK and Cancel by default, and
 * holds the validity conditions used by BaseValid. Subclasses override getTypes, onFinished and
 * isOK, while the logging methods only trace the object's life.
 */
package cms.tmx.control.dialog;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Optional;

public class DialogObj implements BaseValid {
	private static final Logger logger = LogManager.getLogger(DialogObj.class);

	/**
	 * The LinkedHashMap makes valid() check conditions in registration order. Registering the same
	 * condition object twice keeps one entry, holding the later node.
	 */
	protected Map<ObservableBooleanValue, Node> mapValid = new LinkedHashMap<>();

	protected String fxml;

	/**
	 * Because the injection is optional, stage stays null when the context has no Stage, and
	 * setStage can supply one later.
	 */
	@Inject
	@Optional
	protected Stage stage;

	@PostConstruct
	private void init() {
		logger.info("-------- DialogObj: dialog object @PostConstruct called " + this.getClass().getSimpleName());
	}

	@Override
	public void finalize() {
		logger.info("-------- DialogObj: dialog object finalize called " + this.getClass().getSimpleName());
	}

	public void onDlgClosed() {
		logger.info("-------- DialogObj: dialog object @PreDestroy called " + this.getClass().getSimpleName());
	}

	public DialogObj(String fxml) {
		this.fxml = fxml;
	}

	public DialogObj() {
		// For example, a subclass named LoginDlg loads "LoginDlg.fxml", which is resolved next to
		// that class.
		this.fxml = this.getClass().getSimpleName() + ".fxml";
	}

	public String getPath() {
		return this.fxml;
	}

	public void onFinished(ButtonType bt) {
	}

	public ButtonType[] getTypes() {
		return new ButtonType[] { ButtonType.OK, ButtonType.CANCEL };
	}

	/**
	 * The default accepts every button.
	 */
	protected boolean isOK(ButtonType bt) {
		return true;
	}

	@Override
	public Map<ObservableBooleanValue, Node> getValids() {
		return mapValid;
	}

	public Stage getStage() {
		return stage;
	}

	public void setStage(Stage stage) {
		this.stage = stage;
	}
	
}
