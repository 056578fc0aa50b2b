/*
 * Supplies default row actions for a table of bond strategies: an operation cell with edit and
 * view buttons, plus dialogs to edit, view and copy a strategy. The implementing view provides the
 * object and dialog factories, the alert, the table, the pane mode and refresh. Each dialog
 * receives a factory-created strategy filled through update(strategy), not the row's own object.
 * After the edit or view dialog closes, the original row is selected again. Only copyNew refreshes
 * the table, and only when its dialog returns OK.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.XBondStrategyModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.XBondStrategy;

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

public interface IXBondStrategy
{
    public MObjFactory getObjFactory();

    public DialogFactory getDialogFactory();

    public MxAlert getAlert();

    public XBondStrategyModel getModel();

    public Logger getLogger();

    public boolean isLibPane();

    public TableView<XBondStrategy> getTable();

    /**
     * Edit rights depend on the pane. In the library pane only templates qualify, and elsewhere
     * only strategies whose raw status is "2". When editing is not allowed, the edit button keeps
     * its blank text and gets no handler, so clicking it does nothing.
     */
    default public ReadOnlyObjectWrapper<Object> setOperate(XBondStrategy strategy)
    {
        HBox hBox = new HBox();
        boolean canUpdate = false;
        if (isLibPane())
        {
            canUpdate = strategy.isTemplate();
        }
        else
        {
            canUpdate = strategy.getStatus().getRaw().equals("2");
        }
        hBox.setAlignment(Pos.CENTER);
        Button btnUpdate = new Button("      ");
        btnUpdate.getStyleClass().add("btnOperation");
        if (canUpdate)
        {
            btnUpdate.setText("修改");
            btnUpdate.setOnAction(event -> update(strategy));
        }

        Label label = new Label("  ");
        Button btnShow = new Button("查看");
        btnShow.getStyleClass().add("btnOperation");
        btnShow.setOnAction(event -> show(strategy));
        // Visibility follows the strategy's showUpdateBtn property, not canUpdate, so a visible
        // button can still be the blank, inactive one.
        btnUpdate.visibleProperty().bind(strategy.showUpdateBtnProperty());

        hBox.getChildren().add(0, btnUpdate);
        hBox.getChildren().add(1, label);
        hBox.getChildren().add(2, btnShow);
        // The box is wrapped in an observable value so it can be returned directly as cell
        // content.
        return new ReadOnlyObjectWrapper<Object>(hBox);
    }

    ;

    default public void update(XBondStrategy strategy)
    {
        // setDialog must run before launch so the edit dialog holds its own MxDialog handle. The
        // launch result is not checked, and no refresh happens here.
        UpdateXBondStrategyDialog updateDialog = getObjFactory().create(UpdateXBondStrategyDialog.class);
        XBondStrategy st = getObjFactory().create(XBondStrategy.class);
        st.update(strategy);

        updateDialog.setStrategy(st);
        MxDialog dialog = getDialogFactory().create(updateDialog, "修改策略");
        updateDialog.setDialog(dialog);
        dialog.launch();
        ButtonType type1 = ButtonType.OK;
        getTable().getSelectionModel().select(strategy);
    }

    ;

    public void refresh();

    default public void show(XBondStrategy strategy)
    {
        UpdateXBondStrategyDialog updateDialog = getObjFactory().create(UpdateXBondStrategyDialog.class);
        // The disable is queued with runLater, so it runs after the current UI pass and makes the
        // whole form read-only.
        Platform.runLater(() -> updateDialog.vboxAll.setDisable(true));
        XBondStrategy st = getObjFactory().create(XBondStrategy.class);
        st.update(strategy);

        updateDialog.setStrategy(st);
        MxDialog dialog = getDialogFactory().create(updateDialog, "查看策略");
        dialog.launch();
        ButtonType type1 = ButtonType.OK;
        getTable().getSelectionModel().select(strategy);
    }

    public default void copyNew(XBondStrategy strategy)
    {
        // With no selection, the method shows an error alert and opens nothing.
        if (strategy == null)
        {
            getAlert().alert(Alert.AlertType.ERROR, "未选择要复制的策略！");
            return;
        }

        CopyStrategyDialog copyDialog = getObjFactory().create(CopyStrategyDialog.class);
        // The copy dialog learns from the pane mode whether it is copying within the template
        // library.
        copyDialog.template = isLibPane();
        XBondStrategy st = getObjFactory().create(XBondStrategy.class);
        st.update(strategy);
        copyDialog.setStrategy(st);

        MxDialog dialog = getDialogFactory().create(copyDialog, "复制新增策略");
        copyDialog.setDialog(dialog);
        // The table is refreshed only when the copy dialog returns OK, so a cancel leaves the rows
        // untouched.
        if (dialog.launch() == ButtonType.OK)
        {
            refresh();
        }
    }

}
