/*
 * Shows margin account asset records (ObSofp) from an injected model in a JavaFX table that a
 * free-text investor-id search narrows. initialize registers two listeners, binds each column and
 * then asks the model to query. Each change signal from the model copies the model's list under
 * its lock and hands it, with the search predicate, to mxList, whose list backs the table. Editing
 * the search box re-filters the same model list. close detaches both listeners.
 */
package cms.tmx.query.margin.views.xt;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.http.query.ObSofp;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.margin.models.xt.MarginAccountModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.ui.di.Focus;

/**
 * 两融账户资产查询
 */
@SuppressWarnings("restriction")
public class MarginAccountDetailPart extends MxPart {

    @FXML
    private TableView<ObSofp> tableMarginAccount;
    @FXML
    private TableColumn<ObSofp, String> colAccId;
    @FXML
    private TableColumn<ObSofp, Number> colFundAvail;
    @FXML
    private TableColumn<ObSofp, Number> colAvailable;
    @FXML
    private TableColumn<ObSofp, Number> colMarginAvl;
    @FXML
    private TableColumn<ObSofp, Number> colFcreditAvl;
    @FXML
    private TableColumn<ObSofp, Number> colDcreditAvl;
    @FXML
    private TableColumn<ObSofp, Number> colFtotalDebts;
    @FXML
    private TableColumn<ObSofp, Number> colDtotalDebts;
    @FXML
    private TableColumn<ObSofp, Number> colCreditFundOrgDebt;
    @FXML
    private TableColumn<ObSofp, Number> colCreditStockOrgDebt;
    @FXML
    private TableColumn<ObSofp, Number> colCreditFundFee;
    @FXML
    private TableColumn<ObSofp, Number> colCreditStockFee;
    @FXML
    private TableColumn<ObSofp, Number> colKeepMarginRate;
    @FXML
    private TableColumn<ObSofp, Number> colNetAsset;
    @FXML
    private TableColumn<ObSofp, Number> colTotalAsset;
    @FXML
    private TextField searchText;


    @Inject
    private MarginAccountModel model;
    private static final Logger logger = LogManager.getLogger(MarginAccountDetailPart.class);
    @Inject
    private MxAlert alert;

    private MxList<ObSofp> mxList = new MxList<>();
    /**
     * The premise hook is checked first and can reject a row outright. Otherwise a row matches
     * when its investor id contains the trimmed search text, and failing that when the extend hook
     * accepts it. An empty box matches every non-null id, because contains("") is true. For
     * example, " 123 " trims to "123" and matches id "00123". A null id skips the contains test
     * and depends only on extend.
     */
    private Predicate<ObSofp> pd = en -> {
        String text = searchText.getText().trim();
        if (!premise(en))
            return false;
        if (en.getInvestorId() != null && en.getInvestorId().contains(text))
            return true;
        if (extend(en))
            return true;
        return false;
    };

    /**
     * Each invalidation of the model's changed property rebuilds the displayed list from the
     * model's current contents.
     */
    private InvalidationListener lstnModel = ob -> {
        refreshList();
    };

    /**
     * Fires on every edit of the search text. It filters under the same lock on the model list
     * that refreshList uses.
     */
    private InvalidationListener lstnSearch = ob -> {
        synchronized (model.getList()) {
            mxList.filter(model.getList(), pd);
        }
    };

    /**
     * Gate hook that lets every row through here. A subclass returning false hides the row
     * whatever the search text is.
     */
    public boolean premise(ObSofp sofp) {
        return true;
    }

    /**
     * Extra match hook, consulted only when the investor id does not match. Here it adds no
     * matches.
     */
    public boolean extend(ObSofp sofp) {
        return false;
    }

    @Focus
    public void onFocus() {
        // Redraws the visible cells without changing the items.
        tableMarginAccount.refresh();
    }

    /**
     * The model list is copied while its monitor is held, so mxList.update works on a snapshot
     * that later changes to the model list cannot alter.
     */
    private void refreshList() {
        List<ObSofp> newList = Collections.synchronizedList(new ArrayList<>());
        synchronized (model.getList()) {
            newList.addAll(model.getList());
        }
        mxList.update(newList, pd);
        // The sort is queued on the FX thread and reapplies the table's current sort order after
        // the items are replaced.
        Platform.runLater(() -> tableMarginAccount.sort());
    }

