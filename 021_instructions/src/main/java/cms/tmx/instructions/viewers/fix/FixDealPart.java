/*
 * Shows trade executions in two views: a paged detail table, and a summary table that groups
 * executions by investor, security and side. refreshList snapshots the model's list and builds the
 * summed ObExecution rows through createCountList. It then loads those rows into mxCountList,
 * filtered by predicateSum, and the search-text listener refilters the same countList whenever the
 * text changes. Two radio buttons in one toggle group choose which table is visible and whether
 * the paging labels show. Copy and Excel export work on either table, and the detail export runs
 * on the inherited executor.
 */
package cms.tmx.instructions.viewers.fix;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.http.api.strategy.dto.ObExecution;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.instructions.models.fix.FixDealModel;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.query.utils.ObSideCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

/**
 * FIX成交
 *
 */
public class FixDealPart extends MxPagePart<Execution,ObExecution> {

    @FXML
    protected TableView<ObExecution> tableView;

    @FXML
    private TableColumn<ObExecution,Side> side;

    @FXML
    private TableColumn<ObExecution, Number> lastQty;

    @FXML
    private TableColumn<ObExecution, Number> lastPx;

    @FXML
    private TableColumn<ObExecution,Number> lastAmount;

    @FXML
    protected TableColumn<ObExecution,MxNode> matchType;

    @FXML
    protected TableColumn<ObExecution,String> securitySubType;

    @FXML
    protected TableColumn<ObExecution,String> securityGroup;

    @FXML
    protected TableColumn<ObExecution,String> algo;

    @FXML
    protected TableView<ObExecution> tableDealCount;

	@FXML
    private TableColumn<ObExecution,String> colCountSecId;
	@FXML
    private TableColumn<ObExecution,String> colCountSecName;
	@FXML
    private TableColumn<ObExecution,Side> colCountDir;
	@FXML
    private TableColumn<ObExecution,Number> colCountVol;
	@FXML
    private TableColumn<ObExecution,String> colCountUnit;
	@FXML
    private TableColumn<ObExecution,Number> colCountPrice;
	@FXML
    private TableColumn<ObExecution,String> colCountMkt;
	@FXML
    private TableColumn<ObExecution,Number> colCountAmount;
	@FXML
    private TableColumn<ObExecution,Number> colCount;
	@FXML
    private TableColumn<ObExecution,String> colCountAcc;
	@FXML
	protected TableColumn<ObExecution,String> colCountSecSubType;
	@FXML
	protected TableColumn<ObExecution,String> colCountSecGroup;
	@FXML
	protected TableColumn<ObExecution,MxNode> colCountMatchType;

    @FXML
    protected RadioButton detailRadio;

    @FXML
    protected RadioButton countRadio;

    @Inject
    private FixDealModel model;

    @Inject
    protected MxAlert alert;

    protected ToggleGroup group = new ToggleGroup();

    protected MxList<ObExecution> mxCountList = new MxList<>();

    protected List<ObExecution> countList = new LinkedList<>();

    /**
     * Delegates to predicateSum, so every filter pass reads the search box text as it stands at
     * that moment.
     */
    protected Predicate<ObExecution> pdsum = t -> predicateSum(t);

    /**
     * Reapplies pdsum to the current summary rows on each search-text change, holding the lock of
     * the list object countList refers to at that moment.
     */
    protected InvalidationListener lstnSearch = ob -> {
        synchronized (countList) {
            mxCountList.filter(countList, pdsum);
        }
    };

    @Override
    protected void initialize() {

        //执行父类的初始化(表格,翻页等)
        super.initialize();

        //添加查询监听
        searchText.textProperty().addListener(lstnSearch);

        // Radio setup selects the detail view by default, so the detail table and the paging
        // labels start visible and the summary table starts hidden.
        setRadio();

        initPage();

        createCountTable();
    }

    /**
     * Detaches the search listener so the text property stops triggering refilters once this part
     * is destroyed.
     */
    @PreDestroy
    protected void preDestroy() {
        searchText.textProperty().removeListener(lstnSearch);
    }

    protected void setRadio() {

        // Putting both radios in one ToggleGroup makes them mutually exclusive, so selecting one
        // deselects the other.
        detailRadio.setToggleGroup(group);
        countRadio.setToggleGroup(group);
        detailRadio.setSelected(true);

        // Each table's visibility follows its own radio, so only the chosen view is displayed.
        tableView.visibleProperty().bind(detailRadio.selectedProperty());
        tableDealCount.visibleProperty().bind(countRadio.selectedProperty());
    }

