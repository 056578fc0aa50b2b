/*
 * A JavaFX dialog controller for creating an account group. The user enters a name, picks a party,
 * optionally ticks a classification and picks one, chooses a group type, and collects accounts
 * into a table. initialize creates the AccountGroup entity and binds the form controls to its
 * properties. It then loads parties on the injected executor and posts them back to the FX thread.
 * Choosing a party reloads that party's accounts and classification suggestions, and drops table
 * rows the new party no longer owns. isOK saves the group, then assigns the table's accounts to
 * the id that comes back.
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
import cms.tmx.entity.Party;
import cms.tmx.entity.SecClassify;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxListUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.AccountGrpMngServiceImpl;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.PartyMngServiceImpl;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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
 * 资产组创建
 */
public class AddAccountGrpDialog extends DialogObj {

    @FXML
    private TextField txtName;

    @FXML
    private ComboBox<Party> cmbParty;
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
    private PartyMngServiceImpl partyMng;
    /**
     * Party to preselect once the party list arrives; it is read inside the posted FX task, so
     * setParty must run before that task for the preselection to apply.
     */
    private Party party;

    @Inject
    private AccountMngServiceImpl accountMng;
    @Inject
    private AccountGrpMngServiceImpl accountGrpMng;
    @Inject
    private MObjFactory of;
    @Inject
    private ExecutorService exe;

    private AccountGroup accountGroup;
    /**
     * Keyed by party name for PartyConverter.fromString, so two parties with the same name leave
     * only the one put last.
     */
    private Map<String, Party> mapParty = new HashMap<>();
    /**
     * Keyed by investor id for AccountConverter.fromString; it is added to on every party
     * selection and never cleared here.
     */
    private Map<String, Account> mapAccnt = new HashMap<>();
    /**
     * Holds the accounts chosen for the group; its list is the table's item source and is what
     * isOK assigns.
     */
    private MxList<Account> mlist = new MxList<>();
    private ObservableList<Party> listParty = FxUtils.newList();

    private static final Logger logger = LogManager.getLogger(AddAccountGrpDialog.class);

    /**
     * 公司 提示
     */
    private BaseSuggestion<Party> suggestParty = new BaseSuggestion<Party>() {
        private Comparator<Party> cp = new Comparator<Party>() {
            @Override
            public int compare(Party o1, Party o2) {

                // Orders party suggestions by id string, not by the displayed name.
                return o1.getId().compareTo(o2.getId());
            }
        };

        protected Comparator<Party> getComparator() {
            return cp;
        }

        @Override
        protected boolean isMatch(Party si, BaseAutoCompletion.ISuggestionRequest req) {
            // Case-sensitive substring match on the name, e.g. "Fund" matches "Alpha Fund"; empty
            // user text gives indexOf 0, so every party matches.
            if (si.getName().indexOf(req.getUserText()) != -1) {
                return true;
            }
            return false;
        }
    };

    /**
     * 安证 提示
     */
    private BaseSuggestion<SecClassify> suggestSecClassify = new BaseSuggestion<SecClassify>() {
        private Comparator<SecClassify> cp = new Comparator<SecClassify>() {
            @Override
            public int compare(SecClassify o1, SecClassify o2) {
                // Orders classification suggestions by ascending classification id.
                if (o1.getSecClassifyId() < o2.getSecClassifyId()) {
                    return -1;
                } else if (o1.getSecClassifyId() == o2.getSecClassifyId()) {
                    return 0;
                } else if (o1.getSecClassifyId() > o2.getSecClassifyId()) {
                    return 1;
                }
                return 0;
            }
        };

        protected Comparator<SecClassify> getComparator() {
            return cp;
        }

        @Override
        protected boolean isMatch(SecClassify si, BaseAutoCompletion.ISuggestionRequest req) {
            // Matches on the classification name, while the ordering uses the numeric id.
            if (si.getSecClassifyName().indexOf(req.getUserText()) != -1) {
                return true;
            }
            return false;
        }
    };

