/*
 * JavaFX tab content that edits the basic settings of an existing trading account. It takes the
 * account from AccountMngModel, fills the broker, trade counter, party, currency, exchange and
 * carry-type pickers, and writes changes back through the account services. initialize locks the
 * identity fields and hides the password row, then runs intiValues to fill the controls, bindUIs
 * to bind fields and add listeners, and addCheck to register validity rules. That order matters
 * because bindUIs selects items that intiValues loaded. saveBasic copies the checked exchanges,
 * currencies, carry day and switches into the account, saves it, adds or updates a fund account
 * per currency, and flashes a success label.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.BsDict;
import cms.tmx.entity.Account;
import cms.tmx.entity.Party;
import cms.tmx.entity.TradeCounter;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxNodePwf;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.AccountMngModel;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.ClearingModel;
import cms.tmx.manage.models.CurCmbModel;
import cms.tmx.manage.models.ExcCmbModelSp;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.TradeCounterServiceImpl;
import cms.tmx.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateAccountBasic extends MxTabContent {

    @FXML
    private TextField txtAccount;

    @FXML
    private TextField txtAcctName;

    @FXML
    private TextField txtAcctPwd;

    @FXML
    private TextField txtCfmPwd;

    @FXML
    private TextField txtYears;

    @FXML
    private DatePicker txtCarryDay;

    @FXML
    private Label lbCur;

    @FXML
    private Label lbExc;

    @FXML
    private Label lbEchangeErr;

    @FXML
    private Label lbCurrencyErr;

    @FXML
    private Label lbAccountErr;

    @FXML
    private Label lbAcctNameErr;

    @FXML
    private Label lbCmfPwdErr;

    @FXML
    private Label lbPwd;

    @FXML
    private Label lbCfmPwd;

    @FXML
    private Label lbAlert;

    @FXML
    private Label lbYears;

    @FXML
    private Label lbCarryDay;

    @FXML
    private ComboBox<TradeCounter> cmbBrokerName;

    @FXML
    private ComboBox<TradeCounter> cmbTradeName;

    @FXML
    private ComboBox<MxNodePwf> cmbExchange;

    @FXML
    private ComboBox<Party> cmbPartyName;

    @FXML
    private ComboBox<MxNodePwf> cmbCurrency;

    @FXML
    private ComboBox<MxNodePwf> cmbCarryType;

    @FXML
    private Label labSuccess;

    @FXML
    public Button btnSaveBasic;

    @FXML
    public CheckBox cbAuthNeeq;

    @FXML
    public CheckBox cbAuthOtc;

    // 文件导入是否人工确认
    @FXML
    private CheckBox cbAuthFileOrder;

    // 是否多中心账户
    @FXML
    private CheckBox cbMultiCenter;

    /** 非交易资产 */
    @FXML
    private Label lbNonTradableAsset;
    @FXML
    private ComboBox<MxNode> cmbNonTradableAsset;

    /** 外部账户 */
    @FXML
    private CheckBox cbExternalAsset;

    /**账户数据来源*/
    @FXML
    private Label lbDataSource;
    @FXML
    private ComboBox<MxNode> cmbDataSource;

    /**自动同步配置*/
    @FXML
    private Label lbAutoSyncConf;
    @FXML
    private ComboBox<String> cmbAutoSyncConf;

    /**关联外部账户*/
    @FXML
    private Label lbExternalAcc;
    @FXML
    private ComboBox<String> cmbExternalAcc;

    @Inject
    private AccountMngModel accntModel;

    @Inject
    private MObjFactory of;

    @Inject
    private AccountMngServiceImpl acctMng;

    @Inject
    private FundAccountMngServiceImpl fundMng;

    @Inject
    private PartyMngServiceImpl partyMng;

    @Inject
    private TradeCounterServiceImpl counterMng;

    @Inject
    private ClearingModel clearingModel;

    /**
     * Account being edited. Text fields are bound to its properties, and listeners and saveBasic
     * write into it directly.
     */
    private Account account;

    /**
     * Tracks which currencies are checked in cmbCurrency. saveBasic and the currency validity rule
     * read its checked items.
     */
    private CurCmbModel curModel = new CurCmbModel();

    /**
     * Tracks which exchanges are checked in cmbExchange. Trade-counter changes and the NEEQ/OTC
     * switches update it.
     */
    private ExcCmbModelSp excModel = new ExcCmbModelSp();

    private static final Logger logger = LogManager.getLogger(AddAccountDialog.class);

    /**
     * Last day of the current year in yyyy-MM-dd form, from getCurrYearLast. It is the default
     * carry date.
     */
    private String carryDate = "";

    /**
     * Previous trading day from the clearing model, in yyyyMMdd form. It is reformatted before it
     * goes to the date picker.
     */
    private String lastTradingDay = "";

    /**
     * Shared yyyy-MM-dd formatter. getYearLast and the lastTradingDay conversion both use it.
     */
    public static SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * 存放Account的容器
     */
    private ObservableList<Account> listAcc = FxUtils.newList();

    private static final String FORMAT = "yyyy-MM-dd";

    /**
     * 按照年结方式取值是设置的默认日期
     */
    private LocalDate defultDate;

    /**
     * Exchange entries whose raw codes are NEEQ and XOTC, captured while cmbExchange is filled.
     * The two auth checkboxes check or uncheck them.
     */
    private MxNodePwf neeqMarket;
    private MxNodePwf otcMarket;

    /**
     * Flipped, not set, after each successful save. A listener therefore sees a change every time,
     * even for repeated saves.
     */
    BooleanProperty result = new SimpleBooleanProperty(false);

    @Inject
    public UpdateAccountBasic() {
        // Loads the layout from AddAccountBasic.fxml through the MxTabContent constructor.
        super("AddAccountBasic.fxml");
    }
    @FXML
    public void initialize() {
        labSuccess.setVisible(false);

        cbMultiCenter.setVisible(false);
        cbMultiCenter.setDisable(true);
        // The account must be fetched before anything else, because intiValues and bindUIs read it
        // and bind to it.
        account = accntModel.getCommonAccount();
        // The password is blanked because the password fields are hidden and disabled in this edit
        // view.
        account.setPwd("");

        cmbBrokerName.setDisable(true);
        cmbTradeName.setDisable(true);
        cmbPartyName.setDisable(true);

        txtAccount.setDisable(true);
        cmbCurrency.setDisable(true);

        // 修改需要把创建时的密码：label和txt都屏蔽

        lbPwd.setVisible(false);
        lbCfmPwd.setVisible(false);
        txtAcctPwd.setVisible(false);
        txtCfmPwd.setVisible(false);

        // 初始化界面 - 不同清算方式动态修改界面
        if (account.getCarryCode() != 3) {
            txtYears.setEditable(false);
            lbYears.setOpacity(0);
            txtYears.setOpacity(0);
        }

        if (account.getCarryCode() == 1) {
            txtCarryDay.setEditable(false);
            lbCarryDay.setOpacity(0);
            txtCarryDay.setOpacity(0);
        }

        // Fills the items before bindUIs runs, because bindUIs selects the broker from
        // counterMng.getBroker() and reads cmbExchange items.
        intiValues();
        bindUIs();
        addCheck();
    }

    /**
     * 初始化combox中的值:券商名称、段名称、交易所、当事人、币别、清算方式
     */
    private void intiValues() {
        try {

            counterMng.getTradeCounterList();
            cmbBrokerName.setItems(counterMng.getBroker());
            // Only toString is used, to show the broker name. fromString returns null.
            cmbBrokerName.setConverter(new StringConverter<TradeCounter>() {
                @Override
                public String toString(TradeCounter object) {
                    return object.getBrokerName();
                }

                @Override
                public TradeCounter fromString(String string) {
                    return null;
                }
            });

            // The party list holds just the account's own party, shown selected and disabled, so
            // the party cannot change here.
            ObservableList<Party> listParty = FxUtils.newList();
            Party party = partyMng.getParty(account.getPartyId());
            listParty.add(party);
            cmbPartyName.setItems(listParty);
            cmbPartyName.setValue(party);
            cmbPartyName.setDisable(true);

            curModel.initCellFactory(cmbCurrency, lbCur);
            MxNodePwf nodePwf = MxNodeFactory.createPwf("currency_type", "CNY");
            ObservableList<MxNodePwf> listCur = nodePwf.getPwfNodes();
            cmbCurrency.setItems(listCur);
            for (MxNodePwf item : listCur) {
                // This is a substring test on getCurStr, so a currency is checked when its value
                // appears anywhere in the stored string.
                if (account.getCurStr().contains(item.getValue())) {
                    curModel.check(item, false);
                }
            }

            excModel.initCellFactory(cmbExchange, lbExc, null);
            nodePwf = MxNodeFactory.createPwf("market_code", "XSHG");
            ObservableList<MxNodePwf> listExc = nodePwf.getPwfNodes();
            cmbExchange.setItems(listExc);
            // While scanning the exchange list, the NEEQ and XOTC entries are remembered and every
            // exchange whose value appears in getSecExchange is checked.
            for (MxNodePwf item : listExc) {
                if ("NEEQ".equals(item.getRaw())) {
                    neeqMarket = item;
                } else if ("XOTC".equals(item.getRaw())) {
                    otcMarket = item;
                }
                if (account.getSecExchange().contains(item.getValue())) {
                    excModel.check(item, true);
                }
            }

            // 只选择了XCFE时币种不可选
            ObservableList<MxNodePwf> list = excModel.getCheckItems();
            if (list.size() == 1 && list.get(0).getRaw().equals("XCFE")) {
                cmbCurrency.setDisable(true);
            }

            nodePwf = MxNodeFactory.createPwf("carry_type", "1");
            ObservableList<MxNodePwf> listCarry = nodePwf.getPwfNodes();
            cmbCarryType.setItems(listCarry);
            // The selection index is the carry code minus one, so code 2 selects the second
            // carry_type entry. This relies on the items being ordered by code.
            cmbCarryType.getSelectionModel().select(account.getCarryCode() - 1);

            // 获取账户当期可以选择的年末清算日期
            carryDate = getCurrYearLast();
            // 查询上一个交易日
            lastTradingDay = clearingModel.getLastTradingDay();
            // 按账户已有的清算日期初始化日历
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            // Default date used when the carry type is switched away from 1: the last day of the
            // current year.
            defultDate = LocalDate.parse(carryDate, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            if (!account.getCarryDay().isEmpty()) {
                try {
                    // The stored carry day is in yyyyMMdd form. It is converted to LocalDate in
                    // the system zone to preselect the picker. A parse failure is only logged and
                    // leaves the picker empty.
                    Date carryDay = formatter.parse(account.getCarryDay());
                    LocalDate oldDate = carryDay.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    txtCarryDay.setValue(oldDate);
                } catch (Exception e) {
                    logger.error("转化清算日期格式异常： " + lastTradingDay, e);
                }
            }
            // 按上一个交易日设置日历的可选日期
            try {
                // lastTradingDay arrives as yyyyMMdd and is re-rendered as yyyy-MM-dd through f
                // before being passed to setDaysLaterTrading.
                Date newDate = formatter.parse(lastTradingDay);
                DatePickerUtils.setDaysLaterTrading(txtCarryDay, f.format(newDate));
            } catch (Exception e) {
                logger.error("转化清算日期格式异常： " + lastTradingDay, e);
            }

            DatePickerUtils.setFormat(txtCarryDay, FORMAT);
            // On a carry-type change, the raw code is written to the account. Code 3 shows the
            // years field with a default of 1, and other codes clear and hide it. Any code other
            // than 1 shows the carry day set to defultDate, while code 1 clears and hides it.
            cmbCarryType.getSelectionModel().selectedItemProperty().addListener((ov, oldv, newv) -> {
                if (newv != null) {
                    account.setCarryCode(Integer.parseInt(newv.getRaw()));
                    // 不是按照年末清算方式则年数不能编辑,文本值为空。是按照年末清算的话就是可以编辑
                    if (!"3".equals(newv.getRaw())) {
                        txtYears.clear();
                        txtYears.setEditable(false);
                        lbYears.setOpacity(0);
                        txtYears.setOpacity(0);
                    } else {
                        txtYears.setEditable(true);
                        lbYears.setOpacity(1);
                        txtYears.setOpacity(1);
                        txtYears.textProperty().setValue("1");
                    }
                    // 清算方式不是1时显示清算日期并赋默认值,否则清空并隐藏
                    if (!"1".equals(newv.getRaw())) {
                        // 给日期赋初始值
                        txtCarryDay.setValue(defultDate);
                        lbCarryDay.setOpacity(1);
                        txtCarryDay.setOpacity(1);
                    } else {
                        txtCarryDay.setValue(null);
                        lbCarryDay.setOpacity(0);
                        txtCarryDay.setOpacity(0);
                    }
                }
            });

            txtAcctPwd.setDisable(true);
            txtCfmPwd.setDisable(true);
            lbPwd.setDisable(true);
            lbCfmPwd.setDisable(true);
            txtAccount.setDisable(true);

            cbAuthNeeq.setSelected(account.isNeeqEnable());
            cbAuthOtc.setSelected(account.isOtcEnable());
            // 多中心账户设置
            cbMultiCenter.setSelected(account.isMultiCenter());
            // 文件导入人工确认
            cbAuthFileOrder.setSelected(account.isFileOrderManualConfirmation());

        } catch (MException e) {
            // The alert text and focus are deferred with runLater. The focus listener on lbAlert
            // clears the text once the label loses focus, so the message stays only until the user
            // moves on.
            Platform.runLater(() -> {
                lbAlert.setText(e.getMessage());
                lbAlert.requestFocus();
            });
            logger.error(e, e);
        }
        // This runs after the try block, so the non-tradable and data-source pickers are filled
        // even when loading the account data failed. Their values are then replaced by the
        // bidirectional bindings and selections in bindUIs.
        MxNode node = MxNodeFactory.create("non_tradable_assets", "0");
        cmbNonTradableAsset.setItems(node.getNodes());
        cmbNonTradableAsset.setValue(node);
        //外部账户部分控件初始化
        node = MxNodeFactory.create("accnt_data_source", "1");
        cmbDataSource.setItems(node.getNodes());
        cmbDataSource.setValue(node);
        // The auto-sync source is fixed to one value and disabled.
        cmbAutoSyncConf.setValue("数据中台");
        cmbAutoSyncConf.setDisable(true);//暂时设置为不可选
    }

    /*获取当前年结日*/
    public static String getCurrYearLast() {
        Calendar currCal = Calendar.getInstance();
        int currentYear = currCal.get(Calendar.YEAR);

        return getYearLast(currentYear);
    }

    /*获取年结日*/
    public static String getYearLast(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.roll(Calendar.DAY_OF_YEAR, -1);
        Date currYearLast = calendar.getTime();

        return f.format(currYearLast);
    }

    private void bindUIs() {

        // 限制输入文本框长度和字符格式
        txtAccount.setTextFormatter(new MxFormatter("[A-Za-z0-9@]*", 32));
        // Each formatter gets a character pattern and a length of 32. The name allows letters,
        // digits, underscore, hyphen and CJK ideographs.
        txtAcctName.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4E00-\u9FA5\\-]*", 32));
        txtCfmPwd.setTextFormatter(new MxFormatter("^[A-Za-z0-9~!@#$%^&*:<>?,.=_]+$", 32));
        txtAcctPwd.setTextFormatter(new MxFormatter("^[A-Za-z0-9~!@#$%^&*:<>?,.=_]+$", 32));

        // The bindings make typed text write straight into the account, so saveBasic sends
        // whatever the fields hold.
        txtAccount.textProperty().bindBidirectional(account.investorIdProperty());
        txtAcctName.textProperty().bindBidirectional(account.nameProperty());
        txtYears.textProperty().bindBidirectional(account.carryYearsProperty());

        // The years field accepts a single character, one digit from 1 to 9.
        txtYears.setTextFormatter(new MxFormatter("[1-9]", 1));

        lbAlert.focusedProperty().addListener((ov, oldv, newv) -> {
            if (!newv) {
                lbAlert.setText("");
            }
        });

        // This listener is added before the loop below selects the account's broker, so the
        // initial selection also loads the broker's trade counters and preselects the account's
        // counter. Broker 99999 shows the multi-center switch, and any other broker hides and
        // unchecks it.
        cmbBrokerName.getSelectionModel().selectedItemProperty().addListener((o, oldv, newv) -> {
            if (newv != null) {
                account.setBrokerId(newv.getBrokerId());
                cmbTradeName.getSelectionModel().clearSelection();
                cmbTradeName.setItems(counterMng.getTradeCounterList(newv.getBrokerId()));
                //券商为99999时显示多中心开关
                if ("99999".equals(newv.getBrokerId())) {
                    cbMultiCenter.setVisible(true);
                } else {
                    cbMultiCenter.setVisible(false);
                    cbMultiCenter.setSelected(false);
                }

                /** 默认选中段 */
                for (TradeCounter tc : counterMng.getTradeCounterList(newv.getBrokerId())) {
                    String id = tc.getId();
                    if (account.getTradePlatformId().equals(id)) {
                        cmbTradeName.getSelectionModel().select(tc);
                        // 只有99999-01-01段显示三板、场外开关
                        if ("99999-01-01".equals(account.getTradePlatformId())) {
                            cbAuthNeeq.setVisible(true);
                            cbAuthOtc.setVisible(true);
                        } else {
                            cbAuthNeeq.setVisible(false);
                            cbAuthOtc.setVisible(false);
                        }
                        // 以下段则文件导入是否需要人工确认框可见
                        if ("99999-01-01".equals(id) || "77777-01-01".equals(id)
                                || "77777-01-02".equals(id) || "99999-02-02".equals(id)
                                || "88888-01-01".equals(id) || "88888-01-02".equals(id)
                                || "99999-02-01".equals(id) || "99999-02-02".equals(id)
                                || "99999-02-03".equals(id)) {
                            cbAuthFileOrder.setVisible(true);
                        } else {
                            cbAuthFileOrder.setVisible(false);
                        }

                        break;
                    }
                }
            }
        });

        for (TradeCounter tc : counterMng.getBroker()) {
            String brokerId = tc.getBrokerId();
            if (account.getBrokerId().equals(brokerId)) {
                cmbBrokerName.getSelectionModel().select(tc);
                break;
            }
        }

        // This listener is added after the initial broker selection, so the counter chosen during
        // setup does not re-run it. The exchange checks made in intiValues stay in place. Later
        // counter changes re-check the account's stored exchanges, and clearing the counter
        // unchecks every exchange.
        cmbTradeName.getSelectionModel().selectedItemProperty().addListener((o, oldv, newv) -> {
            if (newv != null) {
                account.setTradePlatformId(newv.getId());
                // 缺省已选择
                for (MxNodePwf node : cmbExchange.getItems()) {
                    if (account.getSecExchange().contains(node.getValue())) {
                        excModel.check(node, false);
                    } else {
                        excModel.clearCheck(node, false);
                    }
                }

            } else {
                for (MxNodePwf node : cmbExchange.getItems()) {
                    excModel.clearCheck(node, false);
                }
            }
        });

        // Checking the switch checks the NEEQ exchange only when the selected counter id is
        // 99999-01-01. Any other state unchecks it.
        cbAuthNeeq.selectedProperty().addListener((o, oldv, newv) -> {
            // 只有99999-01-01段才勾选三板市场
            TradeCounter tc = cmbTradeName.getValue();
            if ("99999-01-01".equals(tc.getCounterId()) && newv) {
                excModel.check(neeqMarket, false);
            } else {
                excModel.clearCheck(neeqMarket, false);
            }
        });
        cbAuthOtc.selectedProperty().addListener((o, oldv, newv) -> {
            // 只有99999-01-01段才勾选场外市场
            TradeCounter tc = cmbTradeName.getValue();
            if ("99999-01-01".equals(tc.getCounterId()) && newv) {
                excModel.check(otcMarket, false);
            } else {
                excModel.clearCheck(otcMarket, false);
            }
        });
        //多中心账户开关
        cbMultiCenter.selectedProperty().addListener((o, oldv, newv) -> {
            if (newv) {
                // Turning multi-center on appends the suffix mapped from the selected counter id,
                // but only when an account id exists and has no "@". Turning it off keeps the part
                // before the first "@", so "abc@x" becomes "abc".
                if (StringUtils.isEmpty(txtAccount.getText()) || txtAccount.getText().contains("@")) {
                    //如果没有手动输入主账号或主账号带@后缀同样不变
                } else {//如果手动设置了主账号，还可以在框里面添加自动添加后缀
                    String suffix = BsDict.PLATFORM_ID_SUFFIX_MAP
                            .get(cmbTradeName.getSelectionModel().getSelectedItem().getCounterId());
                    txtAccount.setText(txtAccount.getText() + suffix);
                }
            } else {//切换回单客类型
                if (txtAccount.getText().contains("@")) {
                    txtAccount.setText(txtAccount.getText().split("@")[0]);
                }
            }
        });

        // The bidirectional binding first copies the account's non-tradable asset into the combo
        // box, replacing the default set in intiValues.
        cmbNonTradableAsset.valueProperty().bindBidirectional(account.nonTradableAssetProperty());
        // The listener is added before select, so selecting the account's data source already sets
        // the auto-sync and external-account visibility.
        cmbDataSource.getSelectionModel().selectedItemProperty().addListener((o, oldv, newv) -> {
            dataSourceChanged(newv);
        });
        cmbDataSource.getSelectionModel().select(account.getDataSource());
        cmbDataSource.setDisable(true);//暂时设置为不可修改
        cbExternalAsset.selectedProperty().addListener((o, oldv, newv) -> {
            externalAccntCheck(newv);
        });
        // setSelected fires the listener only when the value changes. The explicit
        // externalAccntCheck call at the end therefore also covers an unchanged false value.
        cbExternalAsset.setSelected(account.isExternalAsset());
        cbExternalAsset.setDisable(true);//暂时设置为不可修改

        // The linked external account, with a tooltip showing the same text, is shown only for an
        // external account whose data source raw code is 1.
        if (account.isExternalAsset() && "1".equals(account.getDataSource().getRaw())) {
            cmbExternalAcc.setValue(account.getExternalAccnt());
            Tooltip tooltip = new Tooltip();
            tooltip.setText(account.getExternalAccnt());
            cmbExternalAcc.setTooltip(tooltip);
        }

        externalAccntCheck(cbExternalAsset.isSelected());
    }

    /** 外部账户关联项 */
    private void externalAccntCheck(Boolean now) {
        // Hides every dependent control first, then shows one group. For an external account that
        // is the data source plus whatever dataSourceChanged shows for the current source.
        // Otherwise it is the non-tradable asset picker.
        lbNonTradableAsset.setVisible(false);
        cmbNonTradableAsset.setVisible(false);

        lbDataSource.setVisible(false);
        cmbDataSource.setVisible(false);
        lbAutoSyncConf.setVisible(false);
        cmbAutoSyncConf.setVisible(false);
        lbExternalAcc.setVisible(false);
        cmbExternalAcc.setVisible(false);

        if (now) {
            lbDataSource.setVisible(now);
            cmbDataSource.setVisible(now);
            dataSourceChanged(cmbDataSource.getSelectionModel().getSelectedItem());
        } else {
            lbNonTradableAsset.setVisible(!now);
            cmbNonTradableAsset.setVisible(!now);
        }
    }

    /** 数据来源选项关联项 */
    private void dataSourceChanged(MxNode node) {
        // Raw code 1 means automatic. Only then are the auto-sync config and linked external
        // account shown.
        boolean isAuto = "1".equals(node.getRaw());//1:自动
        lbAutoSyncConf.setVisible(isAuto);
        cmbAutoSyncConf.setVisible(isAuto);
        lbExternalAcc.setVisible(isAuto);
        cmbExternalAcc.setVisible(isAuto);
    }

    private void addCheck() {
        // Each rule passed to registerCheck is true when its input is valid: account id and name
        // are non-empty, and at least one exchange and one currency are checked. The two list
        // bindings are recomputed whenever those checked lists change.
        registerCheck(lbAccountErr, txtAccount.textProperty().isNotEmpty());
        registerCheck(lbAcctNameErr, txtAcctName.textProperty().isNotEmpty());
        registerCheck(lbEchangeErr, Bindings.createBooleanBinding(() -> {
            return !excModel.getCheckItems().isEmpty();
        }, excModel.getCheckItems()));
        registerCheck(lbCurrencyErr, Bindings.createBooleanBinding(() -> {
            return !curModel.getCheckItems().isEmpty();
        }, curModel.getCheckItems()));
    }

    @FXML
    public boolean saveBasic() {
        if (!valid()) {
            return false;
        }

        try {
            // 交易所
            List<String> listExc = new LinkedList<>();
            // Exchange raw codes are stored both as a list and as a string. Trimming the brackets
            // from the list's toString turns "[A, B]" into "A, B".
            excModel.getCheckItems().forEach(my -> {
                listExc.add(my.getRaw());
            });
            account.setSecExc(listExc);
            String excStr = listExc.toString();
            excStr = excStr.substring(1, excStr.length() - 1);
            account.setSecExchange(excStr);

            // 币种
            List<String> listCur = new LinkedList<>();
            curModel.getCheckItems().forEach(my -> {
                listCur.add(my.getRaw());
            });
            account.setCurrency(listCur);

            // 清算日期
            if (txtCarryDay.getValue() != null) {
                // LocalDate.toString gives yyyy-MM-dd. Removing the hyphens yields the yyyyMMdd
                // form that intiValues parses.
                account.setCarryDay(txtCarryDay.getValue().toString().replaceAll("-", ""));
            }

            // This check runs after the exchanges, currencies and carry day have already been
            // written to the account. A false return leaves those values in the account object
            // without saving it.
            if (txtYears.isEditable() && txtYears.getText().isEmpty()) {
                Platform.runLater(() -> {
                    lbAlert.setText("年输入框不能为空");
                    lbAlert.requestFocus();
                });
                return false;
            }

            // 是否开启三板,场外设置
            if ("99999-01-01".equals(account.getTradePlatformId()) && cbAuthNeeq.isVisible() && cbAuthNeeq.isSelected()) {
                account.setNeeqEnable(true);
            } else {
                account.setNeeqEnable(false);
            }
            if ("99999-01-01".equals(account.getTradePlatformId()) && cbAuthOtc.isVisible() && cbAuthOtc.isSelected()) {
                account.setOtcEnable(true);
            } else {
                account.setOtcEnable(false);
            }
            // 是否为文件导入人工确认
            if (cbAuthFileOrder.isVisible() && cbAuthFileOrder.isSelected()) {
                account.setFileOrderManualConfirmation(true);
            } else {
                account.setFileOrderManualConfirmation(false);
            }

            //多中心
            if (cbMultiCenter.isVisible() && cbMultiCenter.isSelected()) {
                account.setMultiCenter(true);
            } else {
                account.setMultiCenter(false);
            }
            // An MException from here or from the fund-account calls skips the success label and
            // shows the message in lbAlert instead.
            acctMng.updateAccount(account);

            // 币别更新纳入币别数据到fund account表中
            ObservableList<MxNodePwf> listNewCur = curModel.getNewItems();
            if (listNewCur.size() > 0) {
                for (MxNodePwf item : listNewCur) {
                    account.setCurCode(item.getRaw());
                    fundMng.addFundAccount(account);
                }
            }
            for (String item : account.getCurrency()) {
                if (!listNewCur.contains(item)) {
                    account.setCurCode(item);
                    fundMng.updateFundAccount(account);
                }
            }

            labSuccess.setVisible(true);
            // The success label stays visible for 3000 ms, played once. After that it is hidden
            // and result is toggled.
            Timeline animation = new Timeline(new KeyFrame(Duration.millis(3000), e -> {
                labSuccess.setVisible(false);
                result.setValue(!result.getValue().booleanValue());
            }));
            animation.setCycleCount(1);
            animation.setAutoReverse(false);
            animation.play();
            return true;
        } catch (MException e) {
            logger.error(e, e);
            Platform.runLater(() -> {
                lbAlert.setText(e.getMessage());
                lbAlert.requestFocus();
            });

            return false;
        }
    }

    public void setAccount(Account account) {
        // Replaces the account that listeners and saveBasic write to. The bindings created in
        // bindUIs stay on whichever account was bound at that time.
        this.account = account;
    }

}
