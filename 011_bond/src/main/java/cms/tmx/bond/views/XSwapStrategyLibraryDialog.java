/*
 * Backs a dialog that lists library swap strategies and lets the user search, tick, add, copy,
 * delete, export, import, and push ticked template rows to the execution side. refresh() asks the
 * model to query library items. The model's changed property then fires lstnModel, which filters
 * the model list into mlist, and that list is the table's own item list. Typing in the search box
 * refilters the list, and reference data changes trigger a re-query. initialize() wires these
 * listeners, close() detaches them, and button must be assigned before rows change because
 * checkBtnStatus toggles it.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.XSwapStrategyModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.XSwapStrategy;
import cms.tmx.entity.trade.XSwapStrategySerialize;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;

import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XSwapStrategyLibraryDialog extends DialogObj implements IXSwapStrategy {

    private static final Logger logger = LogManager.getLogger(XSwapStrategyLibraryDialog.class);

    @FXML
    private Button btnAdd;
    @FXML
    private Button btnDel;
    @FXML
    private TextField txtSearch;
    @FXML
    private TableView<XSwapStrategy> tableStrategy;
    @FXML
    private TableColumn<XSwapStrategy, Boolean> selected;
    @FXML
    private TableColumn<XSwapStrategy, Object> operate;
    @FXML
    private TableColumn<XSwapStrategy, Number> maxDeal;
    @FXML
    private TableColumn<XSwapStrategy, String> contextId;
    @FXML
    private TableColumn<XSwapStrategy, String> securityId;
    @FXML
    private TableColumn<XSwapStrategy, String> securityName;
    @FXML
    private TableColumn<XSwapStrategy, MxNode> type;
    @FXML
    private TableColumn<XSwapStrategy, String> name;
    @FXML
    private CheckBox cboxAll;

    @Inject
    protected XSwapStrategyModel model;
    @Inject
    private MObjFactory of;
    @Inject
    private DialogFactory df;
    @Inject
    private MxAlert alert;
    @Inject
    private IRefDataMng ref;

    /**
     * Filtered view of the model's strategies; createTable binds its list as the table items, so
     * updating mlist changes the visible rows directly.
     */
    private MxList<XSwapStrategy> mlist = new MxList<>();

    /**
     * Keeps a row when its security id or name contains the trimmed search text, ignoring case;
     * for example, search " ab " becomes "AB" and matches security id "xab1".
     */
    private Predicate<XSwapStrategy> pd = data -> {
        String text = txtSearch.getText().trim().toUpperCase();
        if (!data.getSecurityId().toUpperCase().contains(text)
                && !data.getName().toUpperCase().contains(text)) {
            return false;
        }
        return true;
    };
    /**
     * Runs on the FX thread via runLater. When the filtered list is exactly one shorter than the
     * full model list, the change is treated as a single new strategy so it can be positioned and
     * selected; any other change just refilters.
     */
    private InvalidationListener lstnModel = ob -> Platform.runLater(() -> {
        if (mlist.getList().size() == model.getList().size() - 1) {
            // 表明是新增了一条
            mlist.update(model.getList(), pd);
            // The copy source recorded by copyNew() decides whether the new row is moved next to
            // its source or simply selected at the end.
            XSwapStrategy copy = model.getCopyStrategy();
            int last = mlist.getList().size() - 1;
            if (copy != null) {
                // copy+增加
                XSwapStrategy strategyNew = mlist.getList().get(last);
                int insertIndex = tableStrategy.getItems().indexOf(copy) + 1;
                tableStrategy.getItems().remove(last);
                tableStrategy.getItems().add(insertIndex, strategyNew);
                tableStrategy.getSelectionModel().select(strategyNew);
            } else {
                // 加载+增加
                tableStrategy.getSelectionModel().select(last);
            }
        } else {
            mlist.update(model.getList(), pd);
        }
        // Rows may have changed, so the button state is recomputed before repainting.
        checkBtnStatus();
        tableStrategy.refresh();
    });
    /**
     * Every edit of the search text refilters the model list with pd.
     */
    private InvalidationListener listenerSearch = ob -> Platform.runLater(() -> mlist.filter(model.getList(), pd));
    /**
     * A change in reference data re-queries the strategies.
     */
    private InvalidationListener listener = ob -> refresh();

    @Inject
	protected MEventService es;
    /**
     * Custom OK-style button; onFinished compares by identity against this instance.
     */
    public ButtonType buttonType = new ButtonType("添加到执行面板", ButtonBar.ButtonData.OK_DONE);

    /**
     * Enabled or disabled by checkBtnStatus, so it needs to be assigned before the table's rows or
     * tick boxes change.
     */
    public Button button;

    /**
     * Shared by export and import to turn strategy lists into JSON and back.
     */
    Gson gson = new Gson();

    @FXML
    public void initialize() {
        // The table is configured before the listeners and the first refresh, so the first query
        // result lands in a bound table.
        createTable();
        // The select-all box sets the flag on every visible row; each flag change then fires that
        // row's listener from createTable.
        cboxAll.selectedProperty()
                .addListener((ChangeListener<Boolean>) (ob, old, now) -> tableStrategy.getItems().forEach(item -> item.setSelected(now)));
        this.model.changedProperty().addListener(lstnModel);
        this.txtSearch.textProperty().addListener(listenerSearch);
        this.ref.changedProperty().addListener(listener);
        refresh();
    }

    public ButtonType[] getTypes() {
        return new ButtonType[] { buttonType, ButtonType.CANCEL };
    }

    /**
     * Only the custom button acts; every other button type falls through and does nothing.
     */
    public void onFinished(ButtonType bt) {
        if (bt == buttonType) {
            StringBuilder builder = new StringBuilder();
            for (XSwapStrategy strategy : tableStrategy.getItems()) {
                if (strategy.isSelected()) {
                    // Only ticked template rows are sent. Each is copied with the template flag
                    // cleared, so the library entry itself stays a template.
                    if (strategy.isTemplate()) {
                        try {
                            XSwapStrategy s = new XSwapStrategy();
                            s.update(strategy);
                            s.setTemplate(false);
                            model.updateStrategy(s);
                        } catch (MException e) {
                            // Failures are collected per context id so that one alert reports them
                            // all after the loop.
                            builder.append(strategy.getContextId() + e.getMessage() + "\n");
                        }
                    }
                }
            }
            if (!builder.toString().isEmpty()) {
                logger.error("swap library 添加失败", builder.toString());
                alert.alert(Alert.AlertType.ERROR, builder.toString());
            }
            return;
        }
    }

    @FXML
    public void add() {
        AddXSwapStrategyDialog obj = of.create(AddXSwapStrategyDialog.class);
        obj.template = true;
        // Clearing the copy source makes lstnModel select the new last row instead of moving it.
        model.setCopyStrategy(null);
        MxDialog dialog = df.create(obj, "新增策略");
        // Re-queries only when the add dialog was confirmed.
        if (dialog.launch() == ButtonType.OK) {
            refresh();
        }
    }

    @FXML
    public void copyNew() {
        // The selected row, possibly null, is recorded as the copy source before copyNew(strategy)
        // runs; lstnModel later uses it to place the copy right after the source.
        XSwapStrategy strategy = tableStrategy.getSelectionModel().getSelectedItem();
        model.setCopyStrategy(strategy);
        copyNew(strategy);
    }

    /**
     * 策略数据导出
     */
    @FXML
    public void exportStrategy() {
        FileChooser chooser = new FileChooser();
        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("rd files (*.txt)", ".txt");
        chooser.getExtensionFilters().add(filter);
        chooser.setInitialFileName("标债远期策略");
        File file = chooser.showSaveDialog(null);
        try {
            if (file != null) {
                // Exports every strategy in the model list, not only the filtered rows, as a JSON
                // array of serialisable copies.
                LinkedList<XSwapStrategySerialize> list = new LinkedList<>();
                for (XSwapStrategy strategy : model.getList()) {
                    XSwapStrategySerialize strategy2 = new XSwapStrategySerialize();
                    strategy2.update(strategy);
                    list.add(strategy2);
                }
                FileOutputStream fileStream = new FileOutputStream(file);
                String json = gson.toJson(list);
                // Bytes use the platform default charset; importStrategy decodes with the same
                // default, so both ends need the same platform encoding.
                byte[] array = json.getBytes();
                fileStream.write(array);
                fileStream.close();
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * 策略数据导入
     */
    @FXML
    public void importStrategy() {
        FileChooser chooser = new FileChooser();
        File file = chooser.showOpenDialog(null);
        try {
            if (file != null) {
                LinkedList<XSwapStrategySerialize> strategyList = new LinkedList<>();
                FileInputStream fileStream = new FileInputStream(file);
                // The buffer is sized from available() and filled by a single read, so the whole
                // file is read as one JSON text.
                byte[] array = new byte[fileStream.available()];
                fileStream.read(array);
                String json = new String(array);
                // The TypeToken keeps the element type, so Gson builds XSwapStrategySerialize
                // objects instead of generic maps.
                strategyList = gson.fromJson(json, new TypeToken<LinkedList<XSwapStrategySerialize>>() {
                }.getType());
                for (XSwapStrategySerialize strategy : strategyList) {
                    // A rejected strategy is logged and skipped, and the remaining ones are still
                    // added.
                    try {
                        model.addStrategy(strategy);
                    } catch (MException e) {
                        logger.error(e.getMessage());
                    }
                }
                fileStream.close();
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
        // Re-queries even when the chooser was cancelled or reading failed.
        refresh();
    }

    @FXML
    public void delete() {
        for (XSwapStrategy strategy : tableStrategy.getItems()) {
            if (strategy.isSelected()) {

            }
        }
        // Nothing is deleted unless the user confirms.
        boolean bDel = this.alert.check(false, Alert.AlertType.CONFIRMATION, "确认删除勾选的策略？");
        if (!bDel) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        for (XSwapStrategy strategy : tableStrategy.getItems()) {
            if (strategy.isSelected()) {
                try {
                    // Each ticked row is deleted by market and context id; failures are gathered
                    // for one combined alert.
                    model.delStrategy(strategy.getMarket(), strategy.getContextId());
                } catch (MException e) {
                    builder.append(strategy.getContextId() + e.getMessage() + "\n");
                }
            }
        }
        if (!builder.toString().isEmpty()) {
            logger.error("swap library 删除失败", builder.toString());
            alert.alert(Alert.AlertType.ERROR, builder.toString());
        }
        this.refresh();
    }

    @PreDestroy
    public void close() {
        // Detaches from the model, reference data and search box, so these sources stop calling
        // back into a closed dialog.
        this.model.changedProperty().removeListener(lstnModel);
        this.ref.changedProperty().removeListener(listener);
        this.txtSearch.textProperty().removeListener(listenerSearch);
    }

    private void createTable() {
        selected.setSortable(false);
        TableUtils.isCheckBox(selected);
        contextId.setCellValueFactory(cell -> cell.getValue().contextIdProperty());
        securityId.setCellValueFactory(cell -> cell.getValue().securityIdProperty());
        type.setCellValueFactory(cell -> cell.getValue().typeProperty());
        name.setCellValueFactory(cell -> cell.getValue().nameProperty());
        maxDeal.setCellValueFactory(cell -> cell.getValue().maxDealProperty());
        // A change listener is added to the row's selected property whenever the cell value is
        // requested, so ticking a box updates the add button's state.
        selected.setCellValueFactory(data -> {
            BooleanProperty bp = data.getValue().selectedProperty();
            bp.addListener((ChangeListener<Boolean>) (ob, old, now) -> checkBtnStatus());
            return bp;
        });
        // The operate column's value comes from setOperate for each row.
        operate.setCellValueFactory(data -> setOperate(data.getValue()));
        tableStrategy.setPlaceholder(new Label());
        // Sorts the rows by security id before the list is handed to the table.
        mlist.getList().sort((o1, o2) -> o1.getSecurityId().compareTo(o2.getSecurityId()));
        tableStrategy.setItems(mlist.getList());
    }

    /**
     * Enables the button only when at least one ticked row is a template; for example, two ticked
     * non-template rows give a count of 0, and the button stays disabled.
     */
    private void checkBtnStatus() {
        this.button.setDisable(true);
        int selectedNum = 0;

        for (XSwapStrategy strategy : tableStrategy.getItems()) {
            if (strategy.isSelected()) {
                if (strategy.isTemplate()) {
                    selectedNum += 1;
                }
            }
        }
        if (selectedNum > 0) {
            this.button.setDisable(false);
        }
    }

    /**
     * These accessors give the shared strategy operations this dialog's factories, alert, model,
     * logger and table.
     */
    @Override
    public MObjFactory getObjFactory() {
        return of;
    }

    @Override
    public DialogFactory getDialogFactory() {
        return df;
    }

    @Override
    public MxAlert getAlert() {
        return alert;
    }

    @Override
    public XSwapStrategyModel getModel() {
        return model;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public boolean isLibPane() {
        // Marks this dialog as the library pane; refresh passes this flag to the model query.
        return true;
    }

    @Override
    public TableView<XSwapStrategy> getTable() {
        return tableStrategy;
    }

    @Override
    @FXML
    public void refresh() {
        getModel().query(isLibPane());
    }
}
