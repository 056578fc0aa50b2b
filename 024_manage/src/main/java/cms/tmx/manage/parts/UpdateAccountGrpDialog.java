/*
 * Edits an existing account group: its name, party, group type, an optional classification scheme
 * and its member accounts. initialize wires the table and combo boxes, binds controls
 * bidirectionally to the AccountGroup (so setAccountGroup must be called first), then loads
 * members, candidate accounts and schemes on the injected executor, pushing UI changes back
 * through Platform.runLater. Membership edits change mlist (the table rows) and accntSet together,
 * while accntOldSet keeps the members loaded from the server. isOK saves the group and then sends
 * only the difference between those two sets as add and delete requests.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.search.BaseAutoCompletion;
import cms.tmx.control.search.BaseSuggestion;
import cms.tmx.control.search.Search;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.entity.Account;
import cms.tmx.entity.AccountGroup;
import cms.tmx.entity.SecClassify;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxListUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.AccountGrpMngServiceImpl;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.PartyMngServiceImpl;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 修改账户组Dialog
 */
public class UpdateAccountGrpDialog extends DialogObj {
    @FXML
    private TextField txtName;
    @FXML
    private ComboBox<String> cmbParty;
    @FXML
    private ComboBox<Account> cmbAccnt;
    @FXML
    private TableView<Account> tableAccnt;
    @FXML
    private Label lbMessage;
    @FXML
    private Label lbNameErr;
    @FXML
    private Label lbPartyErr;
    @FXML
    private TableColumn<Account, String> account;
    @FXML
    private TableColumn<Account, HBox> colOperate;
    @FXML
    private AccountGrpMngServiceImpl accntService;
    @FXML
    private Button btnAdd;
    @FXML
    private ComboBox<MxNode> cmbType;
    @FXML
    private CheckBox cboxClassifyType;
    @FXML
    private TextField txtClassifyId;
    @FXML
    private Label lbClassifyErr;
    @Inject
    private AccountMngServiceImpl accountMng;
    @Inject
    private AccountGrpMngServiceImpl accountGrpMng;
    @Inject
    private MObjFactory of;
    @Inject
    private ExecutorService exe;
    @Inject
    private PartyMngServiceImpl partyMng;

    private AccountGroup accountGroup;
    /**
     * Candidate accounts keyed by investor id, used by AccountConverter.fromString to turn typed
     * text back into an Account; a later account with the same id replaces the earlier one.
     */
    private Map<String, Account> mapAccnt = new HashMap<>();
    private MxList<Account> mlist = new MxList<>();
    /**
     * Current membership; compared with accntOldSet in isOK, so it must change together with the
     * table rows.
     */
    private Set<Account> accntSet = new HashSet<>();
    /**
     * Membership as loaded by initDefaultValues; nothing changes it afterwards.
     */
    private Set<Account> accntOldSet = new HashSet<>();
    /**
     * Candidate accounts for the account combo box and its suggestions; the combo box shows this
     * list directly.
     */
    private ObservableList<Account> accntList = FXCollections.observableList((List<Account>) new LinkedList<Account>());
    private static final Logger logger = LogManager.getLogger(UpdateAccountGrpDialog.class);

