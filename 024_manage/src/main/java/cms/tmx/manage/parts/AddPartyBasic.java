/*
 * Builds the basic-information tab for creating an organization. initialize reads the parent party
 * from the shared PartyMngModel, creates a fresh Party and stores it in the model as the common
 * party, binds the form fields two-way to that entity, loads the parent and certificate-type
 * choices, and installs input formatters and required-field checks. saveBasic validates and then
 * adds the party while it has no id, or updates it once it has one. A successful save sets result
 * to false, which AddPartyDialog binds to the disable state of its second tab.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Party;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.PartyMngModel;
import cms.tmx.manage.models.PartyMngServiceImpl;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 新增组织基础信息tab
 */
public class AddPartyBasic extends MxTabContent {

    @FXML
    private ComboBox<Party> cmbParent;
    @FXML
    private ComboBox<MxNode> cmbType;
    @FXML
    private ComboBox<MxNode> cmbIDType;
    @FXML
    private TextField txtFullName;
    @FXML
    private TextField txtName;
    @FXML
    private TextField txtID;
    @FXML
    private TextField txtContacter;
    @FXML
    private TextField txtPhone;
    @FXML
    private TextField txtAddr;
    @FXML
    private TextField txtEmail;
    @FXML
    private TextArea txtMark;
    @FXML
    private Label lbFullNameErr;
    @FXML
    private Label lbNameErr;
    @FXML
    private Label lbEmailErr;
    @FXML
    private Label lbCodeErr;
    @FXML
    private Label lbAlert;
    @FXML
    private Label labSuccess;
    @FXML
    public Button btnSaveBasic;

    @Inject
    private PartyMngServiceImpl partyMng;
    @Inject
    private MObjFactory of;
    @Inject
    private PartyMngModel partyModel;

    /**
     * Parent party taken from the model; initValues preselects it in cmbParent.
     */
    private Party party;
    /**
     * Entity the whole form edits through bidirectional bindings; an empty id means it has not
     * been added yet.
     */
    private Party partyAdd;
    /**
     * Stays empty until addParty succeeds, then holds the returned id for the dialog to read.
     */
    private String newPartyId = "";
    private Button btnNew;
    private ObservableList<Party> listParty = FxUtils.newList();
    private static final Logger logger = LogManager.getLogger(AddPartyBasic.class);
    /**
     * Starts true and becomes false after a successful save; AddPartyDialog binds the control
     * tab's disable property to it, so that tab stays disabled until the first save.
     */
    BooleanProperty result = new SimpleBooleanProperty(true);

    public Button getBtnNew() {
        return btnNew;
    }

    public void setBtnNew(Button btnNew) {
        this.btnNew = btnNew;
    }

    public Party getParty() {
        return party;
    }

    public void setParty(Party party) {
        this.party = party;
    }

    public String getNewPartyId() {
        return newPartyId;
    }

    public void setNewPartyId(String newPartyId) {
        this.newPartyId = newPartyId;
    }

    public ComboBox<Party> getCmbParent() {
        return cmbParent;
    }

    public void setCmbParent(ComboBox<Party> cmbParent) {
        this.cmbParent = cmbParent;
    }

    public TextArea getTxtMark() {
        return txtMark;
    }

    public void setTxtMark(TextArea txtMark) {
        this.txtMark = txtMark;
    }

    public TextField getTxtID() {
        return txtID;
    }

    public void setTxtID(TextField txtID) {
        this.txtID = txtID;
    }

    public TextField getTxtEmail() {
        return txtEmail;
    }

    public void setTxtEmail(TextField txtEmail) {
        this.txtEmail = txtEmail;
    }

    @FXML
    public void initialize() {
        labSuccess.setVisible(false);
        // Must be read before initValues, which selects this party in cmbParent.
        party = partyModel.getParentParty();
        // with its dictionary nodes: no certificate type chosen (an empty raw) asks for no code
        partyAdd = of.create(PartyFactory.class).create();
        partyModel.setCommonParty(partyAdd);
        // bind runs before initValues so that the parent selection made there already reaches the
        // listener on cmbParent and copies the parent id into partyAdd; in the reverse order
        // parentId would not be set by the preselection.
        bind();
        initValues();
        addCheck();
    }

