/*
 * A JavaFX controller for a dialog that lists margin-trading orders for the user to confirm, and
 * warns where funds or quantities look too low. Callers first supply the rows, dialog type, market
 * data, price-type nodes and flags. The FXML-invoked initialize then builds the columns, computes
 * totals and per-account warnings once, fills the summary labels, and may show a notice for XSHE
 * codes starting with 30. getMoney gives the order amount used by the totals, the checks and the
 * amount column. Inner cell classes render the direction, tip, price and amount columns, reading
 * the dialog's flags and price-type nodes each time a cell updates.
 */
package cms.tmx.margin.view;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.MarginSingleEntrust;
import cms.tmx.http.api.strategy.dto.MarketIndicator;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.StringUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 两融委托输入的确认对话框
 * 
 */
@Creatable
public class MarginEntrustConfirmDialog extends DialogObj {

    /**
     * Its items are bound to list in createTable, so later changes to list through setList show up
     * in the table.
     */
    @FXML
    private TableView<MarginSingleEntrust> tableItems;

    /**
     * Row-number column; its value is the row's 1-based position found by searching the table's
     * items.
     */
    @FXML
    private TableColumn<MarginSingleEntrust, String> index;
    @FXML
    private TableColumn<MarginSingleEntrust, String> colCode;
    @FXML
    private TableColumn<MarginSingleEntrust, String> colName;
    @FXML
    private TableColumn<MarginSingleEntrust, String> colMkt;
    @FXML
    private TableColumn<MarginSingleEntrust, String> colDirection;
    @FXML
    private TableColumn<MarginSingleEntrust, Number> colCount;
    @FXML
    private TableColumn<MarginSingleEntrust, String> colUnit;
    @FXML
    private TableColumn<MarginSingleEntrust, Number> colPrice;
    @FXML
    private TableColumn<MarginSingleEntrust, Number> colAmt;
    @FXML
    private TableColumn<MarginSingleEntrust, String> colAcc;
    @FXML
    private TableColumn<MarginSingleEntrust, String> colSecAcc;
    @FXML
    private TableColumn<MarginSingleEntrust, String> colTip;

    /**
     * Left untouched when countIsEmpty is true, so it keeps whatever text the FXML gives it for
     * CASH_PAYOFF dialogs.
     */
    @FXML
    private Label lbTotalCount;

    @FXML
    private Label lbTotalAmt;

    @FXML
    private Label totalTip;

    /**
     * Receives one of the two GEM tips from showGemTip; otherwise it keeps its FXML text.
     */
    @FXML
    private Label labInfo;
    /**
     * Gets the same strTip text as totalTip.
     */
    @FXML
    private Tooltip tpTip;

    /**
     * 数据
     */
    private ObservableList<MarginSingleEntrust> list = FxUtils.newList();

    /**
     * 账户对应可用资金信息（现金买入的时候可用）
     */
    private Map<FundAccount, Double> accCashBuyMap = new HashMap<>();
    /**
     * 相同账户融资买入、融券卖出的金额。
     */
    private Map<FundAccount, Double> accBuyMap = new HashMap<>();

    /**
     * 所有股票股数之和
     */
    public long totalCount = 0;
    /**
     * 所有股票金额之和
     */
    private double totalAmt = 0;
    /**
     * 提示的字符串拼接
     */
    private String strTip = "";

    /**
     * Set to true by calTotalInfo when any row fails checkSufficient. When true, the per-account
     * summary is replaced by a pointer to the row remarks.
     */
    public boolean triggered = false;

    /**
     * 引用行情请求时的条件
     */
    private RefItem refItem;

    /**
     * 行情数据，用于取最新价
     */
    protected MarketItem mktItem;

    /**
     * 价格类型
     */
    private MxNode priceStg;

    /**
     * Bound to the visibility of the count, unit, price, code, name, market and security-account
     * columns, so one flag hides or shows all seven.
     */
    private BooleanProperty showCol = new SimpleBooleanProperty(true);

    /**
     * 类型
     */
    private String type = "";

    /**
     * Written into every row's unit property when the unit column asks for a cell value.
     */
    private String unit = "";

    /**
     * When false, calTotalInfo runs no per-row checks and returns before building any summary, so
     * strTip stays empty.
     */
    private boolean showWarning = true;

