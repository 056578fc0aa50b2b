/*
 * A dialog controller that lists inquiry detail rows in a table whose columns are injected from
 * FXML. After injection the FXML loader calls initialize, which binds each column to one
 * observable property of the row and attaches the list held in the list field as the table's
 * items. Callers fill that list through getList to populate the table.
 */
package cms.tmx.neeq.view.distribution.business;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.entity.trade.NeeqInquiryDetail;
import cms.tmx.javafx.utils.FxUtils;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class NeeqInquiryDetailDialog extends DialogObj {

    @FXML
    private TableView<NeeqInquiryDetail> tableItems;

    @FXML
    private TableColumn<NeeqInquiryDetail, String> colInstrument;

    @FXML
    private TableColumn<NeeqInquiryDetail, String> colCode;

    @FXML
    private TableColumn<NeeqInquiryDetail, String> colName;

    @FXML
    private TableColumn<NeeqInquiryDetail, String> colAcc;

    @FXML
    private TableColumn<NeeqInquiryDetail, String> colSecAcc;

    @FXML
    private TableColumn<NeeqInquiryDetail, String> colInquiryStatus;

    @FXML
    private TableColumn<NeeqInquiryDetail, String> colOrderId;

    @FXML
    private TableColumn<NeeqInquiryDetail, Number> colLastPrice;

    @FXML
    private TableColumn<NeeqInquiryDetail, Number> colLastQty;

    /**
     * The list is created with the field so it already exists when createTable hands it to the
     * table.
     */
    private ObservableList<NeeqInquiryDetail> list = FxUtils.newList();

    @FXML
    public void initialize() {

        createTable();

    }

    /**
     * Each value factory returns the row's property object itself, not a copy of its value, so a
     * cell redraws when that property of its row changes. The two Number columns also get custom
     * cell classes for display.
     */
    protected void createTable() {

        colInstrument.setCellValueFactory(
                cellData -> cellData.getValue().issueIdProperty());

        colCode.setCellValueFactory(cellData -> cellData.getValue().securityIdProperty());

        colName.setCellValueFactory(
                cellData -> cellData.getValue().securityNameProperty());

        colInquiryStatus.setCellValueFactory(
                cellData -> cellData.getValue().inquiryStatusProperty());

        colSecAcc.setCellValueFactory(cellData -> cellData.getValue().investorsecIdProperty());

        colAcc.setCellValueFactory(cellData -> cellData.getValue().investorIdProperty());

        colOrderId.setCellValueFactory(
                cellData -> cellData.getValue().orderIdProperty());

        colLastPrice.setCellValueFactory(
                cellData -> cellData.getValue().priceProperty());

        colLastPrice.setCellFactory(column -> new DoubleTableCell());

        colLastQty.setCellValueFactory(
                cellData -> cellData.getValue().qtyProperty());

        colLastQty.setCellFactory(column -> new NumberTableCell());

        // The table keeps a reference to this list, so rows added to it later through getList
        // appear without another call.
        tableItems.setItems(list);

    }

    public ObservableList<NeeqInquiryDetail> getList() {

        return list;

    }

    /**
     * This only replaces the field. The table keeps the list it was given in createTable, so this
     * changes what getList returns, not the table's items.
     */
    public void setList(ObservableList<NeeqInquiryDetail> list) {

        this.list = list;

    }

}
