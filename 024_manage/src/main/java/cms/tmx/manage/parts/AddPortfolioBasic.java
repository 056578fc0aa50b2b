/*
 * Drives the basic-information tab used when adding a portfolio: initialize creates one Portfolio,
 * binds the form fields to it, loads the party and carry-type choices, and installs input
 * formatters and error checks. saveBasic reads the checkboxes and pickers into that Portfolio. The
 * first successful call adds it through portfolioMng and stores the returned id. Later calls see
 * the id and update it instead, pushing changed verify flags down to the sub fund and sub
 * securities accounts. The portfolioMngModel's common portfolio is reset in initialize and
 * refreshed after each save, so it ends up matching this form's object.
 */
package cms.tmx.manage.parts;

import cms.tmx.api.mng.IFundAccountApi;
import cms.tmx.api.mng.ISecAccountApi;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.entity.ExternalAsset;
import cms.tmx.entity.Party;
import cms.tmx.entity.Portfolio;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxNodePwf;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.ClearingModel;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.PortfolioMngModel;
import cms.tmx.manage.models.PortfolioMngServiceImpl;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 组合添加的基本信息部分
 */
public class AddPortfolioBasic extends MxTabContent {

    @FXML
    private ComboBox<Party> cmbParty;

    @FXML
    private ComboBox<MxNodePwf> cmbCarryType;

    @FXML
    private TextField txtName;

    @FXML
    private TextArea txtMark;

    @FXML
    private TextField txtYears;

    @FXML
    private DatePicker txtCarryDay;

    @FXML
    private Label lbNameErr;

    @FXML
    private Label lbPartyErr;

    @FXML
    private Label lbAlert;

    @FXML
    private Label labSuccess;

    @FXML
    private Label lbYears;

    @FXML
    private Label lbCarryDay;

    @FXML
    private CheckBox ckIsSecu;

    @FXML
    private CheckBox ckExportFW;

    @FXML
    private CheckBox cbExternalAsset;

    @FXML
    private Label lbNonTradableAsset;

    @FXML
    private ComboBox<MxNode> cmbNonTradableAsset;

    @FXML
    private Label lbDataSource;

    @FXML
    private ComboBox<MxNode> cmbDataSource;

    @FXML
    private Label lbAutoSyncConf;

    @FXML
    private ComboBox<String> cmbAutoSyncConf;

    @FXML
    private Label lbExternalPort;

    @FXML
    private ComboBox<ExternalAsset> cmbExternalPort;

    @FXML
    private Label lbExternalPortErr;

    @FXML
    private Label lbExternalId;

    @FXML
    private TextField txtExternalId;

    @FXML
    private Label lbExternalName;

    @FXML
    private TextField txtExternalName;

    @FXML
    public Button btnSaveBasic;

    @Inject
    private PortfolioMngModel portfolioMngModel;

    @Inject
    private PartyMngServiceImpl partyMng;

    @Inject
    private PortfolioMngServiceImpl portfolioMng;

    @Inject
    private IFundAccountApi fundAccountApi;

    @Inject
    private ISecAccountApi secAccountApi;

    @Inject
    private ClearingModel clearingModel;

    @Inject
    private MObjFactory of;

    @Inject
    private MxAlert mAlert;

    @FXML
    private CheckBox ckIsFun;

    /**
     * Parent party taken from the model, preselected in cmbParty by initValues.
     */
    private Party party;
    /**
     * The one Portfolio edited by this form; the bindings write into it, and whether its id is
     * empty decides whether saveBasic adds or updates.
     */
    private Portfolio portfolio;
    /**
     * Stays empty until the first add succeeds; the update branch never changes it.
     */
    private String newPortfolioId = "";
    private ObservableList<Party> listParty = FxUtils.newList();

    private final static Logger logger = LogManager.getLogger(AddPortfolioBasic.class);
    /**
     * Last day of the current year as yyyy-MM-dd, parsed into defultDate by initValues.
     */
    private String carryDate = "";
    /**
     * Last trading day from clearingModel, which initValues parses with the pattern yyyyMMdd.
     */
    private String lastTradingDay = "";
    /**
     * Shared static formatter that turns dates into yyyy-MM-dd strings for getYearLast and
     * initValues.
     */
    public static SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
    private static final String FORMAT = "yyyy-MM-dd";
    /**
     * Date put back into the carry-day picker whenever a carry type other than "1" is chosen.
     */
    private LocalDate defultDate;