    private void bind() {
        txtFullName.textProperty().bindBidirectional(partyAdd.fullNameProperty());
        txtName.textProperty().bindBidirectional(partyAdd.nameProperty());
        txtID.textProperty().bindBidirectional(partyAdd.codeProperty());
        cmbIDType.valueProperty().bindBidirectional(partyAdd.creditTypeProperty());
        txtContacter.textProperty().bindBidirectional(partyAdd.contactorProperty());
        txtPhone.textProperty().bindBidirectional(partyAdd.phoneProperty());
        txtAddr.textProperty().bindBidirectional(partyAdd.addressProperty());
        txtEmail.textProperty().bindBidirectional(partyAdd.emailProperty());
        txtMark.textProperty().bindBidirectional(partyAdd.descProperty());
        // A null selection is ignored, so clearing the combo keeps the last parent id on the
        // entity.
        cmbParent.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                partyAdd.setParentId(newValue.getId());
            }
        });
        // Re-evaluated whenever the certificate type changes: a type whose raw value is empty
        // disables the code field and clears it as a side effect; any other type enables it.
        txtID.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            if (cmbIDType.getSelectionModel().getSelectedItem().getRaw().isEmpty()) {
                txtID.clear();
                return true;
            } else {
                return false;
            }
        }, cmbIDType.getSelectionModel().selectedItemProperty()));
        // Because txtID is bound to codeProperty, clearing the text here also removes the code
        // from partyAdd.
        cmbIDType.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.getRaw().isEmpty()) {
                txtID.setText("");
            }
        });
        // saveBasic focuses this label after writing an error, so the message stays visible until
        // focus moves elsewhere and is then erased.
        lbAlert.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                lbAlert.setText("");
            }
        });
        //Tab在多行文本框中无效问题
        txtMark.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // A key-pressed filter runs before the TextArea handles the key; consuming TAB stops a
            // tab character from being inserted and sends focus back to the first field instead.
            if (KeyCode.TAB == event.getCode()) {
                txtFullName.requestFocus();
                event.consume();
            }
        });
    }

    private void addCheck() {
        //输入校验
        txtFullName.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4e00-\u9fa5\\-~!@#$%^&*()-+=\\[\\]{}\\:;'\"|,.<>/?\\(\\)]*", 50));
        txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4e00-\u9fa5\\-~!@#$%^&*()-+=\\[\\]{}\\:;'\"|,.<>/?]*", 20));
        txtContacter.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 20));
        txtPhone.setTextFormatter(new MxFormatter("[0-9]*", 20));
        txtID.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 50));
        txtAddr.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 100));
        txtMark.setTextFormatter(new MxFormatter(1000));
        txtEmail.setTextFormatter(new MxFormatter("[A-Za-z0-9_\\-.@]{0,50}", 50));
        //各项必输校验
        registerCheck(lbFullNameErr, txtFullName.textProperty().isNotEmpty());
        // Each registered condition is true when the field is acceptable and false when the paired
        // error label applies.
        registerCheck(lbNameErr, txtName.textProperty().isNotEmpty());
        // A code is required only when the chosen certificate type has a non-empty raw value. It
        // is recomputed on focus changes of txtID and on type changes, not on each keystroke: a
        // typed type with an empty code gives false, and typing a code and leaving the field gives
        // true.
        registerCheck(lbCodeErr, Bindings.createBooleanBinding(() -> {
            if (!cmbIDType.getSelectionModel().getSelectedItem().getRaw().isEmpty() && txtID.getText().isEmpty()) {
                return false;
            }
            return true;
        }, txtID.focusedProperty(), cmbIDType.getSelectionModel().selectedItemProperty()));
        // The address is checked only when it is non-empty and the field is not focused, so
        // partial input is not flagged while typing; the only dependency is focus, so the check
        // runs when focus enters or leaves.
        registerCheck(lbEmailErr, Bindings.createBooleanBinding(() -> {
            if (!txtEmail.getText().isEmpty() && !txtEmail.focusedProperty().get() && !TextFieldUtils.isEmail(txtEmail.getText())) {
                return false;
            }
            return true;
        }, txtEmail.focusedProperty()));
    }

    private void initValues() {
        try {
            // The parent choices come from the list for the current user's party id.
            listParty.addAll(partyMng.getPartyListContainsOwner(partyMng.getUserParty().getId()));
            cmbParent.setItems(listParty);
            cmbParent.getSelectionModel().select(party);
            // The certificate types are the child nodes of the "credit_type" dictionary node.
            MxNode node = MxNodeFactory.create("credit_type", "");
            cmbIDType.setItems(node.getNodes());
            // Deferred so the focus request runs after the current UI work has finished.
            Platform.runLater(() -> txtFullName.requestFocus());
        } catch (MException e) {
            // A failure is only logged; the combos keep whatever was loaded before the exception.
            logger.error(e, e);
        }
    }

    /**
     * 保存
     *
     * @return 校验失败或保存失败时返回false
     */
    @FXML
    public boolean saveBasic() {
        if (!valid()) {
            return false;
        }
        if (partyAdd.getId().isEmpty()) {
            //保存新增party
            try {
                newPartyId = partyMng.addParty(partyAdd);
                partyAdd.setId(newPartyId);
            } catch (MException e) {
                logger.error(e, e);
                // The error is shown later on the FX thread and the label is focused, so the focus
                // listener from bind clears it when the user moves on.
                Platform.runLater(() -> {
                    lbAlert.setText(e.getMessage());
                    lbAlert.requestFocus();
                });
                return false;
            }
            // 新增成功，不可修改所属组织
            cmbParent.setDisable(true);
        } else {
            //更新party
            try {
                partyMng.updateParty(partyAdd);
            } catch (MException e) {
                logger.error(e, e);
                Platform.runLater(() -> {
                    lbAlert.setText(e.getMessage());
                    lbAlert.requestFocus();
                });
                return false;
            }
        }
        Platform.runLater(() -> {
            labSuccess.setVisible(true);
            lbAlert.requestFocus();
        });
        // Enables the party-control tab in AddPartyDialog through its binding.
        result.setValue(false);
        labSuccess.setVisible(true);
        // A single 3000 ms keyframe hides the success label again once.
        Timeline animation = new Timeline(new KeyFrame(Duration.millis(3000), e -> labSuccess.setVisible(false)));
        animation.setCycleCount(1);
        animation.setAutoReverse(false);
        animation.play();
        return true;
    }

}
