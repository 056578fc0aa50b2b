/*
 * Shows a confirmation table of basket trade items with totals, warning text and per-account
 * choices of instruction end date and appointed traders. Callers set the item list, scenario
 * flags, symbol and the two account maps, and initialize() then builds the columns and picks one
 * of two total calculations. Date pickers and trader combo boxes inside cells write into
 * insExpiredMap and the AppointedTraderSetting objects. isOK checks those choices, and callers
 * read them back through the getters. isBuy decides for each row whether buy-side or sell-side
 * fields feed the count, price and amount columns.
 */
package cms.tmx.trade.views.basket;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.DateStrConverter;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.User;
import cms.tmx.entity.trade.WorkflowTemplete;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.entity.trade.instruction.AppointedTraderSetting;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.trade.utils.ItemPriceCell;
import cms.tmx.utils.StringUtils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

import org.controlsfx.control.CheckComboBox;

/**
 * 股票篮子委托确认Dialog
 */
public class BasketEntrustConfirmDialog extends DialogObj {

    @FXML
    private TableView<BasketTradeItem> tableItems;
    /**
     * Row number column, filled from each item's position in the table items.
     */
    @FXML
    private TableColumn<BasketTradeItem, String> index;
    @FXML
    private TableColumn<BasketTradeItem, String> colCode;//股票代码
    @FXML
    private TableColumn<BasketTradeItem, String> colName;//股票简称
    @FXML
    private TableColumn<BasketTradeItem, String> colBasketName;//篮子名称
    @FXML
    private TableColumn<BasketTradeItem, MxNode> colMkt;//市场
    @FXML
    private TableColumn<BasketTradeItem, MxNode> colDirection;//买卖方向
    @FXML
    private TableColumn<BasketTradeItem, Number> colCount;//交易数量
    /**
     * Holds a trader chooser node per row, and is hidden when no trader settings were supplied.
     */
    @FXML
    private TableColumn<BasketTradeItem, Object> colTrader;//交易员
    @FXML
    private TableColumn<BasketTradeItem, String> colStrategy;//篮子策略
    @FXML
    private TableColumn<BasketTradeItem, Number> colPrice;//价格
    @FXML
    private TableColumn<BasketTradeItem, Number> colAmt;//金额
    @FXML
    private TableColumn<BasketTradeItem, Number> colTotalAmt;//篮子总金额
    @FXML
    private TableColumn<BasketTradeItem, CcsFundAccount> colAcc;
    @FXML
    private TableColumn<BasketTradeItem, SecAccount> colSecAcc;
    @FXML
    private TableColumn<BasketTradeItem, String> colPorfolio;//投组名称
    @FXML
    private TableColumn<BasketTradeItem, String> colTip;//预警信息
    /**
     * Holds a date picker node per row. It stays visible only for panel type 1 or 2, and is hidden
     * for instruction type 12 and in mail mode.
     */
    @FXML
    private TableColumn<BasketTradeItem, Object> colExpiredDate;//指令到期日
    @FXML
    private TableColumn<BasketTradeItem, String> colBasketTip;//篮子预警信息
    //一键邮件的汇款备注录入控件
    @FXML
    private HBox hboxPostil;
    @FXML
    private TextArea txtaPostil;

    /**
     * Text for lbEntrustInfo, read only in initialize, so it must be set before initialization.
     */
    @FXML
    private String entrustInfo = "";

    @FXML
    private Label lbTotalCount;

    //外发委托股票份数 是指不同账户或者其他账户下相同股票交易
    @FXML
    private Label lbEntrustInfo;

    @FXML
    private Label lbTotalAmt;

    @FXML
    private Label totalTip;

    @FXML
    private Tooltip tpTip;

    /**
     * The same list object is handed to the table, so changes the caller makes to it show in the
     * table. It must be set before initialize, which iterates it.
     */
    private ObservableList<BasketTradeItem> list;

    /**
     * Sum of per-row buy or sell counts from calTotalInfo; calBasketToatalInfo leaves it at zero.
     */
    private long totalCount;

