/*
 * Edits the basic settings of the portfolio held as the common portfolio in PortfolioMngModel,
 * working on a separate Portfolio copy until a save succeeds. initialize first copies the common
 * portfolio, then initValues sets up the carry-type and carry-day controls. After that, bind ties
 * the form fields to the copy and sets checkbox and external-asset visibility, and addCheck
 * installs input formatters. saveBasic validates the form and maps the checkboxes onto the 1/2
 * verify flags. It pushes changed verify flags to the portfolio's sub fund and sub security
 * accounts, saves through the service, and only then copies the result back into the common
 * portfolio.
 */
package cms.tmx.manage.parts;

import cms.tmx.api.mng.IFundAccountApi;
import cms.tmx.api.mng.ISecAccountApi;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxNodePwf;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.ClearingModel;
import cms.tmx.manage.models.PortfolioMngModel;
import cms.tmx.manage.models.PortfolioMngServiceImpl;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdatePortfolioBasic  extends MxTabContent{


    @FXML
    private ComboBox<String> cmbParty;

    @FXML
    private ComboBox<MxNodePwf> cmbCarryType;

    @FXML
    private TextField txtId;

    @FXML
    private TextField txtName;

    @FXML
    private TextField txtYears;

    @FXML
    private TextArea txtMark;

    @FXML
    private DatePicker txtCarryDay;

    @FXML
    private Label lbNameErr;

    @FXML
    private Label lbPartyErr;

    @FXML
    private Label lbYears;

    @FXML
    private Label lbCarryDay;

    @FXML
    private Label lbAlert;

    @Inject
    private PortfolioMngServiceImpl portfolioMng;

    @FXML
    private CheckBox ckIsFun;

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
    private ComboBox<String> cmbExternalPort;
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
    private Label labSuccess;

    @FXML
    public Button btnSaveBasic;

    @Inject
    private PortfolioMngModel portfolioModel;
    
    @Inject
    private IFundAccountApi fundAccountApi;
    
    @Inject
    private ISecAccountApi secAccountApi;

    @Inject
    private ClearingModel clearingModel;

    @Inject
    private MObjFactory of;

    /**
     * Working copy that every control binds to; the common portfolio in the model is only
     * overwritten after the service call in saveBasic succeeds.
     */
    private Portfolio portfolioUpdate;

    private static final Logger logger = LogManager.getLogger(UpdatePortfolioBasic.class);

    /**
     * Last day of the current year as "yyyy-MM-dd"; parsed into defultDate in initValues.
     */
    private String carryDate = "";

    /**
     * Last trading day from the clearing model in "yyyyMMdd" form; stays empty if the fetch fails,
     * which then makes the later parse fail and only log.
     */
    private String lastTradingDay = "";

    /**
     * Pattern shared by getYearLast and by the conversion of the last trading day before it is
     * passed to DatePickerUtils.
     */
    public static SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");

    private final static String FORMAT = "yyyy-MM-dd";

    /**
     * Carry date preset into the date picker whenever a non-daily carry type is chosen.
     */
    private LocalDate defultDate;

    /**
     * The copy must be made before initValues and bind, because both read portfolioUpdate to set
     * up the controls.
     */
    @FXML
    public void initialize() {

        labSuccess.setVisible(false);
        portfolioUpdate = of.create(Portfolio.class);
        portfolioUpdate.update(portfolioModel.getCommonPortfolio());

        carryDate = getCurrYearLast();
        initValues();
        bind();
        addCheck();

    }

    /**
     * Returns the last day of the year taken from the current system calendar, formatted with f.
     */
    public static String getCurrYearLast(){
        Calendar currCal=Calendar.getInstance();
        int currentYear = currCal.get(Calendar.YEAR);
        return getYearLast(currentYear);
    }

    /**
     * clear() resets the calendar to January 1 of the given year, and rolling DAY_OF_YEAR back by
     * one wraps within that year to its last day (day 365 or 366) instead of moving into the
     * previous year, so any year Y yields "Y-12-31".
     */
    public static String getYearLast(int year){
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.roll(Calendar.DAY_OF_YEAR, -1);
        Date currYearLast = calendar.getTime();
        return f.format(currYearLast);
    }

    /**
     * Bidirectional bindings let the form edit portfolioUpdate directly, so saveBasic only needs
     * to copy the fields that are not bound.
     */
    private void bind() {
        txtId.textProperty().bindBidirectional(portfolioUpdate.idProperty());
        txtName.textProperty().bindBidirectional(portfolioUpdate.nameProperty());
        txtMark.textProperty().bindBidirectional(portfolioUpdate.desProperty());
        //在组合管理中 修改基本设置中的 年 行，存储内容时写入 carryYears 字段 （年）
        txtYears.textProperty().bindBidirectional(portfolioUpdate.carryYearsProperty());
        txtYears.setTextFormatter(new MxFormatter("[1-9]",1)); // 只能输入1-9的整数
        cmbParty.valueProperty().bindBidirectional(portfolioUpdate.partyNameProperty());

        // Errors are shown by writing to lbAlert and focusing it, so this clears the message as
        // soon as the user moves on.
        lbAlert.focusedProperty().addListener((observable, oldValue, newValue) -> {//失去焦点清空 显示盒
            if(!newValue) {
                lbAlert.setText("");
            }
        });
        //初始化设置checkbox
        if(portfolioUpdate.getIsVerifyFund()==2){
            ckIsFun.setSelected(true);
        }else{
            ckIsFun.setSelected(false);
        }
        if(portfolioUpdate.getIsVerifySecu()==2){
            ckIsSecu.setSelected(true);
        }else {
            ckIsSecu.setSelected(false);
        }
        ckExportFW.setSelected(portfolioUpdate.getExportSettlement()==1);
        
        // The combo is filled from the "non_tradable_assets" node list; the bidirectional bind
        // then replaces the default value with the portfolio's own value.
        MxNode node = MxNodeFactory.create("non_tradable_assets", "0");
        cmbNonTradableAsset.setItems(node.getNodes());
        cmbNonTradableAsset.setValue(node);
        cmbNonTradableAsset.valueProperty().bindBidirectional(portfolioUpdate.nonTradableAssetProperty());
        
        node = MxNodeFactory.create("accnt_data_source", "1");
        cmbDataSource.setItems(node.getNodes());
        cmbDataSource.setValue(node);
        cmbAutoSyncConf.setValue("数据中台");
        cmbAutoSyncConf.setDisable(true);
        // The listener is added before the portfolio's data source is selected, so that selection
        // already runs dataSourceChanged. The combo is then disabled, so the data source is shown
        // but not edited here.
        cmbDataSource.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            dataSourceChanged(newValue);
        });

        //-----------------------外部账户设置初始化----------------------
        cmbDataSource.getSelectionModel().select(portfolioUpdate.getDataSource());
        cmbDataSource.setDisable(true);
        
        // Added before setSelected so a stored true triggers externalAccntCheck. The explicit call
        // below also covers a stored false, which causes no change event on an already unchecked
        // box.
        cbExternalAsset.selectedProperty().addListener((observable, oldValue, newValue) -> {
            externalAccntCheck(newValue);
        });
        cbExternalAsset.setSelected(portfolioUpdate.isExternalAsset());
        cbExternalAsset.setDisable(true);

        // 自动同步配置组合账户绑定
        if(portfolioUpdate.isExternalAsset() && "1".equals(portfolioUpdate.getDataSource().getRaw())){
            cmbExternalPort.setValue(portfolioUpdate.getExternalAccnt());
            Tooltip tooltip = new Tooltip();
            tooltip.setText(portfolioUpdate.getExternalAccnt());
            cmbExternalPort.setTooltip(tooltip);
        }

        externalAccntCheck(cbExternalAsset.isSelected());

        // 外部账户信息
        txtExternalId.setText(portfolioUpdate.getExternalId());
        txtExternalName.setText(portfolioUpdate.getExternalName());
    }

    /**
     * Hides every external-account control first, then shows either the data source and external
     * ID/name group (external asset) or the non-tradable asset type (internal), so the two groups
     * are never visible together.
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

        if(now) {
            // 是外部资产--显示数据源
            lbDataSource.setVisible(now);
            cmbDataSource.setVisible(now);

            // 显示外部ID和名称
            lbExternalId.setVisible(now);
            txtExternalId.setVisible(now);
            lbExternalName.setVisible(now);
            txtExternalName.setVisible(now);
            dataSourceChanged(cmbDataSource.getSelectionModel().getSelectedItem());
        } else {
            // 非外部资产--显示无风险资产类型
            lbNonTradableAsset.setVisible(!now);
            cmbNonTradableAsset.setVisible(!now);
        }
    }

    /**
     * A raw value of "1" means automatic sync: it shows the sync configuration and external port
     * controls, and any other value hides them.
     */
    private void dataSourceChanged(MxNode node) {
        boolean isAuto = "1".equals(node.getRaw());
        lbAutoSyncConf.setVisible(isAuto);
        cmbAutoSyncConf.setVisible(isAuto);
        lbExternalPort.setVisible(isAuto);
        cmbExternalPort.setVisible(isAuto);
    }

    /**
     * The name must be non-empty for the check registered with lbNameErr; the formatters limit
     * name to 20 chars, remark to 100, external ID to 20 and external name to 100.
     */
    private void addCheck() {
        //名称只能为字母、汉字、数字及 "_"、"-"、"("、")"、"."，最多20位
        txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4e00-\u9fa5\\-\\(\\).]*", 20));

        txtMark.setTextFormatter(new MxFormatter(100));
        registerCheck(lbNameErr, txtName.textProperty().isNotEmpty());
        
        txtExternalId.setTextFormatter(new MxFormatter("^[A-Za-z0-9~!@#$%^&*:<>?,.=_]+$", 20));
        txtExternalName.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4e00-\u9fa5\\-~!@#$%^&*()-+=\\[\\]{}\\:;'\"|,.<>/?\\(\\)]*", 100));
    }

    /**
     * Carry codes: 3 is the only one that uses the years field, and 1 (daily) has no carry day.
     * Opacity 0 hides a control while keeping its layout space.
     */
    private void initValues() {
        Platform.runLater(() -> txtName.requestFocus());
        if(portfolioUpdate.getCarryCode()!=3){
            txtYears.setEditable(false);
            lbYears.setOpacity(0);
            txtYears.setOpacity(0);
        }
        if(portfolioUpdate.getCarryCode()==1){
            txtCarryDay.setEditable(false);
            lbCarryDay.setOpacity(0);
            txtCarryDay.setOpacity(0);
        }

        carryDate = getCurrYearLast();

        // Both the last trading day and the stored carry day arrive as "yyyyMMdd" and are parsed
        // with this formatter.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        try {
            lastTradingDay = clearingModel.getLastTradingDay();
        } catch (MException ex) {
            logger.error(new StringBuilder("获取清算日异常： ").append(ex.getMessage()).toString(), ex);
        }
        try {
            // Re-formats "yyyyMMdd" to "yyyy-MM-dd" before handing it to DatePickerUtils; e.g.
            // "20240105" becomes "2024-01-05".
            Date newDate = formatter.parse(lastTradingDay);
            DatePickerUtils.setDaysLaterTrading(txtCarryDay, f.format(newDate));
        } catch (Exception e) {
            logger.error(new StringBuilder("转化清算日期格式异常： ")
                    .append(lastTradingDay).toString(), e);  //此处抛异常,不需要弹框
        }

        defultDate = LocalDate.parse(carryDate,DateTimeFormatter.ofPattern(FORMAT));
                                                                                       //得到合法的日期

        DatePickerUtils.setFormat(txtCarryDay,FORMAT);

        // A stored carry day in "yyyyMMdd" is turned into a LocalDate in the system time zone and
        // shown in the picker; an unparsable value is only logged and leaves the picker empty.
        if(!portfolioUpdate.getCarryDay().isEmpty()){

            try {
                Date carryDay = formatter.parse(portfolioUpdate.getCarryDay());
                LocalDate oldDate = carryDay.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();  //Date转成LocalDate
                txtCarryDay.setValue(oldDate);
            } catch (Exception e) {
                logger.error(new StringBuilder("转化清算日期格式异常： ")
                        .append(lastTradingDay).toString(), e);  //此处抛异常,不需要弹框
            }

        }

        MxNodePwf nodePwf=MxNodeFactory.createPwf("carry_type","1");
        ObservableList<MxNodePwf>listCarry = nodePwf.getPwfNodes();
        cmbCarryType.setItems(listCarry);
        // The index is the carry code minus one, so the carry_type list must be ordered by code
        // starting at 1; e.g. code 3 selects index 2.
        cmbCarryType.getSelectionModel().select(portfolioUpdate.getCarryCode()-1);
        // On every change the new raw code is written to the copy. The years field is reset to "1"
        // for code 3 and cleared otherwise, and the carry day is reset to defultDate for non-daily
        // codes or set to null for daily.
        cmbCarryType.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null)  {
                portfolioUpdate.setCarryCode(Integer.parseInt(newValue.getRaw()));

                //年可进行输入
                if(!"3".equals(newValue.getRaw())){
                    txtYears.clear();
                    txtYears.setEditable(false);
                    lbYears.setOpacity(0);
                    txtYears.setOpacity(0);
                }else {
                    txtYears.setEditable(true);
                    lbYears.setOpacity(1);
                    txtYears.setOpacity(1);
                    //默认设置为1
                    txtYears.textProperty().setValue("1");
                }

                // 非每日,界面显示清算日期
                if(!"1".equals(newValue.getRaw())){

                    txtCarryDay.setValue(defultDate);

                    lbCarryDay.setOpacity(1);
                    txtCarryDay.setOpacity(1);
                }else{    //选择了每日

                    // With a null picker value saveBasic skips writing carryDay, so the previously
                    // stored carry day is left unchanged.
                    txtCarryDay.setValue(null);
                    lbCarryDay.setOpacity(0);
                    txtCarryDay.setOpacity(0);

                }
            }
        });

    }

    @FXML
    public boolean saveBasic() {
        if (!valid()) {
            return false;
        }
        // Flags are only switched between 1 and 2; any other stored value is left as it is
        // whatever the checkbox says.
        if(ckIsFun.isSelected()){
            if(portfolioUpdate.getIsVerifyFund()==1){
                portfolioUpdate.setIsVerifyFund(2);
            }
        }else{
            if(portfolioUpdate.getIsVerifyFund()==2 ){
                portfolioUpdate.setIsVerifyFund(1);
            }
        }
        if(ckIsSecu.isSelected()){
            if(portfolioUpdate.getIsVerifySecu()==1){
                portfolioUpdate.setIsVerifySecu(2);
            }
        }else {
            if(portfolioUpdate.getIsVerifySecu()==2 ){
                portfolioUpdate.setIsVerifySecu(1);
            }
        }
        // Compared against the common portfolio before it is overwritten at the end of the try
        // block; these locals decide whether sub accounts need updating. The local f hides the
        // static formatter f inside this method.
        boolean f = portfolioUpdate.getIsVerifyFund() != portfolioModel.getCommonPortfolio().getIsVerifyFund();
        boolean s = portfolioUpdate.getIsVerifySecu() != portfolioModel.getCommonPortfolio().getIsVerifySecu();
        portfolioUpdate.setExportSettlement(ckExportFW.isSelected() ? 1 : 0);

        // LocalDate.toString() gives "yyyy-MM-dd", and removing the dashes yields the "yyyyMMdd"
        // form that initValues parses back.
        if (txtCarryDay.getValue() != null)
            portfolioUpdate.setCarryDay(txtCarryDay.getValue().toString().replaceAll("-", ""));

        if (txtYears.isEditable() && txtYears.getText().isEmpty()) {// 设置操作选择年可编辑, 且文本框内容为空
            Platform.runLater(() -> {//显示错误提示
                lbAlert.setText("年输入框不能为空");
                lbAlert.requestFocus();
            });

            return false;
        }

        // External ID and name are only copied for external assets; otherwise the copy keeps the
        // values loaded from the common portfolio.
        if (cbExternalAsset.isSelected()) {
            // 外部账户
            portfolioUpdate.setExternalId(txtExternalId.getText());
            portfolioUpdate.setExternalName(txtExternalName.getText());
        }

        // An MException from any step skips the steps after it, so the common portfolio is only
        // refreshed once the service update has gone through.
        try {
            //更新子基金||子证券账户
            updateSubFund(f);
            updateSubSec(s);
            portfolioUpdate.update(portfolioModel.getCommonPortfolio(), true);
            portfolioMng.updatePortfolio(portfolioUpdate);
            portfolioModel.getCommonPortfolio().update(portfolioUpdate);
        } catch (MException e) {
            logger.error(e,e);
            // The message is shown by focusing lbAlert, so the focus listener from bind clears it
            // once focus moves away.
            Platform.runLater(() -> {
                lbAlert.setText(e.getMessage());
                lbAlert.requestFocus();
            });
            return false;
        }

        //成功  3秒后自动消失
        labSuccess.setVisible(true);
        // A single keyframe at 3000 ms hides the success label; with one cycle and no reverse it
        // runs once.
        Timeline animation = new Timeline(
                new KeyFrame(
                        Duration.millis(3000),
                        event -> labSuccess.setVisible(false),
                        new KeyValue[0]
                )
        );
        animation.setCycleCount(1);
        animation.setAutoReverse(false); //设置为false，提示3s后消失
        animation.play();
        return true;
    }
    /**
     * When the fund verify flag changed, fetches all sub fund accounts of this portfolio under
     * "CCS" and updates each one, keeping its own status and applying the new verify flag.
     */
    private void updateSubFund(boolean f) throws MException {
        PAccount.SubFundAccnt.Builder newBuilder = PAccount.SubFundAccnt.newBuilder();
        newBuilder.setPortfolioId(portfolioUpdate.getId());

        if(f){
            List<PAccount.SubFundAccnt> subFundAccountList = fundAccountApi.getSubFundAccountList("CCS",newBuilder.build());
            for(PAccount.SubFundAccnt item:subFundAccountList){
                portfolioMng.updateSubFundAccnt(item, "CCS", item.getStatus(), portfolioUpdate.getIsVerifyFund());
            }
        }


    }

    /**
     * When the security verify flag changed, fetches the portfolio's sub security accounts under
     * "CCS" and passes the whole list to the service in one call together with the new verify
     * flag.
     */
    private void updateSubSec(boolean s) throws MException {
        PAccount.SubSecAccnt.Builder secBuilder = PAccount.SubSecAccnt.newBuilder();
        secBuilder.setPortfolioId(portfolioUpdate.getId());
        if(s){
            List<PAccount.SubSecAccnt> subSecAccounts = secAccountApi.getSubSecAccounts("CCS",secBuilder.build());
            portfolioMng.updateSubSecAccnts(subSecAccounts, portfolioUpdate.getIsVerifySecu(), -1, "CCS");
        }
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
     * Exposes the working copy, which holds the edits, including unsaved ones.
     */
    public Portfolio getPortfolioUpdate() {
        return portfolioUpdate;
    }

    public void setPortfolioUpdate(Portfolio portfolioUpdate) {
        this.portfolioUpdate = portfolioUpdate;
    }
}
