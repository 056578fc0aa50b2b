/*
 * Reuses the instruction detail dialog's layout for history: it loads InstructDialog's FXML and
 * removes the unfinished tab after the base setup. It fills the algorithm pane with an injected
 * history query part, which is refreshed when added and closed when the dialog finishes.
 */
package cms.tmx.query.current.views;

import cms.tmx.query.current.views.portfolio.InstructionAlgoHisQueryPart;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;

import javax.inject.Inject;

public class InstructHisDialog extends InstructDialog {
    @FXML
    private Tab tabUnfinished;

    @Inject
    private InstructionAlgoHisQueryPart algoHisQueryPart;

    InstructHisDialog() {
        this.fxml = InstructDialog.class.getSimpleName() + ".fxml";
    }
    @Override
    public void onFinished(ButtonType bt) {
        algoHisQueryPart.close();
    }

    @Override
    public void initialize() {
        super.initialize();
        tabPaneIns.getTabs().remove(tabUnfinished);
    }

    @Override
    protected void initAlgo() {
        algoHisQueryPart.instruction = instruction;
        paneAlgo.getChildren().add(limitWidth(algoHisQueryPart.getContent()));
        algoHisQueryPart.refresh();
    }
}
