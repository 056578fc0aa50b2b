/*
 * Form tab for entering a new post's basic data: name, description, owning party and type.
 * initialize creates the post entity and stores it in the shared post model. It then binds the
 * controls to the post before loading the choices, so default selections flow into the entity, and
 * registers the input checks. saveBasic validates, adds the post on the first save and updates it
 * on later ones. It then sets result to false, which the enclosing dialog uses to enable its other
 * tabs.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.entity.Party;
import cms.tmx.entity.Post;
import cms.tmx.entity.factory.PostFactory;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.PostMngModel;
import cms.tmx.manage.models.PostMngServiceImpl;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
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

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddPostBasic extends MxTabContent {
	@FXML
	private ComboBox<Party> cmbParty;

	@FXML
	private ComboBox<MxNode> cmbType;

	@FXML
	private TextField txtId;

	@FXML
	private TextField txtName;

	@FXML
	private TextArea txtMark;

	@FXML
	private Label lbNameErr;

	@FXML
	private Label lbTypeErr;

	@FXML
	private Label lbPartyErr;

	@FXML
	private Label lbAlert;

	@FXML
	private Label labSuccess;

	@FXML
	public Button btnSaveBasic;

	@Inject
	private PostMngModel postModel;

	@Inject
	private PartyMngServiceImpl partyMng;

	@Inject
	private PostMngServiceImpl postMng;

	@Inject
	private MObjFactory of;

	/**
	 * Parent party read from the post model in initialize and preselected in the party combo.
	 */
	private Party party;

	private Post postAdd;

	/**
	 * Empty until the first successful add, then the id returned by the service; the dialog reads
	 * it via getNewPostId.
	 */
	private String newPostId = "";

	private ObservableList<Party> listParty = FxUtils.newList();

	private static final Logger logger = LogManager.getLogger(AddPostBasic.class);

	/**
	 * True until a save succeeds. The dialog binds the disabled state of its related tabs to it,
	 * so they stay disabled until the post has been added.
	 */
	BooleanProperty  result = new SimpleBooleanProperty(true);

	@FXML
	public  void initialize() {
		labSuccess.setVisible(false);

		party = postModel.getParentParty();
		// the entity factory gives the post its status and type nodes (addPost reads the status)
		postAdd = of.create(PostFactory.class).create();
		// Stores the post in the shared model so other parts using the post model work on this
		// same object.
		postModel.setCommonPost(postAdd);
		// bind runs before initValues so the party preselected there already passes through the
		// selection listener and sets the post's party id.
		bind();
		initValues();
		addCheck();
	}

	private void bind() {
		txtName.textProperty().bindBidirectional(postAdd.nameProperty());
		txtMark.textProperty().bindBidirectional(postAdd.descProperty());
		// The party is copied one way as an id; a null selection leaves the previous party id in
		// place.
		cmbParty.getSelectionModel().selectedItemProperty().addListener(
			(observable,oldValue,newValue)-> {
				if (newValue != null) {
					postAdd.setPartyId(newValue.getId());
				}
			}
		);
		// One-way binding: while bound, the post's type changes only through the combo.
		postAdd.typeProperty().bind(cmbType.valueProperty());

	}

	private void addCheck() {
		// The pattern matches only ASCII letters, digits and characters in U+4E00–U+9FA5, so
		// spaces and punctuation do not match.
		txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4E00-\u9FA5]*",20));
		txtMark.setTextFormatter(new MxFormatter(100));
		// Each error label is tied to a condition that must hold: a non-empty name, a selected
		// party and a selected type.
		registerCheck(lbNameErr, txtName.textProperty().isNotEmpty());
		registerCheck(lbPartyErr, cmbParty.getSelectionModel().selectedItemProperty().isNotNull());
		registerCheck(lbTypeErr, cmbType.getSelectionModel().selectedItemProperty().isNotNull());
		// Error paths in saveBasic set the alert text and focus this label; the text is cleared as
		// soon as the label loses focus.
		lbAlert.focusedProperty().addListener(
				(observable,oldValue,newValue)->{
					if(!newValue) {
						lbAlert.setText("");
					}
				}
			);
		// A text area would otherwise insert a tab character; consuming TAB here moves focus back
		// to the name field instead.
		txtMark.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
		      if (KeyCode.TAB == event.getCode()) {
		    	  txtName.requestFocus();
		    	  event.consume();
		      }
		});
	}

	private  void initValues() {
		 try {
			 // Choices are the offspring of the user's party followed by the user's party itself.
			 listParty.addAll(partyMng.getPartyList(
					 partyMng.getUserParty().getId(),
					 PHierarchy.GetHierarchyReq.Option.GET_OFFSPRING));
			 listParty.addAll(new Party[] { partyMng.getParty(partyMng.getUserParty().getId())});
			 cmbParty.setItems(listParty);
			 cmbParty.getSelectionModel().select(party);
			 // Type choices are the child nodes of the post_type node.
			 MxNode node = MxNodeFactory.create("post_type", "2");
			 cmbType.setItems(node.getNodes());
			 // Deferred to a later pulse so the focus request runs after initialize has finished
			 // building the form.
			 Platform.runLater(() -> {
				 txtName.requestFocus();
			 });
		 } catch (MException e) {

			 // On failure the error is only logged; the combos keep whatever was loaded before the
			 // exception.
			 logger.error(e,e);
		 }
	}
	
	@FXML
	public  boolean saveBasic() {
        if(!valid()) {
        	return false;
        }
		// An empty id means the post has not been stored yet, so the first successful save adds it
		// and later saves update it.
		if(postAdd.getId().isEmpty()) {
			try {
				newPostId = postMng.addPost(postAdd);
				postAdd.setId(newPostId);
			} catch (MException e) {
				logger.error(e,e);
				Platform.runLater(() -> {
					lbAlert.setText(e.getMessage());
					lbAlert.requestFocus();
				});
				return false;
			}
			// Once the post is added, its party can no longer be changed from this form.
			cmbParty.setDisable(true);
		}else{
			try {
				postMng.updatePost(postAdd);
			} catch (MException e) {
				logger.error(e,e);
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
		// Setting result to false enables the dialog's related tabs.
		result.setValue(false);
		labSuccess.setVisible(true);

		// Hides the success label once, after 3000 ms.
		Timeline animation = new Timeline(new KeyFrame(
				javafx.util.Duration.millis(3000), event -> {
					labSuccess.setVisible(false);
				}));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);

		animation.play();
		return true;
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

	public String getNewPostId() {
		return newPostId;
	}

	public void setNewPostId(String newPostId) {
		this.newPostId = newPostId;
	}
}