    /** 限价price类型Stg */
    private MxNode priceTypeLimitedStg;
    /** 市价price类型Stg */
    private MxNode priceTypeMktStg;
    /** 挂单价price类型Stg */
    private MxNode priceTypeBidAskStg;

    /** 是否为指令面板 */
    private boolean isInstruction = false;
    /** 是否为 执行指令面板 */
    private boolean isExecution = false;
    /** 面板类型：为"2"时委托方向列显示审批通过文案 */
    private String instructionPanelType = "";
    /** 委托方向列文字的前缀 */
    private String instructionPrifix = "";

    /**
     * Shown in labInfo by showGemTip when a matching row has the pledge-buy direction;
     * GEM_SELL_TIP is the pledge-sell counterpart.
     */
    private static final String GEM_BUY_TIP = "连续竞价阶段，您的买入申报若价格高于基准价的102%,将会被暂存,当股价进入有效竞价范围方可参与竞价，请注意查看委托状态.";
    private static final String GEM_SELL_TIP = "连续竞价阶段，您的卖出申报若价格低于基准价的" + "98%,将会被暂存,当股价进入有效竞价范围方可参与竞价，请注意查看委托状态.";

    /** 审批通过文案 */
    private String approveSymbol = "审批通过";

    /**
     * FXMLLoader calls this. createTable must run before calTotalInfo, because the totals and tips
     * it writes feed the labels and cells set up here. list, type, mktItem, showWarning and unit
     * must already be set, since the totals are computed only this once.
     */
    @FXML
    public void initialize() {
        createTable();
        calTotalInfo();
        initControl();
        showGemTip();
    }

    /**
     * Walks the rows in order and stops at the first GEM row whose shown direction is pledge buy
     * or pledge sell. GEM rows with other directions are skipped and the search goes on. With no
     * match, labInfo is left as it was.
     */
    private void showGemTip() {
        for (MarginSingleEntrust item : list) {
            if (!isGem(item)) {
                continue;
            }
            if (MarketIndicator.KCREDIT_PLEGDE_BUY.getDesc().equals(item.getMarketIndicateShow())) {
                labInfo.setText(GEM_BUY_TIP);
                break;
            }
            if (MarketIndicator.KCREDIT_PLEGDE_SELL.getDesc().equals(
                    item.getMarketIndicateShow())) {
                labInfo.setText(GEM_SELL_TIP);
                break;
            }
        }
    }

    /**
     * 深圳的创业板票
     */
    private boolean isGem(MarginSingleEntrust item) {
        // Both tests must hold: a code starting with 30 listed with market XSHE. A code starting
        // with 30 under any other market returns false.
        if (item.getSec().startsWith("30") && "XSHE".equals(item.getMarket())) {
            return true;
        }
        return false;
    }

    /**
     * A zero total shows as an empty label rather than 0. The count goes through toThousands and
     * the amount through toPriceStr with 2. Any strTip is styled with the rise colour and copied
     * into the tooltip.
     */
    protected void initControl() {
        if (!countIsEmpty()) {
            lbTotalCount.setText(totalCount == 0 ? "" : StringUtils.toThousands(String
                    .valueOf(totalCount)));
        }
        lbTotalAmt.setText(totalAmt == 0 ? "" : StringUtils.toPriceStr(totalAmt, 2));
        totalTip.getStyleClass().add("priceTag");
        totalTip.setText(strTip);
        CssUtils.makeRise(totalTip);
        tpTip.setText(strTip);
    }

