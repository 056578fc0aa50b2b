/*
 * Lets the user pick a margin fund account, download an Excel template, and upload a filled-in
 * sheet of positions to move into that account as pledged collateral. On startup it loads
 * reference items for stocks, funds and bonds and indexes them by market and code, so each
 * uploaded row can be checked against a known instrument. An upload reads the sheet, checks every
 * non-blank row column by column, and publishes the resulting list on the upload-position topic.
 * Confirm then publishes the selected account on the pledge-in-file topic. The selected account is
 * also exposed to other listeners through the get-account-file event.
 */
package cms.tmx.margin.view;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.control.utils.ImportExcel;
import cms.tmx.core.IUIService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.http.api.ObInstrument;
import cms.tmx.http.api.strategy.dto.ObPosAccnt;
import cms.tmx.http.api.strategy.dto.ObPositionMargin;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

import javax.inject.Inject;

public class MarginBatchTransferFilePart extends MxPart {

    @Inject
    private FundAccountMngServiceImpl accntModel;
    @Inject
    private MEventService            es;
    @Inject
    protected IUIService uiService;
    @Inject
    private MxAlert                  alert;
    @Inject
    private IRefDataMng              refMng;
    @FXML
    private ComboBox<FundAccount> cmbFund;
    @FXML
    private ComboBox<String>      cmbType;
    @FXML
    private TextField             txtSide;
    @FXML
    private Button                btnConfirm;

    private static final String PLEDGE_IN    = "担保品划入";
    private static final String SIDE_IN      = "普通账号 --> 信用账号";
    private static final String XLSX         = ".xlsx";
    private static final String XLS          = ".xls";
    private static final String DELIMITER    = ",";
    private static final List<String> SIDES  = Arrays.asList(PLEDGE_IN);

    /**
     * Every reference item returned at startup, in load order; mapItem is built from it.
     */
    private List<RefItem> refList            = new LinkedList<>();
    /**
     * Index of reference items keyed "market,code", for example "XSHE,000001"; checkAndImport
     * looks up each row's market and security code here.
     */
    private Map<String, RefItem> mapItem     = new ConcurrentHashMap<>();
    /**
     * Backing list of cmbFund, filled only with accounts that pass the counter-id filter in
     * initValue.
     */
    private ObservableList<FundAccount> fundAccounts = FxUtils.newList();

    @FXML
    private void initialize() {
        // The listeners must be registered before initValue selects the first account, so that
        // this selection already fires the account-change event.
        addListener();
        initValue();
        initRefItem();
    }

    private void addListener() {
        // Answers get-account-file requests by writing the selected account's invest id into the
        // received event; if no account is selected, the event is left untouched.
        es.subscribe(MxTopic.GET_ACCNT_FILE, e -> {
            if (cmbFund.getSelectionModel().getSelectedItem() != null) {
                e.put(MxDict.FUND_ACCOUNT, cmbFund.getSelectionModel().getSelectedItem().getInvestId());
            }
        });

        // Every change of the selected account, including the first selection made in initValue,
        // is announced with no payload.
        cmbFund.getSelectionModel().selectedItemProperty()
            .addListener((observable, oldValue, newValue) -> {
                es.sendEvent(MxTopic.CHANGE_ACCNT_FILE, null);
            });
    }

    private void initValue() {
        cmbType.setItems(FXCollections.observableList(SIDES));
        cmbType.getSelectionModel().select(0);
        // This view handles only pledge-in, so the type and direction fields are fixed and
        // disabled.
        cmbType.setDisable(true);
        txtSide.setText(SIDE_IN);
        txtSide.setDisable(true);

        // 过滤信用账号
        for (FundAccount fundAccount : accntModel.getMarginFundAccountList()) {
            // Keeps only accounts whose counter id equals this fixed value.
            if (Objects.equals("99999-02-02", fundAccount.getCounterId())) {
                fundAccounts.add(fundAccount);
            }
        }

        cmbFund.setItems(fundAccounts);
        if (!fundAccounts.isEmpty()) {
            // When the list is empty nothing is selected, and confirm then shows its error.
            cmbFund.getSelectionModel().select(0);
        }
    }

