/*
 * Shows a MarginAlgoNodePart in an OK-only dialog. The FXML initialize step moves the part's
 * content into the pane, and init schedules the part's own init. initValue hands the stored order
 * to the part, fills its values and switches it to edit mode, so setOrder must come before
 * initValue.
 */
package cms.tmx.margin.view;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.http.api.strategy.dto.AlgoBaseOrder;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.AnchorPane;

import javax.inject.Inject;

public class MarginAlgoNodeDialog extends DialogObj {
    @FXML
    private AnchorPane pane;
    
    private AlgoBaseOrder order;
    @Inject
    private MarginAlgoNodePart algoNode;
    @Override
    public ButtonType[] getTypes() {
        return new ButtonType[] {ButtonType.OK};
    }
        
    @FXML
    private void initialize() {
        pane.getChildren().setAll(algoNode.getContent());
    }

    public void init(MxDialog dialog, Algorithm algo) {
        // runLater defers the part's init to a later turn of the JavaFX application thread.
        Platform.runLater(() -> algoNode.init());
    }
    
    public void initValue() {
        algoNode.setOrder(this.getOrder());
        algoNode.setValue();
        algoNode.setEdit();
    }

    /**
     * @return 值返回 order
     */
    public AlgoBaseOrder getOrder() {
        return order;
    }

    /**
     * @param order 值设置 order
     */
    public void setOrder(AlgoBaseOrder order) {
        this.order = order;
    }
}
