/*
 * Supplies default row actions for a table of swap strategies: an operation cell with edit and
 * view buttons, plus dialogs to edit, view and copy a strategy. The implementing view provides the
 * factories, alert, table, pane mode and refresh. Each dialog works on a separate strategy filled
 * through update(strategy). The edit dialog's strategy comes from the object factory, while the
 * view and copy dialogs use a plain constructor. The row is reselected after edit or view, and
 * only a copy confirmed with OK triggers refresh.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.XSwapStrategyModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.XSwapStrategy;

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

public interface IXSwapStrategy
{
    public MObjFactory getObjFactory();

    public DialogFactory getDialogFactory();

    public MxAlert getAlert();

    public XSwapStrategyModel getModel();

    public Logger getLogger();

    public boolean isLibPane();

    public TableView<XSwapStrategy> getTable();

    /**
     * Outside the library pane, editing is allowed only when the status name equals "停止". In the
     * library pane only templates qualify. Otherwise the edit button stays blank with no handler.
     */
    default public ReadOnlyObjectWrapper<Object> setOperate(XSwapStrategy strategy)
    {
        HBox hBox = new HBox();
        boolean canUpdate = false;
        if (isLibPane())
        {
            canUpdate = strategy.isTemplate();
        }
        else
        {
            canUpdate = strategy.getStatusName().equals("停止");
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
        // Visibility comes from the strategy's own property and is independent of canUpdate.
        btnUpdate.visibleProperty().bind(strategy.showUpdateBtnProperty());

        hBox.getChildren().add(0, btnUpdate);
        hBox.getChildren().add(1, label);
        hBox.getChildren().add(2, btnShow);
        return new ReadOnlyObjectWrapper<Object>(hBox);
    }

    ;

    default public void update(XSwapStrategy strategy)
    {
        // Unlike the other edit flows, this dialog is never handed its MxDialog through setDialog.
        // The launch result is ignored and nothing is refreshed.
        UpdateXSwapStrategyDialog updateDialog = getObjFactory().create(UpdateXSwapStrategyDialog.class);
        XSwapStrategy st = getObjFactory().create(XSwapStrategy.class);
        st.update(strategy);

        updateDialog.setStrategy(st);
        MxDialog dialog = getDialogFactory().create(updateDialog, "修改策略");
        dialog.launch();
        ButtonType type1 = ButtonType.OK;

        getTable().getSelectionModel().select(strategy);
    }

    ;

    public void refresh();

    default public void show(XSwapStrategy strategy)
    {
        UpdateXSwapStrategyDialog updateDialog = getObjFactory().create(UpdateXSwapStrategyDialog.class);
        // runLater defers the disable until after the current UI pass, so the form opens
        // read-only.
        Platform.runLater(() -> updateDialog.vboxAll.setDisable(true));
        // This strategy is built with new instead of the object factory, so anything the factory
        // would set up is skipped.
        XSwapStrategy st = new XSwapStrategy();
        st.update(strategy);

        updateDialog.setStrategy(st);
        MxDialog dialog = getDialogFactory().create(updateDialog, "查看策略");
        dialog.launch();
        ButtonType type1 = ButtonType.OK;
        getTable().getSelectionModel().select(strategy);
    }

    public default void copyNew(XSwapStrategy strategy)
    {
        // A null selection produces an error alert and stops before any dialog is created.
        if (strategy == null)
        {
            getAlert().alert(Alert.AlertType.ERROR, "未选择要复制的策略！");
            return;
        }

        CopyXSwapStrategyDialog copyDialog = getObjFactory().create(CopyXSwapStrategyDialog.class);
        copyDialog.template = isLibPane();
        XSwapStrategy st = new XSwapStrategy();
        st.update(strategy);
        copyDialog.setStrategy(st);

        MxDialog dialog = getDialogFactory().create(copyDialog, "复制新增策略");
        // The table is refreshed only on OK; cancelling discards the copy.
        if (dialog.launch() == ButtonType.OK)
        {
            refresh();
        }
    }

}
