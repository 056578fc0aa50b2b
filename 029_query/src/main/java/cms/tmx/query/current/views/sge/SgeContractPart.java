/*
 * Shows reference contracts from an injected model in a paged, searchable table, with Excel export
 * and clipboard copy. Typing in the search field fires lstnSearch. It filters the model's list
 * through predicate into mxList, sorts the result, rebuilds the current page and redraws the
 * table. createTableView binds the table to mxList's page list, so filtering, sorting and paging
 * all reach the view through that one list. The listener is attached in initialize and detached in
 * removeListener.
 */
package cms.tmx.query.current.views.sge;

import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.SgeRefItem;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.query.current.models.sge.SgeContractModel;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class SgeContractPart extends MxPagePart<RefItem, SgeRefItem> {

    // re-filters the model list and refreshes the current page whenever the search text changes
    protected InvalidationListener lstnSearch = ob -> {
        // Locking on the model's list keeps it from changing while the filter reads it, as long as
        // other code that modifies the list takes the same lock.
        synchronized (getModel().getList()) {
            mxList.filter(getModel().getList(), pd);
        }
        // Sorting runs after filtering and before the page list is rebuilt, so the page is cut
        // from the ordered result.
        sort();
        mxList.updatePageList();
        tableView.refresh();
    };
    @FXML
    private TableColumn<SgeRefItem, String> code;
    @FXML
    private TableColumn<SgeRefItem, String> name;
    @FXML
    private TableColumn<SgeRefItem, String> market;
    @FXML
    private TableColumn<SgeRefItem, String> currency;
    @FXML
    private TableColumn<SgeRefItem, String> deliveryMethod;
    @FXML
    private TableColumn<SgeRefItem, Number> tradeUnit;
    @FXML
    private TableColumn<SgeRefItem, String> quoteUnit;
    @FXML
    private TableColumn<SgeRefItem, String> deliveryVarity;
    @FXML
    private TableColumn<SgeRefItem, Number> priceTick;
    @FXML
    private TableColumn<SgeRefItem, Number> maxOrderAmt;
    @FXML
    private TableColumn<SgeRefItem, Number> minOrderAmt;
    @FXML
    private TableColumn<SgeRefItem, Number> limitUpPrice;
    @FXML
    private TableColumn<SgeRefItem, Number> limitDownPrice;
    @FXML
    protected TextField searchText;
    @Inject
    private SgeContractModel model;

    @Override
    protected void initialize() {
        super.initialize();
        initListener();
    }

    private void initListener() {
        searchText.textProperty().addListener(lstnSearch);
    }

    @PreDestroy
    private void removeListener() {
        // Detaching at destruction stops the text property from holding this part's listener and
        // calling it after teardown.
        searchText.textProperty().removeListener(lstnSearch);
    }

    @Override
    protected boolean predicate(RefItem data) {
        // The search text is trimmed and upper-cased, and code and name are upper-cased too, so
        // matching ignores case and surrounding spaces. Example: the search " ab " becomes "AB"
        // and matches the code "xAbc", which becomes "XABC".
        String text = searchText.getText().trim().toUpperCase();
        String code = data.getCode().toUpperCase(), name = data.getName().toUpperCase();
        // An item is kept if either its code or its name contains the text. An empty search keeps
        // every item, because every string contains the empty string.
        if (!code.contains(text) && !name.contains(text)) {
            return false;
        }
        return true;
    }

    protected List<RefItem> getList() {
        return model.getList();
    }

    @Override
    protected SgeContractModel getModel() {
        return model;
    }

    protected void createTableView() {

        code.setCellValueFactory(cell -> cell.getValue().securityIdProperty());
        name.setCellValueFactory(cell -> cell.getValue().symbolProperty());
        market.setCellValueFactory(cell -> cell.getValue().marketProperty());
        currency.setCellValueFactory(cell -> cell.getValue().currencyProperty());
        deliveryMethod.setCellValueFactory(cell -> cell.getValue().deliveryMethodProperty());
        tradeUnit.setCellValueFactory(cell -> cell.getValue().tradeUnitProperty());
        quoteUnit.setCellValueFactory(cell -> cell.getValue().quoteUnitProperty());
        deliveryVarity.setCellValueFactory(cell -> cell.getValue().deliveryVarityProperty());
        deliveryVarity.setCellValueFactory(cell -> cell.getValue().deliveryVarityProperty());
        priceTick.setCellValueFactory(cell -> cell.getValue().priceTickProperty());
        maxOrderAmt.setCellValueFactory(cell -> cell.getValue().maxOrderAmtProperty());
        minOrderAmt.setCellValueFactory(cell -> cell.getValue().minOrderAmtProperty());
        limitUpPrice.setCellValueFactory(cell -> cell.getValue().highLimitPxProperty());
        limitDownPrice.setCellValueFactory(cell -> cell.getValue().lowLimitPxProperty());

        // These numeric columns are drawn with DoubleTableCell, while the other columns use the
        // default cell.
        priceTick.setCellFactory(column -> new DoubleTableCell());
        maxOrderAmt.setCellFactory(column -> new DoubleTableCell());
        minOrderAmt.setCellFactory(column -> new DoubleTableCell());
        limitUpPrice.setCellFactory(column -> new DoubleTableCell());
        limitDownPrice.setCellFactory(column -> new DoubleTableCell());

        // The table shows only mxList's current page, not the whole filtered list.
        tableView.setItems(mxList.getPageList());
    }

    @FXML
    protected void refresh() {
        getModel().query();
    }

    @FXML
    public void exportExcel() {
        try {
            // Only the rows of the current page are written to the file.
            ExcelUtils.writeExcel(tableView, mxList.getPageList(), "合约查询");
            logger.info("合约查询导出成功");
        } catch (Exception e) {
            // The failure is logged and not rethrown, so the caller is not told that the export
            // failed.
            logger.error("合约查询导出失败");
        }
    }

    @FXML
    public void copy() {
        // Copies the rows of the current page together with the column headers.
        TableUtils.copyContentWithHead(tableView, mxList.getPageList());
    }

    public void defaultSort() {
        // Comparing o2 to o1 sorts codes in descending order, so code "B" comes before code "A".
        mxList.getList().sort((o1, o2) -> {
            return o2.getCode().compareTo(o1.getCode());
        });
    }
}
