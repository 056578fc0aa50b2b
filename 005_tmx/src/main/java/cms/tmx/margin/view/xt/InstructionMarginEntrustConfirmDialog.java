/*
 * Builds a confirmation table for a batch of margin-trading entrusts and summarizes them before
 * they are submitted. The FXML initialize hook binds the table columns and then walks the entrust
 * list once. In that pass it totals quantities and amounts, flags each row whose quantity or money
 * exceeds what its account or position allows, and sums per-account buy amounts for account-level
 * warnings. It then copies the totals and warning text into labels and picks a growth-board tip.
 * Since all of this runs only inside initialize, values set afterwards do not change the totals,
 * tips or which columns receive value factories.
 */
package cms.tmx.margin.view.xt;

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
 * 融资融券确认框
 */
@Creatable
public class InstructionMarginEntrustConfirmDialog extends DialogObj {
    //委托列表
    @FXML
    private TableView<MarginSingleEntrust> tableItems;
    @FXML
    private TableColumn<MarginSingleEntrust, String> index; // 序号
    //证券代码
    @FXML
    private TableColumn<MarginSingleEntrust, String> colCode;
    //证券名称
    @FXML
    private TableColumn<MarginSingleEntrust, String> colName;
    //交易市场
    @FXML
    private TableColumn<MarginSingleEntrust, String> colMkt;
    //买卖方向
    @FXML
    private TableColumn<MarginSingleEntrust, String> colDirection;
    //委托数量
    @FXML
    private TableColumn<MarginSingleEntrust, Number> colCount;
    //数量单位
    @FXML
    private TableColumn<MarginSingleEntrust, String> colUnit;
    //委托价格
    @FXML
    private TableColumn<MarginSingleEntrust, Number> colPrice;
    //委托金额
    @FXML
    private TableColumn<MarginSingleEntrust, Number> colAmt;
    /**
     * Investor account id for each entrust, taken from investorIdProperty.
     */
    @FXML
    private TableColumn<MarginSingleEntrust, String> colAcc;
    /**
     * Security account id column, whose visibility follows showCol like the code, name and price
     * columns.
     */
    @FXML
    private TableColumn<MarginSingleEntrust, String> colSecAcc;
    /**
     * Shows the per-row tip that checkSufficient writes onto each entrust, rendered by TipCell in
     * the rise style.
     */
    @FXML
    private TableColumn<MarginSingleEntrust, String> colTip;
    /**
     * Filled by initControl with the thousands-separated total quantity, and left untouched when
     * the type hides counts.
     */
    @FXML
    private Label lbTotalCount;
    @FXML
    private Label lbTotalAmt;
    /**
     * Shows strTip, the summary warning built by calTotalInfo, and tpTip carries the same text.
     */
    @FXML
    private Label totalTip;
    /**
     * Receives one of the growth-board tips from showGemTip, and otherwise keeps whatever text the
     * FXML gives it.
     */
    @FXML
    private Label labInfo;
    @FXML
    private Tooltip tpTip;
    //数据列表
    private ObservableList<MarginSingleEntrust> list = FxUtils.newList();
    // 按账号累计的现金买入金额
    private Map<FundAccount, Double> accCashBuyMap = new HashMap<>();
    // 按账号累计的占用保证金及额度的金额
    private Map<FundAccount, Double> accBuyMap = new HashMap<>();

    //委托的总量
    public  long totalCount = 0;
    //委托的总额
    private double totalAmt = 0;
    /**
     * Summary warning: a fixed hint when any row failed its check, otherwise the tab-separated
     * per-account shortfall messages, or empty.
     */
    private String strTip = "";
    //是否触发表格警告
    public boolean triggered = false;
    //标的对象
    private RefItem refItem;

    /**
     * Supplies the current price used to value voucher-payoff entrusts in getMoney, which calls
     * getNowPrice on it directly, so it must be set before initialize when the list holds such
     * entrusts.
     */
    protected MarketItem mktItem;
    //价格选择框
    private MxNode priceStg;