    /**
     * Starts true and is set to false by toDisable once a save succeeds.
     */
    BooleanProperty result = new SimpleBooleanProperty(true);

    @FXML
    public void initialize() {
        // portfolio must exist before bind(), which binds field properties to it.
        portfolio = of.create(Portfolio.class);
        labSuccess.setVisible(false);
        party = portfolioMngModel.getParentParty();
        // Gives the model a fresh empty common portfolio, which saveBasic later updates from this
        // form's portfolio.
        portfolioMngModel.setCommonPortfolio(of.create(Portfolio.class));
        //取本年最后一日
        carryDate = getCurrYearLast();
        bind();
        initValues();
        addCheck();
    }

    public static String getCurrYearLast() {
        Calendar currCal = Calendar.getInstance();
        int currentYear = currCal.get(Calendar.YEAR);
        return getYearLast(currentYear);
    }

    /**
     * Builds the last day of the given year. clear() leaves the calendar at January 1 of that
     * year, and rolling DAY_OF_YEAR by -1 wraps within the same year to its final day without
     * changing the year. For 2024, day 1 rolls to day 366, giving "2024-12-31".
     */
    public static String getYearLast(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.roll(Calendar.DAY_OF_YEAR, -1);
        Date currYearLast = calendar.getTime();
        return f.format(currYearLast);
    }

