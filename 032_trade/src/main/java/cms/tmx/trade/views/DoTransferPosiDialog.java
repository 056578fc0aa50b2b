/*
 * Provides a dialog for moving a quantity of one security, chosen through auto-completion over
 * reference data, to or from a fund account's security account by calling the router transfer
 * service. Picking a suggestion triggers onSecurityChange and doChange, which record the chosen
 * item's market in codeMarket. isOK validates the inputs, finds the matching security account in
 * the margin account map and sends a TransSecurityReq, then reports the result in an alert. The
 * caller must set accntInfo and direct before OK is pressed, and isOK returns false on every path.
 */
package cms.tmx.trade.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.control.search.Search;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.http.statement.api.RouterTransServiceApi;
import cms.tmx.http.statement.api.TransSecurityReq;
import cms.tmx.http.statement.api.TransSecurityResp;
import cms.tmx.query.current.models.MarginAccountMap;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.Collection;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 证券转账对话框
 *
 */
public class DoTransferPosiDialog extends DialogObj {

    private final static Logger logger = LogManager.getLogger(TransferPosiDialog.class);

    @FXML
    private Label lb;

    @FXML
    private TextField txtCode;

    @FXML
    private TextField txtQty;

    @Inject
    private RouterTransServiceApi routerApi;

    @Inject
    private MarginAccountMap accountMap;

    @Inject
    private MxAlert mAlert;

    /**
     * Supplies the investor id and counter id; isOK reads it outside any try block, so it must be
     * set first.
     */
    private FundAccount accntInfo;

    /**
     * Forwarded unchanged into the request's direct field.
     */
    private int direct;

    @Inject
    protected MEventService es;

    protected AutoCompletion<RefItem> autoCompletionNormal;

    protected SecSuggest spCode = new SecSuggest();

    private SecConverter secCvt;

    @Inject
    protected MObjFactory of;

    @Inject
    protected IRefDataMng refMng;

    /**
     * Stays null until a suggestion is chosen, and isOK refuses to send a request while it is
     * empty.
     */
    private String codeMarket;
    
    /**
     * Filled during isOK with the security account whose exchange matches codeMarket.
     */
    private String secAccntId;

    /**
     * The suggestion pool takes reference items of the four categories STOCK, BOND, FUND and REPO;
     * subclasses may override this to change the pool.
     */
    protected Collection<RefItem> getRefItems() {
        Collection<RefItem> items = refMng.getItems(new String[] { "STOCK", "BOND",
                "FUND", "REPO" });
        return items;
    }

    @FXML
    private void initialize() {
        // Quantity accepts digits only, up to 9 characters, so it stays within the int that isOK
        // parses.
        txtQty.setTextFormatter(new MxFormatter("[0-9]*", 9));

        // The converter is created before binding because Search.bindAutoCompletion takes it as an
        // argument.
        secCvt = of.create(SecConverter.class);
        spCode.setAllSuggestions(getRefItems());
        autoCompletionNormal = Search.bindAutoCompletion(txtCode, spCode, secCvt);
        // onSecurityChange is queued with runLater, so it runs after the current change
        // notification has finished.
        autoCompletionNormal.changedProperty().addListener((ob, oldV, newV) -> Platform.runLater(() -> onSecurityChange(txtCode,newV)));

        // Codes are limited to letters and digits, at most 6 characters.
        txtCode.setTextFormatter(new TextFormatter<String>(new SecFilter("[A-Za-z0-9]*", 6)));
        // loseFocus is empty here, so focus changes do nothing unless a subclass overrides it.
        txtCode.focusedProperty().addListener((ob, old, newV) -> {
            loseFocus(newV);
        });
    }

    protected void onSecurityChange(TextField txtCode, String newText) {
        this.txtCode.setText(txtCode.getText());
        RefItem refItem = null;

        // A chosen suggestion travels in the field's user data; any other value is treated as
        // typed text with no item.
        Object obj = txtCode.getUserData();
        if (obj instanceof RefItem) {
            refItem = RefItem.class.cast(obj);
        }
        long beginChange = System.currentTimeMillis();
        doChange(refItem, newText);

        logger.info("dochange:" + (System.currentTimeMillis() - beginChange));
    }