    /**
     * Bound to the visibility of the count, unit, price, code, name, market and security-account
     * columns, so those columns are shown or hidden only through this property.
     */
    private BooleanProperty showCol = new SimpleBooleanProperty(true);

    //委托类型
    private String type = "";
    //数量单位
    private String unit = "";
    /**
     * When false, initialize skips both the per-row sufficiency checks and the account-level
     * warnings, leaving strTip empty.
     */
    private boolean showWarning=true;//是否展示警告框
    //限价选择框
    private MxNode priceTypeLimitedStg;
    //市价选择框
    private MxNode priceTypeMktStg;
    //盘口选择框
    private MxNode priceTypeBidAskStg;

    /**
     * Switches ItemPriceCell to instruction-style price text and makes MarketIndicateSell prefix
     * or replace the direction label.
     */
    private boolean isInstruction = false;
    /**
     * When true, every direction cell shows executeSymbol regardless of the other flags.
     */
    private boolean isExecution = false;
    /**
     * A value of "2" makes instruction-mode direction cells show approveSymbol instead of the
     * prefixed direction.
     */
    private String instructionPanelType = "";
    /**
     * Prepended to the direction text in instruction mode.
     */
    private String instructionPrifix = "";

    //创业板连续竞价期间，委托价格属于以上最高和最低申报价格范围之外的委托，交易系统接受并暂存，当股票价格进入有效竞价范围时，即可参与竞价。
    private static final String GEM_BUY_TIP = "连续竞价阶段，您的买入申报若价格高于基准价的102%,将会被暂存,当股价进入有效竞价范围方可参与竞价，请注意查看委托状态.";
    private static final String GEM_SELL_TIP = "连续竞价阶段，您的卖出申报若价格低于基准价的98%,将会被暂存,当股价进入有效竞价范围方可参与竞价，请注意查看委托状态.";
    /**
     * Call order matters: createTable reads type to decide which columns get value factories, and
     * calTotalInfo fills the totals, flags and strTip that initControl then copies into labels.
     */
    @FXML
    public void initialize() {
        createTable();
        calTotalInfo();
        initControl();
        showGemTip();
    }

    /**
     * Replacement direction texts used by MarketIndicateSell for approved instruction panels and
     * for execution mode.
     */
    private String approveSymbol="审批通过";
    private String executeSymbol="指令执行";


    /**
     * 创业板提示语句
     */
    private void showGemTip() {
        // Scans in list order and stops at the first growth-board entrust whose direction
        // description is the pledge buy or pledge sell one. Growth-board rows with other
        // directions are passed over, and if none match, labInfo is left as is.
        for (MarginSingleEntrust item : list) {
            if (!isGem(item)) {
                continue;
            }
            if (MarketIndicator.KCREDIT_PLEGDE_BUY.getDesc().equals(item.getMarketIndicateShow())) {
                labInfo.setText(GEM_BUY_TIP);
                break;
            } else if (MarketIndicator.KCREDIT_PLEGDE_SELL.getDesc().equals(item.getMarketIndicateShow())) {
                labInfo.setText(GEM_SELL_TIP);
                break;
            }
        }
    }

    private boolean isGem(MarginSingleEntrust item) {
        // A code such as 300001 on XSHE matches, while 000001, or any code on XSHG, does not.
        if (item.getSec().startsWith("30") && "XSHE".equals(item.getMarket())) {
            return true;
        }
        return false;
    }

    /**
     * Must run after calTotalInfo has filled totalCount, totalAmt and strTip, since it only reads
     * them.
     */
    protected void initControl(){
        //设置详情的数量
        if (!countIsEmpty()) {
            // A zero total shows blank rather than "0".
            lbTotalCount.setText(totalCount==0?"":StringUtils.toThousands(String.valueOf(totalCount)));
        }
        // The amount label is written for every type, formatted to two decimals and left blank
        // when the total is exactly zero.
        lbTotalAmt.setText(totalAmt==0?"":StringUtils.toPriceStr(totalAmt, 2));
        totalTip.getStyleClass().add("priceTag");
        totalTip.setText(strTip);
        CssUtils.makeRise(this.totalTip);
        tpTip.setText(strTip);
    }

