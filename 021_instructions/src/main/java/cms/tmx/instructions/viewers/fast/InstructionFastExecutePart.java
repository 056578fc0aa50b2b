/*
 * Shows a table of instructions that can be executed quickly, and sends the rows the user ticked
 * to model.batchExe, either from the button or from a global F5 key caught through JNativeHook.
 * Changes to the model reach the table through lstnModel. Changes to the search text or the
 * "executed" box go through lstnSearch. Both take a locked copy of the model list, pre-filter it
 * with the same product/price-limit/desc-id rule, and then apply pd on the FX thread.
 * handleCheckBox derives the header box and button state from the shown rows, with
 * updatingCheckBox keeping lstnCheckbox from pushing that state back onto the rows. checkAuth must
 * run for the hot key to work.
 */
package cms.tmx.instructions.viewers.fast;

import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.table.ZeroDoubleTableCell;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.query.current.views.InstructionQueryPart;
import cms.tmx.query.history.views.InstructionSideCell;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;

import org.jnativehook.GlobalScreen;
import org.jnativehook.NativeHookException;
import org.jnativehook.keyboard.NativeKeyEvent;
import org.jnativehook.keyboard.NativeKeyListener;

public class InstructionFastExecutePart extends InstructionQueryPart {

    @FXML
    protected Button btnHotExe;
    @FXML
    protected Label lbExeHotkey;
    @FXML
    private CheckBox cbExecuted;
    @FXML
    protected TableColumn<Instruction, Boolean> colExeSelected;

    /**
     * Row predicate applied after the pre-filter: a row passes only if premise accepts it and the
     * trimmed search text is contained in its id, its belongTo (when not null) or its security
     * code.
     */
    protected Predicate<Instruction> pd = (Instruction en) -> {
        String text = searchText.getText().trim();

        if (!premise(en))
            return false;

        if (!en.getId().contains(text)
                && (en.getBelongTo() == null || !en.getBelongTo().contains(text))
                && !en.getSecurityCode().contains(text))
            return false;

        if (extend(en))
            return true;

        return true;
    };


    private InvalidationListener lstnModel = ob -> {
        // As the query part's listener: the part's activation (onVisit) can come while its view
        // still loads on the executor, before btnHotExe and cbExecuted are set; initialize and
        // the next activation fill the table then.
        if (!isVisible()) {
            return;
        }
        // Copying under the list's lock lets the stream below run without holding the lock while
        // writers may change the model.
        List<Instruction> newList = new ArrayList<>();
        synchronized (model.getList().getList()) {
            newList.addAll(model.getList().getList());
        }
        // A row is shown only when it is a regular product or a future with price limit 2, has
        // desc id 1, and is either hot-key executable or the "executed" box is ticked. The same
        // rule is repeated in lstnSearch and is narrowed by isExeSelected in hotkeyExe(), so
        // change all of them together.
        List<Instruction> exeIns = newList.stream().filter(item ->((item.isProductRegular() && (item.getOrderAdvice().getPriceLimit()==2))
                || (item.isFutures() && (item.getOrderAdvice().getPriceLimit()==2)))
                &&(cbExecuted.isSelected()||item.isCanHotKeyExe()) && (item.getDescId()==1)).collect(Collectors.toList());
        // mxList backs the table's items (see createTable), so updating it, refreshing the header
        // box and re-sorting are done on the FX thread.
        Platform.runLater(()->{
            mxList.update(exeIns, pd);
            handleCheckBox();
            tableInstruction.sort();
        });
    };

    /**
     * Unlike lstnModel, the copy and the filtering both happen on the FX thread while holding the
     * model list's lock. mxList.filter is used rather than update, and handleCheckBox is not
     * called.
     */
    private InvalidationListener lstnSearch = ob -> {
        List<Instruction> newList = new ArrayList<>();
        Platform.runLater(()->{
            synchronized (model.getList().getList()) {
                newList.addAll(model.getList().getList());
                List<Instruction> exeIns = newList.stream().filter(item ->
                        ((item.isProductRegular() && (item.getOrderAdvice().getPriceLimit()==2))
                                || (item.isFutures() && (item.getOrderAdvice().getPriceLimit()==2)))
                                &&(cbExecuted.isSelected()||item.isCanHotKeyExe())&& (item.getDescId()==1)).collect(Collectors.toList());
                mxList.filter(exeIns, pd);
            }
            tableInstruction.sort();
        });
    };

    /** handleCheckBox sets the header box from the rows; that must not select or deselect rows. */
    private boolean updatingCheckBox;

    /**
     * Ticking or unticking the header box sets exeSelected on each shown row that is hot-key
     * executable; rows that are not executable keep their value.
     */
    private ChangeListener<? super Boolean> lstnCheckbox = (ob, old, now) -> {
        if (updatingCheckBox)
            return;
        synchronized (mxList.getList()) {
            mxList.getList().forEach(e -> {
                if (e.isCanHotKeyExe())
                    e.setExeSelected(now);
            });
        }
    };

