/*
 * Shows margin trading entries in a confirmation table, with per-row amounts and shortfall tips,
 * total quantity and amount, and an account-level warning text. Callers fill the dialog through
 * its setters (entry list, market item, unit, warning switch). The FXML initialize step then
 * builds the columns, runs calTotalInfo once, and writes the results into the labels. calTotalInfo
 * fills the shared totals, strTip and the public triggered flag, and also stamps an insufficient
 * flag and a tip onto each entry, which the tip column shows.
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

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class MarginAlgoConfirmDialog extends DialogObj {

    @FXML
    private TableView<MarginSingleEntrust> tableItems;
    @FXML
    private TableColumn<MarginSingleEntrust, String> index;
    @FXML
    private TableColumn<MarginSingleEntrust, String> colCode;
    @FXML
    private TableColumn<MarginSingleEntrust, String> colName;
    @FXML
    private TableColumn<MarginSingleEntrust, String> colAlgoName;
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
    @FXML
    private Label lbTotalCount;
    @FXML
    private Label lbTotalAmt;
    @FXML
    private Label totalTip;
    @FXML
    private Label labInfo;
    @FXML
    private Tooltip tpTip;

    private ObservableList<MarginSingleEntrust> list = FxUtils.newList();

    /**
     * Running amount per fund account for entries that isCashBuy accepts, compared later against
     * the account's available funds; accounts are grouped by FundAccount key equality.
     */
    private Map<FundAccount, Double> accCashBuyMap = new HashMap<FundAccount, Double>();
    /**
     * Running amount per fund account for entries that isBuy accepts, compared later against
     * margin and credit availability.
     */
    private Map<FundAccount, Double> accBuyMap = new HashMap<FundAccount, Double>();
    /**
     * Sum of quantities over all entries except cash payoff ones, filled once by calTotalInfo.
     */
    public long totalCount = 0;
    private double totalAmt = 0;
    private String strTip = "";
    /**
     * Set to true when at least one entry is flagged short while warnings are on; calTotalInfo
     * never resets it.
     */
    public boolean triggered = false;
    private RefItem refItem;
    /**
     * Source of the latest price for voucher payoff amounts, so it must be set before any such
     * entry is totalled or rendered.
     */
    protected MarketItem mktItem;

    private MxNode priceStg;
    private String unit = "";

    private boolean showWarning = true;

    /**
     * The order matters: createTable binds the list, calTotalInfo fills the totals and tips, and
     * initControl reads those totals. Entries passed in after this runs appear in the table but
     * are not counted in the totals.
     */
    @FXML
    public void initialize() {
        createTable();
        calTotalInfo();
        initControl();
    }

    protected void initControl() {
        // A zero total shows an empty label instead of "0".
        lbTotalCount.setText(totalCount == 0 ? "" : StringUtils.toThousands(String.valueOf(totalCount)));
        lbTotalAmt.setText(totalAmt == 0 ? "" : StringUtils.toPriceStr(totalAmt, 2));
        totalTip.getStyleClass().add("priceTag");
        totalTip.setText(strTip);
        CssUtils.makeRise(totalTip);
        tpTip.setText(strTip);
    }

    /**
     * Makes a single pass over the entries, and each entry adds to the totals and to the
     * per-account sums. When warnings are on and any entry is flagged short, the per-account
     * checks are skipped and strTip becomes a fixed note pointing to the row tips.
     */
    private void calTotalInfo() {
        for (MarginSingleEntrust item : list) {
            double money = getMoney(item);
            if (isCashBuy(item)) {
                Double num = accCashBuyMap.get(item.getFundAccount());
                accCashBuyMap.put(item.getFundAccount(), (num == null ? money : num + money));
            }
            if (isBuy(item)) {
                Double num = accBuyMap.get(item.getFundAccount());
                accBuyMap.put(item.getFundAccount(), (num == null ? money : num + money));
            }

            // Cash payoff entries carry an amount rather than a share count, so their quantity is
            // left out of the count total, though their amount is still added.
            if (!MarketIndicator.KCREDIT_CASH_PAYOFF.getValue().equals(item.getMarketIndicate())) {
                totalCount += item.getQuantity();
            }
            totalAmt += money;
            if (showWarning && checkSufficient(item)) {
                triggered = true;
            }
        }

        if (triggered) {
            strTip = "请注意备注信息提示\n";
            return;
        }

        StringBuilder bld = new StringBuilder();
        // With warnings off, strTip stays empty and the per-account checks below never run.
        if (!showWarning) {
            return;
        }
        for (FundAccount acc : accCashBuyMap.keySet()) {
            if (acc.getAvailableNew() < accCashBuyMap.get(acc)) {
                bld.append(acc.getInvestId());
                bld.append("账号可用资金不足\t");
            }
        }

        // A margin shortfall on its own is not enough; one of the two credit limits must also fall
        // below the sum. Example: sum 800, margin 500, fcredit 1000, dcredit 600 gives 600 < 800,
        // so the account is reported.
        for (FundAccount acc : accBuyMap.keySet()) {
            if (acc.getMarginAvlNew() < accBuyMap.get(acc)) {
                if (acc.getDcreditAvlNew() < accBuyMap.get(acc) || acc.getFcreditAvlNew() < accBuyMap.get(acc)) {
                    bld.append(acc.getInvestId());
                    bld.append("账号可用保证金以及融资融券可用额度不足\t");
                }
            }
        }

        strTip = bld.toString();
    }

    /**
     * Writes the insufficient flag and tip onto the entry and returns the flag. An entry with a
     * null indicator returns false untouched. An unlisted indicator leaves the entry's existing
     * flag as it was and returns it.
     */
    private boolean checkSufficient(MarginSingleEntrust item) {
        if (item.getMarketIndicate() == null) {
            return false;
        }
        switch (item.getMarketIndicate()) {
        case "CASH_SELL_PAYOFF":
        case "VOUCHER_PAYOFF":
            // 可还数不足
            item.setInsufficient(item.getQuantity() > item.getCanReturnCount());
            item.setTip(item.isInsufficient() ? "可还数不足" : "");
            break;
        case "PLEDGE_SELL":
            // 可卖数不足
            item.setInsufficient(item.getQuantity() > item.getCanSell());
            item.setTip(item.isInsufficient() ? "可卖数不足" : "");
            break;
        // The entry is flagged only when the amount exceeds both the fcredit limit and the
        // available margin. Example: amount 1000, fcredit 800, margin 1200 gives no flag.
        case "CASH_BUY":
            // 可用保证金以及融资融券可用金额都不足
            item.setInsufficient(getMoney(item) > item.getFundAccount().getFcreditAvlNew()
                    && getMoney(item) > item.getFundAccount().getMarginAvlNew());
            item.setTip(item.isInsufficient() ? "融资可用额度和可用保证金不足" : "");
            break;
        case "POS_SELL":
            // 可用保证金以及融资融券可用金额都不足
            item.setInsufficient(getMoney(item) > item.getFundAccount().getDcreditAvlNew()
                    && getMoney(item) > item.getFundAccount().getMarginAvlNew());
            item.setTip(item.isInsufficient() ? "融券可用额度和可用保证金不足" : "");
            break;
        case "PLEDGE_BUY":
        case "POS_BUY_PAYOFF":
            // 可用资金不足
            item.setInsufficient(getMoney(item) > item.getFundAccount().getAvailableNew());
            item.setTip(item.isInsufficient() ? "可用资金不足" : "");
            break;
        case "CASH_PAYOFF":
            // 可用资金不足
            item.setInsufficient(getMoney(item) > item.getFundAccount().getAvailableNew());
            item.setTip(item.isInsufficient() ? "可用资金不足" : "");
            break;
        default:
            break;
        }
        return item.isInsufficient();
    }

    /**
     * Sets a value factory for each column, and for some columns a custom cell, then binds the
     * observable list so later setList calls refresh the rows.
     */
    protected void createTable() {
        final MxNode node = MxNodeFactory.create("market_code", "");
        /** 序号 */
        index.setCellValueFactory(data -> {
            // The row number comes from indexOf, which uses equals, so an entry equal to an
            // earlier one shows the earlier row's number.
            return new ReadOnlyStringWrapper(String.valueOf(data.getTableView().getItems().indexOf(data.getValue()) + 1));
        });

        /** 证券代码 */
        colCode.setCellValueFactory((data) -> {
            return data.getValue().secProperty();
        });

        /** 证券名称 */
        colName.setCellValueFactory((data) -> {
            return data.getValue().secNameProperty();
        });

        /** 市场 */
        colMkt.setCellValueFactory(data -> new SimpleStringProperty(node.getNode(data.getValue().getMarket()).getValue()));

        /** 方向 */
        colDirection.setCellFactory((column) -> {
            return new MarketIndicateSell();
        });
        colDirection.setCellValueFactory((data) -> {
            return data.getValue().marketIndicateShowProperty();
        });

        /** 数量 */
        colCount.setCellValueFactory((data) -> {
            return data.getValue().quantityProperty();
        });
        colCount.setCellFactory((column) -> {
            return new NumberTableCell();
        });

        /** 计量单位 */
        colUnit.setCellValueFactory((data) -> {
            // Writes the dialog's unit into each entry as a side effect each time the cell is
            // read, so setUnit must be called before the table renders.
            data.getValue().setUnit(unit);
            return data.getValue().unitProperty();
        });

        /** 算法名称 */
        colAlgoName.setCellValueFactory((data) -> {
            return data.getValue().algoNameProperty();
        });

        /** 价格 */
        colPrice.setCellFactory((column) -> {
            return new ItemPriceCell();
        });
        colPrice.setCellValueFactory((data) -> {
            return data.getValue().priceProperty();
        });

        /** 金额 */
        colAmt.setCellFactory((column) -> {
            return new AmtDoubleTableCell<MarginSingleEntrust>();
        });
        colAmt.setCellValueFactory(data -> {
            // The amount is a fresh computed snapshot, not bound to the entry, so a later change
            // to price or quantity does not refresh this cell by itself.
            return new SimpleDoubleProperty(getMoney(data.getValue()));
        });

        /** 投资者代码 */
        colAcc.setCellValueFactory(data -> data.getValue().investorIdProperty());

        /** 证券交易账号 */
        colSecAcc.setCellValueFactory(data -> {
            return data.getValue().investorSecIdProperty();
        });

        colTip.setCellFactory(c -> {
            return new TipCell();
        });
        /** 提示 */
        colTip.setCellValueFactory(data -> {
            return data.getValue().tipProperty();
        });

        /** 把集合item绑定到表格 */
        tableItems.setItems(list);
    }

    /**
     * True only for pledge buy, position buy payoff and cash payoff indicators; these entries are
     * checked against available funds.
     */
    private boolean isCashBuy(MarginSingleEntrust item) {
        if (!MarketIndicator.KCREDIT_PLEGDE_BUY.getValue().equals(item.getMarketIndicate())
                && !MarketIndicator.KCREDIT_POS_BUY_PAYOFF.getValue().equals(item.getMarketIndicate())
                && !MarketIndicator.KCREDIT_CASH_PAYOFF.getValue().equals(item.getMarketIndicate())) {
            return false;
        }
        return true;
    }

    /**
     * True only for cash buy and position sell indicators; these entries are checked against
     * margin and credit limits.
     */
    private boolean isBuy(MarginSingleEntrust item) {
        if (!MarketIndicator.KCREDIT_CASH_BUY.getValue().equals(item.getMarketIndicate())
                && !MarketIndicator.KCREDIT_POS_SELL.getValue().equals(item.getMarketIndicate())) {
            return false;
        }
        return true;
    }

    /**
     * Voucher payoff uses the market item's current price instead of the entry price, and cash
     * payoff returns the entry price itself as the amount. The XSHG bond multiplier applies to
     * both priced branches. Example: 100 units at 98.5 on XSHG BOND gives 100 * 98.5 * 10 = 98500;
     * otherwise it gives 9850.
     */
    private double getMoney(MarginSingleEntrust item) {
        if (MarketIndicator.KCREDIT_VOUCHER_PAYOFF.getValue().equals(item.getMarketIndicate())) {// 卖券还款按最新价计算金额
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

    public void setRefItem(RefItem refItem) {
        this.refItem = refItem;
    }

    private RefItem getRefItem() {
        return refItem;
    }

    public void setPriceStg(MxNode priceStg) {
        this.priceStg = priceStg;
    }

    private MxNode getPriceStg() {
        return priceStg;
    }

    /**
     * Replaces the contents of the same observable list, so the table binding made in createTable
     * stays valid.
     */
    public void setList(List<MarginSingleEntrust> list) {
        this.list.setAll(list);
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

    /**
     * Renders amounts with two decimals and grouping, so 1234567.5 becomes "1,234,567.50". A null
     * or zero amount shows blank.
     */
    public class AmtDoubleTableCell<S> extends TableCell<S, Number> {

        private DecimalFormat sDFPrice = new DecimalFormat(",##0.00");

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);

            if (!empty) {
                if (item == null || item.doubleValue() == 0) {
                    setText(null);
                } else {
                    setText(sDFPrice.format(item));
                }
            } else {
                setText(null);
            }
        }
    }

    /**
     * 委托编辑表的价格单元格
     */
    private class ItemPriceCell extends TableCell<MarginSingleEntrust, Number> {
        private final PseudoClass MARKET_PRICE = PseudoClass.getPseudoClass("marketPrice");

        public ItemPriceCell() {}

        /** @see javafx.scene.control.Cell#updateItem(java.lang.Object, boolean) */
        @Override
        public void updateItem(Number value, boolean empty) {
            if (empty) {
                this.setText(null);
                return;
            }

            // The cell reads the row's entry instead of the passed value, and a row with no entry
            // blanks the cell.
            MarginSingleEntrust item = MarginSingleEntrust.class.cast(this.getTableRow().getItem());
            if (item == null) {
                this.setText(null);
                return;
            }
        }
    }

    /**
     * Reuses one label per cell. Pledge buy, position buy payoff, cash buy, cash payoff and
     * voucher payoff descriptions get the rise style, and every other description gets the fall
     * style.
     */
    private class MarketIndicateSell extends TableCell<MarginSingleEntrust, String> {

        private Label label = new Label();

        private MarketIndicateSell() {
            label.getStyleClass().add("priceTag");
        }

        @Override
        public void updateItem(String value, boolean empty) {
            if (empty) {
                this.setGraphic(null);
                return;
            }
            label.setText(value);
            if (MarketIndicator.KCREDIT_PLEGDE_BUY.getDesc().equals(value) || MarketIndicator.KCREDIT_POS_BUY_PAYOFF.getDesc().equals(value)
                    || MarketIndicator.KCREDIT_CASH_BUY.getDesc().equals(value) || MarketIndicator.KCREDIT_CASH_PAYOFF.getDesc().equals(value)
                    || MarketIndicator.KCREDIT_VOUCHER_PAYOFF.getDesc().equals(value)) {
                CssUtils.makeRise(label);
            } else {
                CssUtils.makeFall(label);
            }
            this.setGraphic(label);
        }

    }

    /**
     * Shows the entry's tip in a single label that is always rise-styled, so shortfall messages
     * stand out.
     */
    private class TipCell extends TableCell<MarginSingleEntrust, String> {

        private Label label = new Label();

        private TipCell() {
            label.getStyleClass().add("priceTag");
            CssUtils.makeRise(label);
        }

        @Override
        public void updateItem(String value, boolean empty) {
            if (empty) {
                this.setGraphic(null);
                return;
            }
            label.setText(value);
            this.setGraphic(label);
        }
    }

    public MarketItem getMktItem() {
        return mktItem;
    }

    /**
     * Must be set before initialize runs if any voucher payoff entry is present, because getMoney
     * reads its current price.
     */
    public void setMktItem(MarketItem mktItem) {
        this.mktItem = mktItem;
    }

}
