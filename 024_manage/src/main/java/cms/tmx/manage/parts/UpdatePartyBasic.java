/*
 * Edits the basic fields of the party that the model marks as the common party. Each form control
 * is bound both ways to that Party's properties, so saveBasic sends the edited object to the
 * service as it stands. addCheck limits what each field accepts and links each error label to a
 * condition that is true when its field passes. initValues fills the ID-type choices and the
 * read-only parent name before bind uses the selected type.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.Party;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.PartyMngModel;
import cms.tmx.manage.models.PartyMngServiceImpl;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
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

public class UpdatePartyBasic extends MxTabContent {

	@FXML
	private TextField txtParent;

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
	private TextField txtCode;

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
	private Label lbEmailErr;

	@FXML
	private Label lbNameErr;

	@FXML
	private Label lbCodeErr;

	@FXML
	private Label lbAlert;

	@FXML
	public Button btnSaveBasic;

	@FXML
	private Label labSuccess;

	@Inject
	private PartyMngServiceImpl partyMng;

	@Inject
	private MxAlert mAlert;

	@Inject
	private PartyMngModel partyModel;

	/**
	 * Set and read only through its accessors, and this class never displays it.
	 */
	private Button btnNew;

	/**
	 * The Party taken from the model in initialize, which is also the object the controls are
	 * bound to.
	 */
	private Party party;

	private static final Logger logger = LogManager.getLogger(UpdatePartyBasic.class);

	@FXML
	public void initialize() {
		labSuccess.setVisible(false);
		// The common party must already be set in the model, as UpdatePartyDialog does before
		// creating this content.
		party = partyModel.getCommonParty();
		initValues();
		bind();
		addCheck();
	}

	private void bind() {
		// bindBidirectional first copies the Party's value into each control, so the form opens
		// with the stored data and every edit goes back into the Party.
		txtFullName.textProperty().bindBidirectional(party.fullNameProperty());
		txtName.textProperty().bindBidirectional(party.nameProperty());
		txtID.textProperty().bindBidirectional(party.codeProperty());
		cmbIDType.valueProperty().bindBidirectional(party.creditTypeProperty());
		txtContacter.textProperty().bindBidirectional(party.contactorProperty());
		txtPhone.textProperty().bindBidirectional(party.phoneProperty());
		txtAddr.textProperty().bindBidirectional(party.addressProperty());
		txtEmail.textProperty().bindBidirectional(party.emailProperty());
		txtMark.textProperty().bindBidirectional(party.descProperty());
		txtCode.textProperty().bindBidirectional(party.idProperty());
		// The ID field is disabled whenever the selected ID type's raw value is empty, meaning
		// that type needs no ID number.
		txtID.disableProperty().bind(Bindings.createBooleanBinding(() -> {
			if (cmbIDType.getSelectionModel().getSelectedItem().getRaw().isEmpty()) {
				return true;
			} else {
				return false;
			}
		}, cmbIDType.getSelectionModel().selectedItemProperty()));
		cmbIDType.getSelectionModel().selectedItemProperty().addListener((ChangeListener<MxNode>) (observable, oldValue, newValue) -> {
			// Switching to a type with no raw value also clears any ID already typed, so the bound
			// code property is cleared too.
			if (newValue.getRaw().isEmpty()) {
				txtID.setText("");
			}
		});
		// saveBasic puts a server error in lbAlert and focuses it, and the message is cleared once
		// focus moves away.
		lbAlert.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if (!newValue)
				lbAlert.setText("");
		});
		// Tab would otherwise insert a tab character into the remark area. Here it moves focus
		// back to the first field instead, and consuming the event stops the default handling.
		txtMark.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (KeyCode.TAB == event.getCode()) {
				txtFullName.requestFocus();
				event.consume();
			}
		});
	}

	private void addCheck() {
		// Each formatter is given an allowed-character pattern and a numeric limit. Remark and
		// email are given only the limit.
		txtFullName.setTextFormatter(new MxFormatter(
				"[A-Za-z0-9_\u4e00-\u9fa5\\-~!@#$%^&*()-+=\\[\\]{}\\:;'\"|,.<>/?\\(\\)]*", 50));
		txtName.setTextFormatter(
				new MxFormatter("[A-Za-z0-9_\u4e00-\u9fa5\\-~!@#$%^&*()-+=\\[\\]{}\\:;'\"|,.<>/?]*", 20));
		txtContacter.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 20));
		txtPhone.setTextFormatter(new MxFormatter("[0-9]*", 20));
		txtID.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 50));
		txtAddr.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 100));
		txtMark.setTextFormatter(new MxFormatter(1000));
		txtEmail.setTextFormatter(new MxFormatter(500));
		registerCheck(lbFullNameErr, txtFullName.textProperty().isNotEmpty());
		registerCheck(lbNameErr, txtName.textProperty().isNotEmpty());
		// Passes when the selected type needs no ID or the ID is filled. It is re-evaluated only
		// when the ID field's focus or the selected type changes, not on every keystroke.
		registerCheck(lbCodeErr, Bindings.createBooleanBinding(
				() -> (cmbIDType.getSelectionModel().getSelectedItem().getRaw().isEmpty() | !txtID.getText().isEmpty()),
				txtID.focusedProperty(), cmbIDType.getSelectionModel().selectedItemProperty()));
		// Email is validated only when it is non-empty and not focused, so an address being typed
		// is not flagged. It is re-evaluated on focus changes only.
		registerCheck(lbEmailErr, Bindings.createBooleanBinding(() -> {
			if (!txtEmail.getText().isEmpty() && !txtEmail.focusedProperty().get()) {
				if (!TextFieldUtils.isEmail(txtEmail.getText())) {
					return false;
				}
			}
			return true;
		}, txtEmail.focusedProperty()));
	}

	private void initValues() {
		try {
			// Fills the ID-type combo from the credit_type node's children before bind reads the
			// selected type.
			MxNode node = MxNodeFactory.create("credit_type", "");
			cmbIDType.setItems(node.getNodes());
			txtParent.setDisable(true);
			Party root = partyMng.getParty(party.getParentId());
			// If no parent is found, the method returns early, so the parent field stays empty and
			// the initial focus request is skipped.
			if (root == null)
				return;
			txtParent.setText(root.getName());
			// Deferred so that focus is requested after the form has been attached and shown.
			Platform.runLater(() -> txtFullName.requestFocus());
		} catch (MException e) {
			mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error(e, e);
		}
	}

	@FXML
	public boolean saveBasic() {
		if (!valid()) {
			return false;
		}
		try {
			// valid comes from the base class. Only a party that passes it is sent, and the
			// service gets the bound object holding the edits.
			partyMng.updateParty(party);
		} catch (MException e) {
			logger.error(e, e);
			Platform.runLater(() -> {
				lbAlert.setText(e.getMessage());
				lbAlert.requestFocus();
			});
			return false;
		}
		labSuccess.setVisible(true);
		// A single-cycle timeline hides the success label 3000 ms after it appears.
		Timeline animation = new Timeline(
				new KeyFrame(Duration.millis(3000), event -> labSuccess.setVisible(false), new KeyValue[0]));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
		return true;
	}

	public Party getParty() {
		return party;
	}

	/**
	 * Replacing the party does not move the bindings made in initialize, which stay on the
	 * previous object.
	 */
	public void setParty(Party party) {
		this.party = party;
	}

	public TextField getTxtParent() {
		return txtParent;
	}

	public void setTxtParent(TextField txtParent) {
		this.txtParent = txtParent;
	}

	public Button getBtnNew() {
		return btnNew;
	}

	public void setBtnNew(Button btnNew) {
		this.btnNew = btnNew;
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
}
