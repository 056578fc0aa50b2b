/*
 * Shows summarised historical deals in two JavaFX tables, one of CcsDealSum rows and one of
 * CtpDealSum rows, each filled by its own history service through paging objects inherited from
 * HisQueryPart. A query first rebuilds the page's date range and id lists from the checked
 * accounts, portfolios or asset groups for the current dimension. It then asks the service to fill
 * the page's data list, which is the same list each table shows. For CcsDealSum rows, summarize
 * then requests missing market info and derives a now price and a percent change per row, which
 * custom cells render with digits taken from reference data. Excel export reloads all rows on a
 * background executor and writes them using reactMap, which maps each column id to a field key.
 */
package cms.tmx.query.history.views;

import cms.tmx.control.cvts.NumberCvt;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.DoubleFilter;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.data.utils.Gears;
import cms.tmx.entity.Account;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AssetGrp;
import cms.tmx.entity.trade.CcsDealSum;
import cms.tmx.entity.trade.CtpDealSum;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.history.ICcsDealHisService;
import cms.tmx.query.history.ICtpDealHisService;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Binds CcsDealSum and CtpDealSum as the row types of the spot and futures tables handled by the
 * inherited query machinery.
 */
public class DealHisSumQueryPart extends HisQueryPart<CcsDealSum, CtpDealSum, Object> {
    private static final Logger logger = LogManager.getLogger( DealHisSumQueryPart.class);

    @FXML
    private TableView<CcsDealSum> ccsTableDeal;
    @FXML
    private TableColumn<CcsDealSum, String> ccsColSecId;
    @FXML
    private TableColumn<CcsDealSum, String> ccsColSecName;
    @FXML
    private TableColumn<CcsDealSum, MxNode> ccsColDir;
    @FXML
    private TableColumn<CcsDealSum, Number> ccsColVol;
    @FXML
    private TableColumn<CcsDealSum, String> ccsColUnit;
    @FXML
    private TableColumn<CcsDealSum, Number> ccsColPrice;//均价
    @FXML
    private TableColumn<CcsDealSum, Number> ccsColPriceNow;//现价
    @FXML
    private TableColumn<CcsDealSum, Number> ccsColTradeAmt;
    @FXML
    private TableColumn<CcsDealSum, Number> ccsColRealFee;//实际费用
    @FXML
    private TableColumn<CcsDealSum, Number> ccsColIncurredAmt;
    @FXML
    private TableColumn<CcsDealSum, Number> ccsColCommision;//佣金
    @FXML
    private TableColumn<CcsDealSum, Number> ccsColChgFee;//过户费
    @FXML
    private TableColumn<CcsDealSum, Number> ccsColStampTax;//印花税
    @FXML
    private TableColumn<CcsDealSum, Number> ccsColHandleFee;//经手费
    @FXML
    private TableColumn<CcsDealSum, Number> ccsColSecAdminFee;//证管费
    @FXML
    private TableColumn<CcsDealSum, Number> ccsColOtherFee;
    @FXML
    private TableColumn<CcsDealSum, Number> ccsColPL;
    @FXML
    private TableColumn<CcsDealSum, MxNode> ccsColMkt;
    @FXML
    private TableColumn<CcsDealSum, String> ccsColAcc;
    @FXML
    private TableColumn<CcsDealSum, String> ccsColPort;
    @FXML
    private TableColumn<CcsDealSum, String> ccsColAccntGrpName;
    @FXML
    private TableColumn<CcsDealSum, String> ccsColPortGrpName;
    @FXML
    private TableColumn<CcsDealSum, String> ccsIndex;
    /**
     * Shows each row's sum date; before each spot query the page's interval setting is taken from
     * checkDaySum.
     */
    @FXML
    private TableColumn<CcsDealSum, String> ccsColInterval;

    @FXML
    private TableView<CtpDealSum> ctpTableDeal;
    @FXML
    private TableColumn<CtpDealSum, String> ctpColSecId;
    @FXML
    private TableColumn<CtpDealSum, String> ctpColSecName;
    @FXML
    private TableColumn<CtpDealSum, MxNode> colCtpMarket;
    @FXML
    private TableColumn<CtpDealSum, MxNode> ctpColDir;
    @FXML
    private TableColumn<CtpDealSum, MxNode> ctpColOC;
    @FXML
    private TableColumn<CtpDealSum, MxNode> ctpColSH;
    @FXML
    private TableColumn<CtpDealSum, Number> ctpColVol;
    @FXML
    private TableColumn<CtpDealSum, Number> ctpColPrice;
    @FXML
    private TableColumn<CtpDealSum, String> ctpColAcc;
    @FXML
    private TableColumn<CtpDealSum, String> ctpIndex;

    /**
     * Read on every spot query and passed to the page through setInverval; the futures query does
     * not read it.
     */
    @FXML
    private CheckBox checkDaySum;

