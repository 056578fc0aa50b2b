/*
 * Shortcut-panel version of CcsPositionCarriedForwardPart that loads the parent's FXML and behaves
 * like it, with its search box registered in the shortcut model. It adds the same focus handling
 * as the order sum shortcut: Tab, Shift+Tab or Down moves from the search box to tablePosition,
 * and Tab moves back. The table also takes focus when the shortcut model selects this part's id.
 */
package cms.tmx.query.current.views;

import cms.tmx.query.current.models.InstructionShortcutModel;

import java.net.URL;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

import javax.inject.Inject;

public class CcsPositionShortcutPart extends CcsPositionCarriedForwardPart {

	@Inject
	private InstructionShortcutModel shortModel;

	@Override
	protected URL getFXMLLocation() {
		// Resolves the superclass's simple name plus ".fxml", i.e.
		// "CcsPositionCarriedForwardPart.fxml", relative to this class.
		return getClass()
				.getResource(new StringBuilder(String.valueOf(getClass().getSuperclass().getSimpleName())).append(".fxml").toString());
	}

	@Override
	public void finalize() {
		shortModel.removeSearch(searchText);
		super.finalize();
	}

	@FXML
	@Override
	public void initialize() {
		// The search box is registered and the export name set before super.initialize() runs, so
		// both are in place during the parent's setup.
		shortModel.addSearch(searchText);
		this.exportName = "股份查询";
		super.initialize();
		shortModel.selectedPartProperty().addListener(new WeakInvalidationListener(lstnPart));
		initKeyPressHandler();
	}

	private InvalidationListener lstnPart = ob -> {
		String partId = shortModel.getSelectedPart();
		if ("cms.tmx.instructions.part.shortcut.position.query".equals(partId)) {
			Platform.runLater(() -> tablePosition.requestFocus());
		}
	};

	private void initKeyPressHandler() {
		searchText.setOnKeyPressed(event -> {
			if ((event.isShiftDown() && KeyCode.TAB == event.getCode()) || KeyCode.DOWN == event.getCode()
					|| KeyCode.TAB == event.getCode()) {
				Platform.runLater(() -> tablePosition.requestFocus());
			}
		});
		tablePosition.setOnKeyPressed(event -> {
			if (KeyCode.TAB == event.getCode()) {
				Platform.runLater(() -> searchText.requestFocus());
			}
		});
		tablePosition.focusedProperty().addListener((ob, old, now) -> {
			// On gaining focus with rows but no selection, the first row is selected.
			if (now && tablePosition.getSelectionModel().getSelectedItem() == null
					&& !tablePosition.getItems().isEmpty()) {
				tablePosition.getSelectionModel().select(0);
			}
		});
	}

}