    /**
     * Account suggestions sorted by investor id and matched by substring, e.g. typing 123 matches
     * 0012345; empty text matches every account because indexOf returns 0.
     */
    private BaseSuggestion<Account> suggestAccnt = new BaseSuggestion<Account>() {
        private Comparator<Account> cp = new Comparator<Account>() {
            @Override
            public int compare(Account o1, Account o2) {
                return o1.getInvestorId().compareTo(o2.getInvestorId());
            }

        };

        protected Comparator<Account> getComparator() {
            return cp;
        }

        @Override
        protected boolean isMatch(Account si, BaseAutoCompletion.ISuggestionRequest req) {
            if (si.getInvestorId().indexOf(req.getUserText()) != -1) {
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Scheme suggestions sorted by ascending numeric scheme id and matched by substring of the
     * scheme name.
     */
    private BaseSuggestion<SecClassify> suggestSecClassify = new BaseSuggestion<SecClassify>() {
        private Comparator<SecClassify> cp = new Comparator<SecClassify>() {
            @Override
            public int compare(SecClassify o1, SecClassify o2) {
                if (o1.getSecClassifyId() < o2.getSecClassifyId())
                    return -1;
                else if (o1.getSecClassifyId() == o2.getSecClassifyId())
                    return 0;
                else if (o1.getSecClassifyId() > o2.getSecClassifyId())
                    return 1;
                else
                    return 0;
            }
        };

        protected Comparator<SecClassify> getComparator() {
            return cp;
        }

        @Override
        protected boolean isMatch(SecClassify si, BaseAutoCompletion.ISuggestionRequest req) {
            if (si.getSecClassifyName().indexOf(req.getUserText()) != -1) {
                return true;
            } else {
                return false;
            }
        }
    };

    @FXML
    public void initialize() throws MException {
        // The table is bound to mlist before the background load fills it, and initValues precedes
        // bind so the checkbox listener already exists when the binding pushes the group's
        // classifyType into the checkbox.
        createTableView();
        initValues();
        bind();
        // Server calls run off the FX thread; initialize returns before any data has arrived.
        exe.execute(() -> initDefaultValues());
    }

    /**
     * 初始化默认值
     */
    private void initDefaultValues() {
        try {
            // 初始化账户
            List<Account> accounts = accountGrpMng.GetAccountGroupDetails(accountGroup.getId());
            // Both sets start equal, so isOK sends nothing unless the user changes membership.
            accntOldSet.addAll(accounts);
            accntSet.addAll(accounts);
            String partyId = accountGroup.getPartyId();
            List<Account> listAccount = accountMng.getAccountListByParty(partyId,
                    PCommon.AssignType.ALL,
                    PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_OFFSPRING);
            // Candidates are the party's offspring accounts plus its own accounts; the two lists
            // are concatenated without removing duplicates.
            listAccount.addAll(accountMng.getAccountListByParty(partyId,
                    PCommon.AssignType.ALL,
                    PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_ONE));
            Platform.runLater(() -> {
                mlist.addAll(accounts);
                for (Account ext : listAccount) {
                    accntList.add(ext);
                    mapAccnt.put(ext.getInvestorId(), ext);
                }
                // Iterates over a copy because rows are removed from mlist during the loop.
                // Members that are not among the party's candidates leave the table only; they
                // stay in accntSet and accntOldSet, so isOK sends no delete for them.
                for (Account item : new LinkedList<>(mlist.getList())) {
                    if (!MxListUtils.has(accntList, item))
                        mlist.remove(item);
                }
                suggestAccnt.addPossibleSuggestions(accntList);
            });

            // 初始化 分类方案
            List<String> partyIds = new LinkedList<>();
            // Schemes are collected for the group's party and all of its offspring parties.
            partyMng.getPartyList(partyId, PHierarchy.GetHierarchyReq.Option.GET_OFFSPRING).forEach(item -> {
                partyIds.add(item.getId());
            });
            partyIds.add(partyId);
            List<SecClassify> classifyList = new LinkedList<>();
            classifyList.addAll(accountGrpMng.getSecClassifyList(partyIds));
            // The stored scheme id is a string compared with the numeric id's string form, e.g.
            // "7" matches id 7; the first match fills the field text and stores the SecClassify as
            // user data, which the validity check and isOK read.
            if (!accountGroup.getClassifyId().isEmpty()) {
                for (SecClassify item : classifyList) {
                    if (accountGroup.getClassifyId().equals(String.valueOf(item.getSecClassifyId()))) {
                        Platform.runLater(() -> {
                            txtClassifyId.setUserData(item);
                            txtClassifyId.setText(item.getSecClassifyName());
                        });
                        break;
                    }
                }
            }
            suggestSecClassify.setAllSuggestions(classifyList);
        } catch (MException e) {
            // A failure at any step skips the remaining steps; the message is shown and logged.
            lbMessage.setText(e.getMessage());
            logger.error(e, e);
        }
    }

    /**
     * 绑定 组件的 属性
     */
    private void bind() {
        txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9\\u4E00-\\u9FA5]*", 20));
        // Bidirectional bindings write edits straight into accountGroup, which isOK then sends as
        // is.
        txtName.textProperty().bindBidirectional(accountGroup.nameProperty());
        cboxClassifyType.selectedProperty().bindBidirectional(accountGroup.classifyTypeProperty());
        cmbParty.valueProperty().bindBidirectional(accountGroup.partyNameProperty());
        cmbType.valueProperty().bindBidirectional(accountGroup.grpTypeProperty());
        //检测账户组名
        registerCheck(lbNameErr, txtName.textProperty().isNotEmpty());
        //检测分类方案
        registerCheck(lbClassifyErr,
                Bindings.createBooleanBinding(
                        () -> {
                            // Invalid only when a scheme is required, the field has lost focus and
                            // no suggested SecClassify is stored; e.g. a ticked box plus typed
                            // text never picked from the list fails once the user leaves the
                            // field.
                            if (cboxClassifyType.selectedProperty().get() && !txtClassifyId.focusedProperty().get() && txtClassifyId.getUserData() == null) {
                                return false;
                            }
                            return true;
                        }, txtClassifyId.focusedProperty(), txtClassifyId.textProperty(), cboxClassifyType.selectedProperty()));
    }

    /**
     * 初始化combobox的值
     */
    private void initValues() {
        // Group-type choices come from the node factory; bind later ties cmbType to the group's
        // type.
        MxNode node = MxNodeFactory.create("grp_type", "2");
        cmbType.setItems(node.getNodes());
        Search.bindAutoCompletion(cmbAccnt.getEditor(), suggestAccnt, new AccountConverter())
                .setPrefWidth(cmbAccnt.getPrefWidth());
        Search.bindAutoCompletion(txtClassifyId, suggestSecClassify)
                .setPrefWidth(txtClassifyId.getPrefWidth());
        cmbParty.getEditor().setTextFormatter(new MxFormatter("[A-Za-z0-9\\u4E00-\\u9FA5]*", 20));
        // Account search accepts digits only.
        cmbAccnt.getEditor().setTextFormatter(new MxFormatter("[0-9]+", 16));
        cmbAccnt.setConverter(new AccountConverter());
        cmbAccnt.setItems(accntList);
        // Enables the scheme field only while the checkbox is ticked; a null value counts as
        // unticked.
        cboxClassifyType.selectedProperty().addListener((o, ov, nv) -> {
            if (nv != null && nv) {
                txtClassifyId.setDisable(false);
            } else {
                txtClassifyId.setDisable(true);
            }
        });
    }

    /**
     * 创建tableView 并绑定内容
     */
    private void createTableView() {
        account.setCellValueFactory(data -> {
            return data.getValue().investorIdProperty();
        });
        // Each row's operate cell is a new HBox holding a delete label tied to that row's Account.
        colOperate.setCellValueFactory(data -> {
            return setOperate(data.getValue());
        });
        tableAccnt.setPlaceholder(new Label());
        tableAccnt.setItems(mlist.getList());
    }

    /**
     * 刷新tableView
     *
     * @throws MException
     */
    public void refreshTable() throws MException {
        Account account = cmbAccnt.getSelectionModel().getSelectedItem();
        // A null selection gets the same already-exists message as a duplicate; duplicates are
        // checked against the table rows.
        if (null == account || MxListUtils.has(mlist.getList(), account)) {
            lbMessage.setStyle("-fx-text-fill:red");
            lbMessage.setText("该账户已存在");
        } else {
            // Adds to both the table and accntSet; re-adding a deleted original member restores
            // it, so isOK sends neither add nor delete for it.
            mlist.add(account);
            accntSet.add(account);
            lbMessage.setText("");
        }
    }

    /**
     * 添加到tableView
     *
     * @throws MException
     */
    @FXML
    private void add() throws MException {
        // The combo value comes from AccountConverter, so text that is not a known investor id
        // gives null and stops here.
        if (cmbAccnt.getValue() == null) {
            lbMessage.setStyle("-fx-text-fill:red");
            lbMessage.setText("请添加正确的账户");
            return;
        }
        refreshTable();
    }

    /**
     * 设置tableView中删除功能Label的style以及事件
     *
     * @param ap
     * @return ReadOnlyObjectWrapper<HBox>
     */
    private ReadOnlyObjectWrapper<HBox> setOperate(Account ap) {
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER);
        Label lbIn = new Label("删除");
        lbIn.setTextFill(Color.ORANGERED);
        lbIn.setStyle("-fx-cursor:hand;-fx-font-size: 12px;-fx-alignment: center;-fx-pref-width: 45px; -fx-min-width:45px;");
        // Removing updates both the table and accntSet; an account added in this session and
        // removed again produces no request.
        lbIn.setOnMouseClicked(event -> {
            mlist.remove(ap);
            accntSet.remove(ap);
        });

        hBox.getChildren().add(0, lbIn);
        return new ReadOnlyObjectWrapper<>(hBox);
    }

    public boolean isOK(ButtonType bt) {
        try {
            //修改账户组分类方案
            if (cboxClassifyType.isSelected() && txtClassifyId.getUserData() != null && txtClassifyId.getUserData() instanceof SecClassify) {
                SecClassify s = SecClassify.class.cast(txtClassifyId.getUserData());
                accountGroup.setClassifyId(String.valueOf(s.getSecClassifyId()));
            }
            //修改账户组
            accountGrpMng.updateAccountGrp(accountGroup);
            List<Account> needAdd = new LinkedList<>();
            List<Account> needDel = new LinkedList<>();
            // Worked example: loaded {A,B} and current {B,C} give needAdd [C] and needDel [A]. Set
            // lookups rely on Account's equals and hashCode.
            for (Account obj : accntSet) {
                if (!accntOldSet.contains(obj)) {
                    needAdd.add(obj);
                }
            }
            for (Account old : accntOldSet) {
                if (!accntSet.contains(old)) {
                    needDel.add(old);
                }
            }
            // Each non-empty list goes out in one call with the group id and the raw group type.
            if (needAdd.size() > 0) {
                //向账户组中添加账户
                accountGrpMng.AssignAccountsToGroup(accountGroup.getId(),
                        accountGroup.getGrpType().getRaw(),
                        needAdd,
                        PCommon.Operation.OP_ADD);
            }
            if (needDel.size() > 0) {
                //从账户组中删除账户
                accountGrpMng.AssignAccountsToGroup(accountGroup.getId(),
                        accountGroup.getGrpType().getRaw(),
                        needDel,
                        PCommon.Operation.OP_DELETE);
            }
            return true;
        } catch (MException e) {
            // Logs the error, shows it on the FX thread and returns false.
            logger.error(e, e);
            Platform.runLater(() -> {
                lbMessage.setText(e.getMessage());
                lbMessage.requestFocus();
            });
            return false;
        }
    }

    public TextField getTxtName() {
        return txtName;
    }

    public void setTxtName(TextField txtName) {
        this.txtName = txtName;
    }

    public AccountGroup getAccountGroup() {
        return accountGroup;
    }

    public void setAccountGroup(AccountGroup accountGroup) {
        this.accountGroup = accountGroup;
    }

    /**
     * Converts between an Account and its investor id for the account combo box and its
     * completion.
     */
    class AccountConverter extends StringConverter<Account> {
        @Override
        public String toString(Account info) {
            if (info == null) {
                return "";
            }
            return String.format("%s", info.getInvestorId());
        }

        @Override
        public Account fromString(String string) {
            // mapAccnt is filled only after the background load, so lookups before then return
            // null.
            Account e = mapAccnt.get(string);
            if (e != null) {
                return e;
            }
            return null;
        }
    }
}
