/*
 * Wraps the injected InstructionShortcutAlgoNode in a dialog whose only button is OK. The FXML
 * initialize puts the node's content into the pane. The instruction and the owning dialog are
 * forwarded to the node.
 */
package cms.tmx.instructions.viewers.shortcut;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.entity.trade.instruction.Instruction;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.AnchorPane;

import javax.inject.Inject;

public class InstructionShortcutAlgoDialog extends DialogObj {
    @FXML
    private AnchorPane pane;
    @Inject
    private InstructionShortcutAlgoNode algoNode;

    public ButtonType[] getTypes() {
        return new ButtonType[]{ButtonType.OK};
    }

    @FXML
    private void initialize() {
        // setAll replaces any children the FXML placed in the pane.
        pane.getChildren().setAll(algoNode.getContent());
    }

    /**
     * This is static, so the instruction is set through the node class without a dialog instance.
     */
    public static void setInstruction(Instruction inst) {
        InstructionShortcutAlgoNode.setInstruction(inst);
    }

    public void setMxDialog(MxDialog dialog) {
        algoNode.setMxDialog(dialog);
    }
}
