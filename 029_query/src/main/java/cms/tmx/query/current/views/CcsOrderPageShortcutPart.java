/*
 * Adds keyboard shortcuts to the order creation page it extends. The search field is registered
 * with the shared shortcut model, and focus moves between the search field and the order table on
 * Tab or Down. When the model's selected part becomes this shortcut order query part, the table
 * takes focus. Each registration made in initialize is undone in close, so the two must stay
 * paired.
 */
package cms.tmx.query.current.views;

import cms.tmx.query.current.models.InstructionShortcutModel;

import java.net.URL;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.ui.di.Focus;

public class CcsOrderPageShortcutPart extends CcsOrderPageCreaterPart {
    @Inject
    private InstructionShortcutModel shortModel;

    // The FXML layout is shared with the superclass
    protected URL getFXMLLocation() {
        // For this class the name resolves to CcsOrderPageCreaterPart.fxml, looked up relative to
        // this class's package.
        return getClass().getResource(getClass().getSuperclass().getSimpleName() + ".fxml");
    }

    @PreDestroy
    protected void close() {
        this.shortModel.removeSearch(this.searchText);
        this.shortModel.selectedPartProperty().removeListener(this.lstnPart);
    }

    @FXML
    public void initialize() {
        // The search field is registered with the model before the superclass setup runs.
        this.shortModel.addSearch(this.searchText);
        super.initialize();
        this.shortModel.selectedPartProperty().addListener(this.lstnPart);
        initKeyPressHandler();
        onFocus();
    }

    @Focus
    public void onFocus() {
        this.tableOrder.refresh();
    }

    private InvalidationListener lstnPart = ob -> {
        String partId = this.shortModel.getSelectedPart();
        if (!"cms.tmx.instructions.part.shortcut.order.query".equals(partId)) {
            return;
        } else {
            // runLater defers the focus request until the current change notification has
            // finished.
            Platform.runLater(() -> this.tableOrder.requestFocus());
        }
    };

    private void initKeyPressHandler() {
        this.searchText.setOnKeyPressed(event -> {
            boolean isForward = KeyCode.TAB == event.getCode();
            boolean isBack = (event.isShiftDown() && KeyCode.TAB == event.getCode()) || KeyCode.DOWN == event.getCode();
            // Shift+Tab also counts as Tab, so Tab, Shift+Tab and Down all send focus to the
            // table.
            if (isBack || isForward) {
                Platform.runLater(() -> this.tableOrder.requestFocus());
            }
        });
        this.tableOrder.setOnKeyPressed(event -> {
            if (KeyCode.TAB == event.getCode()) {
                Platform.runLater(() -> this.searchText.requestFocus());
            }
        });

        this.tableOrder.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue && this.tableOrder.getSelectionModel().getSelectedItem() == null
                    && !this.tableOrder.getItems().isEmpty()) {
                // When the table gains focus with nothing selected, the first row is selected so
                // keyboard navigation has a starting point. An empty table stays unselected.
                this.tableOrder.getSelectionModel().select(0);
            }
        });
    }
}