    private void initPage() {
        // Paging labels belong to the detail view only; the summary table shows all of
        // mxCountList.getList() without pages.
        lbCurrentCount.visibleProperty().bind(detailRadio.selectedProperty());
        lbTotalCount.visibleProperty().bind(detailRadio.selectedProperty());
        lbCountSeparator.visibleProperty().bind(detailRadio.selectedProperty());
        lbPrevPage.visibleProperty().bind(detailRadio.selectedProperty());
        lbNextPage.visibleProperty().bind(detailRadio.selectedProperty());
    }

    /**
     * Concatenates investor id, security id and side value with no separator; e.g. investor 12,
     * security 600000 and side value 1 give "126000001".
     */
    protected String getKey(Execution deal) {
        String key = new StringBuilder(String.valueOf(deal.getInvestorId()))
                .append(deal.getSecurityId())
                .append(deal.getSide().getValue())
                .toString();
        return key;
    }

    /**
     * Groups executions by getKey and keeps the summaries in first-seen order. The first execution
     * of a key seeds a new Execution through update, with order id blanked, deal count 1 and
     * amount sum lastPx*lastQty. Later executions of that key add their quantity, amount, count
     * and price*qty into the seed, and a second pass turns the sums into an average price.
     */
    protected List<ObExecution> createCountList(List<Execution> newList) {

        Map<String, Execution> map = new HashMap<>();

        List<Execution> list = new LinkedList<>();
        List<ObExecution> listOb = new LinkedList<>();

        for (int i = 0; i < newList.size(); i ++) {

            Execution deal = newList.get(i);

            String key = getKey(deal);

            if (map.get(key) == null) {

                Execution newDeal = new Execution();
                newDeal.update(deal);

                newDeal.setOrderId("");
                // lastAmountSum accumulates price times quantity apart from lastAmount, because
                // the average price below is derived from it.
                newDeal.setLastAmountSum(newDeal.getLastPx() * newDeal.getLastQty());
                newDeal.setDealCount(1);

                list.add(newDeal);

                map.put(key, newDeal);

            } else {

                // Merges this execution into the existing summary for the same investor, security
                // and side.
                Execution oldDeal = map.get(key);

                double qty = deal.getLastQty();
                double price = deal.getLastPx();
                double amount = deal.getLastAmount();

                double oldQty = oldDeal.getLastQty();
                double oldAmount = oldDeal.getLastAmount();

                oldDeal.setLastQty(oldQty + qty);
                oldDeal.setLastAmount(oldAmount + amount);
                oldDeal.setDealCount(oldDeal.getDealCount() + 1);
                oldDeal.setLastAmountSum(oldDeal.getLastAmountSum() + price * qty);
            }
        }

        for (Execution deal:list) {

            // Gives the volume-weighted average price rounded to four decimals; e.g. 100 at 10.0
            // plus 300 at 10.2 gives (1000+3060)/400 = 10.15. A total quantity of zero yields
            // price 0 instead of dividing by zero.
            if (deal.getLastQty() != 0) {
                deal.setLastPx(Math.round(deal.getLastAmountSum().doubleValue() / deal.getLastQty() * 10000.0) / 10000.0);
            } else {
                deal.setLastPx(0.0);
            }

            // Each summary is copied into an ObExecution so the count table gets observable
            // properties.
            ObExecution ob = new ObExecution();
            ob.update(deal);

            listOb.add(ob);
        }

        return listOb;
    }

    @Override
    protected void refreshList() {

        // The parent refresh updates the detail list before the summary is rebuilt.
        super.refreshList();

        List<Execution> newList = new ArrayList<>();
        // Copying under the list's lock lets the grouping iterate a snapshot that cannot change
        // mid-loop.
        synchronized (getList()) {
            newList.addAll(getList());
        }

        countList = createCountList(newList);

        // Replaces the summary rows and applies pdsum at the same time, so the current search
        // stays in effect after a refresh.
        mxCountList.update(countList, pdsum);
    }

    protected void createTableView() {

		TableUtils.initValueFactory(tableView);

		side.setCellFactory(column -> new ObSideCell());

		lastQty.setCellFactory(column -> new NumberTableCell<ObExecution>());
		lastPx.setCellFactory(column->new DoubleTableCell<ObExecution>());
		lastAmount.setCellFactory(column->new DoubleTableCell<ObExecution>());

		tableView.setPlaceholder(new Label());

        // Sorts detail rows by execution id in descending order before the page list is attached
        // to the table.
        mxList.getList().sort((o1, o2) -> o2.getExecId().compareTo(o1.getExecId()));
		tableView.setItems(mxList.getPageList());
		// These four columns exist in the layout but are dropped from the detail view.
		tableView.getColumns().remove(securitySubType);
		tableView.getColumns().remove(securityGroup);
		tableView.getColumns().remove(matchType);
		tableView.getColumns().remove(algo);
    }

