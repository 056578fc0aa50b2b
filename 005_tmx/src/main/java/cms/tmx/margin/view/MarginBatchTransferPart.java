/*
 * Drives the manual collateral-transfer screen, where the user picks a margin fund account and a
 * direction, pledge-in or pledge-out. Changing the direction updates the direction text and button
 * label, and shows either the normal-account or the credit-account position part. Select-all and
 * confirm publish events chosen by the current direction, and confirm also carries the selected
 * account. Other parts can read the selected account's invest id through the get-account event,
 * and are told of account changes through the change-account event.
 */
package cms.tmx.margin.view;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.IUIService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.FundAccount;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.models.FundAccountMngServiceImpl;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import javax.inject.Inject;

public class MarginBatchTransferPart extends MxPart {

    @Inject
    private FundAccountMngServiceImpl accntModel;
    @Inject
    private MEventService            es;
    @Inject
    protected IUIService uiService;
    @Inject
    private MxAlert                  alert;

    @FXML
    private ComboBox<FundAccount> cmbFund;
    @FXML
    private ComboBox<String>      cmbType;
    @FXML
    private TextField             txtSide;
    @FXML
    private Button                btnConfirm;

    private static final String   CONFIRM_IN   = "确定划入";
    private static final String   CONFIRM_OUT  = "确定划出";

    private static final String PLEDGE_IN    = "担保品划入";
    private static final String PLEDGE_OUT   = "担保品划出";
    private static final String SIDE_IN      = "普通账号 --> 信用账号";
    private static final String SIDE_OUT     = "信用账号 --> 普通账号";
    private static final List<String> SIDES  = Arrays.asList(PLEDGE_IN, PLEDGE_OUT);

    /**
     * Part ids passed to uiService.showPart; pledge-in shows the normal position part, and
     * pledge-out shows the credit position part.
     */
    private static final String NORMAL_POSITION = "cms.tmx.margin.part.pledge.normal.positionQueryPart";
    private static final String CREDIT_POSITION = "cms.tmx.margin.part.pledge.positionQueryPart";

    private ObservableList<FundAccount> fundAccounts = FxUtils.newList();

    @FXML
    private void initialize() {
        // The listeners are attached first, so the first selections made in initValue already set
        // the labels, show the matching part and announce the account.
        addListener();
        initValue();
    }

    private void addListener() {
        cmbType.getSelectionModel().selectedItemProperty()
            .addListener((observable, oldValue, newValue) -> {
                // Values other than the two known directions, such as a cleared selection, leave
                // the labels and shown part unchanged.
                if (Objects.equals(newValue, PLEDGE_IN)) {
                    txtSide.setText(SIDE_IN);
                    btnConfirm.setText(CONFIRM_IN);
                    uiService.showPart(NORMAL_POSITION);
                } else if (Objects.equals(newValue, PLEDGE_OUT)) {
                    txtSide.setText(SIDE_OUT);
                    btnConfirm.setText(CONFIRM_OUT);
                    uiService.showPart(CREDIT_POSITION);
                }
            });
        es.subscribe(MxTopic.GET_ACCNT, e -> {
            if (cmbFund.getSelectionModel().getSelectedItem() != null) {
                // The invest id is written into the requesting event only when an account is
                // selected.
                e.put(MxDict.FUND_ACCOUNT, cmbFund.getSelectionModel().getSelectedItem().getInvestId());
            }
        });
        cmbFund.getSelectionModel().selectedItemProperty()
            .addListener((observable, oldValue, newValue) -> {
                es.sendEvent(MxTopic.CHANGE_ACCNT, null);
            });



    }

    private void initValue() {
        cmbType.setItems(FXCollections.observableList(SIDES));
        // Selecting index 0 makes pledge-in the starting direction and fires the listener above.
        cmbType.getSelectionModel().select(0);

        // 过滤信用账号
        for (FundAccount fundAccount : accntModel.getMarginFundAccountList()) {
            // Only accounts whose counter id equals this fixed value are listed.
            if (Objects.equals("99999-02-02", fundAccount.getCounterId())) {
                fundAccounts.add(fundAccount);
            }
        }

        cmbFund.setItems(fundAccounts);
        if (!fundAccounts.isEmpty()) {
            cmbFund.getSelectionModel().select(0);
        }
    }

    @FXML
    private void selectAll() {
        String type = cmbType.getSelectionModel().getSelectedItem();
        if (Objects.equals(type, PLEDGE_IN)) {
            uiService.showPart(NORMAL_POSITION);
            es.sendEvent(MxTopic.NORMAL_SELECT_ALL, null);
        } else if (Objects.equals(type, PLEDGE_OUT)){
            uiService.showPart(CREDIT_POSITION);
            es.sendEvent(MxTopic.MARGIN_SELECT_ALL, null);
        }
    }

    @FXML
    private void confirm() {
        FundAccount fundAccount = cmbFund.getSelectionModel().getSelectedItem();
        if (fundAccount == null) {
            // Without an account, no transfer event is sent.
            alert.alert(Alert.AlertType.ERROR, "请选择要划转的信用账号");
            return;
        }

        String type = cmbType.getSelectionModel().getSelectedItem();
        MEvent e = new MEvent();
        e.put(MxDict.FUND_ACCOUNT, cmbFund.getSelectionModel().getSelectedItem());
        // The event topic follows the current direction; if no direction is selected, nothing is
        // sent.
        if (Objects.equals(type, PLEDGE_IN)) {
            es.sendEvent(MxTopic.PLEDGE_IN, e);
        } else if (Objects.equals(type, PLEDGE_OUT)) {
            es.sendEvent(MxTopic.PLEDGE_OUT, e);
        }
    }
}
