/*
 * Runs the deal query page inside the instruction shortcut panel. It reuses the parent page's FXML
 * and adds keyboard focus handling between the search field and the deal table. On initialize it
 * registers the search field and a part-selection listener with the shared shortcut model, and
 * close removes both at destruction.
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

public class CcsDealPageShortcutPart extends CcsDealCreaterPagePart {
    @Inject
    private InstructionShortcutModel shortModel;

    @Override
    protected URL getFXMLLocation() {
        // Resolves the FXML named after the superclass, CcsDealCreaterPagePart.fxml, relative to
        // this class's package, so both pages share one layout.
        return this.getClass()
                .getResource(
                        this.getClass().getSuperclass().getSimpleName() + ".fxml");
    }

    @Override
    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable thrown) {
            // Object.finalize declares Throwable while this override declares none, so any failure
            // is passed through rethrow.
            throw rethrow(thrown);
        }
    }

    @Override
    @PreDestroy
    protected void close() {
        shortModel.removeSearch(searchText);
        shortModel.selectedPartProperty().removeListener(lstnPart);
    }

    @Override
    @FXML
    public void initialize() {
        // The search field is registered before the superclass initialize and the listener after
        // it.
        shortModel.addSearch(searchText);
        super.initialize();
        shortModel.selectedPartProperty().addListener(lstnPart);
        initKeyPressHandler();
    }

    /**
     * Reacts only when the deal-query shortcut part becomes selected. The focus request is
     * deferred with runLater so it runs after the current selection change has been processed.
     */
    private InvalidationListener lstnPart = ob -> {
        final String partId = shortModel.getSelectedPart();
        if (!"cms.tmx.instructions.part.shortcut.deal.query".equals(partId))
            return;
        Platform.runLater(() -> tableDeal.requestFocus());
    };

    private void initKeyPressHandler() {
        // Tab, Shift+Tab or Down in the search field moves focus to the table, and Tab in the
        // table moves it back.
        searchText.setOnKeyPressed(event -> {
            if ((event.isShiftDown() && KeyCode.TAB == event.getCode())
                    || KeyCode.DOWN == event.getCode()
                    || KeyCode.TAB == event.getCode()) {
                Platform.runLater(() -> tableDeal.requestFocus());
            }
        });

        tableDeal.setOnKeyPressed(event -> {
            if (KeyCode.TAB == event.getCode()) {
                Platform.runLater(() -> searchText.requestFocus());
            }
        });

        // When the table gains focus with rows but no selection, it selects the first row so
        // keyboard navigation has a starting point.
        tableDeal.focusedProperty().addListener((ob, old, now) -> {
            if (now && tableDeal.getSelectionModel().getSelectedItem() == null
                    && !tableDeal.getItems().isEmpty()) {
                tableDeal.getSelectionModel().select(0);
            }
        });
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable escapes unchanged and this method never returns normally.
        throw (T) thrown;
    }
}