    /**
     * 统计总数量、总金额，并生成资金不足的提示。
     */
    private void calTotalInfo() {
        // A single pass over the rows. It adds each amount to the per-account maps and totals, and
        // runs the row check only when warnings are on. The fields are added to without being
        // reset, so a second call would double them.
        for (MarginSingleEntrust item : list) {
            double money = getMoney(item);
            // Per-account sums start at the first amount seen and then grow. For example, two
            // PLEDGE_BUY rows of 1000 and 2500 on one account store 3500.
            if (isCashBuy(item)) {
                Double num = accCashBuyMap.get(item.getFundAccount());
                accCashBuyMap.put(item.getFundAccount(), num == null ? money : num + money);
            }
            if (isBuy(item)) {
                Double num = accBuyMap.get(item.getFundAccount());
                accBuyMap.put(item.getFundAccount(), num == null ? money : num + money);
            }
            // Quantity is left out of totalCount only for CASH_PAYOFF rows, whose price field
            // holds a money amount. Their amount still goes into totalAmt.
            if (!MarketIndicator.KCREDIT_CASH_PAYOFF.getValue().equals(item.getMarketIndicate())) {
                totalCount += item.getQuantity();
            }
            totalAmt += money;
            if (!isShowWarning()) {
                continue;
            }
            if (this.checkSufficient(item)) {
                triggered = true;
            }
        }

        // If any row was flagged, only a short pointer to the remarks is shown. The per-account
        // comparisons below run only when no single row failed.
        if (triggered) {
            strTip = "请注意备注信息提示\n";
        } else {
            StringBuilder bld = new StringBuilder();
            if (!isShowWarning()) {
                return;
            }
            // 现金买入
            for (FundAccount acc : accCashBuyMap.keySet()) {
                // Compares the summed amount per account, so several rows can fail together even
                // when each would fit on its own.
                if (acc.getAvailableNew() < accCashBuyMap.get(acc)) {
                    bld.append(acc.getInvestId()).append("账号可用资金不足").append("\t");
                }
            }
            // 融资买入、融券卖出
            for (FundAccount acc : accBuyMap.keySet()) {
                // Flags the account only when margin is short and also at least one of the two
                // credit lines is short. For example, sum 8000, margin 5000, dcredit 9000, fcredit
                // 7000 is flagged because fcredit is below 8000.
                if (acc.getMarginAvlNew() < accBuyMap.get(acc) && (acc.getDcreditAvlNew() < accBuyMap.get(acc)
                        || acc.getFcreditAvlNew() < accBuyMap.get(acc))) {
                    bld.append(acc.getInvestId()).append("账号可用保证金以及融资融券可用额度不足").append("\t");
                }
            }
            // Account messages are joined with tabs and end with a trailing tab.
            strTip = bld.toString();
        }
    }

    /**
     * 校验委托是否超出可用资金或可用数量，并设置备注提示。
     */
    private boolean checkSufficient(MarginSingleEntrust item) {
        // Sets the row's insufficient flag and tip, then returns that flag. Direction codes
        // outside these eight cases keep whatever flag they already had. The PLEDGE and
        // CASH/VOUCHER payoff cases compare against available funds or sellable or returnable
        // counts; CASH_BUY and POS_SELL need both limits to be exceeded.
        switch (item.getMarketIndicate()) {
            case "PLEDGE_BUY":
            {
                item.setInsufficient(getMoney(item) > item.getFundAccount().getAvailableNew());
                item.setTip(item.isInsufficient() ? "可用资金不足" : "");
                break;
            }
            case "PLEDGE_SELL":
            {
                item.setInsufficient(item.getQuantity() > item.getCanSell());
                item.setTip(item.isInsufficient() ? "可卖数不足" : "");
                break;
            }
            case "CASH_BUY":
            {
                // For example, amount 5000 with fcredit 3000 and margin 6000 is not flagged,
                // because the margin alone covers it.
                item.setInsufficient(getMoney(item) > item.getFundAccount().getFcreditAvlNew()
                        && getMoney(item) > item.getFundAccount().getMarginAvlNew());
                item.setTip(item.isInsufficient() ? "融资可用额度和可用保证金不足" : "");
                break;
            }
            case "POS_SELL":
            {
                item.setInsufficient(getMoney(item) > item.getFundAccount().getDcreditAvlNew()
                        && getMoney(item) > item.getFundAccount().getMarginAvlNew());
                item.setTip(item.isInsufficient() ? "融券可用额度和可用保证金不足" : "");
                break;
            }
            case "POS_BUY_PAYOFF":
            {
                item.setInsufficient(getMoney(item) > item.getFundAccount().getAvailableNew());
                item.setTip(item.isInsufficient() ? "可用资金不足" : "");
                break;
            }
            case "CASH_PAYOFF":
            {
                item.setInsufficient(getMoney(item) > item.getFundAccount().getAvailableNew());
                item.setTip(item.isInsufficient() ? "可用资金不足" : "");
                break;
            }
            case "VOUCHER_PAYOFF":
            {
                item.setInsufficient(item.getQuantity() > item.getCanReturnCount());
                item.setTip(item.isInsufficient() ? "可还数不足" : "");
                break;
            }
            case "CASH_SELL_PAYOFF":
            {
                item.setInsufficient(item.getQuantity() > item.getCanReturnCount());
                item.setTip(item.isInsufficient() ? "可还数不足" : "");
                break;
            }
        }
        return item.isInsufficient();
    }