    /**
     * Reads the full model list, not the shown rows, so ticked rows hidden by the search text are
     * executed too. Unlike the table filter, this does not check the "executed" box or
     * isCanHotKeyExe.
     */
    @FXML
    private void hotkeyExe() {
        List<Instruction> instructions;
        synchronized (model.getList().getList()) {
            instructions = model.getList().getList().stream().filter(item->item.isExeSelected() && ((item.isProductRegular()&& (item.getOrderAdvice().getPriceLimit()==2))
                || (item.isFutures() && (item.getOrderAdvice().getPriceLimit()==2))) && item.getDescId() == 1).collect(Collectors.toList());
        }
        hotkeyExe(instructions);
    }

    /**
     * JNativeHook calls this listener on its own thread, so F5 is handled on release and posted to
     * the FX thread before touching the model and the UI.
     */
    private NativeKeyListener nativeLis=new NativeKeyListener() {
        @Override
        public void nativeKeyTyped(NativeKeyEvent nativeEvent) {
        }
        @Override
        public void nativeKeyReleased(NativeKeyEvent nativeEvent) {
            Platform.runLater(()->{
                if (nativeEvent.getKeyCode() == NativeKeyEvent.VC_F5) {
                    hotkeyExe();
                }
            });
        }
        @Override
        public void nativeKeyPressed(NativeKeyEvent nativeEvent) {}
    };

    private void hotkeyExe(List<Instruction> instructions) {
        // With nothing ticked, no batch call is made at all.
        if (instructions.isEmpty())
            return;

        batchExe(instructions);
    }

    private void batchExe(List<Instruction> instructionsCanBeExe) {
        model.batchExe(instructionsCanBeExe);
    }

    /**
     * Example: one shown row ticked gives a ticked, enabled header box and an enabled button. Rows
     * that are only executable give an unticked but enabled box. With neither, the box and the
     * button are disabled.
     */
    @Override
    protected void handleCheckBox() {
        boolean hasSelectedItem=false;
        boolean hasCanHotExe = false;
        for (Instruction instruction:mxList.getList()){
            if (instruction.isExeSelected())
                hasSelectedItem = true;
            if (instruction.isCanHotKeyExe())
                hasCanHotExe=true;
        }
        // Without this flag, setSelected(true) here would fire lstnCheckbox and tick every
        // executable row, and setSelected(false) would untick them all.
        updatingCheckBox = true;
        try {
        if (hasSelectedItem) {
            checkBox.setSelected( true);
            checkBox.setDisable(false);
            btnHotExe.setDisable(false);
        }
        else if (hasCanHotExe){
            checkBox.setSelected( false);
            checkBox.setDisable(false);
            btnHotExe.setDisable(false);
        }
        else {
            checkBox.setSelected(false);
            checkBox.setDisable(true);
            btnHotExe.setDisable(true);
        }
        } finally {
            updatingCheckBox = false;
        }
    }

    private void initGlobalHotKey() {
        // Registration is deferred to the FX thread. If it fails, the error is logged and only the
        // button remains for executing.
        Platform.runLater(()->{
            try {
                logger.info("fastExe ===================>");
                GlobalScreen.registerNativeHook();
                // Lowers JNativeHook's package logger to WARNING so it does not flood the log with
                // key events.
                Logger l = Logger.getLogger(GlobalScreen.class.getPackage().getName());
                l.setLevel(Level.WARNING);
                GlobalScreen.addNativeKeyListener(nativeLis);
            } catch (NativeHookException e) {
                logger.error("快捷执行页面注册全局快捷键失败", e);
            }
        });
    }

    /**
     * Registers the global hot key, and makes toggling the "executed" box re-run the search
     * filter, since that box is part of the row rule.
     */
    protected void checkAuth() {
        initGlobalHotKey();
        // The argument is passed as null because lstnSearch never reads its observable.
        cbExecuted.selectedProperty().addListener((ob, oldV, newV)-> lstnSearch.invalidated(null));

    }

    @PreDestroy
    private void dispose() {
        // Detaches only this part's key listener from the global hook.
        GlobalScreen.removeNativeKeyListener(nativeLis);
    }

