/*
 * Shows block trade deals from the injected BlockDealModel in two JavaFX tables: a detail table of
 * BlockDeal rows and a summary table of DealSum rows, with radio buttons choosing which one is
 * visible. Each time the model signals a change, lstnModel snapshots the model's deal list. On the
 * FX thread it filters that snapshot into mxList through predicate pd, sorts it newest first, and
 * filters the summary list into mxCountList through pdSum. Typing in the search box reruns both
 * filters through lstnSearch. Both tables can be copied with headers or exported to Excel, and
 * subclasses can narrow or widen the detail filter through premise and extend.
 */
package cms.tmx.query.current.views.block;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.trade.BlockDeal;
import cms.tmx.entity.trade.DealSum;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.query.current.models.block.BlockDealModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.ui.di.Focus;

public class BlockDealPart extends MxPart {

    @FXML
    protected TableView<BlockDeal> tableDeal;
    @FXML
    private TableColumn<BlockDeal, String> colSecId;
    @FXML
    private TableColumn<BlockDeal, String> colSecName;
    @FXML
    private TableColumn<BlockDeal, MxNode> colDir;
    @FXML
    private TableColumn<BlockDeal, Number> colVol;
    @FXML
    private TableColumn<BlockDeal, String> colUnit;
    @FXML
    private TableColumn<BlockDeal, Number> colPrice;
    @FXML
    private TableColumn<BlockDeal, String> colTime;
    @FXML
    private TableColumn<BlockDeal, MxNode> colMkt;
    @FXML
    private TableColumn<BlockDeal, String> colENo;
    @FXML
    private TableColumn<BlockDeal, String> colDealNo;
    @FXML
    private TableColumn<BlockDeal, String> colAcc;
    @FXML
    private TableColumn<BlockDeal, String> colSecAcc;
    @FXML
    private TableColumn<BlockDeal, Number> colAmt;
    @FXML
    private TableColumn<BlockDeal, String> colReference;

    @FXML
    protected TableView<DealSum> tableDealCount;
    @FXML
    private TableColumn<DealSum, String> colCountSecId;
    @FXML
    private TableColumn<DealSum, String> colCountSecName;
    @FXML
    private TableColumn<DealSum, MxNode> colCountDir;
    @FXML
    private TableColumn<DealSum, Number> colCountVol;
    @FXML
    private TableColumn<DealSum, String> colCountUnit;
    @FXML
    private TableColumn<DealSum, Number> colCountPrice;
    @FXML
    private TableColumn<DealSum, MxNode> colCountMkt;
    @FXML
    private TableColumn<DealSum, Number> colCountAmount;
    @FXML
    private TableColumn<DealSum, Number> colCount;
    @FXML
    private TableColumn<DealSum, String> colCountAcc;
    @FXML
    protected TextField searchText;

    @FXML
    protected RadioButton detailRadio;
    @FXML
    protected RadioButton countRadio;

    @Inject
    protected BlockDealModel model;
    @Inject
    private IRefDataMng refMng;

    /**
     * Holds both radio buttons, so selecting one deselects the other.
     */
    protected ToggleGroup group = new ToggleGroup();
    /**
     * Holds the filtered detail rows; createTable installs its getList as tableDeal's items, so
     * changing it changes what the table shows.
     */
    protected MxList<BlockDeal> mxList = new MxList<>();
    /**
     * Plays the same role for the summary table, backing tableDealCount.
     */
    protected MxList<DealSum> mxCountList = new MxList<>();
    private static final Logger logger = LogManager.getLogger(BlockDealPart.class);

    @Inject
    private MxAlert alert;

    /**
     * The order matters: listeners and table columns are set up before refresh asks the model to
     * query. A change the query raises then finds the tables already bound to mxList and
     * mxCountList.
     */
    @FXML
    public void initialize() {
        listener();
        setRadio();
        createTable();
        createCountTable();
        refresh();
        onFocus();
    }

    protected void setRadio() {
        detailRadio.setToggleGroup(group);
        countRadio.setToggleGroup(group);
        detailRadio.setSelected(true);
        // Each table's visibility follows its radio button, and the detail table is shown first
        // because detailRadio is selected above.
        tableDeal.visibleProperty().bind(detailRadio.selectedProperty());
        tableDealCount.visibleProperty().bind(countRadio.selectedProperty());
    }

    protected void listener() {
        // The weak wrappers keep the model and text field from holding the listeners strongly; the
        // lstnModel and lstnSearch fields hold the strong references, so the listeners live as
        // long as this part.
        model.changedProperty().addListener(new WeakInvalidationListener(lstnModel));

        searchText.textProperty().addListener(new WeakInvalidationListener(lstnSearch));
    }