    @FXML
    public void initialize() {
        // Listeners are attached before refresh so that a change fired by the query is not missed.
        // createTable runs before data arrives so the table is already bound to mxList.
        listener();
        createTable();
        refresh();
        onFocus();
    }

    private void listener() {
        model.changedProperty().addListener(lstnModel);
        searchText.textProperty().addListener(lstnSearch);
    }

    @PreDestroy
    private void close() {
        // Detaching both listeners keeps the model and the text property from holding references
        // to this disposed part.
        model.changedProperty().removeListener(lstnModel);
        searchText.textProperty().removeListener(lstnSearch);
    }

    @FXML
    public void refresh() {
        // Rows do not return here. They reach the table through lstnModel when the model signals a
        // change.
        model.query();
    }

    @FXML
    public void copy() {
        TableUtils.copyContentWithHead(tableMarginAccount);
    }

    /**
     * 将表格数据导出Excel
     */
    @FXML
    public void exportExcel() {
        try {
            // Any failure is logged and its message is shown in an error alert instead of being
            // thrown out of the handler.
            ExcelUtils.writeExcel(tableMarginAccount, "账号资产查询");
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }


    /**
     * 初始化表格，列数据顺序与表格列顺序一致
     */

    private void createTable() {
        // Only the investor id column is text. Every numeric column uses DoubleTableCell, and keep
        // margin rate is the one given the argument 4.
        colAccId.setCellValueFactory(data -> data.getValue().investorIdProperty());
        colFundAvail.setCellValueFactory(data -> data.getValue().fundAvailProperty());
        colFundAvail.setCellFactory(data -> new DoubleTableCell());
        colAvailable.setCellValueFactory(data -> data.getValue().availableProperty());
        colAvailable.setCellFactory(data -> new DoubleTableCell());
        colMarginAvl.setCellValueFactory(data -> data.getValue().marginAvlProperty());
        colMarginAvl.setCellFactory(data -> new DoubleTableCell());

        colFcreditAvl.setCellValueFactory(data -> data.getValue().fcreditAvlProperty());
        colFcreditAvl.setCellFactory(data -> new DoubleTableCell());
        colDcreditAvl.setCellValueFactory(data -> data.getValue().dcreditAvlProperty());
        colDcreditAvl.setCellFactory(data -> new DoubleTableCell());
        colFtotalDebts.setCellValueFactory(data -> data.getValue().ftotalDebtsProperty());
        colFtotalDebts.setCellFactory(data -> new DoubleTableCell());
        colDtotalDebts.setCellValueFactory(data -> data.getValue().dtotalDebtsProperty());
        colDtotalDebts.setCellFactory(data -> new DoubleTableCell());
        colCreditFundOrgDebt.setCellValueFactory(data -> data.getValue().creditFundOrgDebtProperty());
        colCreditFundOrgDebt.setCellFactory(data -> new DoubleTableCell());
        colCreditStockOrgDebt.setCellValueFactory(data -> data.getValue().creditStockOrgDebtProperty());
        colCreditStockOrgDebt.setCellFactory(data -> new DoubleTableCell());
        colCreditFundFee.setCellValueFactory(data -> data.getValue().creditFundFeeProperty());
        colCreditFundFee.setCellFactory(data -> new DoubleTableCell());
        colCreditStockFee.setCellValueFactory(data -> data.getValue().creditStockFeeProperty());
        colCreditStockFee.setCellFactory(data -> new DoubleTableCell());
        colKeepMarginRate.setCellValueFactory(data -> data.getValue().keepMarginRateProperty());
        colKeepMarginRate.setCellFactory(data -> new DoubleTableCell(4));
        colNetAsset.setCellValueFactory(data -> data.getValue().netAssetProperty());
        colNetAsset.setCellFactory(data -> new DoubleTableCell());
        colTotalAsset.setCellValueFactory(data -> data.getValue().totalAssetProperty());
        colTotalAsset.setCellFactory(data -> new DoubleTableCell());
        // The table shows mxList's list directly, so filtering or updating that list changes the
        // rows. The empty Label replaces the default placeholder text when there are no rows.
        tableMarginAccount.setItems(mxList.getList());
        tableMarginAccount.setPlaceholder(new Label());
        TableUtils.orgnizeClmWidth(tableMarginAccount);
    }

}
