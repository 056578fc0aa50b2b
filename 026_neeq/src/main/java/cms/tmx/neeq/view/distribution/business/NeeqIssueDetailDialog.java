/*
 * A dialog controller that lists issue detail rows in a table whose columns are injected from
 * FXML. After injection the FXML loader calls initialize, which binds each column to one
 * observable property of the row and attaches the list held in the list field as the table's
 * items. Callers fill that list through getList to populate the table.
 */
package cms.tmx.neeq.view.distribution.business;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.entity.trade.NeeqIssueDetail;
import cms.tmx.javafx.utils.FxUtils;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class NeeqIssueDetailDialog extends DialogObj {

    @FXML
    private TableView<NeeqIssueDetail> tableItems;

    @FXML
    private TableColumn<NeeqIssueDetail, String> colInstrument;

    @FXML
    private TableColumn<NeeqIssueDetail, String> colCode;

    @FXML
    private TableColumn<NeeqIssueDetail, String> colName;

    @FXML
    private TableColumn<NeeqIssueDetail, String> colAcc;

    @FXML
    private TableColumn<NeeqIssueDetail, String> colSecAcc;

    @FXML
    private TableColumn<NeeqIssueDetail, String> colStatus;

    @FXML
    private TableColumn<NeeqIssueDetail, String> colEffectivePrice;

    @FXML
    private TableColumn<NeeqIssueDetail, String> colInquireStatus;

    @FXML
    private TableColumn<NeeqIssueDetail, String> colQtyRange;// 最小最大报价数量

    private ObservableList<NeeqIssueDetail> list = FxUtils.newList();

    @FXML
    public void initialize() {

        createTable();

    }

    /**
     * Each value factory returns the row's property object itself, so a cell redraws when that
     * property of its row changes.
     */
    protected void createTable() {

        colInstrument.setCellValueFactory(
                cellData -> cellData.getValue().issueIdProperty());

        colCode.setCellValueFactory(cellData -> cellData.getValue().securityIdProperty());

        colName.setCellValueFactory(
                cellData -> cellData.getValue().securityNameProperty());

        colStatus.setCellValueFactory(
                cellData -> cellData.getValue().statusProperty());

        colSecAcc.setCellValueFactory(cellData -> cellData.getValue().investorsecIdProperty());

        colAcc.setCellValueFactory(cellData -> cellData.getValue().investorIdProperty());

        colEffectivePrice.setCellValueFactory(cellData -> cellData.getValue().effectivePriceProperty());

        colQtyRange.setCellValueFactory(cellData -> cellData.getValue().qtyRangeProperty());

        colInquireStatus.setCellValueFactory(cellData -> cellData.getValue().inquiryStatusProperty());

        // The status column gets its cells from StatusCell, typed to this row class, as well as
        // its value factory.
        colStatus.setCellFactory(column -> new StatusCell<NeeqIssueDetail>());

        // The table keeps a reference to this list, so rows added to it later through getList
        // appear without another call.
        tableItems.setItems(list);

    }

    public ObservableList<NeeqIssueDetail> getList() {

        return list;

    }

    /**
     * This only replaces the field. The table keeps the list it was given in createTable, so this
     * changes what getList returns, not the table's items.
     */
    public void setList(ObservableList<NeeqIssueDetail> list) {

        this.list = list;

    }

}