    private void calTotalInfo() {
        // Single pass in which each entrust's money is computed once, added to the account maps
        // and the totals, and then checked row by row.
        for (MarginSingleEntrust item : list) {

            double money = getMoney(item);

            // Sums cash-buy money per fund account; for example, two pledge-buy rows of 1000 and
            // 500 on the same account leave 1500 in accCashBuyMap for it.
            if (isCashBuy(item)) {
                //买入类进行数据累积
                Double num = accCashBuyMap.get(item.getFundAccount());
                accCashBuyMap.put(item.getFundAccount(), num == null ? money : num + money);
            }
            // CASH_BUY and POS_SELL money is summed separately so it is tested against margin and
            // credit limits instead of available cash.
            if (isBuy(item)) {
                //买入类进行数据累积
                Double num = accBuyMap.get(item.getFundAccount());
                accBuyMap.put(item.getFundAccount(), num == null ? money : num + money);
            }
            // Cash-payoff quantities are left out of totalCount, but their money, which getMoney
            // takes as the entrust price itself, still goes into totalAmt.
            if (!MarketIndicator.KCREDIT_CASH_PAYOFF.getValue().equals(item.getMarketIndicate())) {
                totalCount += item.getQuantity();
            }
            totalAmt += money;

            // With warnings off the per-row check is skipped, so the tips and insufficient flags
            // on the entrusts stay as they arrived.
            if (!showWarning)continue;

            // triggered stays true once any row fails and is not reset within this pass.
            if (checkSufficient(item)) {
                this.triggered = true;
            }
        }

        // A single failing row replaces all account-level messages with this fixed hint that
        // points to the tip column.
        if (triggered) {
            strTip = "请注意备注信息提示\n";
        } else {
            StringBuilder bld = new StringBuilder();
            // Returning here leaves strTip at its initial empty string when warnings are off.
            if (!showWarning)return;
            // Adds one message per account whose summed cash-buy money exceeds getAvailableNewXt.
            for (FundAccount acc : accCashBuyMap.keySet()) {
                if (acc.getAvailableNewXt() < accCashBuyMap.get(acc)) {
                    bld.append(acc.getInvestId()).append("账号可用资金不足\t");
                }
            }
            for (FundAccount acc : accBuyMap.keySet()) {
                // An account is flagged only when its sum exceeds getMarginAvlNewXt and also
                // exceeds at least one of getDcreditAvlNewXt or getFcreditAvlNewXt. For example, a
                // sum of 5000 with margin 3000, Dcredit 8000 and Fcredit 4000 is flagged, because
                // 3000 and 4000 are both below 5000.
                if ((acc.getMarginAvlNewXt() < accBuyMap.get(acc)) && (acc.getDcreditAvlNewXt() < accBuyMap.get(acc) || acc.getFcreditAvlNewXt() < accBuyMap.get(acc)))
                    bld.append(acc.getInvestId()).append("账号可用保证金以及融资融券可用额度不足\t");
            }
            strTip = bld.toString();
        }
    }