    protected void createTable() {
        // Used to turn a row's market code into its display value for the market column.
        final MxNode node = MxNodeFactory.create("market_code", "");
        // to set the cellvalue
        index.setCellValueFactory(data -> new ReadOnlyStringWrapper(String.valueOf(data
                .getTableView().getItems().indexOf(data.getValue()) + 1)));
        // Code, name and market columns get values only when the type is not CASH_PAYOFF;
        // otherwise those cells stay empty.
        if (!priceIsEmpty()) {
            colCode.setCellValueFactory(data -> data.getValue().secProperty());
            colName.setCellValueFactory(data -> data.getValue().secNameProperty());
            colMkt.setCellValueFactory(data -> new SimpleStringProperty(node.getNode(
                    data.getValue().getMarket()).getValue()));
        }
        colDirection.setCellFactory(cell -> new MarketIndicateSell());
        colDirection.setCellValueFactory(data -> data.getValue().marketIndicateShowProperty());

        if (!countIsEmpty()) {
            colCount.setCellValueFactory(data -> data.getValue().quantityProperty());
            colCount.setCellFactory(cell -> new NumberTableCell());
        }
        if (!unitIsEmpty()) {
            // Stores the dialog-wide unit on the row each time the cell value is read, then shows
            // the row's property.
            colUnit.setCellValueFactory(data -> {
                data.getValue().setUnit(unit);
                return data.getValue().unitProperty();
            });
        }
        if (!priceIsEmpty()) {
            colPrice.setCellFactory(cell -> new ItemPriceCell());
            colPrice.setCellValueFactory(data -> data.getValue().priceProperty());
        }
        colAmt.setCellFactory(cell -> new AmtDoubleTableCell<>());
        // A fresh property holding getMoney's result, so the amount is worked out when the cell
        // value is read rather than bound to price or quantity.
        colAmt.setCellValueFactory(data -> new SimpleDoubleProperty(getMoney(data.getValue())));

        this.colAcc.setCellValueFactory(data -> data.getValue().investorIdProperty());
        this.colSecAcc.setCellValueFactory(data -> data.getValue().investorSecIdProperty());

        colTip.setCellFactory(cell -> new TipCell());
        colTip.setCellValueFactory(data -> data.getValue().tipProperty());

        colCount.visibleProperty().bind(showCol);
        colUnit.visibleProperty().bind(showCol);
        colPrice.visibleProperty().bind(showCol);
        colCode.visibleProperty().bind(showCol);
        colName.visibleProperty().bind(showCol);
        colMkt.visibleProperty().bind(showCol);
        colSecAcc.visibleProperty().bind(showCol);
        tableItems.setItems(list);
    }

    /**
     * True for PLEDGE_BUY, POS_BUY_PAYOFF and CASH_PAYOFF rows; these are summed against available
     * funds.
     */
    private boolean isCashBuy(final MarginSingleEntrust item) {
        if (MarketIndicator.KCREDIT_PLEGDE_BUY.getValue().equals(item.getMarketIndicate())
                || MarketIndicator.KCREDIT_POS_BUY_PAYOFF.getValue()
                        .equals(item.getMarketIndicate())
                || MarketIndicator.KCREDIT_CASH_PAYOFF.getValue().equals(item.getMarketIndicate())) {
            return true;
        }
        return false;
    }

    /**
     * True for CASH_BUY and POS_SELL rows; these are summed against margin and credit lines.
     */
    private boolean isBuy(final MarginSingleEntrust item) {
        if (MarketIndicator.KCREDIT_CASH_BUY.getValue().equals(item.getMarketIndicate())
                || MarketIndicator.KCREDIT_POS_SELL.getValue().equals(item.getMarketIndicate())) {
            return true;
        }
        return false;
    }