    private double totalAmt;

    /**
     * Warning text shown both in totalTip and its tooltip. It holds either a fixed reminder line
     * or a run of per-account funds notes separated by tabs.
     */
    private String strTip = "";

    /**
     * Buy amounts summed per fund account by calTotalInfo, then compared with each account's
     * available funds.
     */
    private Map<CcsFundAccount, Double> accBuyMap = new HashMap<>();

    /**
     * Set once any item is flagged, and from then on the funds check in calTotalInfo is skipped.
     */
    private boolean triggered = false;

    /**
     * When non-empty, BasketBsCell shows this text in every direction cell instead of each item's
     * own direction.
     */
    private String bsSymbol = "";

    /**
     * Together with isInstruction, this selects the layout. Instruction without execution gives
     * the basket-level view and makes isBuy return true for every row.
     */
    private boolean isExecution = false;//是否执行场景

    private boolean isInstruction = false;//是否指令场景

    private String errorInfo = "";

    private String basketSide = "";

    private String instructionType = "";

    private String instructionPanelType = "";//模板sidePanel

    /**
     * When false, no warning text is built, basket tips are cleared on the items and TipCell shows
     * nothing.
     */
    private boolean showWarning = true;

    /**
     * Mail mode shows the remark box and hides the end-date column, unless the panel type is 0.
     */
    private boolean mail = false;

    @Inject
    private MxAlert alert;

    /* 存储子账户的指令到期日，内存存储，可修改 */
    private Map<FundAccount, String> insExpiredMap = new HashMap<>();

    /* 存储账户所在投组的指定交易员数据，内存存储，可修改 */
    private Map<FundAccount, AppointedTraderSetting> fundTraderMap = new HashMap<>();

    public void setList(ObservableList<BasketTradeItem> list) {
        this.list = list;
    }

    /**
     * Resets the totals, then adds each row's count and amount from the side isBuy picks. Buy
     * amounts also accumulate per account. For example, two buy rows of 3000 and 2000 on one
     * account with 4000 available give a 5000 sum and add that account's funds note.
     */
    private void calTotalInfo() {
        totalCount = 0;
        totalAmt = 0;
        strTip = "";
        for (BasketTradeItem item : list) {
            if (isBuy(item)) {
                double num = item.getBuyAmt().doubleValue();
                if (accBuyMap.containsKey(item.getAcc())) {
                    num += accBuyMap.get(item.getAcc());
                }
                accBuyMap.put(item.getAcc(), num);
            }
            totalCount += isBuy(item) ? item.getBuyCount() : item.getSellCount();
            totalAmt += isBuy(item) ? item.getBuyAmt().doubleValue() : item.getSellAmt().doubleValue();
            // Any flagged item replaces the text with the fixed reminder line and marks triggered,
            // which later suppresses the per-account funds notes.
            if (showWarning && item.isTrigged()) {
                strTip = "请注意备注信息提示\n";
                triggered = true;
            }
        }

        // Runs after the loop so that each account is compared against its full summed buy amount,
        // not a partial one.
        if (!triggered && showWarning) {
            for (CcsFundAccount acc : accBuyMap.keySet()) {
                if (acc.getAvailable() < accBuyMap.get(acc)) {
                    strTip += acc.getInvestId() + "账号可用资金不足" + "\t";
                }
            }
        }
    }