    /**
     * 扎差，检查是否超出资金、股
     *
     * @param item
     */
    private boolean checkSufficient(MarginSingleEntrust item) {
        // Writes the insufficient flag and tip onto the entrust and returns the flag. The market
        // indicate must be non-null, since a switch on a null String throws NullPointerException,
        // and unlisted indicates leave the flag and tip as they were.
        switch (item.getMarketIndicate()) {
            case "PLEDGE_SELL":
                item.setInsufficient(item.getQuantity() > item.getCanSell());
                item.setTip(item.isInsufficient() ? "可卖数不足" : "");
                break;
            case "PLEDGE_BUY":
                item.setInsufficient(getMoney(item) > item.getFundAccount().getAvailableNewXt());
                item.setTip(item.isInsufficient() ? "可用资金不足" : "");
                break;
            case "CASH_SELL_PAYOFF"://卖券还款
                // Checked against the returnable count rather than the sellable count.
                item.setInsufficient(item.getQuantity() > item.getCanReturnCount());
                item.setTip(item.isInsufficient() ? "可还数不足" : "");
                break;

            case "POS_BUY_PAYOFF"://买券还券
                item.setInsufficient(getMoney(item) > item.getFundAccount().getAvailableNewXt());
                item.setTip(item.isInsufficient() ? "可用资金不足" : "");
                break;
            case "VOUCHER_PAYOFF":
                item.setInsufficient(item.getQuantity() > item.getCanReturnCount());
                item.setTip(item.isInsufficient() ? "可还数不足" : "");
                break;
            case "CASH_BUY":
                // Flagged only when the money exceeds both limits, so money of 5000 passes if
                // either getFcreditAvlNewXt or getMarginAvlNewXt is 6000.
                item.setInsufficient(getMoney(item) > item.getFundAccount().getFcreditAvlNewXt() && getMoney(item) > item.getFundAccount().getMarginAvlNewXt());
                item.setTip(item.isInsufficient() ? "融资可用额度和可用保证金不足" : "");
                break;

            case "CASH_PAYOFF":
                item.setInsufficient(getMoney(item) > item.getFundAccount().getAvailableNewXt());
                item.setTip(item.isInsufficient() ? "可用资金不足" : "");
                break;

            case "POS_SELL":
                // Same both-limits rule as CASH_BUY, but using getDcreditAvlNewXt in place of the
                // Fcredit limit.
                item.setInsufficient(getMoney(item) > item.getFundAccount().getDcreditAvlNewXt() && getMoney(item) > item.getFundAccount().getMarginAvlNewXt());
                item.setTip(item.isInsufficient() ? "融券可用额度和可用保证金不足" : "");
                break;

            default:
                break;
        }
        return item.isInsufficient();
    }

    /**
     * 创建列表
     */
    protected void createTable() {
        // Translates the market code in colMkt into its display value, and is created once and
        // shared by every market cell.
        MxNode node = MxNodeFactory.create("market_code","");
        //设置序号
        index.setCellValueFactory(
                data -> new ReadOnlyStringWrapper(String.valueOf(data.getTableView()
                        .getItems().indexOf(data.getValue())+1)));

        //股票代号,影藏的时候不需要
        if (!priceIsEmpty()) {
            // Code, name and market get values only when the type is not CASH_PAYOFF, the same
            // test that hides the price.
            colCode.setCellValueFactory(
                    data -> data.getValue().secProperty());
            colName.setCellValueFactory(
                    data -> data.getValue().secNameProperty());
            colMkt.setCellValueFactory(
                    data -> new SimpleStringProperty(node.getNode(data.getValue().getMarket())
                            .getValue()));
        }

        //交易方向
        colDirection.setCellFactory(column -> new MarketIndicateSell());
        // The direction column holds the display description, which MarketIndicateSell colours and
        // may prefix or replace.
        colDirection.setCellValueFactory(
                data -> (data.getValue().marketIndicateShowProperty()));

        //委托数量
        if(!countIsEmpty()) {
            colCount.setCellValueFactory(
                    data -> data.getValue().quantityProperty());
            colCount.setCellFactory(column -> new NumberTableCell());
        }

        //数量单位，影藏的时候不需要
        if (!unitIsEmpty()) {
            // Each value request overwrites the entrust's unit with the dialog's unit before
            // returning the property, so the table always shows the dialog-level unit.
            colUnit.setCellValueFactory(data -> {
                data.getValue().setUnit(unit);//保持主界面一致
                return data.getValue().unitProperty();
            });
        }
        //委托价格，影藏的时候不需要
        if (!priceIsEmpty()) {
            colPrice.setCellFactory(column -> new ItemPriceCell());
            colPrice.setCellValueFactory(data -> data.getValue().priceProperty());
        }


        colAmt.setCellFactory(column -> new AmtDoubleTableCell<>());
        // The amount is recomputed through getMoney and wrapped in a fresh property, so it does
        // not follow later changes to the entrust's price or quantity.
        colAmt.setCellValueFactory(data -> new SimpleDoubleProperty(getMoney(data.getValue())));

        colAcc.setCellValueFactory(data -> data.getValue().investorIdProperty());
        colSecAcc.setCellValueFactory(data -> (data.getValue().investorSecIdProperty()));
        colTip.setCellFactory(column -> new TipCell());
        colTip.setCellValueFactory(data -> data.getValue().tipProperty());

        // Because these columns' visibility is bound, it can only change through showCol, and
        // calling setVisible on them directly would throw.
        colCount.visibleProperty().bind(showCol);
        colUnit.visibleProperty().bind(showCol);
        colPrice.visibleProperty().bind(showCol);
        colCode.visibleProperty().bind(showCol);
        colName.visibleProperty().bind(showCol);
        colMkt.visibleProperty().bind(showCol);
        colSecAcc.visibleProperty().bind(showCol);

        // The table shares list, so setList later refreshes the rows without rebuilding the
        // columns.
        tableItems.setItems(list);
    }

