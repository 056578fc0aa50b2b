/*
 * A JavaFX view of carried-forward positions that reuses the position table and filters of
 * CcsPositionPart. initialize runs the parent setup, caches all fund accounts, fills the
 * asset-group selector and wires the hide-zero checkbox. Choosing a group rebuilds both account
 * check-combos from investor ids gathered per group, and any search then passes rows through
 * premise. lstnExtendOperation sums the kept rows into the footer labels and writes per-row
 * percentages back into the positions. createTable binds the columns, and row clicks plus buy and
 * sell send the selected position out as events.
 */
package cms.tmx.query.current.views;

import cms.tmx.api.mng.IAssetGrpApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.Account;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.AssetGrp;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;
import cms.tmx.query.current.models.CcsPositionModel;
import cms.tmx.query.current.models.PositionCarriedForwardModel;
import cms.tmx.utils.StringUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * Controls such as ccmbSecAcc, listSecAccnt, fundAll, secAccAll, lstnSearch, tablePosition and
 * mxList are not declared here but inherited, so the asset-group listener and createTable depend
 * on the parent having set them up before they run.
 */
public class CcsPositionCarriedForwardPart extends CcsPositionPart {
    // 证券可用
    @FXML
    protected TableColumn<CcsPosition, Number> colStockCanVol;
    // 证券可用
    @FXML
    protected TableColumn<CcsPosition, Number> colInstCanVol;

    /**
     * FXML-injected columns, each bound to a CcsPosition property in createTable; the FXML file
     * found by getFXMLLocation must declare a matching fx:id for each, or the field stays null and
     * binding fails.
     */
    @FXML
    private TableColumn<CcsPosition, Number> colNowPrice;
    @FXML
    private TableColumn<CcsPosition, Number> colBuyInFrozen;
    @FXML
    private TableColumn<CcsPosition, Number> colSellOutFrozen;
    @FXML
    private TableColumn<CcsPosition, Number> colPreFrozenQty;
    @FXML
    private TableColumn<CcsPosition, Number> colImpawnIn;
    @FXML
    private TableColumn<CcsPosition, Number> colCarryBuyCost;
    @FXML
    private TableColumn<CcsPosition, Number> colCarryBuyCostAmt;
    @FXML
    private TableColumn<CcsPosition, Number> colPosiCapital;
    @FXML
    private TableColumn<CcsPosition, Number> colTotalPl;
    @FXML
    private TableColumn<CcsPosition, Number> colCountVarition;
    @FXML
    private TableColumn<CcsPosition, Number> colCostVarition;
    @FXML
    private TableColumn<CcsPosition, Number> colTodayFloatPl;
    @FXML
    private TableColumn<CcsPosition, Number> colTodayRealPl;
    @FXML
    private TableColumn<CcsPosition, Number> colTodayTotalPl;
    @FXML
    private TableColumn<CcsPosition, Number> colPriceFloatPercent;
    @FXML
    private TableColumn<CcsPosition, Number> colCapitalPrecent;
    @FXML
    private TableColumn<CcsPosition, Number> colTotalProfitLossPrecent;
    @FXML
    private TableColumn<CcsPosition, Number> colPlRate;

    /**
     * Text columns for the customer name, which also gets a tooltip cell, and the industry.
     */
    @FXML
    private TableColumn<CcsPosition, String> colAccName;
    @FXML
    private TableColumn<CcsPosition, String> colIndustry;

    // 成本金额
    @FXML
    private Label lbPosiAmt;
    // 市值
    @FXML
    private Label lbCapital;
    //浮动盈亏
    @FXML
    private Label lbFloatPL;
    /**
     * Footer label for the sum of realized P/L over the rows passed to lstnExtendOperation.
     */
    @FXML
    private Label lbRealPl;
    //总盈亏
    @FXML
    private Label lbTotalPl;
    /**
     * The three "today" footer labels show sums of the per-row today float, realized and total
     * P/L.
     */
    @FXML
    private Label lbTodayFloatPL;
    @FXML
    private Label lbTodayRealPl;
    @FXML
    private Label lbTodayTotalPl;

    /**
     * Shows how many rows lstnExtendOperation received, formatted with thousands separators.
     */
    @FXML
    private Label lbNum;