    /**
     * The e4 framework calls this when the part gains focus, and initialize calls it once at the
     * end; it redraws only tableDeal's cells, not the summary table.
     */
    @Focus
    public void onFocus() {
        tableDeal.refresh();
    }

    @FXML
    public void copy() {

        TableUtils.copyContentWithHead(tableDeal);
    }

    /**
     * Writes the detail table to Excel under a fixed title; any exception is logged and its
     * message shown in an error dialog instead of being thrown on.
     */
    @FXML
    public void exportExcel() {
        try {
            ExcelUtils.writeExcel(tableDeal, "成交明细");
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    /**
     * Only asks the model to query; the tables change later, when the model's changed property
     * fires lstnModel.
     */
    @FXML
    public void refresh() {
        model.query();
    }

    @FXML
    public void copyCount() {

        TableUtils.copyContentWithHead(tableDealCount);
    }

    /**
     * Works like exportExcel but writes the summary table under its own title.
     */
    @FXML
    public void exportExcelCount() {
        try {
            ExcelUtils.writeExcel(tableDealCount, "成交汇总");
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    /**
     * pd checks this hook first: returning false drops a deal whatever the search text, and the
     * default keeps every deal.
     */
    public boolean premise(BlockDeal deal) {
        return true;
    }

    /**
     * pd checks this hook last: returning true keeps a deal that matched none of secId, symbol or
     * deal id, and the default adds nothing.
     */
    public boolean extend(BlockDeal deal) {
        return false;
    }

    protected Predicate<BlockDeal> pd = deal -> {
        // The text is trimmed, and every string contains the empty string, so a blank box keeps
        // every deal that passes premise. For example, " 234 " becomes "234" and matches a deal
        // whose secId is "12345".
        String text = searchText.getText().trim();
        if (!premise(deal))
            return false;
        if (deal.getInstrument().getSecId().contains(text))
            return true;
        if (deal.getInstrument().getSymbol().contains(text))
            return true;
        if (deal.getDealId().contains(text)) {
            return true;
        }
        if (extend(deal)) {
            return true;
        }
        return false;
    };

    /**
     * The summary filter matches only on security id or symbol and never calls premise or extend,
     * so subclass hooks affect only the detail table.
     */
    protected Predicate<DealSum> pdSum = deal -> {
        String text = searchText.getText().trim();
        if (deal.getInstrument().getSecId().contains(text))
            return true;
        if (deal.getInstrument().getSymbol().contains(text))
            return true;
        return false;
    };

    protected void createTable() {
        colSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
        colSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
        colDir.setCellValueFactory(data -> data.getValue().sideProperty());
        // Side values are MxNode items, which SideCell renders as a styled label instead of plain
        // text.
        colDir.setCellFactory(cell -> new SideCell<BlockDeal>());
        colVol.setCellFactory(column -> {
            return (TableCell) new NumberTableCell();
        });
        colVol.setCellValueFactory(data -> data.getValue().dealQtyProperty());
        colUnit.setCellValueFactory(data -> data.getValue().unitProperty());
        colPrice.setCellValueFactory(data -> data.getValue().priceProperty());
        // Price and amount use PriceCell, which shows three decimals; in the summary table the
        // average price uses AvgPriceCell with four decimals and the amount uses DoubleTableCell.
        colPrice.setCellFactory(data -> new PriceCell());
        colTime.setCellValueFactory(data -> data.getValue().timeProperty());
        colMkt.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
        colENo.setCellValueFactory(data -> data.getValue().orderIdProperty());
        colDealNo.setCellValueFactory(data -> data.getValue().dealIdProperty());
        colAcc.setCellValueFactory(data -> data.getValue().investorIdProperty());
        colSecAcc.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
        colAmt.setCellValueFactory(data -> data.getValue().dealAmountProperty());
        colAmt.setCellFactory(data -> new PriceCell());
        colReference.setCellValueFactory(data -> data.getValue().referenceProperty());

        // The empty Label placeholder shows a blank area instead of JavaFX's default empty-table
        // message.
        tableDeal.setPlaceholder(new Label());
        tableDeal.setItems(mxList.getList());
        TableUtils.orgnizeClmWidth(tableDeal);
    }

    protected void createCountTable() {
        colCountSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
        colCountSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
        colCountDir.setCellValueFactory(data -> data.getValue().sideProperty());
        colCountDir.setCellFactory(cell -> new SideCell<DealSum>());
        colCountVol.setCellFactory(column -> {
            return (TableCell) new NumberTableCell();
        });
        colCountVol.setCellValueFactory(data -> data.getValue().dealQtyProperty());
        colCountUnit.setCellValueFactory(data -> data.getValue().unitProperty());
        colCountPrice.setCellValueFactory(data -> data.getValue().avgPxProperty());
        colCountPrice.setCellFactory(data -> new AvgPriceCell());
        colCountMkt.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
        colCountAmount.setCellValueFactory(data -> data.getValue().dealAmountProperty());
        colCountAmount.setCellFactory(column -> new DoubleTableCell());
        colCount.setCellValueFactory(data -> data.getValue().dealCountProperty());
        colCountAcc.setCellValueFactory(data -> data.getValue().investorIdProperty());

        tableDealCount.setPlaceholder(new Label());
        tableDealCount.setItems(mxCountList.getList());
    }

    /**
     * Formats the summary table's average price to four decimals through StringUtils.toStr;
     * PriceCell does the same with three.
     */
    private class AvgPriceCell extends DoubleTableCell<DealSum> {
        int scale = 4;

        @Override
        public void updateItem(Number item, boolean empty) {
            // super.updateItem runs first, so the scaled text set below replaces whatever
            // DoubleTableCell set.
            super.updateItem(item, empty);
            if (!empty) {
                // A cell not yet attached to a row with an item keeps the superclass's text, so
                // the scaled formatting runs only for real rows.
                if (getTableRow() == null || getTableRow().getItem() == null) {
                    return;
                }
                setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }
    }

    private class PriceCell extends DoubleTableCell<BlockDeal> {
        int scale = 3;

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                if (getTableRow() == null || getTableRow().getItem() == null) {
                    return;
                }
                setText(StringUtils.toStr(item.doubleValue(), scale));

            }
        }
    }

    private class SideCell<T> extends TableCell<T, MxNode> {
        /**
         * Each cell reuses one label across updates; the style class is added once in the
         * constructor, and each update calls CssUtils.makeRise or makeFall on the label.
         */
        private Label label = new Label();

        private SideCell() {
            label.getStyleClass().add("priceTag");
        }

        @Override
        public void updateItem(MxNode value, boolean empty) {
            // Clearing the graphic on empty keeps a recycled cell from showing a previous row's
            // side.
            if (empty) {
                setGraphic(null);
                return;
            }
            // The raw code is parsed to an int only to choose the style in the switch, while the
            // label shows the display value.
            int side = StringUtils.parseInt(value.getRaw());
            label.setText(value.getValue());
            // these side codes are shown as rising, all others as falling
            switch (side) {
            case 49:
            case 71:
            case 201:
                CssUtils.makeRise(label);
                break;
            default:
                CssUtils.makeFall(label);
                break;
            }
            setGraphic(label);
        }
    }

    protected InvalidationListener lstnModel = ob -> {
        // The model's list is copied while holding its own lock, so code that synchronizes on the
        // same list cannot change it mid-copy; the copy, not the live list, is handed to the FX
        // thread.
        List<BlockDeal> newList = Collections.synchronizedList(new ArrayList<>());

        synchronized (model.getList()) {
            newList.addAll(model.getList());
        }

        // The UI-bound lists are changed inside runLater, so the table updates happen on the
        // JavaFX application thread whatever thread fired the model change.
        Platform.runLater(() -> {
            mxList.update(newList, pd);
            // The comparator compares o2 to o1, which gives descending time: a deal with a later
            // time sorts above an earlier one.
            Collections.sort(mxList.getList(), (o1, o2) -> o2.getTime().compareTo(o1.getTime()));
            // sort() then reapplies any column sort the user chose, so the newest-first order
            // stands only while no column sort is set.
            tableDeal.sort();
            // The summary rows come straight from model.getListSum() and are filtered by pdSum
            // before the summary table is sorted.
            mxCountList.update(model.getListSum(), pdSum);
            tableDealCount.sort();

        });
    };

    /**
     * Reruns both filters against the model's current lists whenever the search text changes; it
     * applies no time sort and runs on the thread that changed the text field.
     */
    protected InvalidationListener lstnSearch = ob -> {
        // Both filter passes run while holding the detail list's lock, so code that synchronizes
        // on that list cannot change it during the pass.
        synchronized (model.getList()) {
            mxList.filter(model.getList(), pd);
            mxCountList.filter(model.getListSum(), pdSum);
        }
    };
}
