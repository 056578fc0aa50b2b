/*
 * Builds the action column and the dialogs for a table of FutureAlgo rows. The implementing view
 * supplies the factories, alert, model, logger, table and pane flag through the abstract getters.
 * The buttons made by setOperate call update or show, and copyNew takes the row to clone. Each
 * dialog gets a fresh FutureAlgo filled from the row through update, never the row object itself.
 */
package cms.tmx.futures.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.FutureAlgo;
import cms.tmx.futures.models.FutureAlgoModel;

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

public interface IFutureAlgoPart {
	MObjFactory getObjFactory();

	DialogFactory getDialogFactory();

	MxAlert getAlert();

	FutureAlgoModel getModel();

	Logger getLogger();

	/**
	 * True in the strategy library pane and false in the execution pane; it selects the edit rule
	 * in setOperate and sets CopyAlgoDialog.inExe in copyNew.
	 */
	boolean isLibPane();

	TableView<FutureAlgo> getTable();

	// 操作列
	default ReadOnlyObjectWrapper<Object> setOperate(FutureAlgo ap) {

		HBox hBox = new HBox();

		boolean canUpdate = false;
		// In the library a row can be edited while it is not in execution; in the execution pane
		// only when its raw status equals "2", so getStatus must not return null there.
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
		// The update button is added even when it has no text and no handler, so the view button
		// sits in the same place on every row.
		btnUpdate.getStyleClass().add("btnOperation");

		if (canUpdate) {
			btnUpdate.setText("修改");
			btnUpdate.setOnAction(event -> update(ap));
		}

		Label label = new Label("  ");

		Button btnShow = new Button("查看");
		btnShow.getStyleClass().add("btnOperation");
		btnShow.setOnAction(event -> show(ap));

		hBox.getChildren().add(0, btnUpdate);
		hBox.getChildren().add(1, label);
		hBox.getChildren().add(2, btnShow);

		return new ReadOnlyObjectWrapper<>(hBox);
	}

	// 修改策略信息
	default void update(FutureAlgo strategy) {
		UpdateAlgoDialog content = getObjFactory().create(UpdateAlgoDialog.class);

		FutureAlgo strategyCopy = getObjFactory().create(FutureAlgo.class);

		strategyCopy.update(strategy);

		content.setStrategy(strategyCopy);

		MxDialog dialog = getDialogFactory().create(content, "修改策略");

		dialog.launch();

		ButtonType buttonType = ButtonType.OK;

		// Reselects the original row, not the copy, because the table holds the original.
		getTable().getSelectionModel().select(strategy);

	}

	// 查看策略信息
	default void show(FutureAlgo strategy) {
		// Uses the same dialog class as update, but its vboxAll is disabled on the FX thread, and
		// UpdateAlgoDialog.isOK reads that as view mode and closes without saving.
		UpdateAlgoDialog content = getObjFactory().create(UpdateAlgoDialog.class);

		// 查看模式下禁用编辑
		Platform.runLater(() -> content.vboxAll.setDisable(true));
		FutureAlgo strategyCopy = getObjFactory().create(FutureAlgo.class);

		strategyCopy.update(strategy);

		content.setStrategy(strategyCopy);

		MxDialog dialog = getDialogFactory().create(content, "查看策略");

		dialog.launch();

		ButtonType buttonType = ButtonType.OK;

		getTable().getSelectionModel().select(strategy);

	}

	default void copyNew(FutureAlgo strategy) {
		// A null row gets an error alert, and no dialog is created.
		if (strategy == null) {
			getAlert().alert(Alert.AlertType.ERROR, "未选择要复制的策略！");
			return;
		}

		CopyAlgoDialog content = getObjFactory().create(CopyAlgoDialog.class);

		// The copy dialog's inExe flag is the inverse of the pane flag, so it is true only in the
		// execution pane.
		content.inExe = !isLibPane();

		FutureAlgo strategyCopy = getObjFactory().create(FutureAlgo.class);

		strategyCopy.update(strategy);

		content.setStrategy(strategyCopy);

		MxDialog dialog = getDialogFactory().create(content, "复制新增策略");

		dialog.launch();

		ButtonType buttonType = ButtonType.OK;
	}
}