    @Inject
    private MxAlert alert;
    @Inject
    private ICcsDealHisService ccsDealHisService;
    @Inject
    private ICtpDealHisService ctpDealHisService;
    /**
     * Source of the now and close prices that summarize copies into spot rows.
     */
    @Inject
    private IMarketDataMng mktMng;
    /**
     * Resolves a RefItem per instrument; its scale sets price digits in the custom cells, and its
     * changed property triggers a re-summarise.
     */
    @Inject
    private IRefDataMng refMng;
    /**
     * Runs Excel exports away from the JavaFX application thread.
     */
    @Inject
    private ExecutorService exe;
    @FXML
    private MenuItem ccsExcel;
    @FXML
    private MenuItem ctpExcel;
    /**
     * Maps a column's fx:id to the field key passed to ExcelUtils.writeExcel; both table builders
     * add their columns here.
     */
    private Map<String, String> reactMap = new HashMap();

    @FXML
    protected void initialize() {
        // Set before super.initialize() so the flag is already in place when the base setup runs.
        this.assetGrp = true;
        super.initialize();
        ///////CCS表格
        creatTableCcs();

        ////////CTP表格
        creatTableCtp();

        focusRefresh(this.ccsTableDeal);
        focusRefresh(this.ctpTableDeal);

        // When reference data changes, the rows on screen are summarised again, because the
        // RefItem lookups in summarize depend on it.
        this.refMng.changedProperty().addListener((observable, oldValue, newValue) -> summarize(this.pageCcs.getDataList()));

        // The first query runs only after both tables are bound to their page lists.
        query();
    }

    /**
     * Refreshes the spot table: fixes the identity column for the dimension, rebuilds the page,
     * queries, then derives market fields for the rows.
     */
    protected void ccsQuery() {
        checkPortfolio();

        // ccsChangeExtAcc decides whether the id lists are rebuilt; if they are and the rebuilt
        // list is empty, the table is reset instead of queried.
        if (!rebuildPagi(this.pageCcs, this.ccsChangeExtAcc)) {
            ccsReset();
            return;
        }

        try {
            // Cleared before the call, so later refreshes reuse the current id lists until the
            // flag is set again.
            this.ccsChangeExtAcc = false;
            this.pageCcs.setInverval(checkDaySum.isSelected());
            // Results are read afterwards from pageCcs.getDataList(), the same list the table uses
            // as its items, so no setItems call is needed.
            this.ccsDealHisService.queryDealSum(this.pageCcs);
        } catch (MException e) {
            logger.error("现货查询" + e.getMessage(), e);
            this.alert.alert(Alert.AlertType.ERROR, "现货查询" + e.getMessage());
        }

        summarize(this.pageCcs.getDataList());

        // With no rows, the horizontal scroll goes back to the first column.
        if (this.pageCcs.getDataList().size() == 0) {
            this.ccsTableDeal.scrollToColumnIndex(0);
        }

        // Scrolls to the top and re-applies the table's current sort order to the new rows.
        this.ccsTableDeal.scrollTo(0);
        this.ccsTableDeal.sort();
    }

    protected void ctpQuery() {
        // Futures rows are cleared under portfolio or asset-group dimensions, when the page
        // rebuild fails, or when the page has no external account ids; with ctpChangeExtAcc false
        // the list from an earlier rebuild is the one checked.
        if (isPortDimension() || isAssetGrpDimension() || !rebuildPagi(this.pageCtp, this.ctpChangeExtAcc) || this.pageCtp.getExtAccntIdList().isEmpty()) {
            ctpReset();
            return;
        }

        try {
            this.ctpChangeExtAcc = false;
            this.ctpDealHisService.queryDealSum(this.pageCtp);
        } catch (MException e) {
            logger.error("期货查询" + e.getMessage(), e);
            this.alert.alert(Alert.AlertType.ERROR, "期货查询" + e.getMessage());
        }

        if (this.pageCtp.getDataList().size() == 0) {
            this.ctpTableDeal.scrollToColumnIndex(0);
        }

        this.ctpTableDeal.scrollTo(0);
        this.ctpTableDeal.sort();
    }

