/*
 * Wraps an AlgoNodeDialogContent pane as a read-only view of an existing Algorithm order. init
 * hides the only button and the engine, algorithm and order controls, then copies the algorithm's
 * type into its parameters. It defers doOrderFill with runLater, and init must run after
 * initialize has placed the content.
 */
package cms.tmx.algorithm.viewers;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.entity.trade.Algorithm;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.AnchorPane;

import javax.inject.Inject;

public class AlgoNodeDialog extends DialogObj {

	@FXML
	private AnchorPane pane;
	@Inject
	private AlgoNodeDialogContent algoNode;

	@Override
	public ButtonType[] getTypes() {
		return new ButtonType[] { ButtonType.OK };
	}

	@FXML
	private void initialize() {
		pane.getChildren().setAll(new Node[] { algoNode.getContent() });
	}

	public void init(MxDialog dialog, Algorithm algo) {
		algoNode.setMxDialog(dialog);
		dialog.getButton(ButtonType.OK).setVisible(false);

		// 算法引擎隐藏
		algoNode.cmbEngine.setVisible(false);
		algoNode.cmbAlgo.setVisible(false);
		algoNode.btnOrder.setVisible(false);

		// doOrderFill selects the algorithm entry from this copied type.
		algo.getAlgoParam().setAlgoNewType(algo.getType());
		algoNode.algo = algo.getAlgoParam();
		// 委托算法回填时的权限控制
		Platform.runLater(() -> algoNode.doOrderFill());
	}
}