    /**
     * For VOUCHER_PAYOFF it uses the latest price from mktItem, so mktItem must be set before any
     * such row is priced. CASH_PAYOFF returns the entered price as the amount. XSHG BOND rows
     * multiply by 10 as well, e.g. 100 × 98.5 × 10 = 98500; others give quantity × price, e.g. 200
     * × 12.34 = 2468.
     */
    private double getMoney(final MarginSingleEntrust item) {
        if (MarketIndicator.KCREDIT_VOUCHER_PAYOFF.getValue().equals(item.getMarketIndicate())) {
            // 价格要用市场最新价格
            if ("XSHG".equals(item.getMarket()) && "BOND".equals(item.getSecType())) {
                return item.getQuantity() * mktItem.getNowPrice() * 10.0;
            } else {
                return item.getQuantity() * mktItem.getNowPrice();
            }
        } else if (MarketIndicator.KCREDIT_CASH_PAYOFF.getValue().equals(item.getMarketIndicate())) {
            // 直接还款直接填写金额
            return item.getPrice();
        } else {
            // 上交所债券 价格*数量*10
            if ("XSHG".equals(item.getMarket()) && "BOND".equals(item.getSecType())) {
                return item.getQuantity() * item.getPrice() * 10.0;
            } else {
                return item.getQuantity() * item.getPrice();
            }
        }
    }

    /**
     * This check and the two below all return true only for the type CASH_PAYOFF; createTable and
     * initControl use them to leave price, unit and count data out.
     */
    private boolean priceIsEmpty() {
        switch (type) {
            case "CASH_PAYOFF":
                return true;
        }
        return false;
    }

    private boolean unitIsEmpty() {
        switch (type) {
            case "CASH_PAYOFF":
                return true;
        }
        return false;
    }

    private boolean countIsEmpty() {
        switch (type) {
            case "CASH_PAYOFF":
                return true;
        }
        return false;
    }

    public void setRefItem(final RefItem item) {
        this.refItem = item;
    }

    private RefItem getRefItem() {
        return refItem;
    }

    public void setPriceStg(final MxNode stg) {
        this.priceStg = stg;
    }

    private MxNode getPriceStg() {
        return priceStg;
    }

    /**
     * Replaces the contents of the existing observable list rather than the list itself, so the
     * table's binding stays in place.
     */
    public void setList(final List<MarginSingleEntrust> list) {
        this.list.setAll(list);
    }

    public void setType(final String type) {
        this.type = type;
    }

    /**
     * Compares by calling equals on type, so type must not be null; the default is an empty
     * string.
     */
    public boolean isPlegde() {
        return type.equals("PLEDGE");
    }

    public boolean isAlgo() {
        return type.equals("ALGO");
    }

    public MxNode getPriceTypeLimitedStg() {
        return priceTypeLimitedStg;
    }

    public void setPriceTypeLimitedStg(MxNode priceTypeLimitedStg) {
        this.priceTypeLimitedStg = priceTypeLimitedStg;
    }

    public MxNode getPriceTypeMktStg() {
        return priceTypeMktStg;
    }

    public void setPriceTypeMktStg(MxNode priceTypeMktStg) {
        this.priceTypeMktStg = priceTypeMktStg;
    }

    public MxNode getPriceTypeBidAskStg() {
        return priceTypeBidAskStg;
    }

    public void setPriceTypeBidAskStg(MxNode priceTypeBidAskStg) {
        this.priceTypeBidAskStg = priceTypeBidAskStg;
    }

    public boolean isShowWarning() {
        return showWarning;
    }