    /**
     * While checked, premise drops rows whose total volume is zero or negative; initialize checks
     * it after its listener is registered.
     */
    @FXML
    private CheckBox cbZero;

    /**
     * Returned by getModel, so refresh queries this model; premise also reads its pledge code
     * list.
     */
    @Inject
    protected PositionCarriedForwardModel model;

    private static final Logger logger = LogManager.getLogger(CcsPositionCarriedForwardPart.class);

    /**
     * Index 0 always holds the "全部" entry added in initAssetGrp; the other entries are groups that
     * pass its party, post and type checks.
     */
    @FXML
    protected ComboBox<AssetGrp> cbAssetGrp;


    @FXML
    protected CheckComboBox<FundAccount> ccmbAccnt;

    /**
     * Resolves the comma-separated account ids of an asset group to accounts so their investor ids
     * can be gathered.
     */
    @Inject
    private AccountMngServiceImpl accMngService;

    /**
     * Used by buy and sell to find and activate the instruction part.
     */
    @Inject
    private EPartService eps;


    @Inject
    private AssetGrpMngServiceImpl assetGrpMng;

    @Inject
    private IAssetGrpApi assetGrpApi;


    /**
     * Supplies the party id and post id that choose which asset groups are listed.
     */
    @Inject
    private IBaseApi iba;

    /**
     * Full fund account list, loaded once in initialize and reused whenever the asset group
     * changes, either whole or filtered by investor id.
     */
    private List<FundAccount> fundAccs = new ArrayList<>();

    /**
     * Uses the runtime class, so the view loads "<SimpleName>.fxml" beside the class, e.g.
     * CcsPositionCarriedForwardPart.fxml in this package.
     */
    @Override
    protected URL getFXMLLocation() {
        return getClass().getResource(getClass().getSimpleName() + ".fxml");
    }

    @Override
    @FXML
    public void initialize() {
        super.initialize();
        fundAccs = super.fundService.getAllFundAccountList();
        initAssetGrp();

        initCBZero();
        // Selecting after initCBZero means that, if the box starts unchecked, this change fires
        // lstnZero and so a first search with the hide-zero filter on.
        cbZero.setSelected(true);
    }


    /**
     * Any checkbox change reruns the search listener so premise is applied again with the new
     * checkbox state; null is passed as the observable.
     */
    private InvalidationListener lstnZero = (ob) -> {
        AssetGrp assetGrp = new AssetGrp();
        lstnSearch.invalidated(null);
    };

    private void initCBZero() {
        cbZero.selectedProperty().addListener(lstnZero);

    }


