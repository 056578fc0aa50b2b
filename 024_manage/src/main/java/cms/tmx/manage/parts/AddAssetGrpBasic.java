/*
 * Edits the basic fields of a new asset group in one tab and saves them. The name and description
 * fields are bound both ways to a local AssetGrp, and listeners copy the party and type selections
 * into it. initialize reads the parent party from the shared AssetGrpMngModel and gives that model
 * a fresh common AssetGrp. The first save adds the group and copies it into the common group.
 * Later saves merge the common group in, keep the edited text, update the group and copy it back.
 * A successful save turns result false.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.entity.Party;
import cms.tmx.entity.trade.AssetGrp;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.AssetGrpMngModel;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;
import cms.tmx.manage.models.PartyMngServiceImpl;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class AddAssetGrpBasic extends MxTabContent {

	@FXML
	private ComboBox<Party> cmbParty;
	@FXML
	private ComboBox<MxNode> cmbType;
	@FXML
	private TextField txtName;
	@FXML
	private TextArea txtDesc;
	@FXML
	private Label lbNameErr;
	@FXML
	private Label lbPartyErr;
	@FXML
	private Label lbTypeErr;
	@FXML
	private Label lbAlert;
	@FXML
	private Label labSuccess;
	
	@FXML
	public Button btnSaveBasic;
	
	@Inject
	private AssetGrpMngModel assetGrpMngModel;
	@Inject
	private PartyMngServiceImpl partyMng;
	@Inject
	private AssetGrpMngServiceImpl assetGrpMng;
	@Inject
	private MObjFactory of;
	@Inject
	private MxAlert mAlert;
	
	private Party party;
	private AssetGrp assetGrp;
	/**
	 * Holds an empty string until the first successful add stores the id returned by the service.
	 */
	private String newAssetGrpId = "";
	
	/**
	 * Filled in initValues with the offspring parties of the user's party, followed by the user's
	 * party itself.
	 */
	private ObservableList<Party> listParty = FxUtils.newList();

	private final static Logger logger = LogManager.getLogger(AddPortfolioBasic.class);

	private final static int ERROR_ASSETGRP_NAME_EXIST = 3063;
	
	/**
	 * Starts true and is set false only by a successful saveBasic. AddAssetGrpDialog binds its
	 * other tabs' disabled state to it, so they open after the first save.
	 */
	BooleanProperty result = new SimpleBooleanProperty(true);
	
	@FXML
	public void initialize() {
		// Must be created before bind(), which attaches bidirectional bindings to this object's
		// properties. A later setAssetGrp does not rebind the fields.
		assetGrp = of.create(AssetGrp.class);
		labSuccess.setVisible(false);
		party = assetGrpMngModel.getParentParty();
		// Replaces whatever common group the model held, so the merge in saveBasic's update path
		// starts from a fresh object.
		assetGrpMngModel.setCommonAssetGrp(of.create(AssetGrp.class));
		bind();
		initValues();
		addCheck();
	}

	private void bind() {
		txtName.textProperty().bindBidirectional(assetGrp.nameProperty());
		txtDesc.textProperty().bindBidirectional(assetGrp.desProperty());
		cmbParty.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
				// A cleared selection reports null; partyId then keeps its last value.
				if (now != null) {
					assetGrp.setPartyId(now.getId());
				}
			});
		cmbType.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
				if (now != null) {
					// Only the raw value is copied into the group's existing type object; the
					// object itself is not replaced.
					assetGrp.getType().setRaw(now.getRaw());
				}
			});
		// saveBasic focuses this label after an error, so the message stays until focus moves
		// elsewhere, then is erased.
		lbAlert.focusedProperty().addListener((ob, old, now) -> {
				if (!now) {
					lbAlert.setText("");
				}
			});

	}
	
	private void addCheck() {
		// The pattern admits ASCII letters, digits, underscore, hyphen and CJK ideographs U+4E00
		// to U+9FA5; no spaces.
		txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4e00-\u9fa5\\-]*", 20));
		txtDesc.setTextFormatter(new MxFormatter(100));
		// Each error label is tied to a condition: name not empty, party selected, type selected.
		registerCheck(lbNameErr, txtName.textProperty().isNotEmpty());
		registerCheck(lbPartyErr, cmbParty.getSelectionModel().selectedItemProperty().isNotNull());
		registerCheck(lbTypeErr, cmbType.getSelectionModel().selectedItemProperty().isNotNull());
	}
	
	private void initValues() {
		try {
			
			// If any service call here throws, the catch below shows the error and the list may
			// stay partly filled.
			listParty.addAll(partyMng.getPartyList(partyMng.getUserParty().getId(),
																							 PHierarchy.GetHierarchyReq.Option.GET_OFFSPRING));
			listParty.addAll(partyMng.getParty(partyMng.getUserParty().getId()));
			cmbParty.setItems(listParty);
			// Preselects the parent party read from the model; the listener from bind() then
			// copies its id into assetGrp.
			cmbParty.getSelectionModel().select(party);
			
			MxNode node = MxNodeFactory.create("assetgrp_type", "");
			cmbType.setItems(node.getNodes());
			
			Platform.runLater(() -> txtName.requestFocus());
		} catch (MException e) {
			// After a load failure the combos may be empty, which the registered checks then flag.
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
			// An empty id means the group was never saved, so it is added; otherwise it is
			// updated.
			if (assetGrp.getId().isEmpty()) {
				newAssetGrpId = assetGrpMng.addAssetGrp(assetGrp);
				assetGrp.setId(newAssetGrpId);
				assetGrpMngModel.getCommonAssetGrp().update(assetGrp);
			} else {
				// The name and description are saved first because update from the common group
				// overwrites them. Restoring them lets the user's edits win; the merged group is
				// then sent and copied back to the model.
				String name = assetGrp.nameProperty().getValue();
				String des = assetGrp.desProperty().getValue();
				assetGrp.update(assetGrpMngModel.getCommonAssetGrp());
				assetGrp.nameProperty().setValue(name);
				assetGrp.desProperty().setValue(des);
				assetGrpMng.updateAssetGrp(assetGrp);
				assetGrpMngModel.getCommonAssetGrp().update(assetGrp);
			}
			// After any successful save, party and type can no longer be changed.
			cmbParty.setDisable(true);
			cmbType.setDisable(true);
		} catch (MException e) {
			// One error code gets a fixed message; every other failure shows the exception's own
			// message.
			if (e.getCode() == ERROR_ASSETGRP_NAME_EXIST) {
				lbAlert.setText("资产组名称已存在");
			} else {
				lbAlert.setText(e.getMessage());
			}
			logger.error("新增资产组异常", e);
			// Focus goes to the label so its focus-lost listener later clears the message.
			Platform.runLater(() -> lbAlert.requestFocus());
			return false;
		}
		result.setValue(false);
		labSuccess.setVisible(true);
		// A single-cycle timeline hides the success label 3000 ms after it is shown.
		Timeline animation = new Timeline(
				new KeyFrame(Duration.millis(3000), e -> labSuccess.setVisible(false)));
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

	public TextArea getTxtDesc() {
		return txtDesc;
	}

	public void setTxtDesc(TextArea txtDesc) {
		this.txtDesc = txtDesc;
	}

	public String getNewAssetGrpId() {
		return newAssetGrpId;
	}

	public void setNewAssetGrpId(String newAssetGrpId) {
		this.newAssetGrpId = newAssetGrpId;
	}

	public AssetGrp getAssetGrp() {
		return assetGrp;
	}

	public void setAssetGrp(AssetGrp assetGrp) {
		this.assetGrp = assetGrp;
	}
	
}