    @FXML
    private void down() {
        // The template is read from the classpath and handed to ExcelUtils.saveFile with a default
        // file name.
        InputStream fis = this.getClass().getClassLoader().getResourceAsStream("templete/templete.xlsx");
        try {
            ExcelUtils.saveFile(fis, "导入模板.xlsx");
        } catch (Exception e) {
            logger.error(e,e);
        } catch (MException e) {
            // An MException from saveFile is logged as a cancelled download rather than as an
            // error.
            logger.error("取消下载");
        }
    }

    @FXML
    private void upload() {
        FileChooser chooser = new FileChooser();
        // showOpenDialog returns null when the user cancels, and then nothing is read or sent.
        File file = chooser.showOpenDialog(null);
        if (file == null) {
            return;
        }
        try {
            // Any validation failure aborts the whole upload: its message is shown in an alert and
            // no event is sent.
            List<ObPositionMargin> list = checkAndImport(file);
            MEvent e = new MEvent();
            e.put("data", list);
            es.sendEvent(MxTopic.UPLOAD_POSITION, e);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    /**
     * 初始化参考数据
     */
    private void initRefItem() {
        Collection<RefItem> items = refMng.getItems(new String[] { "STOCK", "FUND", "BOND" });
        refList.addAll(items);
        for (RefItem item : refList) {
            // The first item for a given market and code is kept, and later duplicates are
            // ignored.
            String key = String.join(DELIMITER, item.getMarket(), item.getCode());
            RefItem ref = mapItem.get(key);
            if (ref == null) {
                mapItem.put(key, item);
            }
        }
    }

    /**
     * 校验和输入
     * @param file
     * @throws Exception
     */
    private List<ObPositionMargin> checkAndImport(File file) throws Exception {

        // endsWith is case-sensitive, so a name ending in ".XLSX" is rejected.
        if (!file.getPath().endsWith(XLSX) && !file.getPath().endsWith(XLS)) {
            throw new Exception("划转持仓导入失败，文件格式不正确");
        }
        List<List<String>> positions = ImportExcel.read(file.getPath());
        if (positions == null) {
            throw new Exception("划转失败，文件内容错误");
        }

        // 放掉标题行
        if (!positions.isEmpty()) {
            // The first row is the header, so data rows start at spreadsheet row 2; this is why
            // error messages report row + 2.
            positions.remove(0);
        }

        ObservableList<ObPositionMargin> list = FxUtils.newList();
        int row = 0;
        for (int i = 0 ; i < positions.size(); i++) {
            // 如果是空行，直接跳过
            row = i;
            // A row counts as blank when every cell is null or whitespace; a row with no cells
            // also matches, because 0 equals its size.
            int nullRow = 0;
            for (String v : positions.get(i)) {
                if (v == null || "".equals(v.trim())) {
                    nullRow++;
                }
            }
            if (nullRow == positions.get(i).size()) {
                continue;
            }

            // 不为空的话，进行校验
            ObPositionMargin item = new ObPositionMargin();
            ObInstrument instrument = new ObInstrument();
            for (int j = 0; j < positions.get(i).size(); j++) {

                if (positions.get(i).isEmpty()) {
                    continue;
                }

                String value = positions.get(i).get(j);
                // Cells are handled by column index, and any column past index 4 is ignored. A row
                // shorter than five cells leaves the missing fields unset instead of failing.
                switch (j) {
                    case 0:
                        // 资金账号
                        if (value.trim().isEmpty()) {
                            // For i = 0 the message names spreadsheet row 2, the first row after
                            // the header.
                            throw new Exception("导入失败，第" + (row + 2) + "行资金账号为空");
                        }
                        if (!RegexUtils.isFUND_ACCOUNT(value)) {
                            throw new Exception("导入失败 ，第" + (row + 2) + "行资金账号 " + value + "格式校验错误");
                        }
                        item.setInvestorId(value);
                        break;
                    case 1:
                        // 股东代码
                        if (value.trim().isEmpty()) {
                            throw new Exception("导入失败，第" + (row + 2) + "行股东代码为空");
                        }
                        if (!RegexUtils.isSTOCKHOLDER_CODE(value)) {
                            throw new Exception("导入失败 ，第" + (row + 2) + "行股东代码 " + value + "格式校验错误");
                        }
                        // The shareholder code is stored both on the item and in a new position
                        // account object.
                        item.setInverstorSecId(value);
                        ObPosAccnt obPosAccnt = new ObPosAccnt();
                        obPosAccnt.setSecAccntId(value);
                        item.setPosAccnt(obPosAccnt);
                        break;
                    case 2:
                        // 证券代码
                        if (value.trim().isEmpty()) {
                            throw new Exception("导入失败，第" + (row + 2) + "行证券代码为空");
                        }
                        if (!StringUtils.isNumeric(value)) {
                            throw new Exception("导入失败 ，第" + (row + 2) + "行证券代码 " + value + "错误");
                        }
                        // The market column needs this security code, so the code column must come
                        // before the market column.
                        instrument.setSecId(value);
                        break;
                    case 3:
                        // 市场代码
                        boolean flag = "".equals(value) || !"XSHG".equals(value) && !"XSHE".equals(value);
                        if (flag) {
                            throw new Exception("导入失败 ，第" + (row + 2) + "行市场代码错误");
                        }
                        // The key uses the same "market,code" format as mapItem. A pair not found
                        // among the loaded reference items fails the row.
                        String key = String.join(DELIMITER, value, instrument.getSecId());
                        RefItem ref = mapItem.get(key);
                        if (ref == null) {
                            throw new Exception("导入失败 ，第" + (row + 2) + "行" + instrument.getSecId() + value + "该品种不存在");
                        }
                        instrument.getMarket().setRaw(value);
                        // The security type and name come from the reference item, not from the
                        // sheet.
                        instrument.setSecType(ref.getType());
                        instrument.setSymbol(ref.getName());
                        break;
                    case 4:
                        // 划转持仓数量,需要校验
                        if (value.isEmpty()) {
                            value = "0";
                        }
                        BigDecimal b1;
                        try {
                            b1 = new BigDecimal(value);
                        } catch (Exception e) {
                            logger.error("import failed",e);
                            throw new Exception("导入失败 ，第" + (row + 2) + "行" + instrument.getSecId() + " 划转数量必须为整数，且不大于9位");
                        }
                        // Normalising through BigDecimal lets numeric text in forms such as "1E+2"
                        // reach the checks below as "100".
                        value = b1.toString();
                        boolean isDouble = StringUtils.isDouble(value);
                        if (isDouble) {
                            // A fractional quantity such as "12.5" gives 12.5 % 1 = 0.5 > 0, so it
                            // is rejected below.
                            if (Double.parseDouble(value) % 1 > 0) {
                                isDouble = false;
                            }
                            value = String.valueOf(StringUtils.parseLong(value));
                        }
                        boolean isInteger = StringUtils.isInt(value);
                        // The length check works on the digit string, so 1234567890 (10
                        // characters) is rejected while 999999999 passes.
                        boolean tooLong = value.length() > 9;
                        // 校验数量是否为整数，且不能超过9位数字
                        if (!isDouble || tooLong || !isInteger) {
                            throw new Exception("导入失败 ，第" + (row + 2) + "行" + instrument.getSecId() + " 划转数量必须为整数，且不大于9位");
                        } else {
                            item.setSecTransfer(StringUtils.parseLong(value));
                            break;
                        }
                }
            }
            // The instrument is attached after all cells are read, so the market and type set in
            // column 3 end up on the item.
            item.setInstrument(instrument);
            list.add(item);
        }
        return list;
    }

    @FXML
    private void confirm() {
        FundAccount fundAccount = cmbFund.getSelectionModel().getSelectedItem();
        if (fundAccount == null) {
            alert.alert(Alert.AlertType.ERROR, "请选择要划转的信用账号");
            return;
        }

        MEvent e = new MEvent();
        // Unlike the get-account-file reply, which carries only the invest id, this event carries
        // the whole FundAccount object.
        e.put(MxDict.FUND_ACCOUNT, cmbFund.getSelectionModel().getSelectedItem());
        es.sendEvent(MxTopic.PLEDGE_IN_FILE, e);
    }
}