    /**
     * 账户 提示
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
            // Matches on investor id digits, e.g. typing "123" finds "0012345".
            if (si.getInvestorId().indexOf(req.getUserText()) != -1) {
                return true;
            }
            return false;
        }
    };

    @FXML
    public void initialize() throws MException {
        // The entity must exist before bind(), which binds control properties to it.
        accountGroup = of.create(AccountGroup.class);
        initValues();
        bind();
        createTableView();
        // Party loading runs on the injected executor so the dialog can open without waiting on
        // the service calls. The loaded parties and the preset selection are posted back to the FX
        // thread.
        exe.execute(() -> initDefaultValues());
    }


    private void initDefaultValues() {
        try {
            ObservableList<Party> loaded = FXCollections.observableArrayList();
            // Offspring parties of the user's party come first, then the user's own party is
            // appended; both calls run off the FX thread.
            loaded.addAll(partyMng.getPartyList(partyMng.getUserParty().getId(), PHierarchy.GetHierarchyReq.Option.GET_OFFSPRING));
            loaded.addAll(partyMng.getParty(partyMng.getUserParty().getId()));

            // listParty backs the combo's items, so it is filled on the FX thread; the names map
            // and suggestions are built from it in the same task.
            Platform.runLater(() -> {
                listParty.addAll(loaded);
                for (Party p : listParty) {
                    mapParty.put(p.getName(), p);
                }
                suggestParty.addPossibleSuggestions(listParty);

                cmbParty.getSelectionModel().select(party);
            });
        } catch (MException e) {
            // A load failure is only logged, leaving the party combo empty.
            logger.error(e, e);
        }
    }


    private void bind() {
        // Limits the name to ASCII letters, digits and CJK ideographs in the range U+4E00 to
        // U+9FA5, with 20 as the formatter's second argument.
        txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 20));
        txtName.textProperty().bindBidirectional(accountGroup.nameProperty());
        // partyId is bound one way and becomes "" when nothing is selected; because it is bound,
        // calling set on it elsewhere would throw.
        accountGroup.partyIdProperty()
                .bind(Bindings.createStringBinding(
                        () -> cmbParty.getSelectionModel().selectedItemProperty().getValue() == null ? "" :
                                cmbParty.getSelectionModel().selectedItemProperty().getValue().getId()
                        , cmbParty.getSelectionModel().selectedItemProperty()));
        cmbType.valueProperty().bindBidirectional(accountGroup.grpTypeProperty());
        cboxClassifyType.selectedProperty().bindBidirectional(accountGroup.classifyTypeProperty());

        // Each check pairs an error label with a condition that is true when the input is
        // acceptable.
        registerCheck(lbNameErr, txtName.textProperty().isNotEmpty());
        registerCheck(lbPartyErr, cmbParty.getSelectionModel().selectedItemProperty().isNotNull());
        // False only when the classification box is ticked, the field has lost focus and no
        // suggestion has been stored in its user data. Typing text without picking a suggestion
        // therefore still fails once focus leaves.
        registerCheck(lbClassifyErr, Bindings.createBooleanBinding(() -> {
            /**
             * 安证号
             */
            if (cboxClassifyType.selectedProperty().get()) {
                if (!txtClassifyId.focusedProperty().get()) {
                    if (txtClassifyId.getUserData() == null) {
                        return false;
                    }
                }
            }
            return true;
        }, txtClassifyId.focusedProperty(), txtClassifyId.textProperty(), cboxClassifyType.selectedProperty()));
    }

    private void initValues() {
        this.cmbParty.setItems(listParty);
        this.cmbParty.setConverter(new PartyConverter());
        // Only the party and account editors get a converter; the classification field keeps its
        // pick in user data, which is read later in the party listener and isOK.
        Search.bindAutoCompletion(cmbParty.getEditor(), suggestParty, new PartyConverter())
                .setPrefWidth(cmbParty.getPrefWidth());
        Search.bindAutoCompletion(txtClassifyId, suggestSecClassify)
                .setPrefWidth(txtClassifyId.getPrefWidth());
        Search.bindAutoCompletion(cmbAccnt.getEditor(), suggestAccnt, new AccountConverter())
                .setPrefWidth(cmbAccnt.getPrefWidth());

        // The group type choices are the child nodes returned by the node factory.
        MxNode node = MxNodeFactory.create("grp_type", "2");
        this.cmbType.setItems(node.getNodes());

        cmbParty.getEditor().setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 20));
        // The account editor accepts digits only, with 16 as the formatter's second argument,
        // matching investor ids.
        cmbAccnt.getEditor().setTextFormatter(new MxFormatter("[0-9]+", 16));
        this.cmbAccnt.setConverter(new AccountConverter());

        // Clearing the editor text clears the selection, which fires the selection listener's null
        // branch and empties the account and classification choices.
        this.cmbParty.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && newValue.isEmpty()) {
                this.cmbParty.getSelectionModel().clearSelection();
            }
        });
        // Runs its service calls on the FX thread each time the selection changes.
        this.cmbParty.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            try {
                if (newValue != null) {
                    this.cmbAccnt.requestFocus();

                    Party party = newValue;
                    String partyId = party.getId();

                    // Accounts of offspring parties and of the party itself are merged; duplicates
                    // are not removed from the list, and in the map a later one overwrites an
                    // earlier one.
                    List<Account> listAccount = accountMng.getAccountListByParty(partyId,
                            PCommon.AssignType.ALL, PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_OFFSPRING);
                    listAccount.addAll(accountMng.getAccountListByParty(partyId,
                            PCommon.AssignType.ALL, PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_ONE));
                    /**
                     * 找到账户
                     */
                    ObservableList<Account> accntList = FXCollections.observableList(new LinkedList<Account>());
                    for (Account accnt : listAccount) {
                        accntList.add(accnt);
                        mapAccnt.put(accnt.getInvestorId(), accnt);
                    }
                    /**
                     * 清理已经不存在的账户
                     */
                    for (Iterator<Account> it = new LinkedList<>(mlist.getList()).iterator(); it.hasNext(); ) {
                        Account acc = it.next();
                        // A chosen account stays only if it is found in the new party's account
                        // list; others leave the table.
                        if (!MxListUtils.has(accntList, acc)) {
                            mlist.remove(acc);
                        }
                    }
                    cmbAccnt.setItems(accntList);
                    suggestAccnt.setAllSuggestions(accntList);

                    // Classifications are fetched for the party and all its offspring, e.g. party
                    // P with children C1 and C2 queries [C1, C2, P].
                    List<String> partyids = new LinkedList<>();
                    for (Party p : partyMng
                            .getPartyList(partyId, PHierarchy.GetHierarchyReq.Option.GET_OFFSPRING)) {
                        partyids.add(p.getId());
                    }
                    partyids.add(partyId);
                    List<SecClassify> classifyList = new LinkedList<>();
                    classifyList.addAll(this.accountGrpMng.getSecClassifyList(partyids));
                    if (this.txtClassifyId.getUserData() != null) {
                        if (this.txtClassifyId.getUserData() instanceof SecClassify) {
                            SecClassify classify = SecClassify.class.cast(this.txtClassifyId.getUserData());
                            // A previously picked classification that does not belong to the new
                            // party set is cleared from both user data and text, so isOK cannot
                            // submit it.
                            if (!classifyList.contains(classify)) {
                                this.txtClassifyId.setUserData(null);
                                this.txtClassifyId.setText("");
                            }
                        }
                    }
                    suggestSecClassify.clearSuggestions();
                    suggestSecClassify.addPossibleSuggestions(classifyList);
                } else {
                    cmbAccnt.getSelectionModel().clearSelection();
                    ObservableList<Account> accntList = FXCollections
                            .observableList(new LinkedList<Account>());
                    cmbAccnt.setItems(accntList);
                    suggestAccnt.clearSuggestions();
                    suggestAccnt.addPossibleSuggestions(accntList);
                    suggestSecClassify.clearSuggestions();
                    List<SecClassify> classifyList = new LinkedList<>();
                    suggestSecClassify.addPossibleSuggestions(classifyList);
                }
            } catch (MException e) {
                // Service errors are shown in red in the message label and logged, and the
                // remaining updates for this selection are skipped.
                this.lbMessage.setText(e.getMessage());
                this.lbMessage.setStyle("-fx-text-fill:red");
                logger.error(e, e);
            }
        });

        this.cboxClassifyType.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // A null or false value disables the classification field.
            if (newValue != null && newValue) {
                this.txtClassifyId.setDisable(false);
            } else {
                this.txtClassifyId.setDisable(true);
            }
        });
    }


    /**
     * 初始化账户表格
     */
    private void createTableView() {
        // 账户列绑定属性
        account.setCellValueFactory(data -> data.getValue().investorIdProperty());
        // 操作列绑定属性
        this.colOperate.setCellValueFactory(data -> setOperate(data.getValue()));
        // 提示信息
        tableAccnt.setPlaceholder(new Label());
        // 设置表格数据源
        tableAccnt.setItems(mlist.getList());
    }

    /**
     * Adds the selected account to the table unless it is null or already present; both cases show
     * the "account already exists" message in red.
     */
    public void refreshTable() throws MException {
        Account account = cmbAccnt.getSelectionModel().getSelectedItem();
        if (account == null || MxListUtils.has(mlist.getList(), account)) {
            this.lbMessage.setStyle("-fx-text-fill:red");
            this.lbMessage.setText("该账户已存在");
        } else {
            mlist.add(account);
            this.lbMessage.setText("");
        }
    }

    @FXML
    private void add() throws MException {
        // This checks the combo value, while refreshTable checks the selection model; a null value
        // stops here with its own message.
        if (this.cmbAccnt.getValue() == null) {
            this.lbMessage.setStyle("-fx-text-fill:red");
            this.lbMessage.setText("请添加正确的账户");
            return;
        }
        refreshTable();
    }

    /**
     * 删除
     */
    private ReadOnlyObjectWrapper<HBox> setOperate(Account ap) {
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER);

        Label lbIn = new Label("删除");
        lbIn.setTextFill(Color.ORANGERED);
        lbIn.setStyle("-fx-cursor:hand;-fx-font-size: 12px;-fx-alignment: center;-fx-pref-width: 45px; -fx-min-width:45px;");
        lbIn.setOnMouseClicked(event -> {
            mlist.remove(ap);
        });

        hBox.getChildren().add(0, lbIn);

        // A new HBox is made each time the column asks for the cell value, so nothing is shared
        // between rows.
        return new ReadOnlyObjectWrapper<>(hBox);
    }

    /**
     * 创建资产组
     */
    public boolean isOK(ButtonType bt) {
        try {
            // The classification id is copied only when the box is ticked and the field holds a
            // picked SecClassify; otherwise classifyId is left as it was.
            if (this.cboxClassifyType.isSelected()) {
                if (this.txtClassifyId.getUserData() != null) {
                    if (this.txtClassifyId.getUserData() instanceof SecClassify) {
                        SecClassify classify = SecClassify.class.cast(this.txtClassifyId.getUserData());
                        this.accountGroup.setClassifyId(String.valueOf(classify.getSecClassifyId()));
                    }
                }
            }
            // The group must be added first because its returned id is needed to assign accounts;
            // if assignment fails, the group has already been added.
            String grpId = accountGrpMng.addAccountGrp(accountGroup);
            this.accountGroup.setId(grpId);
            accountGrpMng.AssignAccountsToGroup(grpId, accountGroup.getGrpType().getRaw(),
                    mlist.getList(), PCommon.Operation.OP_ADD);
            return true;
        } catch (MException e) {
            logger.error(e, e);
            Platform.runLater(() -> {
                lbMessage.setText(e.getMessage());
                lbMessage.requestFocus();
            });
        }
        return false;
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

    public ComboBox<Party> getCmbParty() {
        return cmbParty;
    }

    public void setCmbParty(ComboBox<Party> cmbParty) {
        this.cmbParty = cmbParty;
    }

    public AccountGroup getAccountGroup() {
        return accountGroup;
    }

    public void setAccountGroup(AccountGroup accountGroup) {
        this.accountGroup = accountGroup;
    }


    /**
     * Converts between an account and its investor id; unknown text yields null, so free-typed ids
     * that were never loaded select nothing.
     */
    class AccountConverter extends StringConverter<Account> {
        @Override
        public String toString(Account info) {
            if (info == null) {
                return "";
            } else {
                return String.format("%s", info.getInvestorId());
            }
        }

        @Override
        public Account fromString(String string) {
            Account found = mapAccnt.get(string);
            if (found != null) {
                return found;
            } else {
                return null;
            }
        }
    }

    /**
     * Converts between a party and its name through mapParty; a name that was not loaded gives
     * null.
     */
    class PartyConverter extends StringConverter<Party> {
        @Override
        public String toString(Party info) {
            if (info == null) {
                return "";
            } else {
                return String.format("%s", info.getName());
            }
        }

        @Override
        public Party fromString(String string) {
            Party found = mapParty.get(string);
            if (found != null) {
                return found;
            } else {
                return null;
            }
        }
    }
}
