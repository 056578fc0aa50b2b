/*
 * Shows the order records of an injected MarginAlgoDetailModel in a paged, searchable JavaFX
 * table, with copy and Excel export. When the model's changed property fires, lstnModel copies the
 * model list under that list's lock. On the FX thread it then loads the copy into mxList, rebuilds
 * the page list and re-runs the search filter. Edits to the search text re-run the filter
 * directly. The @FXML initialize hook attaches both listeners, binds the columns and starts a
 * query, and close detaches the same two listener instances.
 */
package cms.tmx.query.margin.views;

import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.http.api.strategy.dto.EntrustInfo;
import cms.tmx.http.api.strategy.dto.ObEntrustInfo;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.query.current.models.MarginAlgoDetailModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class MarginAlgoDetailOrderPart extends MxPagePart<EntrustInfo, ObEntrustInfo> {
    private static final Logger logger = LogManager.getLogger(MarginAlgoDetailOrderPart.class);
    
    @FXML
    protected TableView<ObEntrustInfo> tableView;
    
    @FXML
    protected TableColumn<ObEntrustInfo, String> colSecurity;
    @FXML
    protected TableColumn<ObEntrustInfo, String> colSymbol;
    @FXML
    protected TableColumn<ObEntrustInfo, String> colSide;
    @FXML
    protected TableColumn<ObEntrustInfo, Number> colPrice;
    @FXML
    protected TableColumn<ObEntrustInfo, String> colType;
    @FXML
    protected TableColumn<ObEntrustInfo, Number> colQty;
    @FXML
    protected TableColumn<ObEntrustInfo, String> colUnit;
    @FXML
    protected TableColumn<ObEntrustInfo, Number> colOrderAmt;
    @FXML
    protected TableColumn<ObEntrustInfo, Number> colFrozenAmt;
    @FXML
    protected TableColumn<ObEntrustInfo, Number> colTradeQty;
    @FXML
    protected TableColumn<ObEntrustInfo, Number> colPercent;
    @FXML
    protected TableColumn<ObEntrustInfo, Number> colAvgPrice;
    @FXML
    protected TableColumn<ObEntrustInfo, String> colEntrustTime;
    @FXML
    protected TableColumn<ObEntrustInfo, MxNode> colEntrustStatus;
    @FXML
    protected TableColumn<ObEntrustInfo, MxNode> colMarket;
    @FXML
    protected TableColumn<ObEntrustInfo, String> colEntrustNo;
    @FXML
    protected TableColumn<ObEntrustInfo, String> colFundAccnt;
    @FXML
    protected TableColumn<ObEntrustInfo, String> colContractNo;
    @FXML
    protected TableColumn<ObEntrustInfo, String> colAlgoOrderId;
    @FXML
    protected TableColumn<ObEntrustInfo, String> colUser;
    @FXML
    protected TableColumn<ObEntrustInfo, String> colUserName;
    @FXML
    protected TableColumn<ObEntrustInfo, String> colRemark;
    
    @Inject
    private MarginAlgoDetailModel model;
    
    /**
     * Filters while holding the model list's lock, so the model cannot change the list in the
     * middle of mxList.filter; pd is passed through as it stands.
     */
    protected InvalidationListener lstnSearch = ob -> {
        synchronized (getModel().getList()) {
            mxList.filter(getModel().getList(), pd);
        }
    };
    
    /**
     * Copies the list inside the lock so that the deferred FX-thread work reads a stable snapshot
     * rather than the live model list, which may change after the lock is released.
     */
    protected InvalidationListener lstnModel = ob -> {
        List<EntrustInfo> newList = new ArrayList<EntrustInfo>();
        synchronized (getModel().getList()) {
            newList.addAll(getModel().getList());
        }
        
        // The table's items are mxList's page list, so the update runs on the FX thread; the
        // search listener is then invoked with null, which it ignores, so the current filter
        // applies to the new rows.
        Platform.runLater(() -> {
            mxList.update(newList);
            mxList.updatePageList();
            lstnSearch.invalidated(null);
        });
    };
    
    @FXML
    @Override
    protected void initialize() {
        // Listeners are attached and the table is bound before refresh queries the model, so a
        // change notification raised by that query already reaches lstnModel and lands in a bound
        // table.
        listener();
        createTableView();
        refresh();
    }
    
    @PostConstruct
    public void init() {
        try {
            // If loading fails, the IOException is dropped and no FXML nodes are created for this
            // part.
            loadFXML();
        } catch (IOException e) {
        }
    }
    
    private void listener() {
        getModel().changedProperty().addListener(lstnModel);
        searchText.textProperty().addListener(lstnSearch);
    }
    
    @Override
    protected boolean predicate(EntrustInfo data) {
        return false;
    }
    
    /**
     * Returns the same list object that both listeners synchronize on.
     */
    protected List<EntrustInfo> getList() {
        return model.getList();
    }
    
    @Override
    protected MarginAlgoDetailModel getModel() {
        return model;
    }
    
    protected void createTableView() {
        colSecurity.setCellValueFactory(data -> data.getValue().securityProperty());
        colSymbol.setCellValueFactory(data -> data.getValue().symbolProperty());
        
        colSide.setCellValueFactory(data -> data.getValue().sideProperty());
        colPrice.setCellValueFactory(data -> data.getValue().priceProperty());
        colType.setCellValueFactory(data -> data.getValue().typeProperty());
        colQty.setCellValueFactory(data -> data.getValue().qtyProperty());
        colUnit.setCellValueFactory(data -> data.getValue().unitProperty());
        colOrderAmt.setCellValueFactory(data -> data.getValue().orderAmtProperty());
        colFrozenAmt.setCellValueFactory(data -> data.getValue().frozenAmtProperty());
        colTradeQty.setCellValueFactory(data -> data.getValue().tradeQtyProperty());
        colPercent.setCellValueFactory(data -> data.getValue().percentProperty());
        colAvgPrice.setCellValueFactory(data -> data.getValue().avgPriceProperty());
        colEntrustTime.setCellValueFactory(data -> data.getValue().entrustTimeProperty());
        colEntrustStatus.setCellValueFactory(data -> data.getValue().entrustStatusProperty());
        colMarket.setCellValueFactory(data -> data.getValue().marketProperty());
        colEntrustNo.setCellValueFactory(data -> data.getValue().entrustNoProperty());
        colFundAccnt.setCellValueFactory(data -> data.getValue().fundAccntProperty());
        colContractNo.setCellValueFactory(data -> data.getValue().contractNoProperty());
        colAlgoOrderId.setCellValueFactory(data -> data.getValue().algoOrderIdProperty());
        colUser.setCellValueFactory(data -> data.getValue().userProperty());
        colUserName.setCellValueFactory(data -> data.getValue().userNameProperty());
        colRemark.setCellValueFactory(data -> data.getValue().remarkProperty());
        
        // Binds the table to the current page only, not to the full list; algo order id is then
        // set as the initial sort column, in descending order.
        tableView.setItems(mxList.getPageList());
        colAlgoOrderId.setSortType(TableColumn.SortType.DESCENDING);
        tableView.getSortOrder().add(colAlgoOrderId);
    }
    
    @FXML
    protected void refresh() {
        model.query();
    }
    
    @FXML
    protected void copy() {
        // Copies the table contents to the clipboard together with the column headers.
        TableUtils.copyContentWithHead(tableView);
    }
    
    @FXML
    public void exportExcel() {
        try {
            // Any failure during export is only logged at info level and is not rethrown, so the
            // caller is not told.
            ExcelUtils.writeExcel(tableView, "委托查询");
        } catch (Exception e) {
            logger.info("委托查询导出失败");
        }
    }
    
    public void defaultSort() {
        // Sorts the full list in place with the newest entrust time first, by comparing o2 against
        // o1; it does not rebuild the page list.
        mxList.getList().sort((o1, o2) -> o2.getEntrustTime().compareTo(o1.getEntrustTime()));
    }
    
    @PreDestroy
    public void close() {
        // Removal works only because these are the same instances that listener() added, which is
        // why both are kept in fields.
        model.changedProperty().removeListener(lstnModel);
        searchText.textProperty().removeListener(lstnSearch);
    }
}