    public void setShowWarning(boolean showWarning) {
        this.showWarning = showWarning;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public MarketItem getMktItem() {
        return mktItem;
    }

    /**
     * getMoney reads this for VOUCHER_PAYOFF rows.
     */
    public void setMktItem(MarketItem item) {
        this.mktItem = item;

    }

    /**
     * 是否显示明细列
     * 
     * @return showColProperty
     */
    public final BooleanProperty showColProperty() {
        return this.showCol;
    }

    /**
     * 获取是否显示明细列
     * 
     * @return boolean 是否显示明细列
     */
    public final boolean isShowCol() {
        return this.showColProperty().get();
    }

    /**
     * 设置是否显示明细列
     * 
     * @param showCol 是否显示明细列
     */
    public final void setShowCol(final boolean showCol) {
        this.showColProperty().set(showCol);
    }

    public boolean isInstruction() {
        return isInstruction;
    }

    public void setInstruction(boolean isInstruction) {
        this.isInstruction = isInstruction;
    }

    public boolean isExecution() {
        return isExecution;
    }

    public void setExecution(boolean isExecution) {
        this.isExecution = isExecution;
    }

    public String getInstructionPanelType() {
        return instructionPanelType;
    }

    public void setInstructionPanelType(String instructionPanelType) {
        this.instructionPanelType = instructionPanelType;
    }

    public String getInstructionPrifix() {
        return instructionPrifix;
    }

    public void setInstructionPrifix(String instructionPrifix) {
        this.instructionPrifix = instructionPrifix;
    }

    /*****************************************************************************************/
    /***************************** Private Classes *******************************************/
    /****************************************************************************************/

    /**
     * 
     * @Title : 委托方向列的渲染，买入类方向为红色，其他为绿色
     * @Type : MarketIndicateSell
     */
    private class MarketIndicateSell extends TableCell<MarginSingleEntrust, String> {

        /**
         * One label per cell, reused across updates; each update resets its text and colour class.
         */
        private Label label = new Label();

        private MarketIndicateSell() {
            label.getStyleClass().add("priceTag");
        }

        @Override
        public void updateItem(final String value, final boolean empty) {
            if (empty) {
                setGraphic(null);
                return;
            }
            label.setText(value);
            // The six listed directions are shown with the rise style and every other direction
            // with the fall style; the comparison is against the display descriptions, not the
            // codes.
            if (MarketIndicator.KCREDIT_PLEGDE_BUY.getDesc().equals(value)
                    || MarketIndicator.KCREDIT_POS_BUY_PAYOFF.getDesc().equals(value)
                    || MarketIndicator.KCREDIT_CASH_BUY.getDesc().equals(value)
                    || MarketIndicator.KCREDIT_CASH_PAYOFF.getDesc().equals(value)
                    || MarketIndicator.KCREDIT_VOUCHER_PAYOFF.getDesc().equals(value)
                    || MarketIndicator.KCREDIT_PLEGDE_IN.getDesc().equals(value)) {
                CssUtils.makeRise(label);
            } else {
                CssUtils.makeFall(label);
            }
            // In instruction mode the prefix is put before the direction. Panel type 2 then
            // replaces the whole text, prefix included, with approveSymbol.
            if (MarginEntrustConfirmDialog.this.isInstruction) {
                label.setText(instructionPrifix + label.getText());
                if ("2".equals(instructionPanelType)) {
                    label.setText(approveSymbol);
                }
            }
            setGraphic(label);
        }
    }

    private class TipCell extends TableCell<MarginSingleEntrust, String> {

        /**
         * Always uses the rise style, so any non-empty tip shows in that colour.
         */
        private Label label = new Label();

        private TipCell() {
            label.getStyleClass().add("priceTag");
            CssUtils.makeRise(label);
        }

        @Override
        public void updateItem(final String value, final boolean empty) {
            if (empty) {
                setGraphic(null);
                return;
            }
            label.setText(value);
            setGraphic(label);
        }
    }

    /**
     * 
     * @Title : 委托价格列的渲染，市价、盘口价按价格类型显示
     * @Type : ItemPriceCell
     */
    private class ItemPriceCell extends TableCell<MarginSingleEntrust, Number> {
        /**
         * Lets CSS style market and bid-ask price text apart from plain prices; each branch that
         * sets text also sets or clears it.
         */
        private final PseudoClass MARKET_PRICE = PseudoClass.getPseudoClass("marketPrice");

        public ItemPriceCell() {
        }

        @Override
        public void updateItem(final Number value, final boolean empty) {
            if (empty) {
                setText(null);
                return;
            }
            // The price text depends on the whole row (order type, market, plate levels), so the
            // row item is fetched, and a row not yet attached shows nothing.
            MarginSingleEntrust item = MarginSingleEntrust.class.cast(getTableRow().getItem());
            if (item == null) {
                setText(null);
                return;
            }
            // 指令面板
            if (isInstruction) {
                // The text is taken from getPriceTypeMktStg, which is checked for null first.
                if (item.getOrderType() == 49) {
                    setText(getPriceTypeMktStg() != null ? "市价-" + getPriceTypeMktStg().getValue() : "");
                    pseudoClassStateChanged(MARKET_PRICE, true);
                } else if (item.getOrderType() == 50) {
                    // Plate level 0 shows a limit price; any other value shows the bid-ask
                    // strategy label instead of a number.
                    if (item.getPlateLevels() == 0) {
                        pseudoClassStateChanged(MARKET_PRICE, false);
                        // The second argument to toPriceStr comes from the reference item and
                        // defaults to 2 in this instruction branch. Market XHKG overrides it with
                        // 0.001.
                        double unit = getRefItem() != null ? getRefItem().getPriceUnit() : 2d;
                        if (item.getMarket().equals("XHKG")) {
                            unit = 0.001;
                        }

                        String text = "";

                        // A zero price gives no number. The dash goes in only when a limit-type
                        // node exists, giving "<label>-<price>".
                        if (value.doubleValue() != 0) {
                            if (getPriceTypeLimitedStg() != null) {
                                text = "-";
                            }
                            text =
                                    text + StringUtils.toPriceStr(value.doubleValue(), unit);
                        }
                        // 限价类型为"3"时不显示价格
                        if (getPriceTypeLimitedStg() != null && "3".equals(getPriceTypeLimitedStg().getRaw())) {
                            text = "";
                        }
                        setText((getPriceTypeLimitedStg() != null ? getPriceTypeLimitedStg().getValue() : "") + text);
                    } else {
                        setText(getPriceTypeBidAskStg() != null ? "盘口-" + getPriceTypeBidAskStg().getValue() : "");
                        pseudoClassStateChanged(MARKET_PRICE, true);
                    }
                } else {
                    pseudoClassStateChanged(MARKET_PRICE, false);
                    double unit = getRefItem() != null ? getRefItem().getPriceUnit() : 2d;
                    String text = StringUtils.toPriceStr(value.doubleValue(), unit);
                    setText(text);
                }

                // 委托面板
            } else {
                // Execution panels label market orders with the market price-type node; plain
                // entrust panels use priceStg.
                if (item.getOrderType() == 49) {
                    if (isExecution) {
                        setText(getPriceTypeMktStg() != null ? "市价-" + getPriceTypeMktStg().getValue() : "");
                        pseudoClassStateChanged(MARKET_PRICE, true);
                    } else {
                        setText(getPriceStg() != null ? "市价-" + getPriceStg().getValue() : "");
                        pseudoClassStateChanged(MARKET_PRICE, true);
                    }
                } else {
                    pseudoClassStateChanged(MARKET_PRICE, false);
                    // Here the toPriceStr argument defaults to 0.01 when no reference item is set,
                    // and XHKG again overrides it with 0.001.
                    double unit = getRefItem() != null ? getRefItem().getPriceUnit() : 0.01d;
                    if (item.getMarket().equals("XHKG")) {
                        unit = 0.001;
                    }
                    String text = StringUtils.toPriceStr(value.doubleValue(), unit);
                    setText(text);
                }
            }
        }
    }

    public class AmtDoubleTableCell<S> extends TableCell<S, Number> {
        /**
         * Each cell owns its own formatter; the pattern groups thousands with two decimals, e.g.
         * 2468.0 becomes 2,468.00.
         */
        private DecimalFormat sDFPrice = new DecimalFormat(",##0.00");

        public AmtDoubleTableCell() {
            super();

        }

        @Override
        public void updateItem(final Number item, final boolean empty) {
            super.updateItem(item, empty);

            if (!empty) {
                // Null and zero amounts both show as blank, matching how initControl leaves zero
                // totals empty.
                if (item != null && item.doubleValue() != 0) {
                    setText(sDFPrice.format(item));
                } else {
                    setText(null);
                }

            } else {
                setText(null);
            }

        }
    }
}