    /**
     * Builds the group list in two filters: groups of the party, then only those whose id is
     * allowed for the post and whose type raw value is "1". Each group's asset unit id string is
     * split on commas and each id is looked up; e.g. "A1,A2" where only A1 resolves adds just A1's
     * investor id. Groups are added to the combo only after the loop, so on MException the combo
     * holds just the "全部" entry.
     */
    private void initAssetGrp() {
        try {
            //全部
            AssetGrp asset = new AssetGrp();
            asset.setId("全部");
            asset.setName("全部");
            cbAssetGrp.getItems().add(asset);


            List<AssetGrp> listAssetQuery = this.assetGrpMng.getAssetGrpsByPartyId(this.iba.getPartyId(), true);
            List<String> listAssetId = this.assetGrpApi.getAssetGrpIdsByPost(this.iba.getPostId());

            List<AssetGrp> listAsset = new ArrayList<>();
            listAssetQuery.forEach(item -> {
                if (listAssetId.contains(item.getId()) && "1".equals(item.getType().getRaw())) {
                    listAsset.add(item);
                }
            });

            for (AssetGrp assetGrp : listAsset) {
                String[] ids = assetGrp.getAssetUnitId().split(",");
                for (String accntId : ids) {
                    Account acc = accMngService.getAccountById(accntId);
                    if (acc != null) {
                        assetGrp.getInvestorIds().add(acc.getInvestorId());
                    }
                }
            }

            cbAssetGrp.getItems().addAll(listAsset);
        } catch (MException e) {
            logger.error("资产组初始化失败", e);

        }
        // Selecting index 0 before the listener is attached keeps this first selection from
        // refilling the account combos.
        cbAssetGrp.getSelectionModel().select(0);

        // On a concrete group, both check-combos are rebuilt with the "all" entry first and only
        // accounts whose investor id belongs to the group; the "全部" entry restores the full lists.
        // Everything is checked, then the inherited filter wiring is rerun on the new items.
        cbAssetGrp.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldV, newV) -> {
                    //非全部
                    if (!"全部".equals(newV.getId())) {

                        // Clearing then adding the "all" item first keeps it at index 0 ahead of
                        // the filtered accounts.
                        ccmbAccnt.getItems().clear();
                        ccmbAccnt.getItems().add(fundAll);

                        List<FundAccount> funds = new ArrayList<>();
                        for (FundAccount fa : fundAccs) {
                            if (newV.getInvestorIds().contains(fa.getInvestId())) {
                                funds.add(fa);
                            }
                        }
                        ccmbAccnt.getItems().addAll(funds);
                        ccmbAccnt.getCheckModel().checkAll();


                        ccmbSecAcc.getItems().clear();
                        ccmbSecAcc.getItems().add(secAccAll);

                        List<SecAccount> secAccs = new ArrayList<>();
                        for (SecAccount fa : listSecAccnt) {
                            if (newV.getInvestorIds().contains(fa.getInverstorId())) {
                                secAccs.add(fa);
                            }
                        }
                        ccmbSecAcc.getItems().addAll(secAccs);
                        ccmbSecAcc.getCheckModel().checkAll();

                    } else {
                        ccmbAccnt.getItems().clear();
                        ccmbAccnt.getItems().add(fundAll);
                        ccmbAccnt.getItems().addAll(fundAccs);
                        ccmbAccnt.getCheckModel().checkAll();

                        ccmbSecAcc.getItems().clear();
                        ccmbSecAcc.getItems().add(secAccAll);
                        ccmbSecAcc.getItems().addAll(listSecAccnt);
                        ccmbSecAcc.getCheckModel().checkAll();
                    }
                    ccmbAccntLis();
                    initPosFilterSecAcc();
                });
    }

    /**
     * Checks run in order: a security id in the pledge code list always rejects the row, then a
     * total volume of 0 or below rejects it while cbZero is checked, e.g. volume 0 is hidden but
     * volume 5 goes on to the parent premise.
     */
    @Override
    public boolean premise(CcsPosition order) {
        //过滤质押券数据
        if (model.getPledgeCode().contains(order.getSecId())) {
            return false;
        }

        if (cbZero.isSelected() && (order.getTotalVol() < 0 || order.getTotalVol() == 0)) {
            return false;
        }

        return super.premise(order);
    }

    //执行进行扩展列表操作
    @Override
    public void lstnExtendOperation(List<CcsPosition> list) {
        // Two passes over the list: the first builds the totals, and the second needs those totals
        // to set each row's share of market value and of total P/L.
        double posiAmt = 0;
        double capital = 0;
        double floatPl = 0;
        double realPl = 0;
        double totalPl = 0;
        double todayFloatPl = 0;
        double todayRealPl = 0;
        double todayTotalPl = 0;

        for (CcsPosition posi : list) {
            posi.getCanVol();
            posi.getTotalVol();
            capital += posi.getCapitalization();
            floatPl += posi.getFloatPl();
            realPl += posi.getRealizedPl();
            totalPl += posi.getTotalPl();
            posiAmt += posi.getCarryBuyCostAmtNew();

            todayFloatPl += posi.getTodayFloatPl();
            todayRealPl += posi.getTodayRealPl();
            todayTotalPl += posi.getTodayTotalPl();
        }

        // All money totals are shown with thousands separators and two decimals.
        lbPosiAmt.setText(StringUtils.toThousands(posiAmt, 2));
        lbCapital.setText(StringUtils.toThousands(capital, 2));
        lbFloatPL.setText(StringUtils.toThousands(floatPl, 2));
        lbRealPl.setText(StringUtils.toThousands(realPl, 2));
        lbTotalPl.setText(StringUtils.toThousands(totalPl, 2));
        lbTodayFloatPL.setText(StringUtils.toThousands(todayFloatPl, 2));
        lbTodayRealPl.setText(StringUtils.toThousands(todayRealPl, 2));
        lbTodayTotalPl.setText(StringUtils.toThousands(todayTotalPl, 2));

        lbNum.setText(StringUtils.toThousands(list.size()));

        //百分比计算

        for (CcsPosition posi : list) {
            // 占比
            double capitalPrecent = 0;
            // A zero total leaves every share at 0 instead of dividing by zero; e.g. row value 50
            // of total 200 gives 25.0.
            if (capital != 0) {
                capitalPrecent = posi.getCapitalization() * 100 / capital;
            }
            posi.setCapitalPrecent(formatScale(capitalPrecent, 2));
            // 收益占比
            double totalPlPrecent = 0;
            // The total P/L can be negative, so the share's sign follows the division; e.g. row 30
            // of total -60 gives -50.0.
            if (totalPl != 0) {
                totalPlPrecent = posi.getTotalPl() * 100 / totalPl;
            }
            posi.setTotalProfitLossPrecent(formatScale(totalPlPrecent, 2));
            // 盈亏比例
            double plRate = 0;
            // P/L rate is float P/L over the row's cost amount in percent; e.g. float P/L 12 on
            // cost 400 gives 3.0, and zero cost gives 0.
            if (posi.getCarryBuyCostAmtNew() != 0) {
                plRate = posi.getFloatPl() * 100 / posi.getCarryBuyCostAmtNew();
            }
            posi.setPlRate(formatScale(plRate, 2));
        }
    }

    /**
     * Builds the BigDecimal from the exact binary value of the double and rounds half up to the
     * given scale; e.g. 12.3456 at scale 2 gives 12.35.
     */
    private double formatScale(double d, int scale) {
        return new BigDecimal(d).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    @Override
    protected void createTable() {
        // A double click sends TRADE_PANEL_SET_CODE and a single click sends
        // TRADE_PANEL_SET_ZY_CODE with the same payload; JavaFX reports a double click as a click
        // with count 1 followed by one with count 2, so both events go out.
        tablePosition.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (event.getClickCount() == 2) {
                CcsPosition pos = tablePosition.getSelectionModel().getSelectedItem();
                if (pos != null) {
                    String code = pos.getSecId();
                    MEvent eCall = new MEvent();
                    eCall.put(MxDict.SEC_CODE, code);
                    eCall.put(MxDict.SEC_TYPE, pos.getSecType());
                    eCall.put("parent_id", p.getParent().getParent().getId());
                    eCall.put(MxDict.COUNT, pos.getCanVol());
                    // The sell flag is true whenever available volume is zero or more, so only a
                    // negative available volume sends false.
                    eCall.put(MxDict.SIDE_SELL, pos.getCanVol() >= 0);
                    eCall.put(MxDict.SEC_ACCOUNT, pos.getExtSecAccId());
                    eCall.put(MxDict.T_MARKET, pos.getMarket().getRaw());

                    es.sendEvent(MxDict.TRADE_PANEL_SET_CODE, eCall);
                }

            } else if (event.getClickCount() == 1) {
                CcsPosition pos = tablePosition.getSelectionModel().getSelectedItem();
                if (pos != null) {
                    String code = pos.getSecId();
                    MEvent eCall = new MEvent();
                    eCall.put(MxDict.SEC_CODE, code);
                    eCall.put(MxDict.SEC_TYPE, pos.getSecType());
                    eCall.put("parent_id", p.getParent().getParent().getId());
                    eCall.put(MxDict.COUNT, pos.getCanVol());
                    eCall.put(MxDict.SIDE_SELL, pos.getCanVol() >= 0);
                    eCall.put(MxDict.SEC_ACCOUNT, pos.getExtSecAccId());
                    eCall.put(MxDict.T_MARKET, pos.getMarket().getRaw());
                    es.sendEvent(MxDict.TRADE_PANEL_SET_ZY_CODE, eCall);
                }
            }
        });
        // 交易账号
        colAcc.setCellValueFactory(data -> data.getValue().investorIdProperty());
        //客户名称
        colAccName.setCellValueFactory(data -> data.getValue().investorNameProperty());
        // The tooltip repeats the investor name and is empty for cells without a row.
        colAccName.setCellFactory(column -> new TooltipTableCell<CcsPosition, String>() {
            @Override
            public String tooltip() {
                return getValue() == null ? "" : getValue().investorNameProperty().get();
            }
        });

        //证券账号
        colSecAcc.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
        // 证券代码
        colSecId.setCellValueFactory(data -> data.getValue().secIdProperty());

        // 证券名称
        colSecName.setCellValueFactory(data -> data.getValue().secNameProperty());

        // 证券可用
        colStockCanVol.setCellValueFactory(data -> data.getValue().canVolProperty());
        // Volume columns use NumberTableCell; prices use DoubleTableCell(3) for three decimals,
        // and amounts, P/L and percentages use DoubleTableCell with its own scale.
        colStockCanVol.setCellFactory(column -> new NumberTableCell());

        // 市场
        colMarket.setCellValueFactory(data -> data.getValue().marketProperty());

        colUnit.setCellValueFactory(data -> data.getValue().unitProperty());

        // 股/债可用
        colInstCanVol.setCellValueFactory(data -> data.getValue().canVolProperty());
        colInstCanVol.setCellFactory(column -> new NumberTableCell());

        colBuyInFrozen.setCellValueFactory(data -> data.getValue().buyInFrozenProperty());
        colBuyInFrozen.setCellFactory(column -> new NumberTableCell());

        colImpawnIn.setCellValueFactory(data -> data.getValue().impawnInProperty());
        colImpawnIn.setCellFactory(column -> new NumberTableCell());

        colSellOutFrozen.setCellValueFactory(data -> data.getValue().sellOutFrozenProperty());
        colSellOutFrozen.setCellFactory(column -> new NumberTableCell());

        colPreFrozenQty.setCellValueFactory(data -> data.getValue().preFrozenQtyProperty());
        colPreFrozenQty.setCellFactory(column -> new NumberTableCell());

        // 可用
        colInstCanVol.setCellValueFactory(data -> data.getValue().canVolProperty());
        colInstCanVol.setCellFactory(column -> new NumberTableCell());

        // 持仓量
        colTotalVol.setCellValueFactory(data -> data.getValue().totalVolProperty());
        colTotalVol.setCellFactory(column -> new NumberTableCell());

        // 成本价
        colCarryBuyCost.setCellValueFactory(data -> data.getValue().carryBuyCostProperty());
        colCarryBuyCost.setCellFactory(column -> new DoubleTableCell(3));

        // 最新价
        colNowPrice.setCellValueFactory(data -> data.getValue().nowPriceProperty());
        colNowPrice.setCellFactory(column -> new DoubleTableCell(3));

        // 成本金额
        colCarryBuyCostAmt.setCellValueFactory(data -> data.getValue().carryBuyCostAmtNewProperty());
        colCarryBuyCostAmt.setCellFactory(column -> new DoubleTableCell());

        // 市值
        colPosiCapital.setCellValueFactory(data -> data.getValue().capitalizationProperty());
        colPosiCapital.setCellFactory(column -> new DoubleTableCell());

        // 浮动盈亏
        colProfit.setCellValueFactory(data -> data.getValue().floatPlProperty());
        colProfit.setCellFactory(column -> new DoubleTableCell());

        // 实现盈亏
        colRealizedPl.setCellValueFactory(data -> data.getValue().realizedPlProperty());
        colRealizedPl.setCellFactory(column -> new DoubleTableCell());

        // 收益
        colTotalPl.setCellValueFactory(data -> data.getValue().totalPlProperty());
        colTotalPl.setCellFactory(column -> new DoubleTableCell());

        //盈亏比例
        colPlRate.setCellValueFactory(data -> data.getValue().plRateProperty());
        colPlRate.setCellFactory(column -> new DoubleTableCell());

        //市值占比
        colCapitalPrecent.setCellValueFactory(data -> data.getValue().capitalPrecentProperty());
        colCapitalPrecent.setCellFactory(column -> new DoubleTableCell());

        colTotalProfitLossPrecent.setCellValueFactory(data -> data.getValue().totalProfitLossPrecentProperty());
        colTotalProfitLossPrecent.setCellFactory(column -> new DoubleTableCell());

        //  今日数量变化
        colCountVarition.setCellValueFactory(data -> data.getValue().countVaritionProperty());
        colCountVarition.setCellFactory(column -> new NumberTableCell());

        //  今日成本变化
        colCostVarition.setCellValueFactory(data -> data.getValue().costVaritionProperty());
        colCostVarition.setCellFactory(column -> new DoubleTableCell());

        //  今日浮动盈亏
        colTodayFloatPl.setCellValueFactory(data -> data.getValue().todayFloatPlProperty());
        colTodayFloatPl.setCellFactory(column -> new DoubleTableCell());

        // 今日实现盈亏
        colTodayRealPl.setCellValueFactory(data -> data.getValue().todayRealPlProperty());
        colTodayRealPl.setCellFactory(column -> new DoubleTableCell());

        // 今日总盈亏
        colTodayTotalPl.setCellValueFactory(data -> data.getValue().todayTotalPlProperty());
        colTodayTotalPl.setCellFactory(column -> new DoubleTableCell());

        // 价格波动百分比
        colPriceFloatPercent.setCellValueFactory(data -> data.getValue().priceFloatPercentProperty());
        colPriceFloatPercent.setCellFactory(column -> new DoubleTableCell());

        //行业
        colIndustry.setCellValueFactory(data -> data.getValue().industryProperty());

        // These inherited columns are removed from this view; cost, cost amount, today's P/L and
        // percent figures come from the columns bound above.
        tablePosition.getColumns().remove(colCost);
        tablePosition.getColumns().remove(colCostAmt);
        tablePosition.getColumns().remove(colTodayRealizedPl);
        tablePosition.getColumns().remove(colPercent);
        tablePosition.getColumns().remove(colYield);

        // An empty Label as placeholder keeps an empty table blank instead of showing the default
        // placeholder text.
        tablePosition.setPlaceholder(new Label());
        // The table shows mxList's list directly, so rows appear as that list is refilled.
        tablePosition.setItems(mxList.getList());


        // Column widths are arranged after all columns are bound and removed, so only the
        // remaining columns are sized.
        TableUtils.orgnizeClmWidth(tablePosition);

    }

    // 刷新
    @Override
    @FXML
    public void refresh() {
        // getModel returns the injected PositionCarriedForwardModel, so refresh queries it and not
        // the parent's model.
        getModel().query();
    }

    @Override
    @FXML
    public void copy() {
        // Copies the table with both header rows, starting from row 0 and column 0.
        TableUtils.copyContentWithTwoHead(tablePosition, 0, 0);
    }

    @FXML
    public void sell() {
        CcsPosition pos = tablePosition.getSelectionModel().getSelectedItem();
        MEvent eCall = new MEvent();
        // Both buy and sell open the same instruction part and send the selected position. Only
        // the sell flag set on the position differs; with no row selected only the part opens.
        MPart newPart = eps.findPart(MxConf.REGULAR_INSTRUCTION_AUTOTROPHY_PART_ZY);
        eps.showPart(newPart, EPartService.PartState.ACTIVATE);
        if (pos == null) {
            return;
        }
        // The flag is set on the selected row object itself, so it stays on that position until
        // buy or sell sets it again.
        pos.setSell(true);
        eCall.setObj(pos);
        es.sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL_AUTOTROPHY, eCall);
    }

    @FXML
    public void buy() {
        CcsPosition pos = tablePosition.getSelectionModel().getSelectedItem();
        MEvent eCall = new MEvent();
        MPart newPart = eps.findPart(MxConf.REGULAR_INSTRUCTION_AUTOTROPHY_PART_ZY);
        eps.showPart(newPart, EPartService.PartState.ACTIVATE);
        if (pos == null) {
            return;
        }
        pos.setSell(false);
        eCall.setObj(pos);
        es.sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL_AUTOTROPHY, eCall);
    }

    // 持仓-导出
    @Override
    @FXML
    public void exportExcel() {
        try {
            // Writes the table, with its one- or two-row header, under the title "股份查询"; any
            // failure is logged and shown to the user in an error alert.
            ExcelUtils.writeOneOrTwoHeadExcel(tablePosition, "股份查询");
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    //获取model
    @Override
    public CcsPositionModel getModel() {
        // Overrides the parent's model so inherited code calling getModel works on the
        // carried-forward model.
        return model;
    }


}