    /**
     * Called by FXML loading. The list, flags, maps and entrustInfo must already be set, because
     * they are all read here.
     */
    @FXML
    public void initialize() {
        createTable();
        // Reads totalCount before either calculation below runs, so it shows the value held at
        // this point; zero shows as blank.
        lbTotalCount.setText(totalCount == 0 ? "" : Long.toString(totalCount));
        lbEntrustInfo.setText(getEntrustInfo());
        lbEntrustInfo.getStyleClass().add("priceTag");
        CssUtils.makeRise(lbEntrustInfo);
        // Basket-level view: shows basket name, basket strategy, basket total and basket tip in
        // place of the per-stock name, count, amount and tip columns.
        if (isInstruction && (!isExecution)) {
            colName.setVisible(false);
            colBasketName.setVisible(true);
            lbTotalCount.setVisible(true);//篮子股票数
            colAmt.setVisible(false);
            colTotalAmt.setVisible(true);
            colCount.setVisible(false);//篮子指令
            colStrategy.setVisible(true);
            colTip.setVisible(false);
            colBasketTip.setVisible(true);
            calBasketToatalInfo();
        } else {
            calTotalInfo();
        }

        // The end-date column survives only for panel types 1 or 2. Instruction type 12 and mail
        // mode hide it again below.
        if (!("2".equals(instructionPanelType) || "1".equals(instructionPanelType))) {//隐藏指令到期日
            colExpiredDate.setVisible(false);
        }
        if ("12".equals(instructionType)) {//隐藏指令到期日
            colExpiredDate.setVisible(false);
        }
        //一键邮件的汇款备注录入控件
        if (isMail() && !"0".equals(instructionPanelType)) {
            hboxPostil.setVisible(true);
            // The pattern accepts any characters including line breaks, so only the length is
            // limited.
            txtaPostil.setTextFormatter(new MxFormatter("[\\s\\S]*", 100));//备注长度最大限制为100个字符
            colExpiredDate.setVisible(false);
        }
        // Without trader settings no row can show a chooser, so the whole column is hidden.
        if (fundTraderMap == null || fundTraderMap.isEmpty()) {
            colTrader.setVisible(false);
        }
        // A zero total shows as blank, and any other total is formatted with two decimals.
        lbTotalAmt.setText(totalAmt == 0 ? "" : StringUtils.toPriceStr(totalAmt, 2));
        totalTip.getStyleClass().add("priceTag");
        totalTip.setText(strTip);
        CssUtils.makeRise(totalTip);
        tpTip.setText(strTip);
    }

    /**
     * Sums only the per-basket total amounts, and totalCount stays zero. With warnings off it
     * blanks each item's basket tip, which changes the items themselves. Unlike calTotalInfo, it
     * does not set triggered.
     */
    private void calBasketToatalInfo() {
        totalCount = 0;
        totalAmt = 0;
        strTip = "";
        for (BasketTradeItem item : list) {

            totalAmt += item.getBasketTotalAmt();
            if (!showWarning) {
                item.setBasketTip("");
            } else if (item.isBasketTrigged()) {
                strTip = "请注意备注信息提示\n";
            }
        }
    }