    /**
     * Two passes over the list: the first collects RefItems that have no market info and requests
     * them in one mktMng.query call; the second resets each row's percent to 0 and, for rows with
     * a non-zero average price, sets the now price and the percent change. Called both for the
     * visible spot list and for the full export list.
     */
    private void summarize(ObservableList<CcsDealSum> oldList) {
        List<RefItem> refList = new ArrayList();

        for (CcsDealSum deal : oldList) {
            // Default lookup uses the instrument's own sec type, market code and sec id.
            RefItem refItem = this.refMng.getItem(deal.getInstrument().getSecType(), deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getSecId());

            // For markets SHSC and SZSC the sec type is looked up with the market code appended,
            // so type X on SHSC is looked up as XSHSC; the same rule appears in the second pass
            // and in both price cells.
            if (("SHSC".equals(deal.getInstrument().getMarket().getRaw())) || ("SZSC".equals(deal.getInstrument().getMarket().getRaw()))) {
                refItem = this.refMng.getItem(deal.getInstrument().getSecType() + deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getSecId());
            }

            // Only items that still lack market info are added to the request.
            if ((refItem != null) && (this.mktMng.getInfo(refItem) == null)) {
                refList.add(refItem);
            }
        }

        // One batched request for all missing items before the second pass reads market info.
        this.mktMng.query(refList, new Gears());

        for (CcsDealSum deal : oldList) {
            // Reset first, so rows skipped below because of a zero average price show 0.
            deal.setLastAmount(0.0D);
            RefItem refItem = this.refMng.getItem(deal.getInstrument().getSecType(), deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getSecId());
            if ("SHSC".equals(deal.getInstrument().getMarket().getRaw()) || "SZSC".equals(deal.getInstrument().getMarket().getRaw())) {
                refItem = this.refMng.getItem(deal.getInstrument().getSecType() + deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getSecId());
            }

            // A zero average price leaves the row at 0, which also keeps the divisions below from
            // dividing by zero.
            if (deal.getLastPx() != 0.0D) {
                double percent;
                if (refItem != null) {
                    // Only rows whose RefItem has market info and is not of type PLEDGE get a
                    // market-derived now price; the others are marked hidden in the else branch.
                    if ((this.mktMng.getInfo(refItem) != null) && (!refItem.getType().equals("PLEDGE"))) {
                        deal.setNowPrice(this.mktMng.getInfo(refItem).getNowPrice());
                        // A now price of 0 falls back to the close price.
                        if (this.mktMng.getInfo(refItem).getNowPrice() == 0.0D) {
                            deal.setNowPrice(this.mktMng.getInfo(refItem).getClosePrice());
                        }
                        //percent来保存涨跌幅
                        percent = 0.0D;
                        // Side raw values built from codes 49 or 71 gain when the price rises,
                        // those from 50 or 70 gain when it falls, and any other side gets 0.
                        // Example: average 10.00, now 10.50, side from 49 gives (10.5 - 10) * 100
                        // / 10 = 5.0; a side from 50 at the same prices gives -5.0.
                        if ((deal.getSide().getRaw().equals(String.valueOf(49))) || (deal.getSide().getRaw().equals(String.valueOf(71)))) {
                            percent = (deal.getNowPrice() - deal.getLastPx()) * 100.0D / deal.getLastPx();
                        } else if ((deal.getSide().getRaw().equals(String.valueOf(50))) || (deal.getSide().getRaw().equals(String.valueOf(70)))) {
                            percent = (deal.getLastPx() - deal.getNowPrice()) * 100.0D / deal.getLastPx();
                        } else {
                            percent = 0.0D;
                        }
                        // Rounds to two decimals: 3.3333 becomes round(333.33) / 100 = 3.33.
                        percent = Math.round(percent * 100.0D) / 100.0D;
                        deal.setLastAmount(percent);
                    } else {
                        deal.setLastAmount(0.0D);
                        // This marker makes ItemFloatCell leave the percent cell blank for the
                        // row.
                        deal.setInterval("不显示");
                    }
                } else {
                    // Without a RefItem the now price is not touched, so the percent is computed
                    // from whatever now price the row already carries.
                    percent = 0.0D;
                    if ((deal.getSide().getRaw().equals(String.valueOf(49))) || (deal.getSide().getRaw().equals(String.valueOf(71)))) {
                        percent = (deal.getNowPrice() - deal.getLastPx()) * 100.0D / deal.getLastPx();
                    } else if ((deal.getSide().getRaw().equals(String.valueOf(50))) || (deal.getSide().getRaw().equals(String.valueOf(70)))) {
                        percent = (deal.getLastPx() - deal.getNowPrice()) * 100.0D / deal.getLastPx();
                    } else {
                        percent = 0.0D;
                    }
                    percent = Math.round(percent * 100.0D) / 100.0D;
                    deal.setLastAmount(percent);
                }
            }
        }
    }