    private void bind() {
        txtName.textProperty().bindBidirectional(portfolio.nameProperty());
        txtMark.textProperty().bindBidirectional(portfolio.desProperty());
        txtYears.textProperty().bindBidirectional(portfolio.carryYearsProperty());
        //只能输入正整数
        txtYears.setTextFormatter(new MxFormatter("[1-9]", 1));
        //set partyId when partid changed
        cmbParty.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
            if (now != null)
                portfolio.setPartyId(now.getId());
        });
        // Alerts are shown by focusing lbAlert, so the message lasts until focus leaves it, and
        // then it is cleared.
        lbAlert.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                lbAlert.setText("");
            }
        });
        //select carry type
        cmbCarryType.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
            if (now != null) {
                portfolio.setCarryCode(Integer.parseInt(now.getRaw()));
                //结转方式不为3时年输入框禁输入，且不展示
                if (!"3".equals(now.getRaw())) {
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
                //根据结转周期取结转日
                if (!"1".equals(now.getRaw())) {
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
        // All three checkboxes start checked, so a first save with no changes stores verify value
        // 2 for both fund and securities.
        ckIsFun.setSelected(true);
        ckIsSecu.setSelected(true);
        ckExportFW.setSelected(true);
        // The dictionary node from the factory supplies both the item list and the initial value
        // of the combo box.
        MxNode node = MxNodeFactory.create("non_tradable_assets", "0");
        cmbNonTradableAsset.setItems(node.getNodes());
        cmbNonTradableAsset.setValue(node);
        node = MxNodeFactory.create("accnt_data_source", "1");
        cmbDataSource.setItems(node.getNodes());
        cmbDataSource.setValue(node);
        // The sync source is fixed to a single label and cannot be changed.
        cmbAutoSyncConf.setValue("数据中台");
        cmbAutoSyncConf.setDisable(true);
        cmbNonTradableAsset.valueProperty().bindBidirectional(portfolio.nonTradableAssetProperty());
        // Toggling the external-asset checkbox rebuilds which external fields are visible.
        cbExternalAsset.selectedProperty().addListener((ob, old, now) -> {
            externalAccntCheck(now);
        });

        cmbDataSource.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
            dataSourceChanged(now);
        });

        // 设置显示内容为   id+name+investorId
        cmbExternalPort.setConverter(new StringConverter<ExternalAsset>() {

            @Override
            public String toString(ExternalAsset object) {
                if (object != null) {
                    return object.getId() + " " + object.getName() + " " + object.getInvestorId();
                } else {
                    return "";
                }
            }

            @Override
            public ExternalAsset fromString(String string) {
                return null;
            }
        });
        // If loading the external accounts fails, the item list is left as it is and the alert
        // label only receives focus later; no message text is set here.
        try {
            cmbExternalPort.setItems(portfolioMng.getExternalAccounts());
        } catch (MException e) {
            Platform.runLater(() -> lbAlert.requestFocus());
        }

        Tooltip tooltip = new Tooltip();
        cmbExternalPort.setTooltip(tooltip);
        // Keeps the tooltip equal to the converter's text, so long entries can be read in full.
        cmbExternalPort.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
            String txt = now.getId() + " " + now.getName() + " " + now.getInvestorId();
            tooltip.setText(txt);
        });
    }

    /**
     * Hides all twelve external-related controls first, then shows only the set for the current
     * mode. Checked shows the data source, external id and external name, and leaves the sync and
     * port visibility to dataSourceChanged for the selected source. Unchecked shows only the
     * non-tradable asset choice.
     */
    private void externalAccntCheck(Boolean now) {
        lbNonTradableAsset.setVisible(false);
        cmbNonTradableAsset.setVisible(false);
        lbDataSource.setVisible(false);
        cmbDataSource.setVisible(false);
        lbAutoSyncConf.setVisible(false);
        cmbAutoSyncConf.setVisible(false);
        lbExternalPort.setVisible(false);
        cmbExternalPort.setVisible(false);
        lbExternalId.setVisible(false);
        txtExternalId.setVisible(false);
        lbExternalName.setVisible(false);
        txtExternalName.setVisible(false);
        if (now) {
            lbDataSource.setVisible(now);
            cmbDataSource.setVisible(now);
            lbExternalId.setVisible(now);
            txtExternalId.setVisible(now);
            lbExternalName.setVisible(now);
            txtExternalName.setVisible(now);
            //判断数据中台
            dataSourceChanged(cmbDataSource.getSelectionModel().getSelectedItem());

        } else {
            //非外部账户模式
            lbNonTradableAsset.setVisible(!now);
            cmbNonTradableAsset.setVisible(!now);
        }
    }

    /**
     * Records the source on the portfolio. Raw value "1" marks the automatic source, which alone
     * shows the sync setting and the external-port picker.
     */
    private void dataSourceChanged(MxNode node) {
        portfolio.setDataSource(node);
        boolean isAuto = "1".equals(node.getRaw());
        lbAutoSyncConf.setVisible(isAuto);
        cmbAutoSyncConf.setVisible(isAuto);
        lbExternalPort.setVisible(isAuto);
        cmbExternalPort.setVisible(isAuto);
    }

    private void addCheck() {
        //校验
        //只允许输入字母、数字、汉字、括号、减号、下划线、小数点
        txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4e00-\u9fa5\\-\\(\\).]*", 20));
        txtMark.setTextFormatter(new MxFormatter(100));
        registerCheck(lbNameErr, txtName.textProperty().isNotEmpty());
        registerCheck(lbPartyErr, cmbParty.getSelectionModel().selectedItemProperty().isNotNull());
        // This condition is true unless the external-port combo is visible with nothing selected.
        // Hiding it, by unchecking external asset or choosing a source other than "1", therefore
        // makes the check pass.
        registerCheck(lbExternalPortErr, Bindings.createBooleanBinding(() -> {
            if (cmbExternalPort.isVisible() &&
                    cmbExternalPort.getSelectionModel().getSelectedItem() == null) {
                return false;
            }
            return true;
        }, cmbExternalPort.getSelectionModel().selectedItemProperty(), cmbExternalPort.visibleProperty()));
        // Any change in the port combo's visibility hides its error label, so a stale error does
        // not remain after switching modes.
        cmbExternalPort.visibleProperty().addListener((ob) -> lbExternalPortErr.setOpacity(0));
        txtExternalId.setTextFormatter(new MxFormatter("^[A-Za-z0-9~!@#$%^&*:<>?,.=_]+$", 20));
        txtExternalName.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4e00-\u9fa5\\-~!@#$%^&*()-+=\\[\\]{}\\:;'\"|,.<>/?\\(\\)]*", 100));

    }

    /**
     * Loads the offspring parties of the user's party and then the user's party itself, selects
     * the model's parent party, and fills the carry types. The select(0) call fires the carry-type
     * listener before defultDate is assigned, so the explicit setValue afterwards is what gives
     * the picker its initial date. Any MException from these calls shows an error dialog and skips
     * the remaining setup.
     */
    private void initValues() {
        try {
            //父组织下拉框数据
            listParty.addAll(partyMng.getPartyList(partyMng.getUserParty().getId(),
                    PHierarchy.GetHierarchyReq.Option.GET_OFFSPRING));
            listParty.addAll(partyMng.getParty(partyMng.getUserParty().getId()));
            cmbParty.setItems(listParty);
            cmbParty.getSelectionModel().select(party);
            //初始化结转方式
            MxNodePwf nodePwf = MxNodeFactory.createPwf("carry_type", "1");
            ObservableList<MxNodePwf> listCarry = nodePwf.getPwfNodes();
            cmbCarryType.setItems(listCarry);
            cmbCarryType.getSelectionModel().select(0);
            carryDate = getCurrYearLast();
            lastTradingDay = clearingModel.getLastTradingDay();
            defultDate = LocalDate.parse(carryDate, DateTimeFormatter.ofPattern(FORMAT));
            txtCarryDay.setValue(defultDate);
            // The trading day arrives as yyyyMMdd and is passed on as yyyy-MM-dd, for example
            // "20240105" becomes "2024-01-05". A parse failure is only logged, and the picker then
            // gets no trading-day setting.
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                Date newDate = formatter.parse(lastTradingDay);
                DatePickerUtils.setDaysLaterTrading(txtCarryDay, f.format(newDate));
            } catch (Exception e) {
                logger.error("转化清算日期格式异常： " + lastTradingDay, e);
            }

            DatePickerUtils.setFormat(txtCarryDay, FORMAT);

            // Focus is requested later through runLater, after the scene has been shown.
            Platform.runLater(() -> txtName.requestFocus());
        } catch (MException e) {
            mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error(e, e);

        }
    }

    /**
     * 保存并判断保存成功
     */
    @FXML
    public boolean saveBasic() {
        if (!valid()) {
            return false;
        }
        try {
            // An empty id means nothing has been saved yet. Verify flags are 2 when their box is
            // checked and 1 otherwise. Export settlement is set only when checked; if unchecked,
            // the portfolio keeps its existing value.
            if (portfolio.getId().isEmpty()) {
                portfolio.setIsVerifyFund(1);
                portfolio.setIsVerifySecu(1);
                if (ckIsFun.isSelected()) {
                    portfolio.setIsVerifyFund(2);
                }
                if (ckIsSecu.isSelected()) {
                    portfolio.setIsVerifySecu(2);
                }
                if (ckExportFW.isSelected()) {
                    portfolio.setExportSettlement(1);
                }
                if (txtCarryDay.getValue() != null) {
                    // Stores the date without dashes, for example 2024-12-31 becomes "20241231".
                    portfolio.setCarryDay(txtCarryDay.getValue().toString().replaceAll("-", ""));
                }
                //年结转年输入框不能为空
                if (txtYears.isEditable() && txtYears.getText().isEmpty()) {
                    Platform.runLater(() -> {
                        lbAlert.setText("年输入框不能为空");
                        lbAlert.requestFocus();
                    });
                    return false;
                }
                if (cbExternalAsset.isSelected()) {
                    portfolio.setExternalAsset(true);
                    MxNode node = cmbDataSource.getSelectionModel().getSelectedItem();
                    portfolio.setDataSource(node);
                    // An external account id is recorded only for the automatic source "1", and
                    // only if one is selected.
                    if ("1".equals(node.getRaw())) {
                        ExternalAsset acc = cmbExternalPort.getSelectionModel().getSelectedItem();
                        if (acc != null) {
                            portfolio.setExternalAccnt(acc.getId());
                        }
                    }
                    portfolio.setExternalId(txtExternalId.getText());
                    portfolio.setExternalName(txtExternalName.getText());
                }
                newPortfolioId = portfolioMng.addPortfolio(portfolio);
                // Setting the id sends every later saveBasic call to the update branch.
                portfolio.setId(newPortfolioId);
                portfolioMngModel.getCommonPortfolio().update(portfolio);
                portfolioMng.addExternalAssetChanged();
            } else {
                //有id 即第二次执行update
                boolean f = false;
                boolean s = false;
                if (ckIsFun.isSelected()) {
                    if (portfolio.getIsVerifyFund() == 1) {
                        portfolio.setIsVerifyFund(2);
                        f = true;
                    }
                } else {
                    if (portfolio.getIsVerifyFund() == 2) {
                        portfolio.setIsVerifyFund(1);
                        f = true;
                    }
                }
                if (ckIsSecu.isSelected()) {
                    if (portfolio.getIsVerifySecu() == 1) {
                        portfolio.setIsVerifySecu(2);
                        s = true;
                    }
                } else {
                    if (portfolio.getIsVerifySecu() == 2) {
                        portfolio.setIsVerifySecu(1);
                        s = true;
                    }
                }
                // Unlike the add branch, export settlement is always overwritten here, with 1 or
                // 0.
                portfolio.setExportSettlement(ckExportFW.isSelected() ? 1 : 0);

                //同步修改子帐户的核验信息
                updateSubFund(f);
                updateSubSec(s);
                // The portfolio is updated from the model's shared copy, saved, and then the
                // shared copy is updated from it, so both end up matching.
                portfolio.update(portfolioMngModel.getCommonPortfolio(), true);
                portfolioMng.updatePortfolio(portfolio);
                portfolioMngModel.getCommonPortfolio().update(portfolio);
            }
        } catch (MException e) {
            logger.error(e, e);
            // The error is shown through lbAlert, and it clears when focus leaves the label.
            Platform.runLater(() -> {
                lbAlert.setText(e.getMessage());
                lbAlert.requestFocus();
            });
            return false;
        }
        toDisable();
        return true;
    }

    /**
     * After any successful save, the external-asset choices are locked, result turns false, and
     * the success label shows for 3000 ms before a one-shot timeline hides it again.
     */
    private void toDisable() {
        cbExternalAsset.setDisable(true);
        cmbDataSource.setDisable(true);
        cmbExternalPort.setDisable(true);
        result.setValue(false);
        labSuccess.setVisible(true);
        Timeline animation = new Timeline(new KeyFrame(Duration.millis(3000), e -> labSuccess.setVisible(false)));
        animation.setCycleCount(1);
        animation.setAutoReverse(false);
        animation.play();
    }

    /**
     * 根据投资组合的校验状态调整资金子帐户的核验状态
     *
     * @param f 资金核验状态是否已变更
     */
    private void updateSubFund(boolean f) throws MException {
        // The builder's only criterion is the portfolio id. It is built before the early return,
        // but it is used only when f is true.
        PAccount.SubFundAccnt.Builder newBuilder = PAccount.SubFundAccnt.newBuilder();
        newBuilder.setPortfolioId(portfolio.getId());
        if (!f) {
            return;
        }
        // Fetches the fund sub-accounts under "CCS" and updates each one, keeping its own status
        // and applying the portfolio's new fund verify flag.
        List<PAccount.SubFundAccnt> subFundAccountList = fundAccountApi.getSubFundAccountList("CCS", newBuilder.build());
        for (PAccount.SubFundAccnt item : subFundAccountList) {
            portfolioMng.updateSubFundAccnt(item, "CCS", item.getStatus(), portfolio.getIsVerifyFund());
        }
    }

    /**
     * 根据投资组合的校验状态调整证券子帐户的核验状态
     *
     * @param s 证券核验状态是否已变更
     */
    private void updateSubSec(boolean s) throws MException {
        PAccount.SubSecAccnt.Builder newBuilder2 = PAccount.SubSecAccnt.newBuilder();
        newBuilder2.setPortfolioId(portfolio.getId());
        if (!s) {
            return;
        }
        // Fetches the securities sub-accounts for this portfolio and passes the whole list in a
        // single call, together with the portfolio's new securities verify flag.
        List<PAccount.SubSecAccnt> subSecAccounts = secAccountApi.getSubSecAccounts("CCS", newBuilder2.build());
        portfolioMng.updateSubSecAccnts(subSecAccounts, portfolio.getIsVerifySecu(), -1, "CCS");
    }

    public Party getParty() {
        return party;
    }

    public void setParty(Party party) {
        this.party = party;
    }

    public TextField getTxtName() {
        return txtName;
    }

    public void setTxtName(TextField txtName) {
        this.txtName = txtName;
    }

    public TextArea getTxtMark() {
        return txtMark;
    }

    public void setTxtMark(TextArea txtMark) {
        this.txtMark = txtMark;
    }

    /**
     * Returns the id from the first successful add, or an empty string before that.
     */
    public String getNewPortfolioId() {
        return newPortfolioId;
    }

    public void setNewPortfolioId(String newPortfolioId) {
        this.newPortfolioId = newPortfolioId;
    }
}