    protected void createCountTable() {

		colCountSecId.setCellValueFactory(data->data.getValue().securityIdProperty());
		colCountSecName.setCellValueFactory(data->data.getValue().securityNameProperty());
		colCountDir.setCellValueFactory(data->data.getValue().sideProperty());
		colCountDir.setCellFactory(column->new ObSideCell());
		colCountVol.setCellFactory(column->new NumberTableCell<ObExecution>());
		colCountVol.setCellValueFactory(data->data.getValue().lastQtyProperty());
		colCountUnit.setCellValueFactory(data->data.getValue().unitProperty());
		colCountPrice.setCellValueFactory(data->data.getValue().lastPxProperty());
		// Shows the average price with four decimals, matching the rounding in createCountList.
		colCountPrice.setCellFactory(column->new DoubleTableCell<>(4));
		colCountMkt.setCellValueFactory(data->data.getValue().marketProperty());
		colCountAmount.setCellValueFactory(data->data.getValue().lastAmountProperty());
		colCountAmount.setCellFactory(p -> new DoubleTableCell<>());
		colCount.setCellValueFactory(data->data.getValue().dealCountProperty());
		colCountAcc.setCellValueFactory(data->data.getValue().investorIdProperty());

		tableDealCount.setPlaceholder(new Label());
		// The summary table gets the whole filtered list, not a page.
		tableDealCount.setItems(mxCountList.getList());
		TableUtils.orgnizeClmWidth(tableDealCount);

		tableDealCount.getColumns().remove(colCountSecSubType);
		tableDealCount.getColumns().remove(colCountSecGroup);
		tableDealCount.getColumns().remove(colCountMatchType);
	}

    /**
     * Asks the model to reload. On failure it logs the error and opens the alert through
     * Platform.runLater so that the dialog is created on the FX thread.
     */
    @FXML
	protected void refresh() {

		try {

			model.query();

        } catch (Exception | MException e) {

			Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR,e.getMessage()));
			logger.error(e.getMessage(),e);

		}
    }

    /**
     * A row matches when the trimmed, upper-cased search text occurs in the upper-cased security
     * id or in the symbol as stored. Empty text matches every row, since contains("") is true.
     */
    @Override
	protected boolean predicate(Execution t) {
        /**
         * 通过股票代码,股票名称
         */
        String text = searchText.getText().trim().toUpperCase();
        String code = t.getInstrument().getSecurityId().toUpperCase();

        if (!code.contains(text) && !t.getInstrument().getSymbol().contains(text)) {
			return false;
		}

		return true;
	}

    /**
     * Applies the same matching rule to summary rows, using the security name in place of the
     * symbol.
     */
    protected boolean predicateSum(ObExecution t) {

	    /**
	     * 通过股票代码,股票名称
	     */

		String text = searchText.getText().trim().toUpperCase();
		String code = t.getSecurityId().toUpperCase();

		if (!code.contains(text) && !t.getSecurityName().contains(text)) {
			return false;
		}

		return true;
	}

    /**
     * Snapshots the detail list under its lock on the calling thread, then writes the workbook on
     * exe. Errors come back to the FX thread for the alert.
     */
    public void exportExcel() {

		List<Execution> listExec = new ArrayList<>();

		synchronized (mxList.getList()) {
			listExec.addAll(mxList.getList());
		}

		exe.execute(() -> {
			try {
				ExcelUtils.writeExcel(tableView, listExec, "成交查询");
			} catch (Exception e) {
				logger.error("导出EXCEL异常", e);
				Platform.runLater(() ->alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			}
		});
	}

    @FXML
    protected void copy() {
		TableUtils.copyContentWithHead(tableView, mxList.getList());
	}

    @FXML
	public void copyCount() {
		TableUtils.copyContentWithHead(tableDealCount);
	}

    /**
     * Unlike exportExcel, this runs on the calling thread, so the alert is shown directly.
     */
    @FXML
	public void exportExcelCount() {

		try {
			ExcelUtils.writeExcel(tableDealCount, "成交汇总");
		}catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR,e.getMessage());
		}
	}

    /**
     * 默认排序
     */
    public void defaultSort() {
        // The descending comparison puts the latest execution time first.
        mxList.getList().sort((o1, o2) -> o2.getExecTime().compareTo(o1.getExecTime()));
    }

    /**
     * The model's list is the source that refreshList snapshots for both views.
     */
    protected List<Execution> getList() {
        return model.getList();
    }

    protected MxModel getModel() {
        return model;
    }
}