    /**
     * Leaves exactly one of the four identity columns in the spot table according to the page
     * dimension: account for 1, account-group name for 6, portfolio-group name for 7, and
     * portfolio for any other value. The contains checks make repeated calls harmless, and a
     * column that is added goes to the end of the column list.
     */
    protected void checkPortfolio() {
        String dimension = this.pageCcs.getDimension();
        if (dimension.equals("1")) {
            if (this.ccsTableDeal.getColumns().contains(this.ccsColPort)) {
                this.ccsTableDeal.getColumns().remove(this.ccsColPort);
            }
            if (this.ccsTableDeal.getColumns().contains(this.ccsColAccntGrpName)) {
                this.ccsTableDeal.getColumns().remove(this.ccsColAccntGrpName);
            }
            if (this.ccsTableDeal.getColumns().contains(this.ccsColPortGrpName)) {
                this.ccsTableDeal.getColumns().remove(this.ccsColPortGrpName);
            }
            if (!this.ccsTableDeal.getColumns().contains(this.ccsColAcc)) {
                this.ccsTableDeal.getColumns().add(this.ccsColAcc);
            }
        } else if ("6".equals(dimension)) {
            if (this.ccsTableDeal.getColumns().contains(this.ccsColPort)) {
                this.ccsTableDeal.getColumns().remove(this.ccsColPort);
            }
            if (this.ccsTableDeal.getColumns().contains(this.ccsColAcc)) {
                this.ccsTableDeal.getColumns().remove(this.ccsColAcc);
            }
            if (this.ccsTableDeal.getColumns().contains(this.ccsColPortGrpName)) {
                this.ccsTableDeal.getColumns().remove(this.ccsColPortGrpName);
            }
            if (!this.ccsTableDeal.getColumns().contains(this.ccsColAccntGrpName)) {
                this.ccsTableDeal.getColumns().add(this.ccsColAccntGrpName);
            }
        } else if ("7".equals(dimension)) {
            if (this.ccsTableDeal.getColumns().contains(this.ccsColPort)) {
                this.ccsTableDeal.getColumns().remove(this.ccsColPort);
            }
            if (this.ccsTableDeal.getColumns().contains(this.ccsColAcc)) {
                this.ccsTableDeal.getColumns().remove(this.ccsColAcc);
            }
            if (this.ccsTableDeal.getColumns().contains(this.ccsColAccntGrpName)) {
                this.ccsTableDeal.getColumns().remove(this.ccsColAccntGrpName);
            }
            if (!this.ccsTableDeal.getColumns().contains(this.ccsColPortGrpName)) {
                this.ccsTableDeal.getColumns().add(this.ccsColPortGrpName);
            }
        } else {
            if (this.ccsTableDeal.getColumns().contains(this.ccsColAcc)) {
                this.ccsTableDeal.getColumns().remove(this.ccsColAcc);
            }
            if (this.ccsTableDeal.getColumns().contains(this.ccsColAccntGrpName)) {
                this.ccsTableDeal.getColumns().remove(this.ccsColAccntGrpName);
            }
            if (this.ccsTableDeal.getColumns().contains(this.ccsColPortGrpName)) {
                this.ccsTableDeal.getColumns().remove(this.ccsColPortGrpName);
            }
            if (!this.ccsTableDeal.getColumns().contains(this.ccsColPort)) {
                this.ccsTableDeal.getColumns().add(this.ccsColPort);
            }
        }
    }