    /**
     * 是否为现金买
     * @param item
     * @return
     */
    private boolean isCashBuy(MarginSingleEntrust item) {
        // Pledge buy, buy-security payoff and cash payoff count as cash buys and are tested
        // against available funds.
        if (MarketIndicator.KCREDIT_PLEGDE_BUY.getValue().equals(item.getMarketIndicate()) || MarketIndicator.KCREDIT_POS_BUY_PAYOFF.getValue().equals(item.getMarketIndicate()) || MarketIndicator.KCREDIT_CASH_PAYOFF.getValue().equals(item.getMarketIndicate())) {
            return true;
        }
        return false;
    }

    /**
     * 是否为买入
     * @param item
     * @return
     */
    private boolean isBuy(MarginSingleEntrust item) {
        if (MarketIndicator.KCREDIT_CASH_BUY.getValue().equals(item.getMarketIndicate()) || MarketIndicator.KCREDIT_POS_SELL.getValue().equals(item.getMarketIndicate())) {
            return true;
        }
        return false;
    }

    /**
     * Voucher payoff values the quantity at the market item's current price, cash payoff uses the
     * entrust price as the whole amount, and every other indicate multiplies quantity by the
     * entrust price. XSHG bonds are multiplied by a further 10, so 200 at 12.5 gives 2500, or
     * 25000 for an XSHG bond.
     */
    private double getMoney(MarginSingleEntrust item) {
        if (MarketIndicator.KCREDIT_VOUCHER_PAYOFF.getValue().equals(item.getMarketIndicate())) {
            if ("XSHG".equals(item.getMarket()) && "BOND".equals(item.getSecType())) {
                return item.getQuantity() * mktItem.getNowPrice() * 10;
            } else {
                return item.getQuantity() * mktItem.getNowPrice();
            }
        } else if (MarketIndicator.KCREDIT_CASH_PAYOFF.getValue().equals(item.getMarketIndicate())) {
            return item.getPrice();
        } else {
            if ("XSHG".equals(item.getMarket()) && "BOND".equals(item.getSecType())) {
                return item.getQuantity() * item.getPrice() * 10;
            } else {
                return item.getQuantity() * item.getPrice();
            }
        }
    }


    /**
     * Only the CASH_PAYOFF type hides price, unit and count, and type must be non-null because the
     * switch would otherwise throw.
     */
    private boolean priceIsEmpty() {
        switch (type) {
            case "CASH_PAYOFF":
                return true;
            default:
                return false;
        }
    }
    private boolean unitIsEmpty() {
        switch (type) {
            case "CASH_PAYOFF":
                return true;
            default:
                return false;
        }
    }

    private boolean countIsEmpty() {
        switch (type) {
            case "CASH_PAYOFF":
                return true;
            default:
                return false;
        }

    }