    public void doChange(RefItem refItem, String newText) {
        // The market is only set when a reference item is chosen; typed text clears it.
        if (refItem != null) {
            txtCode.setText(refItem.getCode());
            codeMarket = refItem.getMarket();
        } else {
            codeMarket = null;
        }

        // selectEnd followed by deselect leaves the caret after the code with nothing highlighted.
        txtCode.selectEnd();
        txtCode.deselect();
    }

    protected void loseFocus(Boolean val) {
    }

    /**
     * 证券划转实现方法
     */
    public boolean isOK(ButtonType bt) {
        // Checks run in this order: empty quantity, code empty, then quantity positive; for
        // example, quantity "000" with code "600000" parses to 0 and triggers the
        // greater-than-zero warning.
        if (txtQty.getText().isEmpty()) {
            mAlert.alert(Alert.AlertType.WARNING, "划转数量不能为空");
            return false;
        }

        String secCode = txtCode.getText();
        // Parsed before the code check; the field's formatter keeps it within the int range.
        int amt = Integer.valueOf(txtQty.getText());

        if (StringUtils.isEmpty(secCode)) {
            mAlert.alert(Alert.AlertType.WARNING, "证券代码不能为空");
            return false;
        }

        if (amt <= 0) {
            mAlert.alert(Alert.AlertType.WARNING, "划转数量应大于零");
            return false;
        }

        List<SecAccount> secAccntList;
        
        String investorId = accntInfo.getInvestId(); //资金账户
        CcsFundAccount fundAccount = accountMap.getFundAcc(investorId);
        
        // Cleared on every call, so an account found in an earlier attempt is not reused.
        this.secAccntId = null;
        if (fundAccount != null) {
            try {
                // If this lookup throws MException, the trace is printed and the request still
                // goes out with a null security account id.
                secAccntList = accountMap.getAccountMap().get(fundAccount);
                //证券账户
                if (!secAccntList.isEmpty()) {
                    // If several security accounts match the market, the last one wins. With no
                    // match, the id stays empty.
                    secAccntList.forEach(e->{
                        // When codeMarket is null, equals never matches, so the id stays null.
                        if(e.getExchange().getRaw().equals(this.codeMarket)){
                            this.secAccntId = e.getInverstorSecId();
                        }
                    });
                }
            } catch (MException e1) {
                e1.printStackTrace();
            }
        }

        String tradePlatformId = accntInfo.getCounterId(); //交易平台

        try {
            TransSecurityReq req = new TransSecurityReq();
            req.setAccntId(investorId);
            // The investor id serves as both the account id and the cash account id.
            req.setCashAccntId(investorId);
            req.setTradePlatformId(tradePlatformId);
            req.setSecAccntId(secAccntId);
            req.setMarket(codeMarket);
            req.setSecCode(secCode);
            req.setTransAmt(amt);
            req.setDirect(direct);

            // The request is built first, but nothing is sent when the market is missing, which
            // happens when the code was typed rather than picked.
            if(StringUtils.isEmpty(this.codeMarket)) {
            	mAlert.alert(Alert.AlertType.WARNING, "行情市场为空，请到下方持仓中进行划转操作" );
            	return false;
            }

            TransSecurityResp resp = routerApi.doTransPosi(req);
            // Only code 1 counts as success; any other code shows a failure message.
            if (resp.getCode() == 1) {
                mAlert.alert(Alert.AlertType.INFORMATION, "划转成功，编号：" + resp.getSerialNo());
                logger.info("证券划转成功，编号:" + resp.getSerialNo());
                // Both fields are cleared after a success, ready for the next transfer.
                this.txtCode.clear();
                this.txtQty.clear();
            } else {
                mAlert.alert(Alert.AlertType.ERROR, "划转失败，返回码：" + resp.getCode());
                logger.info("证券划转失败，返回码:" + resp.getCode());
            }

        } catch (Exception | MException e) {
            logger.error("证券划转异常", e);
            mAlert.alert(Alert.AlertType.ERROR, "划转失败，" + e.getMessage());
            logger.info("证券划转失败，原因:" + e.getMessage());
        }
        return false;
    }

    public Label getLb() {
        return lb;
    }

    public void setLb(Label lb) {
        this.lb = lb;
    }

    public FundAccount getAccntInfo() {
        return accntInfo;
    }

    /**
     * Must be called before isOK, which reads the investor and counter ids from this account.
     */
    public void setAccntInfo(FundAccount accntInfo) {
        this.accntInfo = accntInfo;
    }

    public int getDirect() {
        return direct;
    }

    public void setDirect(int direct) {
        this.direct = direct;
    }
}
