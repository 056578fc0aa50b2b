/*
 * Builds the action column and the dialogs for a table of FutureStrategy rows. The implementing
 * view supplies the factories, alert, model, logger, table and pane flag through the abstract
 * getters. setOperate creates update, view and, for parent-context rows, detail buttons that lead
 * to update, show and showStrategies, and copyNew takes the row to clone. Each dialog gets a new
 * FutureStrategy filled from the row, not the row itself, and all of them except copyNew reselect
 * the original row afterwards.
 */
package cms.tmx.futures.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.FutureStrategy;
import cms.tmx.futures.models.FutureMarketMakingModel;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import org.apache.logging.log4j.Logger;

public interface StrategyControl {
	MObjFactory getObjFactory();

	DialogFactory getDialogFactory();

	MxAlert getAlert();

	FutureMarketMakingModel getModel();

	Logger getLogger();

	/**
	 * True in the strategy library pane and false in the execution pane; it selects the edit rule
	 * and sets CopyStrategyDialog.inExe.
	 */
	boolean isLibPane();

	TableView<FutureStrategy> getTable();

	// 操作列
	default ReadOnlyObjectWrapper<Object> setOperate(FutureStrategy ap) {

		HBox hBox = new HBox();

		boolean canUpdate = false;
		// In the library a row can be edited while isInExe is false; in the execution pane only
		// when its raw status equals "2", which needs a non-null status.
		if (isLibPane()) {
			// 策略库
			canUpdate = !ap.isInExe();
		} else {
			// 执行
			canUpdate = ap.getStatus().getRaw().equals("2");
		}

		hBox.setAlignment(Pos.CENTER);

		// 修改或查看
		Button btnUpdate = new Button("      ");
		// A blank update button still takes up its slot when editing is not allowed, so the other
		// buttons stay in the same place on every row.
		btnUpdate.getStyleClass().add("btnOperation");

		if (canUpdate) {
			btnUpdate.setText("修改");
			btnUpdate.setOnAction(event -> update(ap));
		}

		Label label = new Label("  ");

		Button btnShow = new Button("查看");
		btnShow.getStyleClass().add("btnOperation");
		btnShow.setOnAction(event -> show(ap));

		Label label2 = new Label("  ");

		Button btnDetail = new Button("      ");
		btnDetail.getStyleClass().add("btnOperation");

		// Only parent-context rows get the detail label and handler; other rows keep a blank,
		// inert button.
		if (ap.isParentContext()) {
			btnDetail.setText("详情");
			btnDetail.setOnAction(event -> showStrategies(ap));
		}

		// The fixed order is update, spacer, view, spacer, detail, giving indices 0 to 4.
		hBox.getChildren().add(0, btnUpdate);
		hBox.getChildren().add(1, label);
		hBox.getChildren().add(2, btnShow);
		hBox.getChildren().add(3, label2);
		hBox.getChildren().add(4, btnDetail);

		return new ReadOnlyObjectWrapper<>(hBox);

	}

	// 修改策略信息
	default void update(FutureStrategy strategy) {
		UpdateStrategyDialog content = getObjFactory().create(UpdateStrategyDialog.class);

		FutureStrategy strategyCopy = getObjFactory().create(FutureStrategy.class);

		strategyCopy.update(strategy);

		content.setStrategy(strategyCopy);

		MxDialog dialog = getDialogFactory().create(content, "修改策略");

		dialog.launch();

		ButtonType buttonType = ButtonType.OK;

		getTable().getSelectionModel().select(strategy);

	}

	// 查看策略信息
	default void show(FutureStrategy strategy) {
		// Uses the same dialog class as update; disabling vboxAll on the FX thread puts it in view
		// mode, which UpdateStrategyDialog.isOK checks so it closes without saving.
		UpdateStrategyDialog content = getObjFactory().create(UpdateStrategyDialog.class);

		// 查看模式下禁用编辑
		Platform.runLater(() -> content.vboxAll.setDisable(true));
		FutureStrategy strategyCopy = getObjFactory().create(FutureStrategy.class);

		strategyCopy.update(strategy);

		content.setStrategy(strategyCopy);

		MxDialog dialog = getDialogFactory().create(content, "查看策略");

		dialog.launch();

		ButtonType buttonType = ButtonType.OK;

		getTable().getSelectionModel().select(strategy);

	}

	// 查看子策略
	default void showStrategies(FutureStrategy strategy) {
		// Opens the sub-strategy dialog with a copy of the parent row.
		FutureSubStrategyDialog content = getObjFactory().create(FutureSubStrategyDialog.class);

		FutureStrategy strategyCopy = getObjFactory().create(FutureStrategy.class);

		strategyCopy.update(strategy);

		content.setStrategy(strategyCopy);

		MxDialog dialog = getDialogFactory().create(content, "查看子策略");

		dialog.launch();

		ButtonType buttonType = ButtonType.OK;

		getTable().getSelectionModel().select(strategy);

	}

	default void copyNew(FutureStrategy strategy) {
		// A null row gets an error alert, and no dialog is created.
		if (strategy == null) {
			getAlert().alert(Alert.AlertType.ERROR, "未选择要复制的策略！");
			return;
		}

		CopyStrategyDialog content = getObjFactory().create(CopyStrategyDialog.class);

		// inExe is true only when this control is not the library pane.
		content.inExe = !isLibPane();

		FutureStrategy strategyCopy = getObjFactory().create(FutureStrategy.class);

		strategyCopy.update(strategy);

		content.setStrategy(strategyCopy);

		MxDialog dialog = getDialogFactory().create(content, "复制新增策略");

		dialog.launch();

		ButtonType buttonType = ButtonType.OK;
	}
}