    /**
     * 价格显示
     * */
    private class ItemPriceCell extends TableCell<MarginSingleEntrust, Number> {
        /**
         * Toggled so CSS can style market and bid-ask texts apart from numeric prices.
         */
        private final PseudoClass MARKET_PRICE = PseudoClass.getPseudoClass("marketPrice");
        public ItemPriceCell() {
        }

        @Override
        public void updateItem(Number value, boolean empty) {
            if (empty) {
                setText(null);
                return;
            }
            // The entrust is read from the table row rather than the cell value, because the text
            // depends on order type, plate levels and market as well as price.
            MarginSingleEntrust item = MarginSingleEntrust.class.cast(getTableRow().getItem());
            if (item == null) {
                setText(null);
                return;
            }
            if (isInstruction){
                // Order type 49 is a market order. It checks and reads
                // getPriceTypeMktStg.
                if (item.getOrderType() == 49) {//市价委托
                    setText(getPriceTypeMktStg() != null ? "市价-" + getPriceTypeMktStg().getValue() : "");
                    pseudoClassStateChanged(MARKET_PRICE, true);
                } else if (item.getOrderType() == 50 && item.getPlateLevels() == 0) {//限价委托
                    pseudoClassStateChanged(MARKET_PRICE, false);

                    // With no ref item the price unit is 0.01, as in the non-instruction branch.
                    // XHKG always uses 0.001.
                    double unit = getRefItem() != null ? getRefItem().getPriceUnit() : 0.01;
                    if(item.getMarket().equals("XHKG")) unit = 0.001;//暂时只有港股才有
                    String text = "";
                    // A zero price adds no number, so the cell shows only the limited node's
                    // value.
                    if (value.doubleValue() != 0) {

                        // The hyphen separates the node's value from the price and is added only
                        // when that node exists.
                        if (getPriceTypeLimitedStg()!=null) text += "-";
                        text += StringUtils.toPriceStr(value.doubleValue(), unit);
                    }
                    //当对话框有设置价格按钮状态时, 全价格的时候不显示
                    if (getPriceTypeLimitedStg() !=  null && "3".equals(getPriceTypeLimitedStg().getRaw())) {
                        text = "";
                    }
                    setText((getPriceTypeLimitedStg() != null ? getPriceTypeLimitedStg().getValue() : "") + text);
                } else if (item.getOrderType() == 50 && item.getPlateLevels() != 0) {//盘口委托
                    // Bid-ask entrusts show the node's value instead of a price.
                    setText(getPriceTypeBidAskStg() != null ? "盘口-" + getPriceTypeBidAskStg().getValue() : "");
                    pseudoClassStateChanged(MARKET_PRICE, true);
                } else {
                    pseudoClassStateChanged(MARKET_PRICE, false);

                    // Order types outside the three above fall back to the plain price formatted
                    // with the ref item's tick unit, without the XHKG override.
                    double unit = getRefItem() != null ? getRefItem().getPriceUnit() : 0.01;
                    String text = StringUtils.toPriceStr(value.doubleValue(), unit);
                    setText(text);
                }
            }else {
                // Outside instruction mode only market orders get special text, and every other
                // order shows the formatted price.
                if (item.getOrderType() == 49) {//市价委托
                    setText(getPriceTypeMktStg() != null ? "市价-" + getPriceTypeMktStg().getValue() : "");
                    pseudoClassStateChanged(MARKET_PRICE, true);
                } else {
                    pseudoClassStateChanged(MARKET_PRICE, false);

                    double unit = getRefItem() != null ? getRefItem().getPriceUnit() : 0.01;
                    if(item.getMarket().equals("XHKG")) unit = 0.001;//暂时只有港股才有
                    String text = StringUtils.toPriceStr(value.doubleValue(), unit);
                    setText(text);
                }
            }
        }
    }