    /**
     * Binds each spot column to a CcsDealSum getter, picks its cell type, and records its export
     * key in reactMap.
     */
    private void creatTableCcs() {
        this.ccsTableDeal.setPlaceholder(new Label());
        TableUtils.isAuto(this.ccsIndex);
        this.ccsIndex.setSortable(false);

        // Instrument properties are returned directly so the cell follows later changes; the other
        // columns wrap the value read at that moment in a new property.
        this.ccsColSecId.setCellValueFactory((data) -> {
            return data.getValue().getInstrument().secIdProperty();
        });
        this.reactMap.put(this.ccsColSecId.getId(), "SecId");
        this.ccsColSecName.setCellValueFactory((data) -> {
            return data.getValue().getInstrument().symbolProperty();
        });
        this.reactMap.put(this.ccsColSecName.getId(), "SecName");
        this.ccsColDir.setCellValueFactory((data) -> {
            return new SimpleObjectProperty(data.getValue().getSide());
        });
        this.reactMap.put(this.ccsColDir.getId(), "ExSide");
        this.ccsColDir.setCellFactory((column) -> new SideCell());

        this.ccsColVol.setCellFactory((column) -> new NumberTableCell());
        this.ccsColVol.setCellValueFactory((data) -> {
            return new SimpleDoubleProperty(data.getValue().getLastQty());
        });
        this.reactMap.put(this.ccsColVol.getId(), "LastQty");
        this.ccsColUnit.setCellValueFactory((data) -> {
            return new SimpleStringProperty(data.getValue().getUnit());
        });
        this.reactMap.put(this.ccsColUnit.getId(), "Unit");
        this.ccsColPrice.setCellValueFactory((data) -> {
            return new SimpleDoubleProperty(data.getValue().getLastPx());
        });
        this.reactMap.put(this.ccsColPrice.getId(), "LastPx");
        // Average price digits come from reference data through PriceAvgCell.
        this.ccsColPrice.setCellFactory((data) -> new PriceAvgCell());

        this.ccsColPriceNow.setCellValueFactory((data) -> {
            return new SimpleDoubleProperty(data.getValue().getNowPrice());
        });
        this.reactMap.put(this.ccsColPriceNow.getId(), "NowPrice");
        // Now price digits also come from reference data, through PriceNowCell.
        this.ccsColPriceNow.setCellFactory((data) -> new PriceNowCell());

        this.ccsColTradeAmt.setCellValueFactory((data) -> {
            return new SimpleDoubleProperty(data.getValue().getTradeAmt());
        });
        this.reactMap.put(this.ccsColTradeAmt.getId(), "TradeAmt");
        this.ccsColTradeAmt.setCellFactory((cell) -> new DoubleTableCell());

        this.ccsColRealFee.setCellValueFactory((data) -> {
            return new SimpleDoubleProperty(data.getValue().getRealFee());
        });
        this.reactMap.put(this.ccsColRealFee.getId(), "RealFee");
        this.ccsColRealFee.setCellFactory((cell) -> new DoubleTableCell());
        this.ccsColIncurredAmt.setCellValueFactory((data) -> {
            return new SimpleDoubleProperty(data.getValue().getIncurredAmt());
        });
        this.reactMap.put(this.ccsColIncurredAmt.getId(), "IncurredAmt");
        this.ccsColIncurredAmt.setCellFactory((cell) -> new DoubleTableCell());
        this.ccsColCommision.setCellValueFactory((data) -> {
            return new SimpleDoubleProperty(data.getValue().getCommision());
        });
        this.reactMap.put(this.ccsColCommision.getId(), "Commision");
        this.ccsColCommision.setCellFactory((cell) -> new DoubleTableCell());
        this.ccsColChgFee.setCellValueFactory((data) -> {
            return new SimpleDoubleProperty(data.getValue().getChgOwnerFee());
        });
        this.reactMap.put(this.ccsColChgFee.getId(), "ChgOwnerFee");
        this.ccsColChgFee.setCellFactory((cell) -> new DoubleTableCell());
        this.ccsColStampTax.setCellValueFactory((data) -> {
            return new SimpleDoubleProperty(data.getValue().getStampTax());
        });
        this.reactMap.put(this.ccsColStampTax.getId(), "StampTax");
        this.ccsColStampTax.setCellFactory((cell) -> new DoubleTableCell());
        this.ccsColHandleFee.setCellValueFactory((data) -> {
            return new SimpleDoubleProperty(data.getValue().getHandleFee());
        });
        this.reactMap.put(this.ccsColHandleFee.getId(), "HandleFee");
        this.ccsColHandleFee.setCellFactory((cell) -> new DoubleTableCell());
        this.ccsColSecAdminFee.setCellValueFactory((data) -> {
            return new SimpleDoubleProperty(data.getValue().getSecAdminFee());
        });
        this.reactMap.put(this.ccsColSecAdminFee.getId(), "SecAdminFee");
        this.ccsColSecAdminFee.setCellFactory((cell) -> new DoubleTableCell());
        this.ccsColOtherFee.setCellValueFactory((data) -> {
            return new SimpleDoubleProperty(data.getValue().getOtherFee());
        });
        this.reactMap.put(this.ccsColOtherFee.getId(), "OtherFee");
        this.ccsColOtherFee.setCellFactory((cell) -> new DoubleTableCell());
        this.ccsColPL.setCellValueFactory((data) -> {
            return new SimpleDoubleProperty(data.getValue().getLastAmount());
        });
        this.reactMap.put(this.ccsColPL.getId(), "LastAmount");
        // Percent column: two decimals with a % suffix, blank for rows that summarize marked
        // hidden.
        this.ccsColPL.setCellFactory((cell) -> new ItemFloatCell(2, true));

        this.ccsColMkt.setCellValueFactory((data) -> data.getValue().getInstrument().marketProperty());
        this.reactMap.put(this.ccsColMkt.getId(), "ExMarket");
        this.ccsColAcc.setCellValueFactory((data) -> {
            return new SimpleStringProperty(data.getValue().getInvestorId());
        });
        this.reactMap.put(this.ccsColAcc.getId(), "InvestorId");
        this.ccsColPort.setCellValueFactory((data) -> {
            return new SimpleStringProperty(data.getValue().getPortfolioName());
        });
        this.reactMap.put(this.ccsColPort.getId(), "PortfolioName");
        this.ccsColInterval.setCellValueFactory((data) -> {
            return new SimpleStringProperty(data.getValue().getSumDate());
        });
        this.ccsColAccntGrpName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getAccntGrpName()));
        this.reactMap.put(this.ccsColInterval.getId(), "SumDate");
        this.reactMap.put(this.ccsColAccntGrpName.getId(), "AccntGrpName");

        this.ccsColPortGrpName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortGrpName()));
        this.reactMap.put(this.ccsColPortGrpName.getId(), "PortGrpName");

        // The table shares pageCcs's data list, so queries that change that list change the table
        // directly.
        this.ccsTableDeal.setItems(this.pageCcs.getDataList());
    }

    /**
     * Same binding scheme for the futures table; its export keys are added after the items are
     * set.
     */
    private void creatTableCtp() { //期货列表
        this.ctpTableDeal.setPlaceholder(new Label());
        TableUtils.isAuto(this.ctpIndex);
        this.ctpColSecId.setCellValueFactory((data) -> {
            return data.getValue().getInstrument().secIdProperty();
        });
        this.ctpColSecName.setCellValueFactory((data) -> {
            return data.getValue().getInstrument().symbolProperty();
        });
        this.colCtpMarket.setCellValueFactory((data) -> {
            return data.getValue().getInstrument().marketProperty();
        });
        this.ctpColDir.setCellValueFactory((data) -> {
            return new SimpleObjectProperty(data.getValue().getSide());
        });
        this.ctpColDir.setCellFactory((column) -> new SideCell());
        this.ctpColOC.setCellValueFactory((data) -> {
            return new SimpleObjectProperty(data.getValue().getOcFlag());
        });
        this.ctpColSH.setCellValueFactory((data) -> {
            return new SimpleObjectProperty(data.getValue().getShFlag());
        });
        this.ctpColVol.setCellFactory((column) -> new NumberTableCell());
        this.ctpColVol.setCellValueFactory((data) -> {
            return new SimpleDoubleProperty(data.getValue().getLastQty());
        });
        this.ctpColPrice.setCellValueFactory((data) -> {
            return new SimpleDoubleProperty(data.getValue().getLastPx());
        });
        // Futures prices use the base class PriceCell rather than the reference-data scaled cells.
        this.ctpColPrice.setCellFactory((data) -> new HisQueryPart.PriceCell());
        this.ctpColAcc.setCellValueFactory((data) -> {
            return new SimpleStringProperty(data.getValue().getInvestorId());
        });
        this.ctpTableDeal.setItems(this.pageCtp.getDataList());

        this.reactMap.put(this.ctpColSecId.getId(), "SecId");
        this.reactMap.put(this.ctpColSecName.getId(), "SecName");
        this.reactMap.put(this.colCtpMarket.getId(), "ExMarket");
        this.reactMap.put(this.ctpColDir.getId(), "ExSide");
        this.reactMap.put(this.ctpColVol.getId(), "LastQty");
        this.reactMap.put(this.ctpColOC.getId(), "ExOcFlag");
        this.reactMap.put(this.ctpColSH.getId(), "ExShFlag");
        this.reactMap.put(this.ctpColPrice.getId(), "LastPx");
        this.reactMap.put(this.ctpColAcc.getId(), "InvestorId");
    }

    /**
     * Copies the date pickers into the page as eight-digit strings, a yyyy-MM-dd value with its
     * dashes removed, and when queryAll is true replaces the id list that matches the page
     * dimension. Returns false only when that rebuilt list is empty; with queryAll false, or a
     * dimension other than 1, 2, 6 or 7, it returns true and leaves the lists as they were.
     */
    protected boolean rebuildPagi(HisQueryPage<?> orderPage, boolean queryAll) {
        orderPage.setBeginDate(this.beginDateText.getValue().toString().replaceAll("-", ""));
        orderPage.setEndDate(this.endDateText.getValue().toString().replaceAll("-", ""));

        if (queryAll) {
            List<String> listAcc = FxUtils.newList();
            List<String> list = new LinkedList();

            List<Account> checkItems = this.accountModel.getCheckItems();
            // Ids of the checked accounts; fund accounts are matched against them by parent id.
            List<String> checkIds = (List) checkItems.stream().map(Account::getId).collect(Collectors.toList());

            String dimension = orderPage.getDimension();
            if (dimension.equals("1")) {
                this.fundAccntService.getFundAccountList().forEach((item) -> {
                    String marketGrp = orderPage.getMarketGrp();
                    // A fund account is kept only if its parent is checked and its market group
                    // equals the page's; two checked parents with three fund accounts each, two of
                    // them in the page's market group, give four ids.
                    if ((checkIds.contains(item.getParentId())) && (marketGrp.equals(item.getMarketGrp()))) {
                        listAcc.add(item.getExtAccntId());
                    }
                });

                // The list is stored even when empty, so the page does not keep ids from an
                // earlier selection.
                orderPage.setExtAccntIdList(listAcc);

                if (listAcc.isEmpty()) {
                    return false;
                }
                return true;
            }
            if ("2".equals(dimension)) {
                for (Portfolio portfolio : this.portfolioModel.getCheckItems()) {
                    list.add(portfolio.getId());
                }
                orderPage.setPortfolioIdList(list);
                if (list.isEmpty()) {
                    return false;
                }
                return true;
            }
            if ("6".equals(dimension)) {
                for (AssetGrp asset : this.assetGrpModel.getCheckItems()) {
                    // Asset groups with an empty id are skipped, so checking only such entries
                    // counts as an empty selection.
                    if (asset.getId().isEmpty()) {
                        continue;
                    }
                    list.add(asset.getId());
                }
                orderPage.setAssetGrpIdList(list);
                if (list.isEmpty()) {
                    return false;
                }
                return true;
            }
            if ("7".equals(dimension)) {
                for (AssetGrp asset : this.assetGrpPortModel.getCheckItems()) {
                    if (asset.getId().isEmpty()) {
                        continue;
                    }
                    list.add(asset.getId());
                }
                // Dimension 7 fills a different setter, setAssetsGrpIdList, from the portfolio
                // asset-group model.
                orderPage.setAssetsGrpIdList(list);
                if (list.isEmpty()) {
                    return false;
                }
                return true;
            }
        }
        return true;
    }

    protected void setDate() {
        DatePickerUtils.setDateLimit(this.beginDateText, this.endDateText, true, true, true);
        DatePickerUtils.setFormat(this.beginDateText, "yyyy-MM-dd");
        DatePickerUtils.setFormat(this.endDateText, "yyyy-MM-dd");
        // Default range runs from seven days before today through today.
        LocalDate ldBegin = LocalDate.now().minusDays(7L);
        this.beginDateText.setValue(ldBegin);
        LocalDate ldEnd = LocalDate.now();
        this.endDateText.setValue(ldEnd);
    }

    @FXML
    private void ccsCopy() {
        // Copies the spot table's rows together with its header through TableUtils.
        TableUtils.copyContentWithHead(this.ccsTableDeal);
    }

    @FXML
    private void ccsRefresh() {
        // A manual refresh re-runs the spot query with the current flags.
        ccsQuery();
    }

    @FXML
    private void ccsExportExcel() {
        // Exports every spot row from getAllCcsSumData rather than only the current page: the file
        // is picked on the FX thread, then loading, summarising and writing happen on the
        // executor.
        try {
            File file = ExcelUtils.saveFile("成交汇总查询");

            // A null file ends the export without touching the menu item.
            if (file == null) {
                return;
            }

            // Stays disabled until the background job ends, whether it succeeds or fails, which
            // blocks a second export while one runs.
            this.ccsExcel.setDisable(true);
            this.exe.execute(() -> {
                try {
                    HisQueryPage<CcsDealSum> page = this.ccsDealHisService.getAllCcsSumData(this.pageCcs);
                    // The full list is summarised as well, so its now-price and percent values are
                    // derived the same way as the table's.
                    summarize(page.getDataList());
                    ExcelUtils.writeExcel(this.ccsTableDeal, page.getDataList(), this.reactMap, file);

                    // UI changes go back through Platform.runLater because this code runs on an
                    // executor thread.
                    Platform.runLater(() -> this.ccsExcel.setDisable(false));
                } catch (Exception | MException e1) {
                    // Any failure re-enables the menu item and shows the message to the user.
                    logger.error("导出EXCEL异常", e1);
                    Platform.runLater(() -> {
                        this.ccsExcel.setDisable(false);
                        this.alert.alert(Alert.AlertType.ERROR, e1.getMessage());
                    });
                }
            });
        } catch (Exception e) {
            // Failures before the job is submitted, for example while choosing the file, are only
            // logged.
            logger.error("导出EXCEL异常", e);
        }
    }

    @FXML
    public void ctpCopy() {
        TableUtils.copyContentWithHead(this.ctpTableDeal);
    }

    @FXML
    private void ctpRefresh() {
        ctpQuery();
    }

    @FXML
    private void ctpExportExcel() {
        // Same flow as the spot export, without the summarise step.
        try {
            File file = ExcelUtils.saveFile("成交汇总查询");

            if (file == null) {
                return;
            }

            this.ctpExcel.setDisable(true);
            this.exe.execute(() -> {
                try {
                    HisQueryPage<CtpDealSum> page = this.ctpDealHisService.getAllCtpSumData(this.pageCtp);
                    ExcelUtils.writeExcel(this.ctpTableDeal, page.getDataList(), this.reactMap, file);

                    Platform.runLater(() -> this.ctpExcel.setDisable(false));
                } catch (Exception | MException e1) {
                    logger.error("导出EXCEL异常", e1);
                    Platform.runLater(() -> {
                        this.ctpExcel.setDisable(false);
                        this.alert.alert(Alert.AlertType.ERROR, e1.getMessage());
                    });
                }
            });
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
        }
    }

    /**
     * Renders a number as a styled label with the given number of decimals, adding % when
     * isPercent; rows whose interval is null or the hidden marker show nothing.
     */
    protected class ItemFloatCell extends TableCell<CcsDealSum, Number> {
        protected int scale = 0;
        protected boolean isPercent = false;

        protected Label label = new Label();

        ItemFloatCell(int scale, boolean isPercent) {
            this.scale = scale;
            this.isPercent = isPercent;
            this.label.getStyleClass().add("priceTag");
        }

        public void updateItem(Number value, boolean empty) {
            super.updateItem(value, empty);
            // The row item is read from the table row, because the hidden marker lives on the row
            // rather than in the cell value.
            CcsDealSum sum = getTableRow() == null ? null : getTableRow().getItem();
            if ((empty) || (sum == null) || (sum.getInterval() == null) || ("不显示".equals(sum.getInterval()))) {
                setGraphic(null);
                return;
            }

            // With scale 2 and isPercent, a value of 5.0 is formatted by toPriceStr(5.0, 2) and
            // then given a trailing %.
            String text = StringUtils.toPriceStr(value.doubleValue(), this.scale);
            this.label.setText(this.isPercent ? text + "%" : text);

            // Styling of the label is chosen by CssUtils.checkPct from the value.
            CssUtils.checkPct(this.label, value.doubleValue());
            setGraphic(this.label);
        }
    }

    /**
     * Formats numbers with a scale set on each cell update; until setScale is called, or for a
     * null number, it returns an empty string.
     */
    private class NumberConvert extends NumberCvt {
        private Integer scale;

        public NumberConvert() {
        }

        public String toString(Number num) {
            if ((num != null) && (this.scale != null)) {
                return StringUtils.toStr(num.doubleValue(), this.scale.intValue());
            }
            return "";
        }

        public void setScale(int scale) {
            this.scale = Integer.valueOf(scale);
        }
    }

    /**
     * Average price cell: shows the RefItem's scale plus one decimals, or 4 when no RefItem is
     * found, using the same SHSC/SZSC key rule as summarize; a RefItem with scale 2 shows 3
     * decimals.
     */
    private class PriceAvgCell extends TextFieldTableCell<CcsDealSum, Number> {
        private NumberConvert cvt = new NumberConvert();
        private DoubleFilter df = new DoubleFilter(true, 3, 3);

        public PriceAvgCell() {
            setConverter(this.cvt);
        }

        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);

            // Empty cells keep whatever the superclass set.
            if (!empty) {
                if ((getTableRow() == null) || (getTableRow().getItem() == null)) {
                    return;
                }
                CcsDealSum deal = CcsDealSum.class.cast(getTableRow().getItem());

                RefItem refItem = DealHisSumQueryPart.this.refMng.getItem(deal.getInstrument().getSecType(), deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getSecId());

                if (("SHSC".equals(deal.getInstrument().getMarket().getRaw())) || ("SZSC".equals(deal.getInstrument().getMarket().getRaw()))) {
                    refItem = DealHisSumQueryPart.this.refMng.getItem(deal.getInstrument().getSecType() + deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getSecId());
                }

                int scale = 4;
                if (refItem != null) {
                    scale = refItem.getScale() + 1;
                }
                this.cvt.setScale(scale);
                this.df.setScale(scale);
                // super.updateItem formatted the text with the converter before its scale was
                // updated, so the text is set again here with the new scale.
                setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }
    }

    /**
     * Now price cell: shows the RefItem's own scale, or 3 when no RefItem is found, so a RefItem
     * with scale 2 shows 2 decimals, one fewer than the average price column.
     */
    private class PriceNowCell extends TextFieldTableCell<CcsDealSum, Number> {
        private NumberConvert cvt = new NumberConvert();
        private DoubleFilter df = new DoubleFilter(true, 3, 3);

        public PriceNowCell() {
            setConverter(this.cvt);
        }

        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);

            if (!empty) {
                if ((getTableRow() == null) || (getTableRow().getItem() == null)) {
                    return;
                }
                CcsDealSum deal = CcsDealSum.class.cast(getTableRow().getItem());

                RefItem refItem = DealHisSumQueryPart.this.refMng.getItem(deal.getInstrument().getSecType(), deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getSecId());
                if (("SHSC".equals(deal.getInstrument().getMarket().getRaw())) || ("SZSC".equals(deal.getInstrument().getMarket().getRaw()))) {
                    refItem = DealHisSumQueryPart.this.refMng.getItem(deal.getInstrument().getSecType() + deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getSecId());
                }
                int scale = 3;
                if (refItem != null) {
                    scale = refItem.getScale();
                }
                this.cvt.setScale(scale);
                this.df.setScale(scale);
                // Set again after the scale update, for the same reason as in PriceAvgCell, since
                // super.updateItem ran with the previous scale.
                setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }
    }
}