    @Override
    protected void createTable() {

        // The header check box is the column's graphic. createTable must therefore run with
        // checkBox already created, as handleCheckBox and listener also use it.
        colExeSelected.setGraphic(checkBox);
        // The cell value is the instruction's exeSelected property, so ticking a cell writes
        // straight into the instruction. This needs the table to be editable, which the step below
        // sets.
        colExeSelected.setCellValueFactory(data -> data.getValue().exeSelectedProperty());
        colExeSelected.setCellFactory(column ->new MxCheckBoxTableCellIns());
        colExeSelected.setSortable(false);
        colExeSelected.getTableView().setEditable(true);

        colInsId.setCellValueFactory(data -> data.getValue().idProperty());
        colBelongTo.setCellValueFactory(data -> data.getValue().belongToProperty());
        colInsType.setCellValueFactory(data -> data.getValue().exTypeProperty());

        colInsProgress.setCellValueFactory(data -> data.getValue().ratioProperty());
        colInsProgress.setCellFactory(column -> new DoubleTableCell());
        colInsStatus.setCellValueFactory(data -> data.getValue().oprAndStatusProperty());
        colInsPrice.setCellValueFactory(data -> data.getValue().insPriceProperty());
        colInsOption.setCellValueFactory(data -> data.getValue().actionListProperty());
        colInsOption.setCellFactory(cellFactory);
        colInsDetail.setCellValueFactory(data -> setDetail(data.getValue()));

        colInsBeginTime.setCellValueFactory(data -> data.getValue().beginTimeProperty());
        colInsEndTime.setCellValueFactory(data -> data.getValue().endTimeProperty());
        colInsObj.setCellValueFactory(data -> data.getValue().orderObjProperty());
        colQty.setCellValueFactory(data -> data.getValue().totalExpectationQtyProperty());
        colQty.setCellFactory(cell -> new NumberTableCell());
        colSide.setCellValueFactory(data -> data.getValue().sideProperty());
        colSide.setCellFactory(cell -> new InstructionSideCell());
        colInsInfo.setCellValueFactory(data -> data.getValue().errInfoProperty());
        // The tooltip shows the error info only when the cell's row holds an instruction; empty
        // rows get no tooltip.
        colInsInfo.setCellFactory(column-> new TooltipTableCell<Instruction,String>() {
            @Override
            public String tooltip() {
                if (getTableRow().getItem() !=null)
                return getValue().getErrInfo();
                else return null;
            }
        });
        colCumAmount.setCellValueFactory(data -> data.getValue().cumAmountProperty());
        colCumAmount.setCellFactory(cell -> new ZeroDoubleTableCell());
        colAvgPx.setCellValueFactory(data -> data.getValue().avgPxProperty());
        colAvgPx.setCellFactory(cell -> new ZeroDoubleTableCell());

        // The table shows mxList's list directly, so every change to that list must happen on the
        // FX thread.
        tableInstruction.setItems(mxList.getList());

        // The ratio column inherited from the query view is dropped from this table.
        tableInstruction.getColumns().remove(colOrdRatio);
        tableInstruction.setPlaceholder(new Label(""));
        TableUtils.orgnizeClmWidth(tableInstruction);

        // A double-click passes the currently selected row to sendEvent.
        tableInstruction.addEventHandler(MouseEvent.MOUSE_CLICKED, event->{
            if (event.getClickCount() == 2) {
                Instruction instruction = tableInstruction.getSelectionModel().getSelectedItem();
                sendEvent(instruction);
            }
        });
    }

    protected InvalidationListener getLstnModel() {
        return lstnModel;
    }

    @Override
    protected InvalidationListener getLstnSearch() {
        return lstnSearch;
    }

    public ChangeListener<? super Boolean> getLstnCheckbox() {
        return lstnCheckbox;
    }

    @Override
    protected void listener() {
            // The model listener, the search listener and the header box listener are attached
            // here; checkAuth adds the "executed" box listener separately.
            model.changedProperty().addListener(getLstnModel());
            searchText.textProperty().addListener(getLstnSearch());
            checkBox.selectedProperty().addListener(getLstnCheckbox());
    }

    /**
     * Check box cell that marks its row with the "mselected" pseudo class while ticked, and
     * records that a row was ticked by hand.
     */
    private class MxCheckBoxTableCellIns extends CheckBoxTableCell<Instruction, Boolean> {

        private final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");

        private CheckBox checkbox;

        public MxCheckBoxTableCellIns() {
            super();
        }

        @Override
        public void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                try {
                    // The superclass's check box is fetched by reflection once per cell and
                    // cached. The listeners are therefore added only once, even though cells are
                    // reused for other rows.
                    if (checkbox == null) {
                    // CheckBoxTableCell keeps its check box in a private field
                    Field field = getClass().getSuperclass().getDeclaredField("checkBox");
                    field.setAccessible(true);
                    checkbox = (CheckBox) field.get(this);
                    // The row's pseudo class follows the box whenever it changes, whether by a
                    // click, the header box or the model.
                    checkbox.selectedProperty().addListener((ob, old, now) -> {
                        getTableRow().pseudoClassStateChanged(MXSELECTED, now);
                    });
                        // Only real mouse clicks set exeManualSelected, so rows ticked through the
                        // header box are not marked as manual.
                        checkbox.addEventHandler(MouseEvent.MOUSE_CLICKED,event -> {
                            if (getTableRow() != null&&getTableRow().getItem()!= null) {
                                Instruction inst =Instruction.class.cast(getTableRow().getItem());
                                inst.setExeManualSelected(true);
                            }
                        });
                    }
                    if (getTableRow() != null&&getTableRow().getItem()!= null) {
                        Instruction ins =Instruction.class.cast(getTableRow().getItem());
                        // The cell is disabled while its instruction cannot be hot-key executed.
                        // Binding again on each update replaces the previous row's binding,
                        // because a JavaFX property drops its old binding when it is bound again.
                        disableProperty().bind(ins.canHotKeyExeProperty().not());
                        // Reused cells carry the old row's styling, so the pseudo class is
                        // resynced with the current box state.
                        getTableRow().pseudoClassStateChanged(MXSELECTED, checkbox.isSelected());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Empty cells show no text or box.
                setText(null);
                setGraphic(null);
            }




        }
    }
}