    /**
     * 买卖方向
     */
    private class MarketIndicateSell extends TableCell<MarginSingleEntrust, String> {
        /**
         * One Label per cell, reused across updates.
         */
        private Label label;
        private MarketIndicateSell() {
            this.label = new Label();
            label.getStyleClass().add("priceTag");
        }
        @Override
        public void updateItem(String value, boolean empty) {
            if (empty) {
                setGraphic(null);
                return;
            }
            label.setText(value);
            // 买入类方向显示上涨颜色，其余显示下跌颜色
            if (!MarketIndicator.KCREDIT_PLEGDE_BUY.getDesc().equals(value)
                    && !MarketIndicator.KCREDIT_POS_BUY_PAYOFF.getDesc().equals(value)
                    && !MarketIndicator.KCREDIT_CASH_BUY.getDesc().equals(value)
                    && !MarketIndicator.KCREDIT_CASH_PAYOFF.getDesc().equals(value)
                    && !MarketIndicator.KCREDIT_VOUCHER_PAYOFF.getDesc().equals(value)
                    && !MarketIndicator.KCREDIT_PLEGDE_IN.getDesc().equals(value)) {
                CssUtils.makeFall(label);
            } else {
                CssUtils.makeRise(label);
            }
            // The prefix is prepended first, then panel type "2" replaces the whole text, and
            // execution mode replaces it last, so execution wins when both apply. With prefix "A"
            // and description "B" the label reads "AB" unless one of those overrides applies.
            if (isInstruction){
                label.setText(instructionPrifix +label.getText());
                if ("2".equals(instructionPanelType)) {
                    label.setText(approveSymbol);
                }
            }
            if (isExecution) {
                label.setText(executeSymbol);
            }
            setGraphic(label);
        }
    }


    private class TipCell extends TableCell<MarginSingleEntrust, String> {
        private Label label;
        private TipCell() {
            this.label = new Label();
            label.getStyleClass().add("priceTag");
            CssUtils.makeRise(label);
        }
        @Override
        public void updateItem(String value, boolean empty) {
            if (empty) {
                setGraphic(null);
                return;
            }
            label.setText(value);
            setGraphic(label);
        }
    }


    /**
     * Supplies the price tick unit for ItemPriceCell, and when it is null the cells use 0.01.
     */
    public void setRefItem(RefItem refItem){
        this.refItem = refItem;
    }
    private RefItem getRefItem(){
        return this.refItem;
    }

    public void setPriceStg(MxNode priceStg) {
        this.priceStg = priceStg;
    }
    private MxNode getPriceStg() {
        return priceStg;
    }

    /**
     * Replaces the contents of the list already attached to the table, keeping the same
     * ObservableList instance, but does not recompute totals.
     */
    public void setList(List<MarginSingleEntrust> list) {
        this.list.setAll(list);
    }
    /**
     * Must be set before initialize to affect which columns get values, and must not be null, as
     * the switch-based checks would throw.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * An exact, case-sensitive comparison of type against "PLEDGE", as isAlgo does with "ALGO".
     */
    public boolean isPlegde(){
        return type.equals("PLEDGE");
    }
    public boolean isAlgo(){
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

    public void setMktItem(MarketItem mktItem) {
        this.mktItem = mktItem;
    }


    public final BooleanProperty showColProperty() {
        return showCol;
    }


    public final boolean isShowCol() {
        return showColProperty().get();
    }

    public final void setShowCol(final boolean showCol) {
        showColProperty().set(showCol);
    }

    public boolean isInstruction() {
        return isInstruction;
    }

    public void setInstruction(boolean instruction) {
        isInstruction = instruction;
    }

    public boolean isExecution() {
        return isExecution;
    }

    public void setExecution(boolean execution) {
        isExecution = execution;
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

    /**
     * 显示金额.
     *
     * @param <S> the generic type
     */
    public class AmtDoubleTableCell<S> extends TableCell<S, Number> {
        /**
         * Gives thousands separators and exactly two decimals, so 1234567.5 becomes "1,234,567.50"
         * and 0.5 becomes "0.50".
         */
        private DecimalFormat sDFPrice; // 金额千分位与两位小数
        public AmtDoubleTableCell() {
            super();
            this.sDFPrice = new DecimalFormat(",##0.00");
        }

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                // Null and zero amounts render blank, matching the blank total amount label.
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