    /**
     * Binds each column to item properties. Count, price and amount choose buy or sell properties
     * per row through isBuy. Date and trader columns build fresh control nodes each time a cell
     * value is requested.
     */
    private void createTable() {

        index.setCellValueFactory(features -> {
            // Uses indexOf on the item itself. For example, the third item shows "3", and an item
            // present twice shows its first position both times.
            return new ReadOnlyStringWrapper(String.valueOf(features.getTableView().getItems().indexOf(features.getValue()) + 1));
        });

        colCode.setCellValueFactory(features -> features.getValue().getItem().securityIdProperty());
        colName.setCellValueFactory(features -> features.getValue().getItem().securityNameProperty());
        colBasketName.setCellValueFactory(features -> features.getValue().basketNameProperty());

        colMkt.setCellValueFactory(features -> features.getValue().getItem().marketProperty());

        colDirection.setCellValueFactory(features -> {
            return features.getValue().bsTradeProperty();
        });
        // Custom cell so that direction text and its rise or fall style come from BasketBsCell.
        colDirection.setCellFactory(cell -> new BasketBsCell());
        colCount.setCellValueFactory(features -> {
            return isBuy(features.getValue()) ? features.getValue().buyCountProperty() : features.getValue().sellCountProperty();
        });

        //表格列为右对齐
        colCount.setCellFactory(cell -> {
            return new NumberTableCell();
        });

        colStrategy.setCellValueFactory(features -> features.getValue().basketStrategyProperty());

        colPrice.setCellFactory(cell -> new ItemPriceCell());
        colPrice.setCellValueFactory(features -> {
            return isBuy(features.getValue()) ? features.getValue().buyPriceProperty() : features.getValue().sellPriceProperty();
        });
        colAmt.setCellFactory(cell -> new ItemPriceCell());
        colAmt.setCellValueFactory(features -> {
            return isBuy(features.getValue()) ? features.getValue().getBuyAmt() : features.getValue().getSellAmt();
        });

        colTotalAmt.setCellValueFactory(features -> features.getValue().basketTotalAmtProperty());
        colTotalAmt.setCellFactory(cell -> new DoubleTableCell());

        colAcc.setCellValueFactory(features -> features.getValue().accProperty());
        colSecAcc.setCellValueFactory(features -> features.getValue().secAccProperty());

        // Only sub fund accounts carry a portfolio name. Other accounts get an empty property, so
        // the cell stays blank.
        colPorfolio.setCellValueFactory(features -> {
            if (features.getValue().getAcc() instanceof CcsSubFundAccount) {
                CcsSubFundAccount secAcc = CcsSubFundAccount.class.cast(features.getValue().getAcc());
                return secAcc.portfolioNameProperty();
            }
            return new SimpleStringProperty();
        });

        colTip.setCellFactory(cell -> new TipCell());
        colTip.setCellValueFactory(features -> {
            return features.getValue().tipProperty();
        });
        colBasketTip.setCellFactory(cell -> new TipCell());
        colBasketTip.setCellValueFactory(features -> {
            return features.getValue().basketTipProperty();
        });
        colExpiredDate.setCellValueFactory((TableColumn.CellDataFeatures<BasketTradeItem, Object> features)
                -> setExpiredDateChooser(features));
        colTrader.setCellValueFactory((TableColumn.CellDataFeatures<BasketTradeItem, Object> features)
                -> setTraderChooser(features));

        tableItems.setItems(list);
    }

    /**
     * 判断买或卖
     */
    private boolean isBuy(BasketTradeItem item) {
        // The basket-level view always reads buy-side fields, including for totals.
        if (isInstruction && !isExecution) {
            return true;//篮子指令/执行总金额计算服务
        }
        // A raw direction value of "49" uses buy-side fields, and every other value uses sell-side
        // fields.
        if ("49".equals(item.getBsTrade().getRaw())) {
            return true;
        }
        return false;
    }

