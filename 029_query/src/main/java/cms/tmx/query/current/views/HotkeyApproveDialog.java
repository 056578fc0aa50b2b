/*
 * Shows a list of trade instructions in a table inside a dialog with OK, Cancel and No buttons.
 * When FXML loading calls initialize, createTable binds each column to a property of the
 * Instruction row. It also gives the quantity and side columns their own cell renderers and hands
 * the table the instructions list, so callers fill the dialog by adding to that list.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.history.views.InstructionSideCell;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class HotkeyApproveDialog extends DialogObj {
    @FXML
    private TableView<Instruction> tableInstruction;
    @FXML
    private TableColumn<Instruction, String> colInsId;
    @FXML
    private TableColumn<Instruction, String> colBelongTo;
    @FXML
    private TableColumn<Instruction, MxNode> colInsType;
    @FXML
    private TableColumn<Instruction, MxNode> colInsStatus;
    @FXML
    private TableColumn<Instruction, String> colInsBeginTime;
    @FXML
    private TableColumn<Instruction, String> colInsObj;
    @FXML
    private TableColumn<Instruction, Number> colQty;
    @FXML
    private TableColumn<Instruction, String> colSide;
    @FXML
    private TableColumn<Instruction, String> colInsPrice;

    /**
     * Created along with the dialog so that it already exists when FXML injection calls
     * initialize, which binds the table to this instance.
     */
    private ObservableList<Instruction> instructions = FxUtils.newList();

    @FXML
    private void initialize() {
        this.createTable();
    }

    protected void createTable() {
        colInsId.setCellValueFactory(data -> data.getValue().idProperty());
        colBelongTo.setCellValueFactory(data->data.getValue().belongToProperty());
        colInsType.setCellValueFactory(data -> data.getValue().typeProperty());
        colInsStatus.setCellValueFactory(data -> data.getValue().statusProperty());
        colInsPrice.setCellValueFactory(data -> data.getValue().insPriceProperty());
        colInsBeginTime.setCellValueFactory(data -> data.getValue().beginTimeProperty());
        colInsObj.setCellValueFactory(data -> data.getValue().orderObjProperty());
        colQty.setCellValueFactory(data -> data.getValue().totalExpectationQtyProperty());
        // Quantities are drawn by NumberTableCell rather than the default text cell, and sides by
        // InstructionSideCell just below.
        colQty.setCellFactory(cell -> new NumberTableCell());
        colSide.setCellValueFactory(data -> data.getValue().sideProperty());
        colSide.setCellFactory(cell -> new InstructionSideCell<>());
        tableInstruction.setItems(instructions);
        // An empty Label replaces the table's default empty-table message, so a dialog with no
        // instructions shows a blank area.
        tableInstruction.setPlaceholder(new Label());
        TableUtils.orgnizeClmWidth(tableInstruction);
    }

    /**
     * Until setInstructions is called, this is the list the table displays, so adding instructions
     * to it adds rows.
     */
    public ObservableList<Instruction> getInstructions() {
        return instructions;
    }

    public void setInstructions(ObservableList<Instruction> instructions) {
        this.instructions = instructions;
    }

    @Override
    public ButtonType[] getTypes() {
        return new ButtonType[]{ButtonType.OK,ButtonType.CANCEL,ButtonType.NO};
    }
}