    /**
     * Rejects confirmation with an error alert in two cases. Sub accounts in one portfolio have
     * different end-date strings, or a three-step risk setting has no appointed trader.
     */
    @Override
    protected boolean isOK(ButtonType bt) {
        HashMap<String, String> hashMap = new HashMap<>();
        // Walks the map in HashMap order and stops at the first key that is not a sub fund
        // account. Keys after that point are not compared.
        for (Map.Entry<FundAccount, String> entry : insExpiredMap.entrySet()) {
            if (entry.getKey() instanceof CcsSubFundAccount) {
                CcsSubFundAccount subFund = CcsSubFundAccount.class.cast(entry.getKey());
                // The first entry seen for a portfolio is stored even if empty. A later non-empty
                // date must equal the stored string, and a later empty date overwrites it.
                if (!StringUtils.isEmpty(entry.getValue()) && hashMap.get(subFund.getPortfolioId()) != null) {
                    if (!entry.getValue().equals(hashMap.get(subFund.getPortfolioId()))) {
                        alert.alert(Alert.AlertType.ERROR, "同一个投组，请选择相同的指令终止日期。");
                        return false;
                    }
                } else {
                    hashMap.put(subFund.getPortfolioId(), entry.getValue());
                }
            } else {
                break;
            }
        }

        // Reads the ids kept up to date by the trader combo box listeners in setTraderChooser.
        for (AppointedTraderSetting entry : fundTraderMap.values()) {
            if (WorkflowTemplete.THREE_STEP_RISK == (entry.getWt())) {
                if (entry.getAppointedTraderIds().isEmpty()) {
                    alert.alert(Alert.AlertType.ERROR, "三节点风控指令，请指定交易员");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds a date picker whose choice is stored under the row's account. Rows sharing an account
     * share one map entry, and the last pick wins. Dates are stored as yyyy-MM-dd with the dashes
     * removed, giving yyyyMMdd.
     */
    private ObservableObjectValue<Object> setExpiredDateChooser(TableColumn.CellDataFeatures<BasketTradeItem, Object> features) {
        HBox box = new HBox();
        DatePicker dp = new DatePicker();
        DatePickerUtils.setDaysLaterLimit(dp, 30);
        dp.setEditable(false);
        dp.setConverter(new DateStrConverter("yyyyMMdd"));
        // A cleared picker stores an empty string rather than removing the entry, so the account
        // stays in the map for isOK.
        dp.valueProperty().addListener((ObservableValue<? extends LocalDate> ob, LocalDate oldV, LocalDate newV) -> {
            LocalDate newDate = newV;
            if (newDate == null || StringUtils.isEmpty(newDate.toString())) {
                insExpiredMap.put(features.getValue().getAcc(), "");
            } else {
                insExpiredMap.put(features.getValue().getAcc(), newDate.toString().replace("-", ""));
            }

        });
        // The value is set after the listener is attached, so on first build the listener stores
        // today's date for the row's account at once. Without a pick, the map still holds a default.
        // A rebuilt picker shows the date already stored for the account.
        String stored = insExpiredMap.get(features.getValue().getAcc());
        // A stored empty string leaves the picker blank instead of resetting it to today.
        if (stored == null) {
            dp.setValue(LocalDate.now());
        } else if (!stored.isEmpty()) {
            dp.setValue(LocalDate.parse(stored, DateTimeFormatter.BASIC_ISO_DATE));
        }
        box.setSpacing(10);
        box.setAlignment(Pos.CENTER);
        box.getChildren().add(dp);
        return new ReadOnlyObjectWrapper(box);
    }

    /**
     * Returns null, giving an empty cell, when the row has no account or the account has no
     * setting. Otherwise it returns a combo box that edits that setting in place.
     */
    private ObservableObjectValue<Object> setTraderChooser(TableColumn.CellDataFeatures<BasketTradeItem, Object> features) {
        BasketTradeItem en = features.getValue();
        if (en == null || en.getAcc() == null) {
            return null;
        }

        AppointedTraderSetting setting = fundTraderMap.get(en.getAcc());
        if (setting == null) {
            return null;
        }
        HBox box = new HBox();
        CheckComboBox<User> comboBox = new CheckComboBox<>();
        comboBox.getItems().setAll(setting.getUsers());
        // Checking all users happens before the listener is attached, so the initial check does
        // not rewrite the setting's appointed ids. They change only when the user toggles an
        // entry.
        comboBox.getCheckModel().checkAll();

        // Rebuilds the appointed id list from the full checked set on each change, so unchecking
        // everyone leaves it empty and fails isOK for three-step risk settings.
        ListChangeListener<? super User> tradersLis = ob -> {
            setting.getAppointedTraderIds().clear();
            ObservableList<User> checkedItems = comboBox.getCheckModel().getCheckedItems();
            for (User checkUser : checkedItems) {
                setting.getAppointedTraderIds().add(checkUser.getId());
            }
        };
        comboBox.getCheckModel().getCheckedItems().addListener(tradersLis);

        box.setSpacing(10);
        box.setAlignment(Pos.CENTER);
        box.getChildren().add(comboBox);
        return new ReadOnlyObjectWrapper(box);
    }

    public String getBsSymbol() {
        return bsSymbol;
    }

    public void setBsSymbol(String bsSymbol) {
        this.bsSymbol = bsSymbol;
    }

    public boolean isExecution() {
        return isExecution;
    }

    public void setExecution(boolean isExecution) {
        this.isExecution = isExecution;
    }

    public boolean isInstruction() {
        return isInstruction;
    }

    public void setInstruction(boolean isInstruction) {
        this.isInstruction = isInstruction;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getBasketSide() {
        return basketSide;
    }

    public void setBasketSide(String basketSide) {
        this.basketSide = basketSide;
    }

    public boolean isShowWarning() {
        return showWarning;
    }

    public void setShowWarning(boolean showWarning) {
        this.showWarning = showWarning;
    }

    /**
     * Returns the live map that the date pickers write into, so callers see the picks made in the
     * dialog.
     */
    public Map<FundAccount, String> getInsExpiredMap() {
        return insExpiredMap;
    }

    public void setInsExpiredMap(Map<FundAccount, String> insExpiredMap) {
        this.insExpiredMap = insExpiredMap;
    }

    public String getInstructionType() {
        return instructionType;
    }

    public void setInstructionType(String instructionType) {
        this.instructionType = instructionType;
    }

    public String getInstructionPanelType() {
        return instructionPanelType;
    }

    public void setInstructionPanelType(String instructionPanelType) {
        this.instructionPanelType = instructionPanelType;
    }

    public String getEntrustInfo() {
        return entrustInfo;
    }

    public void setEntrustInfo(String entrustInfo) {
        this.entrustInfo = entrustInfo;
    }

    /**
     * Returns the live map whose settings the trader choosers edit in place.
     */
    public Map<FundAccount, AppointedTraderSetting> getFundTraderMap() {
        return fundTraderMap;
    }

    public void setFundTraderMap(Map<FundAccount, AppointedTraderSetting> fundTraderMap) {
        this.fundTraderMap = fundTraderMap;
    }

    public boolean isMail() {
        return mail;
    }

    public void setMail(boolean mail) {
        this.mail = mail;
    }

    //一键邮件的汇款备注
    public String getPostil() {
        // Reads the text area directly, so it returns whatever was typed even when the remark box
        // is hidden.
        return txtaPostil.getText();
    }

    /**
     * Shows trade direction as a styled label. When bsSymbol is set, every row shows that symbol
     * styled by the row item's basket side. Otherwise the cell shows the direction's own text,
     * styled by its raw value.
     */
    public class BasketBsCell extends TableCell<BasketTradeItem, MxNode> {

        private Label label;

        public BasketBsCell() {

            label = new Label();
            label.getStyleClass().add("priceTag");
        }

        @Override
        public void updateItem(MxNode value, boolean empty) {
            super.updateItem(value, empty);
            if (empty) {
                setGraphic(null);
                return;
            }
            // The basket side comes from the row item, not from the cell value.
            BasketTradeItem item = getTableRow().getItem();
            if (!StringUtils.isEmpty(bsSymbol)) {
                label.setText(bsSymbol);
                // A basket side of "49" or "50" picks the style, and any other value leaves the
                // label's style as it was.
                if ("49".equals(item.getBasketSide())) {
                    CssUtils.makeRise(label);
                } else if ("50".equals(item.getBasketSide())) {
                    CssUtils.makeFall(label);
                }
                setGraphic(label);
                return;
            }
            label.setText(value.getValue());
            // Raw "49" gets the rise style, and every other value gets the fall style.
            if (value.getRaw().equals("49")) {
                CssUtils.makeRise(label);
            } else {
                CssUtils.makeFall(label);
            }
            setGraphic(label);
        }
    }

    /**
     * Shows tip text as a label that always has the rise style, and shows nothing when warnings
     * are off.
     */
    private class TipCell extends TableCell<BasketTradeItem, String> {

        private Label label;

        private TipCell() {
            label = new Label();
            label.getStyleClass().add("priceTag");
            CssUtils.makeRise(label);
        }

        @Override
        public void updateItem(String value, boolean empty) {
            super.updateItem(value, empty);
            // Checks showWarning on each update, so tips stay hidden even when the items still
            // carry tip text.
            if (empty || !showWarning) {
                setGraphic(null);
                return;
            }
            label.setText(value);
            setGraphic(label);
        }

    }
}
